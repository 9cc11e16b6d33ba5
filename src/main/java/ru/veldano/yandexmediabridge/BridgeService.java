/*
 * Keeps a MediaController attached to the music app's MediaSession and mirrors that session into
 * an OEM media center over raw Binder transactions. The controller can come from a MediaBrowser
 * connection, from a token in the app's notification, or from the system's active-session list.
 * Every path stores metadata and playback state in shared fields and then calls publishState.
 * publishState funnels through the main-looper handler to publishStateNow, which pushes playback
 * info and progress. Registration must return clientToken before any outbound call does anything.
 * Inbound OEM commands arrive on MusicClientBinder and become transport controls, often delayed
 * and deduplicated.
 */
package ru.veldano.yandexmediabridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

/**
 * Bridges Yandex Music into the Neusoft MediaCenter and
 * publishes the current Yandex MediaSession through the OEM IMusicClient contract.
 */
public final class BridgeService extends Service {
    private static final String TAG = "VeldanoYandexBridge";
    /**
     * Package of the music app. It filters active sessions, names the MediaBrowser component, is
     * sent in the registration call, and is used to look up the launch intent.
     */
    private static final String YANDEX_PACKAGE = "ru.yandex.music";
    /**
     * Boolean intent extra read in onStartCommand. When true, play is sent to the app once its
     * session can be reached.
     */
    static final String EXTRA_AUTO_PLAY_ON_BOOT =
            "ru.veldano.yandexmediabridge.extra.AUTO_PLAY_ON_BOOT";
    /**
     * Interface tokens. The media-center one is written at the head of every outbound call; the
     * other two are enforced on calls into the two local binders.
     */
    private static final String MEDIA_CENTER_DESCRIPTOR = "com.neusoft.mediacenter.IMediaCenterSvc";
    private static final String PLAYBACK_INFO_DESCRIPTOR =
            "com.neusoft.mediacenter.IMusicPlaybackInfo";
    private static final String MUSIC_CLIENT_DESCRIPTOR = "com.neusoft.mediacenter.IMusicClient";
    /**
     * The only source value this client reports. It goes out in transactions 7 and 8 and back in
     * replies from both binders.
     */
    private static final int ONLINE_SOURCE = 6;
    /**
     * All three rechecks are posted at the same moment, so they fire 50, 120 and 220 ms after
     * scheduling, not after each other.
     */
    private static final long[] IDENTITY_RECHECK_DELAYS_MS = {50L, 120L, 220L};
    /**
     * Delay between the first state change in a burst and the single publication that covers it.
     */
    private static final long STATE_COALESCE_WINDOW_MS = 75L;
    /**
     * OEM play/pause and next/previous commands wait this long before acting. If the app's state
     * has already moved by then, the command is dropped.
     */
    private static final long OEM_TRANSPORT_FALLBACK_DELAY_MS = 400L;

    /**
     * Each value maps to one TransportControls call in transport().
     */
    private enum Transport { PLAY, PAUSE, NEXT, PREVIOUS, FORWARD, REWIND }

    /**
     * Set in onCreate and cleared in onDestroy. The static hooks read it once into a local, so a
     * concurrent clear cannot null it halfway through a call.
     */
    private static volatile BridgeService instance;

    /**
     * Every MediaController callback, retry, recheck and delayed command runs on this handler. The
     * session fields are therefore mostly written on the main thread, while binder calls arrive on
     * other threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaBrowser browser;
    private MediaController controller;
    /**
     * Token of the session the current controller belongs to. Comparing against it tells a refresh
     * of the same session apart from a switch to another one.
     */
    private MediaSession.Token activeToken;
    private MediaMetadata metadata;
    private PlaybackState playbackState;
    private IBinder mediaCenter;
    private IBinder clientToken;
    /**
     * Heart state reported to the OEM. collectedMediaIdentity records which track it belongs to,
     * so a new track resets it.
     */
    private boolean collected;
    private String collectedMediaIdentity = "";
    /**
     * Boot auto-play bookkeeping. The pending flag stops retries once playback is seen, and the
     * attempt count caps them.
     */
    private boolean bootAutoPlayPending;
    private int bootAutoPlayAttempts;
    /**
     * Cleared on each registration, so focus is claimed once per OEM registration when playback
     * first starts.
     */
    private boolean initialFocusClaimed;
    private final DirectionalTransportGuard directionalGuard = new DirectionalTransportGuard();
    private final OemPlaybackPublicationGate oemPublicationGate = new OemPlaybackPublicationGate();
    /**
     * Last snapshot handed to the OEM. It is volatile because PlaybackInfoBinder reads it on
     * binder threads while the main thread replaces it.
     */
    private volatile OemPlaybackPublicationGate.Snapshot publishedPlaybackInfo;
    /**
     * Keys suppress rescheduling for the same track. Generations let already-posted recheck
     * runnables see they were cancelled and return without acting.
     */
    private String identityRecheckKey = "";
    private String artworkRecheckKey = "";
    private int identityRecheckGeneration;
    private int artworkRecheckGeneration;
    /**
     * Bumped by each OEM play/pause request, so only the newest delayed request still pending
     * takes effect.
     */
    private int playPauseCommandGeneration;
    private final LatestStatePublicationCoalescer statePublicationCoalescer =
            new LatestStatePublicationCoalescer();

    private final Binder playbackInfoBinder = new PlaybackInfoBinder();
    private final Binder musicClientBinder = new MusicClientBinder();

    /**
     * Pushes the position every second from onCreate until onDestroy removes all callbacks.
     * publishProgress is a no-op until registration and a playback state both exist.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override public void run() {
            publishProgress();
            handler.postDelayed(this, 1_000L);
        }
    };
    /**
     * Kept as a single instance so removeCallbacks can cancel an earlier scheduled attempt before
     * a new one is posted.
     */
    private final Runnable bootAutoPlay = BridgeService.this::attemptBootAutoPlay;

    private final MediaController.Callback mediaCallback = new MediaController.Callback() {
        @Override public void onMetadataChanged(MediaMetadata metadata) {
            MediaDiagnostics.note("metadata.callback");
            // The field is stored first because publishState and the log's text() calls read the
            // field, not the parameter.
            BridgeService.this.metadata = metadata;
            observeDirectionalTrack(metadata);
            syncCollectedFromMetadata(metadata);
            Log.i(TAG, "metadata=" + text(MediaMetadata.METADATA_KEY_TITLE)
                    + " / " + text(MediaMetadata.METADATA_KEY_ARTIST));
            publishState();
        }

        @Override public void onPlaybackStateChanged(PlaybackState state) {
            MediaDiagnostics.note("playback.callback=" + (state == null ? "unknown" : state.getState()));
            playbackState = state;
            Log.i(TAG, "playbackState=" + (state == null ? "null" : state.getState()));
            // Playback that started by any means, including the user or the app resuming itself,
            // ends the boot auto-play retries.
            if (bootAutoPlayPending && isPlaying(state)) {
                bootAutoPlayPending = false;
                handler.removeCallbacks(bootAutoPlay);
                Log.i(TAG, "Boot auto-play already satisfied");
            }
            publishState();
        }

        @Override public void onSessionDestroyed() {
            MediaDiagnostics.note("session.destroyed");
            // Feeding a null token and track resets the directional guard's view of the session
            // before a new one is found.
            directionalGuard.observe(null, null, SystemClock.elapsedRealtime());
            // The controller is cleared first because connectYandex returns immediately while a
            // controller exists.
            controller = null;
            activeToken = null;
            connectYandex();
        }
    };

    private final MediaBrowser.ConnectionCallback browserCallback = new MediaBrowser.ConnectionCallback() {
        @Override public void onConnected() {
            try {
                // The callback is detached from any previous controller so two sessions never both
                // feed the shared fields.
                if (controller != null) controller.unregisterCallback(mediaCallback);
                controller = new MediaController(BridgeService.this, browser.getSessionToken());
                activeToken = browser.getSessionToken();
                controller.registerCallback(mediaCallback, handler);
                metadata = controller.getMetadata();
                observeDirectionalTrack(metadata);
                syncCollectedFromMetadata(metadata);
                playbackState = controller.getPlaybackState();
                MediaDiagnostics.note("browser.connected");
                Log.i(TAG, "Yandex MediaBrowser connected");
                publishState();
            } catch (RuntimeException exception) {
                MediaDiagnostics.error("browser.controller", exception);
                Log.e(TAG, "Cannot create Yandex MediaController", exception);
            }
        }

        // The active-session list is tried first. A MediaBrowser retry 3 s later is scheduled only
        // if that found nothing and no controller exists from another path.
        @Override public void onConnectionFailed() {
            MediaDiagnostics.note("browser.failed");
            Log.e(TAG, "Yandex MediaBrowser connection failed");
            if (!attachActiveYandexSession() && controller == null) handler.postDelayed(BridgeService.this::connectYandex, 3_000L);
        }

        @Override public void onConnectionSuspended() {
            MediaDiagnostics.note("browser.suspended");
            Log.w(TAG, "Yandex MediaBrowser connection suspended");
            // Reconnection is needed only when no other path has already supplied a controller.
            if (controller == null) handler.postDelayed(BridgeService.this::connectYandex, 3_000L);
        }
    };

    private final ServiceConnection mediaCenterConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            BridgeService.this.handleMediaCenterConnected(name, service);
        }

        // handleMediaCenterDisconnected nulls mediaCenter first, so the rebind 2 s later is not
        // skipped by connectMediaCenter's early return.
        @Override public void onServiceDisconnected(ComponentName name) {
            BridgeService.this.handleMediaCenterDisconnected();
            handler.postDelayed(BridgeService.this::connectMediaCenter, 2_000L);
        }
    };

    /**
     * Builds a line-per-field text dump for diagnostics. It reads the running instance's fields
     * without locking, so values may come from different moments. The actions flags are decoded
     * from the cached PlaybackState bitmask, which counts as 0 when no state is cached.
     */
    static String diagnosticState() {
        BridgeService service = instance;
        if (service == null) return "bridgeService=not_running_or_not_observed";
        PlaybackState playback = service.playbackState;
        long actions = playback == null ? 0L : playback.getActions();
        return "bridgeService=created"
                + "\noem.bound=" + (service.mediaCenter != null)
                + "\noem.binderAlive=" + (service.mediaCenter != null && service.mediaCenter.isBinderAlive())
                + "\noem.clientTokenPresent=" + (service.clientToken != null)
                + "\nbrowser.connected=" + (service.browser != null && service.browser.isConnected())
                + "\ncontroller.present=" + (service.controller != null)
                + "\nplayback.cachedState=" + (playback == null ? "unknown" : playback.getState())
                + "\nplayback.stateUpdateElapsedMs=" + (playback == null ? 0L : playback.getLastPositionUpdateTime())
                + "\nactions.play=" + ((actions & PlaybackState.ACTION_PLAY) != 0L)
                + "\nactions.pause=" + ((actions & PlaybackState.ACTION_PAUSE) != 0L)
                + "\nactions.next=" + ((actions & PlaybackState.ACTION_SKIP_TO_NEXT) != 0L)
                + "\nactions.previous=" + ((actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0L)
                + "\nmetadata.present=" + (service.metadata != null)
                + "\nautoplay.pending=" + service.bootAutoPlayPending
                + " attempts=" + service.bootAutoPlayAttempts;
    }

    /**
     * A new binder invalidates the old registration. The token, gate and published snapshot are
     * cleared and rechecks cancelled before re-registering.
     */
    private synchronized void handleMediaCenterConnected(ComponentName name, IBinder service) {
        mediaCenter = service;
        MediaDiagnostics.note("oem.connected");
        clientToken = null;
        oemPublicationGate.reset();
        publishedPlaybackInfo = null;
        cancelMetadataRechecks();
        Log.i(TAG, "OEM MediaCenter connected: " + name.flattenToShortString());
        registerInMediaCenter();
    }

    private synchronized void handleMediaCenterDisconnected() {
        mediaCenter = null;
        clientToken = null;
        oemPublicationGate.reset();
        publishedPlaybackInfo = null;
        cancelMetadataRechecks();
        MediaDiagnostics.note("oem.disconnected");
        Log.w(TAG, "OEM MediaCenter disconnected");
    }

    /**
     * The service enters the foreground before any binding starts, then connects to the app and
     * the media center, and starts the progress ticker.
     */
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        MediaDiagnostics.note("bridge.created");
        startForeground(1001, buildNotification());
        connectYandex();
        connectMediaCenter();
        handler.postDelayed(YandexNotificationListener::publishCurrent, 700L);
        handler.post(progressTicker);
    }

    /**
     * Each start command republishes current state. START_STICKY has the system restart the
     * service after it is killed, redelivering a null intent, which the null check covers.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(EXTRA_AUTO_PLAY_ON_BOOT, false)) {
            bootAutoPlayPending = true;
            bootAutoPlayAttempts = 0;
            // Give Yandex Music time to restore its session before play is sent.
            handler.removeCallbacks(bootAutoPlay);
            handler.postDelayed(bootAutoPlay, 10_000L);
            MediaDiagnostics.note("autoplay.scheduled");
            Log.i(TAG, "Boot auto-play scheduled");
        }
        publishState();
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        MediaDiagnostics.note("bridge.destroyed");
        if (instance == this) instance = null;
        // Removing every pending callback stops the progress ticker, retries, rechecks and delayed
        // commands before the connections are torn down.
        handler.removeCallbacksAndMessages(null);
        if (controller != null) controller.unregisterCallback(mediaCallback);
        if (browser != null) browser.disconnect();
        unregisterFromMediaCenter();
        // unbindService throws if the connection was never bound, which happens when the bind
        // request was refused.
        try { unbindService(mediaCenterConnection); } catch (RuntimeException ignored) {}
        super.onDestroy();
    }

    /**
     * Static entry point for the app's media notifications. It does nothing while the service is
     * not running.
     */
    static void acceptYandexNotification(Notification notification) {
        BridgeService service = instance;
        if (service != null) service.attachNotificationSession(notification);
    }

    private void attachNotificationSession(Notification notification) {
        if (notification == null || notification.extras == null) return;
        // The media-style notification carries its session token in this extra; without it there
        // is nothing to attach.
        MediaSession.Token token = notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        if (token == null) {
            MediaDiagnostics.note("notification.no_session_token");
            Log.w(TAG, "Yandex notification has no MediaSession token");
            return;
        }
        try {
            // Same session: refresh the cached state instead of recreating
            // the MediaController.
            if (token.equals(activeToken) && controller != null) {
                metadata = controller.getMetadata();
                observeDirectionalTrack(metadata);
                syncCollectedFromMetadata(metadata);
                playbackState = controller.getPlaybackState();
                publishState();
                return;
            }
            // A different token replaces the controller. The old callback is removed first so only
            // the new session drives the cached fields.
            if (controller != null) controller.unregisterCallback(mediaCallback);
            controller = new MediaController(this, token);
            activeToken = token;
            controller.registerCallback(mediaCallback, handler);
            metadata = controller.getMetadata();
            observeDirectionalTrack(metadata);
            syncCollectedFromMetadata(metadata);
            playbackState = controller.getPlaybackState();
            // The notification session replaces the browser connection.
            if (browser != null) {
                try { browser.disconnect(); } catch (RuntimeException ignored) {}
            }
            MediaDiagnostics.note("controller.source=notification");
            Log.i(TAG, "Yandex MediaController attached from notification token");
            publishState();
        } catch (RuntimeException exception) {
            MediaDiagnostics.error("notification.controller", exception);
            Log.e(TAG, "Cannot attach notification MediaSession token", exception);
        }
    }

    /**
     * Creating a channel that already exists is allowed and only updates it, so this is safe on
     * every create. Request code 0 keeps this PendingIntent separate from the one with code 10 in
     * yandexLaunchIntent.
     */
    private Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "bridge", "Veldano Media Bridge", NotificationManager.IMPORTANCE_LOW));
        PendingIntent launch = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "bridge")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Veldano Yandex Bridge")
                .setContentText(getString(R.string.notification_text))
                .setContentIntent(launch).setOngoing(true).build();
    }

    /**
     * Does nothing while any controller exists, whichever path created it. A failed bind retries
     * itself every 3 s until a bind succeeds or a controller appears.
     */
    private void connectYandex() {
        // Without a controller, a browser that is connected (its session may have been
        // destroyed) or still connecting is disconnected and replaced.
        if (controller != null) return;
        try {
            if (browser != null) browser.disconnect();
            ComponentName component = new ComponentName(YANDEX_PACKAGE,
                    "ru.yandex.music.common.media.mediabrowser.MusicBrowserService");
            browser = new MediaBrowser(this, component, browserCallback, null);
            MediaDiagnostics.note("browser.connect.request");
            browser.connect();
        } catch (RuntimeException exception) {
            MediaDiagnostics.error("browser.bind", exception);
            Log.e(TAG, "Cannot bind Yandex MediaBrowser", exception);
            handler.postDelayed(this::connectYandex, 3_000L);
        }
    }

    /**
     * Runs first 10 s after the start command and then every 3 s. Attempt n runs at 10 + 3(n-1) s,
     * so attempt 20 runs at 67 s and the 21st call, at 70 s, gives up. Paths that end the wait do
     * not repost.
     */
    private void attemptBootAutoPlay() {
        if (!bootAutoPlayPending) return;
        bootAutoPlayAttempts++;
        if (bootAutoPlayAttempts > 20) {
            bootAutoPlayPending = false;
            MediaDiagnostics.note("autoplay.exhausted");
            Log.w(TAG, "Boot auto-play abandoned: playback did not start");
            return;
        }
        // The state is read live from the controller rather than the cached field, which may not
        // have received a callback yet.
        if (isPlaying(controller == null ? null : controller.getPlaybackState())) {
            bootAutoPlayPending = false;
            Log.i(TAG, "Boot auto-play skipped: Yandex Music is already playing");
            return;
        }

        // The active-session list is tried before falling back to a MediaBrowser reconnect.
        if (controller == null) attachActiveYandexSession();
        if (controller == null) {
            // No MediaSession yet; keep polling through the attempt window.
            connectYandex();
            handler.postDelayed(bootAutoPlay, 3_000L);
            Log.i(TAG, "Boot auto-play waiting for MediaSession, attempt=" + bootAutoPlayAttempts);
            return;
        }
        try {
            MediaDiagnostics.note("autoplay.send.attempt=" + bootAutoPlayAttempts);
            // The command is sent again on each attempt until a callback or the next attempt sees
            // STATE_PLAYING.
            controller.getTransportControls().play();
            MediaDiagnostics.note("autoplay.dispatched");
            // Keep polling until playback is reported as started.
            handler.postDelayed(bootAutoPlay, 3_000L);
            Log.i(TAG, "Boot auto-play command sent to Yandex Music, attempt="
                    + bootAutoPlayAttempts);
        } catch (RuntimeException exception) {
            // A failure means the controller is unusable. Clearing it makes the next attempt look
            // for a session again.
            controller = null;
            activeToken = null;
            handler.postDelayed(bootAutoPlay, 3_000L);
            MediaDiagnostics.error("autoplay", exception);
            Log.e(TAG, "Cannot auto-play Yandex Music after boot; retrying",
                    exception);
        }
    }

    /**
     * Takes the first active session owned by the app package. It returns true when a controller
     * for it is attached, whether new or the current one. Querying active sessions with a
     * notification-listener component requires notification access; without it a SecurityException
     * is caught and false is returned.
     */
    private boolean attachActiveYandexSession() {
        try {
            List<MediaController> controllers = getSystemService(MediaSessionManager.class)
                    .getActiveSessions(new ComponentName(this, YandexNotificationListener.class));
            for (MediaController candidate : controllers) {
                if (!YANDEX_PACKAGE.equals(candidate.getPackageName())) continue;
                MediaSession.Token token = candidate.getSessionToken();
                // For the same session, only the playback state is refreshed, without
                // re-registering the callback.
                if (token.equals(activeToken) && controller != null) {
                    playbackState = controller.getPlaybackState();
                    return true;
                }
                if (controller != null) controller.unregisterCallback(mediaCallback);
                controller = candidate;
                activeToken = token;
                controller.registerCallback(mediaCallback, handler);
                metadata = controller.getMetadata();
                observeDirectionalTrack(metadata);
                syncCollectedFromMetadata(metadata);
                playbackState = controller.getPlaybackState();
                MediaDiagnostics.note("controller.source=active_session");
                Log.i(TAG, "Yandex MediaController attached from active MediaSession");
                publishState();
                return true;
            }
        } catch (RuntimeException exception) {
            MediaDiagnostics.error("session.query", exception);
            Log.w(TAG, "Cannot query active Yandex MediaSession", exception);
        }
        return false;
    }

    private static boolean isPlaying(PlaybackState state) {
        return state != null && state.getState() == PlaybackState.STATE_PLAYING;
    }

    /**
     * Binds once; the early return prevents a second bind while a binder is held. A refused bind
     * retries every 3 s. An accepted bind reports back through mediaCenterConnection.
     */
    private void connectMediaCenter() {
        if (mediaCenter != null) return;
        Intent intent = new Intent("com.neusoft.MEDIA_CENTER_SERVICE");
        intent.setComponent(new ComponentName("com.neusoft.mediacenter",
                "com.neusoft.mediacenter.MediaCenterService"));
        boolean accepted = bindService(intent, mediaCenterConnection,
                Context.BIND_AUTO_CREATE);
        Log.i(TAG, "OEM MediaCenter bind requested=" + accepted);
        MediaDiagnostics.note("oem.bind.accepted=" + accepted);
        if (!accepted) handler.postDelayed(this::connectMediaCenter, 3_000L);
    }

    /**
     * Transaction 19 sends the package name and musicClientBinder, and the reply carries the
     * client token that every later call must include. The call is skipped when no binder is held
     * or a token already exists.
     */
    private synchronized void registerInMediaCenter() {
        if (mediaCenter == null || clientToken != null) return;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MEDIA_CENTER_DESCRIPTOR);
            data.writeString(YANDEX_PACKAGE);
            data.writeStrongBinder(musicClientBinder);
            boolean delivered = mediaCenter.transact(19, data, reply, /*flags=*/0);
            MediaDiagnostics.note("oem.register.transact=" + delivered);
            // readException throws if the remote side wrote an exception. The catch below then
            // leaves clientToken null, so every outbound call stays a no-op.
            reply.readException();
            clientToken = reply.readStrongBinder();
            MediaDiagnostics.note("oem.register.tokenPresent=" + (clientToken != null));
            // A new registration starts from a clean slate, so the first publication is not
            // filtered against what the previous registration saw.
            oemPublicationGate.reset();
            publishedPlaybackInfo = null;
            cancelMetadataRechecks();
            initialFocusClaimed = false;
            Log.i(TAG, "Registered in OEM MediaCenter, token=" + clientToken);
            // Report the online source as this client's source list.
            callVoid(7, sourceData -> sourceData.writeIntArray(new int[] {ONLINE_SOURCE}));
            // Pushes the current state to the new client at once instead of waiting for the next
            // session callback.
            publishState();
        } catch (Exception exception) {
            MediaDiagnostics.error("oem.registration", exception);
            Log.e(TAG, "OEM registration failed", exception);
            clientToken = null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Transaction 4 is sent only while registered. Local state is cleared regardless, so nothing
     * is later published with a stale token.
     */
    private synchronized void unregisterFromMediaCenter() {
        if (mediaCenter != null && clientToken != null) {
            callBoolean(4, null);
        }
        clientToken = null;
        oemPublicationGate.reset();
        publishedPlaybackInfo = null;
        cancelMetadataRechecks();
    }

    /**
     * Calls from binder threads are moved onto the main looper, so the coalescer and the scheduled
     * publication are only touched there. For example, a metadata change and a state change 20 ms
     * apart produce one publication 75 ms after the first.
     */
    private void publishState() {
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(this::publishState);
            return;
        }
        Runnable task = statePublicationCoalescer.request(this::publishStateNow);
        // Bursts of updates are coalesced; only a newly scheduled publication
        // is posted.
        if (task != null) handler.postDelayed(task, STATE_COALESCE_WINDOW_MS);
    }

    /**
     * Does nothing until the OEM binder, the client token and a controller all exist. Otherwise it
     * builds a snapshot, lets the gate decide whether it differs enough, then sends transaction 6
     * with the playback-info binder and records the result.
     */
    private synchronized void publishStateNow() {
        if (mediaCenter == null || clientToken == null || controller == null) return;
        boolean playing = isPlaying();
        try {
            // Claim OEM focus for the online source once playback first starts.
            if (playing && !initialFocusClaimed) {
                initialFocusClaimed = true;
                Log.i(TAG, "OEM initial focus claim: requestPlay");
                callBoolean(5, null);
                callVoid(8, focusData -> focusData.writeInt(ONLINE_SOURCE));
            }

            // The candidate reflects live metadata, while the decision's snapshot is what gets
            // published and stored.
            OemPlaybackPublicationGate.Snapshot candidate = currentOemSnapshot(playing);
            OemPlaybackPublicationGate.Decision decision = oemPublicationGate.evaluate(candidate);
            scheduleMetadataRechecks(candidate, decision);
            // A suppressed publication still pushes progress, so the position keeps moving even
            // when track info is unchanged.
            if (!decision.shouldPublish()) {
                Log.d(TAG, "Skipped OEM playback info reason=" + decision.reason()
                        + "; progress remains independent");
                publishProgress();
                return;
            }

            // The new snapshot is installed before the call, so queries the OEM makes through
            // playbackInfoBinder during or after transaction 6 see it. If the OEM does not accept
            // the call, the previous snapshot is restored.
            OemPlaybackPublicationGate.Snapshot previousPublished = publishedPlaybackInfo;
            publishedPlaybackInfo = decision.snapshot();
            boolean delivered = callBoolean(6, infoData -> infoData.writeStrongBinder(playbackInfoBinder));
            if (delivered) {
                oemPublicationGate.markPublished(decision.snapshot());
                if (!decision.needsIdentityRecheck()
                        && (containsReason(decision.reason(), "title")
                        || containsReason(decision.reason(), "artist"))) {
                    // A title/artist change was accepted; pending identity
                    // rechecks are no longer needed.
                    cancelIdentityRechecks();
                }
                // A published non-empty artwork URI makes a pending artwork recheck unnecessary.
                if (!decision.snapshot().artworkUri().isEmpty()) cancelArtworkRecheck();
            } else {
                publishedPlaybackInfo = previousPublished;
            }
            Log.i(TAG, "Published OEM state accepted=" + delivered
                    + " reason=" + decision.reason()
                    + " title=" + decision.snapshot().title()
                    + " artist=" + decision.snapshot().artist());
            publishProgress();
        } catch (RuntimeException exception) {
            Log.e(TAG, "Cannot publish OEM state", exception);
        }
    }

    /**
     * Missing string fields become empty strings and a missing duration becomes 0, so a snapshot
     * never holds null metadata values.
     */
    private OemPlaybackPublicationGate.Snapshot currentOemSnapshot(boolean playing) {
        Uri artworkUri = artworkUri();
        return new OemPlaybackPublicationGate.Snapshot(
                text(MediaMetadata.METADATA_KEY_MEDIA_ID),
                text(MediaMetadata.METADATA_KEY_TITLE),
                text(MediaMetadata.METADATA_KEY_ARTIST),
                text(MediaMetadata.METADATA_KEY_ALBUM),
                artworkUri == null ? "" : artworkUri.toString(),
                number(MediaMetadata.METADATA_KEY_DURATION),
                playing,
                collected);
    }

    /**
     * Binder-thread readers get the published snapshot, so they see exactly what was announced
     * rather than metadata that has moved on.
     */
    private OemPlaybackPublicationGate.Snapshot playbackInfoSnapshot() {
        OemPlaybackPublicationGate.Snapshot published = publishedPlaybackInfo;
        // Fall back to the live session until a snapshot has been published.
        return published == null ? currentOemSnapshot(isPlaying()) : published;
    }

    /**
     * Appends call-specific arguments after the interface token and client token in callBoolean
     * and callVoid.
     */
    @FunctionalInterface private interface ParcelWriter { void write(Parcel parcel); }

    /**
     * The identity recheck is keyed to the live candidate, while the artwork recheck is keyed to
     * the snapshot the gate produced.
     */
    private void scheduleMetadataRechecks(OemPlaybackPublicationGate.Snapshot candidate,
                                          OemPlaybackPublicationGate.Decision decision) {
        if (decision.needsIdentityRecheck()) scheduleIdentityRechecks(candidate);
        long delayMs = decision.artworkRecheckDelayMs();
        if (delayMs > 0L) scheduleArtworkRecheck(decision.snapshot(), delayMs);
    }

    /**
     * Keyed by media id, so repeated decisions for the same id schedule only once. A new id bumps
     * the generation, and any earlier runnables that are still pending return without acting.
     */
    private void scheduleIdentityRechecks(OemPlaybackPublicationGate.Snapshot candidate) {
        String key = candidate.mediaId();
        if (key.equals(identityRecheckKey)) return;
        identityRecheckKey = key;
        int generation = ++identityRecheckGeneration;
        Log.i(TAG, "Scheduling metadata identity rechecks mediaId=" + candidate.mediaId());
        for (int i = 0; i < IDENTITY_RECHECK_DELAYS_MS.length; i++) {
            final int attempt = i;
            handler.postDelayed(() -> {
                if (generation != identityRecheckGeneration) return;
                refreshControllerMetadata("identity-" + (attempt + 1));
                // The generation is checked again after the refresh, which may itself have
                // cancelled or rescheduled, so the exhausted log appears only when this round was
                // still current.
                if (attempt == IDENTITY_RECHECK_DELAYS_MS.length - 1
                        && generation == identityRecheckGeneration) {
                    Log.i(TAG, "Metadata identity rechecks exhausted mediaId="
                            + candidate.mediaId());
                }
            }, IDENTITY_RECHECK_DELAYS_MS[i]);
        }
    }

    /**
     * The media id is the key when present; otherwise the snapshot's visible identity is. Only one
     * artwork recheck per key is pending at a time.
     */
    private void scheduleArtworkRecheck(OemPlaybackPublicationGate.Snapshot candidate, long delayMs) {
        String key = candidate.mediaId().isEmpty() ? candidate.visibleIdentity()
                : candidate.mediaId();
        if (key.equals(artworkRecheckKey)) return;
        artworkRecheckKey = key;
        int generation = ++artworkRecheckGeneration;
        Log.i(TAG, "Scheduling artwork recheck in " + delayMs
                + " ms title=" + candidate.title());
        handler.postDelayed(() -> {
            if (generation != artworkRecheckGeneration) return;
            // The key is cleared before refreshing, so if the artwork is still missing the
            // resulting publication can schedule another recheck for the same track.
            artworkRecheckKey = "";
            refreshControllerMetadata("artwork");
        }, delayMs);
    }

    /**
     * Re-reads the controller directly instead of waiting for callbacks. Only non-null values
     * replace the cached ones, so a momentary null from the session does not erase known metadata
     * or state.
     */
    private void refreshControllerMetadata(String reason) {
        MediaController currentController = controller;
        if (currentController == null) return;
        try {
            MediaMetadata currentMetadata = currentController.getMetadata();
            PlaybackState currentPlayback = currentController.getPlaybackState();
            if (currentMetadata != null) {
                metadata = currentMetadata;
                syncCollectedFromMetadata(metadata);
            }
            if (currentPlayback != null) playbackState = currentPlayback;
            Log.d(TAG, "Metadata recheck reason=" + reason
                    + " title=" + text(MediaMetadata.METADATA_KEY_TITLE)
                    + " artist=" + text(MediaMetadata.METADATA_KEY_ARTIST));
            publishState();
        } catch (RuntimeException exception) {
            Log.w(TAG, "Metadata recheck failed reason=" + reason, exception);
        }
    }

    private void cancelMetadataRechecks() {
        cancelIdentityRechecks();
        cancelArtworkRecheck();
    }

    /**
     * The generation bump makes already-posted identity runnables return without acting. Clearing
     * the key lets the same media id schedule again later.
     */
    private void cancelIdentityRechecks() {
        identityRecheckGeneration++;
        identityRecheckKey = "";
    }

    private void cancelArtworkRecheck() {
        artworkRecheckGeneration++;
        artworkRecheckKey = "";
    }

    /**
     * The reason is split on commas and parts must match exactly. "title,artist" contains
     * "artist", but "title, artist" does not, because its second part keeps the leading space.
     */
    private static boolean containsReason(String reason, String expected) {
        if (reason == null || reason.isEmpty()) return false;
        for (String part : reason.split(",")) {
            if (expected.equals(part)) return true;
        }
        return false;
    }

    /**
     * Transaction 10 carries only the extrapolated position. It is sent from the ticker and after
     * each publish decision once registered and a state exists.
     */
    private void publishProgress() {
        if (mediaCenter != null && clientToken != null && playbackState != null) {
            callVoid(10, progressData -> progressData.writeLong(currentPosition()));
        }
    }

    /**
     * Sends the media-center token, the client token and any body. It returns false when
     * unregistered, when transact reports the code unhandled, on any exception, or when the reply
     * int is 0.
     */
    private boolean callBoolean(int code, ParcelWriter body) {
        if (mediaCenter == null || clientToken == null) return false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MEDIA_CENTER_DESCRIPTOR);
            data.writeStrongBinder(clientToken);
            if (body != null) body.write(data);
            if (!mediaCenter.transact(code, data, reply, 0)) {
                MediaDiagnostics.note("oem.transaction.unsupported=" + code);
                return false;
            }
            reply.readException();
            boolean result = reply.readInt() != 0;
            MediaDiagnostics.note("oem.transaction=" + code + " accepted=" + result);
            return result;
        } catch (RemoteException | RuntimeException exception) {
            MediaDiagnostics.error("oem.transaction." + code, exception);
            Log.e(TAG, "OEM transaction " + code + " failed", exception);
            return false;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Same framing as callBoolean, but the reply carries no value. Failures are only logged, and
     * an undelivered call is not reported to the caller.
     */
    private void callVoid(int code, ParcelWriter body) {
        if (mediaCenter == null || clientToken == null) return;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MEDIA_CENTER_DESCRIPTOR);
            data.writeStrongBinder(clientToken);
            if (body != null) body.write(data);
            boolean delivered = mediaCenter.transact(code, data, reply, 0);
            reply.readException();
            // Record delivery of the two source-control transactions.
            if (code == 7 || code == 8) {
                MediaDiagnostics.note("oem.transaction=" + code + " delivered=" + delivered);
            }
        } catch (RemoteException | RuntimeException exception) {
            MediaDiagnostics.error("oem.transaction." + code, exception);
            Log.e(TAG, "OEM transaction " + code + " failed", exception);
        } finally {
            reply.recycle(); data.recycle();
        }
    }

    private boolean isPlaying() {
        return playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING;
    }

    /**
     * Extrapolates from the last reported position while playing. Example: position 30 000 ms
     * reported 5 000 ms ago at speed 1.0 gives 35 000. That is capped at a 200 000 ms duration and
     * floored at 0. With no known duration the cap is skipped.
     */
    private long currentPosition() {
        if (playbackState == null) return 0L;
        long position = playbackState.getPosition();
        if (isPlaying()) {
            position += (long) ((SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime())
                    * playbackState.getPlaybackSpeed());
        }
        long duration = number(MediaMetadata.METADATA_KEY_DURATION);
        return Math.max(0L, duration > 0L ? Math.min(position, duration) : position);
    }

    private String text(String key) {
        if (metadata == null) return "";
        String value = metadata.getString(key);
        return value == null ? "" : value;
    }

    /**
     * MediaMetadata.getLong returns 0 for an absent key, so an unknown duration reads as 0.
     */
    private long number(String key) {
        return metadata == null ? 0L : metadata.getLong(key);
    }

    /**
     * Identity is the normalized title and artist joined by a newline. An empty part is filled
     * from the last published snapshot. If both are still empty, so the result is just "\n", the
     * normalized media id is used instead.
     */
    private String mediaIdentity(MediaMetadata source) {
        if (source == null) return "";
        String title = normalizedIdentityPart(
                source.getString(MediaMetadata.METADATA_KEY_TITLE));
        String artist = normalizedIdentityPart(
                source.getString(MediaMetadata.METADATA_KEY_ARTIST));
        OemPlaybackPublicationGate.Snapshot published = publishedPlaybackInfo;
        if (published != null) {
            if (title.isEmpty()) title = published.title();
            if (artist.isEmpty()) artist = published.artist();
        }
        String identity = title + "\n" + artist;
        if (!"\n".equals(identity)) return identity;
        return normalizedIdentityPart(
                source.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
    }

    private static String normalizedIdentityPart(String value) {
        return OemPlaybackPublicationGate.Snapshot.normalizeText(value);
    }

    /**
     * A rated heart in the metadata sets the state directly. Otherwise the state survives only
     * while the track identity stays the same, and a new identity resets it to false. This keeps a
     * locally set heart from being lost to metadata updates that carry no rating.
     */
    private void syncCollectedFromMetadata(MediaMetadata source) {
        String identity = mediaIdentity(source);
        Rating rating = null;
        try {
            if (source != null) {
                rating = source.getRating(MediaMetadata.METADATA_KEY_USER_RATING);
            }
        } catch (RuntimeException exception) {
            Log.w(TAG, "Cannot read Yandex user rating", exception);
        }
        if (rating != null && rating.isRated()
                && rating.getRatingStyle() == Rating.RATING_HEART) {
            // A heart rating in the metadata is authoritative for the current track.
            collected = rating.hasHeart();
            collectedMediaIdentity = identity;
            Log.i(TAG, "Yandex collection state from metadata=" + collected);
            return;
        }
        if (!identity.equals(collectedMediaIdentity)) {
            collected = false;
            collectedMediaIdentity = identity;
        }
    }

    /**
     * Tries album art, then art, then the display icon URI. The first non-empty value is parsed,
     * and a parse failure yields null rather than an exception.
     */
    private Uri artworkUri() {
        String value = text(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
        if (value.isEmpty()) value = text(MediaMetadata.METADATA_KEY_ART_URI);
        if (value.isEmpty()) value = text(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI);
        try { return value.isEmpty() ? null : Uri.parse(value); }
        catch (RuntimeException ignored) { return null; }
    }

    /**
     * Request code 10 keeps this PendingIntent separate from the service's own notification
     * intent.
     */
    private PendingIntent yandexLaunchIntent() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(YANDEX_PACKAGE);
        if (launch == null) return null;
        return PendingIntent.getActivity(this, 10, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shared by the artwork reply. Null, empty or unparsable input yields null, which writeUri
     * encodes as an absent value.
     */
    private static Uri parseUri(String value) {
        try { return value == null || value.isEmpty() ? null : Uri.parse(value); }
        catch (RuntimeException ignored) { return null; }
    }

    /**
     * Static hook for media key events. Without a running service, controller and token, the key
     * is ignored and only key-down events are noted. Otherwise the guard classifies the key
     * against the current clock, and the result is noted only for key-down.
     */
    static void observeDirectionalKey(String key, boolean down, int repeatCount, boolean canceled,
                                      int device, long downTime) {
        BridgeService service = instance;
        if (service == null || service.controller == null || service.activeToken == null) {
            if (down) {
                MediaDiagnostics.note("media.key.no_controller=" + key);
            }
            return;
        }
        String decision = service.directionalGuard.key(key, down, repeatCount, canceled, device,
                downTime, SystemClock.elapsedRealtime());
        if (down) {
            MediaDiagnostics.note("media.key=" + key + " " + decision);
        }
    }

    static void clearDirectionalKeys() {
        BridgeService service = instance;
        if (service != null) service.directionalGuard.clearKeys();
    }

    /**
     * Passes the raw, unnormalized media id, title and artist, tagged with the current token. A
     * null candidate tells the guard the track is unknown.
     */
    private void observeDirectionalTrack(MediaMetadata candidate) {
        directionalGuard.observe(activeToken, candidate == null ? null
                : new DirectionalTransportGuard.Track(
                        candidate.getString(MediaMetadata.METADATA_KEY_MEDIA_ID),
                        candidate.getString(MediaMetadata.METADATA_KEY_TITLE),
                        candidate.getString(MediaMetadata.METADATA_KEY_ARTIST)),
                SystemClock.elapsedRealtime());
    }

    /**
     * Called on a binder thread; the guard and controller are then used only from the main looper.
     */
    private void scheduleDirectionalTransport(Transport transport) {
        handler.post(() -> beginDirectionalTransport(transport));
    }

    /**
     * The guard sees fresh metadata before begin, so it can judge whether the track has just
     * changed. A null command means the request duplicates one in flight. Otherwise, after 400 ms,
     * the command runs only if the controller and token are unchanged and finish returns
     * "dispatch".
     */
    private void beginDirectionalTransport(Transport transport) {
        MediaController scheduledController = controller;
        if (scheduledController == null) {
            MediaDiagnostics.note("oem.drop.no_controller=" + transport);
            return;
        }
        MediaSession.Token scheduledToken = activeToken;
        try {
            observeDirectionalTrack(scheduledController.getMetadata());
        } catch (RuntimeException exception) {
            MediaDiagnostics.error("directional.metadata", exception);
        }
        DirectionalTransportGuard.Command command =
                directionalGuard.begin(transport.name(), SystemClock.elapsedRealtime());
        if (command == null) {
            MediaDiagnostics.note("oem.directional.duplicate=" + transport);
            return;
        }
        MediaDiagnostics.note("oem.directional.begin=" + transport + " command=" + command.id
                + " revision=" + command.revision + " recent=" + command.recentTransition);
        handler.postDelayed(() -> {
            MediaController currentController = controller;
            // Any session swap during the wait drops the command, so it is never sent to a session
            // it was not meant for.
            if (currentController == null || currentController != scheduledController
                    || scheduledToken == null || !scheduledToken.equals(activeToken)) {
                MediaDiagnostics.note("oem.directional.drop=session_changed command=" + command.id);
                return;
            }
            try {
                observeDirectionalTrack(controller.getMetadata());
            } catch (RuntimeException exception) {
                MediaDiagnostics.error("directional.metadata", exception);
            }
            String result = directionalGuard.finish(command, SystemClock.elapsedRealtime());
            MediaDiagnostics.note("oem.directional.result=" + result + " command=" + command.id
                    + " revision=" + directionalGuard.revision());
            if (!"dispatch".equals(result)) return;
            directionalGuard.dispatched(command, SystemClock.elapsedRealtime());
            transport(transport);
        }, OEM_TRANSPORT_FALLBACK_DELAY_MS);
    }

    private String currentTransportIdentity() {
        MediaMetadata freshMetadata = metadata;
        try {
            if (controller != null && controller.getMetadata() != null) {
                freshMetadata = controller.getMetadata();
            }
        } catch (RuntimeException exception) {
            Log.w(TAG, "Cannot read live metadata for OEM transport dedupe", exception);
        }
        if (freshMetadata == null) return "";
        return OemTransportDeduplicator.identity(
                freshMetadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID),
                freshMetadata.getString(MediaMetadata.METADATA_KEY_TITLE),
                freshMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST),
                freshMetadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
    }

    /**
     * Waits 400 ms, then compares the live state with the request. Example: PLAY arrives, the app
     * starts playing by itself within 400 ms, and the delayed PLAY is suppressed. Two requests
     * inside the window leave only the later one to run.
     */
    private void schedulePlayPause(boolean desiredPlaying) {
        int generation = ++playPauseCommandGeneration;
        handler.postDelayed(() -> {
            if (generation != playPauseCommandGeneration || controller == null) {
                MediaDiagnostics.note("oem.playpause.drop="
                        + (controller == null ? "no_controller" : "superseded"));
                return;
            }
            PlaybackState current = controller.getPlaybackState();
            boolean currentlyPlaying = current != null
                    && current.getState() == PlaybackState.STATE_PLAYING;
            if (currentlyPlaying == desiredPlaying) {
                MediaDiagnostics.note("oem.dedupe=" + (desiredPlaying ? "PLAY" : "PAUSE"));
                Log.i(TAG, "Duplicate OEM " + (desiredPlaying ? "PLAY" : "PAUSE")
                        + " suppressed; Yandex already changed state");
                return;
            }
            Log.i(TAG, "Applying delayed OEM " + (desiredPlaying ? "PLAY" : "PAUSE"));
            transport(desiredPlaying ? Transport.PLAY : Transport.PAUSE);
        }, OEM_TRANSPORT_FALLBACK_DELAY_MS);
    }

    /**
     * Errors are recorded and rethrown, so a caller on a binder thread sees the failure instead of
     * a false success.
     */
    private void transport(Transport transport) {
        if (controller == null) {
            MediaDiagnostics.note("transport.drop.no_controller=" + transport);
            return;
        }
        MediaDiagnostics.note("transport.send=" + transport);
        try {
            MediaController.TransportControls transportControls =
                    controller.getTransportControls();
            switch (transport) {
                case PLAY -> transportControls.play();
                case PAUSE -> transportControls.pause();
                case NEXT -> transportControls.skipToNext();
                case PREVIOUS -> transportControls.skipToPrevious();
                case FORWARD -> transportControls.fastForward();
                case REWIND -> transportControls.rewind();
            }
            MediaDiagnostics.note("transport.dispatched=" + transport);
        } catch (RuntimeException exception) {
            MediaDiagnostics.error("transport", exception);
            throw exception;
        }
    }

    /**
     * Negative seek targets are clamped to 0. Without a controller the request is ignored.
     */
    private void controllerSeek(long value) {
        if (controller != null) {
            controller.getTransportControls().seekTo(Math.max(0L, value));
        }
    }

    /**
     * Tries the active session and then a browser reconnect to get a controller. Because the
     * browser connects asynchronously, a call that finds no session fails now even if one attaches
     * later.
     */
    private boolean setCollected(boolean desired) {
        if (controller == null && !attachActiveYandexSession()) connectYandex();
        if (controller == null) {
            Log.w(TAG, "Cannot change collection state: Yandex MediaSession is unavailable");
            return false;
        }
        try {
            PlaybackState currentPlayback = controller.getPlaybackState();
            Log.i(TAG, "Sending heart rating to Yandex: desired=" + desired
                    + " advertised=" + (currentPlayback != null
                    && (currentPlayback.getActions() & PlaybackState.ACTION_SET_RATING) != 0L)
                    + " ratingType=" + controller.getRatingType());
            // The heart rating is sent whether or not ACTION_SET_RATING is advertised.
            controller.getTransportControls().setRating(Rating.newHeartRating(desired));
            // The local state changes without waiting for the app to confirm. Tying it to the
            // current identity lets syncCollectedFromMetadata keep it until the track changes or a
            // heart rating arrives.
            collected = desired;
            collectedMediaIdentity = mediaIdentity(metadata);
            publishState();
            return true;
        } catch (RuntimeException exception) {
            Log.e(TAG, "Cannot send collection state to Yandex Music", exception);
            return false;
        }
    }

    private void openYandex() {
        MediaDiagnostics.note("music.launch.request");
        try {
            Intent launch = getPackageManager().getLaunchIntentForPackage(YANDEX_PACKAGE);
            MediaDiagnostics.note("music.launch.intentPresent=" + (launch != null));
            if (launch != null) {
                // Starting an activity from a service context needs a new task.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch);
                MediaDiagnostics.note("music.launch.dispatched");
            }
        } catch (RuntimeException exception) {
            MediaDiagnostics.error("music.launch", exception);
            throw exception;
        }
    }

    /**
     * Acknowledges every unhandled client code instead of letting Binder reject it. The listed
     * codes get a zero int, a null binder or a null typed list after the no-exception header. Any
     * other code gets only the header.
     */
    private boolean writeDefaultClientReply(int code, Parcel data, Parcel reply) {
        // Default replies for client calls the bridge does not implement.
        reply.writeNoException();
        switch (code) {
            case 7:
            case 8:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 27:
            case 30:
            case 31:
            case 35:
            case 36:
            case 38:
            case 39:
            case 40:
            case 42:
            case 43:
                reply.writeInt(0);
                return true;
            case 9:
            case 14:
            case 28:
            case 29:
                if (code == 9) reply.writeInt(0);
                else if (code == 29) reply.writeStrongBinder(null);
                else reply.writeTypedList(null);
                return true;
            case 33:
                reply.writeInt(0);
                return true;
            default:
                return true;
        }
    }

    /**
     * Writes the no-exception header and a 0/1 int, and returns true so callers can return the
     * result straight from onTransact.
     */
    private static boolean writeBoolean(Parcel reply, boolean value) {
        reply.writeNoException();
        reply.writeInt(value ? 1 : 0);
        return true;
    }

    /**
     * Nullable-parcelable framing: a 0 flag for null, or a 1 flag followed by the object's own
     * parcel data.
     */
    private static void writeUri(Parcel parcel, Uri uri) {
        if (uri == null) { parcel.writeInt(0); return; }
        parcel.writeInt(1); uri.writeToParcel(parcel, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    private static void writePendingIntent(Parcel parcel, PendingIntent intent) {
        if (intent == null) { parcel.writeInt(0); return; }
        parcel.writeInt(1); intent.writeToParcel(parcel, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    /**
     * Answers playback-info queries on binder threads. Each call takes one snapshot, so all values
     * in one reply describe the same track.
     */
    private final class PlaybackInfoBinder extends Binder {
        PlaybackInfoBinder() { attachInterface(null, PLAYBACK_INFO_DESCRIPTOR); }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // The descriptor query carries no interface token, so it is answered before
            // enforceInterface would reject it.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(PLAYBACK_INFO_DESCRIPTOR); return true;
            }
            data.enforceInterface(PLAYBACK_INFO_DESCRIPTOR);
            reply.writeNoException();
            OemPlaybackPublicationGate.Snapshot snapshot = BridgeService.this.playbackInfoSnapshot();
            switch (code) {
                case 1 -> writePendingIntent(reply, yandexLaunchIntent());
                case 2 -> reply.writeString(snapshot.title());
                case 3 -> reply.writeString(snapshot.artist());
                case 4 -> reply.writeString(snapshot.album());
                case 5, 12, 14 -> reply.writeString("");
                case 6 -> reply.writeString("");
                case 7 -> reply.writeLong(snapshot.durationMs());
                case 8 -> reply.writeInt(0);
                case 9 -> reply.writeInt(ONLINE_SOURCE);
                case 10, 13, 15, 17 -> writeUri(reply, null);
                case 11 -> reply.writeInt(snapshot.playing() ? 1 : 0);
                // The artwork URI is stored as a string in the snapshot and parsed again on every
                // query.
                case 16 -> writeUri(reply, parseUri(snapshot.artworkUri()));
                case 18, 19 -> reply.writeInt(0);
                case 20 -> reply.writeInt(1);
                case 21 -> reply.writeInt(snapshot.collected() ? 1 : 0);
                case 22, 23 -> reply.writeInt(0);
                case 24 -> reply.writeString(snapshot.mediaId());
                case 25 -> reply.writeString(getString(R.string.yandex_music));
                case 26 -> reply.writeString("");
                case 27 -> reply.writeString(YANDEX_PACKAGE);
                case 28, 29 -> reply.writeInt(0);
                case 30 -> reply.writeString("yandex-current");
                case 31, 32 -> reply.writeInt(0);
                case 33 -> writePendingIntent(reply, yandexLaunchIntent());
                case 34 -> reply.writeString("");
                default -> { return super.onTransact(code, data, reply, flags); }
            }
            return true;
        }
    }

    /**
     * Entry point for OEM commands on binder threads. Play/pause and next/previous are deferred to
     * the handler, while seek, forward, rewind, collect and launch act directly on the calling
     * thread.
     */
    private final class MusicClientBinder extends Binder {
        MusicClientBinder() { attachInterface(null, MUSIC_CLIENT_DESCRIPTOR); }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(MUSIC_CLIENT_DESCRIPTOR); return true;
            }
            data.enforceInterface(MUSIC_CLIENT_DESCRIPTOR);
            // Only transport codes and the launch request are noted, keeping frequent query codes
            // out of the diagnostics.
            if ((code >= 1 && code <= 6) || code == 41) {
                MediaDiagnostics.note("oem.command.code=" + code);
            }
            switch (code) {
                // The command is acknowledged as true at once; whether it is applied is decided
                // 400 ms later.
                case 1 -> { Log.i(TAG, "OEM command: PLAY"); schedulePlayPause(true); return writeBoolean(reply, true); }
                case 2 -> { Log.i(TAG, "OEM command: PAUSE"); schedulePlayPause(false); return writeBoolean(reply, true); }
                case 3 -> { Log.i(TAG, "OEM command: NEXT"); scheduleDirectionalTransport(Transport.NEXT); return writeBoolean(reply, true); }
                case 4 -> { Log.i(TAG, "OEM command: PREVIOUS"); scheduleDirectionalTransport(Transport.PREVIOUS); return writeBoolean(reply, true); }
                // Forward and rewind skip the delay and deduplication. If the controller call
                // fails, the exception propagates to the caller.
                case 5 -> { transport(Transport.FORWARD); return writeBoolean(reply, true); }
                case 6 -> { transport(Transport.REWIND); return writeBoolean(reply, true); }
                case 15 -> {
                    int mediaType = data.readInt();
                    boolean desired = data.readInt() != 0;
                    Log.i(TAG, "OEM command: deprecated COLLECT mediaType="
                            + mediaType + " desired=" + desired);
                    // The reply reports whether the rating was sent, not whether the app accepted
                    // it.
                    return writeBoolean(reply, setCollected(desired));
                }
                case 32 -> {
                    int mediaType = data.readInt();
                    boolean desired = data.readInt() != 0;
                    Log.i(TAG, "OEM command: COLLECT mediaType=" + mediaType
                            + " desired=" + desired);
                    int outcome = setCollected(desired) ? 1 : 0;
                    reply.writeNoException(); reply.writeInt(outcome); return true;
                }
                case 34 -> {
                    int mediaType = data.readInt();
                    String uuid = data.readString();
                    boolean desired = data.readInt() != 0;
                    Log.i(TAG, "OEM command: COLLECT_BY_UUID mediaType=" + mediaType + " uuid="
                            + uuid + " desired=" + desired);
                    // The uuid is only logged; the heart change always targets the current
                    // session's track.
                    setCollected(desired); reply.writeNoException(); return true;
                }
                // The position arrives as an int and is widened to long for seekTo.
                case 37 -> { int position = data.readInt(); BridgeService.this.controllerSeek(position); return writeBoolean(reply, true); }
                // The int argument is read to consume it but not otherwise used.
                case 41 -> { data.readInt(); BridgeService.this.openYandex(); return writeBoolean(reply, true); }
                case 25 -> { data.readString(); reply.writeNoException(); return true; }
                // Hands back the same playback-info binder used in publication, so queries through
                // it return the published snapshot.
                case 10 -> { reply.writeNoException(); reply.writeStrongBinder(playbackInfoBinder); return true; }
                case 11 -> { reply.writeNoException(); reply.writeIntArray(new int[]{ONLINE_SOURCE}); return true; }
                case 12 -> { reply.writeNoException(); reply.writeInt(ONLINE_SOURCE); return true; }
                // Returns the same extrapolated, duration-capped position that the progress ticker
                // pushes.
                case 13 -> { reply.writeNoException(); reply.writeLong(BridgeService.this.currentPosition()); return true; }
                default -> { return writeDefaultClientReply(code, data, reply); }
            }
        }
    }
}
