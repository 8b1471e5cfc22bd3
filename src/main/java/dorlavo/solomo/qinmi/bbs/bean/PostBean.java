package dorlavo.solomo.qinmi.bbs.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A forum post. A post opened from a notification holds only id, rid, title and status (content
 * stays null) until its detail arrives.
 */
public class PostBean extends BaseBean implements Parcelable {
	private static final long serialVersionUID = 1L;

	private String title;
	/**
	 * Qiniu key of the post image, or empty.
	 */
	private String imageName;
	/**
	 * Epoch seconds of the latest reply.
	 */
	private long replyTime;
	private Status status = Status.NORMAL;
	private String location;
	private int comments;
	private ArrayList<Tag> tags;
	private ArrayList<UserBean> likeList;
	/**
	 * The reply a notification or activity item points at.
	 */
	private long rid;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public long getReplyTime() {
		return replyTime;
	}

	public void setReplyTime(long replyTime) {
		this.replyTime = replyTime;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getComments() {
		return comments;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}

	public ArrayList<Tag> getTags() {
		return tags;
	}

	public void setTags(ArrayList<Tag> tags) {
		this.tags = tags;
	}

	public ArrayList<UserBean> getLikeList() {
		return likeList;
	}

	public void setLikeList(ArrayList<UserBean> likeList) {
		this.likeList = likeList;
	}

	public long getRid() {
		return rid;
	}

	public void setRid(long rid) {
		this.rid = rid;
	}

	/**
	 * Takes the like and reply state the detail screen changed from the same post.
	 */
	public void updateLikedAndReply(PostBean bean) {
		liked = bean.liked;
		like = bean.like;
		likeList = bean.likeList;
		comments = bean.comments;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(time);
		dest.writeParcelable(user, flags);
		dest.writeString(content);
		dest.writeInt(like);
		dest.writeInt(liked ? 1 : 0);
		dest.writeString(title);
		dest.writeString(imageName);
		dest.writeLong(replyTime);
		dest.writeInt(status.ordinal());
		dest.writeString(location);
		dest.writeInt(comments);
		dest.writeTypedList(tags);
		dest.writeTypedList(likeList);
		dest.writeLong(rid);
	}

	public static final Parcelable.Creator<PostBean> CREATOR = new Parcelable.Creator<PostBean>() {
		@Override
		public PostBean createFromParcel(Parcel source) {
			PostBean bean = new PostBean();
			bean.id = source.readLong();
			bean.time = source.readLong();
			bean.user = source.readParcelable(UserBean.class.getClassLoader());
			bean.content = source.readString();
			bean.like = source.readInt();
			bean.liked = source.readInt() == 1;
			bean.title = source.readString();
			bean.imageName = source.readString();
			bean.replyTime = source.readLong();
			bean.status = Status.values()[source.readInt()];
			bean.location = source.readString();
			bean.comments = source.readInt();
			bean.tags = source.createTypedArrayList(Tag.CREATOR);
			bean.likeList = source.createTypedArrayList(UserBean.CREATOR);
			bean.rid = source.readLong();
			return bean;
		}

		@Override
		public PostBean[] newArray(int size) {
			return new PostBean[size];
		}
	};
}
