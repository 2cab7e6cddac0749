package app.share;

import app.cache.CacheManager;
import app.io.Persistable;
import app.session.SessionManager;
import app.store.SettingsStore;
import app.util.ClassRegistry;
import app.util.NameHasher;

import app.transport.HttpTransport;
import app.transport.SmsTransport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

import melody.MelodyShare;

public class Settings implements Persistable
{
  public Settings(MelodyShare anchor)
  {
    shareMidlet = anchor;
    try
    {
      SettingsStore.loadSettings(this);
    }
    catch(RecordStoreException rse)
    {
    }
    adapter = SessionManager.getInstance();
    // classes are registered by their names
    ClassRegistry registry = ClassRegistry.getInstance();
    registry.register("app.transport.HttpTransport");
    registry.register("app.transport.SmsTransport");
    registry.register("app.job.MessageJob");
    registry.register("packet.FileSendPacket");
    registry.register("packet.EntryPacket");
    registry.register("packet.ListRequestPacket");
    registry.register("packet.FileChunkPacket");
  }

  public static final long longTimeoutKey  = NameHasher.hashName("app.transport.SmsTransport");

  public static final long shortTimeoutKey = NameHasher.hashName("app.transport.HttpTransport");

  private MelodyShare shareMidlet;

  private SessionManager adapter;

  private CacheManager cache = null;

  private boolean connected = false;

  private PacketReceiver receiver;

  public boolean notifySound = true;

  public boolean notifyVibrate = true;

  public boolean useLongDelay = false;

  public boolean useLongSend = false;

  public boolean useLongChunk = false;

  public final boolean isConnected()
  {
    return connected;
  }

  public final CacheManager getConnection()
  {
    return cache;
  }

  public final void connect() throws RecordStoreException
  {
    cache = adapter.createSession(SettingsStore.loadOwnPeer());
    SettingsStore.forEachPeer(cache.getPages());
    receiver = new PacketReceiver(shareMidlet);
    cache.addListener("app.job.MessageJob", receiver);
    cache.addListener("packet.ListRequestPacket", receiver);
    cache.addListener("packet.EntryPacket", receiver);
    cache.addListener("packet.FileSendPacket", receiver);
    cache.addListener("packet.FileChunkPacket", receiver);
    if (notifySound) cache.scheduleLoad(shortTimeoutKey);
    if (notifyVibrate) cache.scheduleLoad(longTimeoutKey);
    connected = true;
  }

  public final void disconnect()
  {
    connected = false;
    cache.clearAll();
    cache = null;
    receiver.stop();
    receiver = null;
  }

  public final long getResponseTimeout() { return useLongDelay ? longTimeoutKey : shortTimeoutKey; }

  public final long getSendTimeout() { return useLongSend ? longTimeoutKey : shortTimeoutKey; }

  public final long getChunkTimeout() { return useLongChunk ? longTimeoutKey : shortTimeoutKey; }

  public final void load(DataInputStream stream) throws IOException
  {
    notifySound = stream.readBoolean();
    notifyVibrate = stream.readBoolean();
    SmsTransport.internalMode = stream.readBoolean();
    useLongDelay = stream.readBoolean();
    useLongSend = stream.readBoolean();
    useLongChunk = stream.readBoolean();
    HttpTransport.timeoutMs = stream.readInt();
    String relay = stream.readUTF();
    HttpTransport.relayHost = (relay.length() > 0) ? relay : null;
  }

  public final void save(DataOutputStream stream) throws IOException
  {
    stream.writeBoolean(notifySound);
    stream.writeBoolean(notifyVibrate);
    stream.writeBoolean(SmsTransport.internalMode);
    stream.writeBoolean(useLongDelay);
    stream.writeBoolean(useLongSend);
    stream.writeBoolean(useLongChunk);
    stream.writeInt(HttpTransport.timeoutMs);
    stream.writeUTF(HttpTransport.relayHost != null ? HttpTransport.relayHost : "");
  }
}
