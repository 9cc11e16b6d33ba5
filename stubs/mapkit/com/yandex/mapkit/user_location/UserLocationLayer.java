// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, so this plain class only keeps what the app gives it.
package com.yandex.mapkit.user_location;

import com.yandex.mapkit.map.MapWindow;

/** The user-location layer of one map window; draws nothing, keeps its flags. */
public final class UserLocationLayer {
    private boolean visible;
    private boolean headingModeActive;
    private boolean autoZoomEnabled = true;
    private boolean anchored = true;

    public UserLocationLayer(MapWindow mapWindow) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setHeadingModeActive(boolean active) {
        headingModeActive = active;
    }

    public void setAutoZoomEnabled(boolean enabled) {
        autoZoomEnabled = enabled;
    }

    public void resetAnchor() {
        anchored = false;
    }

}
