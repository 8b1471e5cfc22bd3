/*
 * Holds a delayed change to the user with this uid, carrying either a new nickname or a new
 * visibility. The constructor decides which: the nickname form keeps visiable true and
 * isAlterVisiable false, while the visibility form empties nickname and sets isAlterVisiable true.
 */
package dorlavo.solomo.qinmi.model;

public final class HwAlterInfo implements Delayedable {
    private long uid;
    private boolean visiable;
    private String nickname;
    private boolean isAlterVisiable;

    public HwAlterInfo(long uid, String nickname) {
        this.uid = uid;
        visiable = true;
        this.nickname = nickname;
        isAlterVisiable = false;
    }

    public HwAlterInfo(long uid, boolean isVisible) {
        this.uid = uid;
        nickname = "";
        visiable = isVisible;
        isAlterVisiable = true;
    }

    @Override
    public int type() {
        // Type code 7; the other Delayedable types here return 6 and 8.
        return 7;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public boolean isVisiable() {
        return visiable;
    }

    public void setVisiable(boolean visiable) {
        this.visiable = visiable;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isAlterVisiable() {
        return isAlterVisiable;
    }

    public void setAlterVisiable(boolean isAlterVisiable) {
        this.isAlterVisiable = isAlterVisiable;
    }

}
