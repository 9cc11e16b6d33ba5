/*
 * Reacts only to the boot-completed broadcast. It reads the stored auto-play preference and starts
 * the bridge foreground service with that value as an extra, so the service learns the choice at
 * startup.
 */
package ru.veldano.yandexmediabridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "VeldanoYandexBridge";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        boolean autoPlay = BridgePreferences.isAutoPlayOnBoot(context);
        Log.i(TAG, "Boot completed received; auto-play=" + autoPlay);
        Intent service = new Intent(context, BridgeService.class);
        service.putExtra(BridgeService.EXTRA_AUTO_PLAY_ON_BOOT, autoPlay);
        context.startForegroundService(service);
    }
}
