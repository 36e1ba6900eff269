import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message by SMS and reports the result.
 */
public final class SmsSender implements Runnable {
    
    private final String address;
    
    private final String message;
        
    /**
     * Create a sender; only digits and a leading '+' of the number are kept.
     */
    public SmsSender(String phoneNumber, String message) {
        StringBuffer validNumber = new StringBuffer();
        if (phoneNumber != null) {
            for (int i = 0; i < phoneNumber.length(); i++) {
                // && binds tighter than ||, so digits are kept anywhere but '+' only as the first
                // character: "+1 (23) 45" gives "+12345".
                if (Character.isDigit(phoneNumber.charAt(i)) || phoneNumber.charAt(i) == '+'&& i == 0) {
                    validNumber.append(phoneNumber.charAt(i));
                }
            }
        }
	this.address  = TextUtils.concat2("sms://", validNumber.toString());
        this.message = message;
    }
    
    /**
     * Send the SMS message.
     */
    @Override
    public final void run() {
        MessageConnection smsconn = null;
        try {
            smsconn = (MessageConnection) Connector.open(this.address);
            TextMessage msg = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(this.message);
            smsconn.send(msg);
            Browser.showMessage("SMS", Browser.text(71), 3);
        } catch (Throwable ex) {
            // Any Throwable, including a failed cast or send, shows the failure text instead.
            Browser.showMessage("SMS", Browser.text(55), 1);
        } finally {
            // Runs after success or failure; smsconn is still null if open failed.
            Browser.closeQuietly(smsconn);
        }
    }

}
