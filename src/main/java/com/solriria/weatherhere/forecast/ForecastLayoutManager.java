/*
 * Builds and keeps up to date a vertical list of rows for a weather forecast inside a ScrollView:
 * a hazard loading or error card, one card per hazard, a current-conditions card, one row per
 * forecast day, and an optional discussion card. updateForecast is the entry point. It stores the
 * forecast, creates any missing rows in a fixed order (hazards inserted at the top, current
 * conditions right after them, days and discussion appended), then reapplies card or divider
 * styling, row colours and the expand mode, and refreshes text and icons. Each row is wrapped in a
 * RowHolder subclass whose click handler toggles expansion according to ExpandMode and records
 * selectedHolder. Layout-transition and global-layout listeners then scroll that row into view
 * while scrollPending is set. The forecast, the holder arrays, hazardsUpdating and the row pool
 * are also read by posted runnables and by a background inflation thread.
 */
package com.solriria.weatherhere.forecast;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import analytics.ElapsedTimer;
import app.nws.ObservationLoader;
import app.util.DateParser;
import app.util.UnitConversions;
import ui.DialogActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.model.Day;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hazard;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.model.Units;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Created and configured through package-private members, so callers drive it entirely through
 * updateForecast, the setters and the row-query methods below.
 */
public class ForecastLayoutManager {

    private LayoutInflater inflater;
    /**
     * Parent of every row; the constructor requires its own parent to be a ScrollView.
     */
    private ViewGroup container;

    /**
     * Set when any container layout transition starts and cleared by a touch or after the selected
     * row has been scrolled to, so a user's own scrolling cancels the automatic scroll.
     */
    private volatile boolean scrollPending;
    private ScrollView scrollView;

    private Forecast forecast;
    private CurrentHolder currentHolder;
    private DayHolder[] dayHolders;
    /**
     * Last row the user clicked; it is the scroll target and, in ONE mode, the row collapsed when
     * a different row is clicked.
     */
    private RowHolder selectedHolder;

    /**
     * These three start at -1 as a "not captured yet" marker; applyLayoutStyle reads the real
     * values once from the first card so card mode can restore them after list mode has flattened
     * the cards.
     */
    private float cardElevation = -1;
    private float maxCardElevation = -1;
    private float cardRadius = -1;

    private boolean showDiscussion = false;
    private DiscussionHolder discussionHolder;
    private HazardHolder[] hazardHolders;
    /**
     * Placeholder card at index 0 while hazards load, reused to show the download error.
     */
    private HazardHolder hazardLoadingHolder;
    private Location location;

    private boolean cardMode = true;
    /**
     * Character widths set by measureColumns and passed to padText so high and low temperatures
     * line up across all day rows.
     */
    private int highLabelWidth;
    private int lowLabelWidth;
    private boolean showTempRange = false;
    private boolean alternateBackground = false;

    /**
     * Time the loading card was shown; updateHazards compares against it to keep that card visible
     * for about a second before swapping in hazard rows.
     */
    private volatile long hazardRequestTime;
    private boolean animateLayout = true;
    private boolean animationsEnabled = true;

    private boolean useHazardDialogs = false;
    private boolean darkText = false;
    private boolean singleColumnDetails = false;

    /**
     * True from the start of a hazard rebuild until addHazards finishes, including the delayed
     * path.
     */
    private volatile boolean hazardsUpdating = false;

    /**
     * Both maps go from an icon source URL to the day rows that show that icon, so groupIcons
     * loads each bitmap once and copies it into the rest. Only clear() empties them.
     */
    private final HashMap<String, ArrayList<DayHolder>> dayGroupsByDayIcon = new HashMap<>(7);
    private final HashMap<String, ArrayList<DayHolder>> dayGroupsByNightIcon = new HashMap<>(7);

    /**
     * MANUAL takes neither branch in setExpandMode, and a click toggles only the clicked row
     * without collapsing the previously selected one.
     */
    public enum ExpandMode {
        ONE,         // one row expanded at a time
        ALL,        // all rows expanded at once
        MANUAL
    }
    private ExpandMode expandMode = ExpandMode.ONE;

    /**
     * Divider views inserted in list mode. applyLayoutStyle removes and reinserts them on each
     * call, and visibleItemCount treats a non-empty list as meaning every row has a divider before
     * it.
     */
    private Vector<View> dividers = new Vector<>();
    /**
     * Pool of pre-inflated forecast_row views, filled up to 8 by prefillRowCache on another thread
     * and drained by addDayRows; Vector's per-call locking covers the adds and removes made from
     * both threads.
     */
    private Vector<View> recycledRows;

    /**
     * container.getParent() must be a ScrollView or the cast fails.
     */
    ForecastLayoutManager(ViewGroup container, Context context) {
        inflater = LayoutInflater.from(context);
        this.container = container;
        scrollView = (ScrollView) container.getParent();
        // Returns false so the ScrollView still handles the touch; only the pending auto-scroll is
        // cancelled.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scrollPending = false;
                return false;
            }
        });
        // After any layout pass with a scroll still pending, scrolls to the selected row again.
        // This also covers rows whose own transition end never matches the check in endTransition.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (scrollPending) {
                    if (selectedHolder != null) {
                        scrollToView(selectedHolder.getView());
                    }
                }
            }
        });
        // Both animation flags are still true here, so the container always gets a transition at
        // construction.
        setupLayoutTransition();
        recycledRows = new Vector<>(8);
    }
    /**
     * sets up animation for when rows are expanded or collapsed
     */

    @SuppressLint("InlinedApi")
    private void setupLayoutTransition() {
        // With animations disabled, any transition already on the container is left as it is.
        if (!animationsEnabled) {
            return;
        }
        if (!animateLayout) {
            container.setLayoutTransition(null);
            return;
        }
        LayoutTransition transition = new LayoutTransition();
        // CHANGING is enabled so the remaining rows slide when one row grows or shrinks on expand
        // or collapse; LayoutTransition does not animate that type by default.
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.addTransitionListener(new LayoutTransition.TransitionListener() {
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int i) {
                // Any starting transition, not only the selected row's, marks a scroll as pending.
                scrollPending = true;
            }

            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int i) {
                // Only the end of the selected row's own transition triggers the scroll; ends
                // reported for other views are ignored.
                if (scrollPending && selectedHolder != null && selectedHolder.getView() == view) {
                    scrollToView(view);
                    scrollPending = false;
                }
            }
        });
        container.setLayoutTransition(transition);
    }

    /**
     * checks if the forecast had an error downloading and shows an error message if there is one
     * or rebuilds the hazard rows if necessary
     */

    private void updateHazards() {
        // A cached forecast always shows the error card instead of hazard rows, whatever hazard
        // data it holds.
        if (forecast.isCached()) {
            showHazardError();
            return;
        }
        if (hazardsUpdating) {
            return;
        }
        // No hazards: drop the loading card and any hazard rows so the list starts with current
        // conditions.
        if (!forecast.hasHazards()) {
            if (hazardLoadingHolder != null) {
                hideHazardsLoading();
            }
            if (hazardHolders != null) {
                for (RowHolder holder : hazardHolders) {
                    if (holder != null) {
                        container.removeView(holder.itemView);
                    }
                }
                hazardHolders = null;
            }
            return;
        }

        // Rows are rebuilt only when the hazard count changes; with the same count the existing
        // cards stay as they are. Example: 2 rows and a forecast with 3 hazards removes both rows
        // and builds three new ones.
        if (hazardHolders == null || forecast.getHazards().length != hazardHolders.length) {
            // Stays true until addHazards finishes, which may be a second later through the
            // delayed path. Until then, repeated forecast updates return early above instead of
            // building a second set of hazard rows.
            hazardsUpdating = true;
            if (hazardHolders != null) {
                int hazardLength = forecast.getHazards().length;
                HazardHolder[] oldHazardHolders = hazardHolders;
                if (hazardLength != hazardHolders.length) {
                    for (RowHolder holder : oldHazardHolders) {
                        container.removeView(holder.itemView);
                    }
                    hazardHolders = null;
                }
            }
            // With no loading card, hazards are added at once. Otherwise the card is replaced now
            // if it was shown over 1000 ms ago; if it was shown 400 ms ago, the swap is posted to
            // run 1000 ms later, so the card is visible for about 1.4 s in all.
            if (hazardLoadingHolder == null) {
                addHazards();
            } else {
                if (System.currentTimeMillis() - hazardRequestTime > 1000) {
                    refreshHazards();
                } else {
                    container.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshHazards();
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Inflates one card per hazard of the current forecast and inserts them at indices 0..n-1, so
     * hazards sit above every other row. hazardsUpdating is cleared on every return path.
     */
    private void addHazards() {
        // Read once into a local so the null checks and the array come from the same forecast even
        // if the field is replaced meanwhile.
        Forecast f = forecast;
        if (f == null) {
            hazardsUpdating = false;
            return;
        }
        Hazard[] hazards = f.getHazards();
        if (hazards == null) {
            hazardsUpdating = false;
            return;
        }
        int length = hazards.length;
        hazardHolders = new HazardHolder[length];
        for (int i = 0; i < length; i ++) {
            CardView cv = (CardView) inflater.inflate(R.layout.hazard, container, false);
            HazardHolder holder = new HazardHolder(cv, hazards[i]);

            if (hazardHolders == null) {
                // bail if hazardHolders gets set to null from another thread
                break;
            }

            hazardHolders[i] = holder;

            container.addView(holder.getView(), i);
        }
        hazardsUpdating = false;
        // Compares against the forecast field, not f; if the forecast changed while the cards were
        // being built, a full update runs again so the rows match the new hazard count.
        if (forecast.getHazards().length != length) {
            Log.d("ForecastLayoutManager", "addHazards() called with: hazards = [" + hazards + "]");
            updateForecast(forecast, location);
        }
        // Gives the new cards the current card or list style and rebuilds the dividers around
        // them.
        applyLayoutStyle();
    }

    /**
     * Back-dates hazardRequestTime by a second so that, if the loading card already exists,
     * updateHazards finds more than 1000 ms elapsed on its next check and replaces the card
     * without the posted delay.
     */
    void addCurrentConditions() {
        hazardRequestTime = System.currentTimeMillis() - 1000;
        View view = inflater.inflate(R.layout.current, container, false);
        ViewStub detailsStub = (ViewStub) view.findViewById(R.id.currentDetailsStub);
        // The stub's layout must be chosen before inflate(); singleColumnDetails therefore affects
        // only current-conditions cards created after it is set.
        detailsStub.setLayoutResource(singleColumnDetails ? R.layout.current_details_single_column : R.layout.current_details_dual_column);
        detailsStub.inflate();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentHolder.toggle();
            }
        });
        currentHolder = new CurrentHolder(view, forecast.getStation());
        // bindViews looks up all child views, collapses the card and fills in the observation
        // values; the holder cannot be used before this.
        currentHolder.bindViews();
        // Inserted just after the hazard cards, the loading card and their dividers. Example: 2
        // hazards plus the loading card gives 3, doubled to 6 in list mode, then capped at the
        // child count.
        container.addView(view, visibleItemCount());
    }

    /**
     * Creates the placeholder only once, stamps the request time and puts it at the top; a second
     * call while it exists does nothing.
     */
    private void showHazardsLoading() {
        if (hazardLoadingHolder == null) {
            hazardRequestTime = System.currentTimeMillis();
            CardView hazardView = (CardView) inflater.inflate(R.layout.hazards_loading, container, false);
            Hazard loadingHazard = new Hazard();
            loadingHazard.setHeadline("Checking for Weather Hazards");
            loadingHazard.setDetails("Checking for weather hazards, please wait..");
            hazardLoadingHolder = new HazardHolder(hazardView, loadingHazard);
            container.addView(hazardView, 0);
        }
    }

    /**
     * Column widths are measured first because each holder's bindViews collapses its row, and
     * collapse pads temperatures to those widths. Pooled views are reused before inflating, and
     * rows are appended after everything already present.
     */
    private void addDayRows() {
        Day[] days = forecast.getDays();

        measureColumns();
        dayHolders = new DayHolder[days.length];
        for (int i = 0; i < days.length; i ++) {
            View view;
            if (!recycledRows.isEmpty()) {
                view = recycledRows.remove(0);
            } else {
                view = inflater.inflate(R.layout.forecast_row, container, false);
            }
            DayHolder holder = new DayHolder(view, days[i]);
            dayHolders[i] = holder;
            holder.bindViews();
            container.addView(view);
        }
    }

    /**
     * discover the length of the high and low temps for all rows so they can be aligned together
     */

    private void measureColumns() {
        // Widths restart at zero each call. Values containing "--" are skipped, and one is added
        // for the degree symbol padText appends. Example: highs "72" and "105" give 3, then 4.
        highLabelWidth = 0;
        lowLabelWidth = 0;
        for (Day day : forecast.getDays()) {
            if (day == null) {
                continue;
            }
            final String highStr = day.getHighTemp(forecast.getUnits());
            final String lowStr = day.getLowTemp(forecast.getUnits());
            if (!highStr.contains("--") && highStr.length() > highLabelWidth) {
                highLabelWidth = highStr.length();
            }
            if (!lowStr.contains("--") && lowStr.length() > lowLabelWidth) {
                lowLabelWidth = lowStr.length();
            }
        }
        highLabelWidth ++;
        lowLabelWidth ++;
    }

    /**
     * Adds the degree symbol to a real value, or a trailing space to a "--" placeholder when the
     * width exceeds 2, then left-pads with spaces to the width. Example: "72" at width 4 becomes
     * "72°" and then " 72°"; "--" at width 4 becomes " -- ". Longer strings get no padding.
     */
    private String padText(String str, int length) {
        if (!str.contains("--")) {
            str += forecast.getUnits().getDegreeSymbol();
        } else if (length > 2) {
            str += " ";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length - str.length(); i ++) {
            sb.append(" ");
        }
        sb.append(str);
        return sb.toString();
    }

    /**
     * Day entries are not null-checked because addDayRows fills every index. The discussion card
     * is not collapsed here.
     */
    private void collapseAll() {
        if (currentHolder != null) {
            currentHolder.collapse();
        }
        if (dayHolders != null) {
            for (DayHolder holder : dayHolders) {
                holder.collapse();
            }
        }
        // Hazard entries can be null when addHazards stopped partway, so each one is checked.
        if (hazardHolders != null) {
            for (HazardHolder holder : hazardHolders) {
                if (holder != null) {
                    holder.collapse();
                }
            }
        }
    }

    /**
     * Only the current-conditions card and the day rows are expanded; hazard and discussion cards
     * keep their state.
     */
    private void expandAll() {
        expandCurrent();
        if (dayHolders != null) {
            for (DayHolder holder : dayHolders) {
                holder.expand();
            }
        }
    }

    /**
     * Child index just after the hazard and loading cards (and their dividers), used as the insert
     * position for the current-conditions card.
     */
    private int visibleItemCount() {
        int count = hazardCount() + (hazardLoadingHolder == null ? 0 : 1);
        if (!dividers.isEmpty()) {
            count *= 2;
        }
        return Math.min(count, container.getChildCount());
    }

    /**
     * Counts only non-null entries, because addHazards may stop before filling the array.
     */
    private int hazardCount() {
        if (hazardHolders == null) {
            return 0;
        }
        int hazards = 0;
        for (HazardHolder h : hazardHolders) {
            if (h != null) {
                hazards ++;
            }
        }
        return hazards;
    }

    /**
     * Reports only whether the current-conditions card is expanded, not the selected row.
     */
    boolean isSelectedExpanded() {
        return currentHolder != null && currentHolder.isExpanded();
    }

    /**
     * scrollBottom is the bottom edge of the visible area; scrollTopDist > 0 means the row's top
     * is hidden above it, and scrollUpDist is the gap from the visible top down to the row's top.
     * Example: scrollY 100, ScrollView bottom 800, row 500..1500 gives scrollDist 600 and
     * scrollUpDist 400, so the view scrolls up to the row's top. With the row at 500..1000,
     * scrollDist is 100 and it scrolls by 100 plus the bottom padding.
     */
    private void scrollToView(View view) {
        int scrollBottom = scrollView.getBottom() + scrollView.getScrollY();
        int viewBottom = view.getBottom();
        int scrollDist = viewBottom - scrollBottom;
        int scrollTopDist = scrollView.getScrollY() - view.getTop();
        int scrollUpDist = -scrollTopDist;
        // The row's top is aligned with the view when the top is hidden, or when showing its
        // bottom would need more scroll than bringing its top to the top of the view.
        if (scrollTopDist > 0 || scrollDist > scrollUpDist) {
            int margin;
            if (cardMode) {
                margin = view.getPaddingTop() + view.getPaddingBottom();
            } else {
                // Six density units, with the density truncated first; at 2.75 this gives 2 * 6 =
                // 12 px.
                margin = (int)(view.getResources().getDisplayMetrics().density) * 6;
            }
            // Only half the margin is kept above a row whose top was hidden, so more of the row
            // fits on screen.
            int inset = scrollTopDist > 0 ? margin / 2 : margin;
            scrollView.smoothScrollBy(0, scrollUpDist - inset);
        } else if (scrollDist > 0) {
            scrollView.smoothScrollBy(0, scrollDist + view.getPaddingBottom());
        }
    }

    /**
     * Removes the placeholder before adding hazards so the new cards take index 0 and onward.
     */
    private void refreshHazards() {
        hideHazardsLoading();
        addHazards();
    }

    private void hideHazardsLoading() {
        if (hazardLoadingHolder != null) {
            container.removeView(hazardLoadingHolder.getView());
            hazardLoadingHolder = null;
        }
    }

    /**
     * A null row is ignored. Card mode restores the elevation and radius captured from the first
     * card, and list mode sets them to 0. The row's view must be a CardView.
     */
    private void applyCardStyle(RowHolder row) {
        if (row == null) {
            return;
        }
        CardView card = (CardView) row.getView();
        if (cardMode) {
            card.setCardElevation(cardElevation);
            card.setMaxCardElevation(maxCardElevation);
            card.setRadius(cardRadius);
        } else {
            card.setCardElevation(0);
            card.setMaxCardElevation(0);
            card.setRadius(0);
        }
    }

    void clearSelection() {
        selectedHolder = null;
    }

    /**
     * A row of -1 or one past the day rows is ignored. Other rows are not collapsed and
     * selectedHolder is not changed.
     */
    void expandRow(int row) {
        if (row == -1) {
            return;
        }
        if (dayHolders == null || dayHolders.length <= row) {
            return;
        }
        dayHolders[row].expand();
    }

    /**
     * Reuses the loading card or creates one, swaps its text to the error message, shows the retry
     * control and hides the progress indicator.
     */
    private void showHazardError() {
        if (hazardLoadingHolder == null) {
            showHazardsLoading();
        }
        Hazard hazard = hazardLoadingHolder.hazard;
        hazard.setHeadline("Error Downloading Weather Hazards");
        hazard.setDetails("There was an error downloading the weather hazards. Press the refresh icon to retry.");
        hazardLoadingHolder.itemView.findViewById(R.id.hazardRetry).setVisibility(View.VISIBLE);
        hazardLoadingHolder.itemView.findViewById(R.id.hazardProgress).setVisibility(View.GONE);
        hazardLoadingHolder.refresh();
    }

    /**
     * Inflates rows on a new thread until the pool holds 8. The views get the container's layout
     * params but are not attached; addDayRows attaches them later.
     */
    void prefillRowCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (recycledRows.size() < 8) {
                    View row = inflater.inflate(R.layout.forecast_row, container, false);
                    recycledRows.add(row);
                }
            }
        }).start();
    }

    /**
     * Index of the first expanded day row, or -1 when there are no day rows or none is expanded.
     */
    int indexOfExpandedRow() {
        if (dayHolders == null) {
            return -1;
        }
        for (int i = 0; i < dayHolders.length; i++) {
            if (dayHolders[i].isExpanded()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Card for one hazard: the headline is always shown and the details appear inline or in a
     * dialog when expanded; a long press offers copy and share.
     */
    private class HazardHolder extends RowHolder {

        private TextView nameView;
        private TextView textView;
        private Hazard hazard;

        HazardHolder(CardView itemView, Hazard hazard) {
            super(itemView);
            // Runs before bindViews because it needs only itemView, not the bound text views.
            updateLayoutTransition();
            this.hazard = hazard;
            bindViews();
        }

        @Override
        public void collapse() {
            textView.setVisibility(View.GONE);
            expanded = false;
        }

        @Override
        public void expand() {
            // In dialog mode the inflater's context must be a DialogActivity. expanded stays
            // false, so every tap opens the dialog again.
            if (useHazardDialogs) {
                ((DialogActivity) inflater.getContext()).showMessage(hazard.getHeadline(), hazard.getDetails(), 1);
            } else {
                textView.setText(hazard.getDetails());
                textView.setVisibility(View.VISIBLE);
                expanded = true;
            }
        }

        @Override
        public void refresh() {
            nameView.setText(hazard.getHeadline());
            textView.setText(hazard.getDetails());
        }

        @Override
        @SuppressLint("InlinedApi")
        public void updateLayoutTransition() {
            if (!animationsEnabled) {
                return;
            }
            // Zero start delays make the details text appear and vanish immediately instead of
            // after the default delay.
            ViewGroup hazardLayout = (ViewGroup) itemView.findViewById(R.id.hazardLayout);
            if (animateLayout) {
                LayoutTransition transition = new LayoutTransition();
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
                hazardLayout.setLayoutTransition(transition);
            } else {
                hazardLayout.setLayoutTransition(null);
            }
        }

        /**
         * Installs the long-press menu with Copy (id 0) and Share (id 1) and binds the text views.
         * setDarkText calls this again to reapply colours, so it must stay safe to repeat.
         */
        public void bindViews() {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @SuppressLint("NewApi")
                @Override
                public boolean onLongClick(View v) {
                    final PopupMenu menu = new PopupMenu(itemView.getContext(), nameView);
                    menu.getMenu().add(1, 0, 0, "Copy");
                    menu.getMenu().add(1, 1, 0, "Share");
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case 0: {
                                    ClipboardManager clipboard = (ClipboardManager) itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    if (clipboard != null) {
                                        // The clipboard label is the headline and the copied text
                                        // is the full details.
                                        ClipData clipData = ClipData.newPlainText(hazard.getHeadline(), hazard.getDetails());
                                        clipboard.setPrimaryClip(clipData);
                                    }
                                }
                                break;
                                case 1: {
                                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_SUBJECT, hazard.getHeadline());
                                    share.putExtra(Intent.EXTRA_TEXT, hazard.getDetails());
                                    itemView.getContext().startActivity(Intent.createChooser(share, "Share"));
                                }
                                break;
                            }
                            return true;
                        }
                    });
                    menu.show();
                    return true;
                }
            });
            nameView = (TextView) itemView.findViewById(R.id.hazardName);

            nameView.setText(hazard.getHeadline());
            // The headline background takes its colour from the hazard itself.
            nameView.setBackgroundColor(hazard.getColor(itemView.getResources()));
            textView = (TextView) itemView.findViewById(R.id.hazardText);

            // Only sets the dark colour; switching back to light text is handled by setDarkText
            // rebuilding every row.
            if (darkText) {
                nameView.setTextColor(itemView.getResources().getColor(R.color.text_slight_dark));
                textView.setTextColor(itemView.getResources().getColor(R.color.text_slight_dark));
            }
        }
    }

    /**
     * Row for one Day. Collapsed, it shows the name, padded high and low temperatures and the
     * summary. Expanded, it shows the date, the day details and, when both temperatures exist, a
     * separate night section.
     */
    private class DayHolder extends DayHolderBase {

        TextView highTemp;
        TextView lowTemp;
        TextView dayDetails;

        TextView nightName;
        TextView nightDetails;
        ImageView nightIcon;

        DayHolder(View view, Day day) {
            super(view, day);
            updateLayoutTransition();
        }

        @Override
        public void collapse() {
            // With showTempRange on, the collapsed row also shows the date next to the day name.
            if (showTempRange) {
                dayName.setText(String.format("%s - %s", day.getDayName(), day.getDate()));
            } else {
                dayName.setText(day.getDayName());
            }
            highTemp.setVisibility(View.VISIBLE);
            lowTemp.setVisibility(View.VISIBLE);
            highTemp.setText(padText(day.getHighTemp(forecast.getUnits()), highLabelWidth));
            lowTemp.setText(padText(day.getLowTemp(forecast.getUnits()), lowLabelWidth));
            dayDetails.setVisibility(View.GONE);
            // The summary is shown only while collapsed; expand blanks it because the details text
            // replaces it.
            daySummary.setText(day.getPreferredDescription());
            nightName.setVisibility(View.GONE);
            nightDetails.setVisibility(View.GONE);
            nightIcon.setVisibility(View.GONE);

            // Collapsed, high sits just left of low on one line. Expand moves high to the parent's
            // right edge and low below the details. A rule value of 0 removes that rule, so each
            // state undoes the other's rules.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) highTemp.getLayoutParams();
            rlp.addRule(RelativeLayout.LEFT_OF, R.id.lowTemp);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            highTemp.setLayoutParams(rlp);

            rlp = (RelativeLayout.LayoutParams) lowTemp.getLayoutParams();
            rlp.addRule(RelativeLayout.BELOW, 0);
            lowTemp.setLayoutParams(rlp);

            expanded = false;
        }

        @Override
        public void expand() {
            // The forecast is null after clear(), yet a click can still reach an existing row; the
            // attempt is logged and skipped.
            if (forecast == null) {
                FirebaseCrashlytics.getInstance().log("Forecast == null while trying to expand row");
                return;
            }
            dayName.setText(String.format("%s - %s", day.getDayName(), day.getDate()));
            dayDetails.setVisibility(View.VISIBLE);
            daySummary.setText("");

            // Three cases: high and low give a day and a night section; high only hides low; no
            // high treats the period as night only, hides high and puts the night details in the
            // day details view.
            if (day.hasHighTemp()) {
                dayDetails.setText(day.getDayDetails(forecast.getUnits()));
                if (day.hasLowTemp()) {
                    nightName.setVisibility(View.VISIBLE);
                    nightDetails.setVisibility(View.VISIBLE);
                    nightIcon.setVisibility(View.VISIBLE);

                    // The day's summary, when present, becomes the night heading; otherwise the
                    // heading is "<day name> Night".
                    if (day.getSummary() != null) {
                        nightName.setText(day.getSummary());
                    } else {
                        nightName.setText(String.format("%s Night", day.getDayName()));
                    }
                    nightDetails.setText(day.getNightDetails(forecast.getUnits()));

                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) highTemp.getLayoutParams();
                    rlp.addRule(RelativeLayout.LEFT_OF, 0);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    highTemp.setLayoutParams(rlp);

                    rlp = (RelativeLayout.LayoutParams) lowTemp.getLayoutParams();
                    rlp.addRule(RelativeLayout.BELOW, R.id.dayDetails);
                    lowTemp.setLayoutParams(rlp);
                } else {
                    // INVISIBLE rather than GONE, so the low view still holds its place in the
                    // RelativeLayout.
                    lowTemp.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) highTemp.getLayoutParams();
                    rlp.addRule(RelativeLayout.LEFT_OF, 0);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    highTemp.setLayoutParams(rlp);
                }
            } else {
                highTemp.setVisibility(View.INVISIBLE);
                dayDetails.setText(day.getNightDetails(forecast.getUnits()));
            }
            expanded = true;
        }

        @Override
        @SuppressLint("InlinedApi")
        public void updateLayoutTransition() {
            if (!animationsEnabled) {
                return;
            }
            // The transition goes on the inner day layout, so the row's own content animates while
            // the container's transition moves its siblings.
            ViewGroup dayLayout = (ViewGroup) itemView.findViewById(R.id.dayLayout);
            if (!animateLayout) {
                dayLayout.setLayoutTransition(null);
            } else {
                LayoutTransition transition = new LayoutTransition();
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
                dayLayout.setLayoutTransition(transition);
            }
        }

        /**
         * Ends with collapse(), so a new row starts collapsed with the current column widths.
         * Re-binding through setDarkText also collapses rows that were expanded.
         */
        public void bindViews() {

            highTemp = (TextView) itemView.findViewById(R.id.highTemp);
            lowTemp = (TextView) itemView.findViewById(R.id.lowTemp);
            dayDetails = (TextView) itemView.findViewById(R.id.dayDetails);

            nightName = (TextView) itemView.findViewById(R.id.nightName);
            nightDetails = (TextView) itemView.findViewById(R.id.nightDetails);
            nightIcon = (ImageView) itemView.findViewById(R.id.nightIcon);

            if (darkText) {
                dayDetails.setTextColor(itemView.getResources().getColor(R.color.text_slight_dark));
                nightDetails.setTextColor(itemView.getResources().getColor(R.color.text_slight_dark));
                daySummary.setTextColor(itemView.getResources().getColor(R.color.text_slight_dark));
            }

            collapse();
        }
    }

    private void updateCurrentDetails() {
        if (currentHolder != null) {
            currentHolder.updateDetails();
        }
    }
    /**
     * Column widths are measured again before refreshing, because new units or values can change
     * the widest label; each row keeps its expanded or collapsed state.
     */
    private void updateDayRows() {
        if (dayHolders != null) {
            measureColumns();
            for (DayHolder holder : dayHolders) {
                holder.refresh();
            }
        }
    }

    /**
     * The station is replaced before the details and icon are redrawn so both read the new
     * observations; icons are grouped and loaded last.
     */
    void refreshViews() {
        if (currentHolder != null && forecast != null) {
            currentHolder.setStation(forecast.getStation());
        }
        updateCurrentDetails();
        updateCurrentIcon();
        updateDayRows();
        groupRowsByIcon();
    }

    void updateCurrentIcon() {
        if (currentHolder != null) {
            currentHolder.updateIcon();
        }
    }

    /**
     * applies colors to each row to create an alternating color pattern
     */

    private void applyRowColors() {
        if (dayHolders == null) {
            return;
        }
        for (int i = 0; i < dayHolders.length; i ++) {
            CardView cardView = (CardView) dayHolders[i].getView();
            if (alternateBackground) {
                int colorId = i % 2 == 0 ? R.color.app_bg : R.color.forecast_card;
                cardView.setCardBackgroundColor(container.getResources().getColor(colorId));
            } else {
                cardView.setCardBackgroundColor(container.getResources().getColorStateList(R.color.list_selector_card));
            }
        }
    }

    /**
     * Takes effect at once: ALL expands the current card and day rows, ONE collapses every row
     * including hazards, and MANUAL leaves rows as they are. Choosing the mode already set does
     * nothing.
     */
    void setExpandMode(ExpandMode mode) {
        if (expandMode == mode) {
            return;
        }
        // apply changes
        if (mode == ExpandMode.ALL) {
            expandAll();
        } else if (mode == ExpandMode.ONE) {
            collapseAll();
        }
        expandMode = mode;
    }

    void setDarkText(boolean darkText) {
        // Turning dark text off cannot just re-bind, since bindViews only ever sets the dark
        // colour, so every row is rebuilt from the saved forecast.
        if (this.darkText && !darkText) {
            // rebuild all rows so the default text colors are applied again
            this.darkText = false;
            // Saved because clear() nulls the forecast field.
            Forecast forecast = this.forecast;
            clear();
            this.forecast = forecast;
            updateForecast(forecast, location);
        } else {
            // Turning dark text on, or setting the same value again, re-binds the existing rows in
            // place; current and day rows come back collapsed.
            this.darkText = darkText;
            if (currentHolder != null) {
                currentHolder.bindViews();
            }
            if (dayHolders != null) {
                for (DayHolder d : dayHolders) {
                    d.bindViews();
                }
            }
            if (hazardHolders != null) {
                for (HazardHolder h : hazardHolders) {
                    h.bindViews();
                }
            }
            if (discussionHolder != null) {
                discussionHolder.bindViews();
            }
        }
    }

    void expandCurrent() {
        if (currentHolder != null) {
            currentHolder.expand();
        }
    }

    /**
     * group rows that have the same icon together so the bitmaps don't get loaded multiple times
     */

    private void groupRowsByIcon() {
        if (dayHolders == null) {
            return;
        }
        ElapsedTimer timer = new ElapsedTimer();
        timer.start();
        groupIcons();
        Log.d("ForecastLayoutManager", "grouping icons took " + timer.getElapsedMillis());
    }

    /**
     * Synchronized with updateForecast. The first pass adds each day row to the group for its day
     * icon URL and its night icon URL, skipping null URLs and rows already present. The second
     * pass loads each group's first icon once and, when the group has more than one row, copies
     * the bitmap into the others when loading completes. Example: 7 days with 3 sharing a URL need
     * one load and two copies. Every Day must return non-null day and night icons here.
     */
    private synchronized void groupIcons() {
        for (final DayHolder day : dayHolders) {
            final String dayIconUrl = day.day.getDayIcon().getSource();
            final String nightIconUrl = day.day.getNightIcon().getSource();
            if (dayIconUrl != null) {
                ArrayList<DayHolder> dayGroup = dayGroupsByDayIcon.get(dayIconUrl);
                if (dayGroup == null) {
                    dayGroup = new ArrayList<>(4);
                    dayGroup.add(day);
                    dayGroupsByDayIcon.put(dayIconUrl, dayGroup);
                } else if (!dayGroup.contains(day)) {
                    dayGroupsByDayIcon.get(dayIconUrl).add(day);
                }
            }
            if (nightIconUrl != null) {
                ArrayList<DayHolder> nightGroup = dayGroupsByNightIcon.get(nightIconUrl);
                if (nightGroup == null) {
                    nightGroup = new ArrayList<>(4);
                    nightGroup.add(day);
                    dayGroupsByNightIcon.put(nightIconUrl, nightGroup);
                } else if (!nightGroup.contains(day)) {
                    dayGroupsByNightIcon.get(nightIconUrl).add(day);
                }
            }
        }
        for (String iconUrl : dayGroupsByDayIcon.keySet()) {
            final ArrayList<DayHolder> dayGroup = dayGroupsByDayIcon.get(iconUrl);
            final DayHolder first = dayGroup.get(0);
            final Icon firstIcon = first.day.getDayIcon();
            // A group whose first icon is already loading is skipped, so repeated refreshes do not
            // start a second load of the same icon.
            if (firstIcon.isLoading()) {
                continue;
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (int i = 1; i < dayGroup.size(); i++) {
                        Icon otherIcon = dayGroup.get(i).day.getDayIcon();
                        otherIcon.setBitmap(first.day.getDayIcon().getBitmap());
                        otherIcon.loadInto(dayGroup.get(i).dayIcon);
                    }
                }
            };
            // if only one, set the onComplete to null so it doesn't get called unnecessarily
            if (dayGroup.size() <= 1) {
                runnable = null;
            }
            // load the first icon group
            first.day.getDayIcon().loadInto(first.dayIcon, runnable);
        }
        for (String iconUrl : dayGroupsByNightIcon.keySet()) {
            final ArrayList<DayHolder> nightGroup = dayGroupsByNightIcon.get(iconUrl);
            final Icon nightIcon = nightGroup.get(0).day.getNightIcon();
            if (nightIcon.isLoading()) {
                continue;
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (int i = 1; i < nightGroup.size(); i++) {
                        Icon otherIcon = nightGroup.get(i).day.getNightIcon();
                        // Days without a temperature show their night icon in the main icon slot;
                        // other days use the separate night icon view.
                        ImageView view = nightGroup.get(i).day.hasTemperature() ? nightGroup.get(i).nightIcon : nightGroup.get(i).dayIcon;
                        otherIcon.setBitmap(nightIcon.getBitmap());
                        otherIcon.loadInto(view);
                    }
                }
            };
            // if only one, set the onComplete to null so it doesn't get called unnecessarily
            if (nightGroup.size() <= 1) {
                runnable = null;
            }
            final ImageView view = nightGroup.get(0).day.hasTemperature() ? nightGroup.get(0).nightIcon : nightGroup.get(0).dayIcon;
            nightIcon.loadInto(view, runnable);
        }
    }

    /**
     * Re-runs the update so the discussion card is added, refreshed or removed; with no forecast,
     * updateForecast takes its null path and clears the container.
     */
    void setShowDiscussion(boolean showDiscussion) {
        this.showDiscussion = showDiscussion;
        updateForecast(forecast, location);
    }

    /**
     * Card for the forecast discussion. The heading is always shown, and the text appears when
     * expanded. It reads "Loading..." until the forecast has a discussion; each update calls
     * refresh, which re-runs expand to pick up the text.
     */
    private class DiscussionHolder extends RowHolder {
        private TextView nameView;
        private TextView textView;

        DiscussionHolder(View itemView) {
            super(itemView);
            updateLayoutTransition();
            bindViews();
        }

        @Override
        public void collapse() {
            textView.setVisibility(View.GONE);
            expanded = false;
        }

        @Override
        public void expand() {
            textView.setVisibility(View.VISIBLE);
            if (forecast.hasDiscussion()) {
                textView.setText(forecast.getDiscussion());
            } else {
                textView.setText("Loading...");
            }
            expanded = true;
        }

        @Override
        @SuppressLint("InlinedApi")
        public void updateLayoutTransition() {
            if (!animationsEnabled) {
                return;
            }
            // The discussion layout must contain a ViewGroup with the hazardLayout id, because the
            // transition is set on that view.
            ViewGroup hazardLayout = (ViewGroup) itemView.findViewById(R.id.hazardLayout);
            if (animateLayout) {
                LayoutTransition transition = new LayoutTransition();
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
                hazardLayout.setLayoutTransition(transition);
            } else {
                hazardLayout.setLayoutTransition(null);
            }
        }

        public void bindViews() {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @SuppressLint("NewApi")
                @Override
                public boolean onLongClick(View v) {
                    final PopupMenu menu = new PopupMenu(itemView.getContext(), nameView);
                    menu.getMenu().add(1, 0, 0, "Copy");
                    menu.getMenu().add(1, 1, 0, "Share");
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case 0: {
                                    ClipboardManager clipboard = (ClipboardManager) itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    if (clipboard != null) {
                                        // Copy and share use a fixed label and subject with the
                                        // forecast's current discussion text.
                                        ClipData clipData = ClipData.newPlainText("Forecast Discussion", forecast.getDiscussion());
                                        clipboard.setPrimaryClip(clipData);
                                    }
                                }
                                break;
                                case 1: {
                                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_SUBJECT, "Forecast Discussion");
                                    share.putExtra(Intent.EXTRA_TEXT, forecast.getDiscussion());
                                    itemView.getContext().startActivity(Intent.createChooser(share, "Share"));
                                }
                                break;
                            }
                            return true;
                        }
                    });
                    menu.show();
                    return true;
                }
            });
            nameView = (TextView) itemView.findViewById(R.id.discussionName);
            textView = (TextView) itemView.findViewById(R.id.discussionText);
            nameView.setBackgroundColor(itemView.getResources().getColor(R.color.discussion));

            if (darkText) {
                nameView.setTextColor(itemView.getResources().getColor(R.color.text_slight_dark));
                textView.setTextColor(itemView.getResources().getColor(R.color.text_slight_dark));
            }
        }
    }

    /**
     * Card for the nearest station's latest observations. Collapsed, it shows the summary,
     * temperature and compact wind values. Expanded, it shows the details block, feels-like, a
     * second wind set and gusts.
     */
    private class CurrentHolder extends RowHolder {

        private Station station;
        private TextView summaryText;
        private ImageView stationIcon;
        private TextView currentTemp;

        private TextView feelsLikeLabel;
        private TextView feelsLike;

        private TextView windLabel;
        private TextView wind;
        private TextView windDir;
        private TextView windUnits;

        private TextView windLabel2;
        private TextView wind2;
        private TextView windDir2;
        private TextView windUnits2;

        private TextView gustsLabel;
        private TextView gusts;
        private TextView gustsUnits;

        private TextView humidity;
        private TextView dewpoint;
        private TextView barometer;
        private TextView visibility;

        private TextView sunrise;
        private TextView sunset;

        private TextView currentElevation;
        private TextView currentUpdate;
        private TextView currentStation;
        private TextView currentDistance;
        private ImageButton moreStationsButton;
        private RelativeLayout detailsLayout;

        /**
         * The constructor does not bind views; bindViews must run before expand, collapse or
         * updateDetails, as addCurrentConditions does.
         */
        CurrentHolder(View itemView, Station station) {
            super(itemView);
            setStation(station);
            updateLayoutTransition();
        }

        protected void setStation(Station station) {
            this.station = station;
        }

        @Override
        public void collapse() {
            detailsLayout.setVisibility(View.GONE);
            feelsLikeLabel.setVisibility(View.GONE);
            feelsLike.setVisibility(View.GONE);
            windLabel.setVisibility(View.VISIBLE);
            wind.setVisibility(View.VISIBLE);
            windUnits.setVisibility(View.VISIBLE);
            windDir.setVisibility(View.VISIBLE);
            windLabel2.setVisibility(View.GONE);
            wind2.setVisibility(View.GONE);
            windUnits2.setVisibility(View.GONE);
            windDir2.setVisibility(View.GONE);
            gustsLabel.setVisibility(View.GONE);
            gusts.setVisibility(View.GONE);
            gustsUnits.setVisibility(View.GONE);
            // The summary's right edge follows whichever right-hand label is visible: the wind
            // label when collapsed, the feels-like label when expanded.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) summaryText.getLayoutParams();
            rlp.addRule(RelativeLayout.LEFT_OF, R.id.currentWindLabel);
            summaryText.setLayoutParams(rlp);
            expanded = false;
        }

        @Override
        public void expand() {
            detailsLayout.setVisibility(View.VISIBLE);
            feelsLikeLabel.setVisibility(View.VISIBLE);
            feelsLike.setVisibility(View.VISIBLE);
            windLabel.setVisibility(View.GONE);
            wind.setVisibility(View.GONE);
            windUnits.setVisibility(View.GONE);
            windDir.setVisibility(View.GONE);
            windLabel2.setVisibility(View.VISIBLE);
            wind2.setVisibility(View.VISIBLE);
            windUnits2.setVisibility(View.VISIBLE);
            windDir2.setVisibility(View.VISIBLE);
            gustsLabel.setVisibility(View.VISIBLE);
            gusts.setVisibility(View.VISIBLE);
            gustsUnits.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) summaryText.getLayoutParams();
            rlp.addRule(RelativeLayout.LEFT_OF, R.id.currentFeelsLikeLabel);
            summaryText.setLayoutParams(rlp);
            expanded = true;
        }

        @Override
        @SuppressLint("InlinedApi")
        public void updateLayoutTransition() {
            if (!animationsEnabled) {
                return;
            }
            // The transition is set on the whole card; with CHANGING enabled the card animates its
            // own size change as the details appear.
            ViewGroup container = (ViewGroup) itemView;
            if (animateLayout) {
                LayoutTransition transition = new LayoutTransition();
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
                transition.enableTransitionType(LayoutTransition.CHANGING);
                container.setLayoutTransition(transition);
            } else {
                container.setLayoutTransition(null);
            }
        }

        public void bindViews() {
            detailsLayout = (RelativeLayout) itemView.findViewById(R.id.currentDetailsLayout);

            summaryText = (TextView) itemView.findViewById(R.id.daySummery);
            stationIcon = (ImageView) itemView.findViewById(R.id.dayIcon);
            currentTemp = (TextView) itemView.findViewById(R.id.currentTemp);

            feelsLikeLabel = (TextView) itemView.findViewById(R.id.currentFeelsLikeLabel);
            feelsLike = (TextView) itemView.findViewById(R.id.currentFeelsLike);

            windLabel = (TextView) itemView.findViewById(R.id.currentWindLabel);
            wind = (TextView) itemView.findViewById(R.id.currentWind);
            windUnits = (TextView) itemView.findViewById(R.id.currentWindUnits);
            windDir = (TextView) itemView.findViewById(R.id.currentWindDir);

            windLabel2 = (TextView) itemView.findViewById(R.id.currentWindLabel2);
            wind2 = (TextView) itemView.findViewById(R.id.currentWind2);
            windUnits2 = (TextView) itemView.findViewById(R.id.currentWindUnits2);
            windDir2 = (TextView) itemView.findViewById(R.id.currentWindDir2);

            gustsLabel = (TextView) itemView.findViewById(R.id.currentWindGustsLabel);
            gusts = (TextView) itemView.findViewById(R.id.currentWindGusts);
            gustsUnits = (TextView) itemView.findViewById(R.id.currentWindGustsUnits);

            humidity = (TextView) itemView.findViewById(R.id.currentHumidity);
            barometer = (TextView) itemView.findViewById(R.id.currentBarometer);
            dewpoint = (TextView) itemView.findViewById(R.id.currentDewpoint);
            visibility = (TextView) itemView.findViewById(R.id.currentVisibility);

            sunrise = (TextView) itemView.findViewById(R.id.currentSunrise);
            sunset = (TextView) itemView.findViewById(R.id.currentSunset);

            currentStation = (TextView) itemView.findViewById(R.id.currentStation);
            currentDistance = (TextView) itemView.findViewById(R.id.currentDistance);
            currentElevation = (TextView) itemView.findViewById(R.id.currentElevation);
            currentUpdate = (TextView) itemView.findViewById(R.id.currentUpdate);
            moreStationsButton = (ImageButton) getView().findViewById(R.id.moreStationsMap);
            // The map button stays visible whenever Google Play services reports SUCCESS.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getView().getContext()) != ConnectionResult.SUCCESS) {
                // hide the more stations button when play services is unavailable
                moreStationsButton.setVisibility(View.GONE);
            }

            // Starts collapsed, then fills in values, so a re-bind from setDarkText also shows
            // fresh data.
            collapse();
            updateDetails();
        }

        /**
         * Writes every observation field, using "--" or a blank for missing values and the
         * forecast's units throughout; station and forecast must both be set.
         */
        void updateDetails() {
            Observations obs = station.getObservations();

            // Without observations, only the summary changes; the other fields keep whatever they
            // showed before.
            if (obs == null) {
                summaryText.setText("No data");
                return;
            }

            summaryText.setText(obs.hasSummary() ? obs.getSummary() : "No data");

            Units units = forecast.getUnits();

            String temp = obs.hasTemperature() ? obs.getTemperatureIn(units) + units.getDegreeSymbol() : "--";
            currentTemp.setText(temp);

            String feelsLike = obs.hasFeelsLike() ? obs.getFeelsLike(units) + units.getDegreeSymbol() : "--";
            this.feelsLike.setText(feelsLike);

            if (obs.hasWindSpeedValue()) {
                wind.setText(String.valueOf(obs.getWindSpeedIn(units)));
                wind2.setText(String.valueOf(obs.getWindSpeedIn(units)));
                windUnits.setText(units.getSpeedUnitName());
                windUnits2.setText(units.getSpeedUnitName());
            } else {
                wind.setText("--");
                wind2.setText("--");
                windUnits.setText(" ");
                windUnits2.setText(" ");
            }
            if (obs.hasValidWindDirection()) {
                windDir.setText(obs.getWindDirectionShort());
                windDir2.setText(obs.getWindDirectionShort());
            } else {
                windDir.setText("");
                windDir2.setText("");
            }
            if (obs.hasGust()) {
                gusts.setText(String.valueOf(obs.getGustIn(units)));
            } else {
                gusts.setText("--");
            }
            // The gust units label is set even when there is no gust value, unlike the wind units
            // above.
            gustsUnits.setText(units.getSpeedUnitName());

            String humidity = obs.hasHumidity() ? obs.getHumidity() + "%" : "--";
            this.humidity.setText(humidity);

            if (obs.hasBarometricPressure()) {
                // The station elevation is converted from feet to meters and passed with the units
                // to get the displayed pressure.
                double meters = UnitConversions.feetToMeters(station.getElevation());
                barometer.setText(String.format("%s %s", obs.barometricPressureIn(meters, units), units.getPressureUnitName()));
            } else {
                barometer.setText("         --");
            }
            String dewpoint = obs.hasDewPoint() ? obs.getDewPointIn(units) + units.getDegreeSymbol() : "--";
            this.dewpoint.setText(dewpoint);
            this.visibility.setText(obs.hasVisibility() ? obs.getVisibilityIn(units) + " " + obs.getDistanceUnit(units) : "--");

            sunrise.setText(forecast.getSunrise() == null ? "--" : forecast.getSunrise());
            sunset.setText(forecast.getSunset() == null ? "--" : forecast.getSunset());

            // The station label is name and region, name alone, region alone, or "--" when neither
            // exists.
            if (station.getName() == null) {
                currentStation.setText(station.getRegion() == null ? "--" : station.getRegion());
            } else {
                currentStation.setText(station.getRegion() == null ? station.getName() : station.getName() + " (" + station.getRegion() + ")");
            }
            double distance = station.getDistanceIn(units);

            // The distance is printed as the raw double followed by the unit name and "away".
            currentDistance.setText(station.hasDistance() ? distance + " " + units.getDistanceUnit() + " away" : "--");
            currentElevation.setText(station.hasElevation() ? station.getElevationIn(units) : "--");
            currentUpdate.setText(station.formatTime());
            // When the observation time does not count as recent, the update time gets a red
            // highlight; otherwise its background is cleared.
            if (!ObservationLoader.isRecent(DateParser.parseDate(station.getObservations().getObservedAt()))) {
                currentUpdate.setBackgroundResource(R.color.red_highlight);
            } else {
                currentUpdate.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * Missing observations or an icon without a source show the placeholder bitmap. An icon
         * that is not ready yet leaves the current image untouched.
         */
        void updateIcon() {
            Observations obs = station.getObservations();
            if (obs == null || !obs.getIcon().hasSource()) {
                stationIcon.setImageBitmap(Icon.getPlaceholder(getView().getContext()));
                return;
            }
            if (obs.getIcon().isReady()) {
                obs.getIcon().loadInto(stationIcon);
            }
        }

    }

    /**
     * Shared base for day rows: keeps the Day and its name, summary and icon views, which
     * groupIcons and the day subclass use directly.
     */
    private abstract class DayHolderBase extends RowHolder {

        protected Day day;
        TextView dayName;
        TextView daySummary;
        ImageView dayIcon;

        DayHolderBase(View itemView, Day day) {
            super(itemView);
            setDay(day);
            dayName = (TextView) itemView.findViewById(R.id.dayName);
            // Uses the same daySummery id that the current-conditions card looks up for its
            // summary.
            daySummary = (TextView) itemView.findViewById(R.id.daySummery);
            dayIcon = (ImageView) itemView.findViewById(R.id.dayIcon);

            if (darkText) {
                daySummary.setTextColor(itemView.getResources().getColor(R.color.text_slight_dark));
            }
        }

        protected void setDay(Day day) {
            this.day = day;
        }
    }

    /**
     * Base for every row. The constructor installs the shared click handler. Subclasses must
     * implement expand, collapse and updateLayoutTransition, and their expand and collapse must
     * keep expanded in step.
     */
    private abstract class RowHolder {

        boolean expanded;
        protected View itemView;

        RowHolder(View itemView) {
            this.itemView = itemView;
            expanded = false;
            setupClick();
        }

        /**
         * In ALL mode a day click collapses or expands all rows together. In other modes the
         * clicked row toggles, and in ONE mode the previously selected row collapses. Example: day
         * 1 selected and expanded, tap day 2: day 2 opens, day 1 collapses and day 2 becomes
         * selected.
         */
        private void setupClick() {
            final RowHolder holder = this;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks reaching rows after clear() are ignored.
                    if (forecast == null) return;
                    if (expandMode == ExpandMode.ALL && holder instanceof DayHolderBase) {
                        if (holder.expanded) {
                            collapseAll();
                        } else {
                            expandAll();
                        }
                    } else {
                        // Only non-day rows (hazard, current, discussion) opening while another
                        // row is expanded get this treatment; day rows always toggle with
                        // animation.
                        if (selectedHolder != null && selectedHolder.expanded && !(holder instanceof DayHolderBase)) {
                            final boolean wasAnimated = animateLayout;
                            // temporarily disable animation
                            animateLayout = false;
                            holder.updateLayoutTransition();
                            toggle();
                            // The flag is restored and the transition reapplied straight after the
                            // toggle, so later clicks on this row animate again.
                            animateLayout = wasAnimated;
                            holder.updateLayoutTransition();
                        } else {
                            toggle();
                        }
                        if (expandMode == ExpandMode.ONE) {
                            if (selectedHolder != null && holder != selectedHolder) {
                                selectedHolder.collapse();
                            }
                        }
                    }
                    // Recorded in every mode, so the scroll listeners always follow the last row
                    // tapped.
                    selectedHolder = holder;
                }
            });
        }

        public View getView() {
            return itemView;
        }

        public abstract void expand();

        public abstract void collapse();

        public abstract void updateLayoutTransition();

        /**
         * Reapplies the current state, so text and layout pick up new data without opening or
         * closing the row.
         */
        public void refresh() {
            if (expanded) {
                expand();
            } else {
                collapse();
            }
        }

        void toggle() {
            if (expanded) {
                collapse();
            } else {
                expand();
            }
        }

        boolean isExpanded() {
            return expanded;
        }

    }

    /**
     * Row colours change at once; no rows are rebuilt.
     */
    void setAlternateBackground(boolean setTrue) {
        alternateBackground = setTrue;
        applyRowColors();
    }

    void setShowTempRange(boolean p2) {
        showTempRange = p2;
        // Refreshing re-runs collapse on collapsed rows, which is where the date is added to or
        // removed from the day name.
        refreshViews();
    }

    /**
     * Only read when the current-conditions card is inflated, so an existing card keeps its layout
     * until the rows are rebuilt.
     */
    void setSingleColumnDetails(boolean singleColumnDetails) {
        this.singleColumnDetails = singleColumnDetails;
    }

    /**
     * Dividers are added only in list mode, and only at indices before the last child, so none
     * follows the final row.
     */
    private void addDivider(int divAt) {
        if (!cardMode && divAt < container.getChildCount()) {
            // don't add the divider at the very end
            View divider = inflater.inflate(R.layout.divider, container, false);
            container.addView(divider, divAt);
            dividers.add(divider);
        }
    }

    void setCardMode(boolean setTrue) {
        cardMode = setTrue;
        applyLayoutStyle();
    }

    void setHidden(boolean hidden) {
        container.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Captures the default card look once, sets 4 dp container padding in card mode and none in
     * list mode, removes all dividers, restyles every card, then inserts a divider before each
     * row. Example: with 3 rows, dividers go in at 0, 2 and 4, giving D R D R D R.
     */
    private void applyLayoutStyle() {
        // The first child must be a CardView when the defaults are captured.
        if (cardElevation == -1 && container.getChildCount() > 0) {
            CardView card = (CardView) container.getChildAt(0);
            cardElevation = card.getCardElevation();
            maxCardElevation = card.getMaxCardElevation();
            cardRadius = card.getRadius();
        }
        if ((cardMode)) {
            int padding = (int)(container.getResources().getDisplayMetrics().density * 4);
            container.setPadding(padding, padding, padding, padding);
        } else {
            container.setPadding(0, 0, 0, 0);
        }
        while (dividers.size() > 0) {
            container.removeView(dividers.remove(0));
        }
        applyCardStyle(hazardLoadingHolder);
        if (hazardHolders != null) {
            for (HazardHolder holder : hazardHolders) {
                applyCardStyle(holder);
            }
        }

        applyCardStyle(currentHolder);
        applyCardStyle(null);
        if (dayHolders != null) {
            for (RowHolder holder : dayHolders) {
                applyCardStyle(holder);
            }
        }
        applyCardStyle(discussionHolder);

        // The count is taken before any divider is added, so exactly one insert is tried per row
        // while the list grows.
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i ++) {
            addDivider(i * 2);
        }
    }

    /**
     * Removes every view and drops the forecast, location, holders and icon groups; the recycled
     * row pool and the settings are kept.
     */
    public void clear() {
        forecast = null;
        location = null;
        container.removeAllViews();
        dayHolders = null;
        selectedHolder = null;
        currentHolder = null;

        hazardHolders = null;
        hazardLoadingHolder = null;
        discussionHolder = null;
        dayGroupsByDayIcon.clear();
        dayGroupsByNightIcon.clear();
    }

    /**
     * Synchronized with groupIcons. A null forecast clears everything. Otherwise the steps run in
     * order: hazards, current conditions, day rows, discussion, styling, colours, the ALL-mode
     * expand and a full refresh; later steps assume earlier rows are already in place.
     */
    public synchronized void updateForecast(final Forecast newForecast, Location location) {
        ElapsedTimer timer = new ElapsedTimer();
        timer.start();
        forecast = newForecast;
        if (newForecast == null) {
            clear();
            return;
        }
        this.location = location;

        // check that the hazards are loaded & rebuild them if necessary
        Log.d("ForecastLayoutManager", "hazard check: " + newForecast.isLoaded());
        // While the forecast is still loading, only the placeholder is shown; once loaded,
        // updateHazards builds, keeps or removes hazard rows.
        if (!newForecast.isLoaded()) {
            showHazardsLoading();
        } else {
            updateHazards();
        }

        // populate the current conditions
        if (newForecast.hasObservations() && currentHolder == null) {
            addCurrentConditions();
        }
        // populate the weekly forecast
        if (newForecast.hasDays()) {
            // Day rows are built only when none exist. Later calls keep the existing holders with
            // their Day objects and only refresh them.
            if (dayHolders == null) {
                addDayRows();
            }
            // With the option on, the discussion card is created once and then refreshed on each
            // call; with it off, any existing card is removed.
            if (showDiscussion && discussionHolder == null) {
                View view = inflater.inflate(R.layout.discussion, container, false);
                discussionHolder = new DiscussionHolder(view);
                container.addView(view);
            } else if (showDiscussion) {
                discussionHolder.refresh();
            } else if (!showDiscussion && discussionHolder != null) {
                container.removeView(discussionHolder.getView());
                discussionHolder = null;
            }
        }
        applyLayoutStyle();
        applyRowColors();

        // In ALL mode this also expands rows created during this call.
        if (expandMode == ExpandMode.ALL) {
            expandAll();
        }
        refreshViews();
        Log.d("ForecastLayoutManager", "update took " + timer.getElapsedMillis());
    }
}
