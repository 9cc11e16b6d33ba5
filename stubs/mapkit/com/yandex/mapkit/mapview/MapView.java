// Stand-in for Yandex MapKit (stubs/, not the real SDK): the served AAR is native Android code that
// cannot load on the JVM, so this plain class only keeps what the app gives it.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.yandex.mapkit.map.MapWindow;

/** A plain View that a layout can inflate; it renders no map and holds one MapWindow. */
public class MapView extends View {
    private final MapWindow mapWindow = new MapWindow();
    private boolean noninteractive;
    private boolean started;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public void setNoninteractive(boolean noninteractive) {
        this.noninteractive = noninteractive;
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

}
