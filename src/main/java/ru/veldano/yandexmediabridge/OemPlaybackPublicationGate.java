/*
 * Decides which extracted playback snapshots should be published, smoothing over sources that
 * report a track change in pieces. evaluate compares each candidate with the last snapshot the
 * caller confirmed through markPublished, fills blank fields from it, and publishes only when
 * title, artist, playing or collected visibly change. When the media id changes, an identity
 * transition keeps title and artist blank until new text arrives or a settle window passes. During
 * that time, cover art equal to the previous track's is hidden by a short hold. A pending
 * transition or hold yields a skip with a recheck hint, so the caller must evaluate again later
 * and call markPublished after each publish.
 */
package ru.veldano.yandexmediabridge;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class OemPlaybackPublicationGate {

    // How long cover art is held back after the visible track changes.
    static final long ARTWORK_SETTLE_MS = 220L;

    // How long a media id change waits for new title/artist text before the
    // currently reported text is accepted.
    static final long IDENTITY_SETTLE_MS = 180L;

    /**
     * Null until markPublished is first called; evaluate only reads it, so unless the caller
     * reports what it published, every evaluation keeps returning "initial".
     */
    private Snapshot lastPublished;
    private IdentityTransition identityTransition;
    /**
     * The artwork URI last seen for the published title/artist. It can be newer than the published
     * snapshot's own artwork, because artwork changes on the same track are recorded here without
     * publishing.
     */
    private String observedArtworkIdentity = "";
    private String observedArtworkUri = "";
    /**
     * While the hold is active, artwork is blanked in the visible snapshot. heldArtworkUri is the
     * baseline URI that does not count as new art, and heldArtworkUntilMs is a deadline on the
     * same clock as nowMs.
     */
    private boolean artworkHoldActive;
    private String heldArtworkIdentity = "";
    private String heldArtworkMediaId = "";
    private String heldArtworkUri = "";
    private long heldArtworkUntilMs;

    /** Decides whether an extracted snapshot materially changes the visible state. */
    Decision evaluate(Snapshot candidate) {
        // Uses a monotonic millisecond clock. Callers of the two-argument form must pass times
        // from one clock, because transition starts and hold deadlines are compared against nowMs.
        return evaluate(candidate, System.nanoTime() / 1_000_000L);
    }

    /**
     * Even a skipped evaluation can record observed artwork, start an identity transition, or
     * begin or clear an artwork hold. Evaluating the same candidate twice can therefore give
     * different answers.
     */
    Decision evaluate(Snapshot candidate, long nowMs) {
        if (candidate == null) {
            return Decision.skip(null, "null", false, 0L);
        }
        if (lastPublished == null) {
            return Decision.publish(candidate, "initial", false, 0L);
        }

        final boolean sameVisibleTrackAsPublished = lastPublished.sameVisibleTrack(candidate);
        // The baseline for spotting fresh artwork is the last artwork seen for the published track
        // if one is known, otherwise the published snapshot's own artwork.
        final String artworkBaseline = lastPublished.visibleIdentity().equals(observedArtworkIdentity)
            && !observedArtworkUri.isEmpty()
            ? observedArtworkUri : lastPublished.artworkUri;
        // Artwork that changes while title and artist still match is remembered as this track's
        // current art, so it is not later mistaken for the next track's cover.
        if (sameVisibleTrackAsPublished && !candidate.artworkUri.isEmpty()) {
            observedArtworkIdentity = lastPublished.visibleIdentity();
            observedArtworkUri = candidate.artworkUri;
        }

        // A transition starts only when both the candidate and the published snapshot carry media
        // ids and they differ. It does not start again for an id already in transition.
        final boolean identityTransitionStarted = updateIdentityTransition(candidate, nowMs);
        // A candidate without a media id is treated as belonging to the current transition, since
        // it cannot contradict it.
        final IdentityTransition transition = matchingTransition(candidate);
        if (transition != null) {
            transition.observe(candidate, nowMs);
        }
        final boolean samePublishedMediaId =
            !candidate.mediaId.isEmpty() && candidate.mediaId.equals(lastPublished.mediaId);
        Snapshot visible;
        // There are three ways to build the visible snapshot. During a transition, title and
        // artist stay blank until resolved. With the same media id, blank fields are filled from
        // the published snapshot. Otherwise stabilizedAgainst decides whether the text is a new
        // track.
        if (transition != null) {
            visible = transition.snapshot(candidate);
        } else if (samePublishedMediaId) {
            visible = candidate.stabilizedSameTrackAgainst(lastPublished);
        } else {
            visible = candidate.stabilizedAgainst(lastPublished);
        }
        final boolean identityPending = transition != null && !transition.isComplete();

        long artworkRecheckDelayMs = 0L;
        // On a track change, artwork that is missing or equal to the baseline is taken as the old
        // cover and hidden until the settle deadline. Example: a transition started at 1000 and
        // evaluated at 1050 gives deadline 1220 and a recheck delay of 170 ms.
        if (identityTransitionStarted || !sameVisibleTrackAsPublished) {
            if (!candidate.artworkUri.isEmpty()
                && !candidate.artworkUri.equals(artworkBaseline)) {
                clearArtworkHold();
            } else {
                long dueAt;
                // Reusing a matching hold keeps its original deadline, so repeated candidates do
                // not keep pushing it back.
                if (artworkHoldMatches(candidate, visible)) {
                    dueAt = heldArtworkUntilMs;
                } else {
                    final long settleDeadline;
                    if (transition == null) {
                        settleDeadline = nowMs + ARTWORK_SETTLE_MS;
                    } else {
                        // Anchoring to the transition start ties the deadline to when the media id
                        // changed, not to later candidates.
                        settleDeadline = transition.startedAtMs + ARTWORK_SETTLE_MS;
                    }
                    beginArtworkHold(candidate, visible, artworkBaseline, settleDeadline);
                    dueAt = settleDeadline;
                }
                // Artwork stays blank even after the deadline passes; only artwork that differs
                // from the baseline clears the hold.
                visible = visible.withArtwork("");
                if (nowMs < dueAt) {
                    // The floor of 1 ms keeps a positive wait from becoming 0, which would read as
                    // no recheck needed.
                    artworkRecheckDelayMs = Math.max(1L, dueAt - nowMs);
                }
            }
        } else if (artworkHoldMatches(candidate, visible)) {
            if (!candidate.artworkUri.isEmpty()
                && !heldArtworkUri.equals(candidate.artworkUri)) {
                clearArtworkHold();
            } else {
                heldArtworkIdentity = visible.visibleIdentity();
                visible = visible.withArtwork("");
                final long dueAt = heldArtworkUntilMs;
                if (nowMs < dueAt) {
                    artworkRecheckDelayMs = Math.max(1L, dueAt - nowMs);
                }
            }
        }

        // Any pending work skips publication. The skipped decision still carries the visible
        // snapshot and the delay after which to evaluate again.
        if (identityPending || artworkRecheckDelayMs > 0L) {
            final List<String> pending = new ArrayList<>();
            if (identityPending) {
                pending.add("identity-pending");
            }
            if (artworkRecheckDelayMs > 0L) {
                pending.add("artwork-pending");
            }
            return Decision.skip(visible, join(pending), identityPending, artworkRecheckDelayMs);
        }

        // Only title, artist, playing and collected trigger publication; album, duration, media id
        // and artwork on their own never do.
        final List<String> changed = new ArrayList<>();
        if (!lastPublished.title.equals(visible.title)) {
            changed.add("title");
        }
        if (!lastPublished.artist.equals(visible.artist)) {
            changed.add("artist");
        }
        if (lastPublished.playing != visible.playing) {
            changed.add("playback");
        }
        if (lastPublished.collected != visible.collected) {
            changed.add("collection");
        }

        if (changed.isEmpty()) {
            // The reason lists differences from the raw candidate that were not published, or
            // "unchanged".
            return Decision.skip(visible, ignoredChanges(lastPublished, candidate),
                identityPending, artworkRecheckDelayMs);
        }
        return Decision.publish(visible, join(changed), identityPending, artworkRecheckDelayMs);
    }

    /** Shorthand for {@code evaluate(candidate).shouldPublish()}. */
    boolean shouldPublish(Snapshot candidate) {
        return evaluate(candidate).shouldPublish();
    }

    /**
     * Must receive the snapshot that was actually published. While a hold is active the published
     * artwork is blank, so the held URI is kept as baseline and the old cover still does not count
     * as new. A transition ends only once it is complete and published under its own id.
     */
    void markPublished(Snapshot snapshot) {
        lastPublished = snapshot;
        observedArtworkIdentity = snapshot.visibleIdentity();
        observedArtworkUri = artworkHoldActive ? heldArtworkUri : snapshot.artworkUri;
        if (identityTransition != null
            && identityTransition.isComplete()
            && identityTransition.mediaId.equals(snapshot.mediaId)) {
            identityTransition = null;
        }
    }

    void reset() {
        lastPublished = null;
        identityTransition = null;
        observedArtworkIdentity = "";
        observedArtworkUri = "";
        clearArtworkHold();
    }

    /**
     * Returns true only when a new transition is created. The transition keeps the published
     * snapshot as its previous track so observe can tell new text from old.
     */
    private boolean updateIdentityTransition(Snapshot candidate, long nowMs) {
        if (candidate.mediaId.isEmpty() || lastPublished.mediaId.isEmpty()) {
            return false;
        }
        if (identityTransition != null
            && identityTransition.mediaId.equals(candidate.mediaId)) {
            return false;
        }
        if (candidate.mediaId.equals(lastPublished.mediaId)) {
            return false;
        }

        identityTransition = new IdentityTransition(candidate.mediaId, lastPublished, nowMs);
        return true;
    }

    private IdentityTransition matchingTransition(Snapshot candidate) {
        if (identityTransition == null) {
            return null;
        }
        if (candidate.mediaId.isEmpty() || identityTransition.mediaId.equals(candidate.mediaId)) {
            return identityTransition;
        }
        return null;
    }

    private void beginArtworkHold(Snapshot candidate, Snapshot visible, String artworkBaseline,
        long settleDeadline) {
        artworkHoldActive = true;
        heldArtworkIdentity = visible.visibleIdentity();
        heldArtworkMediaId = candidate.mediaId;
        heldArtworkUri = artworkBaseline;
        heldArtworkUntilMs = settleDeadline;
    }

    /**
     * When both sides have media ids, the ids decide; otherwise the hold matches on the
     * title/artist identity it recorded.
     */
    private boolean artworkHoldMatches(Snapshot candidate, Snapshot visible) {
        if (!artworkHoldActive) {
            return false;
        }
        if (!heldArtworkMediaId.isEmpty() && !candidate.mediaId.isEmpty()) {
            return heldArtworkMediaId.equals(candidate.mediaId);
        }
        return heldArtworkIdentity.equals(visible.visibleIdentity());
    }

    private void clearArtworkHold() {
        artworkHoldActive = false;
        heldArtworkIdentity = "";
        heldArtworkMediaId = "";
        heldArtworkUri = "";
        heldArtworkUntilMs = 0L;
    }

    /**
     * Compares against the raw candidate, not the stabilized one, so a blank title that was filled
     * from the previous snapshot is still reported as "empty-title".
     */
    private static String ignoredChanges(Snapshot previous, Snapshot candidate) {
        final List<String> ignored = new ArrayList<>();
        if (!previous.mediaId.equals(candidate.mediaId)) {
            ignored.add("media-id");
        }
        if (!previous.album.equals(candidate.album)) {
            ignored.add("album");
        }
        if (!previous.artworkUri.equals(candidate.artworkUri)) {
            ignored.add("artwork");
        }
        if (previous.durationMs != candidate.durationMs) {
            ignored.add("duration");
        }
        if (!previous.title.equals(candidate.title) && candidate.title.isEmpty()) {
            ignored.add("empty-title");
        }
        if (!previous.artist.equals(candidate.artist) && candidate.artist.isEmpty()) {
            ignored.add("empty-artist");
        }
        return ignored.isEmpty() ? "unchanged" : join(ignored);
    }

    /**
     * Produces comma-separated values without spaces; an empty list yields an empty string.
     */
    private static String join(List<String> values) {
        final StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Immutable. Every text field is normalized and never null, and duration is clamped to zero or
     * more.
     */
    static final class Snapshot {
        private final String mediaId;
        private final String title;
        private final String artist;
        private final String album;
        private final String artworkUri;
        private final long durationMs;
        private final boolean playing;
        private final boolean collected;

        Snapshot(String mediaId, String title, String artist, String album,
            String artworkUri, long durationMs, boolean playing, boolean collected) {
            this.mediaId = normalizeText(mediaId);
            this.title = normalizeText(title);
            this.artist = normalizeText(artist);
            this.album = normalizeText(album);
            this.artworkUri = normalizeText(artworkUri);
            this.durationMs = Math.max(0L, durationMs);
            this.playing = playing;
            this.collected = collected;
        }

        /**
         * If title or artist conflicts with the previous track, the candidate counts as a new
         * track. Its media id and artwork are dropped when they equal the previous ones, so old
         * values are not carried over. Otherwise blank fields are filled from previous, and the
         * previous media id, artwork and a positive duration win over the candidate's.
         */
        private Snapshot stabilizedAgainst(Snapshot previous) {
            if (!sameOrMissing(title, previous.title)
                || !sameOrMissing(artist, previous.artist)) {
                final String keepArtwork = artworkUri.equals(previous.artworkUri)
                    ? "" : artworkUri;
                final String keepMediaId = mediaId.equals(previous.mediaId) ? "" : mediaId;
                return new Snapshot(keepMediaId, title, artist, album, keepArtwork,
                    durationMs, playing, collected);
            }
            return new Snapshot(
                previous.mediaId.isEmpty() ? mediaId : previous.mediaId,
                title.isEmpty() ? previous.title : title,
                artist.isEmpty() ? previous.artist : artist,
                album.isEmpty() ? previous.album : album,
                previous.artworkUri.isEmpty() ? artworkUri : previous.artworkUri,
                previous.durationMs > 0L ? previous.durationMs : durationMs,
                playing,
                collected);
        }

        /**
         * With the same media id, candidate values win and only blanks are filled from previous.
         * Duration still prefers a positive previous value.
         */
        private Snapshot stabilizedSameTrackAgainst(Snapshot previous) {
            return new Snapshot(
                mediaId.isEmpty() ? previous.mediaId : mediaId,
                title.isEmpty() ? previous.title : title,
                artist.isEmpty() ? previous.artist : artist,
                album.isEmpty() ? previous.album : album,
                artworkUri.isEmpty() ? previous.artworkUri : artworkUri,
                previous.durationMs > 0L ? previous.durationMs : durationMs,
                playing,
                collected);
        }

        private Snapshot withArtwork(String nextArtworkUri) {
            return new Snapshot(mediaId, title, artist, album, nextArtworkUri,
                durationMs, playing, collected);
        }

        /**
         * A missing title or artist on either side counts as a match, so a snapshot with blank
         * text never looks like a track change.
         */
        private boolean sameVisibleTrack(Snapshot other) {
            return other != null
                && sameOrMissing(title, other.title)
                && sameOrMissing(artist, other.artist);
        }

        /**
         * Normalized fields contain no newline, so the separator keeps splits distinct: title "A
         * B" with artist "C" differs from title "A" with artist "B C".
         */
        String visibleIdentity() {
            return title + "\n" + artist;
        }

        private static boolean sameOrMissing(String left, String right) {
            return left.isEmpty() || right.isEmpty() || left.equals(right);
        }

        String mediaId() {
            return mediaId;
        }

        String title() {
            return title;
        }

        String artist() {
            return artist;
        }

        String album() {
            return album;
        }

        String artworkUri() {
            return artworkUri;
        }

        long durationMs() {
            return durationMs;
        }

        boolean playing() {
            return playing;
        }

        boolean collected() {
            return collected;
        }

        static String normalizeText(String value) {
            if (value == null) {
                return "";
            }
            final String normalized = Normalizer.normalize(value, Normalizer.Form.NFC);
            final StringBuilder text = new StringBuilder(normalized.length());
            boolean pendingSpace = false;
            for (int i = 0; i < normalized.length(); i++) {
                final char ch = normalized.charAt(i);
                if (Character.isWhitespace(ch) || Character.isSpaceChar(ch)) {
                    if (text.length() > 0) {
                        pendingSpace = true;
                    }
                    continue;
                }
                if (Character.isISOControl(ch)) {
                    continue;
                }
                // A space is written only before a following visible character, which trims
                // trailing whitespace.
                if (pendingSpace) {
                    text.append(' ');
                    pendingSpace = false;
                }
                text.append(ch);
            }
            return text.toString();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Snapshot)) {
                return false;
            }
            final Snapshot other = (Snapshot) object;
            return durationMs == other.durationMs
                    && playing == other.playing
                    && collected == other.collected
                    && mediaId.equals(other.mediaId)
                    && title.equals(other.title)
                    && artist.equals(other.artist)
                    && album.equals(other.album)
                    && artworkUri.equals(other.artworkUri);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mediaId, title, artist, album, artworkUri, durationMs,
                playing, collected);
        }
    }

    /**
     * Result of evaluate. The snapshot is what would be shown and the reason is a comma-separated
     * tag list. identityRecheck is set while a transition is unresolved. A positive delay asks for
     * another evaluation after that many milliseconds.
     */
    static final class Decision {
        private final Snapshot snapshot;
        private final boolean publish;
        private final String reason;
        private final boolean identityRecheck;
        private final long artworkRecheckDelayMs;

        private Decision(Snapshot snapshot, boolean publish, String reason,
            boolean identityRecheck, long artworkRecheckDelayMs) {
            this.snapshot = snapshot;
            this.publish = publish;
            this.reason = reason;
            this.identityRecheck = identityRecheck;
            this.artworkRecheckDelayMs = artworkRecheckDelayMs;
        }

        static Decision publish(Snapshot snapshot, String reason, boolean identityRecheck,
            long artworkRecheckDelayMs) {
            return new Decision(snapshot, true, reason, identityRecheck,
                artworkRecheckDelayMs);
        }

        static Decision skip(Snapshot snapshot, String reason, boolean identityRecheck,
            long artworkRecheckDelayMs) {
            return new Decision(snapshot, false, reason, identityRecheck,
                artworkRecheckDelayMs);
        }

        boolean shouldPublish() {
            return publish;
        }

        Snapshot snapshot() {
            return snapshot;
        }

        String reason() {
            return reason;
        }

        boolean needsIdentityRecheck() {
            return identityRecheck;
        }

        long artworkRecheckDelayMs() {
            return artworkRecheckDelayMs;
        }
    }

    /**
     * Tracks one media id change and resolves title and artist separately. Each resolves on the
     * first non-blank value that differs from the previous track, or after 180 ms to whatever is
     * then reported, which may be blank.
     */
    private static final class IdentityTransition {
        private final String mediaId;
        private final Snapshot previous;
        private final long startedAtMs;
        private boolean titleResolved;
        private boolean artistResolved;
        private String resolvedTitle = "";
        private String resolvedArtist = "";

        IdentityTransition(String mediaId, Snapshot previous, long startedAtMs) {
            this.mediaId = mediaId;
            this.previous = previous;
            this.startedAtMs = startedAtMs;
        }

        void observe(Snapshot candidate, long nowMs) {
            if (!candidate.title.isEmpty() && !candidate.title.equals(previous.title)) {
                resolvedTitle = candidate.title;
                titleResolved = true;
            }
            if (!candidate.artist.isEmpty() && !candidate.artist.equals(previous.artist)) {
                resolvedArtist = candidate.artist;
                artistResolved = true;
            }

            // After the bounded settle window accept whatever is currently
            // reported, even if it still matches the previous track.
            if (nowMs - startedAtMs >= IDENTITY_SETTLE_MS) {
                if (!titleResolved) {
                    resolvedTitle = candidate.title;
                    titleResolved = true;
                }
                if (!artistResolved) {
                    resolvedArtist = candidate.artist;
                    artistResolved = true;
                }
            }
        }

        /**
         * Unresolved fields are blank, and the media id is the transition's own even if the
         * candidate had none.
         */
        Snapshot snapshot(Snapshot candidate) {
            return new Snapshot(
                mediaId,
                titleResolved ? resolvedTitle : "",
                artistResolved ? resolvedArtist : "",
                candidate.album,
                candidate.artworkUri,
                candidate.durationMs,
                candidate.playing,
                candidate.collected);
        }

        boolean isComplete() {
            return titleResolved && artistResolved;
        }
    }
}
