/*
 * Draws accessibility overlay windows over the stock Launcher: an app icon over each music-type
 * icon view, a MapKit map over the Launcher map card, and back and home buttons while the
 * Navigator app is the top window on the main display. Accessibility events go through
 * eventRefresh into refreshOverlays. That method finds the visible Launcher root, matches icon
 * overlays to the found bounds, then places or removes the map overlay. Navigator broadcasts
 * update the route, position, maneuver and progress fields, and applyNavigatorState pushes them to
 * the route chrome, the map camera and a MapKit route match whose jam segments colour the drawn
 * line. Stale match callbacks are dropped by comparing the generation, signature and attempt
 * serial they captured against the fields that cancelTrafficMatch advances. The handler, the
 * location listener and the receiver all run on the main thread, so this state is touched from one
 * thread.
 */
package ru.veldano.yandexmediabridge;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.appwidget.AppWidgetHost;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.directions.DirectionsFactory;
import com.yandex.mapkit.directions.driving.ConditionsListener;
import com.yandex.mapkit.directions.driving.DrivingOptions;
import com.yandex.mapkit.directions.driving.DrivingRoute;
import com.yandex.mapkit.directions.driving.DrivingRouter;
import com.yandex.mapkit.directions.driving.DrivingRouterType;
import com.yandex.mapkit.directions.driving.DrivingSession;
import com.yandex.mapkit.directions.driving.VehicleOptions;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.navigation.JamSegment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YandexIconAccessibilityService extends AccessibilityService {
    private static final String TAG = "VeldanoYandexIcon";
    private static final String LAUNCHER_PACKAGE = "com.neusoft.launcher";
    /**
     * Each visible node under these ids with a non-empty box gets one icon overlay, and nodes with
     * the same screen bounds share one overlay.
     */
    private static final String[] MUSIC_ICON_VIEW_IDS = {
        LAUNCHER_PACKAGE + ":id/iv_music_type",
        LAUNCHER_PACKAGE + ":id/iv_pas_card_music_type"
    };
    /**
     * Card-form map views. findVisibleMapBounds uses them only as a fallback, and findMapBounds
     * accepts them only when isFrontCard holds.
     */
    private static final String[] MAP_VIEW_IDS = {
        LAUNCHER_PACKAGE + ":id/surface_card_map",
        LAUNCHER_PACKAGE + ":id/iv_card_default_map"
    };
    /**
     * Full-size map surfaces, tried first. Their right edge is clipped where the stock card
     * recycler starts.
     */
    private static final String[] ACTIVE_MAP_VIEW_IDS = {
        LAUNCHER_PACKAGE + ":id/surface_map",
        LAUNCHER_PACKAGE + ":id/surface_map_texture",
        LAUNCHER_PACKAGE + ":id/iv_default_map"
    };
    private static final String STOCK_RECYCLER_ID = LAUNCHER_PACKAGE + ":id/recycler";
    /**
     * These three actions are the only ones guidanceReceiver registers for and dispatches on.
     */
    private static final String YANDEX_NAV_MAP_ACTION = "Y.nav.map";
    private static final String YANDEX_MANEUVER_ACTION = "Y.maneuver.guide";
    private static final String YANDEX_MANEUVER_VISIBILITY_ACTION = "Y.maneuver.vis";
    private static final String YANDEX_NAVIGATOR_PACKAGE = "ru.yandex.yandexnavi";
    private static final String LEGACY_WIDGET_PREFS = "navigator_widget_host";
    private static final String LEGACY_WIDGET_ID_KEY = "app_widget_id";
    /**
     * Host id given to AppWidgetHost when the stored legacy widget id is deleted; deleteHost acts
     * on this same id.
     */
    private static final int LEGACY_WIDGET_HOST_ID = 1163412805;
    /**
     * Both zooms act as floors: camera moves use Math.max with the current zoom, so a closer zoom
     * on the map is kept.
     */
    private static final float INITIAL_MAP_ZOOM = 15.0f;
    private static final float ROUTE_MAP_ZOOM = 16.0f;
    private static final float MAP_CORNER_RADIUS_DP = 24.0f;
    /**
     * With a base of 1500 ms, retries wait 1500 ms after attempt 1, 3000 ms after attempt 2, 30 s
     * after 3 and 120 s after 4; attempt 5 is the last one.
     */
    private static final int ROUTE_MATCH_MAX_ATTEMPTS = 5;
    private static final long ROUTE_MATCH_RETRY_BASE_MS = 1_500L;
    /**
     * These colours fill palette slots 1 to 3 in drawTrafficRoute, and ROUTE_UNKNOWN_COLOR fills
     * slot 0; the trafficClass values from TrafficRouteSegments index into these slots.
     */
    private static final int ROUTE_FREE_COLOR = Color.rgb(0x30, 0xbe, 0x5c);
    private static final int ROUTE_LIGHT_COLOR = Color.rgb(0xff, 0xc7, 0x26);
    private static final int ROUTE_HEAVY_COLOR = Color.rgb(0xe8, 0x49, 0x3d);
    private static final int ROUTE_UNKNOWN_COLOR = Color.rgb(0x62, 0x8b, 0xb8);
    private static final int ROUTE_OUTLINE_COLOR = Color.argb(220, 30, 30, 34);
    /**
     * Set in onServiceConnected and cleared in onUnbind or onDestroy only while it still points at
     * this service. The static hooks read it once into a local, so a clear in between cannot null
     * it mid-call. They then post to the main handler.
     */
    private static volatile YandexIconAccessibilityService instance;

    /**
     * Main-looper handler for all deferred work: refreshes, the watchdog, match retries,
     * traffic-condition callbacks and gesture timing. onDestroy drops everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in the same order as the matches list in refreshOverlays: the overlay at index i sits
     * over match i.
     */
    private final List<OverlayIcon> overlays = new ArrayList<>();
    /**
     * Each map view id has its ancestor chain logged once per service lifetime.
     */
    private final Set<String> loggedMapViewIds = new HashSet<>();
    private Drawable yandexIcon;
    private WindowManager windowManager;
    private MapOverlay mapOverlay;
    private OverlayNavigationButton backNavigationButton;
    private OverlayNavigationButton homeNavigationButton;
    private Object mapKitInstance;
    /**
     * True only after MapKit onStart succeeded. createMapOverlay refuses to build a map without
     * it, and onDestroy sends onStop only when it is set.
     */
    private boolean mapKitStarted;
    private LocationManager locationManager;
    private LocationListener vehicleLocationListener;
    private Location lastVehicleLocation;
    /**
     * Position, heading and time of the last camera move made by followVehicleLocation, passed to
     * LauncherMapFollowPolicy. The heading starts as NaN, meaning none. removeMapOverlay clears
     * the fix flag so a new map gets its first move.
     */
    private boolean hasLauncherCameraFix;
    private double lastLauncherCameraLatitude;
    private double lastLauncherCameraLongitude;
    private float lastLauncherCameraHeading = Float.NaN;
    private long lastLauncherCameraUpdateElapsedMs;
    private boolean guidanceReceiverRegistered;
    /**
     * Route geometry. It is either a cached candidate (navigatorRouteConfirmed false) or a live
     * route, and it is kept by expireNavigatorRoutePresentation but emptied by
     * clearNavigatorRouteState.
     */
    private final List<Point> navigatorRoutePoints = new ArrayList<>();
    private Point navigatorPosition;
    /**
     * Null means no valid heading was received, and the camera then keeps its current azimuth.
     */
    private Double navigatorHeading;
    private String navigatorManeuverResourceId = "";
    private String navigatorNextRoadName = "";
    private String navigatorSpeedLimit = "";
    /**
     * Distances are metres and the time is seconds; 0 is also the cleared value.
     */
    private int navigatorManeuverDistanceMeters = 0;
    private int navigatorRouteDistanceMeters = 0;
    private int navigatorRouteTimeSeconds = 0;
    /**
     * Set by the visibility broadcast and by any maneuver broadcast carrying a distance or unit.
     * The chrome shows the maneuver only while this holds and the route is active.
     */
    private boolean navigatorManeuverVisible = false;
    private boolean navigatorRouteConfirmed = false;
    private String navigatorRouteId = "";
    private DrivingRouter navigatorTrafficMatcher;
    private DrivingSession navigatorTrafficSession;
    private DrivingSession.DrivingRouteListener navigatorTrafficRouteListener;

    /**
     * Together these three fields form the token of the current traffic match. A request or
     * callback whose captured generation, signature or serial differs from these fields is stale
     * and is ignored.
     */
    private String navigatorTrafficSignature = "";
    private int navigatorTrafficGeneration = 0;
    private int navigatorTrafficAttemptSerial = 0;
    /**
     * The matched route whose conditions listener is attached; only one route has a listener at a
     * time.
     */
    private DrivingRoute matchedTrafficRoute;
    private ConditionsListener matchedTrafficConditionsListener;
    /**
     * elapsedRealtime of the last live route or position broadcast; 0 means no live update. The
     * watchdog measures freshness against it.
     */
    private long lastNavigatorUpdateElapsedMs;
    /**
     * Counters reported by diagnosticKeys; downCount counts only first presses, not auto-repeats.
     */
    private long mediaKeyDownCount;
    private long mediaKeyUpCount;
    private long lastMediaKeyElapsedMs;
    /**
     * The coalescer posts and removes refreshOverlays runs through the main handler.
     * onAccessibilityEvent calls request() and teardown calls cancel().
     */
    private final OverlayRefreshCoalescer eventRefresh =
            new OverlayRefreshCoalescer(new OverlayRefreshCoalescer.Queue() {
                @Override
                public void post(Runnable runnable, long delayMillis) {
                    handler.postDelayed(runnable, delayMillis);
                }

                @Override
                public void remove(Runnable runnable) {
                    handler.removeCallbacks(runnable);
                }
            }, this::refreshOverlays);
    /**
     * Runs every WATCHDOG_INTERVAL_MS once connected. When the policy reports the live state
     * expired, it drops the route presentation but keeps the geometry. It always refreshes the
     * overlays and reposts itself. Only removeCallbacksAndMessages in onDestroy ends the chain.
     */
    private final Runnable routeFreshnessWatchdog = new Runnable() {
        @Override
        public void run() {
            if (RouteFreshnessPolicy.isLiveStateExpired(
                    hasNavigatorRouteState(),
                    lastNavigatorUpdateElapsedMs,
                    SystemClock.elapsedRealtime())) {
                expireNavigatorRoutePresentation("route updates timed out");
            }
            refreshOverlays();
            handler.postDelayed(this, RouteFreshnessPolicy.WATCHDOG_INTERVAL_MS);
        }
    };
    /**
     * Routes each guidance action to its handler. The visibility extra defaults to false, so a
     * broadcast without it hides the maneuver; applyNavigatorState(false) then updates the chrome
     * and camera without redrawing the route line.
     */
    private final BroadcastReceiver guidanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (YANDEX_NAV_MAP_ACTION.equals(action)) {
                handleNavigatorMap(intent);
            } else if (YANDEX_MANEUVER_ACTION.equals(action)) {
                handleNavigatorManeuver(intent);
            } else if (YANDEX_MANEUVER_VISIBILITY_ACTION.equals(action)) {
                navigatorManeuverVisible = intent.getBooleanExtra("Visible", false);
                applyNavigatorState(false);
            }
        }
    };

    /**
     * Preference hooks may be called off the main thread, so each one posts refreshOverlays to the
     * service handler instead of calling it directly. Nothing happens while no service is
     * connected.
     */
    static void onRouteCardPreferenceChanged() {
        YandexIconAccessibilityService service = instance;
        if (service != null) {
            service.handler.post(service::refreshOverlays);
        }
    }

    /**
     * refreshNavigatorControls rereads this preference on the posted refresh, so the corner
     * buttons appear or go.
     */
    static void onNavigatorControlsPreferenceChanged() {
        YandexIconAccessibilityService service = instance;
        if (service != null) {
            service.handler.post(service::refreshOverlays);
        }
    }

    /**
     * findVisibleLauncherRoot reads the fullscreen preference again on the posted refresh.
     */
    static void onInstrumentFullscreenChanged() {
        YandexIconAccessibilityService service = instance;
        if (service != null) {
            service.handler.post(service::refreshOverlays);
        }
    }

    static boolean diagnosticConnected() {
        return instance != null;
    }

    /**
     * Reports whether key filtering was requested in the service flags and whether the granted
     * capabilities allow it, followed by the media key counters, one value per line.
     */
    static String diagnosticKeys() {
        YandexIconAccessibilityService service = instance;
        if (service == null) {
            return "media.key.observer=disconnected";
        }
        boolean filterRequested = false;
        boolean filterAvailable = false;
        AccessibilityServiceInfo info = service.getServiceInfo();
        if (info != null) {
            filterRequested
                    = (info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0;
            filterAvailable
                    = (info.getCapabilities()
                            & AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS) != 0;
        }
        return "media.key.filterRequested=" + filterRequested
                + "\nmedia.key.filterCapable=" + filterAvailable
                + "\nmedia.key.downCount=" + service.mediaKeyDownCount
                + " upCount=" + service.mediaKeyUpCount
                + " lastElapsedMs=" + service.lastMediaKeyElapsedMs;
    }

    /**
     * Only NEXT and PREVIOUS with DOWN or UP are counted and forwarded. Every DOWN, repeats
     * included, goes to BridgeService with its repeat count, but only repeat 0 increments
     * downCount. For a held key with downs at repeat 0, 1 and 2 followed by an up, downCount and
     * upCount each rise by 1 and observeDirectionalKey is called four times.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_MEDIA_NEXT
                && keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            return false;
        }
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            return false;
        }
        lastMediaKeyElapsedMs = SystemClock.elapsedRealtime();
        if (action == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                mediaKeyDownCount++;
            }
        } else {
            mediaKeyUpCount++;
        }
        BridgeService.observeDirectionalKey(
                keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ? "NEXT" : "PREVIOUS",
                action == KeyEvent.ACTION_DOWN,
                event.getRepeatCount(),
                event.isCanceled(),
                event.getDeviceId(),
                event.getDownTime());
        // Observe only; returning false leaves the event to the platform.
        return false;
    }

    /**
     * Forgets any directional key state held by BridgeService and releases the static instance
     * only if it still points here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        BridgeService.clearDirectionalKeys();
        if (instance == this) {
            instance = null;
        }
        MediaDiagnostics.note("media.key.observer=unbound");
        return super.onUnbind(intent);
    }

    /**
     * Location updates start before MapKit so that lastVehicleLocation can seed the first map
     * camera. MapKit starts before the first refresh because createMapOverlay needs mapKitStarted.
     * The cached route is restored first so that the first overlay is built with the candidate
     * geometry.
     */
    @Override
    protected void onServiceConnected() {
        MediaDiagnostics.note("accessibility.connected");
        super.onServiceConnected();
        BridgeService.clearDirectionalKeys();
        MediaDiagnostics.note("media.key.observer=requested_passthrough");
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // On failure yandexIcon stays null, and refreshOverlays then creates no icon overlays.
        try {
            yandexIcon = getPackageManager().getApplicationIcon("ru.yandex.music");
        } catch (Exception e) {
            Log.e(TAG, "Cannot load Yandex Music icon", e);
        }
        Log.i(TAG, "Yandex icon accessibility overlay connected");
        restoreFreshCachedRoute();
        removeLegacyNavigatorWidget();
        registerGuidanceReceiver();
        startVehicleLocationUpdates();
        initializeMapKit();
        refreshOverlays();
        // Removing the watchdog before posting keeps a single watchdog chain if the service
        // connects again.
        handler.removeCallbacks(routeFreshnessWatchdog);
        handler.postDelayed(routeFreshnessWatchdog, RouteFreshnessPolicy.WATCHDOG_INTERVAL_MS);
    }

    /**
     * The event contents are ignored; any event only schedules a full overlay refresh.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        eventRefresh.request();
    }

    /**
     * Night mode is derived from the resources' uiMode, so it is reapplied to the live map here
     * and not only on the next refresh.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handler.post(() -> {
            if (mapOverlay != null && mapOverlay.mapWindow != null) {
                mapOverlay.nightModeEnabled = applyAutomaticNightMode(
                        mapOverlay.mapWindow,
                        mapOverlay.mapWindowClass,
                        mapOverlay.nightModeEnabled);
            }
            refreshOverlays();
        });
    }

    /**
     * Only the overlay windows go. The receiver, the location updates and the watchdog keep
     * running, so the next watchdog refresh can rebuild them.
     */
    @Override
    public void onInterrupt() {
        MediaDiagnostics.note("accessibility.interrupted");
        eventRefresh.cancel();
        removeAllOverlays();
        removeMapOverlay();
        removeNavigatorControls();
    }

    /**
     * Queued handler work is cleared before the windows are removed, so no pending refresh, retry
     * or gesture restore touches them afterwards.
     */
    @Override
    public void onDestroy() {
        BridgeService.clearDirectionalKeys();
        MediaDiagnostics.note("accessibility.destroyed");
        eventRefresh.cancel();
        handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        removeAllOverlays();
        removeMapOverlay();
        removeNavigatorControls();
        unregisterGuidanceReceiver();
        stopVehicleLocationUpdates();
        if (mapKitStarted) {
            try {
                invokeNoArgs(mapKitInstance, "onStop");
            } catch (Exception ignored) {
            }
            mapKitStarted = false;
        }
        super.onDestroy();
    }

    /**
     * The navigator buttons are refreshed even when no Launcher is visible. Without a Launcher
     * root, every icon and map window is removed. Icon bounds are deduplicated by their flattened
     * string, so two ids that resolve to the same box give one overlay. When no icon matches, the
     * map overlay is still refreshed.
     */
    private void refreshOverlays() {
        refreshNavigatorControls();
        AccessibilityNodeInfo root = findVisibleLauncherRoot();
        if (root == null) {
            removeAllOverlays();
            removeMapOverlay();
            return;
        }
        List<Rect> matches = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        if (yandexIcon != null) {
            for (String viewId : MUSIC_ICON_VIEW_IDS) {
                List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(viewId);
                for (AccessibilityNodeInfo node : nodes) {
                    if (!node.isVisibleToUser()) {
                        continue;
                    }
                    Rect bounds = new Rect();
                    node.getBoundsInScreen(bounds);
                    if (bounds.width() <= 0 || bounds.height() <= 0) {
                        continue;
                    }
                    String key = bounds.flattenToString();
                    if (visited.add(key)) {
                        matches.add(bounds);
                    }
                }
            }
        }
        if (matches.isEmpty()) {
            removeAllOverlays();
            refreshMapOverlay(root);
            return;
        }

        // Trailing overlays are dropped or new ones appended until the counts agree, then each
        // overlay is moved to its match.
        while (overlays.size() > matches.size()) {
            removeOverlay(overlays.size() - 1);
        }
        while (overlays.size() < matches.size()) {
            overlays.add(createOverlay());
        }
        for (int i = 0; i < matches.size(); i++) {
            updateOverlay(overlays.get(i), matches.get(i));
        }
        refreshMapOverlay(root);
    }

    /**
     * Both buttons are created once and then left in place. They are removed when the preference
     * is off or the Navigator app is not the top application window.
     */
    private void refreshNavigatorControls() {
        if (!BridgePreferences.areNavigatorCornerControlsEnabled(this)
                || !isNavigatorVisibleOnMainDisplay()) {
            removeNavigatorControls();
            return;
        }
        if (backNavigationButton == null) {
            backNavigationButton = createNavigatorControl(
                    "\u2039", Gravity.START, GLOBAL_ACTION_BACK);
        }
        if (homeNavigationButton == null) {
            homeNavigationButton = createNavigatorControl(
                    "\u2302", Gravity.END, GLOBAL_ACTION_HOME);
        }
    }

    /**
     * Looks at application windows on the default display (filtered by display id only from API
     * 30) and keeps the package of the highest layer; with >= a tie goes to the later window. If
     * the enumeration throws, the windows seen so far still count. When no application window was
     * found, the active window root decides.
     */
    private boolean isNavigatorVisibleOnMainDisplay() {
        String topPackage = "";
        int topLayer = Integer.MIN_VALUE;
        try {
            for (AccessibilityWindowInfo window : getWindows()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && window.getDisplayId() != Display.DEFAULT_DISPLAY) {
                    continue;
                }
                if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) {
                    continue;
                }
                AccessibilityNodeInfo root = window.getRoot();
                if (root == null || !root.isVisibleToUser()) {
                    continue;
                }
                CharSequence packageName = root.getPackageName();
                if (packageName != null && window.getLayer() >= topLayer) {
                    topLayer = window.getLayer();
                    topPackage = packageName.toString();
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot locate Navigator accessibility window", e);
        }
        if (topLayer != Integer.MIN_VALUE) {
            return YANDEX_NAVIGATOR_PACKAGE.equals(topPackage);
        }
        AccessibilityNodeInfo fallbackRoot = getRootInActiveWindow();
        return fallbackRoot != null
                && fallbackRoot.getPackageName() != null
                && YANDEX_NAVIGATOR_PACKAGE.contentEquals(fallbackRoot.getPackageName());
    }

    /**
     * Sizes are in dp: a 54 dp square with a 6 dp inset, so density 2.0 gives 108 px and 12 px. A
     * tap and a long press both run the global action. The gravity edge sets which side x is
     * measured from.
     */
    private OverlayNavigationButton createNavigatorControl(
            String symbol, int gravity, int globalAction) {
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(54 * density);
        int margin = Math.round(6 * density);
        TextView view = new TextView(this);
        view.setText(symbol);
        view.setTextColor(Color.WHITE);
        view.setTextSize(30);
        view.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(118, 15, 17, 21));
        background.setCornerRadius(18 * density);
        background.setStroke(Math.max(1, Math.round(density)), Color.argb(145, 255, 255, 255));
        view.setBackground(background);
        view.setContentDescription(globalAction == GLOBAL_ACTION_BACK ? "Назад" : "Домой");
        view.setOnClickListener(v -> Log.i(TAG, "Navigator global action="
                + globalAction + " input=tap handled="
                + performNavigatorAction(globalAction)));
        view.setOnLongClickListener(v -> {
            Log.i(TAG, "Navigator global action=" + globalAction
                    + " input=hold handled=" + performNavigatorAction(globalAction));
            return true;
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                size,
                size,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity | Gravity.TOP;
        params.x = margin;
        params.y = margin;
        windowManager.addView(view, params);
        return new OverlayNavigationButton(view);
    }

    /**
     * When performGlobalAction fails, HOME falls back to starting the home activity, which needs
     * NEW_TASK from a service context. BACK has no fallback.
     */
    private boolean performNavigatorAction(int globalAction) {
        if (performGlobalAction(globalAction)) {
            return true;
        }
        if (globalAction != GLOBAL_ACTION_HOME) {
            return false;
        }
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(home);
            Log.i(TAG, "Navigator HOME fallback dispatched");
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Navigator HOME fallback failed", e);
            return false;
        }
    }

    /**
     * Each field is nulled even if removeView throws, so the next refresh creates fresh buttons.
     */
    private void removeNavigatorControls() {
        if (backNavigationButton != null) {
            try {
                windowManager.removeView(backNavigationButton.view);
            } catch (RuntimeException ignored) {
            }
            backNavigationButton = null;
        }
        if (homeNavigationButton != null) {
            try {
                windowManager.removeView(homeNavigationButton.view);
            } catch (RuntimeException ignored) {
            }
            homeNavigationButton = null;
        }
    }

    /**
     * Returns the Launcher root that should carry overlays, or null when another application
     * covers it. The windows pass keeps the highest Launcher layer and the highest non-Launcher
     * application layer. For example, on API 30+ a Launcher at layer 5 under an application at
     * layer 7 gives null. Below API 30 the Launcher window is returned regardless of layers.
     */
    private AccessibilityNodeInfo findVisibleLauncherRoot() {
        AccessibilityNodeInfo activeRoot = getRootInActiveWindow();
        if (isVisibleLauncherRoot(activeRoot)) {
            return activeRoot;
        }
        String activePackage = packageNameOf(activeRoot);
        boolean clusterFullscreen = BridgePreferences.isInstrumentClusterFullscreen(this);
        // Below API 30 a large Navigator root in the active window hides the Launcher.
        if (!clusterFullscreen
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && YANDEX_NAVIGATOR_PACKAGE.equals(activePackage)
                && isLargeApplicationRoot(activeRoot)) {
            return null;
        }

        AccessibilityNodeInfo bestLauncherRoot = null;
        int bestLauncherLayer = Integer.MIN_VALUE;
        int highestApplicationLayer = Integer.MIN_VALUE;
        boolean hasMainApplicationWindow = false;
        try {
            for (AccessibilityWindowInfo window : getWindows()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && window.getDisplayId() != Display.DEFAULT_DISPLAY) {
                    continue;
                }
                AccessibilityNodeInfo root = window.getRoot();
                if (root == null || !root.isVisibleToUser()) {
                    continue;
                }
                if (window.getType()
                        == AccessibilityWindowInfo.TYPE_APPLICATION) {
                    hasMainApplicationWindow = true;
                }
                if (isVisibleLauncherRoot(root)) {
                    if (window.getLayer() >= bestLauncherLayer) {
                        bestLauncherLayer = window.getLayer();
                        bestLauncherRoot = root;
                    }
                } else if (window.getType()
                        == AccessibilityWindowInfo.TYPE_APPLICATION) {
                    highestApplicationLayer = Math.max(
                            highestApplicationLayer, window.getLayer());
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot enumerate accessibility windows", e);
        }
        if (bestLauncherRoot != null) {
            // On API 30+ the Launcher is used only when no other application window lies above it.
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    || highestApplicationLayer <= bestLauncherLayer)
                    ? bestLauncherRoot : null;
        }
        // Another visible application window on the main display hides the Launcher.
        if (hasMainApplicationWindow) {
            return null;
        }
        return isVisibleLauncherRoot(activeRoot) ? activeRoot : null;
    }

    /**
     * A null node or a missing package gives "", which matches no package constant.
     */
    private static String packageNameOf(AccessibilityNodeInfo node) {
        return node != null && node.getPackageName() != null
                ? node.getPackageName().toString() : "";
    }

    /**
     * Raw pixel thresholds: at least 500 px wide and 300 px tall.
     */
    private static boolean isLargeApplicationRoot(AccessibilityNodeInfo node) {
        if (node == null) {
            return false;
        }
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        return bounds.width() >= 500 && bounds.height() >= 300;
    }

    private static boolean isVisibleLauncherRoot(AccessibilityNodeInfo root) {
        return root != null
            && root.isVisibleToUser()
            && root.getPackageName() != null
            && LAUNCHER_PACKAGE.contentEquals(root.getPackageName());
    }

    /**
     * The factory is reached by reflection, and the API key is set before initialize as MapKit
     * requires. Any failure leaves mapKitStarted false, so no map overlay is built during this
     * connection. A blank build key stops before anything is initialized.
     */
    private void initializeMapKit() {
        try {
            if (BuildConfig.MAPKIT_API_KEY.isEmpty()) {
                Log.e(TAG, "MapKit API key is missing");
                return;
            }
            Class<?> factory = Class.forName("com.yandex.mapkit.MapKitFactory");
            factory.getMethod("setApiKey", String.class).invoke(null, BuildConfig.MAPKIT_API_KEY);
            factory.getMethod("initialize", Context.class).invoke(null, this);
            mapKitInstance = factory.getMethod("getInstance").invoke(null);
            invokeNoArgs(mapKitInstance, "onStart");
            mapKitStarted = true;
            Log.i(TAG, "Yandex MapKit initialized for Launcher overlay");
        } catch (Exception e) {
            Log.e(TAG, "Cannot initialize Yandex MapKit overlay", e);
        }
    }

    /**
     * createMapOverlay returns null when MapKit is not started or the view cannot be built, and
     * the next refresh then tries again. A new overlay starts as a 1x1 window, and
     * updateMapOverlay gives it its real bounds right away.
     */
    private void refreshMapOverlay(AccessibilityNodeInfo root) {
        if (!RouteFreshnessPolicy.shouldShowLauncherMap(BridgePreferences.isLauncherRouteCardEnabled(this))) {
            removeMapOverlay();
            return;
        }

        Rect mapBounds = findVisibleMapBounds(root);
        if (mapBounds == null) {
            removeMapOverlay();
            return;
        }

        if (mapOverlay == null) {
            mapOverlay = createMapOverlay();
        }
        if (mapOverlay == null) {
            return;
        }
        updateMapOverlay(mapOverlay, mapBounds);

        // Keep the map theme in step with the system night mode.
        if (mapOverlay.mapWindow != null) {
            mapOverlay.nightModeEnabled = applyAutomaticNightMode(
                    mapOverlay.mapWindow,
                    mapOverlay.mapWindowClass,
                    mapOverlay.nightModeEnabled);
        }
    }

    /**
     * The recycler clips the active surface only when it starts right of the surface's left edge.
     * A surface spanning 0 to 1920 with a recycler at left 1200 becomes 0 to 1200, which is wider
     * than 120 and is returned. If clipping leaves less than 120 px, the front-card views are
     * tried instead.
     */
    private Rect findVisibleMapBounds(AccessibilityNodeInfo root) {
        Rect activeSurface = findMapBounds(root, ACTIVE_MAP_VIEW_IDS, false);
        if (activeSurface != null) {
            // Clip the active map surface where the stock card recycler begins.
            for (AccessibilityNodeInfo stockRecycler
                    : root.findAccessibilityNodeInfosByViewId(STOCK_RECYCLER_ID)) {
                Rect stockBounds = new Rect();
                stockRecycler.getBoundsInScreen(stockBounds);
                if (stockBounds.left > activeSurface.left) {
                    activeSurface.right = Math.min(activeSurface.right, stockBounds.left);
                }
            }
            if (activeSurface.width() >= 120) {
                return activeSurface;
            }
        }
        return findMapBounds(root, MAP_VIEW_IDS, true);
    }

    /**
     * Returns the largest visible node at least 120 px on each side. The hierarchy is logged
     * before the front-card filter, so rejected cards are logged too. Each result is a new Rect,
     * which findVisibleMapBounds changes in place.
     */
    private Rect findMapBounds(AccessibilityNodeInfo root, String[] viewIds,
            boolean requireFrontCard) {
        Rect best = null;
        for (String viewId : viewIds) {
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(viewId);
            for (AccessibilityNodeInfo node : nodes) {
                if (!node.isVisibleToUser()) {
                    continue;
                }
                Rect bounds = new Rect();
                node.getBoundsInScreen(bounds);
                if (bounds.width() < 120 || bounds.height() < 120) {
                    continue;
                }
                if (loggedMapViewIds.add(viewId)) {
                    logMapHierarchy(viewId, node);
                }
                if (requireFrontCard && !isFrontCard(node)) {
                    continue;
                }
                if (best == null
                        || bounds.width() * bounds.height() > best.width() * best.height()) {
                    best = bounds;
                }
            }
        }
        return best;
    }

    /**
     * Treats the map's grandparent as the card list and its parent as the card. The card counts as
     * front when its left edge is no more than 80 px right of the list's left edge: list left 100
     * and card left 150 passes, card left 400 does not.
     */
    private boolean isFrontCard(AccessibilityNodeInfo mapView) {
        AccessibilityNodeInfo flipper = mapView.getParent();
        AccessibilityNodeInfo recycler = flipper == null ? null : flipper.getParent();
        if (flipper == null || recycler == null) {
            return false;
        }
        Rect flipperBounds = new Rect();
        Rect recyclerBounds = new Rect();
        flipper.getBoundsInScreen(flipperBounds);
        recycler.getBoundsInScreen(recyclerBounds);
        return flipperBounds.left <= recyclerBounds.left + 80;
    }

    /**
     * Walks from the node up through at most eight levels, node included, and logs class, bounds
     * and visibility on one line.
     */
    private void logMapHierarchy(String sourceId, AccessibilityNodeInfo node) {
        StringBuilder builder = new StringBuilder("Map node hierarchy ").append(sourceId);
        AccessibilityNodeInfo current = node;
        for (int depth = 0; current != null && depth < 8; depth++) {
            Rect bounds = new Rect();
            current.getBoundsInScreen(bounds);
            builder.append(" | ")
                    .append(depth)
                    .append(':')
                    .append(current.getClassName())
                    .append(' ')
                    .append(bounds.toShortString())
                    .append(" visible=")
                    .append(current.isVisibleToUser());
            current = current.getParent();
        }
        Log.i(TAG, builder.toString());
    }

    private MapOverlay createMapOverlay() {
        if (!mapKitStarted) {
            return null;
        }
        return createMapKitOverlay();
    }

    /**
     * Any failure in the first block returns null before the container is added to the window
     * manager, so no window is left behind. A traffic layer failure is only logged and leaves
     * trafficLayer null. The state is applied to routeMap directly because mapOverlay is assigned
     * by the caller only after this returns.
     */
    private MapOverlay createMapKitOverlay() {
        FrameLayout container = createRoundedMapContainer();
        View mapView;
        Object mapWindow;
        MapObjectCollection routeObjects;
        Class<?> mapKitClass;
        Class<?> mapWindowClass;
        Boolean nightModeEnabled;
        boolean cameraInitialized;
        Object userLocationLayer;
        Object trafficLayer = null;
        try {
            Class<?> mapViewClass = Class.forName("com.yandex.mapkit.mapview.MapView");
            mapView = LayoutInflater.from(this)
                    .inflate(R.layout.yandex_map_overlay, container, false);
            // The map ignores gestures; the touch layer on top handles taps and swipes instead.
            mapViewClass.getMethod("setNoninteractive", boolean.class).invoke(mapView, true);
            invokeNoArgs(mapView, "onStart");

            mapWindow = invokeNoArgs(mapView, "getMapWindow");
            Map yandexMap = ((MapWindow) mapWindow).getMap();
            // Route polylines live in their own collection, so clearing them leaves the map's
            // other objects alone.
            routeObjects = yandexMap.getMapObjects().addCollection();
            mapKitClass = Class.forName("com.yandex.mapkit.MapKit");
            mapWindowClass = Class.forName("com.yandex.mapkit.map.MapWindow");
            // A null previous state forces the mode to be applied and read back.
            nightModeEnabled = applyAutomaticNightMode(mapWindow, mapWindowClass, null);
            Location startupLocation = lastVehicleLocation != null
                    ? lastVehicleLocation : getLastKnownLocation();
            cameraInitialized = moveMapCamera(
                    mapWindow, mapWindowClass, startupLocation, "initial GPS location");

            // The user location layer is configured by reflection: shown, heading mode on, auto
            // zoom off. A failing resetAnchor is only logged.
            userLocationLayer = mapKitClass
                    .getMethod("createUserLocationLayer", mapWindowClass)
                    .invoke(mapKitInstance, mapWindow);
            userLocationLayer.getClass().getMethod("setVisible", boolean.class)
                    .invoke(userLocationLayer, true);
            userLocationLayer.getClass().getMethod("setHeadingModeActive", boolean.class)
                    .invoke(userLocationLayer, true);
            userLocationLayer.getClass().getMethod("setAutoZoomEnabled", boolean.class)
                    .invoke(userLocationLayer, false);
            try {
                userLocationLayer.getClass().getMethod("resetAnchor").invoke(userLocationLayer);
            } catch (Exception e) {
                Log.w(TAG, "Cannot reset MapKit user-location anchor", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot create reflective MapKit view", e);
            return null;
        }

        try {
            trafficLayer = mapKitClass.getMethod("createTrafficLayer", mapWindowClass)
                    .invoke(mapKitInstance, mapWindow);
            Class<?> trafficLayerClass = Class.forName("com.yandex.mapkit.traffic.TrafficLayer");
            trafficLayerClass.getMethod("setTrafficVisible", boolean.class).invoke(trafficLayer, true);
            Log.i(TAG, "Yandex traffic layer enabled=" + trafficLayerClass
                .getMethod("isTrafficVisible")
                .invoke(trafficLayer));
        } catch (Exception e) {
            Log.w(TAG, "Cannot enable Yandex traffic layer", e);
        }

        // Order sets stacking: map, then route chrome, then the touch layer last so it receives
        // all touches.
        container.addView(mapView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LauncherRouteChromeView routeChrome = new LauncherRouteChromeView(this);
        container.addView(routeChrome, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        addMapTouchLayer(container);
        WindowManager.LayoutParams params = createMapWindowParams();
        windowManager.addView(container, params);
        Log.i(TAG, "Active Navigator route card created without AppWidget");
        MapOverlay routeMap = new MapOverlay(container, mapView, mapWindow, mapWindowClass,
                userLocationLayer, trafficLayer, routeObjects, routeChrome, params,
                cameraInitialized, nightModeEnabled);
        ensureTrafficMatcher();
        applyNavigatorState(routeMap, true);
        return routeMap;
    }

    /**
     * Uses a COMBINED driving router. If creation throws, the field stays null,
     * requestTrafficMatch then returns at once, and each route replacement tries again.
     */
    private void ensureTrafficMatcher() {
        if (navigatorTrafficMatcher != null) {
            return;
        }
        try {
            navigatorTrafficMatcher = DirectionsFactory.getInstance()
                    .createDrivingRouter(DrivingRouterType.COMBINED);
            Log.i(TAG, "Launcher route traffic matcher initialized");
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot initialize Launcher route traffic matcher", e);
        }
    }

    /**
     * Guarded by the flag so the receiver is registered at most once. From API 33 the exported
     * flag is passed so broadcasts sent by other apps are delivered.
     */
    private void registerGuidanceReceiver() {
        if (guidanceReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(YANDEX_NAV_MAP_ACTION);
        filter.addAction(YANDEX_MANEUVER_ACTION);
        filter.addAction(YANDEX_MANEUVER_VISIBILITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                    guidanceReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(guidanceReceiver, filter);
        }
        guidanceReceiverRegistered = true;
        Log.i(TAG, "Navigator route receiver registered");
    }

    /**
     * Deletes the AppWidget id left by the former Navigator widget host, if one was stored.
     */
    private void removeLegacyNavigatorWidget() {
        SharedPreferences preferences = getSharedPreferences(LEGACY_WIDGET_PREFS, MODE_PRIVATE);
        // 0 is read as no stored widget id.
        int widgetId = preferences.getInt(LEGACY_WIDGET_ID_KEY, 0);
        if (widgetId == 0) {
            return;
        }
        try {
            AppWidgetHost host = new AppWidgetHost(this, LEGACY_WIDGET_HOST_ID);
            host.deleteAppWidgetId(widgetId);
            host.deleteHost();
            Log.i(TAG, "Removed legacy Navigator AppWidget id=" + widgetId);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot remove legacy Navigator AppWidget id=" + widgetId, e);
        } finally {
            getSharedPreferences(LEGACY_WIDGET_PREFS, MODE_PRIVATE)
                    .edit().remove(LEGACY_WIDGET_ID_KEY).apply();
        }
    }

    private void unregisterGuidanceReceiver() {
        if (!guidanceReceiverRegistered) {
            return;
        }
        try {
            unregisterReceiver(guidanceReceiver);
        } catch (RuntimeException ignored) {
        }
        guidanceReceiverRegistered = false;
    }

    /**
     * A route snapshot with fewer than two valid points clears all route state. wasActive is read
     * before any field changes, so presentNavigatorState can tell when the route turns active.
     * Route snapshots read routeLat, routeLon and routeHeading, while position updates read lat,
     * lon and heading. A position without route evidence clears state only if some exists. With
     * evidence, it confirms the route only when at least two points are held, for example a
     * restored cached candidate.
     */
    private void handleNavigatorMap(Intent intent) {
        String type = intent.getStringExtra("type");
        if ("route".equals(type)) {
            if (intent.getBooleanExtra("clear", false)) {
                clearNavigatorRouteState("Navigator route cleared");
                return;
            }
            String rawPoints = intent.getStringExtra("points");
            List<Point> points = parseNavigatorPoints(rawPoints);
            if (points.size() < 2) {
                clearNavigatorRouteState("Navigator sent an invalid route snapshot");
                return;
            }
            boolean wasActive = isNavigatorRouteActive();
            navigatorRoutePoints.clear();
            navigatorRoutePoints.addAll(points);
            navigatorRouteId = safeString(intent, "routeId");
            navigatorRouteConfirmed = true;
            lastNavigatorUpdateElapsedMs = SystemClock.elapsedRealtime();
            BridgePreferences.setCachedRoutePoints(this, rawPoints);
            updateRouteProgress(intent);
            updateNavigatorPosition(intent, "routeLat", "routeLon", "routeHeading");
            presentNavigatorState(true, wasActive);
            Log.i(TAG, "Navigator active route received points=" + points.size());
            return;
        }
        if ("position".equals(type)) {
            if (!hasActiveRouteEvidence(intent)) {
                if (hasNavigatorRouteState()) {
                    clearNavigatorRouteState("Navigator position confirms no active route");
                }
                return;
            }
            boolean wasActive = isNavigatorRouteActive();
            navigatorRouteConfirmed = navigatorRoutePoints.size() >= 2;
            lastNavigatorUpdateElapsedMs = SystemClock.elapsedRealtime();
            BridgePreferences.touchCachedRoute(this);
            updateRouteProgress(intent);
            updateNavigatorPosition(intent, "lat", "lon", "heading");
            presentNavigatorState(false, wasActive);
        }
    }

    /**
     * A restored route gets the current elapsed time, so the watchdog allows a full freshness
     * period before expiring it. Cache age is measured on the wall clock because elapsedRealtime
     * values do not carry across restarts.
     */
    private void restoreFreshCachedRoute() {
        navigatorRoutePoints.clear();
        String rawPoints = BridgePreferences.getCachedRoutePoints(this);
        long updatedAtMillis = BridgePreferences.getCachedRouteUpdatedAt(this);
        List<Point> cachedPoints = parseNavigatorPoints(rawPoints);
        if (!RouteFreshnessPolicy.canRestore(
                rawPoints, updatedAtMillis, System.currentTimeMillis())
                || cachedPoints.size() < 2) {
            BridgePreferences.setCachedRoutePoints(this, "");
            navigatorRouteConfirmed = false;
            lastNavigatorUpdateElapsedMs = 0L;
            Log.i(TAG, "Discarded stale Navigator route cache");
            return;
        }
        // The cached geometry stays unconfirmed until Navigator reports the route live.
        navigatorRoutePoints.addAll(cachedPoints);
        navigatorRouteConfirmed = false;
        lastNavigatorUpdateElapsedMs = SystemClock.elapsedRealtime();
        Log.i(TAG, "Restored Navigator route candidate; awaiting live confirmation");
    }

    /**
     * True when any route field is set, including a shown maneuver without geometry.
     */
    private boolean hasNavigatorRouteState() {
        return !navigatorRoutePoints.isEmpty()
                || navigatorRouteDistanceMeters > 0
                || navigatorRouteTimeSeconds > 0
                || navigatorManeuverVisible;
    }

    private boolean isNavigatorRouteActive() {
        return RouteFreshnessPolicy.shouldShowRouteDecorations(
                BridgePreferences.isLauncherRouteCardEnabled(this),
                navigatorRouteConfirmed,
                navigatorRoutePoints.size(),
                lastNavigatorUpdateElapsedMs,
                SystemClock.elapsedRealtime());
    }

    /**
     * A position counts only when both routeLat and routeLon are present.
     */
    private static boolean hasActiveRouteEvidence(Intent intent) {
        boolean hasPosition = intent.hasExtra("routeLat") && intent.hasExtra("routeLon");
        boolean hasDistance = intent.hasExtra("distanceToFinish");
        boolean hasTime = intent.hasExtra("timeToFinish");
        boolean hasHeading = intent.hasExtra("routeHeading");
        return RouteFreshnessPolicy.hasActiveRouteEvidence(
                hasPosition, hasDistance, hasTime, hasHeading);
    }

    /**
     * Resets everything, including route id and the cached points.
     * expireNavigatorRoutePresentation, by contrast, keeps the points, the id and the cache.
     */
    private void clearNavigatorRouteState(String reason) {
        navigatorRoutePoints.clear();
        navigatorPosition = null;
        navigatorHeading = null;
        navigatorManeuverResourceId = "";
        navigatorNextRoadName = "";
        navigatorSpeedLimit = "";
        navigatorManeuverDistanceMeters = 0;
        navigatorRouteDistanceMeters = 0;
        navigatorRouteTimeSeconds = 0;
        navigatorManeuverVisible = false;
        navigatorRouteConfirmed = false;
        navigatorRouteId = "";
        lastNavigatorUpdateElapsedMs = 0L;
        cancelTrafficMatch();
        BridgePreferences.setCachedRoutePoints(this, "");
        presentClearedNavigatorState();
        Log.i(TAG, reason);
    }

    /**
     * Removes the live guidance presentation but keeps the route geometry as a candidate, so a
     * later live Navigator position for the same route can confirm it again.
     */
    private void expireNavigatorRoutePresentation(String reason) {
        navigatorPosition = null;
        navigatorHeading = null;
        navigatorManeuverResourceId = "";
        navigatorNextRoadName = "";
        navigatorSpeedLimit = "";
        navigatorManeuverDistanceMeters = 0;
        navigatorRouteDistanceMeters = 0;
        navigatorRouteTimeSeconds = 0;
        navigatorManeuverVisible = false;
        navigatorRouteConfirmed = false;
        lastNavigatorUpdateElapsedMs = 0L;
        cancelTrafficMatch();
        presentClearedNavigatorState();
        Log.i(TAG, reason + "; cached geometry retained for live re-confirmation");
    }

    /**
     * If refreshMapOverlay has just built a new map, creation already applied the state, so it is
     * not applied a second time. Otherwise the state is applied with replaceRoute, and because the
     * route is inactive this clears the drawn route.
     */
    private void presentClearedNavigatorState() {
        AccessibilityNodeInfo root = findVisibleLauncherRoot();
        if (root != null) {
            boolean hadNoMapOverlay = mapOverlay == null;
            refreshMapOverlay(root);
            if (hadNoMapOverlay && mapOverlay != null) {
                return;
            }
        }
        applyNavigatorState(true);
    }

    /**
     * Same early return when a new map overlay was just built. The route line is redrawn when the
     * geometry changed or the route has just turned active. For example, a position that confirms
     * a cached candidate has wasActive false and active true, so the line is drawn.
     */
    private void presentNavigatorState(boolean routeChanged, boolean wasActive) {
        boolean active = isNavigatorRouteActive();
        if (mapOverlay == null) {
            AccessibilityNodeInfo root = findVisibleLauncherRoot();
            if (root != null) {
                refreshMapOverlay(root);
                if (mapOverlay != null) {
                    return;
                }
            }
        }
        applyNavigatorState(routeChanged || (active && !wasActive));
    }

    /**
     * Absent extras keep old values. Present ones are rounded and clamped at zero: 1234.6 gives
     * 1235 and -5 gives 0.
     */
    private void updateRouteProgress(Intent intent) {
        if (intent.hasExtra("distanceToFinish")) {
            navigatorRouteDistanceMeters = Math.max(0, (int) Math.round(
                    intent.getDoubleExtra("distanceToFinish", 0)));
        }
        if (intent.hasExtra("timeToFinish")) {
            navigatorRouteTimeSeconds = Math.max(0, (int) Math.round(
                    intent.getDoubleExtra("timeToFinish", 0)));
        }
    }

    /**
     * Invalid or non-finite values are dropped and the previous position or heading stays.
     */
    private void updateNavigatorPosition(
            Intent intent, String latKey, String lonKey, String headingKey) {
        if (intent.hasExtra(latKey) && intent.hasExtra(lonKey)) {
            double latitude = intent.getDoubleExtra(latKey, Double.NaN);
            double longitude = intent.getDoubleExtra(lonKey, Double.NaN);
            if (isValidPoint(latitude, longitude)) {
                navigatorPosition = new Point(latitude, longitude);
            }
        }
        if (intent.hasExtra(headingKey)) {
            double heading = intent.getDoubleExtra(headingKey, Double.NaN);
            if (Double.isFinite(heading)) {
                navigatorHeading = heading;
            }
        }
    }

    /**
     * Each extra updates only its own field. A distance or a unit alone still parses and marks the
     * maneuver visible. distanceleft has no unit extra, so kilometres are detected only from its
     * own text. Non-digits are stripped from the speed limit, so "60 km/h" becomes "60".
     */
    private void handleNavigatorManeuver(Intent intent) {
        if (intent.hasExtra("resourceId")) {
            navigatorManeuverResourceId = safeString(intent, "resourceId");
        }
        if (intent.hasExtra("nextRoadName")) {
            navigatorNextRoadName = safeString(intent, "nextRoadName");
        }
        if (intent.hasExtra("distance") || intent.hasExtra("unit")) {
            navigatorManeuverDistanceMeters = parseDistanceMeters(
                    safeString(intent, "distance"), safeString(intent, "unit"));
            navigatorManeuverVisible = true;
        }
        if (intent.hasExtra("distanceleft")) {
            navigatorRouteDistanceMeters = parseDistanceMeters(
                    safeString(intent, "distanceleft"), "");
        }
        if (intent.hasExtra("speedlimit")) {
            navigatorSpeedLimit = safeString(intent, "speedlimit").replaceAll("[^0-9]", "");
        }
        applyNavigatorState(false);
    }

    private void applyNavigatorState(boolean replaceRoute) {
        MapOverlay overlay = mapOverlay;
        if (overlay != null) {
            applyNavigatorState(overlay, replaceRoute);
        }
    }

    /**
     * Applies the current Navigator state to the given map overlay.
     */
    private void applyNavigatorState(MapOverlay overlay, boolean replaceRoute) {
        // Replacing the route first cancels any running match. It then draws the raw geometry in
        // the neutral colour and requests a match under a new generation. The camera follows the
        // Navigator position with a zoom floor of 16 while the route is active. Otherwise it
        // follows the vehicle GPS.
        boolean active = isNavigatorRouteActive();
        if (overlay.routeChrome != null) {
            overlay.routeChrome.update(navigatorManeuverResourceId, navigatorNextRoadName,
                    navigatorManeuverDistanceMeters, navigatorRouteDistanceMeters,
                    navigatorRouteTimeSeconds, navigatorSpeedLimit,
                    navigatorManeuverVisible && active);
        }
        if (overlay.routeObjects == null || overlay.mapWindow == null) {
            return;
        }
        try {
            Map map = ((MapWindow) overlay.mapWindow).getMap();
            if (replaceRoute) {
                cancelTrafficMatch();
                if (active && navigatorRoutePoints.size() >= 2) {
                    Polyline geometry = new Polyline(new ArrayList<>(navigatorRoutePoints));
                    String signature = routeSignature(navigatorRoutePoints, navigatorRouteId);
                    navigatorTrafficSignature = signature;
                    // cancelTrafficMatch has already advanced the generation, and this second
                    // increment gives the new request a value that no earlier callback holds.
                    int requestGeneration = ++navigatorTrafficGeneration;
                    drawTrafficRoute(overlay, geometry, null, "matching");
                    ensureTrafficMatcher();
                    requestTrafficMatch(
                            overlay, geometry, signature, requestGeneration, 1);
                } else {
                    overlay.routeObjects.clear();
                }
            }
            if (active && navigatorPosition != null) {
                CameraPosition current = map.getCameraPosition();
                Double heading = navigatorHeading;
                float azimuth = heading == null ? current.getAzimuth() : heading.floatValue();
                CameraPosition target = new CameraPosition(
                        navigatorPosition,
                        Math.max(ROUTE_MAP_ZOOM, current.getZoom()),
                        azimuth,
                        0.0f);
                map.move(target, new Animation(Animation.Type.SMOOTH, 0.3f), null);
                overlay.cameraInitialized = true;
            } else if (!active && lastVehicleLocation != null) {
                followVehicleLocation(lastVehicleLocation, "route inactive");
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot apply Navigator route state to Launcher map", e);
        }
    }

    private void requestTrafficMatch(MapOverlay overlay, Polyline geometry,
            String signature, int generation, int attempt) {
        // && binds tighter than ||, so the overlay clause rejects only when a different overlay is
        // current; a null mapOverlay during creation passes.
        if (navigatorTrafficMatcher == null || mapOverlay != null && mapOverlay != overlay
                || generation != navigatorTrafficGeneration
                || !signature.equals(navigatorTrafficSignature)) {
            return;
        }
        // Each attempt gets its own serial, so only callbacks for the newest attempt pass
        // isCurrentTrafficAttempt. A route without geometry, an error or a synchronous throw leads
        // to a retry. A throw clears the session fields only if no newer attempt has replaced
        // them.
        int attemptSerial = ++navigatorTrafficAttemptSerial;
        DrivingSession.DrivingRouteListener listener = new DrivingSession.DrivingRouteListener() {
            @Override
            public void onDrivingRoutes(List<DrivingRoute> routes) {
                if (!isCurrentTrafficAttempt(overlay, generation, signature, attemptSerial)) {
                    return;
                }
                navigatorTrafficSession = null;
                navigatorTrafficRouteListener = null;
                DrivingRoute route = routes == null || routes.isEmpty() ? null : routes.get(0);
                if (route == null || route.getGeometry() == null) {
                    Log.w(TAG, "Launcher route match returned no route attempt=" + attempt);
                    scheduleTrafficMatchRetry(overlay, geometry, signature, generation, attempt);
                    return;
                }
                attachTrafficConditions(overlay, route, signature, generation);
                drawTrafficRoute(overlay, route.getGeometry(), route.getJamSegments(), "matched");
            }

            @Override
            public void onDrivingRoutesError(com.yandex.runtime.Error error) {
                if (!isCurrentTrafficAttempt(overlay, generation, signature, attemptSerial)) {
                    return;
                }
                navigatorTrafficSession = null;
                navigatorTrafficRouteListener = null;
                Log.w(TAG, "Launcher route traffic match failed attempt=" + attempt + ": " + error);
                scheduleTrafficMatchRetry(overlay, geometry, signature, generation, attempt);
            }
        };
        navigatorTrafficRouteListener = listener;
        try {
            DrivingOptions options = new DrivingOptions()
                    .setRoutesCount(1);
            navigatorTrafficSession = navigatorTrafficMatcher.matchRoute(
                    geometry, options, new VehicleOptions(), listener);
            Log.i(TAG, "Launcher route matching requested points=" + geometry.getPoints().size()
                    + " signature=" + signature + " attempt=" + attempt);
        } catch (RuntimeException e) {
            if (attemptSerial == navigatorTrafficAttemptSerial) {
                navigatorTrafficSession = null;
                navigatorTrafficRouteListener = null;
            }
            Log.w(TAG, "Unable to request Launcher route traffic match attempt=" + attempt, e);
            scheduleTrafficMatchRetry(overlay, geometry, signature, generation, attempt);
        }
    }

    /**
     * The listener check makes one callback per attempt count: both callbacks and
     * cancelTrafficMatch null the listener field.
     */
    private boolean isCurrentTrafficAttempt(MapOverlay overlay, int generation,
            String signature, int attemptSerial) {
        return mapOverlay == overlay
                && isNavigatorRouteActive()
                && generation == navigatorTrafficGeneration
                && signature.equals(navigatorTrafficSignature)
                && attemptSerial == navigatorTrafficAttemptSerial
                && navigatorTrafficRouteListener != null;
    }

    /**
     * The token is checked again when the delay ends. The serial is not part of that check because
     * the next attempt takes a new one.
     */
    private void scheduleTrafficMatchRetry(MapOverlay overlay, Polyline geometry,
            String signature, int generation, int attempt) {
        if (attempt >= ROUTE_MATCH_MAX_ATTEMPTS) {
            Log.w(TAG, "Launcher route traffic match exhausted attempts=" + attempt
                    + "; neutral route retained");
            return;
        }
        long delayMs = routeMatchRetryDelayMs(attempt);
        handler.postDelayed(() -> {
            if (mapOverlay == overlay
                    && generation == navigatorTrafficGeneration
                    && signature.equals(navigatorTrafficSignature)
                    && isNavigatorRouteActive()) {
                requestTrafficMatch(overlay, geometry, signature, generation, attempt + 1);
            }
        }, delayMs);
    }

    /**
     * Detaching first keeps at most one conditions listener registered. Listener callbacks hop to
     * the main handler. Updated conditions redraw the line with fresh jam segments, and outdated
     * ones request an update while the route is still current. An update is also requested at once
     * if the conditions are already outdated on attach.
     */
    private void attachTrafficConditions(
            MapOverlay overlay, DrivingRoute route, String signature, int generation) {
        detachTrafficConditions();
        matchedTrafficRoute = route;
        matchedTrafficConditionsListener = new ConditionsListener() {
            @Override
            public void onConditionsUpdated() {
                handler.post(() -> {
                    if (mapOverlay == overlay
                            && generation == navigatorTrafficGeneration
                            && route == matchedTrafficRoute
                            && signature.equals(navigatorTrafficSignature)
                            && isNavigatorRouteActive()) {
                        drawTrafficRoute(overlay, route.getGeometry(),
                                route.getJamSegments(), "conditions-updated");
                    }
                });
            }

            @Override
            public void onConditionsOutdated() {
                handler.post(() -> {
                    if (mapOverlay == overlay
                            && generation == navigatorTrafficGeneration
                            && route == matchedTrafficRoute
                            && isNavigatorRouteActive()) {
                        try {
                            route.requestConditionsUpdate();
                        } catch (RuntimeException e) {
                            Log.w(TAG, "Unable to refresh Launcher route traffic", e);
                        }
                    }
                });
            }
        };
        route.addConditionsListener(matchedTrafficConditionsListener);
        if (route.isAreConditionsOutdated()) {
            route.requestConditionsUpdate();
        }
    }

    /**
     * Advancing the serial and generation and blanking the signature makes every pending callback,
     * retry and conditions update for earlier matches stale.
     */
    private void cancelTrafficMatch() {
        navigatorTrafficAttemptSerial++;
        navigatorTrafficGeneration++;
        navigatorTrafficSignature = "";
        if (navigatorTrafficSession != null) {
            navigatorTrafficSession.cancel();
            navigatorTrafficSession = null;
        }
        navigatorTrafficRouteListener = null;
        detachTrafficConditions();
    }

    private void detachTrafficConditions() {
        DrivingRoute route = matchedTrafficRoute;
        ConditionsListener listener = matchedTrafficConditionsListener;
        if (route != null && listener != null) {
            try {
                route.removeConditionsListener(listener);
            } catch (RuntimeException e) {
                Log.w(TAG, "Unable to detach Launcher route traffic listener", e);
            }
        }
        matchedTrafficRoute = null;
        matchedTrafficConditionsListener = null;
    }

    /**
     * The collection is cleared before the point count is checked, so a geometry with fewer than
     * two points leaves no route drawn. Missing jam types become UNKNOWN. There is one colour
     * index per segment, points minus one in all. With five points and runs 0 to 3 of class 1 and
     * 3 to 4 of class 3, the colours are 1, 1, 1, 3.
     */
    private void drawTrafficRoute(MapOverlay overlay, Polyline geometry,
            List<JamSegment> jamSegments, String source) {
        if (mapOverlay != null && mapOverlay != overlay || overlay.routeObjects == null
                || geometry == null || !isNavigatorRouteActive()) {
            return;
        }
        List<Point> points = geometry.getPoints();
        overlay.routeObjects.clear();
        if (points == null || points.size() < 2) {
            return;
        }
        List<String> jamTypeNames = null;
        if (jamSegments != null) {
            jamTypeNames = new ArrayList<>(jamSegments.size());
            for (JamSegment jamSegment : jamSegments) {
                jamTypeNames.add(jamSegment == null || jamSegment.getJamType() == null
                        ? "UNKNOWN" : jamSegment.getJamType().name());
            }
        }
        List<TrafficRouteSegments.Run> trafficRuns = TrafficRouteSegments.buildRuns(
                points.size(), jamTypeNames);
        PolylineMapObject routeObject = overlay.routeObjects.addPolyline(geometry);
        routeObject.setZIndex(21.0f);
        routeObject.setStrokeWidth(9.0f);
        routeObject.setOutlineColor(ROUTE_OUTLINE_COLOR);
        routeObject.setOutlineWidth(2.0f);
        routeObject.setPaletteColor(0, ROUTE_UNKNOWN_COLOR);
        routeObject.setPaletteColor(1, ROUTE_FREE_COLOR);
        routeObject.setPaletteColor(2, ROUTE_LIGHT_COLOR);
        routeObject.setPaletteColor(3, ROUTE_HEAVY_COLOR);
        List<Integer> strokeColors = new ArrayList<>(points.size() - 1);
        for (TrafficRouteSegments.Run run : trafficRuns) {
            for (int segment = run.firstPoint; segment < run.lastPoint; segment++) {
                strokeColors.add(run.trafficClass);
            }
        }
        routeObject.setStrokeColors(strokeColors);
        Log.i(TAG, "Launcher route rendered source=" + source
                + " points=" + points.size()
                + " jams=" + (jamSegments == null ? 0 : jamSegments.size())
                + " colourRuns=" + trafficRuns.size());
    }

    /**
     * Identifies a route by its id, its point count and an FNV-1a style hash of its coordinates.
     */
    private static String routeSignature(List<Point> points, String routeId) {
        // Uses the 64-bit FNV offset basis and prime, but mixes each coordinate's whole bit
        // pattern as one step rather than byte by byte. Route id r1 with 42 points gives r1:42
        // followed by the hex hash.
        long hash = 0xcbf29ce484222325L;
        for (Point point : points) {
            hash ^= Double.doubleToLongBits(point.getLatitude());
            hash *= 0x100000001b3L;
            hash ^= Double.doubleToLongBits(point.getLongitude());
            hash *= 0x100000001b3L;
        }
        return (routeId == null ? "" : routeId) + ':' + points.size()
                + ':' + Long.toHexString(hash);
    }

    /**
     * Linear for the first two attempts (1500 ms, 3000 ms), then fixed at 30 s after the third and
     * 120 s after any later one.
     */
    private static long routeMatchRetryDelayMs(int attempt) {
        if (attempt <= 2) {
            return ROUTE_MATCH_RETRY_BASE_MS * attempt;
        }
        return attempt == 3 ? 30_000L : 120_000L;
    }

    /**
     * Expects lat,lon pairs separated by semicolons. Malformed, unparsable or out-of-range pairs
     * are skipped silently: "55.7,37.6;bad;91,0" yields one point.
     */
    private static List<Point> parseNavigatorPoints(String rawPoints) {
        List<Point> points = new ArrayList<>();
        if (rawPoints == null || rawPoints.trim().isEmpty()) {
            return points;
        }
        for (String rawPoint : rawPoints.split(";")) {
            String[] pair = rawPoint.split(",");
            if (pair.length != 2) {
                continue;
            }
            try {
                double latitude = Double.parseDouble(pair[0]);
                double longitude = Double.parseDouble(pair[1]);
                if (isValidPoint(latitude, longitude)) {
                    points.add(new Point(latitude, longitude));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return points;
    }

    /**
     * Both ranges include their ends, so latitude 90 and longitude -180 are accepted.
     */
    private static boolean isValidPoint(double latitude, double longitude) {
        return Double.isFinite(latitude)
                && Double.isFinite(longitude)
                && latitude >= -90.0
                && latitude <= 90.0
                && longitude >= -180.0
                && longitude <= 180.0;
    }

    /**
     * Reads any extra type through the bundle and stringifies it, so an int 60 gives "60"; a
     * missing extra or bundle gives "".
     */
    private static String safeString(Intent intent, String key) {
        Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Takes the first number in the text, with a comma read as a decimal point, and scales by 1000
     * when either string mentions km. "1,2 км" gives 1200, "350" with unit "м" gives 350, and text
     * with no digits gives 0.
     */
    private static int parseDistanceMeters(String rawDistance, String rawUnit) {
        if (rawDistance == null) {
            return 0;
        }
        String distance = rawDistance.trim().toLowerCase(Locale.ROOT).replace(',', '.');
        String unit = rawUnit == null ? "" : rawUnit.trim().toLowerCase(Locale.ROOT);
        Matcher matcher = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)").matcher(distance);
        if (!matcher.find()) {
            return 0;
        }
        try {
            double value = Double.parseDouble(matcher.group(1));
            boolean kilometres = distance.contains("км")
                || distance.contains("km")
                || unit.contains("км")
                || unit.contains("km");
            return Math.max(0, (int) Math.round(kilometres ? value * 1_000.0 : value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * The clip outline is rebuilt from the current view size, so updateMapOverlay invalidates it
     * after each resize to keep the 24 dp corners.
     */
    private FrameLayout createRoundedMapContainer() {
        FrameLayout container = new FrameLayout(this);
        container.setClipToOutline(true);
        container.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                float density = getResources().getDisplayMetrics().density;
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        MAP_CORNER_RADIUS_DP * density);
            }
        });
        return container;
    }

    /**
     * MapTouchForwarder decides between tap and swipe and calls performClick for taps, which opens
     * the Navigator app.
     */
    private void addMapTouchLayer(FrameLayout container) {
        View touchLayer = new View(this);
        touchLayer.setOnClickListener(v -> launchYandexNavigator());
        touchLayer.setOnTouchListener(new MapTouchForwarder());
        container.addView(touchLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Starts 1x1 at the top-left and is sized by updateMapOverlay. Unlike icon overlays it stays
     * touchable, so it receives taps and swipes.
     */
    private WindowManager.LayoutParams createMapWindowParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                1,
                1,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    /**
     * Sets the map's night mode from the system UI mode. Returns the state the map reports, or
     * the previous state when it cannot be applied.
     */
    private Boolean applyAutomaticNightMode(
            Object mapWindow, Class<?> mapWindowClass, Boolean currentState) {
        int uiMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        // Any mode other than NIGHT_NO counts as night, including an undefined mode. An unchanged
        // state returns before any reflection, so repeated refreshes are cheap.
        boolean nightMode = uiMode != Configuration.UI_MODE_NIGHT_NO;
        if (currentState != null && currentState == nightMode) {
            return currentState;
        }
        try {
            Object yandexMap = mapWindowClass.getMethod("getMap").invoke(mapWindow);
            Class<?> mapClass = Class.forName("com.yandex.mapkit.map.Map");
            mapClass.getMethod("setNightModeEnabled", boolean.class).invoke(yandexMap, nightMode);
            boolean actualMode = (Boolean) mapClass.getMethod("isNightModeEnabled").invoke(yandexMap);
            Log.i(TAG, "Automatic map theme applied: systemMode=0x"
                    + Integer.toHexString(uiMode) + ", night=" + actualMode);
            return actualMode;
        } catch (Exception e) {
            Log.w(TAG, "Cannot apply automatic MapKit day/night mode", e);
            return currentState;
        }
    }

    /**
     * Prefers the last GPS fix and falls back to the passive provider. Without location permission
     * it returns null and the map starts without a camera move.
     */
    private Location getLastKnownLocation() {
        try {
            LocationManager manager = locationManager != null ? locationManager
                    : (LocationManager) getSystemService(LOCATION_SERVICE);
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps
                    : manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            Log.w(TAG, "Location permission unavailable for initial map camera", e);
            return null;
        }
    }

    /**
     * Moves without animation to zoom 15, flat tilt, and the fix's bearing or north. The return
     * value records whether the camera was placed.
     */
    private boolean moveMapCamera(Object mapWindow, Class<?> mapWindowClass,
            Location location, String reason) {
        if (location == null) {
            return false;
        }
        try {
            MapWindow yandexMapWindow = (MapWindow) mapWindow;
            float bearing = location.hasBearing() ? location.getBearing() : 0.0f;
            CameraPosition position = new CameraPosition(
                    new Point(location.getLatitude(), location.getLongitude()),
                    INITIAL_MAP_ZOOM,
                    bearing,
                    0.0f);
            yandexMapWindow.getMap().move(position);
            Log.i(TAG, "Map camera moved to " + reason + " at zoom=" + INITIAL_MAP_ZOOM);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot move MapKit camera to " + reason, e);
            return false;
        }
    }

    /**
     * Acts only while a map exists and no route is active. LauncherMapFollowPolicy throttles moves
     * against the last recorded fix. A missing bearing becomes NaN, which keeps the current
     * azimuth. The fix is recorded only after the move succeeds.
     */
    private void followVehicleLocation(Location location, String reason) {
        MapOverlay overlay = mapOverlay;
        if (location == null || overlay == null || overlay.mapWindow == null
                || isNavigatorRouteActive()) {
            return;
        }
        long nowElapsedMs = SystemClock.elapsedRealtime();
        float heading = location.hasBearing() ? location.getBearing() : Float.NaN;
        if (!LauncherMapFollowPolicy.shouldMove(hasLauncherCameraFix,
                lastLauncherCameraLatitude, lastLauncherCameraLongitude,
                lastLauncherCameraHeading, lastLauncherCameraUpdateElapsedMs,
                location.getLatitude(), location.getLongitude(), heading, nowElapsedMs)) {
            return;
        }
        try {
            MapWindow mapWindow = (MapWindow) overlay.mapWindow;
            CameraPosition current = mapWindow.getMap().getCameraPosition();
            float targetAzimuth = Float.isFinite(heading) ? heading : current.getAzimuth();
            CameraPosition position = new CameraPosition(
                    new Point(location.getLatitude(), location.getLongitude()),
                    Math.max(INITIAL_MAP_ZOOM, current.getZoom()),
                    targetAzimuth,
                    0.0f);
            mapWindow.getMap().move(
                    position,
                    new Animation(Animation.Type.SMOOTH, 0.35f),
                    null);
            overlay.cameraInitialized = true;
            hasLauncherCameraFix = true;
            lastLauncherCameraLatitude = location.getLatitude();
            lastLauncherCameraLongitude = location.getLongitude();
            lastLauncherCameraHeading = heading;
            lastLauncherCameraUpdateElapsedMs = nowElapsedMs;
            Log.d(TAG, "Launcher map followed vehicle from " + reason);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot follow vehicle on Launcher map", e);
        }
    }

    /**
     * GPS updates every 1 s or 0.5 m are delivered on the main looper, so the listener shares the
     * service's thread. Without permission or a GPS provider, only the initial last-known fix is
     * used.
     */
    private void startVehicleLocationUpdates() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        lastVehicleLocation = getLastKnownLocation();
        vehicleLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location == null) {
                    return;
                }
                lastVehicleLocation = location;
                followVehicleLocation(location, "live GPS fix");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1_000L,
                    0.5f,
                    vehicleLocationListener,
                    Looper.getMainLooper());
            Log.i(TAG, "Waiting for live GPS fix for map camera");
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Cannot subscribe to vehicle GPS updates", e);
        }
    }

    private void stopVehicleLocationUpdates() {
        if (locationManager == null || vehicleLocationListener == null) {
            return;
        }
        try {
            locationManager.removeUpdates(vehicleLocationListener);
        } catch (SecurityException ignored) {
        }
        vehicleLocationListener = null;
    }

    /**
     * Unchanged bounds return early, so repeated refreshes cost no window update or log line.
     */
    private void updateMapOverlay(MapOverlay overlay, Rect bounds) {
        WindowManager.LayoutParams params = overlay.params;
        if (params.x == bounds.left
                && params.y == bounds.top
                && params.width == bounds.width()
                && params.height == bounds.height()) {
            return;
        }
        params.x = bounds.left;
        params.y = bounds.top;
        params.width = bounds.width();
        params.height = bounds.height();
        windowManager.updateViewLayout(overlay.container, params);
        overlay.container.invalidateOutline();
        Log.i(TAG, "Yandex map over Launcher bounds=" + bounds.toShortString());
    }

    /**
     * The match is cancelled first so pending callbacks see a new generation. The camera fix is
     * reset so the next map overlay is placed on its first GPS fix.
     */
    private void removeMapOverlay() {
        if (mapOverlay == null) {
            return;
        }
        cancelTrafficMatch();
        try {
            invokeNoArgs(mapOverlay.mapView, "onStop");
            windowManager.removeView(mapOverlay.container);
        } catch (Exception ignored) {
        }
        mapOverlay = null;
        hasLauncherCameraFix = false;
    }

    /**
     * getMethod finds only public methods, including inherited ones.
     */
    private static Object invokeNoArgs(Object object, String methodName) throws Exception {
        Method method = object.getClass().getMethod(methodName);
        return method.invoke(object);
    }

    /**
     * A missing launch intent, as when the app is not installed, does nothing.
     */
    private void launchYandexNavigator() {
        try {
            Intent launchIntent = getPackageManager()
                    .getLaunchIntentForPackage(YANDEX_NAVIGATOR_PACKAGE);
            if (launchIntent == null) {
                return;
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot launch Yandex Navigator", e);
        }
    }

    /**
     * The map window is made untouchable so the injected swipe reaches the Launcher card
     * underneath. The gesture is dispatched 120 ms later and lasts 450 ms. Touch returns 80 ms
     * after completion, or at once on cancel or a rejected dispatch, and only if this overlay is
     * still current.
     */
    private void forwardStockSwipe(float startX, float startY, float endX, float endY) {
        MapOverlay overlay = mapOverlay;
        if (overlay == null) {
            return;
        }
        overlay.params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager.updateViewLayout(overlay.container, overlay.params);
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0L, 450L))
                .build();
        Runnable restoreTouch = () -> {
            if (mapOverlay == overlay) {
                overlay.params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                try {
                    windowManager.updateViewLayout(overlay.container, overlay.params);
                } catch (RuntimeException ignored) {
                }
            }
        };
        handler.postDelayed(() -> {
            boolean dispatched = dispatchGesture(gesture, new GestureResultCallback() {
                @Override
                public void onCompleted(GestureDescription gestureDescription) {
                    handler.postDelayed(restoreTouch, 80L);
                }

                @Override
                public void onCancelled(GestureDescription gestureDescription) {
                    restoreTouch.run();
                }
            }, null);
            if (!dispatched) {
                restoreTouch.run();
            }
            Log.i(TAG, "Forwarded stock card swipe accepted=" + dispatched);
        }, 120L);
    }

    /**
     * Icon overlays are untouchable so taps reach the Launcher icon below. Each starts 1x1 and is
     * placed by updateOverlay; the padding is 12 raw pixels.
     */
    private OverlayIcon createOverlay() {
        ImageView view = new ImageView(this);
        view.setImageDrawable(yandexIcon);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setPadding(12, 12, 12, 12);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            1,
            1,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(view, params);
        return new OverlayIcon(view, params);
    }

    private void updateOverlay(OverlayIcon overlay, Rect bounds) {
        WindowManager.LayoutParams params = overlay.params;
        if (params.x == bounds.left
            && params.y == bounds.top
            && params.width == bounds.width()
            && params.height == bounds.height()) {
            return;
        }
        params.x = bounds.left;
        params.y = bounds.top;
        params.width = bounds.width();
        params.height = bounds.height();
        windowManager.updateViewLayout(overlay.view, params);
        Log.i(TAG, "Yandex icon over Launcher bounds=" + bounds.toShortString());
    }

    /**
     * Removes from the end so the removals never shift indices.
     */
    private void removeAllOverlays() {
        while (!overlays.isEmpty()) {
            removeOverlay(overlays.size() - 1);
        }
    }

    /**
     * The entry leaves the list even if the window was already gone.
     */
    private void removeOverlay(int index) {
        OverlayIcon overlay = overlays.remove(index);
        try {
            windowManager.removeView(overlay.view);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * An up within 32 px of the down on both axes is a tap. A mostly horizontal move longer than
     * 80 px is forwarded as a swipe. Anything else, such as dx 50 and dy 10, is dropped. For
     * example, dx 150 and dy 20 is forwarded. Every event is consumed.
     */
    private final class MapTouchForwarder implements View.OnTouchListener {
        private float downRawX;
        private float downRawY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float deltaX = event.getRawX() - downRawX;
                float deltaY = event.getRawY() - downRawY;
                if (Math.abs(deltaX) < 32 && Math.abs(deltaY) < 32) {
                    view.performClick();
                } else if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > 80) {
                    forwardStockSwipe(downRawX, downRawY, event.getRawX(), event.getRawY());
                }
            }
            return true;
        }
    }

    private static final class OverlayIcon {
        final ImageView view;
        final WindowManager.LayoutParams params;

        OverlayIcon(ImageView view, WindowManager.LayoutParams params) {
            this.view = view;
            this.params = params;
        }
    }

    /**
     * Holds the handles of one live map window. The reflective layers stay referenced here for the
     * overlay's lifetime. Only the camera flag and the night state change after creation.
     */
    private static final class MapOverlay {
        final FrameLayout container;
        final View mapView;
        final Object mapWindow;
        final Class<?> mapWindowClass;
        final Object userLocationLayer;
        final Object trafficLayer;
        final MapObjectCollection routeObjects;
        final LauncherRouteChromeView routeChrome;
        final WindowManager.LayoutParams params;
        boolean cameraInitialized;
        Boolean nightModeEnabled;

        MapOverlay(FrameLayout container, View mapView, Object mapWindow,
                Class<?> mapWindowClass,
                Object userLocationLayer, Object trafficLayer,
                MapObjectCollection routeObjects,
                LauncherRouteChromeView routeChrome,
                WindowManager.LayoutParams params,
                boolean cameraInitialized, Boolean nightModeEnabled) {
            this.container = container;
            this.mapView = mapView;
            this.mapWindow = mapWindow;
            this.mapWindowClass = mapWindowClass;
            this.userLocationLayer = userLocationLayer;
            this.trafficLayer = trafficLayer;
            this.routeObjects = routeObjects;
            this.routeChrome = routeChrome;
            this.params = params;
            this.cameraInitialized = cameraInitialized;
            this.nightModeEnabled = nightModeEnabled;
        }
    }

    private static final class OverlayNavigationButton {
        final View view;

        OverlayNavigationButton(View view) {
            this.view = view;
        }
    }
}
