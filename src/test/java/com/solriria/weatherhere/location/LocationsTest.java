package com.solriria.weatherhere.location;

import com.solriria.weatherhere.StandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.GoogleApiClient;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.dialogs.AddLocationDialog;
import com.solriria.weatherhere.model.WLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.dialogs.ConfirmRemoveDialog;
import app.dialogs.LocationOptionsDialog;
import app.dialogs.RenameLocationDialog;
import app.dialogs.UpgradeDialog;


/** The location jobs from the main screen: locate the device, the saved list, adding a place. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WeatherActivity activity;

    @Before
    public void setUp() {
        // Fine location is granted before every test so each activity can locate; the permission
        // test denies it again first.
        StandIn.serve();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The fix is timestamped ageMillis before now with 50 m accuracy; age 0 is a fresh fix.
     */
    private static Location fix(String provider, double lat, double lon, long ageMillis) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(50);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    private void save(String... values) {
        for (int i = 0; i < values.length; i++) {
            // Keys are index, latitude and longitude, with the latitude 40.0 plus the index, for
            // example "1,41.0,-100.0" for the second value; commit writes synchronously, so an
            // activity built afterwards sees the entries.
            context.getSharedPreferences("locations", 0).edit().putString(i + "," + (40.0 + i) + ",-100.0", values[i]).commit();
        }
    }

    /**
     * Returns the first attached fragment of the type, dialog fragments included, and fails naming
     * the type when there is none.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName());
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.locationList);
        // The list is measured and laid out at exactly 1000x1000 so its view holders exist;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // .itemView then throws.
        int size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 1000, 1000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private AddLocationDialog addDialog() {
        activity.addLocation(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its tag, after idling lets the fragment transaction run.
        return (AddLocationDialog) activity.getSupportFragmentManager().findFragmentByTag("addLocation");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 waits of 25 ms, about 5 seconds, before the final check fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void locatesTheDeviceAndOffersAnOlderFixWhenNoneComes() throws Exception {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A fresh network fix, so the activity locates without offering an older one.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 39.7, -104.9, 0));
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        await(() -> activity.getLocation() != null);
        assertEquals(39.7, activity.getLocation().getLatitude(), 1e-9);

        // only a 20 minutes old fix: the bar comes after the timeout, its options offer that fix
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 35.1, -106.6, 20 * 60000));
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        // Three seconds of looper time pass the timeout that shows the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(page(LocateFragment.class).isBarVisible());
        activity.findViewById(R.id.notificationBar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = (AlertDialog) page(LocationOptionsDialog.class).getDialog();
        ListView items = options.getListView();
        // The first option offers the older fix, and choosing it sets the activity's location to
        // it.
        assertTrue(((String) items.getItemAtPosition(0)).startsWith("Use old location"));
        shadowOf(items).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35.1, activity.getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void stoppingTheFusedProviderWhileItConnectsEndsTheConnection() throws Exception {
        // The private apiClient is replaced by reflection with a mock, so the test can check that
        // stop calls disconnect on it.
        FuseGeoLocator fused = new FuseGeoLocator(null, null, true);
        GoogleApiClient connecting = mock(GoogleApiClient.class);
        Field client = FuseGeoLocator.class.getDeclaredField("apiClient");
        client.setAccessible(true);
        client.set(fused, connecting);
        fused.stop();
        verify(connecting).disconnect();
    }

    @Test
    public void grantingTheAskedPermissionLocates() throws Exception {
        // Denying the permission first makes the new activity ask for it, with request code 42.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 39.7, -104.9, 0));
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(42, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is simulated by calling the result handler with the same code and permissions.
        activity.onRequestPermissionsResult(42, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> activity.getLocation() != null && !activity.isLoading());
        // The expected name is what the activity reports for the fix at 39.7, -104.9 once loading
        // ends.
        assertEquals("6 miles SE of Denver, CO", activity.getLocationName());
    }

    @Test
    public void startsAtTheDefaultOrAWidgetsPlaceAndTheLocateTabLocates() throws Exception {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 39.7, -104.9, 0));
        // Home is the first entry, at 40.0, -100.0, and Cabin the second, at 41.0, -100.0.
        save("Home<seperator><seperator>false", "Cabin<seperator><seperator>false");
        // The default id is Home's coordinates without the index prefix.
        context.getSharedPreferences("locations", 0).edit().putString("defaultLocationID", "40.0,-100.0").commit();
        // The widget intent carries Cabin's location, so that start must show Cabin instead of the
        // default.
        Intent widget = new Intent(context, WeatherActivity.class).putExtra("widgetLocation", LocationsFragment.getLocations(context)[1].getLocation());
        // The widget start comes first, then a plain start that falls back to the default, Home.
        for (Intent start : new Intent[]{widget, new Intent(context, WeatherActivity.class)}) {
            activity = Robolectric.buildActivity(WeatherActivity.class, start).setup().get();
            await(() -> !activity.isLoading());
            assertEquals(start == widget ? "Cabin" : "Home", activity.getLocationName());
            assertTrue(((ViewGroup) activity.findViewById(R.id.forecastLayout)).getChildCount() > 0);
        }
        ViewGroup strip = activity.findViewById(R.id.tabStrip);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((Button) strip.getChildAt(i)).getText().equals("locate")) strip.getChildAt(i).performClick();
        }
        // An exact == works here because the latitude comes from the same literal given to the
        // shadow manager.
        await(() -> activity.getLocation().getLatitude() == 39.7 && !activity.isLoading());
        assertEquals("6 miles SE of Denver, CO", activity.getLocationName());
    }

    @Test
    public void savedListShowsRenamesSetsDefaultAndRemoves() {
        save("Home<seperator>Home town<seperator>false", "Cabin<seperator><seperator>false");
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        ViewGroup strip = activity.findViewById(R.id.tabStrip);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((Button) strip.getChildAt(i)).getText().equals("locations")) strip.getChildAt(i).performClick();
        }
        // Clicking row 1 selects Cabin, whose latitude is 41.0.
        row(1).performClick();
        assertEquals(41.0, activity.getLocation().getLatitude(), 1e-9);

        row(0).findViewById(R.id.locationOptions).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 of the row's menu is "Set as Default"; choosing it for row 0 stores Home's
        // coordinates as the default id.
        assertEquals("Set as Default", menu.getMenu().getItem(1).getTitle());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_default));
        assertEquals("40.0,-100.0", context.getSharedPreferences("locations", 0).getString("defaultLocationID", null));

        row(1).findViewById(R.id.locationOptions).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // Renaming the second entry, Cabin, stores the new name "Lake" at the same index.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_rename));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = (AlertDialog) page(RenameLocationDialog.class).getDialog();
        ((EditText) shadowOf(rename).getView()).setText("Lake");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lake", LocationsFragment.getLocations(context)[1].getName());

        ((LocationsArrayAdapter) ((RecyclerView) activity.findViewById(R.id.locationList)).getAdapter()).moveItem(0, 1);
        row(1).findViewById(R.id.locationOptions).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) page(ConfirmRemoveDialog.class).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, LocationsFragment.getLocations(context).length);
        assertEquals("Lake", LocationsFragment.getLocations(context)[0].getName());
    }

    @Test
    public void aDragOverTwoRowsMovesThePlaceAndKeepsTheOthersInOrder() {
        save("Home<seperator><seperator>false", "Cabin<seperator><seperator>false", "Lake<seperator><seperator>false");
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        ((LocationsArrayAdapter) ((RecyclerView) activity.findViewById(R.id.locationList)).getAdapter()).moveItem(0, 2);
        WLocation[] saved = LocationsFragment.getLocations(context);
        assertEquals("Cabin", saved[0].getName());
        assertEquals("Lake", saved[1].getName());
        assertEquals("Home", saved[2].getName());
    }

    @Test
    public void addsASuggestedPlaceAMapPointAndKeepsTheFreeLimit() throws Exception {
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        AddLocationDialog dialog = addDialog();
        AutoCompleteTextView box = (AutoCompleteTextView) shadowOf((AlertDialog) dialog.getDialog()).getView();
        LocationSearcher.AutocompleteAdapter suggestions = (LocationSearcher.AutocompleteAdapter) box.getAdapter();
        // Typing "Denv" starts filtering; suggestions arrive from the server after a delay, so
        // await waits for a first entry that begins with "Denver".
        suggestions.getFilter().filter("Denv");
        await(() -> suggestions.getCount() > 0 && suggestions.getItem(0).startsWith("Denver"));
        // The ListView only carries the adapter so onItemClick can read the chosen item at
        // position 0.
        ListView shown = new ListView(activity);
        shown.setAdapter(suggestions);
        dialog.onItemClick(shown, null, 0, 0);
        await(() -> LocationsFragment.getLocations(context).length == 1);
        assertEquals("Denver, CO", LocationsFragment.getLocations(context)[0].getDisplayName());

        // typed coordinates, then a point picked on the map (result 43)
        dialog = addDialog();
        box = (AutoCompleteTextView) shadowOf((AlertDialog) dialog.getDialog()).getView();
        // 40° 1' N, 105° 16' W gives longitude -(105 + 16/60) = -105.266667 for the second place.
        box.setText("40° 1' N, 105° 16' W");
        dialog.onEditorAction(box, EditorInfo.IME_ACTION_SEARCH, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-105.266667, LocationsFragment.getLocations(context)[1].getLongitude(), 1e-6);
        Intent picked = new Intent().putExtra("location", GeoLocator.createUnknownLocation(47.6, -122.3)).putExtra("desc", "Seattle, WA");
        // Request code 43 is the map result, carrying a location and its description.
        page(LocationsFragment.class).onActivityResult(43, Activity.RESULT_OK, picked);
        assertEquals("Seattle, WA", LocationsFragment.getLocations(context)[2].getDisplayName());

        // the free build keeps 3, and offers the upgrade in the store
        page(LocationsFragment.class).onActivityResult(43, Activity.RESULT_OK, picked);
        assertEquals(3, LocationsFragment.getLocations(context).length);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog upgrade = (AlertDialog) page(UpgradeDialog.class).getDialog();
        assertEquals("The free version keeps 3 locations. Upgrade to save more.", shadowOf(upgrade).getMessage());
        // Accepting the upgrade starts an activity for the store page of the app's package.
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.solriria.weatherhere", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void importsAnotherAppsLocationsUpToTheFreeLimit() {
        save("Home<seperator><seperator>false");
        context.getSharedPreferences("locations", 0).edit().putString("defaultLocationID", "40.0,-100.0").commit();
        // Of the four offered, Home duplicates the saved place, and only two more fit under the
        // limit of 3, so Hill fails: 2 added, 1 already added, 1 failed.
        WLocation[] offered = {new WLocation(40.0, -100.0, "Home", ""), new WLocation(45, -93, "Lake", ""), new WLocation(30, -90, "Bay", ""), new WLocation(35, -80, "Hill", "")};
        Intent intent = new Intent(context, LocationsImporter.class).putExtra("locations", offered);
        Intent result = shadowOf(Robolectric.buildActivity(LocationsImporter.class, intent).setup().get()).getResultIntent();
        assertEquals(2, result.getIntExtra("added", -1));
        assertEquals(1, result.getIntExtra("alreadyAdded", -1));
        assertEquals(1, result.getIntExtra("failed", -1));
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        // The saved Home plus the two imported places give 3 rows.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.locationList)).getAdapter().getItemCount());
    }

    @Test
    public void searchBoxCommandClearsTheSavedPlaces() {
        save("Home<seperator><seperator>false");
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        AddLocationDialog dialog = addDialog();
        AutoCompleteTextView box = (AutoCompleteTextView) shadowOf((AlertDialog) dialog.getDialog()).getView();
        // This typed text acts as a command rather than a search, and it empties both the saved
        // places and the list shown.
        box.setText("clearAllSavedLocations");
        dialog.onEditorAction(box, EditorInfo.IME_ACTION_SEARCH, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, LocationsFragment.getLocations(context).length);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.locationList)).getAdapter().getItemCount());
    }
}
