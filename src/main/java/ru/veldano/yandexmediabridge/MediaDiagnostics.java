/*
 * Holds process-wide diagnostic state: an identifier for this process instance built from pid and
 * boot-relative time, one shared event trace, and a listener flag read across threads.
 */
package ru.veldano.yandexmediabridge;

import android.os.SystemClock;

final class MediaDiagnostics {
    static final String PROCESS = android.os.Process.myPid() + "-" + SystemClock.elapsedRealtime();
    static final DiagnosticTrace TRACE = new DiagnosticTrace();
    static volatile boolean listenerConnected;

    static void note(String event) {
        TRACE.add(SystemClock.elapsedRealtime(), event);
    }

    static void error(String owner, Throwable throwable) {
        note(owner + ".error=" + throwable.getClass().getSimpleName());
    }
}
