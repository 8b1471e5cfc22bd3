/*
 * Parcelable, cloneable holder of a host uid, a destination uid and a nickname. readFromParcel and
 * writeToParcel use the same order (long, long, string), so a Parcel written by one is read back
 * field for field by the other.
 */
package dorlavo.solomo.qinmi.track;

import android.os.Parcel;
import android.os.Parcelable;

public final class TrackForm implements Parcelable, Cloneable {

    public static final Parcelable.Creator<TrackForm> CREATOR = new Parcelable.Creator<TrackForm>() {
        @Override
        public TrackForm createFromParcel(Parcel source) {
            return new TrackForm(source);
        }

        @Override
        public TrackForm[] newArray(int size) {
            return new TrackForm[size];
        }
    };

    long hostuid;
    long dstuid;

    String nickname;
    

    public TrackForm() {
    }
    
    public TrackForm(long hostuid,long dstuid,String nickname){
        this.hostuid = hostuid;
        this.dstuid = dstuid;
        this.nickname = nickname;
    }

    public TrackForm(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Returns a shallow copy; on both paths the three fields are copied and the nickname String is
     * shared, not duplicated.
     */
    @Override
    public TrackForm clone() {
        TrackForm clone = null;
        try {
            clone = (TrackForm) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            clone = new TrackForm();
            clone.hostuid = hostuid;
            clone.dstuid = dstuid;
            clone.nickname = nickname;
        }
        return clone;
    }

    /**
     * Order must stay hostuid, dstuid, nickname to match writeToParcel; a mismatch would mix the
     * two uids up.
     */
    public void readFromParcel(Parcel source) {
        hostuid = source.readLong();
        dstuid = source.readLong();
        nickname = source.readString();
        
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(hostuid);
        dest.writeLong(dstuid);
        dest.writeString(nickname);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
