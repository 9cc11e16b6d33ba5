package ru.veldano.yandexmediabridge;

/** Decides which caller uids may use diagnostics. */
final class DiagnosticCallerPolicy {
    static final String RA_SIGNER =
            "ccd738875f61fc7a2b2279eeea6d5a3e151ceb24b2149b732aa2f4adaecda92a";

    /**
     * The own uid always passes. The other uid passes only with a matching signer, because &&
     * binds tighter than ||.
     */
    static boolean allowed(int callerUid, int ownUid, int raUid, String signer) {
        return callerUid == ownUid
                || callerUid == raUid && RA_SIGNER.equals(signer);
    }
}
