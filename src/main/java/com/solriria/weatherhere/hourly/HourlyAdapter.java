package com.solriria.weatherhere.hourly;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.UnitConversions;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.model.Hours;
import com.solriria.weatherhere.util.ObservableHorizontalScrollView;
import com.solriria.weatherhere.util.ObservableScrollView;

/**
 * Binds one item per hour from an Hours object and keeps each item's own scroll view at a shared
 * offset. Each item's scroll view reports its position into scrollX or scrollY and runs the scroll
 * callback. A layout listener on each newly created item scrolls it back to that offset, so items
 * stay aligned as they are recycled. setColumnLayout or setRowLayout picks the inflated layout and
 * which axis is shared, and it must be called before the first view holder is created.
 * columnVisible switches value columns and daytime shading by fixed index.
 */
public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourlyViewHolder> {

	private Hours hours;
	/**
	 * Indices 0 to 10 map to the value columns in the order bound below, and index 11 enables
	 * night shading, so the array needs at least 12 entries.
	 */
	private boolean[] columnVisible;
	/**
	 * Runs after each scroll, so the owner can read getScrollX or getScrollY and move other views
	 * to match.
	 */
	private Runnable scrollListener;

	public HourlyAdapter(Hours hours, boolean[] columnVisible, Runnable scrollCallback) {
		this.hours = hours;
		this.columnVisible = columnVisible;
		this.scrollListener = scrollCallback;
	}

	// The view layout we'll be using for our list items.
	private int layoutResource;

	/**
	 * Last offset reported by any item; all items share it, so the most recent scroll wins.
	 */
	private int scrollX;
	private int scrollY;

	@Override
	public HourlyViewHolder onCreateViewHolder(ViewGroup parent, int i) {
		// layoutResource must already have been set through setColumnLayout or setRowLayout.
		View v = LayoutInflater.from(parent.getContext())
								.inflate(layoutResource, parent, false);

		View horizontalHost = v.findViewById(R.id.hourlyListScrollView);
		View verticalHost = v.findViewById(R.id.hourlyListHorizontalScrollView);
		// The view with id hourlyListScrollView is used when the layout has one, otherwise the one
		// with id hourlyListHorizontalScrollView; the branch below assumes it is one of the two
		// observable scroll types.
		final View scrollTarget = horizontalHost == null ? verticalHost : horizontalHost;

		// Track the scroll position of the item's scroll view.
		if (scrollTarget instanceof ObservableScrollView) {
			ObservableScrollView scroller = (ObservableScrollView) scrollTarget;
			scroller.setScrollViewListener(new ObservableScrollView.OnScrollListener() {
				@Override
				public void onScrolled(ObservableScrollView view, int x, int y, int oldX, int oldY) {
					// Only y is kept from the vertical scroller, and only x from the horizontal
					// one.
					scrollY = y;
					if (scrollListener != null) {
						scrollListener.run();
					}
				}
			});
		} else {
			ObservableHorizontalScrollView scroller =
					(ObservableHorizontalScrollView) scrollTarget;
			scroller.setScrollViewListener(new ObservableHorizontalScrollView.OnScrollListener() {
				@Override
				public void onScrolled(ObservableHorizontalScrollView view, int x, int y, int oldX, int oldY) {
					scrollX = x;
					if (scrollListener != null) {
						scrollListener.run();
					}
				}
			});
		}

		// The listener stays registered, so after each layout pass the item is scrolled to the
		// shared offset on the current layout's axis, and its other axis is left as it is.
		scrollTarget.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (isColumnLayout()) {
					scrollTarget.scrollTo(scrollTarget.getScrollX(), scrollY);
				} else {
					scrollTarget.scrollTo(scrollX, scrollTarget.getScrollY());
				}
			}
		});

		return new HourlyViewHolder(v);
	}

	public int getScrollX() {
		return scrollX;
	}
	public int getScrollY() {
		return scrollY;
	}

	@Override
	public void onBindViewHolder(HourlyViewHolder hourlyViewHolder, int i) {
		// Highlight the entries at the parent's hour count; shade entries whose flag is unset.
		if (hours.hasParent() && (i == hours.getParent().getHourCount()-1 ||
									i == hours.getParent().getHourCount())) {
			// 0x40FFFFFF is white at 25 percent alpha; with a parent hour count of 24, items 23
			// and 24 get it.
			hourlyViewHolder.root.setBackgroundColor(0x40FFFFFF);
		} else if (!columnVisible[11] || hours.getDaytimeFlags() == null ||
					hours.getDaytimeFlags()[i]) {
			// Shading is off when columnVisible[11] is unset or there are no daytime flags;
			// otherwise only entries whose flag is false get the 0x33000000 tint, black at about
			// 20 percent alpha.
			hourlyViewHolder.root.setBackgroundColor(Color.TRANSPARENT);
		} else {
			hourlyViewHolder.root.setBackgroundColor(0x33000000);
		}

		hourlyViewHolder.time.setText(hours.getDayNames()[i]);
		hourlyViewHolder.temperature.setText(
				hours.formatTemperature(hours.getTemperatures(), i));
		hourlyViewHolder.feelsLike.setText(
				hours.formatTemperature(hours.getFeelsLikeTemps(), i));
		hourlyViewHolder.dewPoint.setText(
				hours.formatTemperature(hours.getDewPoints(), i));

		// Combined wind text.
		String windText = hours.formatWindSpeed(hours.getWindSpeeds(), i);
		// A null speed leaves the wind cell empty; otherwise a known compass direction is
		// prefixed, so a direction text of NW and speed text of 10 give "NW 10".
		if (windText != null) {
			String windDirection = UnitConversions.compassFromDegrees(
					hours.getWindDirections()[i],
					UnitConversions.shortCompassPoints);
			if (windDirection != null) {
				windText = windDirection + " " + windText;
			}
			hourlyViewHolder.windSpeed.setText(windText);
		} else {
			// Cleared explicitly, because a recycled holder would otherwise keep the previous
			// hour's text.
			hourlyViewHolder.windSpeed.setText("");
		}

		hourlyViewHolder.windGusts.setText(
				hours.formatWindSpeed(hours.getWindGusts(), i));

		hourlyViewHolder.pop.setText(
				hours.formatPercent(hours.getPrecipProbabilities(), i));
		hourlyViewHolder.qpf.setText(
				hours.formatPrecipitation(hours.getPrecipAmounts(), i));
		hourlyViewHolder.snowEstimate.setText(
				hours.formatPrecipitation(hours.getSnowAccumulations(), i));
		hourlyViewHolder.humidity.setText(
				hours.formatPercent(hours.getHumidities(), i));
		hourlyViewHolder.cloudAmount.setText(
				hours.formatPercent(hours.getCloudCovers(), i));
		hourlyViewHolder.pressure.setText(
				hours.formatPressure(hours.getBarometricPressures(), i));

		// Visibility is set on every bind for the same reason: recycled holders carry their
		// previous state.
		hourlyViewHolder.temperature.setVisibility(columnVisible[0] ? View.VISIBLE : View.GONE);
		hourlyViewHolder.feelsLike.setVisibility(columnVisible[1] ? View.VISIBLE : View.GONE);
		hourlyViewHolder.dewPoint.setVisibility(columnVisible[2] ? View.VISIBLE : View.GONE);
		hourlyViewHolder.windSpeed.setVisibility(columnVisible[3] ? View.VISIBLE : View.GONE);
		hourlyViewHolder.windGusts.setVisibility(columnVisible[4] ? View.VISIBLE : View.GONE);
		hourlyViewHolder.pop.setVisibility(columnVisible[5] ? View.VISIBLE : View.GONE);
		hourlyViewHolder.qpf.setVisibility(columnVisible[6] ? View.VISIBLE : View.GONE);
		hourlyViewHolder.snowEstimate.setVisibility(columnVisible[7] ? View.VISIBLE : View.GONE);
		hourlyViewHolder.humidity.setVisibility(columnVisible[8] ? View.VISIBLE : View.GONE);
		hourlyViewHolder.cloudAmount.setVisibility(columnVisible[9] ? View.VISIBLE : View.GONE);
		hourlyViewHolder.pressure.setVisibility(columnVisible[10] ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemCount() {
		// One item per hour; the arrays read in onBindViewHolder are indexed by the same position,
		// so each must hold at least this many entries.
		return hours.getHourCount();
	}

	public boolean isColumnLayout() {
		// Also decides which axis the layout listener restores.
		return layoutResource == R.layout.hourly_list_column;
	}
	public void setColumnLayout() {
		layoutResource = R.layout.hourly_list_column;
	}
	public void setRowLayout() {
		layoutResource = R.layout.hourly_list_row;
	}

	public void setScrollX(int x) {
		scrollX = x;
	}
	public void setScrollY(int y) {
		scrollY = y;
	}

	/**
	 * Looks up the item's text views once at creation, so binding does not search the view tree
	 * again.
	 */
	public static class HourlyViewHolder extends RecyclerView.ViewHolder {
		public View root;
		public TextView time;
		public TextView temperature;
		public TextView dewPoint;
		public TextView feelsLike;
		public TextView pop;
		public TextView qpf;
		public TextView snowEstimate;
		public TextView humidity;
		public TextView cloudAmount;
		public TextView pressure;

		public TextView windSpeed;
		public TextView windGusts;

		public HourlyViewHolder(View v) {
			super(v);

			root = v;
			time = v.findViewById(R.id.hourlyListTime);
			temperature = v.findViewById(R.id.hourlyListTemperature);
			feelsLike = v.findViewById(R.id.hourlyListFeelsLike);
			dewPoint = v.findViewById(R.id.hourlyListDewPoint);
			windSpeed = v.findViewById(R.id.hourlyListWindSpeed);
			windGusts = v.findViewById(R.id.hourlyListWindGusts);
			pop = v.findViewById(R.id.hourlyListPOP);
			qpf = v.findViewById(R.id.hourlyListQPF);
			snowEstimate = v.findViewById(R.id.hourlyListSnowEstimate);
			humidity = v.findViewById(R.id.hourlyListHumidity);
			cloudAmount = v.findViewById(R.id.hourlyListCloudAmount);
			pressure = v.findViewById(R.id.hourlyListPressure);
		}
	}
}
