/*
 * Holds one hazard notice, with its title, link and one-letter severity code, together with the
 * color resource used to show it, and passes them through Parcels. setSeverity maps the code to a
 * color, and the Parcel copy stores the resolved color as well, so a restored Hazard keeps its
 * color without mapping again.
 */
package com.solriria.weatherhere.forecast;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.R;

public class Hazard implements Parcelable {
	private String title;
	private String url;
	private String severity;
	/**
	 * Defaults to the forecast card color; an unrecognized severity code leaves it unchanged,
	 * keeping either the default or an earlier mapped color.
	 */
	private int colorRes;

	public Hazard() {
		colorRes = R.color.forecast_card;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public int getColor(Resources resources) {
		return resources.getColor(colorRes);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
		// severity must be non-null, since equals is called on it.
		if (severity.equals("g")) {
			// warning
			colorRes = R.color.warning;
		}
		else if (severity.equals("h")) {
			// watch
			colorRes = R.color.watch;
		}
		else if (severity.equals("i")) {
			// advisory
			colorRes = R.color.advisory;
		}
		else if (severity.equals("a")) {
			// additional info
			colorRes = R.color.info;
		}
	}

	private Hazard(Parcel in) {
		title = in.readString();
		url = in.readString();
		severity = in.readString();
		colorRes = in.readInt();
	}

	public static final Parcelable.Creator<Hazard> CREATOR = new Parcelable.Creator<Hazard>() {
		@Override
		public Hazard createFromParcel(Parcel in) {
			return new Hazard(in);
		}

		@Override
		public Hazard[] newArray(int size) {
			return new Hazard[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(url);
		out.writeString(severity);
		out.writeInt(colorRes);
	}
}
