/*
 * Lists the timed reminders of one reminder type, taken from the application's per-type store, and
 * lets the user add, edit or delete them. Changes are first built in a pending copy of the shown
 * list. The activity then sends either the whole copy or a delete of the whole type to the watch
 * through the bridge, and waits for the result. The bridge callback copies the pending list into
 * the shown list, the application store and the adapter only when the watch reports code 200. The
 * shown list therefore always holds what the watch last confirmed.
 */
package dorlavo.solomo.qinmi.watch.remind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.database.WatchRemindHelper;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.service.SimpleBridgeCallback;
import dorlavo.solomo.qinmi.view.widget.TosGallery;
import dorlavo.solomo.qinmi.view.widget.WheelView;
import dorlavo.solomo.qinmi.watch.WatchTimeSetAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WatchRemindTimeSettingActivity extends CompatActivity {

	/**
	 * Built in onBridgeCreated with the host uid, so it is null until the bridge is up.
	 */
	private WatchRemindHelper helper;

	/**
	 * Read from the intent extra "uid", defaulting to 10001; it goes into every send and every new
	 * model.
	 */
	private long dUid;

	@Override
	protected int getLayoutId() {
		return R.layout.hardware_remind_time_setting;
	}

	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
		helper = new WatchRemindHelper(this, getHostUid());
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new TimedRemindCallback();
	}

	/**
	 * Parcelable passed under "remindtype"; its type id selects the reminders and is written into
	 * each new model.
	 */
	private WatchRemindTypeModel mRemindType;

	private ImageView mRemindImageView;
	private TextView mRemindTextView;

	private ListView mRemindTimeListView;

	/**
	 * Confirmed entries; the adapter reads rows from this list, and only resetRemindList changes
	 * it.
	 */
	private List<WatchRemindModel> mTimedRemindList = new ArrayList<WatchRemindModel>();
	/**
	 * Pending copy sent to the watch; every action refills it from the confirmed list before
	 * changing it.
	 */
	private List<WatchRemindModel> mChangedTimedRemindList = new ArrayList<WatchRemindModel>();

	/**
	 * Row being edited; a value equal to the confirmed list's size means the trailing add row.
	 */
	private int selectedIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bindService();

		dUid = getIntent().getLongExtra("uid", 10001);

		mRemindType = (WatchRemindTypeModel) getIntent().getParcelableExtra(
				"remindtype");

		mLog.d("remind type:" + mRemindType.getTypeId());

		// The application's list replaces the empty initial one, and resetRemindList later writes
		// the same per-type list back.
		mTimedRemindList = ((QinmiApplication) getApplication())
				.getRemindByType(mRemindType.getTypeId());

		mChangedTimedRemindList.addAll(mTimedRemindList);

		mRemindImageView = (ImageView) findViewById(R.id.hardware_remind_image);
		mRemindTextView = (TextView) findViewById(R.id.hardware_remind_time_msg);

		// Type ids above 7 load their picture from a file path, while the others use a bundled
		// drawable id.
		if (mRemindType.getTypeId() > 7) {
			mRemindImageView.setImageBitmap(BitmapFactory
					.decodeFile(mRemindType.getImagePath()));
		} else {
			mRemindImageView.setImageResource(mRemindType.getImageId());
		}
		mRemindTextView.setText(mRemindType.getDescription());

		mRemindTimeListView = (ListView) findViewById(R.id.remind_time_listview);

		mRemindTimeListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// The add row sits at index size, so a long press on it shows no
						// edit/delete menu.
						if (position != mTimedRemindList.size()) {
							CharSequence[] items = {
									getString(R.string.edit),
									getString(R.string.delete)
								};

							AlertDialog.Builder builder = new AlertDialog.Builder(
									WatchRemindTimeSettingActivity.this);
							builder.setTitle(R.string.action_settings)
									.setItems(items,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													if (which == 0) {
														selectedIndex = position;
														showTimeSetting();
													} else {
														// Deleting removes the row from a fresh copy, for
														// example row 1 of [07:00, 12:30, 18:00] leaves
														// [07:00, 18:00]; the shown list keeps all three
														// until the watch answers.
														mChangedTimedRemindList
																.clear();
														mChangedTimedRemindList
																.addAll(mTimedRemindList);

														mChangedTimedRemindList
																.remove(position);

														showWaitingDialog(true,
																R.string.msg_sending);

														// If the last entry is removed, the whole type is
														// deleted on the watch instead of sending an empty
														// list.
														if (mChangedTimedRemindList
																.size() == 0) {
															performDelWatchTimerTip(
																	dUid,
																	mRemindType
																			.getTypeId());
														} else {
															performSetWatchTimerTips(
																	dUid,
																	mChangedTimedRemindList);
														}
													}
												}
											});

							AlertDialog alertDialog = builder.create();
							alertDialog.show();
							alertDialog.setCanceledOnTouchOutside(true);

						}
						// Returning true consumes the long press, so the item click handler does
						// not also open the time dialog.
						return true;
					}
				});

		mRemindTimeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mLog.d("onItemClick:" + position);

				selectedIndex = position;

				showTimeSetting();
			}
		});

		mRemindTimeListView.setAdapter(new TimeAdapter());
	}

	@Override
	public void onBackPressed() {
		// Always reports RESULT_OK to the caller, whether or not anything was changed.
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	};

	/**
	 * Shows one row per confirmed reminder plus the add row; its views are refilled on every call,
	 * so notifyDataSetChanged is enough after resetRemindList.
	 */
	private class TimeAdapter extends BaseAdapter {

		// the last row is the "add time" entry
		@Override
		public int getCount() {
			return mTimedRemindList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			if (convertView != null) {
				view = convertView;
			} else {
				view = getLayoutInflater().inflate(
						R.layout.hardware_time_record_item, null);
			}

			TextView mTimeTextView = (TextView) view
					.findViewById(R.id.remind_item_time);
			TextView mWeekTextView = (TextView) view
					.findViewById(R.id.remind_item_week);

			if (position == mTimedRemindList.size()) {
				mTimeTextView.setText(R.string.add_time);
				mWeekTextView.setText("");
			} else {
				WatchRemindModel model = mTimedRemindList.get(position);
				mTimeTextView.setText(model.getFormatTime());

				String week = model.getWeek();

				String weekText = null;

				String[] weekArray = getResources().getStringArray(
						R.array.week_array);

				// The week string has seven 0/1 characters ordered Sunday first, matching
				// checkboxId. "0111110" (Monday to Friday) and "1111111" get their own labels.
				if (week.equals("0111110")) {
					weekText = getString(R.string.hw_workday);
				} else if (week.equals("1111111")) {
					weekText = getString(R.string.everyday);
				} else {
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append(getString(R.string.week));
					// Any other pattern lists the selected day names after the week label. For
					// example, "1000001" appends weekArray[0] and weekArray[6], each followed by
					// "、".
					for (int i = 0; i < week.length(); i++) {
						if (week.charAt(i) == '1') {
							stringBuilder.append(weekArray[i] + "、");
						}
					}

					weekText = stringBuilder.toString();

					// Drops the trailing "、" added after the last day.
					weekText = weekText.substring(0, weekText.length() - 1);

				}

				mWeekTextView.setText(weekText);
			}
			return view;
		}
	}

	/**
	 * Divider i sits between checkbox i and checkbox i+1, so the six dividers separate the seven
	 * days.
	 */
	private int diverIds[] = new int[] {
			R.id.hw_time_divider1, R.id.hw_time_divider2,
			R.id.hw_time_divider3, R.id.hw_time_divider4,
			R.id.hw_time_divider5, R.id.hw_time_divider6
	};
	private int checkboxId[] = new int[] {
			R.id.hw_remind_sunday, R.id.hw_remind_monday,
			R.id.hw_remind_tuesday, R.id.hw_remind_wednesday,
			R.id.hw_remind_thursday, R.id.hw_remind_friday,
			R.id.hw_remind_saturday
	};

	/**
	 * Created and shown once, then reused. Its views and listeners are looked up and set again on
	 * every showTimeSetting call.
	 */
	private AlertDialog mTimeSetDialog;

	private CheckBox mCheckBox1;
	private CheckBox mCheckBox2;
	private CheckBox mCheckBox3;
	private CheckBox mCheckBox4;
	private CheckBox mCheckBox5;
	private CheckBox mCheckBox6;
	private CheckBox mCheckBox7;

	private ImageView mDivider1;
	private ImageView mDivider2;
	private ImageView mDivider3;
	private ImageView mDivider4;
	private ImageView mDivider5;
	private ImageView mDivider6;

	private RelativeLayout mAddTimeView;

	private List<CompoundButton> mCheckBoxList = new ArrayList<CompoundButton>();
	private List<ImageView> mDividerList = new ArrayList<ImageView>();

	/**
	 * Seven 0/1 flags, Sunday first. The OK handler joins them into the week string stored in the
	 * model.
	 */
	private List<Integer> mWeekCheck = new ArrayList<Integer>(7);

	/**
	 * Updated only when a wheel fling ends; otherwise they keep the value preset when the dialog
	 * opened.
	 */
	private int mHourSelected;
	private int mMinSelected;

	private void showTimeSetting() {
		// Adding is refused once four reminders exist; editing an existing row is still allowed at
		// that count.
		if (selectedIndex == mTimedRemindList.size()
				&& mTimedRemindList.size() >= 4) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_common)
					.setMessage(getString(R.string.msg_watch_time_remind_upper2))
					.setPositiveButton(R.string.ok_single,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			return;
		}

		// setContentView is called after show(), and the views below are looked up only after it.
		if (mTimeSetDialog == null) {
			mTimeSetDialog = new AlertDialog.Builder(this).create();
			mTimeSetDialog.show();
			mTimeSetDialog.setCanceledOnTouchOutside(true);
			mTimeSetDialog.setContentView(R.layout.hardware_time_set_dialog);
		}

		final WheelView mHourWheelView = (WheelView) mTimeSetDialog
				.findViewById(R.id.hour_picker);
		final WheelView mMinWheelView = (WheelView) mTimeSetDialog
				.findViewById(R.id.minute_picker);

		mHourWheelView.setAdapter(new WatchTimeSetAdapter(this, 24));
		mMinWheelView.setAdapter(new WatchTimeSetAdapter(this, 60));

		// A new entry starts at the current hour and minute with no days selected. An edited entry
		// starts from the model's time and days.
		if (selectedIndex == mTimedRemindList.size()) {
			Date date = new Date();

			int hour = date.getHours();
			int min = date.getMinutes();

			mHourSelected = hour;
			mMinSelected = min;

			resetWeek();

		} else {
			mHourSelected = mTimedRemindList.get(selectedIndex).getHour();
			mMinSelected = mTimedRemindList.get(selectedIndex).getMin();

			mWeekCheck = mTimedRemindList.get(selectedIndex).getFormatWeek();
		}

		mHourWheelView.setSelection(mHourSelected);
		mMinWheelView.setSelection(mMinSelected);

		mHourWheelView.setOnEndFlingListener(new TosGallery.OnEndFlingListener() {
			@Override
			public void onEndFling(TosGallery v) {
				mHourSelected = v.getSelectedItemPosition();
			}
		});

		mMinWheelView.setOnEndFlingListener(new TosGallery.OnEndFlingListener() {
			@Override
			public void onEndFling(TosGallery v) {
				mMinSelected = v.getSelectedItemPosition();
			}
		});

		Button mCancelButton = (Button) mTimeSetDialog
				.findViewById(R.id.hw_time_cancel);
		Button mOkButton = (Button) mTimeSetDialog.findViewById(R.id.hw_time_ok);

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTimeSetDialog.dismiss();
			}
		});

		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder week = new StringBuilder();

				// Joins the flags in order, for example [0,1,1,1,1,1,0] gives "0111110".
				for (Integer i : mWeekCheck) {
					week.append(i);
				}

				if (week.toString().equals("0000000")) {
					Toast.makeText(
							WatchRemindTimeSettingActivity.this,
							R.string.select_date_tip,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Any other entry with the same hour and minute counts; the one being edited is
				// skipped, so its days can change while its time stays.
				if (checkHasSet()) {
					Toast.makeText(
							WatchRemindTimeSettingActivity.this,
							R.string.select_time_tip,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Rebuilds the pending copy from the confirmed list, dropping leftovers from an
				// earlier failed send.
				mChangedTimedRemindList.clear();
				mChangedTimedRemindList.addAll(mTimedRemindList);

				mLog.d("item index:" + selectedIndex + "  remind size:"
						+ mTimedRemindList.size());

				// Hour 0–23 and minute 0–59 fit in a byte, matching the wheel adapters' ranges of
				// 24 and 60.
				WatchRemindModel model = new WatchRemindModel(dUid,
						mRemindType.getTypeId(),
						(byte) mHourSelected,
						(byte) mMinSelected,
						week.toString(),
						mRemindType.getNumString());
				if (selectedIndex == mTimedRemindList.size()) {
					mChangedTimedRemindList.add(model);
				} else {
					// The new model replaces the edited entry in this copy only, so the rows the
					// adapter shows keep their confirmed values until the watch replies.
					mChangedTimedRemindList.set(selectedIndex, model);
				}

				showWaitingDialog(true, R.string.msg_sending);

				// After an add or replace the copy cannot be empty, so this path sends the full
				// list.
				if (mChangedTimedRemindList.size() == 0) {
					performDelWatchTimerTip(dUid, mRemindType.getTypeId());
				} else {
					performSetWatchTimerTips(dUid, mChangedTimedRemindList);
				}
			}
		});

		List<ImageView> mTempDividerList = new ArrayList<ImageView>();

		mTempDividerList.add(mDivider1);
		mTempDividerList.add(mDivider2);
		mTempDividerList.add(mDivider3);
		mTempDividerList.add(mDivider4);
		mTempDividerList.add(mDivider5);
		mTempDividerList.add(mDivider6);

		mDividerList = new ArrayList<ImageView>();

		for (int i = 0; i < mTempDividerList.size(); i++) {
			ImageView v = mTempDividerList.get(i);
			ImageView mDivider = (ImageView) mTimeSetDialog
					.findViewById(diverIds[i]);

			mDividerList.add(i, mDivider);
		}

		List<CompoundButton> mTempList = new ArrayList<CompoundButton>();

		mTempList.add(mCheckBox1);
		mTempList.add(mCheckBox2);
		mTempList.add(mCheckBox3);
		mTempList.add(mCheckBox4);
		mTempList.add(mCheckBox5);
		mTempList.add(mCheckBox6);
		mTempList.add(mCheckBox7);

		mCheckBoxList = new ArrayList<CompoundButton>();

		for (int i = 0; i < mTempList.size(); i++) {
			CompoundButton button = mTempList.get(i);

			CheckBox checkBox = (CheckBox) mTimeSetDialog
					.findViewById(checkboxId[i]);

			mCheckBoxList.add(i, checkBox);

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Finds which day was toggled by its position in the list, which follows
					// checkboxId order.
					final int index = mCheckBoxList.lastIndexOf(buttonView);
					if (isChecked) {
						mWeekCheck.set(index, 1);

						// Checking a day colours the dividers on both sides; the first and last
						// boxes have only one neighbouring divider.
						if (index > 0) {
							mDividerList.get(index - 1).setImageResource(
									R.color.hw_text_orange);
						}

						if (index < mCheckBoxList.size() - 1) {
							mDividerList.get(index).setImageResource(
									R.color.hw_text_orange);
						}

					} else {
						mWeekCheck.set(index, 0);

						// Unchecking restores a divider only if the day on its other side is also
						// unchecked. For example, unchecking Monday while Tuesday stays checked
						// keeps divider 1 orange but resets divider 0 if Sunday is off.
						if (index > 0
								&& !mCheckBoxList.get(index - 1).isChecked()) {
							mDividerList.get(index - 1).setImageResource(
									R.color.hw_divider);
						}

						if (index < mCheckBoxList.size() - 1
								&& !mCheckBoxList.get(index + 1).isChecked()) {
							mDividerList.get(index).setImageResource(
									R.color.hw_divider);
						}
					}
				}
			});
		}

		// Runs after the listeners are attached, so each box whose state changes recolours its
		// dividers through the listener.
		for (int i = 0; i < mWeekCheck.size(); i++) {
			if (mWeekCheck.get(i) == 1) {
				mCheckBoxList.get(i).setChecked(true);
			} else {
				mCheckBoxList.get(i).setChecked(false);
			}
		}

		mTimeSetDialog.show();
	}

	/**
	 * Any confirmed entry other than the edited one with the same hour and minute counts as a
	 * clash. When adding, selectedIndex equals the size, so no entry is skipped.
	 */
	private boolean checkHasSet() {
		boolean result = false;
		for (int i = 0; i < mTimedRemindList.size(); i++) {
			WatchRemindModel model = mTimedRemindList.get(i);
			if (i != selectedIndex && model.getHour() == mHourSelected
					&& model.getMin() == mMinSelected) {
				result = true;
				break;
			}
		}
		return result;
	}

	private void resetWeek() {
		// A new seven-slot list of zeros is created rather than clearing the old one, and the
		// checkbox listener writes into it by index.
		mWeekCheck = new ArrayList<Integer>(7);
		for (int i = 0; i < 7; i++) {
			mWeekCheck.add(i, 0);
		}
	}

	/**
	 * Called only after the watch reports 200: the pending copy becomes the confirmed list, is
	 * stored back per type, and the list view is refreshed.
	 */
	private void resetRemindList() {
		mTimedRemindList.clear();
		mTimedRemindList.addAll(mChangedTimedRemindList);
		((QinmiApplication) getApplication()).setTimerRemindByType(
				mRemindType.getTypeId(), mTimedRemindList);
		((BaseAdapter) mRemindTimeListView.getAdapter()).notifyDataSetChanged();
	}

	private class TimedRemindCallback extends SimpleBridgeCallback {

		@Override
		public void onWatchParamSet(int cmd, int code) throws RemoteException {

			// Results for other commands are ignored here; only the timer-list command updates
			// this screen.
			if (cmd == Donsonim.Cmd.CMD_SetWatchTimerTips.getNumber()) {
				mLog.d("onWatchParamSet timer tip:" + code);

				hideWaitingDialog();

				// Success closes the time dialog and commits the pending list on the UI thread. On
				// failure the confirmed list stays unchanged and only a toast is shown.
				if (code == 200) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mTimeSetDialog != null) {
								mTimeSetDialog.dismiss();
							}
							asyncShowToast(R.string.watch_set_success);
							resetRemindList();
						}
					});
				} else {
					asyncShowToast(R.string.watch_set_fail);
				}
			}
		}

		@Override
		public void onDelWatchTimerTip(final int code) throws RemoteException {
			super.onDelWatchTimerTip(code);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideWaitingDialog();

					if (code == 200) {
						asyncShowToast(R.string.watch_set_success);
						resetRemindList();
					} else {
						// A failed delete refills the pending copy from the confirmed list, so the
						// removed entry is back in it.
						mChangedTimedRemindList.clear();
						mChangedTimedRemindList.addAll(mTimedRemindList);
						asyncShowToast(R.string.watch_set_fail);
					}
				}
			});
		}

		@Override
		public void popupCommonMsgDialog(final String msg)
				throws RemoteException {
			runOnUiThread(new Runnable() {
				public void run() {
					showCommonMsgDialog(msg);
				}
			});
		}

		@Override
		public void onRecvChatMessagesLoad(int code, boolean isonline,
				final long uid, List<ChatMessage> chatMessages)
				throws RemoteException {

			// Chat notifications are shown only while this screen is not paused and the load
			// returned a non-empty list with code 200.
			if (!mIsPause && code == 200 && chatMessages != null
					&& chatMessages.size() != 0) {
				showChatNotification(uid, chatMessages, true);
			}
		}

		@Override
		public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Message types 1 and 9 go to handleInvited; every other type is ignored here.
					switch (msg.type()) {
					case 1:
					case 9:
						handleInvited(msg);
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void rsp(int cmd, int code) throws RemoteException {
			hideWaitingDialog();
			if (code == 200) {
				asyncShowToast(R.string.msg_send_successfully);
			}
		}
	}
}
