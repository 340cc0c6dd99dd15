/**
 * Builds the game's sprites from binary tables and images. The fields sheet, actorTable and
 * sequenceCount are shared and overwritten by each loader, so they hold whatever was loaded last.
 */
public final class StageFactory
{
   /**
    * Motion bytes per sequence for the enemy, player and effect loaders. Each loader allocates a
    * fresh array and fills it from AssetLoader.sequenceData.
    */
   private static byte[][][] enemyMotion = null;
   private static int sequenceCount;
   private static SpriteSheet sheet = null;
   /**
    * Only loadActor fills this table, with one x, y, width, height row per region record; the
    * other binary loaders read actorData directly.
    */
   public static int[][] actorTable;
   private static byte[][][] playerMotion = null;
   private static byte[][][] effectMotion = null;
   
   /**
    * Builds the player sprite at (x, y) from actor.bin and actor.png. The work runs in this order:
    * region table, cells and frames, hitboxes, then sequences. Its motion bytes are handed to
    * GameScreen.playerMotion.
    */
   public static CellSprite loadActor(int x,int y)
   {
      // Everything below reads AssetLoader.actorData, records and sequenceData, so this load has to
      // come first. The next loadBinary call replaces what they hold.
      AssetLoader.loadBinary("/actor.bin");
      // each region record is 6 bytes: x (2 bytes), y (2 bytes), width, height
      int count = AssetLoader.actorData.length / 6;
      // A trailing partial record is dropped by the division; for example, 20 bytes give 3 regions
      // and the last 2 bytes are ignored.
      actorTable = new int[count][4];
      
      for (int i = 0; i < count; ++i)
      {
         actorTable[i][0] = AssetLoader.combine(AssetLoader.actorData[i * 6 + 0], AssetLoader.actorData[i * 6 + 1]);
         actorTable[i][1] = AssetLoader.combine(AssetLoader.actorData[i * 6 + 2], AssetLoader.actorData[i * 6 + 3]);
         // Width and height are single signed bytes, so values above 127 come out negative.
         actorTable[i][2] = AssetLoader.actorData[i * 6 + 4];
         actorTable[i][3] = AssetLoader.actorData[i * 6 + 5];
      }
      
      int length = actorTable.length;
      // The sheet is sized to the region count, and regions are added in table order, so region
      // numbers follow record order.
      sheet = new SpriteSheet(AssetLoader.loadImage("/actor.png"), length);
      
      for (int i = 0; i < length; ++i)
      {
         sheet.addRegion(actorTable[i][0], actorTable[i][1], actorTable[i][2], actorTable[i][3]);
      }
      
      // This counting pass must see the same records as the fill loop below, so the capacity
      // passed to CellSprite matches the cells added. A short caps it at 32767 cells, and bytes after
      // the last whole 7-byte record are ignored.
      short total = 0;
      for(int i=0;i<AssetLoader.records.length;++i)
      {
         for(int j=0;j<AssetLoader.records[i].length/7;++j)
         {
            total++;
         }
      }
      final CellSprite sprite = new CellSprite(sheet, 0, total, 8);

      short[] indices = null;
      short index = 0;
      for(int i=0;i<AssetLoader.records.length;++i)// rows
      {
         // Each row of records becomes one frame. Its cells take consecutive numbers continuing
         // from the previous row, so rows of 2 and 3 records give frames {0, 1} and {2, 3, 4}.
         indices = new short[AssetLoader.records[i].length/7];
         for(int j=0;j<AssetLoader.records[i].length/7;++j)// cols
         {
            // From each 7-byte record: bytes 0 and 1 form the third argument, byte 2 plus 10 and
            // byte 4 plus 55 give the first two, and byte 6 selects 2 when non-zero, else 0. Bytes
            // 3 and 5 are not read.
            sprite.addCell(AssetLoader.records[i][j * 7 + 2]+ 10, AssetLoader.records[i][j * 7 + 4] + 55, AssetLoader.combine(AssetLoader.records[i][j * 7], AssetLoader.records[i][j * 7 + 1]), (AssetLoader.records[i][j * 7 + 6] == 0) ? 0 : 2);
            indices[j] = index;
            index++;
         }
         sprite.setFrameCells(i, indices);
      }
      
      // setHitbox comes before the addHitbox calls, as in every loader here that sets hitboxes.
      // loadEnemy uses the same list except for x 3 instead of 5 in two entries and a last width
      // of 31 instead of 37.
      sprite.setHitbox(0, 3, 0, 0, 0, 0);
      sprite.addHitbox(1, 5, 0, 15, 55);
      sprite.addHitbox(3, 0, 0, 0, 0);
      sprite.addHitbox(3, 5, 55, 15, 1);
      sprite.addHitbox(3, 19, -14, 16, 15);
      sprite.addHitbox(3, 19, -16, 16, 2);
      sprite.addHitbox(3, 19, 54, 2, 10);
      sprite.addHitbox(3, 9, 10, 37, 30);
      
       sequenceCount = AssetLoader.sequenceData.length;
       playerMotion = new byte[sequenceCount][][];
       
      for(int i=0; i < sequenceCount; ++i)// rows
      {
         // Rows must be a multiple of 4 bytes long. With 6 bytes, indices holds one entry, but the
         // loop also runs at j = 4 and indexes past it.
         playerMotion[i] = new byte[AssetLoader.sequenceData[i].length/4][2];
         indices = new short[AssetLoader.sequenceData[i].length/4];
         // each entry is 4 bytes: cell index (2 bytes) followed by two extra values
         for(int j=0; j < AssetLoader.sequenceData[i].length; j = j+4)// cols
         {
            // Step k of sequence i keeps its two-byte index in indices and its bytes 2 and 3 in
            // playerMotion[i][k].
            indices[j/4] = (short)AssetLoader.combine(AssetLoader.sequenceData[i][j], AssetLoader.sequenceData[i][j+1]);
            playerMotion[i][j/4][0] = AssetLoader.sequenceData[i][j + 2];
            playerMotion[i][j/4][1] = AssetLoader.sequenceData[i][j + 3];
         }
         // Row 0 must go through setSequence before any addSequence call, so the rows keep their order.
         if(i==0) 
            sprite.setSequence(i, indices);
         else 
            sprite.addSequence(indices);
         
      }
       
      sprite.setPosition(x, y);
      // Four-entry slot arrays are made here and in loadEnemy; loadFloor makes only slotIndex, and
      // loadFly makes only slots.
      sprite.slots = new int[4];
      sprite.slotIndex = new int[4];
      sprite.slotFlags = new int[4];

      // GameScreen receives the array built by this call, after every row is filled.
      GameScreen.playerMotion = playerMotion;
      return sprite;
   }
   
   /**
    * Builds a three-cell floor sprite from floor.png alone; no binary table is read.
    */
   public static CellSprite loadFloor()
   {
      SpriteSheet floorSheet = new SpriteSheet(AssetLoader.loadImage("/floor.png"), 3);
      // A 144 x 23 area cut into 48 x 23 cells gives the 3 regions the sheet was sized for, and
      // the hitbox below uses the same 48 x 23.
      floorSheet.addGrid(0, 0, 144, 23, 48, 23);
      final CellSprite floor = new CellSprite(floorSheet, 12, 3, 3);
      floor.addCell(0, 0, 0, 0);
      floor.addCell(0, 0, 1, 0);
      floor.addCell(0, 0, 2, 0);
       
      floor.setHitbox(0, 3, 0, 0, 48, 23);
      floor.addHitbox(3, 0, 0, 2, 2);
      floor.addHitbox(3, 0, 0, 0, 0);

      // The single sequence holds indices 0, 1, 2 in order, with looping set.
      floor.setSequence(0, new short[]{0, 1, 2});
      floor.looping = true;
      floor.mirrored = true;
       
      floor.slotIndex = new int[1];
      // Starts at (-100, -100) until the caller moves it.
      floor.setPosition(-100,-100);
      return floor;
   }
   
   public static CellSprite loadFly()
   {
      SpriteSheet flySheet = new SpriteSheet(AssetLoader.loadImage("/fly.png"), 2);
      // 24 x 12 cut into 12 x 12 gives 2 regions, one for each cell added below.
      flySheet.addGrid(0, 0, 24, 12, 12, 12);
     
      final CellSprite fly = new CellSprite(flySheet, 101, 1, 3);
      fly.setHitbox(0, 0, 0, 0, 0, 0);
      fly.addHitbox(3, 4, 4, 8, 8);
      fly.addHitbox(3, 0, 0, 0, 0);
        fly.addCell(0, 0, 0, 0);
        fly.addCell(0, 0, 1, 0);
        // Sequence 0 holds index 0 and the added sequence 1 holds index 1, one entry each.
        fly.setSequence(0, new short[]{0});
      fly.addSequence(new short[]{1});
      fly.mirrored = false;
      fly.animated = true;
      fly.looping = true;
 
      fly.slots = new int[2];
      
      return fly;
   }
    
    public static CellSprite loadBlood()
   {
      SpriteSheet bloodSheet = new SpriteSheet(AssetLoader.loadImage("/blood.png"), 10);
      // 230 x 25 cut into 23 x 25 gives 10 regions. The loop below adds one cell per region in
      // order, so the sequence 0 to 9 covers all of them.
      bloodSheet.addGrid(0, 0, 230, 25, 23, 25);
      
        final CellSprite blood = new CellSprite(bloodSheet, 101, 1, 3);
        blood.setHitbox(0, 0, 0, 0, 0, 0);
        blood.addHitbox(1, 0, 0, 0, 0);
        blood.addHitbox(1, 0, 0, 0, 0);
        for(int i=0;i<bloodSheet.regionCount;++i)
      {
        blood.addCell(0, 0, i, 0);
      }
      blood.setSequence(0, new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        blood.mirrored = false;
        blood.animated = true;
        // looping is cleared here, unlike on the floor and fly sprites.
        blood.looping = false;
      
      return blood;
   }
    
    public static CellSprite loadBoard()
    {
      SpriteSheet boardSheet = new SpriteSheet(AssetLoader.loadImage("/board.png"), 1);
        // The whole image becomes the single region; the 64 x 32 hitbox is set separately and does
        // not read the image size.
        boardSheet.addFullRegion();
        final CellSprite board = new CellSprite(boardSheet, 101, 1, 3);
      board.setHitbox(0, 3, 0, 0, 64, 32);
      board.addHitbox(3, 0, 0, 0, 0);
        board.addHitbox(3, 0, 0, 64, 32);
        board.addCell(0, 0, 0, 0);
        // Starts disabled, as loaded effects do.
        board.enabled = false;
        board.mirrored = false;
        board.looping = true;
      return board;
    }
   /**
    * Loads /name.bin and /name.png with the same record layouts as loadActor. It differs in that
    * it keeps no actorTable, sets no hitboxes and forces the last addCell argument to 0. Its
    * effectMotion array is not handed to GameScreen.
    */
   public static CellSprite loadEffect(String name)
   {
      AssetLoader.loadBinary("/" + name + ".bin");
      int count = AssetLoader.actorData.length / 6;
      sheet = new SpriteSheet(AssetLoader.loadImage("/" + name + ".png"), count);
      int regionX;
      int regionY;
      byte regionWidth;
      byte regionHeight;
      for (int i = 0; i < count; ++i)
      {
         regionX = AssetLoader.combine(AssetLoader.actorData[i * 6 + 0], AssetLoader.actorData[i * 6 + 1]);
         regionY = AssetLoader.combine(AssetLoader.actorData[i * 6 + 2], AssetLoader.actorData[i * 6 + 3]);
         regionWidth = AssetLoader.actorData[i * 6 + 4];
         regionHeight = AssetLoader.actorData[i * 6 + 5];
         sheet.addRegion(regionX, regionY, regionWidth, regionHeight);
      }
      
      short total = 0;
      for(int i=0;i<AssetLoader.records.length;++i)
      {
         for(int j=0;j<AssetLoader.records[i].length/7;++j)
         {
            total++;
         }
      }
       
      // Unlike in the actor and enemy loaders, the fourth argument here is 1.
      final CellSprite effect = new CellSprite(sheet, 0, total, 1);
      
      short[] indices = null;
      short index = 0;
      for(int i=0;i<AssetLoader.records.length;++i)// rows
      {
         indices = new short[AssetLoader.records[i].length/7];
         for(int j=0;j<AssetLoader.records[i].length/7;++j)// cols
         {
            effect.addCell(AssetLoader.records[i][j * 7 + 2]+ 10, AssetLoader.records[i][j * 7 + 4] + 55, AssetLoader.combine(AssetLoader.records[i][j * 7], AssetLoader.records[i][j * 7 + 1]), 0);
            indices[j] = index;
            index++;
         }
         effect.setFrameCells(i, indices);
      }
      
      sequenceCount = AssetLoader.sequenceData.length;
      effectMotion = new byte[sequenceCount][][];
      
      for(int i=0; i < sequenceCount; ++i)// rows
      {
         effectMotion[i] = new byte[AssetLoader.sequenceData[i].length/4][2];
         indices = new short[AssetLoader.sequenceData[i].length/4];
         for(int j=0; j < AssetLoader.sequenceData[i].length; j = j+4)// cols
         {
            indices[j/4] = (short)AssetLoader.combine(AssetLoader.sequenceData[i][j], AssetLoader.sequenceData[i][j+1]);
            effectMotion[i][j/4][0] = AssetLoader.sequenceData[i][j + 2];
            effectMotion[i][j/4][1] = AssetLoader.sequenceData[i][j + 3];
         }
         if(i==0) 
            effect.setSequence(i, indices);
         else 
            effect.addSequence(indices);
         
      }
       
      // Every flag starts cleared, including solid, which no other loader here sets.
      effect.enabled = false;
      effect.looping = false;
      effect.solid = false;effect.mirrored = false;
      effect.animated = false;
      
      return effect;
   }
   
   /**
    * Builds the enemy at (x, y) from enemy.bin and enemy.png, following the same steps as
    * loadActor. Here the last addCell argument is always 0, and the motion bytes go to
    * GameScreen.enemyMotion.
    */
   public static CellSprite loadEnemy(int x,int y)
   {
      AssetLoader.loadBinary("/enemy.bin");
      int count = AssetLoader.actorData.length / 6;
      // This overwrites the shared sheet field left by any earlier loader.
      sheet = new SpriteSheet(AssetLoader.loadImage("/enemy.png"), count);
      int regionX;
      int regionY;
      byte regionWidth;
      byte regionHeight;
      for (int i = 0; i < count; ++i)
      {
         regionX = AssetLoader.combine(AssetLoader.actorData[i * 6 + 0], AssetLoader.actorData[i * 6 + 1]);
         regionY = AssetLoader.combine(AssetLoader.actorData[i * 6 + 2], AssetLoader.actorData[i * 6 + 3]);
         regionWidth = AssetLoader.actorData[i * 6 + 4];
         regionHeight = AssetLoader.actorData[i * 6 + 5];
         sheet.addRegion(regionX, regionY, regionWidth, regionHeight);
      }
      
      short total = 0;
      for(int i=0;i<AssetLoader.records.length;++i)
      {
         for(int j=0;j<AssetLoader.records[i].length/7;++j)
         {
            total++;
         }
      }
      final CellSprite enemy = new CellSprite(sheet, 0, total, 8);
      
      short[] indices = null;
      short index = 0;
      for(int i=0;i<AssetLoader.records.length;++i)// rows
      {
         indices = new short[AssetLoader.records[i].length/7];
         for(int j=0;j<AssetLoader.records[i].length/7;++j)// cols
         {
            enemy.addCell
            (
               AssetLoader.records[i][j * 7 + 2] + 10, 
               AssetLoader.records[i][j * 7 + 4] + 55, 
               AssetLoader.combine
               (
                  AssetLoader.records[i][j * 7], 
                  AssetLoader.records[i][j * 7 + 1]
               ), 
               0
            );
            indices[j] = index;
            index++;
         }
         enemy.setFrameCells(i, indices);
      }
      
      enemy.setHitbox(0, 3, 0, 0, 0, 0);
      enemy.addHitbox(1, 3, 0, 15, 55);
      enemy.addHitbox(3, 0, 0, 0, 0);
      enemy.addHitbox(3, 3, 55, 15, 1);
      enemy.addHitbox(3, 19, -14, 16, 15);
      enemy.addHitbox(3, 19, -16, 16, 2);
      enemy.addHitbox(3, 19, 54, 2, 10);
      enemy.addHitbox(3, 9, 10, 31, 30);
        
        sequenceCount = AssetLoader.sequenceData.length;
        enemyMotion = new byte[sequenceCount][][];
        
       for(int i=0; i < sequenceCount; ++i)// rows
       {
          enemyMotion[i] = new byte[AssetLoader.sequenceData[i].length/4][2];
          indices = new short[AssetLoader.sequenceData[i].length/4];
          for(int j=0; j < AssetLoader.sequenceData[i].length; j = j+4)// cols
          {
             indices[j/4] = (short)AssetLoader.combine(AssetLoader.sequenceData[i][j], AssetLoader.sequenceData[i][j+1]);
             enemyMotion[i][j/4][0] = AssetLoader.sequenceData[i][j + 2];
             enemyMotion[i][j/4][1] = AssetLoader.sequenceData[i][j + 3];
          }
          if(i==0) 
             enemy.setSequence(i, indices);
          else 
             enemy.addSequence(indices);
          
       }
       enemy.setPosition(x, y);
       enemy.slots = new int[4];
       enemy.slotIndex = new int[4];
       enemy.slotFlags = new int[4];
       
        enemy.looping = false;
        enemy.mirrored = false;
      
      // Assigned only after every sequence row has been filled.
      GameScreen.enemyMotion = enemyMotion;
       
      return enemy;
   }
    
}
