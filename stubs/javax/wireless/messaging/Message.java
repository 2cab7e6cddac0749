package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120): a message.
 */
public interface Message
{
}
