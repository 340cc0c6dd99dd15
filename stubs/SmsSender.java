import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing service, which is not rebuilt here. Every send answers unpaid:
 * the listener hears onSmsResult(false, n) at once and no message leaves the device.
 */
public class SmsSender {
    public GameScreen listener;

    public SmsSender(MIDlet midlet) {
    }

    public void send(int n) {
        listener.onSmsResult(false, n);
    }
}
