// Stand-in for Android's part in starting services (stubs/): Robolectric records each
// startService or startForegroundService of the app but creates no service. This host creates each
// requested service of the app once and delivers every start command to it, as Android does.
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

public final class ServiceHost {
    private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** Runs what is due on the main looper and starts each service of the app that was asked for. */
    public void settle() {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null; ) {
            if (!app.equals(intent.getComponent().getPackageName())) {
                continue;
            }
            ServiceController<? extends Service> service = running.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService(serviceClass(intent), intent).create();
                running.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The running instance of a service of the app, or null when it was never started. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = running.get(
                new ComponentName(RuntimeEnvironment.getApplication(), type));
        return service == null ? null : type.cast(service.get());
    }

    /** Destroys every service it started, as Android does when the app's process ends. */
    public void stopAll() {
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        running.clear();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
