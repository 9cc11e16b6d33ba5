/*
 * Decides whether a next or previous transport command should still be injected. It tracks key
 * presses per direction and the track changes observed in the current media session. observe bumps
 * a revision counter on each real track change, and resets all state when the session token
 * changes. key records down and up events. begin opens a command, finish returns either dispatch
 * or a skip reason, and dispatched opens a window in which observed changes are counted as already
 * consumed. consumedRevision marks the newest revision already accounted for by the lookback and
 * wait checks.
 */
package ru.veldano.yandexmediabridge;

/** Pure timing and attribution policy for directional transport injection. */
final class DirectionalTransportGuard {
    /**
     * Two begin calls in the same direction this close together collapse to one, and the second
     * returns null.
     */
    static final long DUPLICATE_MS = 100L;

    /**
     * A track change that is not yet consumed and at most this old when begin runs marks the
     * command as recentTransition, which finish turns into a skip.
     */
    static final long LOOKBACK_MS = 250L;

    /**
     * Track changes observed up to this long after a dispatch are recorded as consumed, so the
     * dispatched command's own result does not block the next command.
     */
    static final long OWN_RESULT_MS = 1500L;
    /**
     * A press counts as held once it has been down this long. RELEASE_MATCH_MS lets a command
     * match a press released just before it, and presses older than MAX_PRESS_MS are ignored.
     */
    private static final long HOLD_MS = 500L;
    private static final long RELEASE_MATCH_MS = 150L;
    private static final long MAX_PRESS_MS = 15_000L;

    private Object token;
    private Track track;
    private long session;
    private long revision;
    private long consumedRevision;
    /**
     * MIN_VALUE means no change or no dispatch yet. begin checks the sentinel before subtracting,
     * and no real time compares at or below ownUntil while it holds the sentinel.
     */
    private long lastChange = Long.MIN_VALUE;
    private long ownUntil = Long.MIN_VALUE;
    private long nextId;
    private long keyGeneration;
    private Command latest;
    private Press nextPress;
    private Press previousPress;

    /**
     * Bumping keyGeneration invalidates any Press still referenced by a pending Command, because
     * finish honours a hold only for the current generation.
     */
    void clearKeys() {
        nextPress = null;
        previousPress = null;
        keyGeneration++;
    }

    /**
     * Record a key event, returning its log reason.
     */
    String key(String direction, boolean down, int repeatCount, boolean canceled, int device,
            long downTime, long time) {
        Press press = "NEXT".equals(direction)
                ? nextPress : previousPress;
        if (down) {
            // Auto-repeat downs, and redelivered downs of the same press (same device and
            // downTime), leave the stored press untouched, so its start time stays that of the
            // first down.
            if (repeatCount != 0) {
                return "repeat";
            }
            if (press != null && press.device == device && press.downTime == downTime) {
                return "duplicate_down";
            }
            press = new Press(direction, device, downTime, time, revision, keyGeneration);
            if ("NEXT".equals(direction)) {
                nextPress = press;
            } else {
                previousPress = press;
            }
            return "down";
        }
        // An up closes only the press it matches, and only once. A canceled up drops the press
        // entirely, so that press can no longer make a command look held.
        if (press != null && press.device == device && press.downTime == downTime
                && press.released < 0L) {
            if (canceled) {
                press.canceled = true;
                if ("NEXT".equals(direction)) {
                    nextPress = null;
                } else {
                    previousPress = null;
                }
                return "canceled";
            }
            press.released = time;
            // Example: down at 1000 and up at 1700 gives "up heldMs=700".
            return "up heldMs=" + (time - press.at);
        }
        return "unmatched_up";
    }

    /** Return the press still held, or released only just before, at the given time. */
    private Press matchingPress(String direction, long time) {
        Press press = "NEXT".equals(direction)
                ? nextPress : previousPress;
        // Rejects presses more than MAX_PRESS_MS old or stamped after the query time. A released
        // press still matches for up to RELEASE_MATCH_MS. Example: released at 2000, a query at
        // 2100 matches but a query at 2200 does not.
        if (press == null || time - press.at > MAX_PRESS_MS || time < press.at) {
            return null;
        }
        if (press.released >= 0L && time - press.released > RELEASE_MATCH_MS) {
            return null;
        }
        return press;
    }

    void observe(Object token, Track observed, long time) {
        // Compares tokens null-safely. Any change of token, including to or from null, starts a
        // new session and wipes all tracking, so commands begun under the old token finish as
        // session_changed.
        if (this.token == null ? token != null : !this.token.equals(token)) {
            this.token = token;
            session++;
            clearKeys();
            track = null;
            revision = 0L;
            consumedRevision = 0L;
            lastChange = Long.MIN_VALUE;
            ownUntil = Long.MIN_VALUE;
            latest = null;
        }
        if (observed == null) {
            return;
        }
        // The first track observed after a reset never counts as a change, because differs returns
        // false for a null previous track.
        if (observed.differs(track)) {
            revision++;
            lastChange = time;
            // A change inside the window opened by dispatched is recorded as already consumed.
            if (time <= ownUntil) {
                consumedRevision = revision;
            }
        }
        track = observed;
    }

    Command begin(String direction, long now) {
        if (latest != null && direction.equals(latest.direction)
                && now - latest.at <= DUPLICATE_MS) {
            return null;
        }
        // Example: a change at 1000 that is not yet consumed and a begin at 1200 give recent=true,
        // and that change is consumed; a begin at 1300 would give false instead.
        boolean recent = revision > consumedRevision
                && lastChange != Long.MIN_VALUE && now - lastChange <= LOOKBACK_MS;
        if (recent) {
            consumedRevision = revision;
        }
        // The press is attached at begin time. A release that happens while the command waits is
        // therefore still seen by finish through the shared Press object.
        latest = new Command(++nextId, session, revision, now, direction, recent);
        latest.press = matchingPress(direction, now);
        return latest;
    }

    String finish(Command command, long now) {
        // Checks run in a fixed order: session first, then the held-key rules, then the recent
        // transition found by begin, then a change that arrived after begin.
        if (command.session != session) {
            return "session_changed";
        }
        Press press = command.press;
        if (press != null && now - press.at <= MAX_PRESS_MS) {
            long heldUntil = press.released >= 0L ? press.released : now;
            // Held means down for at least HOLD_MS, measured up to the release, or up to now if
            // the key is still down. A canceled press, or one from before clearKeys, never counts.
            // Example: down at 0 and still down at a finish at 600 gives heldUntil 600, which
            // qualifies.
            if (heldUntil - press.at >= HOLD_MS && !press.canceled
                    && press.generation == keyGeneration) {
                // For a held key, only the first command is dispatched and later ones from the
                // same press are skipped. A track change since the down also skips the command and
                // is marked consumed.
                if (press.dispatched) {
                    return "held_key_already_dispatched";
                }
                if (revision > press.revision) {
                    consumedRevision = revision;
                    return "held_key_track_transition";
                }
            }
        }
        if (command.recentTransition) {
            return "recent_track_transition";
        }
        // Only a change newer than both the command's starting revision and everything already
        // consumed blocks the dispatch.
        if (revision > command.revision && revision > consumedRevision) {
            consumedRevision = revision;
            return "track_transition_during_wait";
        }
        return "dispatch";
    }

    void dispatched(Command command, long now) {
        if (command.press != null) {
            command.press.dispatched = true;
        }
        dispatched(now);
    }

    /**
     * Opens the own-result window and marks every revision seen so far as consumed.
     */
    void dispatched(long now) {
        ownUntil = now + OWN_RESULT_MS;
        consumedRevision = revision;
    }

    long revision() {
        return revision;
    }

    static final class Track {
        final String id;
        final String title;
        final String artist;

        Track(String id, String title, String artist) {
            this.id = clean(id);
            this.title = clean(title);
            this.artist = clean(artist);
        }

        static String clean(String value) {
            return value == null ? "" : value.trim();
        }

        /**
         * A change requires either both ids non-empty and different, or title and artist present
         * on both sides with either one differing. Missing data on either side counts as no
         * change. Example: ids "" and "a" fall through to the title and artist check.
         */
        boolean differs(Track previous) {
            if (previous == null) {
                return false;
            }
            if (!id.isEmpty() && !previous.id.isEmpty() && !id.equals(previous.id)) {
                return true;
            }
            return !title.isEmpty() && !artist.isEmpty()
                    && !previous.title.isEmpty() && !previous.artist.isEmpty()
                    && (!title.equals(previous.title) || !artist.equals(previous.artist));
        }
    }

    static final class Command {
        final long id;
        final long session;
        final long revision;
        final long at;
        final String direction;
        final boolean recentTransition;
        Press press;

        Command(long id, long session, long revision, long at, String direction,
                boolean recentTransition) {
            this.id = id;
            this.session = session;
            this.revision = revision;
            this.at = at;
            this.direction = direction;
            this.recentTransition = recentTransition;
        }
    }

    private static final class Press {
        final String direction;
        final int device;
        final long downTime;
        final long at;
        final long revision;
        final long generation;
        long released = -1L;
        boolean canceled;
        boolean dispatched;

        Press(String direction, int device, long downTime, long at, long revision,
                long generation) {
            this.direction = direction;
            this.device = device;
            this.downTime = downTime;
            this.at = at;
            this.revision = revision;
            this.generation = generation;
        }
    }
}
