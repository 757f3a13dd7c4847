package com.solriria.weatherhere;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ui.DialogActivity;
import ui.ForecastSource;

/**
 * The phone app's main screen: the location and status line, the tabs (each a ForecastSource) and
 * the host calls that they make.
 */
public class WeatherActivity extends AppCompatActivity implements DialogActivity {
    private static final String TAG = "WeatherHere";
    private static final String STATE_TAB = "tab";
    /** The tab pages, in their order on the strip. */
    private static final Class<?>[] TAB_CLASSES = {};

    private final List<Fragment> tabs = new ArrayList<>();
    private final Set<String> loadingTabs = new HashSet<>();
    private int currentTab;
    private Location location;
    private TextView locationText;
    private TextView detailsText;
    private TextView updateText;
    private ProgressBar progress;
    private Button retryButton;

    public static void log(String message) {
        Log.d(TAG, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        locationText = findViewById(R.id.locationName);
        detailsText = findViewById(R.id.locationDetails);
        updateText = findViewById(R.id.updateTime);
        progress = findViewById(R.id.loadingProgress);
        retryButton = findViewById(R.id.retryButton);
        retryButton.setOnClickListener(v -> reload());
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt(STATE_TAB);
        }
        addTabs();
        showTab(currentTab);
    }

    /** Makes the tab pages, or finds them again after a restart, and puts their names on the strip. */
    private void addTabs() {
        LinearLayout strip = findViewById(R.id.tabStrip);
        for (int i = 0; i < TAB_CLASSES.length; i++) {
            Fragment tab = getSupportFragmentManager().findFragmentByTag("tab" + i);
            if (tab == null) {
                tab = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), TAB_CLASSES[i].getName());
            }
            tabs.add(tab);
            final int index = i;
            Button button = new Button(this);
            button.setText(((ForecastSource) tabs.get(i)).getName());
            button.setOnClickListener(v -> showTab(index));
            strip.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void showTab(int index) {
        if (index >= tabs.size()) {
            return;
        }
        currentTab = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.size(); i++) {
            Fragment tab = tabs.get(i);
            if (!tab.isAdded()) {
                transaction.add(R.id.tabContent, tab, "tab" + i);
            }
            if (i == index) {
                transaction.show(tab);
            } else {
                transaction.hide(tab);
            }
        }
        transaction.commitNow();
        ((ForecastSource) tabs.get(index)).onVisible(location);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TAB, currentTab);
    }

    public void setRetryVisible(boolean visible) {
        retryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLocationName(String name) {
        locationText.setText(name);
    }

    @Override
    public void setDetails(String details) {
        detailsText.setText(details);
    }

    @Override
    public void setUpdateTime(String lastUpdated, ForecastSource source) {
        updateText.setText(lastUpdated);
    }

    @Override
    public void showMessage(String title, String text, int type) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void setLoading(String tab, boolean loading) {
        if (loading) {
            loadingTabs.add(tab);
        } else {
            loadingTabs.remove(tab);
        }
        progress.setVisibility(loadingTabs.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean isLoading(String tab) {
        return loadingTabs.contains(tab);
    }

    @Override
    public boolean isLoading() {
        return !loadingTabs.isEmpty();
    }

    @Override
    public void setRefreshAllowed(boolean allowed) {
        retryButton.setEnabled(allowed);
    }

    @Override
    public void load() {
        for (Fragment tab : tabs) {
            ((ForecastSource) tab).load(location, false);
        }
    }

    @Override
    public void reload() {
        setRetryVisible(false);
        for (Fragment tab : tabs) {
            ((ForecastSource) tab).load(location, true);
        }
    }

    @Override
    public void onLocated(Location location) {
        this.location = location;
        load();
    }

    @Override
    public Location getLocation() {
        return location;
    }
}
