package dorlavo.solomo.qinmi.main;

import android.graphics.Bitmap;

/**
 * One row of the home drawer: title, icon, and an optional counter.
 */
public class DrawerItem {
	private String title;
	private Bitmap icon;
	private boolean counterVisible;
	private String count = "0";

	public DrawerItem(String title, Bitmap icon) {
		this.title = title;
		this.icon = icon;
	}

	public DrawerItem(String title, Bitmap icon, boolean counterVisible, String count) {
		this(title, icon);
		this.counterVisible = counterVisible;
		this.count = count;
	}

	public String getTitle() {
		return title;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public boolean getCounterVisibility() {
		return counterVisible;
	}

	public String getCount() {
		return count;
	}
}
