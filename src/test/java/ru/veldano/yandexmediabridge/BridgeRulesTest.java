/*
 * Exercises the plain decision classes behind the bridge service without Android: the publication
 * gate's evaluate and markPublished cycle, the directional guard's key, observe, begin, finish and
 * dispatched calls, the coalescer's request handout, the bounded diagnostic trace and the caller
 * check. Time is passed in as explicit milliseconds, so tests land exactly on window edges. Each
 * gate or guard test builds its own instance, so state carries only between calls inside one test.
 * publishedGate gives a gate a published track a at time 0, and later snapshots are judged as
 * changes against it.
 */
package ru.veldano.yandexmediabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The rules under the bridge service's jobs: publication gate, directional guard, coalescing, diagnostics. */
public class BridgeRulesTest {
    /**
     * Three tracks with one artist but distinct ids and titles, so observing one after another
     * counts as a track change.
     */
    private static final DirectionalTransportGuard.Track FIRST =
            new DirectionalTransportGuard.Track("1", "Song", "Band");
    private static final DirectionalTransportGuard.Track SECOND =
            new DirectionalTransportGuard.Track("2", "Other", "Band");
    private static final DirectionalTransportGuard.Track THIRD =
            new DirectionalTransportGuard.Track("3", "Third", "Band");

    /**
     * Album and the 215000 ms duration are fixed, so only id, text, artwork and the playing flag
     * vary; the last argument stays false here and is turned on only in the collection check.
     */
    private static OemPlaybackPublicationGate.Snapshot snapshot(String id, String title,
            String artist, String artwork, boolean playing) {
        return new OemPlaybackPublicationGate.Snapshot(id, title, artist, "Album", artwork,
                215_000L, playing, false);
    }

    private static OemPlaybackPublicationGate publishedGate() {
        OemPlaybackPublicationGate gate = new OemPlaybackPublicationGate();
        OemPlaybackPublicationGate.Decision initial =
                gate.evaluate(snapshot("a", "Song", "Band", "art:a", true), 0L);
        assertEquals("initial", initial.reason());
        // markPublished records track a as the baseline that the later evaluate calls are compared
        // with.
        gate.markPublished(initial.snapshot());
        return gate;
    }

    @Test
    public void gateWaitsForANewMediaIdsTextUntilTheSettleWindowEnds() {
        OemPlaybackPublicationGate gate = publishedGate();

        // At 1000 a new id b arrives with a new title but the already published artist; the gate
        // holds it back, asks for an identity recheck and blanks the artist it would show.
        OemPlaybackPublicationGate.Decision pending =
                gate.evaluate(snapshot("b", "Next", "Band", "art:b", true), 1_000L);
        assertFalse(pending.shouldPublish());
        assertEquals("identity-pending", pending.reason());
        assertTrue(pending.needsIdentityRecheck());
        assertEquals("", pending.snapshot().artist());
        // At 1179 ms, 179 ms after b was first seen, the gate still waits; at 1180 the window is
        // over.
        assertFalse(gate.evaluate(snapshot("b", "Next", "Band", "art:b", true), 1_179L)
                .shouldPublish());

        // The settled snapshot has an empty id, yet the decision carries b, so the pending id
        // outlives a blank one; only the title is reported as changed.
        OemPlaybackPublicationGate.Decision settled =
                gate.evaluate(snapshot("", "Next", "Band", "art:b", true), 1_180L);
        assertTrue(settled.shouldPublish());
        assertEquals("title", settled.reason());
        assertEquals("b", settled.snapshot().mediaId());
        assertEquals("Band", settled.snapshot().artist());
    }

    @Test
    public void gateHoldsTheOldArtworkOffANewTrackUntilNewArtOrTheDeadline() {
        OemPlaybackPublicationGate gate = publishedGate();
        // Title and artist both differ here, and the decision is artwork-pending rather than
        // identity-pending; the old art:a is withheld and a recheck is asked for after
        // ARTWORK_SETTLE_MS.
        OemPlaybackPublicationGate.Decision held =
                gate.evaluate(snapshot("b", "Next", "Other", "art:a", true), 1_000L);
        assertEquals("artwork-pending", held.reason());
        assertEquals(OemPlaybackPublicationGate.ARTWORK_SETTLE_MS, held.artworkRecheckDelayMs());
        assertEquals("", held.snapshot().artworkUri());

        // New artwork arriving 100 ms later publishes at once, with art:b.
        OemPlaybackPublicationGate.Decision fresh =
                gate.evaluate(snapshot("b", "Next", "Other", "art:b", true), 1_100L);
        assertTrue(fresh.shouldPublish());
        assertEquals("title,artist", fresh.reason());
        assertEquals("art:b", fresh.snapshot().artworkUri());

        // A second gate never gets new art; 220 ms on it publishes anyway, with empty artwork and
        // no further recheck.
        OemPlaybackPublicationGate stale = publishedGate();
        stale.evaluate(snapshot("b", "Next", "Other", "art:a", true), 1_000L);
        OemPlaybackPublicationGate.Decision expired =
                stale.evaluate(snapshot("b", "Next", "Other", "art:a", true), 1_220L);
        assertTrue(expired.shouldPublish());
        assertEquals("", expired.snapshot().artworkUri());
        assertEquals(0L, expired.artworkRecheckDelayMs());
    }

    @Test
    public void gateIgnoresChangesNobodySeesAndPublishesPlaybackAndCollection() {
        OemPlaybackPublicationGate gate = publishedGate();
        assertEquals("null", gate.evaluate(null, 10L).reason());
        // Each of these calls is compared with the same published track a, because nothing is
        // marked published in between. Album and duration changes are reported but not published.
        OemPlaybackPublicationGate.Decision album = gate.evaluate(
                new OemPlaybackPublicationGate.Snapshot("a", "Song", "Band", "Live", "art:a",
                        100L, true, false), 10L);
        assertFalse(album.shouldPublish());
        assertEquals("album,duration", album.reason());
        // A whitespace-only title is refused, and the snapshot keeps the last good title Song.
        OemPlaybackPublicationGate.Decision blank =
                gate.evaluate(snapshot("a", " ", "Band", "art:a", true), 10L);
        assertFalse(blank.shouldPublish());
        assertEquals("empty-title", blank.reason());
        assertEquals("Song", blank.snapshot().title());
        // Changing only the playing flag gives reason playback, and changing only the collection
        // flag gives reason collection.
        assertEquals("playback", gate.evaluate(snapshot("a", "Song", "Band", "art:a", false), 10L)
                .reason());
        assertEquals("collection", gate.evaluate(new OemPlaybackPublicationGate.Snapshot(
                "a", "Song", "Band", "Album", "art:a", 215_000L, true, true), 10L).reason());
        // Leading and trailing whitespace is trimmed, and runs of tabs, spaces and newlines
        // collapse into one space.
        assertEquals("A B", OemPlaybackPublicationGate.Snapshot.normalizeText("  A\t\tB \n"));
    }

    @Test
    public void guardRecordsKeyPressesAndDispatchesAHeldKeyOnce() {
        DirectionalTransportGuard guard = new DirectionalTransportGuard();
        // The first down of NEXT at 0 is recorded; a repeat count of 1 reads as repeat, and a
        // second down with count 0 while the key is still held reads as duplicate_down.
        assertEquals("down", guard.key("NEXT", true, 0, false, 1, 0L, 0L));
        assertEquals("repeat", guard.key("NEXT", true, 1, false, 1, 0L, 50L));
        assertEquals("duplicate_down", guard.key("NEXT", true, 0, false, 1, 0L, 60L));
        // The command begun at 0 finishes at 500 as dispatch; dispatched marks the held press as
        // served, so another command at 700 during the same hold is refused.
        DirectionalTransportGuard.Command first = guard.begin("NEXT", 0L);
        assertEquals("dispatch", guard.finish(first, 500L));
        guard.dispatched(first, 500L);
        DirectionalTransportGuard.Command again = guard.begin("NEXT", 700L);
        assertEquals("held_key_already_dispatched", guard.finish(again, 900L));
        // The up measures the hold from the first down at 0 to 1000; a second up has no down left
        // to match.
        assertEquals("up heldMs=1000", guard.key("NEXT", false, 0, false, 1, 0L, 1_000L));
        assertEquals("unmatched_up", guard.key("NEXT", false, 0, false, 1, 0L, 1_010L));

        // FIRST is observed before PREVIOUS goes down. SECOND appearing at 300, while the command
        // waits, makes finish give up, and an up with the fourth argument true reports canceled.
        DirectionalTransportGuard moved = new DirectionalTransportGuard();
        moved.observe("session", FIRST, 0L);
        moved.key("PREVIOUS", true, 0, false, 1, 5L, 0L);
        DirectionalTransportGuard.Command command = moved.begin("PREVIOUS", 0L);
        moved.observe("session", SECOND, 300L);
        assertEquals("held_key_track_transition", moved.finish(command, 600L));
        assertEquals("canceled", moved.key("PREVIOUS", false, 0, true, 1, 5L, 700L));
    }

    @Test
    public void guardDropsCommandsOfAnOldSessionAndThoseATrackChangeAnswered() {
        DirectionalTransportGuard guard = new DirectionalTransportGuard();
        guard.observe("old", FIRST, 0L);
        DirectionalTransportGuard.Command command = guard.begin("NEXT", 0L);
        // A begin exactly DUPLICATE_MS after the first returns null, so the duplicate window
        // includes its edge.
        assertNull(guard.begin("NEXT", DirectionalTransportGuard.DUPLICATE_MS));
        // Same track under a new session name is enough for the waiting command to be dropped.
        guard.observe("new", FIRST, 100L);
        assertEquals("session_changed", guard.finish(command, 400L));

        guard.observe("new", SECOND, 1_000L);
        // SECOND was observed at 1000, so a command at 1200 is flagged recentTransition and
        // dropped; at 5000, 4000 ms on, it is no longer flagged.
        DirectionalTransportGuard.Command recent = guard.begin("NEXT", 1_200L);
        assertTrue(recent.recentTransition);
        assertEquals("recent_track_transition", guard.finish(recent, 1_600L));

        DirectionalTransportGuard.Command waiting = guard.begin("NEXT", 5_000L);
        assertFalse(waiting.recentTransition);
        // A change to THIRD between begin and finish drops the command; at 9000, 3800 ms after
        // that change, a command dispatches.
        guard.observe("new", THIRD, 5_200L);
        assertEquals("track_transition_during_wait", guard.finish(waiting, 5_400L));
        assertEquals("dispatch", guard.finish(guard.begin("NEXT", 9_000L), 9_400L));
    }

    @Test
    public void coalescerHandsOutOnePendingPublicationAtATime() {
        LatestStatePublicationCoalescer coalescer = new LatestStatePublicationCoalescer();
        List<String> runs = new ArrayList<>();
        // request hands back a runnable only while nothing is pending. The second request returns
        // null and its action never runs, and running the first clears the way for the next.
        Runnable first = coalescer.request(() -> runs.add("first"));
        assertNotNull(first);
        assertNull(coalescer.request(() -> runs.add("dropped")));
        first.run();
        assertEquals(List.of("first"), runs);
        assertNotNull(coalescer.request(() -> runs.add("next")));
    }

    @Test
    public void traceKeepsSafeEventsUpToItsBoundAndBeginStartsAfresh() {
        DiagnosticTrace trace = new DiagnosticTrace();
        // begin at 5 writes scenario.begin and returns a sequence number. Events with a semicolon,
        // null or 181 characters are left out silently, and each snapshot starts with a dropped
        // count.
        long sequence = trace.begin(5L);
        trace.add(6L, "ok.event=1");
        trace.add(6L, "bad;event");
        trace.add(6L, null);
        trace.add(6L, "x".repeat(181));
        assertEquals("dropped=0\n5ms scenario.begin\n6ms ok.event=1\n", trace.snapshot());

        // Adding 170 events to the two lines already held gives 172. The trace keeps 160, so the
        // 12 oldest go (scenario.begin, ok.event=1 and event=0 to event=9), and the snapshot has
        // 161 lines with the header.
        for (int i = 0; i < 170; i++) {
            trace.add(7L, "event=" + i);
        }
        String full = trace.snapshot();
        assertTrue(full.startsWith("dropped=12\n7ms event=10\n"));
        assertEquals(161, full.split("\n").length);

        // begin raises the sequence by one and clears both the events and the dropped count.
        assertEquals(sequence + 1, trace.begin(8L));
        assertEquals("dropped=0\n8ms scenario.begin\n", trace.snapshot());
    }

    @Test
    public void callerPolicyAdmitsTheAppAndRoadAssistantWithItsSigner() {
        // A caller is admitted when its uid equals the second argument, whatever its signer, or
        // equals the third with ROAD_ASSISTANT_SIGNER; another signer, or a uid matching neither,
        // is refused.
        assertTrue(DiagnosticCallerPolicy.allowed(10_001, 10_001, 10_002, null));
        assertTrue(DiagnosticCallerPolicy.allowed(10_002, 10_001, 10_002,
                DiagnosticCallerPolicy.ROAD_ASSISTANT_SIGNER));
        assertFalse(DiagnosticCallerPolicy.allowed(10_002, 10_001, 10_002, "00"));
        assertFalse(DiagnosticCallerPolicy.allowed(10_003, 10_001, 10_002,
                DiagnosticCallerPolicy.ROAD_ASSISTANT_SIGNER));
    }
}
