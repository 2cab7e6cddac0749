package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120): a message of bytes.
 */
public interface BinaryMessage extends Message
{
    public byte[] getPayloadData();

    public void setPayloadData(byte[] data);
}
