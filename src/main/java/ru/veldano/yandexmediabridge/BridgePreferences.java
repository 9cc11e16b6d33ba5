/*
 * Wraps one app-private SharedPreferences file with static getters and setters. It holds four
 * feature flags plus a cached route string and that route's update time. Each call fetches the
 * file anew from the Context, and each setter uses apply(), so a write is visible in memory at
 * once and reaches disk asynchronously. When written through setCachedRoutePoints, the route
 * string and its timestamp stay in step: an empty route is paired with a zero timestamp.
 */
package ru.veldano.yandexmediabridge;

import android.content.Context;

/**
 * Durable user choices and the cached route, kept in app-private shared preferences.
 */
final class BridgePreferences {
    /**
     * The key names and the file name are the on-disk schema, so renaming one makes existing
     * installs fall back to the defaults.
     */
    private static final String FILE_NAME = "bridge_preferences";
    private static final String AUTO_PLAY_ON_BOOT = "auto_play_on_boot";
    private static final String LAUNCHER_ROUTE_CARD = "launcher_route_card";
    private static final String INSTRUMENT_CLUSTER_FULLSCREEN = "instrument_cluster_fullscreen";
    private static final String NAVIGATOR_CORNER_CONTROLS = "navigator_corner_controls";
    private static final String CACHED_ROUTE_POINTS = "cached_route_points";
    private static final String CACHED_ROUTE_UPDATED_AT = "cached_route_updated_at";

    private BridgePreferences() {}

    /**
     * Auto-play and the route card default to on when never set, while fullscreen and corner
     * controls default to off.
     */
    static boolean isAutoPlayOnBoot(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(AUTO_PLAY_ON_BOOT, true);
    }

    static void setAutoPlayOnBoot(Context context, boolean enabled) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(AUTO_PLAY_ON_BOOT, enabled)
                .apply();
    }

    static boolean isLauncherRouteCardEnabled(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(LAUNCHER_ROUTE_CARD, true);
    }

    static void setLauncherRouteCardEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(LAUNCHER_ROUTE_CARD, enabled)
                .apply();
    }

    static boolean isInstrumentClusterFullscreen(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(INSTRUMENT_CLUSTER_FULLSCREEN, false);
    }

    static void setInstrumentClusterFullscreen(Context context, boolean enabled) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(INSTRUMENT_CLUSTER_FULLSCREEN, enabled)
                .apply();
    }

    static boolean areNavigatorCornerControlsEnabled(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(NAVIGATOR_CORNER_CONTROLS, false);
    }

    static void setNavigatorCornerControlsEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(NAVIGATOR_CORNER_CONTROLS, enabled)
                .apply();
    }

    /**
     * Returns an empty string, never null, when nothing is cached; touchCachedRoute uses emptiness
     * as its no-route test.
     */
    static String getCachedRoutePoints(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getString(CACHED_ROUTE_POINTS, "");
    }

    static void setCachedRoutePoints(Context context, String pointsJson) {
        // A null argument is stored as empty. An empty value resets the timestamp to zero instead
        // of stamping the current time, so getCachedRouteUpdatedAt reports zero after a clear.
        // Both keys go through one editor and are applied together. Example:
        // setCachedRoutePoints(ctx, null) stores "" and 0L.
        String value = pointsJson == null ? "" : pointsJson;
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(CACHED_ROUTE_POINTS, value)
                .putLong(CACHED_ROUTE_UPDATED_AT, value.isEmpty() ? 0L : System.currentTimeMillis())
                .apply();
    }

    /** Zero when no route has been cached. */
    static long getCachedRouteUpdatedAt(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getLong(CACHED_ROUTE_UPDATED_AT, 0L);
    }

    /**
     * Refreshes only the timestamp and keeps the same points. With no cached route it does
     * nothing, which preserves the rule that a zero timestamp means no route.
     */
    static void touchCachedRoute(Context context) {
        if (getCachedRoutePoints(context).isEmpty()) {
            return;
        }
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
                .putLong(CACHED_ROUTE_UPDATED_AT, System.currentTimeMillis())
                .apply();
    }
}
