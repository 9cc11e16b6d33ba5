// The app's start on a head unit, played in Robolectric (stubs/, not a test: it asserts nothing and
// the test command does not run it). The MediaCenter stand-in is registered, Yandex Music and Road
// Assistant are absent, BOOT_COMPLETED is delivered and the launcher icon is tapped; Android's part of
// starting a requested service is played here. It prints what the screen shows, what the media
// center holds and the diagnostics report.
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ru.veldano.yandexmediabridge.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HeadUnitStart {
    private final ServiceHost host = new ServiceHost();

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        MediaCenterStandIn mediaCenter = MediaCenterStandIn.install(app);
        shadowOf(app).declareComponentUnbindable(new ComponentName("ru.yandex.music",
                "ru.yandex.music.common.media.mediabrowser.MusicBrowserService"));
        shadowOf(app).checkActivities(true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        host.settle();

        StringBuilder shown = new StringBuilder();
        collectText(screen.getWindow().getDecorView(), shown);
        System.out.println("== screen (finishing=" + screen.isFinishing() + ")\n" + shown);
        System.out.println("== media center\n" + mediaCenter);
        Bundle diagnostics = app.getContentResolver().call(
                Uri.parse("content://ru.veldano.yandexmediabridge.diagnostics"),
                "snapshot", null, null);
        System.out.println("== diagnostics schema=" + diagnostics.getInt("schema")
                + " session=" + diagnostics.getString("session") + "\n"
                + diagnostics.getString("report"));
    }

    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView text) {
            out.append(text.getText()).append('\n');
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }
}
