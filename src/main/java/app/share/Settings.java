package app.share;

import app.cache.CacheManager;
import app.io.Persistable;
import app.session.SessionManager;
import app.store.SettingsStore;
import app.util.ClassRegistry;
import app.util.NameHasher;

import H.B_2;
import H.F_2;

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
    registry.register("H.F");
    registry.register("H.B");
    registry.register("C.D");
    registry.register("C.I");
    registry.register("C.Z");
    registry.register("C.C");
    registry.register("C.B");
  }

  public static final long longTimeoutKey  = NameHasher.hashName("H.B");

  public static final long shortTimeoutKey = NameHasher.hashName("H.F");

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

  public final void connect()
  {
    cache = adapter.createSession(SettingsStore.loadOwnPeer());
    SettingsStore.forEachPeer(cache.getPages());
    receiver = new PacketReceiver(shareMidlet);
    cache.addListener("C.D", receiver);
    cache.addListener("C.C", receiver);
    cache.addListener("C.Z", receiver);
    cache.addListener("C.I", receiver);
    cache.addListener("C.B", receiver);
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
    B_2.internalMode = stream.readBoolean();
    useLongDelay = stream.readBoolean();
    useLongSend = stream.readBoolean();
    useLongChunk = stream.readBoolean();
    F_2.timeoutMs = stream.readInt();
    String relay = stream.readUTF();
    F_2.relayHost = (relay.length() > 0) ? relay : null;
  }

  public final void save(DataOutputStream stream) throws IOException
  {
    stream.writeBoolean(notifySound);
    stream.writeBoolean(notifyVibrate);
    stream.writeBoolean(B_2.internalMode);
    stream.writeBoolean(useLongDelay);
    stream.writeBoolean(useLongSend);
    stream.writeBoolean(useLongChunk);
    stream.writeInt(F_2.timeoutMs);
    stream.writeUTF(F_2.relayHost != null ? F_2.relayHost : "");
  }
}
