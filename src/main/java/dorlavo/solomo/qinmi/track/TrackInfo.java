/*
 * Immutable bundle of host uid, other uid, save name and a permanence flag. TrackDayCallbackImpl
 * passes it to Helper.parseTrack when turning a reply into tracks.
 */
package dorlavo.solomo.qinmi.track;

public final class TrackInfo {


    private final long hostuid;
    private final long otheruid;
    private final String savename;
    private final boolean isPermanent;

    /**
     * Package-private, so only code in this package can build one; all fields are final once set.
     */
    TrackInfo(long hostuid, long otheruid, String savename, boolean isPermanent) {
        this.hostuid = hostuid;
        this.otheruid = otheruid;
        this.savename = savename;
        this.isPermanent = isPermanent;
    }
    

    /**
     * @return the hostuid
     */
    public long getHostUid() {
        return hostuid;
    }

    /**
     * @return the otheruid
     */
    public long getOtherUid() {
        return otheruid;
    }

    /**
     * @return the savename
     */
    public String getSaveName() {
        return savename;
    }

    /**
     * @return the isPermanent
     */
    public boolean isPermanent() {
        return isPermanent;
    }

}
