/*
 * Collapses bursts of refresh requests into one refresh that runs 120 ms after the first request,
 * ignoring further requests while it is pending. The flag is cleared before refresh runs, so a
 * request made during refresh schedules another.
 */
package ru.veldano.yandexmediabridge;

final class OverlayRefreshCoalescer {
    private final Queue queue;
    private final Runnable refresh;
    private final Runnable work;
    private boolean pending;

    OverlayRefreshCoalescer(final Queue queue, final Runnable refresh) {
        this.queue = queue;
        this.refresh = refresh;
        this.work = () -> {
            this.pending = false;
            this.refresh.run();
        };
    }

    void request() {
        if (this.pending) {
            return;
        }
        this.pending = true;
        this.queue.post(this.work, 120L);
    }

    void cancel() {
        this.queue.remove(this.work);
        this.pending = false;
    }

    interface Queue {
        void post(Runnable work, long delayMillis);

        void remove(Runnable work);
    }
}
