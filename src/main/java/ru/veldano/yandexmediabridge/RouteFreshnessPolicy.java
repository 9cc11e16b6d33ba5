/*
 * Static checks that decide whether a saved route may be restored and whether live route state is
 * recent enough to drive route decorations. Ages are plain differences of caller-supplied
 * millisecond timestamps, and a timestamp in the future counts as stale, not fresh.
 */
package ru.veldano.yandexmediabridge;

/** Route and live-state freshness rules. */
final class RouteFreshnessPolicy {
    static final long MAX_PERSISTED_ROUTE_AGE_MS = 30_000L;
    static final long MAX_LIVE_ROUTE_SILENCE_MS = 15_000L;
    static final long WATCHDOG_INTERVAL_MS = 2_000L;

    private RouteFreshnessPolicy() {
    }

    /**
     * A saved route restores only with a non-blank id, a positive save time and an age from 0 to
     * 30,000 ms inclusive. Saved at 10,000 and checked at 40,000 it still restores; checked at
     * 40,001 it does not.
     */
    static boolean canRestore(final String routeId, final long savedAtMillis, final long nowMillis) {
        if (routeId == null || routeId.trim().isEmpty() || savedAtMillis <= 0L) {
            return false;
        }
        final long ageMillis = nowMillis - savedAtMillis;
        return ageMillis >= 0L && ageMillis <= MAX_PERSISTED_ROUTE_AGE_MS;
    }

    static boolean isActiveAndFresh(
            final boolean active,
            final int level,
            final long updatedAtMillis,
            final long nowMillis) {
        // Level must be at least 2 and the timestamp positive. routeActive is passed as true so
        // the expiry check runs instead of returning false early.
        return active
                && level >= 2
                && updatedAtMillis > 0L
                && !isLiveStateExpired(true, updatedAtMillis, nowMillis);
    }

    static boolean shouldShowRouteDecorations(
            final boolean enabled,
            final boolean active,
            final int level,
            final long updatedAtMillis,
            final long nowMillis) {
        return enabled && isActiveAndFresh(active, level, updatedAtMillis, nowMillis);
    }

    /** True when any of the given sources indicates an active route. */
    static boolean hasActiveRouteEvidence(
            final boolean persistedNavigationActive,
            final boolean navigationTextAvailable,
            final boolean navigationProgressAvailable,
            final boolean navigationSessionAvailable) {
        return persistedNavigationActive
                || navigationTextAvailable
                || navigationProgressAvailable
                || navigationSessionAvailable;
    }

    static boolean isLiveStateExpired(
            final boolean routeActive,
            final long updatedAtMillis,
            final long nowMillis) {
        // An inactive route, or one without an update time, never expires here, so callers must
        // check activity separately.
        if (!routeActive || updatedAtMillis <= 0L) {
            return false;
        }
        final long silenceMillis = nowMillis - updatedAtMillis;
        return silenceMillis < 0L || silenceMillis > MAX_LIVE_ROUTE_SILENCE_MS;
    }

    /** The launcher map is shown only when explicitly enabled. */
    static boolean shouldShowLauncherMap(final boolean mapEnabled) {
        return mapEnabled;
    }
}
