/*
 * Stand-in for the JSR-120 messaging API (javax.wireless.messaging), which no registry serves:
 * the base of a message, carrying the address it goes to.
 */
package javax.wireless.messaging;

public interface Message {

    /** Address the message is sent to, e.g. "sms://+123456", or null if none is set. */
    String getAddress();

    void setAddress(String address);
}
