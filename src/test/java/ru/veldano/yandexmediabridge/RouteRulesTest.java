/*
 * Plain JUnit tests, with no Android runtime, of the static route and camera policies, the
 * traffic-run builder and the refresh coalescer. Each test pins the exact boundary values that the
 * Launcher overlay code relies on.
 */
package ru.veldano.yandexmediabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules under the Launcher overlays: route freshness, map following, traffic runs, refreshes. */
public class RouteRulesTest {

    @Test
    public void cachedRouteRestoresOnlyWhileThirtySecondsOld() {
        // The arguments are the points, the save time and the current time. Restoring is allowed
        // at exactly 30 000 ms and refused 1 ms later. It is also refused when the clock runs
        // backwards, when the points are blank, or when the save time is 0.
        assertTrue(RouteFreshnessPolicy.canRestore("55,37;56,38", 100_000L, 130_000L));
        assertFalse(RouteFreshnessPolicy.canRestore("55,37;56,38", 100_000L, 130_001L));
        assertFalse(RouteFreshnessPolicy.canRestore("55,37;56,38", 100_001L, 100_000L));
        assertFalse(RouteFreshnessPolicy.canRestore(" ", 100_000L, 100_000L));
        assertFalse(RouteFreshnessPolicy.canRestore("55,37;56,38", 0L, 1_000L));
    }

    @Test
    public void liveRouteExpiresAfterFifteenSecondsOfSilence() {
        // Expiry starts only after more than 15 000 ms. A clock that runs backwards also expires
        // the route. An inactive route never expires, and neither does one with a last-update time
        // of 0.
        assertFalse(RouteFreshnessPolicy.isLiveStateExpired(true, 100_000L, 115_000L));
        assertTrue(RouteFreshnessPolicy.isLiveStateExpired(true, 100_000L, 115_001L));
        assertTrue(RouteFreshnessPolicy.isLiveStateExpired(true, 100_000L, 99_999L));
        assertFalse(RouteFreshnessPolicy.isLiveStateExpired(false, 100_000L, 200_000L));
        assertFalse(RouteFreshnessPolicy.isLiveStateExpired(true, 0L, 200_000L));

        assertTrue(RouteFreshnessPolicy.shouldShowRouteDecorations(true, true, 2, 100L, 200L));
        assertFalse(RouteFreshnessPolicy.shouldShowRouteDecorations(false, true, 2, 100L, 200L));
        // Fewer than two points, an inactive route or a timestamp of 0 each make the route not
        // active and fresh. Any single true flag is enough evidence of an active route.
        assertFalse(RouteFreshnessPolicy.isActiveAndFresh(true, 1, 100L, 200L));
        assertFalse(RouteFreshnessPolicy.isActiveAndFresh(false, 2, 100L, 200L));
        assertFalse(RouteFreshnessPolicy.isActiveAndFresh(true, 2, 0L, 200L));
        assertTrue(RouteFreshnessPolicy.hasActiveRouteEvidence(false, false, true, false));
        assertFalse(RouteFreshnessPolicy.hasActiveRouteEvidence(false, false, false, false));
    }

    @Test
    public void followedCameraMovesForDistanceHeadingOrSilence() {
        // The first five arguments describe the last camera move and the last four the new fix.
        // Without a previous move, the camera always moves.
        assertTrue(LauncherMapFollowPolicy.shouldMove(false, 0, 0, 0f, 0L, 0, 0, 0f, 0L));
        // At latitude 60, a change of 0.00001 degrees of longitude together with 2 degrees of
        // heading does not move the camera, while 0.0001 degrees does. The distance threshold
        // therefore lies between the two.
        assertFalse(LauncherMapFollowPolicy.shouldMove(true, 60, 30, 10f, 1_000L,
                60, 30.00001, 12f, 1_500L));
        assertTrue(LauncherMapFollowPolicy.shouldMove(true, 60, 30, 10f, 1_000L,
                60, 30.0001, 10f, 1_500L));
        // A turn from 350 to 353 degrees moves the camera. 359 to 1 degree counts as 2 degrees
        // across north, and a NaN old heading never triggers a move.
        assertTrue(LauncherMapFollowPolicy.shouldMove(true, 60, 30, 350f, 1_000L,
                60, 30, 353f, 1_500L));
        assertFalse(LauncherMapFollowPolicy.shouldMove(true, 60, 30, 359f, 1_000L,
                60, 30, 1f, 1_500L));
        assertFalse(LauncherMapFollowPolicy.shouldMove(true, 60, 30, Float.NaN, 1_000L,
                60, 30, 90f, 1_500L));
        // 2 000 ms without a move forces one, and so does a fix stamped earlier than the last
        // move.
        assertTrue(LauncherMapFollowPolicy.shouldMove(true, 60, 30, 10f, 1_000L,
                60, 30, 10f, 3_000L));
        assertTrue(LauncherMapFollowPolicy.shouldMove(true, 60, 30, 10f, 1_000L,
                60, 30, 10f, 999L));
    }

    @Test
    public void trafficLabelsBecomeRunsOfPointIndexes() {
        // Five points with four labels, one per segment. Labels are matched ignoring case and
        // surrounding spaces, and "hard" and "BLOCKED" both map to HEAVY. Neighbouring segments of
        // the same class merge, so runs 0-2 FREE and 2-4 HEAVY result.
        List<TrafficRouteSegments.Run> runs = TrafficRouteSegments.buildRuns(5,
                Arrays.asList("free", "FREE", " hard ", "BLOCKED"));
        assertEquals(2, runs.size());
        assertRun(runs.get(0), 0, 2, TrafficRouteSegments.FREE);
        assertRun(runs.get(1), 2, 4, TrafficRouteSegments.HEAVY);

        List<TrafficRouteSegments.Run> mixed = TrafficRouteSegments.buildRuns(4,
                Arrays.asList("LIGHT", null, "VERY_HARD"));
        assertRun(mixed.get(0), 0, 1, TrafficRouteSegments.LIGHT);
        assertRun(mixed.get(1), 1, 2, TrafficRouteSegments.UNKNOWN);
        assertRun(mixed.get(2), 2, 3, TrafficRouteSegments.HEAVY);

        // One label for four points, which have three segments, does not fit. The whole route
        // becomes a single UNKNOWN run from 0 to 3, and a single point gives no runs at all.
        assertRun(TrafficRouteSegments.buildRuns(4, List.of("FREE")).get(0), 0, 3,
                TrafficRouteSegments.UNKNOWN);
        assertTrue(TrafficRouteSegments.buildRuns(1, List.of()).isEmpty());
    }

    @Test
    public void overlayRefreshesCoalesceUntilTheQueuedOneRuns() {
        // The fake queue records what is posted and with what delay. The refresh count is kept in
        // an array so the lambda can change it.
        List<Runnable> queued = new ArrayList<>();
        List<Long> delays = new ArrayList<>();
        int[] refreshes = {0};
        OverlayRefreshCoalescer coalescer = new OverlayRefreshCoalescer(
                new OverlayRefreshCoalescer.Queue() {
                    @Override
                    public void post(Runnable work, long delayMillis) {
                        queued.add(work);
                        delays.add(delayMillis);
                    }

                    @Override
                    public void remove(Runnable work) {
                        queued.remove(work);
                    }
                }, () -> refreshes[0]++);
        // Two requests made before the queued work runs post only once, with a 120 ms delay, and
        // running that work refreshes once.
        coalescer.request();
        coalescer.request();
        assertEquals(List.of(120L), delays);
        queued.remove(0).run();
        assertEquals(1, refreshes[0]);

        coalescer.request();
        // cancel() takes the queued work back out, so a request after it posts again.
        coalescer.cancel();
        assertTrue(queued.isEmpty());
        coalescer.request();
        assertEquals(1, queued.size());
    }

    private static void assertRun(TrafficRouteSegments.Run run, int first, int last, int traffic) {
        assertEquals(first, run.firstPoint);
        assertEquals(last, run.lastPoint);
        assertEquals(traffic, run.trafficClass);
    }
}
