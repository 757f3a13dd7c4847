/*
 * Tests the phone side of the watch data link by running WearUpdateService and WearLoaderService
 * under Robolectric with a Mockito GoogleApiClient. Reflection places that client into the update
 * service. The mock's enqueue answer takes each PutDataRequest out of the queued call and files it
 * in sent by URI path, so assertions read what the watch would get. The tests carry intents
 * between the services by hand: nextStarted polls for the next started service, and start hands
 * its intent to the other service's onStartCommand.
 */
package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;


import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.solriria.weatherhere.model.Forecast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.objenesis.ObjenesisStd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.server.StandInServer;

/**
 * The phone's side of the watch link: the watch's request starts WearLoaderService, which loads
 * from the stand-in server and hands its result to WearUpdateService, which puts the items for the
 * watch. The data layer is Play services, which is not here: a connected client stands in for it
 * and keeps what is put.
 */
@RunWith(RobolectricTestRunner.class)
public class WearLinkTest {
    private StandInServer server;
    /** The items put for the watch, by path. */
    private final Map<String, PutDataRequest> sent = new LinkedHashMap<>();

    /** A received item list; made without its constructor (its DataHolder is Android bytecode). */
    static class Events extends DataEventBuffer {
        /**
         * The Events instance is made through Objenesis, so no constructor runs; this list is
         * assigned afterwards, and iterator reads only from it.
         */
        Iterable<DataEvent> events;

        Events() {
            super(null);
        }

        @Override public Iterator<DataEvent> iterator() { return events.iterator(); }
    }

    @Before
    public void pointAtStandIn() {
        server = StandIn.serve();
    }

    /**
     * Builds a client that reports itself connected and answers every enqueued call with a success
     * result. It records any field of type PutDataRequest declared on the call's class. A call
     * with no such field still succeeds but records nothing.
     */
    private GoogleApiClient dataLayer() {
        GoogleApiClient client = mock(GoogleApiClient.class);
        DataApi.DataItemResult done = mock(DataApi.DataItemResult.class);
        when(done.getStatus()).thenReturn(Status.RESULT_SUCCESS);
        when(client.isConnected()).thenReturn(true);
        // The main looper is returned so that result callbacks run on the thread that
        // ShadowLooper.idleMainLooper drives.
        when(client.getLooper()).thenReturn(Looper.getMainLooper());
        when(client.blockingConnect(anyLong(), any())).thenReturn(new ConnectionResult(ConnectionResult.SUCCESS));
        when(client.enqueue(any())).thenAnswer(call -> {
            BaseImplementation.ApiMethodImpl method = call.getArgument(0);
            for (Field f : method.getClass().getDeclaredFields()) {
                if (f.getType() == PutDataRequest.class) {
                    f.setAccessible(true);
                    PutDataRequest put = (PutDataRequest) f.get(method);
                    sent.put(put.getUri().getPath(), put);
                }
            }
            // Setting the result completes the pending call, so the service's callbacks run as if
            // the data layer had answered.
            method.setResult(done);
            return method;
        });
        return client;
    }

    /**
     * Creates the service first, then replaces its private apiClient field, so the injected client
     * takes the place of the one create may have set up.
     */
    private WearUpdateService updateService() throws Exception {
        WearUpdateService service = Robolectric.buildService(WearUpdateService.class).create().get();
        Field client = WearUpdateService.class.getDeclaredField("apiClient");
        client.setAccessible(true);
        client.set(service, dataLayer());
        return service;
    }

    /** The next service started, once the looper has run the loads' callbacks. */
    private Intent nextStarted() throws InterruptedException {
        Intent started = null;
        // This runs up to 1000 rounds of idling plus a 10 ms sleep, about ten seconds. The loads
        // finish on other threads and post back to the main looper.
        for (int i = 0; i < 1000 && started == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(started);
        return started;
    }

    /**
     * Calls onStartCommand directly with no flags and start id 1, skipping the framework's service
     * start.
     */
    private void start(Service service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    private DataMap item(String path) {
        // This decodes the recorded request's payload. It throws NullPointerException when nothing
        // was put at that path.
        return DataMap.fromByteArray(sent.get(path).getData());
    }

    @Test
    public void answersTheWatchsRequestWithTheWeatherHere() throws Exception {
        // The saved default place supplies the coordinates and the name Home, which the current
        // item is later asserted to carry.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("useDefaultLocation", true).putString("defaultLat", "39.75")
                .putString("defaultLon", "-104.99").putString("defaultName", "Home").commit();
        WearUpdateService update = updateService();

        // the watch's /app/request, as it arrives
        PutDataRequest request = PutDataMapRequest.create("/app/request").asPutDataRequest();
        DataItem item = mock(DataItem.class);
        when(item.getUri()).thenReturn(request.getUri());
        when(item.getData()).thenReturn(request.getData());
        when(item.getAssets()).thenReturn(Collections.emptyMap());
        // freeze returns the same mock, so a frozen copy still answers with the request's URI and
        // data.
        when(item.freeze()).thenReturn(item);
        DataEvent event = mock(DataEvent.class);
        when(event.getDataItem()).thenReturn(item);
        when(event.freeze()).thenReturn(event);
        // Objenesis creates the buffer without running its constructor.
        Events events = new ObjenesisStd().newInstance(Events.class);
        events.events = Collections.singletonList(event);
        update.onDataChanged(events);

        Intent load = nextStarted();
        assertEquals("com.solriria.weatherhere.WearLoaderService.WEARABLE_LOAD", load.getAction());
        start(Robolectric.buildService(WearLoaderService.class).create().get(), load);
        Intent handed = nextStarted();
        assertEquals("com.solriria.weatherhere.SYNC_APP_WEARABLE", handed.getAction());
        // The forecast carries the place name from the server's data, while the watch item below
        // shows the saved name Home.
        assertEquals("Denver, CO", ((Forecast) handed.getParcelableExtra("forecast")).getLocation());

        start(update, handed);
        // Waits up to 500 rounds of 10 ms for the icon item, which must carry exactly one asset.
        for (int i = 0; i < 500 && !sent.containsKey("/app/currentIcon"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        DataMap current = item("/app/current");
        assertEquals("Home", current.getString("location"));
        assertEquals("°F", current.getString("tempDegree"));
        assertNotNull(current.getString("conditions"));
        assertEquals(1, sent.get("/app/currentIcon").getAssets().size());
    }

    @Test
    public void aFailedLoadSendsTheErrorItem() throws Exception {
        // a place the forecast service does not cover
        Intent load = new Intent("com.solriria.weatherhere.WearLoaderService.WEARABLE_LOAD")
                .putExtra("provider", "watch").putExtra("lat", 51.5).putExtra("lon", -0.12);
        // The loader is started directly with the intent the update service would otherwise have
        // sent.
        start(Robolectric.buildService(WearLoaderService.class).create().get(), load);

        Intent handed = nextStarted();
        assertEquals("com.solriria.weatherhere.SYNC_APP_WEARABLE_ERROR", handed.getAction());
        start(updateService(), handed);
        assertNotNull(sent.get("/app/error"));
    }
}
