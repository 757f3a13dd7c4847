/*
 * Runs ForecastFragmentLoader against the server StandIn.serve returns, with Robolectric supplying
 * the Android context and main looper; the load helper starts a load and pumps the looper until it
 * ends. The first test checks the assembled Forecast for two places; the next two check the
 * messages the loader gives for a stored error, a place outside the United States, failing hosts
 * and no network; the last two check the alert and station parsers on thin input. Static loader
 * flags and server faults are reset after every test.
 */
package api;

import com.solriria.weatherhere.StandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;


import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hazard;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.model.Units;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import app.nws.HazardsLoader;
import app.nws.ObservationLoader;

import stubs.server.StandInServer;

/**
 * The whole forecast of a place, loaded through ForecastFragmentLoader as the forecast tab asks for
 * it, from the stand-in NWS server; then the loader's own error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastFragmentLoaderTest {
    /**
     * Holds the request log and the per-host faults that the tests read and set.
     */
    private StandInServer server;

    @Before
    public void pointAtStandIn() {
        server = StandIn.serve();
    }

    /**
     * cacheFirst, useStoredError and the fault map outlive one test, so a test that changed them
     * would otherwise change the tests after it.
     */
    @After
    public void reset() {
        server.faults.clear();
        ForecastFragmentLoader.cacheFirst = true;
        ForecastFragmentLoader.useStoredError = false;
    }

    private ForecastFragmentLoader load(double lat, double lon) throws InterruptedException {
        ForecastFragmentLoader loader = new ForecastFragmentLoader();
        // Every part callback gets NO_OP, so only the end of the whole load is awaited.
        Runnable part = ForecastFragmentLoader.NO_OP;
        loader.setForecastCallback(part);
        loader.setXmlCallback(part);
        loader.setObservationCallback(part);
        loader.setAlertCallback(part);
        loader.setHazardsCallback(part);
        loader.setHwoCallback(part);
        // An array so the lambdas can set the flag; both callbacks given to loadForecast set it,
        // so whichever runs ends the wait.
        boolean[] done = new boolean[1];
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        loader.loadForecast(location, () -> done[0] = true, () -> done[0] = true, RuntimeEnvironment.getApplication());
        // Runs posted main-thread work and sleeps 10 ms per pass, for about ten seconds at most
        // before the assertion below fails.
        for (int i = 0; i < 1000 && !done[0]; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("the load ends", done[0]);
        return loader;
    }

    @Test
    public void loadsTheForecastOfTwoPlaces() throws Exception {
        Forecast denver = load(39.75, -104.99).getForecast();
        ForecastFragmentLoader.cacheFirst = false; // the old-API order: the DWML forecast leads
        Forecast duluth = load(46.80, -92.10).getForecast();
        for (Forecast f : new Forecast[] {denver, duluth}) {
            assertTrue(f.isValid());
            assertNotEquals("--", f.getDays()[1].getHighTemp(f.getUnits()));
            assertNotNull(f.getObservations().getObservedAt());
            assertTrue(f.getObservations().getSummary().length() > 0);
            assertNotNull(f.getSunrise());
        }
        assertEquals("Denver, CO", denver.getLocation());
        assertEquals("BOU", denver.getOffice());
        assertEquals(6, denver.getStations().size());
        assertTrue(duluth.getLocation(), duluth.getLocation().startsWith("Duluth"));
        // Duluth lies in the stand-in's winter storm band; Denver gets the outlook of its office
        assertEquals("Winter Storm Warning", duluth.getHazards()[0].getHeadline());
        // The outlook is expected as the last hazard, after any alerts.
        Hazard outlook = denver.getHazards()[denver.getHazards().length - 1];
        assertEquals("Hazardous Weather Outlook", outlook.getHeadline());
        assertTrue(outlook.getDetails().contains("Denver"));
    }

    @Test
    public void explainsAFailedLoad() throws Exception {
        ForecastFragmentLoader.useStoredError = true;
        ForecastFragmentLoader.storedError = "Blocked";
        int requests = server.requests.size();
        assertEquals("Blocked", load(39.75, -104.99).getErrorMessage());
        // An unchanged request count shows the stored error is returned without any request to the
        // server.
        assertEquals(requests, server.requests.size());
        ForecastFragmentLoader.useStoredError = false;

        // Coordinates in London, 51.5 N 0.12 W, fall outside the area the loader serves.
        assertTrue(load(51.5, -0.12).getErrorMessage().contains("outside of the United States"));

        // A 500 from these four hosts leaves the forecast without days.
        server.faults.put("api.weather.gov", 500);
        server.faults.put("forecast.weather.gov", 500);
        server.faults.put("www.weather.gov", 500);
        server.faults.put("api.synopticdata.com", 500);
        ForecastFragmentLoader loader = load(39.75, -104.99);
        assertTrue(loader.getErrorMessage(), loader.getErrorMessage().startsWith("There were errors downloading the forecast."));
        assertNull(loader.getForecast().getDays());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the loader reports the missing connection instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(load(39.75, -104.99).getErrorMessage().startsWith("No internet connection"));
    }

    @Test
    public void aFailedLoadWithoutAReadyCallbackKeepsItsMessage() throws Exception {
        for (String host : new String[] {"api.weather.gov", "forecast.weather.gov", "www.weather.gov", "api.synopticdata.com"}) {
            server.faults.put(host, 500);
        }
        ForecastFragmentLoader loader = new ForecastFragmentLoader();
        loader.setForecastCallback(ForecastFragmentLoader.NO_OP);
        loader.setXmlCallback(ForecastFragmentLoader.NO_OP);
        loader.setHazardsCallback(ForecastFragmentLoader.NO_OP);
        Location location = new Location("gps");
        location.setLatitude(39.75);
        location.setLongitude(-104.99);
        // The third argument is null, so the wait below polls for the error message instead of a
        // flag.
        loader.loadForecast(location, ForecastFragmentLoader.NO_OP, null, RuntimeEnvironment.getApplication());
        for (int i = 0; i < 1000 && loader.getErrorMessage() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(loader.getErrorMessage(), loader.getErrorMessage().startsWith("There were errors"));
    }

    @Test
    public void skipsAnAlertWithoutProperties() {
        Forecast forecast = new Forecast();
        // The second feature has no properties and is skipped; the load still returns true with
        // one hazard.
        assertTrue(HazardsLoader.loadFromAlerts(forecast, "{\"features\":[{\"properties\":{\"event\":\"Wind Advisory\"}},{}]}", false));
        assertEquals(1, forecast.getHazards().length);
        assertEquals("Wind Advisory", forecast.getHazards()[0].getHeadline());
    }

    @Test
    public void readsAStationWhoseWeatherIsEmpty() throws Exception {
        String xml = "<current_observation><location>Denver</location><weather/><temp_f>72</temp_f></current_observation>";
        Station station = ObservationLoader.parseXmlStation(DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
        // An empty weather element yields a null summary, not an empty string.
        assertNull(station.getObservations().getSummary());
        assertEquals(72, station.getObservations().getTemperatureIn(new Units()));
    }
}
