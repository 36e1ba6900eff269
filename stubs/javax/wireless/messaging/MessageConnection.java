/*
 * Stand-in for the JSR-120 messaging API (javax.wireless.messaging), which no registry serves:
 * the connection returned by Connector.open("sms://...") that creates and sends messages.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    /** Type name for newMessage: a TextMessage. */
    String TEXT_MESSAGE = "text";

    /**
     * Creates a message of the given type addressed like this connection.
     * Throws IllegalArgumentException for an unknown type.
     */
    Message newMessage(String type);

    /** Sends the message; throws IOException if it cannot be sent. */
    void send(Message msg) throws IOException;
}
