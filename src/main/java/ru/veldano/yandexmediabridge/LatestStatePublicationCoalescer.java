package ru.veldano.yandexmediabridge;

/**
 * Hands out at most one pending publication; further requests are dropped until it runs.
 */
final class LatestStatePublicationCoalescer {
    private boolean scheduled;

    /**
     * While a publication is pending, requests return null and their runnables are dropped. The
     * flag clears before run executes, so run may request again.
     */
    Runnable request(Runnable run) {
        if (scheduled) {
            return null;
        }
        scheduled = true;
        return () -> {
            scheduled = false;
            run.run();
        };
    }
}
