package com.solriria.weatherhere.maps;

import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.VisibleRegion;


import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A GoogleMap for tests. Play services' side of the map (the delegate) is a proxy that records what
 * the app asks of it and answers with empty values; click() and clickInfoWindow() call the
 * listeners that the app set, as the map does when it is touched.
 */
final class FakeMap {
    static final LatLng CENTER = new LatLng(40, -100);

    /** Every delegate call, as {method name, first argument}. */
    final List<Object[]> calls = new CopyOnWriteArrayList<>();
    final List<Object> markers = new CopyOnWriteArrayList<>();
    /** The tiles that the map asked of the app's tile providers. */
    final List<Tile> tiles = new CopyOnWriteArrayList<>();
    final GoogleMap map = new GoogleMap((IGoogleMapDelegate) proxy(IGoogleMapDelegate.class, null));

    FakeMap() {
        // what MapsInitializer does with Play services' camera factory
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) proxy(ICameraUpdateFactoryDelegate.class, null));
    }

    /** The delegate's names for Marker.setTitle and getTitle, found by watching a marker call them. */
    private static final String SET_TITLE = nameOf(m -> m.setTitle("")), GET_TITLE = nameOf(Marker::getTitle);

    private static String nameOf(Consumer<Marker> use) {
        String[] name = new String[1];
        use.accept(new Marker((zzah) Proxy.newProxyInstance(zzah.class.getClassLoader(), new Class<?>[]{zzah.class}, (p, m, args) -> {
            name[0] = m.getName();
            return null;
        })));
        return name[0];
    }

    /** A marker answers its options' position and the title last set. */
    private Object proxy(Class<?> type, MarkerOptions marker) {
        String[] title = {marker == null ? null : marker.getTitle()};
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            Object arg = args == null ? null : args[0];
            Class<?> r = m.getReturnType();
            if (m.getDeclaringClass() == Object.class || r == boolean.class && type.isInstance(arg)) {
                return m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("toString") ? type.getName() : p == arg;
            }
            calls.add(new Object[]{m.getName(), arg});
            if (m.getName().equals(SET_TITLE)) {
                title[0] = (String) arg;
            }
            if (m.getName().equals(GET_TITLE)) return title[0];
            if (r == LatLng.class) return marker == null ? null : marker.getPosition();
            if (r == CameraPosition.class) return new CameraPosition(CENTER, 8, 0, 0);
            if (r == VisibleRegion.class) {
                LatLngBounds b = new LatLngBounds(new LatLng(35, -105), new LatLng(45, -95));
                return new VisibleRegion(b.southwest, b.northeast, b.southwest, b.northeast, b);
            }
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (arg instanceof TileOverlayOptions) {
                drawTile(((TileOverlayOptions) arg).getTileProvider());
            }
            if (r.isInterface()) {
                Object result = proxy(r, m.getName().equals("addMarker") ? (MarkerOptions) arg : null);
                if (m.getName().equals("addMarker")) markers.add(result);
                return result;
            }
            return null;
        });
    }

    /** Like the map, asks a new overlay for a tile (over the central US) a little later, off the UI thread. */
    private void drawTile(TileProvider provider) {
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            tiles.add(provider.getTile(3, 6, 4));
        }).start();
    }


    /** The first arguments of the delegate calls of that name, oldest first. */
    List<Object> args(String method) {
        List<Object> list = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(method)) list.add(call[1]);
        }
        return list;
    }

    /** The title of the marker added last. */
    String markerTitle() {
        return markers.isEmpty() ? null : new Marker((zzah) markers.get(markers.size() - 1)).getTitle();
    }

    void click(LatLng point) throws Exception {
        callListener("setOnMapClickListener", point);
    }

    void clickInfoWindow() throws Exception {
        callListener("setOnInfoWindowClickListener", markers.get(markers.size() - 1));
    }

    /** Calls the one-argument method of the listener last set through setter. */
    private void callListener(String setter, Object value) throws Exception {
        List<Object> set = args(setter);
        Object listener = set.get(set.size() - 1);
        for (Method m : listener.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(value) && m.getDeclaringClass() != Object.class) {
                m.setAccessible(true);
                m.invoke(listener, value);
                return;
            }
        }
        throw new AssertionError("no listener method for " + value);
    }

    /** Runs the main looper until the condition holds, while the app's threads fetch from the stand-in. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
