/*
 * Draws a transparent navigation overlay: a blue maneuver card with a turn arrow, distance and
 * road name at top left, a dark route bar at bottom left, and a speed-limit disc at top right.
 * Callers push every value through update, which normalizes the values and invalidates the view.
 * onDraw then derives one scale factor from the view size and draws each section only when its
 * data is present. All helpers share one Paint and one Path, so each helper sets the paint state
 * it needs and puts back the alignment or fill style that later helpers assume.
 */
package ru.veldano.yandexmediabridge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class LauncherRouteChromeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private String maneuverResourceId = "";
    private String nextRoadName = "";
    private String speedLimit = "";
    private int maneuverDistanceMeters;
    private int routeDistanceMeters;
    private int routeTimeSeconds;
    private boolean maneuverVisible;

    LauncherRouteChromeView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    void update(
            String maneuverResourceId,
            String nextRoadName,
            int maneuverDistanceMeters,
            int routeDistanceMeters,
            int routeTimeSeconds,
            String speedLimit,
            boolean visible) {
        // Nulls become empty strings so onDraw can call isEmpty directly, and the speed limit is
        // trimmed so a blank value hides the disc.
        this.maneuverResourceId = maneuverResourceId == null ? "" : maneuverResourceId;
        this.nextRoadName = nextRoadName == null ? "" : nextRoadName;
        this.speedLimit = speedLimit == null ? "" : speedLimit.trim();
        // Negatives clamp to zero, which onDraw treats as absent: a route time of -5 stores 0, and
        // with zero distance the route bar is not drawn.
        this.maneuverDistanceMeters = Math.max(0, maneuverDistanceMeters);
        this.routeDistanceMeters = Math.max(0, routeDistanceMeters);
        this.routeTimeSeconds = Math.max(0, routeTimeSeconds);
        maneuverVisible = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // Scale is the smaller of the width and height ratios to 900x520, with a floor of 0.66: an
        // 1800x520 view gives min(2.0, 1.0) = 1.0, and a 450x260 view gives 0.5, which is raised
        // to 0.66.
        float scale = Math.max(0.66f, Math.min(getWidth() / 900.0f, getHeight() / 520.0f));
        // A positive distance alone is enough to draw the card, and an empty id then gets a
        // straight arrow.
        if (maneuverVisible && (!maneuverResourceId.isEmpty() || maneuverDistanceMeters > 0)) {
            drawManeuverCard(canvas, scale);
        }
        if (routeDistanceMeters > 0 || routeTimeSeconds > 0) {
            drawRouteProgress(canvas, scale);
        }
        if (!speedLimit.isEmpty()) {
            drawSpeedLimit(canvas, scale);
        }
    }

    private void drawManeuverCard(Canvas canvas, float scale) {
        float margin = 16 * scale;
        float width = Math.min(getWidth() * 0.58f, 360 * scale);
        float height = (nextRoadName.isEmpty() ? 96 : 124) * scale;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(238, 17, 105, 224));
        RectF card = new RectF(margin, margin, margin + width, margin + height);
        canvas.drawRoundRect(card, 18 * scale, 18 * scale, paint);
        drawManeuverArrow(canvas, margin + 49 * scale, margin + 46 * scale, scale);

        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(34 * scale);
        paint.setColor(Color.WHITE);
        canvas.drawText(formatDistance(maneuverDistanceMeters), margin + 94 * scale, margin + 58 * scale, paint);

        if (!nextRoadName.isEmpty()) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            paint.setTextSize(20 * scale);
            paint.setColor(Color.argb(230, 255, 255, 255));
            // Names longer than 25 characters are cut to 24 characters plus an ellipsis.
            canvas.drawText(ellipsize(nextRoadName, 25), margin + 18 * scale, margin + 103 * scale, paint);
        }
    }

    private void drawManeuverArrow(Canvas canvas, float cx, float cy, float scale) {
        // Matching is by substring on the lowercased id with hyphens turned into underscores, so
        // "U-Turn-Right" becomes "u_turn_right" and passes both the U-turn check and the right
        // check.
        String resource = maneuverResourceId.toLowerCase(Locale.US).replace('-', '_');
        boolean left = resource.contains("left");
        boolean right = resource.contains("right");
        boolean uturn = resource.contains("uturn") || resource.contains("u_turn");
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8 * scale);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.WHITE);
        arrow.reset();
        // The U-turn test comes first, so an id with both a U-turn word and a side word gets the
        // U-turn shape; without "right" it bends left.
        if (uturn) {
            float direction = right ? 1 : -1;
            arrow.moveTo(cx, cy + 24 * scale);
            arrow.lineTo(cx, cy - 7 * scale);
            arrow.quadTo(cx, cy - 27 * scale, cx + direction * 22 * scale, cy - 27 * scale);
            arrow.lineTo(cx + direction * 33 * scale, cy - 27 * scale);
            canvas.drawPath(arrow, paint);
            drawArrowHead(canvas, cx + direction * 33 * scale, cy - 27 * scale, direction, 0, scale);
        } else if (left || right) {
            float direction = right ? 1 : -1;
            arrow.moveTo(cx, cy + 27 * scale);
            arrow.lineTo(cx, cy - 3 * scale);
            arrow.lineTo(cx + direction * 27 * scale, cy - 27 * scale);
            canvas.drawPath(arrow, paint);
            drawArrowHead(canvas, cx + direction * 27 * scale, cy - 27 * scale, direction, -1, scale);
        } else {
            canvas.drawLine(cx, cy + 27 * scale, cx, cy - 29 * scale, paint);
            drawArrowHead(canvas, cx, cy - 29 * scale, 0, -1, scale);
        }
        // Restores fill so the distance text that drawManeuverCard draws next is filled rather
        // than outlined.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws two barbs from the tip (x, y), pointing back against (dx, dy); the direction is
     * normalized here, so it need not have unit length.
     */
    private void drawArrowHead(Canvas canvas, float x, float y, float dx, float dy, float scale) {
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero direction has no heading, so no head is drawn.
        if (length < 0.1f) {
            return;
        }
        float ux = dx / length;
        float uy = dy / length;
        float head = 18 * scale;
        float side = 10 * scale;
        arrow.reset();
        arrow.moveTo(x, y);
        // Each barb steps head units back along the unit direction and side units along its
        // perpendicular, one barb on each side: for (0, -1) the barbs land at (x ± side, y +
        // head), below an upward tip.
        arrow.lineTo(x - ux * head - uy * side, y - uy * head + ux * side);
        arrow.moveTo(x, y);
        arrow.lineTo(x - ux * head + uy * side, y - uy * head - ux * side);
        canvas.drawPath(arrow, paint);
    }

    private void drawRouteProgress(Canvas canvas, float scale) {
        float margin = 16 * scale;
        float barHeight = 58 * scale;
        float y = getHeight() - barHeight - margin;
        float width = Math.min(getWidth() - 32 * scale, 490 * scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(222, 25, 27, 31));
        RectF card = new RectF(margin, y, margin + width, y + barHeight);
        canvas.drawRoundRect(card, margin, margin, paint);

        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(23 * scale);
        paint.setColor(Color.WHITE);
        // A missing value shows a dash, so the other value keeps its place in the combined text.
        String distance = routeDistanceMeters > 0 ? formatDistance(routeDistanceMeters) : "—";
        String duration = routeTimeSeconds > 0 ? formatDuration(routeTimeSeconds) : "—";
        canvas.drawText(distance + "   " + duration, margin + 20 * scale, y + 37 * scale, paint);

        if (routeTimeSeconds > 0) {
            // Arrival is the current wall-clock time plus the remaining seconds, in 24-hour HH:mm,
            // and it changes only when the view redraws.
            String arrival = new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(new Date(System.currentTimeMillis() + routeTimeSeconds * 1000L));
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(Color.argb(225, 255, 255, 255));
            canvas.drawText(arrival, margin + width - 20 * scale, y + 37 * scale, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }

        paint.setColor(Color.rgb(54, 196, 95));
        // A strip 3 units high along the bar's bottom edge, inset 12 units from each side.
        RectF progress = new RectF(
                margin + 12 * scale,
                y + barHeight - 6 * scale,
                margin + width - 12 * scale,
                y + barHeight - 3 * scale);
        canvas.drawRoundRect(progress, 2 * scale, 2 * scale, paint);
    }

    private void drawSpeedLimit(Canvas canvas, float scale) {
        float radius = 31 * scale;
        float cx = getWidth() - 16 * scale - radius;
        float cy = 16 * scale + radius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * scale);
        paint.setColor(Color.rgb(225, 36, 36));
        // The ring radius is inset by half of its 6-unit stroke, so its outer edge meets the edge
        // of the white disc.
        canvas.drawCircle(cx, cy, radius - 3 * scale, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Values of three or more characters, such as 110, get the smaller font so they fit inside
        // the disc.
        paint.setTextSize((speedLimit.length() > 2 ? 22 : 25) * scale);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.rgb(28, 28, 28));
        // Ascent is negative and descent is positive, so subtracting their average from cy centres
        // the glyphs vertically.
        float baseline = cy - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(speedLimit, cx, baseline, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private static String formatDistance(int meters) {
        // 12400 m rounds to 12 km, 1530 m shows one decimal as 1.5 km with the locale's separator,
        // and 850 m stays in metres; 9960 m shows 10.0 km because %.1f rounds.
        if (meters >= 10000) {
            return Math.round(meters / 1000f) + " км";
        }
        if (meters >= 1000) {
            return String.format(Locale.getDefault(), "%.1f км", meters / 1000f);
        }
        return meters + " м";
    }

    private static String formatDuration(int seconds) {
        // Seconds round up to whole minutes with a one-minute floor: 61 s gives 2 minutes, 3720 s
        // gives 62 minutes (1 h 2 min), and 3600 s gives exactly 1 h.
        int minutes = Math.max(1, (int) Math.ceil(seconds / 60d));
        if (minutes < 60) {
            return minutes + " мин";
        }
        int hours = minutes / 60;
        int rest = minutes % 60;
        return rest == 0 ? hours + " ч" : hours + " ч " + rest + " мин";
    }

    private static String ellipsize(String value, int max) {
        if (value == null || value.length() <= max) {
            return value == null ? "" : value;
        }
        // Keeping max - 1 characters plus the ellipsis gives exactly max characters.
        return value.substring(0, Math.max(1, max - 1)) + "…";
    }
}
