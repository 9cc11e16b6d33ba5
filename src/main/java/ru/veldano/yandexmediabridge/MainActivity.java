/*
 * On launch it starts the bridge foreground service, then tries to open a fixed activity in
 * another package and finishes itself. Only when that launch throws does it build a centred title
 * and status screen in code.
 */
package ru.veldano.yandexmediabridge;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivity extends Activity {
    private static final ComponentName ROAD_ASSISTANT = new ComponentName(
            "com.example.instrumentawdprobe",
            "com.example.instrumentawdprobe.MainActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startForegroundService(new Intent(this, BridgeService.class));
        try {
            // CLEAR_TOP clears any activities above an existing instance of the target in its task
            // instead of stacking a new copy.
            startActivity(new Intent().setComponent(ROAD_ASSISTANT)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return;
        } catch (RuntimeException ignored) {}
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Padding is given in pixels, while setTextSize below takes scaled sp.
        root.setPadding(48, 48, 48, 48);
        root.setBackgroundColor(Color.rgb(16, 16, 16));
        TextView title = new TextView(this);
        title.setText(R.string.bridge_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView status = new TextView(this);
        status.setText(R.string.bridge_status);
        status.setTextColor(Color.LTGRAY);
        status.setTextSize(19);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 32, 0, 0);
        root.addView(status);
        setContentView(root);
    }
}
