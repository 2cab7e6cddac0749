package app.job;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.cache.holder.Payload;

/**
 * A text message.
 */
public class MessageJob implements Payload
{
    public String text;

    public MessageJob()
    {
    }

    public MessageJob(String text)
    {
        this.text = text;
    }

    public final void writeTo(DataOutputStream out) throws IOException
    {
        out.writeUTF(text);
    }

    public final void readFrom(DataInputStream in) throws IOException
    {
        text = in.readUTF();
    }
}
