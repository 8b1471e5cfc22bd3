package dorlavo.solomo.qinmi.bbs.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A tag pinned on a post image. x and y are fractions (0..1) of the image size. For a voice tag,
 * content is the Qiniu key of the recording and path its local file.
 */
public class Tag implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;

	/**
	 * Sent and received as the ordinal ("type").
	 */
	public enum TAG_TYPE {
		TAG_TEXT, TAG_LOCATION, TAG_VOICE
	}

	private String content;
	private TAG_TYPE type;
	private float x;
	private float y;
	/**
	 * Seconds.
	 */
	private int voiceLength;
	private String path;

	public Tag() {
	}

	/**
	 * Reads the keys PublishPostHttpCallback sends: content, type, x, y and voicelength.
	 */
	public Tag(JSONObject json) {
		content = json.optString("content");
		type = TAG_TYPE.values()[json.optInt("type")];
		x = (float) json.optDouble("x", 0);
		y = (float) json.optDouble("y", 0);
		voiceLength = json.optInt("voicelength");
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public TAG_TYPE getType() {
		return type;
	}

	public void setType(TAG_TYPE type) {
		this.type = type;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public int getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(int voiceLength) {
		this.voiceLength = voiceLength;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(content);
		dest.writeInt(type.ordinal());
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeInt(voiceLength);
		dest.writeString(path);
	}

	public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
		@Override
		public Tag createFromParcel(Parcel source) {
			Tag tag = new Tag();
			tag.content = source.readString();
			tag.type = TAG_TYPE.values()[source.readInt()];
			tag.x = source.readFloat();
			tag.y = source.readFloat();
			tag.voiceLength = source.readInt();
			tag.path = source.readString();
			return tag;
		}

		@Override
		public Tag[] newArray(int size) {
			return new Tag[size];
		}
	};
}
