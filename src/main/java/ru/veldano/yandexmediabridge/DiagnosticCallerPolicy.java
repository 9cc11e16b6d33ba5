package ru.veldano.yandexmediabridge;

/** Decides which caller uids may use diagnostics. */
final class DiagnosticCallerPolicy {
    static final String ROAD_ASSISTANT_SIGNER =
            "ccd738875f61fc7a2b2279eeea6d5a3e151ceb24b2149b732aa2f4adaecda92a";

    /**
     * The own uid always passes. Road Assistant's uid passes only with a matching signer,
     * because && binds tighter than ||.
     */
    static boolean allowed(int callerUid, int ownUid, int roadAssistantUid, String signer) {
        return callerUid == ownUid
                || callerUid == roadAssistantUid && ROAD_ASSISTANT_SIGNER.equals(signer);
    }
}
