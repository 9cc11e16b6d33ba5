/*
 * Forwards media-transport notifications from the ru.yandex.music package to BridgeService and
 * records the listener's state in MediaDiagnostics. New notifications go through the same filter
 * in accept as the active ones rescanned after connection or through publishCurrent. A static
 * reference to the live instance lets static callers start that rescan.
 */
package ru.veldano.yandexmediabridge;

import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public final class YandexNotificationListener extends NotificationListenerService {
    private static final String TAG = "VeldanoYandexBridge";
    private static final String YANDEX_PACKAGE = "ru.yandex.music";
    /**
     * Cleared on destroy only by the instance that set it, so an older instance's late destroy
     * keeps a newer one; volatile for reads from other threads.
     */
    private static volatile YandexNotificationListener instance;

    @Override public void onCreate() { super.onCreate(); instance = this; }
    @Override public void onDestroy() {
        MediaDiagnostics.listenerConnected = false;
        MediaDiagnostics.note("notification.destroyed");
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override public void onListenerConnected() {
        super.onListenerConnected();
        MediaDiagnostics.listenerConnected = true;
        MediaDiagnostics.note("notification.connected");
        Log.i(TAG, "Notification listener connected");
        startForegroundService(new Intent(this, BridgeService.class));
        // Rescans notifications already showing after 700 ms on the main thread, so music playing
        // before connection is still forwarded.
        new Handler(Looper.getMainLooper()).postDelayed(this::publishActive, 700);
    }

    @Override public void onListenerDisconnected() {
        MediaDiagnostics.listenerConnected = false;
        MediaDiagnostics.note("notification.disconnected");
        super.onListenerDisconnected();
    }

    static void publishCurrent() {
        YandexNotificationListener current = instance;
        // Does nothing while no listener instance exists.
        if (current != null) current.publishActive();
    }

    private void publishActive() {
        StatusBarNotification[] notifications = getActiveNotifications();
        if (notifications == null) return;
        for (StatusBarNotification notification : notifications) accept(notification);
    }

    @Override public void onNotificationPosted(StatusBarNotification sbn) { accept(sbn); }

    private void accept(StatusBarNotification sbn) {
        if (sbn == null || !YANDEX_PACKAGE.equals(sbn.getPackageName())) return;
        Notification notification = sbn.getNotification();
        if (notification == null) return;
        // Noted for every Yandex notification, before non-transport ones are dropped.
        MediaDiagnostics.note("notification.music.transport="
                + Notification.CATEGORY_TRANSPORT.equals(notification.category));
        if (!Notification.CATEGORY_TRANSPORT.equals(notification.category)) return;
        Log.i(TAG, "Yandex media notification received");
        BridgeService.acceptYandexNotification(notification);
    }
}
