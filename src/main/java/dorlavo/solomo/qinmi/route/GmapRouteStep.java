package dorlavo.solomo.qinmi.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * One step of a Google Directions route, passed to RouteGmapActivity as the "path" extra. The
 * start and end marker steps carry only start and instructions; the other fields stay null.
 */
public class GmapRouteStep implements Parcelable {
	private LatLng start;
	private LatLng end;
	private String instructions;
	/**
	 * Google's text, e.g. "0.3 km".
	 */
	private String distance;
	private ArrayList<LatLng> polyPoints;
	/**
	 * Google's travel_mode: "WALKING", "DRIVING", "TRANSIT".
	 */
	private String mode;

	public LatLng getStart() {
		return start;
	}

	public void setStart(LatLng start) {
		this.start = start;
	}

	public void setEnd(LatLng end) {
		this.end = end;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public ArrayList<LatLng> getPolyPoints() {
		return polyPoints;
	}

	public void setPolyPoints(ArrayList<LatLng> polyPoints) {
		this.polyPoints = polyPoints;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(start, flags);
		dest.writeParcelable(end, flags);
		dest.writeString(instructions);
		dest.writeString(distance);
		dest.writeList(polyPoints);
		dest.writeString(mode);
	}

	public static final Parcelable.Creator<GmapRouteStep> CREATOR = new Parcelable.Creator<GmapRouteStep>() {
		@Override
		@SuppressWarnings("unchecked")
		public GmapRouteStep createFromParcel(Parcel source) {
			GmapRouteStep step = new GmapRouteStep();
			step.start = source.readParcelable(LatLng.class.getClassLoader());
			step.end = source.readParcelable(LatLng.class.getClassLoader());
			step.instructions = source.readString();
			step.distance = source.readString();
			step.polyPoints = source.readArrayList(LatLng.class.getClassLoader());
			step.mode = source.readString();
			return step;
		}

		@Override
		public GmapRouteStep[] newArray(int size) {
			return new GmapRouteStep[size];
		}
	};
}
