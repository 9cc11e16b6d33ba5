/*
 * Handles a small set of explicit broadcast actions. Each setter action writes one boolean
 * preference, calls the accessibility service's matching static hook where there is one, and then
 * starts the bridge service in the foreground. The plain start action only starts the service. A
 * null intent, or any other or missing action, returns without side effects.
 */
package ru.veldano.yandexmediabridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Control surface for Road Assistant: stores the requested preference and starts the bridge
 * service.
 */
public final class BridgeControlReceiver extends BroadcastReceiver {
    public static final String ACTION_SET_AUTO_PLAY =
            "ru.veldano.yandexmediabridge.action.SET_AUTO_PLAY";
    public static final String ACTION_SET_LAUNCHER_ROUTE_CARD =
            "ru.veldano.yandexmediabridge.action.SET_LAUNCHER_ROUTE_CARD";
    public static final String ACTION_SET_INSTRUMENT_FULLSCREEN =
            "ru.veldano.yandexmediabridge.action.SET_INSTRUMENT_FULLSCREEN";
    public static final String ACTION_SET_NAVIGATOR_CORNER_CONTROLS =
            "ru.veldano.yandexmediabridge.action.SET_NAVIGATOR_CORNER_CONTROLS";
    public static final String EXTRA_AUTO_PLAY =
            "ru.veldano.yandexmediabridge.extra.AUTO_PLAY_ENABLED";
    public static final String EXTRA_LAUNCHER_ROUTE_CARD =
            "ru.veldano.yandexmediabridge.extra.LAUNCHER_ROUTE_CARD_ENABLED";
    public static final String EXTRA_INSTRUMENT_FULLSCREEN =
            "ru.veldano.yandexmediabridge.extra.INSTRUMENT_FULLSCREEN_ENABLED";
    public static final String EXTRA_NAVIGATOR_CORNER_CONTROLS =
            "ru.veldano.yandexmediabridge.extra.NAVIGATOR_CORNER_CONTROLS_ENABLED";
    public static final String ACTION_START = "ru.veldano.yandexmediabridge.action.START";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_SET_AUTO_PLAY.equals(action)) {
            // The fallback for an absent extra is true for auto-play and the route card, and false
            // for corner controls and fullscreen. These match the defaults BridgePreferences
            // returns for an unset key.
            boolean enabled = intent.getBooleanExtra(EXTRA_AUTO_PLAY, true);
            BridgePreferences.setAutoPlayOnBoot(context, enabled);
            Log.i("VeldanoYandexBridge", "Road Assistant set auto-play=" + enabled);
        } else if (ACTION_SET_LAUNCHER_ROUTE_CARD.equals(action)) {
            boolean enabled = intent.getBooleanExtra(EXTRA_LAUNCHER_ROUTE_CARD, true);
            BridgePreferences.setLauncherRouteCardEnabled(context, enabled);
            // The preference is written before the hook runs, so anything the hook reads from
            // BridgePreferences already holds the new value. apply() updates the in-memory copy at
            // once and persists it later.
            YandexIconAccessibilityService.onRouteCardPreferenceChanged();
            Log.i("VeldanoYandexBridge", "Road Assistant set Launcher route card=" + enabled);
        } else if (ACTION_SET_NAVIGATOR_CORNER_CONTROLS.equals(action)) {
            boolean enabled = intent.getBooleanExtra(EXTRA_NAVIGATOR_CORNER_CONTROLS, false);
            BridgePreferences.setNavigatorCornerControlsEnabled(context, enabled);
            YandexIconAccessibilityService.onNavigatorControlsPreferenceChanged();
            Log.i("VeldanoYandexBridge", "Road Assistant set Navigator controls=" + enabled);
        } else if (ACTION_SET_INSTRUMENT_FULLSCREEN.equals(action)) {
            boolean enabled = intent.getBooleanExtra(EXTRA_INSTRUMENT_FULLSCREEN, false);
            BridgePreferences.setInstrumentClusterFullscreen(context, enabled);
            YandexIconAccessibilityService.onInstrumentFullscreenChanged();
            Log.i("VeldanoYandexBridge", "Road Assistant set instrument fullscreen=" + enabled);
        } else if (!ACTION_START.equals(action)) {
            return;
        }
        // Every accepted action ends here, so changing a preference also starts the service, or
        // delivers another start command to it if it is already running.
        context.startForegroundService(new Intent(context, BridgeService.class));
    }
}
