/*
 * Describes one watch reminder type: its numeric type id, a bundled image id or a local image
 * path, a description, a number string and whether it belongs to timed or warm reminders. It can
 * travel between activities as an Intent extra through Parcelable, and lists of it sort in
 * ascending typeId order through compareTo.
 */
package dorlavo.solomo.qinmi.watch.remind;

import android.os.Parcel;
import android.os.Parcelable;

//此类供手表提示类型与图片类型的模型使用
public class WatchRemindTypeModel implements Parcelable,Comparable<WatchRemindTypeModel>{

	/**
	 * Rebuilds instances through the Parcel constructor, so both depend on the field order written
	 * by writeToParcel.
	 */
	public static final Parcelable.Creator<WatchRemindTypeModel> CREATOR = new Parcelable.Creator<WatchRemindTypeModel>() {

		@Override
		public WatchRemindTypeModel createFromParcel(Parcel source) {
			return new WatchRemindTypeModel(source);
		}

		@Override
		public WatchRemindTypeModel[] newArray(int size) {
			return new WatchRemindTypeModel[size];
		}
	};
	
	/**
	 * The category is parcelled as its ordinal, so reordering these constants changes how already
	 * written parcels are read back.
	 */
	public enum REMIND_CATEGORY {
		TIMER_REMIND,WARM_REMIND
	}
	
	private int typeId;		//提示类型
	private int imageId;	//图片id
	private String imagePath = "";	//图片本地地址
	private String description = "";//描述
	private REMIND_CATEGORY remindCategory;
	private String numString = "";
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
	 * later value.
	 */
	public WatchRemindTypeModel(Parcel source) {
		typeId = source.readInt();
		imageId = source.readInt();
		imagePath = source.readString();
		description = source.readString();
		// The stored ordinal indexes values(), so 0 maps to TIMER_REMIND and 1 to WARM_REMIND.
		remindCategory = REMIND_CATEGORY.values()[source.readInt()];
		numString = source.readString();
	}
	
	public WatchRemindTypeModel(REMIND_CATEGORY remindCategory) {
		this.remindCategory = remindCategory;
	}
	
	/**
	 * imagePath is not set here and keeps its empty-string default, so an item built this way has
	 * only an image resource id.
	 */
	public WatchRemindTypeModel(REMIND_CATEGORY remindCategory,int typeId, int imageId,
			String description,String numString) {
		this.remindCategory = remindCategory;
		this.typeId = typeId;
		this.imageId = imageId;
		this.description = description;
		this.numString = numString;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(typeId);
		dest.writeInt(imageId);
		dest.writeString(imagePath);
		dest.writeString(description);
		// remindCategory must be non-null here, because ordinal() is called on it.
		dest.writeInt(remindCategory.ordinal());
		dest.writeString(numString);
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	
	public REMIND_CATEGORY getRemindCategory() {
		return remindCategory;
	}

	
	public void setRemindCategory(REMIND_CATEGORY remindCategory) {
		this.remindCategory = remindCategory;
	}

	@Override
	public int compareTo(WatchRemindTypeModel another) {
		// Orders by typeId ascending: an item of type 3 compared with one of type 5 gives -2, so
		// type 3 sorts first.
		return typeId - another.getTypeId();
	}

	
	public String getNumString() {
		return numString;
	}

	
	public void setNumString(String numString) {
		this.numString = numString;
	}
	
	
}
