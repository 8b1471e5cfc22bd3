/*
 * Mutable day, month and year, with a 1-based month, that CalendarHelper and the track screens
 * change in place. The copy constructors and clone make independent snapshots, and reset copies
 * only the date fields of an ItemHolder.
 */
package dorlavo.solomo.qinmi.track;

final class DateHolder implements Cloneable {
	int day;
	int month;
	int year;

	DateHolder() {
	}

	DateHolder(DateHolder h) {
		day = h.day;
		month = h.month;
		year = h.year;
	}

	DateHolder(ItemHolder h) {
		day = h.day;
		month = h.month;
		year = h.year;
	}

	@Override
	protected DateHolder clone() {
		DateHolder d = null;
		try {
			d = (DateHolder) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			d = new DateHolder(this);
		}
		return d;
	}

	void zero() {
		day = 1;
		month = 1;
		year = 1970;
	}

	void reset(ItemHolder itemHolder) {
		day = itemHolder.day;
		month = itemHolder.month;
		year = itemHolder.year;
	}

	String day() {
		return String.valueOf(day);
	}

	String month() {
		return String.valueOf(month);
	}

	public String year() {
		return String.valueOf(year);
	}

}
