/*
 * Keeps an in-memory ring of at most 160 timestamped event strings for one scenario at a time.
 * begin clears the ring and bumps the sequence number. add keeps only events whose whole text
 * matches the allowlist, evicting the oldest entry when full and counting each eviction. snapshot
 * prints that eviction count, then the events in order. Every method synchronizes on the instance.
 */
package ru.veldano.yandexmediabridge;

import java.util.ArrayDeque;
import java.util.regex.Pattern;

/**
 * Bounded diagnostic trace. Events that do not match the allowlisted pattern are dropped.
 */
final class DiagnosticTrace {
    private static final Pattern SAFE =
            Pattern.compile("[A-Za-z0-9_.= :/-]{1,180}");

    private final ArrayDeque<String> events = new ArrayDeque<>();
    private long sequence;
    private long dropped;

    synchronized long begin(long now) {
        events.clear();
        dropped = 0L;
        sequence++;
        add(now, "scenario.begin");
        return sequence;
    }

    synchronized void add(long now, String event) {
        if (event == null || !SAFE.matcher(event).matches()) {
            return;
        }
        if (events.size() == 160) {
            events.removeFirst();
            dropped++;
        }
        events.addLast(now + "ms " + event);
    }

    synchronized long sequence() {
        return sequence;
    }

    synchronized String snapshot() {
        StringBuilder out = new StringBuilder()
                .append("dropped=").append(dropped).append('\n');
        for (String event : events) {
            out.append(event).append('\n');
        }
        return out.toString();
    }
}
