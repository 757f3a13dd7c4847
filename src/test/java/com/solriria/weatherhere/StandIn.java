/*
 * Starts StandInServer and rewrites the static base-URL and host fields read by the app's URL
 * builders, alert registration, map layer providers, warning loader and place search. Their
 * requests then go to the server's per-host bases instead of the public hosts. It must run before
 * the code under test makes the requests it should receive. The server is returned so callers can
 * read its recorded requests.
 */
package com.solriria.weatherhere;

import com.solriria.weatherhere.alerts.AlertManager;
import com.solriria.weatherhere.location.LocationSearcher;
import com.solriria.weatherhere.maps.WarningLoader;

import app.cache.CountyLinesProvider;
import app.cache.GoesSatelliteProvider;
import app.cache.MesonetProvider;
import app.cache.NowCoastProvider;
import app.cache.NwsRadarProvider;
import app.nws.NwsUrls;
import stubs.server.StandInServer;

/** Starts the stand-in web server and points the app's host settings at it. */
public final class StandIn {
    private StandIn() {
    }

    public static StandInServer serve() {
        StandInServer server = StandInServer.start();
        // server.base gives the server's base for a public host name. Fields sharing one host are
        // told apart by a path suffix, such as /alerts, /cap or /register.
        NwsUrls.API_BASE = server.base("api.weather.gov");
        NwsUrls.FORECAST_BASE = server.base("forecast.weather.gov");
        // Mapping each public host to its own base lets several URL builders share one running
        // server.
        NwsUrls.WEATHER_BASE = server.base("www.weather.gov");
        NwsUrls.SYNOPTIC_BASE = server.base("api.synopticdata.com");
        NwsUrls.PING_BASE = server.base("www.app-host.example");
        NwsUrls.TIDES_API_BASE = server.base("api.tidesandcurrents.noaa.gov");
        NoaaNoteHandler.NOTE_BASE = server.base("www.app-host.example") + "/weather";
        NwsUrls.ALERTS_BASE_URL = server.base("www.app-host.example") + "/alerts";
        NwsUrls.CAP_BASE_URL = server.base("www.app-host.example") + "/cap";
        NwsUrls.NOAA_WEATHER_BASE_URL = server.base("www.app-host.example") + "/noaa";
        AlertManager.alertServerUrl = server.base("www.app-host.example") + "/register";
        NowCoastProvider.baseUrl = server.base("nowcoast.noaa.gov");
        NwsRadarProvider.baseUrl = server.base("idpgis.ncep.noaa.gov");
        MesonetProvider.baseUrl = server.base("mesonet.agron.iastate.edu");
        GoesSatelliteProvider.baseUrl = server.base("earthlive.maptiles.arcgis.com");
        CountyLinesProvider.baseUrl = server.base("tigerweb.geo.census.gov");
        WarningLoader.baseUrl = server.base("www.weather.gov");
        LocationSearcher.arcgisHost = server.base("geocode.arcgis.com");
        LocationSearcher.geonamesHost = server.base("www.geonames.org");
        return server;
    }
}
