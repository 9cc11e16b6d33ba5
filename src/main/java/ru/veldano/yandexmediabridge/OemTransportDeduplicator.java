package ru.veldano.yandexmediabridge;

/**
 * Identity and merge rules for transport state reported more than once.
 */
final class OemTransportDeduplicator {

    private OemTransportDeduplicator() {
    }

    /**
     * Returns a duplicate-suppression key. A non-blank media id is used when
     * present; otherwise title, artist and duration form the key. Returns an
     * empty string when neither is available.
     */
    static String identity(
            final String mediaId,
            final String title,
            final String artist,
            final long durationMs) {
        // Only trimmed, not normalized like the gate's snapshots.
        final String normalizedMediaId = normalize(mediaId);
        if (!normalizedMediaId.isEmpty()) {
            return "id:" + normalizedMediaId;
        }

        final String normalizedTitle = normalize(title);
        final String normalizedArtist = normalize(artist);
        if (normalizedTitle.isEmpty() || normalizedArtist.isEmpty()) {
            return "";
        }

        // The "id:" and "text:" prefixes keep the two kinds of key apart. Example: no id, "Song",
        // "Band", 215000 gives "text:Song\nBand\n215000".
        return "text:"
                + normalizedTitle
                + '\n'
                + normalizedArtist
                + '\n'
                + Math.max(0L, durationMs);
    }

    /** True when either media id is missing or both are equal. */
    static boolean shouldApplyFallback(
            final String currentMediaId,
            final String fallbackMediaId) {
        // Null counts as missing. These ids are compared untrimmed, unlike in identity.
        final String current = currentMediaId == null ? "" : currentMediaId;
        final String fallback = fallbackMediaId == null ? "" : fallbackMediaId;
        return current.isEmpty() || fallback.isEmpty() || current.equals(fallback);
    }

    private static String normalize(final String value) {
        return value == null ? "" : value.trim();
    }
}
