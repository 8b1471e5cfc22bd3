/*
 * Tracks a user's experience, points (integral), level and per-task completion counts, and parcels
 * them between Android components. addTaskValue is the main entry: it bumps a task counter up to
 * that task's cap, adds the same amount to experience and integral, then recomputes level from the
 * threshold table. getLevelTitle and getCompleteProgress read level back, so calculateLevel must
 * follow any setExperience. Task counts live in a list indexed by USER_TASK_TYPE ordinal.
 */
package dorlavo.solomo.qinmi.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import dorlavo.solomo.qinmi.R;

import java.util.ArrayList;
import java.util.Arrays;

public class UserIntegralInfo implements Parcelable {

	/**
	 * Ordinals index mTaskValueList and the raw indices used by hasTaskComplete(int) and toString.
	 * Adding or reordering constants shifts which counter each task uses, including in lists read
	 * from a parcel.
	 */
	public enum USER_TASK_TYPE {
		TASK_NULL, // Task format placeholder
		TASK_SIGN_IN, // Task sign in
		TASK_INVITE_FRIEND, // Task Invite friends
		TASK_BBS_PUBLISH_POST, // Task release a post of forums
		TASK_BBS_REPLY, // Task reply to the post forum
		TASK_TRACK,
		TASK_OPEN_FORGROUND,// Switch to the foreground
		TASK_SIGN_IN_SHARE
	}

	private long uid;
	private int experience; // User experience points
	private int integral; // User Integral
	private int level; // User level
	private long updateTime; // The updateTime time
	/**
	 * One counter per USER_TASK_TYPE, indexed by ordinal; the default constructor fills it with
	 * zeros.
	 */
	private ArrayList<Integer> mTaskValueList;

	// Level thresholds, in units of 35 experience points
	private int[] experienceLevel = new int[] { 0, 1, 3, 7, 13, 21, 31, 44, 60,
			79, 103, 131, 163, 199, 239, 283, 331, 383, 439, 499, 563, 631,
			703, 779, 859, 943, 1031, 1123, 1219, 1319, 1423, 1531, 1643, 1759,
			1879, 2003, 2131, 2263, 2399, 2539, 2683, 2831, 2983, 3139, 3299,
			3463, 3631, 3803, 3979, 4159 };
	/**
	 * Width of levels 0 to 8 in units of 35 experience points, equal to the gaps between
	 * consecutive experienceLevel entries (0 to 1 is 1, 1 to 3 is 2, 3 to 7 is 4).
	 * getCompleteProgress divides by it.
	 */
	private int[] levelLadder = new int[] { 1, 2, 4, 6, 8, 10, 13, 16, 19 };

	public UserIntegralInfo() {
		mTaskValueList = new ArrayList<Integer>();
		for (int i = 0; i < UserIntegralInfo.USER_TASK_TYPE.values().length; i++) {
			mTaskValueList.add(0);
		}
		updateTime = System.currentTimeMillis();
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public int getIntegral() {
		return integral;
	}

	public void setIntegral(int integral) {
		this.integral = integral;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Returns the title of the current level, or an empty string without a context.
	 */
	public String getLevelTitle(Context context) {
		String result = "";
		if( context != null) {
			String[] richLevelTitle = context.getResources().getStringArray(
					R.array.user_level);

			// Level 0 uses the first title. Levels 1 to 18 share a title per pair, index (level -
			// 1) / 2, so 1 and 2 map to 0 and 3 and 4 map to 1. Level 19 and up take the last
			// entry.
			if (level == 0) {
				result = richLevelTitle[0];
			} else if (level < 19) {
				result = richLevelTitle[(level - 1)/2];
			} else {
				result = richLevelTitle[richLevelTitle.length - 1];
			}
		}
		return result;
	}

	public int getExperience() {
		return experience;
	}

	public void setExperience(int experience) {
		this.experience = experience;
	}

	public ArrayList<Integer> getTaskValueList() {
		return mTaskValueList;
	}

	/**
	 * Invite-friend counts up to twice at 10 points each; every other task counts once at 5. Once
	 * a counter reaches its cap nothing changes: a third invite leaves the counter at 2 and
	 * experience untouched.
	 */
	public void addTaskValue(USER_TASK_TYPE userTaskType) {
		int maxcount = 1;
		int experienceValue = 5;
		if (USER_TASK_TYPE.TASK_INVITE_FRIEND == userTaskType) {
			maxcount = 2;
			experienceValue = 10;
		}
		if (mTaskValueList.get(userTaskType.ordinal()) < maxcount) {
			mTaskValueList.set(userTaskType.ordinal(),
					mTaskValueList.get(userTaskType.ordinal()) + 1);
			experience += experienceValue;
			integral += experienceValue;
			calculateLevel();
		}
	}

	public void calculateLevel() {
		// binarySearch returns the index on an exact match, else -(insertion point) - 1; -level -
		// 2 turns that into the index of the last threshold below. Example: experience 175 gives
		// 5, insertion point 3, result -4, level 2 (threshold 3 * 35 = 105). Anything at or above
		// 4159 * 35 gives level 49.
		level = Arrays.binarySearch(experienceLevel, experience / 35);
		if (level < 0) {
			level = -level - 2;
		}
	}

	/**
	 * Percent from the current threshold to the next: 100 * (experience - threshold * 35) / (gap *
	 * 35). Below level 9 the gap comes from levelLadder, from level 9 on it is 4 * (level - 9) +
	 * 24, matching the table's steps (79 to 103 is 24). Example: experience 175 at level 2 gives
	 * 100 * 70 / 140 = 50.
	 */
	public int getCompleteProgress() {
		return level < 9 ? 100
				* (experience - (experienceLevel[level]) * 35)
				/ (levelLadder[level] * 35) : 100
				* (experience - (experienceLevel[level]) * 35)
				/ ((4 * (level - 9) + 24) * 35);
	}

	public void setTaskValue(USER_TASK_TYPE userTaskType, int count) {
		mTaskValueList.set(userTaskType.ordinal(), count);
	}

	public int getTaskValue(USER_TASK_TYPE userTaskType) {
		return mTaskValueList.get(userTaskType.ordinal());
	}

	public boolean hasSignIn() {
		return mTaskValueList.get(USER_TASK_TYPE.TASK_SIGN_IN.ordinal()) > 0;
	}

	/**
	 * Invite-friend is complete only after two invites, matching its cap in addTaskValue; any
	 * other index needs one. taskIndex is an ordinal, and an index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public boolean hasTaskComplete(int taskIndex) {
		if (USER_TASK_TYPE.TASK_INVITE_FRIEND.ordinal() == taskIndex) {
			return mTaskValueList.get(USER_TASK_TYPE.TASK_INVITE_FRIEND
					.ordinal()) > 1;
		}
		return mTaskValueList.get(taskIndex) > 0;
	}

	public boolean hasTaskComplete(USER_TASK_TYPE userTaskType) {
		return hasTaskComplete(userTaskType.ordinal());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(uid);
		dest.writeInt(level);
		dest.writeInt(experience);
		dest.writeInt(integral);
		dest.writeList(mTaskValueList);
		dest.writeLong(updateTime);

	}

	public static final Parcelable.Creator<UserIntegralInfo> CREATOR = new Creator<UserIntegralInfo>() {

		@Override
		public UserIntegralInfo createFromParcel(Parcel source) {
			return new UserIntegralInfo(source);
		}

		@Override
		public UserIntegralInfo[] newArray(int size) {
			return new UserIntegralInfo[size];
		}
	};

	/**
	 * Reads in writeToParcel's order. The list read from the parcel replaces the empty one created
	 * first. The threshold arrays come from their field initializers.
	 */
	public UserIntegralInfo(Parcel source) {
		mTaskValueList = new ArrayList<Integer>();
		uid = source.readLong();
		level = source.readInt();
		experience = source.readInt();
		integral = source.readInt();
		mTaskValueList = source.readArrayList(Integer.class.getClassLoader());
		updateTime = source.readLong();
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public String toString() {
		// Prints the counters at indices 1 to 7 run together without separators, skipping
		// TASK_NULL at index 0.
		return experience + "  level:" + level + " " + mTaskValueList.get(1)
				+ mTaskValueList.get(2) + mTaskValueList.get(3)
				+ mTaskValueList.get(4) + mTaskValueList.get(5)
				+ mTaskValueList.get(6) + mTaskValueList.get(7);
	}
}
