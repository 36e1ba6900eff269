/*
 * Stand-in for the JSR-120 messaging API (javax.wireless.messaging), which no registry serves:
 * a message whose payload is text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    /** Text of the message, or null if none is set. */
    String getPayloadText();

    void setPayloadText(String text);
}
