/*
 * Builds the phone side of the data layer for the watch tests. The request builders (current,
 * currentIcon, forecast, item) fill PutDataMapRequests. items() turns each request into a mocked
 * DataItem carrying its URI, its serialised bytes and its asset keys, and events() wraps those
 * items as changed events. connection() returns a mocked client whose enqueue completes every call
 * at once with one shared Reply, so stored items, put results and asset streams all come from that
 * one object.
 */
package com.solriria.weatherhere;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.objenesis.ObjenesisStd;

/**
 * The phone at the other end of the data layer, for the watch's tests and its start command: the
 * items it sends (keys as WearUpdateService writes them) and a connected Play services client
 * whose every call succeeds: the items stored earlier are read back, each asset fetched is a
 * small icon, puts go nowhere. The data layer itself is Play services, which is not here.
 */
class Phone {

    /**
     * The answer to every data layer call: the stored items, a put's result, an asset's bytes.
     * Made without its constructor (by Objenesis): the DataHolder behind a real buffer is Android
     * bytecode that the JVM does not verify.
     */
    static class Reply extends DataItemBuffer implements DataApi.DataItemResult, DataApi.GetFdForAssetResult {
        /**
         * Set by connection right after the instance is made; it stays null otherwise, so getCount
         * and iterator would throw until it is set.
         */
        List<DataItem> stored;

        /**
         * Exists only to compile against the buffer's one-argument constructor; connection never
         * runs it.
         */
        Reply() {
            super(null);
        }

        /**
         * One Reply answers every kind of call, so each interface method gives a fixed answer:
         * success, no single item, no descriptor.
         */
        @Override public Status getStatus() { return Status.RESULT_SUCCESS; }
        @Override public int getCount() { return stored.size(); }
        @Override public Iterator<DataItem> iterator() { return stored.iterator(); }
        /**
         * Nothing to free, since no holder sits behind this buffer.
         */
        @Override public void release() {}
        @Override public DataItem getDataItem() { return null; }
        @Override public ParcelFileDescriptor getFd() { return null; }
        /**
         * Encodes a new PNG on each call, so several icon fetches each read a full stream from its
         * start.
         */
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(icon()); }
    }

    /** Data items changed, as a listener receives them; made like Reply. */
    static class Events extends DataEventBuffer {
        /**
         * Set by events(); like Reply.stored, it is null until then.
         */
        List<DataEvent> events;

        Events() {
            super(null);
        }

        /**
         * For-each loops and FreezableUtils.freezeIterable walk the buffer through this iterator;
         * the other buffer methods are not overridden.
         */
        @Override public Iterator<DataEvent> iterator() { return events.iterator(); }
    }

    /**
     * With no arguments the stored list is empty, so reading the stored items back yields nothing.
     */
    static GoogleApiClient connection(PutDataMapRequest... stored) {
        Reply reply = new ObjenesisStd().newInstance(Reply.class);
        reply.stored = items(stored);

        GoogleApiClient client = mock(GoogleApiClient.class);
        // Reporting a connected client with a successful blockingConnect lets code that connects
        // before fetching an asset go straight on.
        when(client.isConnected()).thenReturn(true);
        when(client.getLooper()).thenReturn(Looper.getMainLooper());
        when(client.blockingConnect(anyLong(), any())).thenReturn(new ConnectionResult(ConnectionResult.SUCCESS));
        // Listener holders run on the main looper, so data layer callbacks arrive where the tests
        // idle the looper.
        when(client.registerListener(any())).thenAnswer(call ->
                ListenerHolders.createListenerHolder(call.getArgument(0), Looper.getMainLooper(), "listener"));
        // Sets the result before returning the call as its pending result, so await or a result
        // callback gets Reply at once; tests count these enqueue calls to see how many requests
        // were made.
        when(client.enqueue(any())).thenAnswer(call -> {
            BaseImplementation.ApiMethodImpl method = call.getArgument(0);
            method.setResult(reply);
            return method;
        });
        return client;
    }

    /**
     * 48 by 48 pixels, all yellow; PNG is lossless, so the quality argument of 100 has no effect.
     */
    static byte[] icon() {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * The prefix picks the receiver: "/notification" for NotificationUpdateService, "/app" for the
     * watch screen.
     */
    static PutDataMapRequest current(String prefix) {
        PutDataMapRequest request = item(prefix + "/current");
        DataMap map = request.getDataMap();
        map.putString("location", "Springfield");
        map.putString("conditions", "Partly Cloudy");
        map.putString("temp", "72");
        map.putString("tempDegree", "°F");
        map.putString("wind", "10 mph");
        map.putString("windDirShort", "NW");
        map.putString("windDir", "Northwest");
        map.putBoolean("hazards", true);
        return request;
    }

    static PutDataMapRequest currentIcon(String prefix) {
        PutDataMapRequest request = item(prefix + "/currentIcon");
        // items() replaces this asset with a mocked DataItemAsset whose id is "asseticon".
        request.getDataMap().putAsset("icon", Asset.createFromBytes(icon()));
        return request;
    }

    /**
     * Always under "/notification" with two days; day 0 has "--°F" as its day temperature, and the
     * notification test expects that day on a single page.
     */
    static PutDataMapRequest forecast() {
        PutDataMapRequest request = item("/notification/forecast");
        DataMap map = request.getDataMap();
        map.putInt("dayCount", 2);
        String[][] days = {{"Tonight", "--°F", "58°F"}, {"Tuesday", "75°F", "60°F"}};
        for (int i = 0; i < 2; i++) {
            // Keys are the day index followed by the field name, e.g. "0dayName" and "1nightTemp".
            map.putString(i + "dayName", days[i][0]);
            map.putString(i + "dayTemp", days[i][1]);
            map.putString(i + "nightTemp", days[i][2]);
            map.putAsset(i + "dayIcon", Asset.createFromBytes(icon()));
            map.putAsset(i + "nightIcon", Asset.createFromBytes(icon()));
        }
        return request;
    }

    /**
     * The timestamp makes two requests for the same path carry different bytes; alone it is the
     * whole payload of items such as "/notification/remove" or "/app/error".
     */
    static PutDataMapRequest item(String path) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putLong("timeStamp", System.currentTimeMillis());
        return request;
    }

    /** The items as they reach the watch's listeners. */
    static DataEventBuffer events(PutDataMapRequest... sent) {
        List<DataEvent> events = new ArrayList<>();
        for (DataItem item : items(sent)) {
            DataEvent event = mock(DataEvent.class);
            // Every event is a change; freeze returns the same mock, so freezeIterable hands the
            // listener these very events.
            when(event.getType()).thenReturn(DataEvent.TYPE_CHANGED);
            when(event.getDataItem()).thenReturn(item);
            when(event.freeze()).thenReturn(event);
            events.add(event);
        }
        Events buffer = new ObjenesisStd().newInstance(Events.class);
        buffer.events = events;
        return buffer;
    }

    /** Each request as the data item Play services stores from it, its assets stored too. */
    static List<DataItem> items(PutDataMapRequest... sent) {
        List<DataItem> items = new ArrayList<>();
        for (PutDataMapRequest request : sent) {
            // asPutDataRequest serialises the map, which gives the bytes that getData returns
            // below.
            PutDataRequest put = request.asPutDataRequest();
            Map<String, DataItemAsset> assets = new HashMap<>();
            for (String key : put.getAssets().keySet()) {
                DataItemAsset asset = mock(DataItemAsset.class);
                // Ids are "asset" plus the map key, e.g. "asset0dayIcon"; any asset fetch still
                // resolves to Reply's yellow icon, whatever the id.
                when(asset.getId()).thenReturn("asset" + key);
                assets.put(key, asset);
            }
            DataItem item = mock(DataItem.class);
            when(item.getUri()).thenReturn(put.getUri());
            when(item.getData()).thenReturn(put.getData());
            when(item.getAssets()).thenReturn(assets);
            when(item.freeze()).thenReturn(item);
            items.add(item);
        }
        return items;
    }
}
