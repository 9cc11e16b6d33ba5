/*
 * Runs the bridge service under Robolectric against a recording media center object and a player
 * session driven through its shadow. Each test sets the session's metadata and playback state and
 * starts the service, directly, by boot broadcast, from the notification listener or through a
 * bound browser service. host.settle brings the services up, and idle then advances the paused
 * main looper so scheduled work runs. Results come from fields the media center object records,
 * from binder replies to numbered commands, and from the process-wide diagnostic trace, which
 * setup restarts before each test.
 */
package ru.veldano.yandexmediabridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.SystemClock;
import android.service.media.MediaBrowserService;
import android.service.notification.StatusBarNotification;

import headunit.MediaCenterStandIn;
import headunit.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The bridge service with the media center stand-in and a Yandex Music session. */
@RunWith(RobolectricTestRunner.class)
public class BridgeServiceTest {
    /**
     * Tests that must find the session through the session manager declare this browser component
     * unbindable; the reattach test binds it to a local service instead.
     */
    static final ComponentName YANDEX_BROWSER = new ComponentName("ru.yandex.music",
            "ru.yandex.music.common.media.mediabrowser.MusicBrowserService");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private MediaCenterStandIn mediaCenter;
    private MediaController yandex;

    @Before
    public void headUnitWithYandexMusic() {
        mediaCenter = MediaCenterStandIn.install(app);
        // TRACE is shared by the whole process, so it is restarted here to keep one test's events
        // out of the next.
        MediaDiagnostics.TRACE.begin(SystemClock.elapsedRealtime());
        yandex = yandexMusicSession(app);
    }

    @After
    public void stopServices() {
        // Services left running would carry state and scheduled callbacks into the next test.
        host.stopAll();
    }

    @Test
    public void registersInTheMediaCenterAndReportsProgressEverySecond() {
        playerShows(track("a1", "Song", "Band"), PlaybackState.STATE_PLAYING);
        startBridgeWithActiveSession(new Intent(app, BridgeService.class));

        assertEquals("ru.yandex.music", mediaCenter.clientPackage);
        assertNotNull(mediaCenter.musicClient);
        assertArrayEquals(new int[] {6}, mediaCenter.sources);
        assertTrue(trace().contains("controller.source=active_session"));
        // The state's position is 30000 at speed 1.0, so reported progress is at least that, and
        // three seconds of idle must add three or more reports.
        int reports = mediaCenter.progressCount;
        idle(3_000);
        assertTrue(mediaCenter.progressCount >= reports + 3);
        assertTrue(mediaCenter.progress >= 30_000L);
    }

    @Test
    public void publishesTheTrackAndItsChangesThroughThePlaybackInfoBinder() {
        playerShows(track("a1", "Song", "Band"), PlaybackState.STATE_PLAYING);
        startBridgeWithActiveSession(new Intent(app, BridgeService.class));

        MediaCenterStandIn.NowPlaying shown = mediaCenter.nowPlaying;
        assertEquals("Song", shown.title);
        assertEquals("Band", shown.artist);
        assertEquals("Album", shown.album);
        assertEquals(215_000L, shown.durationMs);
        assertEquals("content://art/a1", String.valueOf(shown.artwork));
        assertTrue(shown.playing);
        assertEquals("a1", shown.mediaId);
        assertEquals(app.getString(R.string.yandex_music), shown.appName);
        // Publishing the first track asks for play once, and the later track change must not ask
        // again.
        assertEquals(1, mediaCenter.requestPlayCount);
        assertEquals(6, mediaCenter.focusSource);

        MediaMetadata next = track("a2", "Next Song", "Band");
        // The shadow needs both calls: setMetadata changes what later reads of the controller
        // return, and executeOnMetadataChanged notifies registered callbacks.
        shadowOf(yandex).setMetadata(next);
        shadowOf(yandex).executeOnMetadataChanged(next);
        idle(500);
        assertEquals("Next Song", mediaCenter.nowPlaying.title);
        assertEquals("a2", mediaCenter.nowPlaying.mediaId);
        assertEquals(1, mediaCenter.requestPlayCount);
    }

    @Test
    public void oemPlayIsDroppedWhenThePlayerAlreadyPlaysAndSentWhenItDoesNot() throws Exception {
        playerShows(track("a1", "Song", "Band"), PlaybackState.STATE_PLAYING);
        startBridgeWithActiveSession(new Intent(app, BridgeService.class));

        // Command 1 is answered with 1 at once; with the player already playing, the trace shows
        // oem.dedupe=PLAY and nothing is sent.
        assertEquals(1, mediaCenter.command(1).readInt());
        idle(500);
        assertTrue(trace().contains("oem.dedupe=PLAY"));
        assertFalse(trace().contains("transport.send=PLAY"));

        // Only the stored state changes and no callback fires, so the second command 1 is judged
        // on the controller's current state and does send PLAY.
        shadowOf(yandex).setPlaybackState(state(PlaybackState.STATE_PAUSED));
        mediaCenter.command(1);
        idle(500);
        assertTrue(trace().contains("transport.send=PLAY"));
    }

    @Test
    public void oemNextIsDispatchedOnceAndASecondWithin100msDropped() throws Exception {
        playerShows(track("a1", "Song", "Band"), PlaybackState.STATE_PLAYING);
        startBridgeWithActiveSession(new Intent(app, BridgeService.class));

        // Two command 3 calls come with no time between them; the guard drops the second as a
        // duplicate, and splitting with limit -1 counts exactly one send.
        mediaCenter.command(3);
        mediaCenter.command(3);
        idle(500);
        assertTrue(trace().contains("oem.directional.duplicate=NEXT"));
        assertTrue(trace().contains("oem.directional.result=dispatch"));
        assertEquals(1, trace().split("transport.send=NEXT", -1).length - 1);
    }

    @Test
    public void answersTheMediaCentersOtherCommandsAndQueries() throws Exception {
        ComponentName yandexActivity = new ComponentName("ru.yandex.music", "ru.yandex.music.Main");
        // A launcher activity for the player package lets command 41 start it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(yandexActivity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(yandexActivity,
                launcherFilter());
        playerShows(track("a1", "Song", "Band"), PlaybackState.STATE_PAUSED);
        startBridgeWithActiveSession(new Intent(app, BridgeService.class));

        mediaCenter.command(5);
        assertTrue(trace().contains("transport.send=FORWARD"));
        // Command 10 returns the same binder the media center already holds, and command 13
        // reports the 30000 position from state().
        assertSame(mediaCenter.playbackInfo, mediaCenter.command(10).readStrongBinder());
        assertArrayEquals(new int[] {6}, mediaCenter.command(11).createIntArray());
        assertEquals(6, mediaCenter.command(12).readInt());
        assertEquals(30_000L, mediaCenter.command(13).readLong());
        assertEquals(0, mediaCenter.command(20).readInt());
        mediaCenter.command(41, 0);
        assertEquals(yandexActivity, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void collectSendsAHeartAndPublishesItUntilTheMetadataRatesIt() throws Exception {
        playerShows(track("a1", "Song", "Band"), PlaybackState.STATE_PLAYING);
        startBridgeWithActiveSession(new Intent(app, BridgeService.class));

        // Command 32 with arguments 1 and 1 is answered with 1 and marks the published track
        // collected before the player confirms.
        Parcel reply = mediaCenter.command(32, 1, 1);
        assertEquals(1, reply.readInt());
        idle(100);
        assertTrue(mediaCenter.nowPlaying.collected);

        // Metadata carrying an unset heart rating overrides the pending collected flag.
        MediaMetadata rated = new MediaMetadata.Builder(track("a1", "Song", "Band"))
                .putRating(MediaMetadata.METADATA_KEY_USER_RATING, Rating.newHeartRating(false))
                .build();
        shadowOf(yandex).executeOnMetadataChanged(rated);
        idle(100);
        assertFalse(mediaCenter.nowPlaying.collected);
    }

    @Test
    public void bootAutoPlaySendsPlayAfterTenSecondsUntilPlaybackIsSeen() {
        playerShows(track("a1", "Song", "Band"), PlaybackState.STATE_PAUSED);
        // An unbindable browser plus a listed controller makes the session come from the session
        // manager; the boot broadcast starts the service.
        shadowOf(app).declareComponentUnbindable(YANDEX_BROWSER);
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(yandex);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();

        // The idle times add up: nothing is dispatched by 9000 ms, the first play goes at 10000,
        // and a second attempt comes by 13000.
        idle(9_000);
        assertFalse(trace().contains("autoplay.dispatched"));
        idle(1_000);
        assertTrue(trace().contains("autoplay.send.attempt=1"));
        assertTrue(trace().contains("autoplay.dispatched"));
        idle(3_000);
        assertTrue(trace().contains("autoplay.send.attempt=2"));

        // Once playing is both stored and delivered, another 10 s pass without a third attempt and
        // the pending flag reads false.
        shadowOf(yandex).setPlaybackState(state(PlaybackState.STATE_PLAYING));
        shadowOf(yandex).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PLAYING));
        idle(10_000);
        assertFalse(trace().contains("autoplay.send.attempt=3"));
        assertTrue(BridgeService.diagnosticState().contains("autoplay.pending=false"));
    }

    @Test
    public void notificationListenerHandsAYandexTransportSessionToTheService() {
        shadowOf(app).declareComponentUnbindable(YANDEX_BROWSER);
        // The listener is created directly, and onListenerConnected reads the active list seeded
        // with a transport notification from the player package.
        ServiceController<YandexNotificationListener> connection =
                Robolectric.buildService(YandexNotificationListener.class).create();
        YandexNotificationListener listener = connection.get();
        shadowOf(listener).addActiveNotification(posted("ru.yandex.music",
                Notification.CATEGORY_TRANSPORT));
        listener.onListenerConnected();
        host.settle();
        assertTrue(MediaDiagnostics.listenerConnected);
        assertNotNull(host.service(BridgeService.class));

        // A transport notification from another package and a status one from the player add no
        // controller.source=notification at once; after 800 ms of idle the trace shows it, along
        // with notification.music.transport=false.
        listener.onNotificationPosted(posted("com.example.other", Notification.CATEGORY_TRANSPORT));
        listener.onNotificationPosted(posted("ru.yandex.music", Notification.CATEGORY_STATUS));
        assertFalse(trace().contains("controller.source=notification"));
        idle(800);
        assertTrue(trace().contains("notification.music.transport=false"));
        assertTrue(trace().contains("controller.source=notification"));
        assertTrue(BridgeService.diagnosticState().contains("controller.present=true"));
        // Destroying the listener clears listenerConnected.
        connection.destroy();
        assertFalse(MediaDiagnostics.listenerConnected);
    }

    @Test
    public void aDestroyedBrowserSessionIsReattachedThroughANewBrowserConnection() {
        // The local browser service hands out the player session's token, so the bridge can reach
        // a controller over a MediaBrowser connection.
        MediaBrowserService browserService =
                Robolectric.buildService(YandexBrowserService.class).create().get();
        browserService.setSessionToken(yandex.getSessionToken());
        shadowOf(app).setComponentNameAndServiceForBindService(YANDEX_BROWSER,
                browserService.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        app.startForegroundService(new Intent(app, BridgeService.class));
        host.settle();
        idle(100);
        assertTrue(trace().contains("browser.connected"));

        MediaController attached =
                ReflectionHelpers.getField(host.service(BridgeService.class), "controller");
        shadowOf(attached).executeOnSessionDestroyed();
        idle(100);
        assertEquals(2, trace().split("browser.connected", -1).length - 1);
        assertTrue(BridgeService.diagnosticState().contains("controller.present=true"));
    }

    /** Yandex Music's browser service, handing out its session's token. */
    public static final class YandexBrowserService extends MediaBrowserService {
        /**
         * Every client gets root id root, which is enough for the connection to succeed.
         */
        @Override public BrowserRoot onGetRoot(String client, int uid, Bundle hints) {
            return new BrowserRoot("root", null);
        }

        /**
         * No children are offered, since only the session token is used.
         */
        @Override public void onLoadChildren(String parentId, Result<List<MediaItem>> result) {
            result.sendResult(null);
        }
    }

    /**
     * Making the browser unbindable and listing the controller leaves the active-session path; 100
     * ms of idle lets the first publication run.
     */
    private void startBridgeWithActiveSession(Intent intent) {
        shadowOf(app).declareComponentUnbindable(YANDEX_BROWSER);
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(yandex);
        app.startForegroundService(intent);
        host.settle();
        idle(100);
    }

    private StatusBarNotification posted(String packageName, String category) {
        Notification notification = new Notification.Builder(app, "music")
                .setCategory(category).build();
        // The token in EXTRA_MEDIA_SESSION ties each notification to the player session, while
        // package name and category vary per call.
        notification.extras.putParcelable(Notification.EXTRA_MEDIA_SESSION,
                yandex.getSessionToken());
        return new StatusBarNotification(packageName, packageName, 1, null, 10_001, 0, 0,
                notification, Process.myUserHandle(), System.currentTimeMillis());
    }

    /** Yandex Music's media session as another app's controller, not yet listed as active. */
    static MediaController yandexMusicSession(Application app) {
        // A local MediaSession supplies a real token; the package name is set on the shadow so the
        // bridge sees the player package instead of this app's.
        MediaController yandex =
                new MediaController(app, new MediaSession(app, "yandex").getSessionToken());
        shadowOf(yandex).setPackageName("ru.yandex.music");
        return yandex;
    }

    private void playerShows(MediaMetadata metadata, int playbackState) {
        shadowOf(yandex).setMetadata(metadata);
        shadowOf(yandex).setPlaybackState(state(playbackState));
    }

    private static MediaMetadata track(String id, String title, String artist) {
        return new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Album")
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, "content://art/" + id)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 215_000L)
                .build();
    }

    private static PlaybackState state(int state) {
        // The position of 30000 at speed 1.0 is stamped with the current elapsed clock, so it
        // moves on as the looper clock advances.
        return new PlaybackState.Builder()
                .setState(state, 30_000L, 1.0f, SystemClock.elapsedRealtime())
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE)
                .build();
    }

    private static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    private static String trace() {
        return MediaDiagnostics.TRACE.snapshot();
    }

    /**
     * Advances the paused main looper's clock by the given time, running each task that falls due
     * on the way.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
