package ru.veldano.yandexmediabridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Converts per-edge traffic labels into runs of route polyline point indexes.
 * A missing or mismatched label list is rendered as one neutral run.
 */
final class TrafficRouteSegments {

    static final int UNKNOWN = 0;
    static final int FREE = 1;
    static final int LIGHT = 2;
    static final int HEAVY = 3;

    /**
     * @param firstPoint index of the first point of the run in the route polyline
     * @param lastPoint index of the last point of the run in the route polyline
     * @param trafficClass one of the traffic constants above
     */
    static final class Run {
        final int firstPoint;
        final int lastPoint;
        final int trafficClass;

        Run(final int firstPoint, final int lastPoint, final int trafficClass) {
            this.firstPoint = firstPoint;
            this.lastPoint = lastPoint;
            this.trafficClass = trafficClass;
        }
    }

    private TrafficRouteSegments() {
    }

    /**
     * Edge i joins points i and i+1, so each run ends on the point where the class changes and the
     * next run starts on it. Example: 5 points labelled FREE, FREE, HARD, BLOCKED give runs 0-2
     * FREE and 2-4 HEAVY.
     */
    static List<Run> buildRuns(
            final int pointCount,
            final List<String> edgeLabels) {
        // Fewer than two points means there are no edges to draw.
        if (pointCount < 2) {
            return Collections.emptyList();
        }
        final int edgeCount = pointCount - 1;
        // A null list or a wrong label count yields one UNKNOWN run over all points.
        if (edgeLabels == null || edgeLabels.size() != edgeCount) {
            return Collections.singletonList(new Run(0, pointCount - 1, UNKNOWN));
        }

        final List<Run> runs = new ArrayList<>();
        int first = 0;
        int currentClass = trafficClass(edgeLabels.get(0));
        for (int index = 1; index < edgeLabels.size(); index++) {
            final int nextClass = trafficClass(edgeLabels.get(index));
            if (nextClass != currentClass) {
                runs.add(new Run(first, index, currentClass));
                first = index;
                currentClass = nextClass;
            }
        }
        runs.add(new Run(first, edgeCount, currentClass));
        return runs;
    }

    static int trafficClass(final String label) {
        if (label == null) {
            return UNKNOWN;
        }
        // Locale.US keeps case mapping independent of the device locale. HARD, VERY_HARD and
        // BLOCKED merge into one class so adjacent ones form one run; any other label is UNKNOWN.
        switch (label.trim().toUpperCase(Locale.US)) {
            case "FREE":
                return FREE;
            case "LIGHT":
                return LIGHT;
            case "HARD":
            case "VERY_HARD":
            case "BLOCKED":
                return HEAVY;
            default:
                return UNKNOWN;
        }
    }
}
