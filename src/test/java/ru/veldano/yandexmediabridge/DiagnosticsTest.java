/*
 * Calls the diagnostics content provider through the ContentResolver, as another app would. The
 * snapshot and begin methods return Bundles holding a schema number, a report text and a session
 * id, and other methods and data operations are refused. The second test shows that the caller
 * check comes before any look at the method name.
 */
package ru.veldano.yandexmediabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The diagnostics provider as Road Assistant calls it. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private static final Uri DIAGNOSTICS =
            Uri.parse("content://ru.veldano.yandexmediabridge.diagnostics");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void snapshotReportsTheBridgeAndBeginRestartsTheTrace() {
        // One playing session with no actions is listed, so the report ends with one active music
        // session at state 3 and actions 0.
        MediaController yandex = BridgeServiceTest.yandexMusicSession(app);
        shadowOf(yandex).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0L, 1.0f).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(yandex);
        // A marker noted before the snapshot must show in the report's trace part and vanish after
        // begin.
        MediaDiagnostics.note("test.marker");

        Bundle snapshot = resolver.call(DIAGNOSTICS, "snapshot", null, null);
        assertEquals(1, snapshot.getInt("schema"));
        String report = snapshot.getString("report");
        assertTrue(report.startsWith("MediaBridge 1.5.15-held-key-guard / 29\nprocess="));
        assertTrue(report.contains("\nnotificationListener.connected="));
        assertTrue(report.contains("\naccessibility.connected="));
        assertTrue(report.contains("\nmedia.key."));
        assertTrue(report.contains("\nbridgeService="));
        assertTrue(report.contains(" test.marker\n"));
        assertTrue(report.endsWith("activeMusicSessions=1\nactiveMusicSession.state=3 actions=0\n"));

        // begin restarts the trace, leaving only scenario.begin and a zero dropped count, and the
        // session id changes.
        Bundle begun = resolver.call(DIAGNOSTICS, "begin", null, null);
        assertFalse(begun.getString("report").contains("test.marker"));
        assertTrue(begun.getString("report").contains("dropped=0\n"));
        assertTrue(begun.getString("report").contains(" scenario.begin\n"));
        assertNotEquals(snapshot.getString("session"), begun.getString("session"));
    }

    @Test
    public void refusesUnknownMethodsOtherCallersAndDataOperations() {
        assertThrows(IllegalArgumentException.class,
                () -> resolver.call(DIAGNOSTICS, "dump", null, null));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(DIAGNOSTICS, null, null, null, null));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.delete(DIAGNOSTICS, null, null));

        // A package with the companion's name but an unrelated signature is installed at another
        // uid, and the calls are then made as that uid.
        PackageInfo roadAssistant = new PackageInfo();
        roadAssistant.packageName = "com.example.instrumentawdprobe";
        roadAssistant.applicationInfo = new android.content.pm.ApplicationInfo();
        roadAssistant.applicationInfo.packageName = roadAssistant.packageName;
        roadAssistant.applicationInfo.uid = Process.myUid() + 7;
        roadAssistant.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(app.getPackageManager()).installPackage(roadAssistant);
        ShadowBinder.setCallingUid(Process.myUid() + 7);
        assertThrows(SecurityException.class,
                () -> resolver.call(DIAGNOSTICS, "snapshot", null, null));
        // The unknown method raises SecurityException here rather than IllegalArgumentException,
        // so the caller is checked before the method name.
        assertThrows(SecurityException.class,
                () -> resolver.call(DIAGNOSTICS, "dump", null, null));
    }
}
