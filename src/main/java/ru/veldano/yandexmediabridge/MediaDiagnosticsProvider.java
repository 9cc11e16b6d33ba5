/*
 * Answers two call methods, snapshot and begin, with a Bundle holding a schema number, a session
 * id and a text report; begin first calls TRACE.begin with the current time. After authorize
 * admits the caller, the report is built on the main thread and awaited for up to 1.5 seconds. It
 * is then extended with the active music sessions, which are read on the calling thread. The
 * query, insert, delete and update methods all throw, so call is the working entry point.
 */
package ru.veldano.yandexmediabridge;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Exposes runtime diagnostics to callers allowed by DiagnosticCallerPolicy. */
public final class MediaDiagnosticsProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public Bundle call(String method, String arg, Bundle ignored) {
        // Authorization comes before the method check, so a denied caller gets a SecurityException
        // even for an unknown method.
        authorize();
        if (!"snapshot".equals(method) && !"begin".equals(method))
            throw new IllegalArgumentException("Unknown diagnostics method");
        FutureTask<Bundle> task = new FutureTask<>(() -> {
            if ("begin".equals(method))
                MediaDiagnostics.TRACE.begin(SystemClock.elapsedRealtime());
            Bundle result = new Bundle();
            result.putInt("schema", 1);
            // The session value joins the process identifier with the trace's current sequence
            // value.
            result.putString("session", MediaDiagnostics.PROCESS + "/"
                    + MediaDiagnostics.TRACE.sequence());
            result.putString("report", "MediaBridge " + BuildConfig.VERSION_NAME
                    + " / " + BuildConfig.VERSION_CODE
                    + "\nprocess=" + MediaDiagnostics.PROCESS
                    + " snapshotElapsedMs=" + SystemClock.elapsedRealtime()
                    + "\nnotificationListener.connected="
                    + MediaDiagnostics.listenerConnected
                    + "\naccessibility.connected="
                    + YandexIconAccessibilityService.diagnosticConnected()
                    + "\n" + YandexIconAccessibilityService.diagnosticKeys()
                    + "\n" + BridgeService.diagnosticState()
                    + "\n" + MediaDiagnostics.TRACE.snapshot());
            return result;
        });
        // The task runs inline on the main thread, because posting it there and then blocking in
        // get would hold the looper until the wait timed out; binder threads post it instead.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
        try {
            // Any failure, including the 1500 ms timeout or an exception thrown inside the task,
            // reaches the catch below and surfaces as one IllegalStateException.
            Bundle result = task.get(1500L, TimeUnit.MILLISECONDS);
            result.putString("report", result.getString("report") + activeSessions());
            return result;
        } catch (Exception ignoredError) {
            // cancel(false) keeps a still-queued task from running later but does not interrupt
            // one already running.
            task.cancel(false);
            throw new IllegalStateException(
                    "Diagnostics main thread unavailable");
        }
    }

    private String activeSessions() {
        // Clearing the caller identity makes the session query run as this app, whose notification
        // listener component grants access; finally restores the identity.
        long token = Binder.clearCallingIdentity();
        try {
            MediaSessionManager manager = getContext().getSystemService(
                    MediaSessionManager.class);
            List<MediaController> sessions = manager.getActiveSessions(
                    new ComponentName(getContext(), YandexNotificationListener.class));
            StringBuilder report = new StringBuilder();
            int inspected = 0;
            for (MediaController session : sessions) {
                if (!"ru.yandex.music"
                        .equals(session.getPackageName())) continue;
                // Every matching session is counted but only the first five are described: seven
                // sessions report a count of 7 with five state lines.
                if (++inspected > 5) continue;
                PlaybackState state = session.getPlaybackState();
                report.append("activeMusicSession.state=")
                        .append(state == null ? "unknown" : state.getState())
                        .append(" actions=")
                        .append(state == null ? "unknown" : state.getActions())
                        .append('\n');
            }
            return "\nactiveMusicSessions=" + inspected + '\n' + report;
        } catch (RuntimeException e) {
            return "\nactiveMusicSessions=unknown error="
                    + e.getClass().getSimpleName() + '\n';
        } finally { Binder.restoreCallingIdentity(token); }
    }

    private void authorize() {
        int caller = Binder.getCallingUid();
        // Calls from this app's own uid skip the signature check.
        if (caller == android.os.Process.myUid()) return;
        // Every failure in this block, including a package that is not installed or a policy
        // refusal, becomes the same SecurityException.
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(
                    "com.example.instrumentawdprobe",
                    PackageManager.GET_SIGNATURES);
            // Exactly one signing certificate is required; none or several deny access.
            if (info.signatures == null || info.signatures.length != 1)
                throw new SecurityException();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            // Masking maps each signed byte to 0..255 before hex formatting (-1 becomes ff), which
            // yields 64 lowercase hex characters.
            for (byte b : digest.digest(info.signatures[0].toByteArray()))
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            // The decision is made by DiagnosticCallerPolicy from the caller uid, this app's uid,
            // the other package's uid and the certificate hash.
            if (!DiagnosticCallerPolicy.allowed(caller, android.os.Process.myUid(),
                    info.applicationInfo.uid, hex.toString()))
                throw new SecurityException();
        } catch (Exception ignored) { throw new SecurityException("Diagnostics caller denied"); }
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        throw new UnsupportedOperationException();
    }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri u) { return null; }
}
