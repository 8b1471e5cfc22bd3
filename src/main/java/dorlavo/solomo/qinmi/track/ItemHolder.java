/*
 * Carries one calendar day (day, month, year) with a uid and flattens it to a Parcel so it can
 * travel in an Intent. Only uid, day, month and year are written, so inMonth and hasTrack come
 * back false after a round trip.
 */
package dorlavo.solomo.qinmi.track;

import android.os.Parcel;
import android.os.Parcelable;

public final class ItemHolder implements Parcelable {

    public static final Creator<ItemHolder> CREATOR = new Creator<ItemHolder>() {

        @Override
        public ItemHolder createFromParcel(Parcel source) {
            return new ItemHolder(source);
        }

        @Override
        public ItemHolder[] newArray(int size) {
            return new ItemHolder[size];
        }
    };

    public ItemHolder() {
    }

    /**
     * Reads in the same order writeToParcel writes: one long, then three ints.
     */
    public ItemHolder(Parcel source) {
        uid = source.readLong();
        day = source.readInt();
        month = source.readInt();
        year = source.readInt();
    }

    boolean inMonth;
    boolean hasTrack;
    int day;
    int month;
    int year;
    long uid = 0L;

    /**
     * Copies the date from the DateHolder, marks the day as inside the month, then sets the uid.
     */
    ItemHolder(long mUid, DateHolder h) {
        this(h.day, h.month, h.year, true);
        this.uid = mUid;
    }

    ItemHolder(int day, int month, int year, boolean inMonth) {
        this.day = day;
        this.month = month;
        this.year = year;
        this.inMonth = inMonth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeInt(day);
        dest.writeInt(month);
        dest.writeInt(year);
    }

}
