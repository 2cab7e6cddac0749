package javax.wireless.messaging;

import java.io.IOException;

/**
 * Stand-in for the Wireless Messaging API (JSR 120): a connection that sends messages, or, opened
 * on a port alone, receives them.
 */
public interface MessageConnection extends javax.microedition.io.Connection
{
    public static final String BINARY_MESSAGE = "binary";

    public Message newMessage(String type);

    public void send(Message message) throws IOException;

    /** Waits for the next message; throws once the connection is closed. */
    public Message receive() throws IOException;
}
