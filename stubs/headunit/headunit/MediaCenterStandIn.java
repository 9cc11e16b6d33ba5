// Stand-in for the head unit's OEM media center (com.neusoft.mediacenter, stubs/): a host program
// that these machines lack. It answers the transactions as BridgeService writes them, keeps what
// it was sent, reads the now-playing fields as the head unit's screen would, and sends commands to
// the registered music client.
package headunit;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Shadows;

public final class MediaCenterStandIn extends Binder {
    public static final ComponentName COMPONENT = new ComponentName(
            "com.neusoft.mediacenter", "com.neusoft.mediacenter.MediaCenterService");
    private static final String DESCRIPTOR = "com.neusoft.mediacenter.IMediaCenterSvc";
    private static final String MUSIC_CLIENT = "com.neusoft.mediacenter.IMusicClient";
    private static final String PLAYBACK_INFO = "com.neusoft.mediacenter.IMusicPlaybackInfo";

    public String clientPackage;
    public IBinder musicClient;
    public IBinder clientToken;
    public IBinder playbackInfo;
    public NowPlaying nowPlaying;
    public int[] sources;
    public int focusSource = -1;
    public int requestPlayCount;
    public long progress = -1L;
    public int progressCount;

    /** What the head unit's screen shows, read through the playback-info binder. */
    public static final class NowPlaying {
        public String title;
        public String artist;
        public String album;
        public long durationMs;
        public Uri artwork;
        public boolean playing;
        public boolean collected;
        public String mediaId;
        public String appName;

        @Override
        public String toString() {
            return "title=" + title + " artist=" + artist + " album=" + album
                    + " durationMs=" + durationMs + " artwork=" + artwork + " playing=" + playing
                    + " collected=" + collected + " mediaId=" + mediaId + " app=" + appName;
        }
    }

    /** Answers the app's bindService to the media center with a new stand-in. */
    public static MediaCenterStandIn install(Application application) {
        MediaCenterStandIn mediaCenter = new MediaCenterStandIn();
        Shadows.shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, mediaCenter);
        return mediaCenter;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        data.enforceInterface(DESCRIPTOR);
        if (code == 19) {
            clientPackage = data.readString();
            musicClient = data.readStrongBinder();
            clientToken = new Binder();
            reply.writeNoException();
            reply.writeStrongBinder(clientToken);
            return true;
        }
        data.readStrongBinder();
        switch (code) {
            case 4 -> {
                musicClient = null;
                clientToken = null;
            }
            case 5 -> requestPlayCount++;
            case 6 -> {
                playbackInfo = data.readStrongBinder();
                nowPlaying = readNowPlaying();
            }
            case 7 -> sources = data.createIntArray();
            case 8 -> focusSource = data.readInt();
            case 10 -> {
                progress = data.readLong();
                progressCount++;
            }
            default -> {
                return false;
            }
        }
        reply.writeNoException();
        if (code == 4 || code == 5 || code == 6) {
            reply.writeInt(1);
        }
        return true;
    }

    /** Reads the now-playing fields through the last playback-info binder. */
    public NowPlaying readNowPlaying() throws RemoteException {
        NowPlaying info = new NowPlaying();
        info.title = infoQuery(2).readString();
        info.artist = infoQuery(3).readString();
        info.album = infoQuery(4).readString();
        info.durationMs = infoQuery(7).readLong();
        info.playing = infoQuery(11).readInt() != 0;
        Parcel artwork = infoQuery(16);
        info.artwork = artwork.readInt() == 0 ? null : Uri.CREATOR.createFromParcel(artwork);
        info.collected = infoQuery(21).readInt() != 0;
        info.mediaId = infoQuery(24).readString();
        info.appName = infoQuery(25).readString();
        return info;
    }

    private Parcel infoQuery(int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(PLAYBACK_INFO);
        playbackInfo.transact(code, data, reply, 0);
        data.recycle();
        reply.readException();
        return reply;
    }

    /**
     * Sends a command to the registered music client; arguments are written as the client reads
     * them (Integer as int, Long as long, String as string). Returns the reply after its header.
     */
    public Parcel command(int code, Object... arguments) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(MUSIC_CLIENT);
        for (Object argument : arguments) {
            if (argument instanceof Integer value) {
                data.writeInt(value);
            } else if (argument instanceof Long value) {
                data.writeLong(value);
            } else {
                data.writeString((String) argument);
            }
        }
        musicClient.transact(code, data, reply, 0);
        data.recycle();
        reply.readException();
        return reply;
    }

    @Override
    public String toString() {
        return "client=" + clientPackage + " registered=" + (clientToken != null)
                + " sources=" + java.util.Arrays.toString(sources) + " focus=" + focusSource
                + " requestPlay=" + requestPlayCount + " progress=" + progress
                + " nowPlaying=" + nowPlaying;
    }
}
