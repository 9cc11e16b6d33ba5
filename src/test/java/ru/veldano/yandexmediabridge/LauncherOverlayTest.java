/*
 * Robolectric tests that drive YandexIconAccessibilityService through fake accessibility windows
 * and then inspect the views it adds through its WindowManager. Each test first builds a node tree
 * for the launcher or the NAVIGATOR package. connect() then installs that tree as the only window
 * and the active root and calls onServiceConnected. After that, broadcasts, key events,
 * configuration changes and location fixes push new input, and idle() advances the main looper
 * clock so posted work runs before the asserts. setUp creates a fresh service for every test, and
 * @After destroys whichever service `connection` holds at the end.
 */
package ru.veldano.yandexmediabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;

import headunit.MediaCenterStandIn;
import headunit.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The accessibility service on the Launcher's and Navigator's windows. */
@RunWith(RobolectricTestRunner.class)
public class LauncherOverlayTest {
    /**
     * Overlay nodes are matched by this package name, and the launcher's resource ids are built as
     * LAUNCHER + ":id/...".
     */
    private static final String LAUNCHER = "com.neusoft.launcher";
    private static final String NAVIGATOR = "ru.yandex.yandexnavi";
    /**
     * Three "lat,lon" pairs joined by semicolons, which gives three polyline points and two
     * segments between them.
     */
    private static final String ROUTE = "55.75,37.61;55.76,37.62;55.77,37.63";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setUp registers this drawable as the music package's icon, and the icon test compares it
     * with assertSame. That test passes only if the overlay hands this same instance to its
     * ImageView.
     */
    private final Drawable yandexIcon = new ColorDrawable(Color.YELLOW);
    private ServiceController<YandexIconAccessibilityService> connection;
    private YandexIconAccessibilityService service;
    private AccessibilityNodeInfo launcher;

    /**
     * The icon is registered before the service is created, so it is already in the package
     * manager when the service first looks it up.
     */
    @Before
    public void headUnit() {
        shadowOf(app.getPackageManager()).setApplicationIcon("ru.yandex.music", yandexIcon);
        // create() only runs onCreate; onServiceConnected runs later in connect(), after each test
        // has finished building its node tree.
        connection = Robolectric.buildService(YandexIconAccessibilityService.class).create();
        service = connection.get();
        // A full-screen root of 1920x720 with no view id; tests hang their icon, card and map
        // nodes under it.
        launcher = node(LAUNCHER, null, 0, 0, 1920, 720);
    }

    @After
    public void disconnect() {
        // This also destroys the second service in the reconnect test, because that test reassigns
        // `connection`.
        connection.destroy();
    }

    /**
     * Starts BridgeService with a playing music session before connecting, so the key path has a
     * live session to act on. Every onKeyEvent must return false, which tells Android not to
     * consume the key and passes it on to other apps.
     */
    @Test
    public void mediaKeysAreCountedFedToTheGuardAndPassedOn() {
        ServiceHost host = new ServiceHost();
        MediaCenterStandIn.install(app);
        shadowOf(app).declareComponentUnbindable(BridgeServiceTest.YANDEX_BROWSER);
        MediaController yandex = BridgeServiceTest.yandexMusicSession(app);
        shadowOf(yandex).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0L, 1.0f).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(yandex);
        app.startForegroundService(new Intent(app, BridgeService.class));
        // host.settle() creates the BridgeService requested just above and delivers its start
        // command, since Robolectric alone only records the start request.
        host.settle();
        connect(launcher);
        // The trace begins here, so the snapshot below holds only entries made from this point on.
        MediaDiagnostics.TRACE.begin(SystemClock.elapsedRealtime());

        // The down and up events share one downTime, and the up event comes 80 ms later, forming a
        // single press of NEXT.
        long downTime = SystemClock.uptimeMillis();
        assertFalse(service.onKeyEvent(new KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_MEDIA_NEXT, 0)));
        assertFalse(service.onKeyEvent(new KeyEvent(downTime, downTime + 80, KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_MEDIA_NEXT, 0)));
        // VOLUME_UP is not a media key, so the counts must stay at one down and one up.
        assertFalse(service.onKeyEvent(new KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_VOLUME_UP, 0)));

        String keys = YandexIconAccessibilityService.diagnosticKeys();
        assertTrue(keys.contains("media.key.downCount=1 upCount=1"));
        String trace = MediaDiagnostics.TRACE.snapshot();
        // The leading space and trailing newline make this match a whole trace entry. Only the
        // down edge is traced, even though the up edge is counted.
        assertTrue(trace.contains(" media.key=NEXT down\n"));
        assertFalse(trace.contains("media.key=NEXT up"));
        // The services that host started are only torn down here, because @After destroys only the
        // accessibility service.
        host.stopAll();
    }

    /**
     * One music-type icon sits directly under the root and another is nested inside a card. Both
     * must be covered, and both covers must go once another app's window is above the launcher.
     */
    @Test
    public void yandexIconCoversEachVisibleLauncherMusicIconUntilAnotherAppCoversTheLauncher() {
        shadowOf(launcher).addChild(node(LAUNCHER, LAUNCHER + ":id/iv_music_type", 100, 500, 196, 596));
        AccessibilityNodeInfo card = node(LAUNCHER, null, 600, 400, 900, 700);
        shadowOf(card).addChild(node(LAUNCHER, LAUNCHER + ":id/iv_pas_card_music_type", 620, 420, 700, 500));
        shadowOf(launcher).addChild(card);
        connect(launcher);

        // Views come back in window-manager order, so index 0 is the cover for the top-level
        // iv_music_type node.
        List<ImageView> icons = viewsOf(ImageView.class);
        assertEquals(2, icons.size());
        assertSame(yandexIcon, icons.get(0).getDrawable());
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) icons.get(0).getLayoutParams();
        // The cover takes the node's screen bounds. Rect(100,500,196,596) becomes x=100, y=500,
        // width=96, height=96, and rebuilding the Rect from those values gives back the original.
        assertEquals(new Rect(100, 500, 196, 596), new Rect(params.x, params.y,
                params.x + params.width, params.y + params.height));

        AccessibilityNodeInfo other = node("com.example.other", null, 0, 0, 1920, 720);
        // The other window has layer 2 and the launcher layer 1, so the other window is on top,
        // and it is also made the active root.
        shadowOf(service).setWindows(List.of(window(launcher, 1), window(other, 2)));
        shadowOf(service).setRootInActiveWindow(other);
        service.onAccessibilityEvent(AccessibilityEvent.obtain());
        // The event alone does not remove the covers; 200 ms of idling lets any delayed work
        // posted by the event run before the check.
        idle(200);
        assertTrue(viewsOf(ImageView.class).isEmpty());
    }

    @Test
    public void mapCardCoversTheLauncherMapUntilTheRouteCardIsSwitchedOff() {
        // Fine location permission is granted and the NAVIGATOR main activity is registered with a
        // launcher intent filter. Without the filter there would be no launch target for the
        // card's click to resolve to.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ComponentName navigator = new ComponentName(NAVIGATOR, NAVIGATOR + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navigator);
        IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navigator, launch);
        // The surface_map node spans 0,0 to 1200,720, and the card must take exactly that size.
        shadowOf(launcher).addChild(node(LAUNCHER, LAUNCHER + ":id/surface_map", 0, 0, 1200, 720));
        connect(launcher);

        ViewGroup card = mapCard();
        assertNotNull(card);
        assertTrue(card.getClipToOutline());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) card.getLayoutParams();
        assertEquals(1200, params.width);
        assertEquals(720, params.height);
        // The card's children are expected in a fixed order: 0 is the MapView, 1 draws the text
        // chrome and 2 receives touches.
        MapView mapView = (MapView) card.getChildAt(0);
        Map map = mapView.getMapWindow().getMap();
        assertTrue(MapKitFactory.getInstance().createTrafficLayer(mapView.getMapWindow())
                .isTrafficVisible());
        assertTrue(MapKitFactory.getInstance().createUserLocationLayer(mapView.getMapWindow())
                .isVisible());
        assertFalse(map.isNightModeEnabled());
        // Adding the night qualifier and then calling onConfigurationChanged is how the test makes
        // the map switch to night mode.
        RuntimeEnvironment.setQualifiers("+night");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        idle(10);
        assertTrue(map.isNightModeEnabled());

        // A fix at 59.93, 30.31 with a bearing of 45 degrees must move the camera target to that
        // latitude and set its azimuth to 45.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.93);
        fix.setLongitude(30.31);
        fix.setBearing(45f);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle(10);
        CameraPosition camera = map.getCameraPosition();
        assertEquals(59.93, camera.getTarget().getLatitude(), 1e-9);
        assertEquals(45f, camera.getAzimuth(), 0f);

        View touch = card.getChildAt(2);
        // A click on the touch layer launches the NAVIGATOR activity through its launcher intent.
        touch.performClick();
        assertEquals(navigator, shadowOf(app).getNextStartedActivity().getComponent());
        // A drag from (800,300) to (500,310) over 50 ms, 300 px to the left, must be forwarded as
        // exactly one dispatched gesture.
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 800, 300, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 500, 310, 0));
        idle(200);
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());

        // Sending the control broadcast with the route-card extra set to false removes the whole
        // card window, so mapCard() then finds nothing.
        app.sendBroadcast(new Intent(BridgeControlReceiver.ACTION_SET_LAUNCHER_ROUTE_CARD)
                .putExtra(BridgeControlReceiver.EXTRA_LAUNCHER_ROUTE_CARD, false));
        idle(10);
        assertNull(mapCard());
    }

    /**
     * Sends one route broadcast and one maneuver broadcast, then checks the polyline, the camera,
     * the drawn chrome text and the cached points, and finally checks that a clear message empties
     * all of them.
     */
    @Test
    public void navigatorRouteIsDrawnWithItsManeuverAndProgressUntilCleared() {
        shadowOf(launcher).addChild(node(LAUNCHER, LAUNCHER + ":id/surface_map", 0, 0, 1200, 720));
        connect(launcher);
        // The route has three points, 12 400 m and 1 500 s to the finish, and a heading of 90. The
        // camera must follow with target latitude 55.75, azimuth 90 and zoom 16.
        app.sendBroadcast(new Intent("Y.nav.map").putExtra("type", "route")
                .putExtra("points", ROUTE).putExtra("routeId", "r1")
                .putExtra("distanceToFinish", 12_400.0).putExtra("timeToFinish", 1_500.0)
                .putExtra("routeLat", 55.75).putExtra("routeLon", 37.61)
                .putExtra("routeHeading", 90.0));
        app.sendBroadcast(new Intent("Y.maneuver.guide").putExtra("resourceId", "turn_left")
                .putExtra("nextRoadName", "Tverskaya").putExtra("distance", "300")
                .putExtra("unit", "м").putExtra("speedlimit", "60 km/h"));
        idle(10);

        ViewGroup card = mapCard();
        Map map = ((MapView) card.getChildAt(0)).getMapWindow().getMap();
        List<PolylineMapObject> route = map.getMapObjects().getPolylines();
        assertEquals(1, route.size());
        assertEquals(3, route.get(0).getGeometry().getPoints().size());
        // No traffic labels are sent, so each of the two segments gets the UNKNOWN stroke class.
        assertEquals(List.of(TrafficRouteSegments.UNKNOWN, TrafficRouteSegments.UNKNOWN),
                route.get(0).getStrokeColors());
        assertEquals(Color.rgb(0x30, 0xbe, 0x5c),
                route.get(0).getPaletteColor(TrafficRouteSegments.FREE));
        assertEquals(55.75, map.getCameraPosition().getTarget().getLatitude(), 1e-9);
        assertEquals(90f, map.getCameraPosition().getAzimuth(), 0f);
        assertEquals(16f, map.getCameraPosition().getZoom(), 0f);
        List<String> chrome = textsDrawnBy(card.getChildAt(1));
        // The maneuver distance and unit are joined with one space, giving "300" plus "м".
        assertTrue(chrome.contains("300 м"));
        assertTrue(chrome.contains("Tverskaya"));
        // 12 400 m shows as 12 km and 1 500 s shows as 25 min, separated by three spaces.
        assertTrue(chrome.contains("12 км   25 мин"));
        // Only the number is drawn from "60 km/h".
        assertTrue(chrome.contains("60"));
        assertEquals(ROUTE, BridgePreferences.getCachedRoutePoints(app));

        app.sendBroadcast(new Intent("Y.nav.map").putExtra("type", "route")
                .putExtra("clear", true));
        idle(10);
        assertTrue(map.getMapObjects().getPolylines().isEmpty());
        assertTrue(textsDrawnBy(card.getChildAt(1)).isEmpty());
        assertEquals("", BridgePreferences.getCachedRoutePoints(app));
    }

    /**
     * The live route vanishes after 16 s with no messages, but its points stay cached. A new
     * service restores the geometry from that cache on the next position message.
     */
    @Test
    public void silenceExpiresTheLiveRouteAndAReconnectRestoresItsGeometry() {
        shadowOf(launcher).addChild(node(LAUNCHER, LAUNCHER + ":id/surface_map", 0, 0, 1200, 720));
        connect(launcher);
        app.sendBroadcast(new Intent("Y.nav.map").putExtra("type", "route")
                .putExtra("points", ROUTE).putExtra("distanceToFinish", 900.0));
        idle(10);
        Map map = ((MapView) mapCard().getChildAt(0)).getMapWindow().getMap();
        assertEquals(1, map.getMapObjects().getPolylines().size());

        // 16 000 ms is past the 15 000 ms silence limit that RouteRulesTest pins for
        // isLiveStateExpired.
        idle(16_000);
        assertTrue(map.getMapObjects().getPolylines().isEmpty());
        assertEquals(ROUTE, BridgePreferences.getCachedRoutePoints(app));

        // Only about 16 s have passed since the points were cached, which is inside the 30 000 ms
        // window that RouteRulesTest pins for canRestore.
        connection.destroy();
        connection = Robolectric.buildService(YandexIconAccessibilityService.class).create();
        service = connection.get();
        connect(launcher);
        app.sendBroadcast(new Intent("Y.nav.map").putExtra("type", "position")
                .putExtra("lat", 55.76).putExtra("lon", 37.62).putExtra("timeToFinish", 60.0));
        idle(10);
        // The map is read again because the new service built a new card and map.
        map = ((MapView) mapCard().getChildAt(0)).getMapWindow().getMap();
        assertEquals(1, map.getMapObjects().getPolylines().size());
        assertEquals(55.76, map.getCameraPosition().getTarget().getLatitude(), 1e-9);
    }

    @Test
    public void cornerControlsOverNavigatorPerformBackAndHome() {
        // The preference is set before connecting, so the controls appear on the first scan of the
        // NAVIGATOR window.
        BridgePreferences.setNavigatorCornerControlsEnabled(app, true);
        AccessibilityNodeInfo navigator = node(NAVIGATOR, null, 0, 0, 1920, 720);
        connect(navigator);

        List<TextView> controls = viewsOf(TextView.class);
        assertEquals(2, controls.size());
        // The first control performs BACK and the second HOME, recorded in that order.
        controls.get(0).performClick();
        controls.get(1).performClick();
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK,
                AccessibilityService.GLOBAL_ACTION_HOME),
                shadowOf(service).getGlobalActionsPerformed());

        // The control broadcast, sent without an extra, removes both controls.
        app.sendBroadcast(new Intent(BridgeControlReceiver.ACTION_SET_NAVIGATOR_CORNER_CONTROLS));
        idle(10);
        assertTrue(viewsOf(TextView.class).isEmpty());
    }

    @Test
    public void aStoredLegacyNavigatorWidgetIsDeletedAndForgotten() {
        // commit() writes synchronously, so the stored id is already in place when connect() runs.
        app.getSharedPreferences("navigator_widget_host", Context.MODE_PRIVATE).edit()
                .putInt("app_widget_id", 42).commit();
        connect(launcher);
        assertFalse(app.getSharedPreferences("navigator_widget_host", Context.MODE_PRIVATE)
                .contains("app_widget_id"));
    }

    /**
     * Installs a single window at layer 1 whose root is also the active root, then connects. The
     * 10 ms of idling runs work that onServiceConnected posted.
     */
    private void connect(AccessibilityNodeInfo root) {
        shadowOf(service).setWindows(List.of(window(root, 1)));
        shadowOf(service).setRootInActiveWindow(root);
        service.onServiceConnected();
        idle(10);
    }

    /**
     * Takes the first window view that is a ViewGroup holding a MapView at index 0. It returns
     * null when there is none, which is how card removal is asserted.
     */
    private ViewGroup mapCard() {
        for (View view : windowViews()) {
            if (view instanceof ViewGroup group && group.getChildAt(0) instanceof MapView) {
                return group;
            }
        }
        return null;
    }

    private <T extends View> List<T> viewsOf(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View view : windowViews()) {
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
        }
        return found;
    }

    /**
     * Reads the views added through the service's own WindowManager from Robolectric's shadow,
     * which is where every overlay in these tests lives.
     */
    private List<View> windowViews() {
        ShadowWindowManagerImpl windows =
                Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    /**
     * Lays the view out at the map surface size of 1200x720 and draws it onto a Canvas that
     * records only the strings passed to drawText(String, float, float, Paint). Text drawn through
     * other overloads is not collected.
     */
    private static List<String> textsDrawnBy(View view) {
        List<String> texts = new ArrayList<>();
        view.layout(0, 0, 1200, 720);
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    private static AccessibilityNodeInfo node(String packageName, String viewId,
            int left, int top, int right, int bottom) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(packageName);
        node.setViewIdResourceName(viewId);
        // Nodes are marked visible because the overlay covers only icons that are visible to the
        // user.
        node.setVisibleToUser(true);
        node.setBoundsInScreen(new Rect(left, top, right, bottom));
        return node;
    }

    /**
     * Builds an application window on the default display. A higher layer places the window above
     * lower ones.
     */
    private static AccessibilityWindowInfo window(AccessibilityNodeInfo root, int layer) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setRoot(root);
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setLayer(layer);
        shadowOf(window).setDisplayId(Display.DEFAULT_DISPLAY);
        return window;
    }

    /**
     * Advances the main looper clock by the given time and runs every task that falls due within
     * it, including delayed posts.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
