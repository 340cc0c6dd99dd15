/*
 * Persists a fixed-length array of ints in one record of a MIDP record store, reached through a
 * single shared instance made on first use. writeInts turns the array into bytes with
 * DataOutputStream and hands them to writeRecord; readInts gets the bytes from readRecord and
 * decodes them with DataInputStream. Each record call opens the store, does one operation and
 * closes it, so the recordStore field holds an open store only during a call. The record carries
 * no count, so callers must read with an array of the length they wrote.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreManager {
   private static RecordStoreManager instance = null;
   private RecordStore recordStore = null;

   private RecordStoreManager() {
   }

   public static RecordStoreManager getInstance() {
      if (instance == null) {
         instance = new RecordStoreManager();
      }

      return instance;
   }

   // All data lives in record 1 of the "rus" store.
   private boolean writeRecord(byte[] record) {
      boolean success = false;

      try {
         recordStore = RecordStore.openRecordStore("rus", true);
         // A store that already has a record overwrites record 1; an empty store gets its first
         // record from addRecord, which the record store numbers 1, so later reads of ID 1 find
         // it.
         if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, record, 0, record.length);
         } else {
            recordStore.addRecord(record, 0, record.length);
         }

         // Reached only when the set or add did not throw, so false means nothing was stored.
         success = true;
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
      } catch (RecordStoreNotFoundException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } finally {
         try {
            if (recordStore != null) {
               recordStore.closeRecordStore();
            }
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }

         // Cleared after closing so the field does not keep a closed store between calls.
         recordStore = null;
      }

      return success;
   }

   private byte[] readRecord() {
      byte[] recordData = null;

      try {
         // Opened without create, so a store that was never written throws and the method returns
         // null instead of making an empty store.
         recordStore = RecordStore.openRecordStore("rus", false);
         recordData = recordStore.getRecord(1);
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
      } catch (RecordStoreNotFoundException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (recordStore != null) {
               recordStore.closeRecordStore();
            }
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }

         recordStore = null;
      }

      return recordData;
   }

   public final boolean readInts(int[] ints) {
      byte[] recordData = this.readRecord();
      if (recordData == null) {
         return false;
      } else {
         ByteArrayInputStream byteStream = null;
         DataInputStream dataStream = null;

         try {
            byteStream = new ByteArrayInputStream(recordData);
            dataStream = new DataInputStream(byteStream);

            // Reads ints.length big-endian 4-byte values in order; a shorter record throws
            // EOFException, which is caught, so an 8-byte record read into a 3-int array fills two
            // slots and returns false.
            for (int i = 0; i < ints.length; i++) {
               ints[i] = dataStream.readInt();
            }

            return true;
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            try {
               if (byteStream != null) {
                  byteStream.close();
               }

               if (dataStream != null) {
                  dataStream.close();
               }
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         return false;
      }
   }

   public final boolean writeInts(int[] ints) {
      byte[] outputData = null;
      ByteArrayOutputStream byteOutputStream = null;
      DataOutputStream dataStream = null;

      try {
         byteOutputStream = new ByteArrayOutputStream();
         dataStream = new DataOutputStream(byteOutputStream);

         for (int i = 0; i < ints.length; i++) {
            // Each int takes 4 bytes, so 3 ints give a 12-byte record and an empty array gives a
            // 0-byte record.
            dataStream.writeInt(ints[i]);
         }

         dataStream.flush();
         outputData = byteOutputStream.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (byteOutputStream != null) {
               byteOutputStream.close();
            }

            if (dataStream != null) {
               dataStream.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      return this.writeRecord(outputData);
   }
}
