/*
 * Drives the app's entry points under Robolectric: the MainActivity launch, the boot receiver and
 * the control receiver's actions. Each path that acts ends in a start of BridgeService, and
 * startedBridge pops these starts one at a time from the shadow application's started-service
 * queue. Services that do come up are started by host.settle and stopped after each test. Stored
 * choices are read back through BridgePreferences.
 */
package ru.veldano.yandexmediabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import headunit.MediaCenterStandIn;
import headunit.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launch, boot start and Road Assistant controls. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndControlTest {
    /**
     * Only the first test registers the companion's activity, so its presence decides what
     * MainActivity does.
     */
    private static final ComponentName ROAD_ASSISTANT = new ComponentName(
            "com.example.instrumentawdprobe", "com.example.instrumentawdprobe.MainActivity");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    @Before
    public void headUnit() {
        MediaCenterStandIn.install(app);
        // With activity checking on, starting an activity that is not registered fails instead of
        // being recorded.
        shadowOf(app).checkActivities(true);
    }

    @After
    public void stopServices() {
        host.stopAll();
    }

    @Test
    public void launchStartsTheBridgeInTheForegroundAndHandsOverToRoadAssistant() {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(ROAD_ASSISTANT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // MainActivity starts the companion and finishes itself, while the service runs in the
        // foreground showing the notification text.
        assertEquals(ROAD_ASSISTANT, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
        host.settle();
        BridgeService service = host.service(BridgeService.class);
        assertNotNull(service);
        assertEquals(app.getString(R.string.notification_text), shadowOf(service)
                .getLastForegroundNotification().extras.getCharSequence("android.text").toString());
    }

    @Test
    public void launchWithoutRoadAssistantShowsTheBridgeScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        // The content view's first child is a layout whose first two views hold the title and
        // status texts.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        assertEquals(app.getString(R.string.bridge_title),
                ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals(app.getString(R.string.bridge_status),
                ((TextView) root.getChildAt(1)).getText().toString());
        host.settle();
        assertNotNull(host.service(BridgeService.class));
    }

    @Test
    public void bootStartsTheServiceWithTheStoredAutoPlayChoice() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing stored, the boot start carries auto-play true; after false is stored it
        // carries false.
        assertTrue(startedBridge().getBooleanExtra(BridgeService.EXTRA_AUTO_PLAY_ON_BOOT, false));

        BridgePreferences.setAutoPlayOnBoot(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(startedBridge().getBooleanExtra(BridgeService.EXTRA_AUTO_PLAY_ON_BOOT, true));

        // A package-replaced intent delivered straight to the receiver starts nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void roadAssistantActionsStoreTheirChoiceAndStartTheService() {
        // Setting auto-play stores the choice and starts the service.
        app.sendBroadcast(new Intent(BridgeControlReceiver.ACTION_SET_AUTO_PLAY)
                .putExtra(BridgeControlReceiver.EXTRA_AUTO_PLAY, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BridgePreferences.isAutoPlayOnBoot(app));
        assertEquals(BridgeService.class.getName(), startedBridge().getComponent().getClassName());

        BridgePreferences.setNavigatorCornerControlsEnabled(app, true);
        BridgePreferences.setLauncherRouteCardEnabled(app, false);
        // These two actions carry no extra and end up opposite to the values stored just before,
        // while fullscreen takes its extra; each starts the service once, so three starts are
        // popped.
        app.sendBroadcast(new Intent(BridgeControlReceiver.ACTION_SET_NAVIGATOR_CORNER_CONTROLS));
        app.sendBroadcast(new Intent(BridgeControlReceiver.ACTION_SET_LAUNCHER_ROUTE_CARD));
        app.sendBroadcast(new Intent(BridgeControlReceiver.ACTION_SET_INSTRUMENT_FULLSCREEN)
                .putExtra(BridgeControlReceiver.EXTRA_INSTRUMENT_FULLSCREEN, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BridgePreferences.areNavigatorCornerControlsEnabled(app));
        assertTrue(BridgePreferences.isLauncherRouteCardEnabled(app));
        assertTrue(BridgePreferences.isInstrumentClusterFullscreen(app));
        startedBridge();
        startedBridge();
        startedBridge();

        // ACTION_START starts the service, and an unknown action starts none.
        app.sendBroadcast(new Intent(BridgeControlReceiver.ACTION_START));
        shadowOf(Looper.getMainLooper()).idle();
        startedBridge();
        new BridgeControlReceiver().onReceive(app, new Intent("ru.veldano.yandexmediabridge.action.UNKNOWN"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private Intent startedBridge() {
        // Takes the next recorded start off the queue and checks that it targets BridgeService, so
        // repeated calls count starts.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, BridgeService.class), started.getComponent());
        return started;
    }
}
