/*
 * Abstract base for the home map screen: it keeps the member strip, avatar images, bottom action
 * bars, a self-update download and an in-map chat panel, while subclasses supply the map itself
 * (locateTo, updateMark, getGeoCode and the other abstract hooks). A subclass must assign
 * mRootView before onCreateView returns it and must call initView, which looks up every view,
 * wires UsersAdapter as the list's adapter and as its click, long-click, scroll and touch
 * listener, and schedules the update check. ThumbHolder caches avatars in memory and on disk and
 * starts downloads whose callbacks refresh the adapter and map markers. HomeHandler receives
 * messages from the download thread, the voice recorder and player, the chat input and the voice
 * upload and download callbacks, and turns them into UI changes.
 */
package dorlavo.solomo.qinmi.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.OnlineState;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatEditText;
import dorlavo.solomo.qinmi.chat.ChatEmotionAdapter;
import dorlavo.solomo.qinmi.chat.ChatEmotionUtils;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.chat.ChatMessageAdapter;
import dorlavo.solomo.qinmi.chat.ChatVoicePlay;
import dorlavo.solomo.qinmi.chat.ChatVoiceRecord;
import dorlavo.solomo.qinmi.chat.VoiceDownloadCallback;
import dorlavo.solomo.qinmi.chat.VoiceUploadCallback;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.network.SimpleImageCallback;
import dorlavo.solomo.qinmi.service.SimpleAnimationListener;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.utils.ThumbHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Subclasses draw the map; this class owns the member list, avatar cache, chat panel and bottom
 * bars, and calls the abstract hooks whenever a user must be shown, redrawn or removed on the map.
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public abstract class HomeFragment extends Fragment {
  // The tag is the runtime class name, so log lines from a subclass carry the subclass's name
  // rather than HomeFragment.
  public Logcat mLog = new Logcat(getClass().getSimpleName());
  // One holder is shared by the list cells, map markers, tip views and the download callbacks, so
  // its caches and in-flight sets are the single record of which avatars are loaded or loading.
  private final ThumbHolder mHeadHolder = new ThumbHolder();
  // Set true in onResume and false in onPause; IsMapRefreshable reports it so map refreshes can be
  // skipped while the screen is hidden.
  protected boolean isHomeVisible = false;
  protected View mRootView;
  // Filled only by HostLocationUrlImpl after a successful response; GetHostLocationUrl returns the
  // empty string until then.
  private String mStrShareUrl = "";
  protected BottomBar mBottomBar;
  public boolean mIsAddFriend = false;
  protected ListView memberListView;
  // Decoded in initView and decoded again in getHostMarkBitmap whenever it is null or has been
  // recycled.
  protected Bitmap arrowBitmap;

  private ImageView memberListButton;
  // Image of the collapsed member list; updateMemberListView builds it only while it is null, so
  // once built it is reused for later collapses.
  private Bitmap memberListShrinkBitmap;
  // Cached host user; several methods refill it from mHomeActivity.getHostUser() when it is still
  // null before using its uid.
  public User mHostUser;

  // One banner serves two purposes: showNetworkErrorNotify writes the network error text into it,
  // and the chat scroll handler reuses it for a one-time chat tip.
  private TextView mTxtNetworkError;
  // Backs the member strip. members holds real users (host first when addAll(host, ...) is used),
  // then sorted others, then temporary members; getCount adds one or two synthetic trailing items,
  // the invite item and the edit item. The same object is the list's click, long-click, scroll and
  // touch listener, and the touch path finishes the push-to-talk recording that a long press on a
  // hardware member starts.
  final class UsersAdapter extends BaseAdapter implements View.OnTouchListener, AbsListView.OnScrollListener,
      AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Adapter position of the selected item, 0 being the first member; detectCheckedIndex puts
     * out-of-range values back to 0 before it is used.
     */
    int checkedIndex = 0;
    /**
     * Synthetic item returned by getItem past the members; clicking it toggles edit mode.
     */
    private final User edituser = new User(User.UserType.UserEdit);
    /**
     * Synthetic item shown right after the members on handsets; clicking it starts adding a
     * friend.
     */
    private final User inviteuser = new User(User.UserType.UserInvite);
    private final ArrayList<User> members = new ArrayList<User>();
    /**
     * Temporary members, appended after the real members by every addAll and add, and replaced as
     * a block by addTemp.
     */
    private ArrayList<User> tempMembers = new ArrayList<User>();
    private boolean isEditMode = false;
    /**
     * Latest scroll state from onScrollStateChanged, read by onScroll to react only to
     * finger-driven scrolling.
     */
    private int mScrollState;
    /**
     * Chooses which synthetic item sits right after the members: true gives the invite item, false
     * the edit item.
     */
    private boolean isHandset;
    /**
     * Set when a collapse animation starts so AnimationListenerImpl knows the animation end should
     * hide the items.
     */
    private boolean isBeginCollapse;
    private final ListView mListView;
    /**
     * True while the strip is expanded; while false getCount returns 0 and notifyDataSetChanged
     * rebuilds the collapsed button image instead.
     */
    boolean isShowAll;

    UsersAdapter(Context context, ListView view) {
      // Tablet detection and phone type feed the branches below, which separate data-less tablets
      // from devices with telephony.
      boolean isTablet = Helper.isTablet(context);
      mListView = view;
      isShowAll = true;
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      int phonetype = tm.getPhoneType();
      if (isTablet) {
        if (phonetype == TelephonyManager.PHONE_TYPE_NONE) {
          isHandset = false;
        } else {
          isHandset = true;
        }
      } else {
        isHandset = true;
      }
      // This final assignment replaces whatever the branches chose, so isHandset is true on every
      // device and the invite item follows the members.
      isHandset = true;
    }

    public boolean IsEditMode() {
      return isEditMode;
    }

    public void SetEditMode(boolean mode) {
      isEditMode = mode;
    }

    /**
     * Besides the normal refresh, a collapsed strip also gets its summary image redrawn through
     * updateMemberListView, which runs after a 120 ms delay on the UI thread.
     */
    @Override
    public void notifyDataSetChanged() {
      mLog.e("UserAdapter notifyDataSetChanged");
      super.notifyDataSetChanged();
      if (isShowAll == false) {
        updateMemberListView();
      }
    }

    /**
     * Counts members that are not hardware, then subtracts one for the host, and reports whether
     * anyone is left. Example: host, one watch and one friend gives 3 - 1 = 2, and the
     * pre-decrement makes it 1 > 0, so true; host and one watch gives 1 - 1 = 0, so false.
     */
    boolean isReportSafetyEnabled() {
      int count = members.size();
      synchronized (members) {
        for (User user : members) {
          if (user.isHardware()) {
            --count;
          }
        }
        return (--count) > 0;
      }
    }

    /**
     * Rebuilds the list with the host at index 0, then the sorted collection, then the temporary
     * members. A null host falls back to the activity's host user. A null collection leaves only
     * the host and resets the selection; an empty one also resets the selection. Collections.sort
     * reorders the caller's list in place.
     */
    void addAll(final User host, final List<User> collection) {
      mLog.e("UsersAdapter addAll");
      synchronized (members) {
        final ArrayList<User> users = members;
        users.clear();
        // The host must occupy index 0, because position 0 is treated as the host throughout the
        // click, long-click and bubble code.
        users.add(host == null ? mHomeActivity.getHostUser() : host);
        if (collection == null) {
          checkedIndex = 0;
          // The refresh runs inside the lock on this early exit, unlike the normal path, which
          // refreshes after leaving it.
          notifyDataSetChanged();
          return;
        }

        if (collection.size() > 0) {
          Collections.sort(collection);
          users.addAll(collection);
        } else {
          checkedIndex = 0;
        }

        if (tempMembers != null && tempMembers.size() > 0) {
          members.addAll(tempMembers);
        }
      }
      notifyDataSetChanged();
    }

    /**
     * Same rebuild as the two-argument addAll but with no host entry, so index 0 becomes whichever
     * member sorts first.
     */
    void addAll(final List<User> collection) {
      mLog.e("UsersAdapter addAll");
      synchronized (members) {
        final ArrayList<User> users = members;
        users.clear();

        if (collection == null) {
          checkedIndex = 0;
          notifyDataSetChanged();
          return;
        }

        if (collection.size() > 0) {
          Collections.sort(collection);
          users.addAll(collection);
        } else {
          checkedIndex = 0;
        }

        if (tempMembers != null && tempMembers.size() > 0) {
          members.addAll(tempMembers);
        }
      }
      notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list rather than a copy, so callers see later changes and any
     * change they make shows up in the strip.
     */
    ArrayList<User> getAll() {
      return members;
    }

    /**
     * Removes the previous temporary members before storing the new ones, so repeated calls
     * replace the block instead of appending duplicates.
     */
    void addTemp(List<User> temp) {
      members.removeAll(tempMembers);
      tempMembers.clear();
      tempMembers.addAll(temp);
      synchronized (members) {
        members.addAll(tempMembers);
      }
      notifyDataSetChanged();
    }

    /**
     * When the first member has uid -1 the list is a placeholder: it is replaced by this user plus
     * the temporary members, without sorting. Otherwise a user whose uid is already present is
     * ignored, and a new one is appended and the list re-sorted by User's natural order.
     */
    void add(final User user) {
      synchronized (members) {
        if (members.size() > 0 && members.get(0).getUid() == -1) {
          members.clear();
          members.add(user);
          if (tempMembers != null && tempMembers.size() > 0) {
            members.addAll(tempMembers);
          }
        } else {
          // already in the list: nothing to add
          for (User u : members) {
            if (u.getUid() == user.getUid()) {
              return;
            }
          }
          members.add(user);
          Collections.sort(members);
        }
      }
      notifyDataSetChanged();
    }

    private boolean isXiaomi(User user) {
      return (user.getUid() == Helper.getXiaomiUid());
    }

    /**
     * Negative or too-large selections fall back to the first item. A value equal to the member
     * count is kept because getItem maps that position to the invite or edit item.
     */
    void detectCheckedIndex() {
      synchronized (members) {
        if (checkedIndex < 0 || checkedIndex > members.size()) {
          checkedIndex = 0;
        }
      }
    }

    /**
     * Does nothing for an unknown uid; otherwise removes the entry, refreshes the strip, asks the
     * subclass to drop its map marker and leaves edit mode.
     */
    void remove(long uid) {
      UserIndex user = findUserIndex(uid);
      if (user != null) {
        members.remove(user.index);
        notifyDataSetChanged();
        removeMark(user.user);
        isEditMode = false;
      }
    }

    /**
     * Applies each reported online flag to the matching member, skipping uids not in the list. If
     * SharedHelper's first-offline flag is set, the offline notice is shown for the first member
     * reported offline, and only that one. sort then reorders and refreshes. An empty member list
     * makes the whole call a no-op.
     */
    void onMembersStateChanged(List<OnlineState> list) {
      mLog.e("onMembersStateChanged");
      if (members.size() >= 1) {
        for (int k = 0; k < list.size(); ++k) {
          final OnlineState os = list.get(k);
          final User dst = find(os.getUid());
          if (dst != null) {
            mLog.e("onMembersStateChanged name = " + dst.getNickname());
            dst.onlineChanged(os.isOnline());
          }
        }
        boolean flag = SharedHelper.getFirstOffline(getActivity());
        if (flag) {
          for (int k = 0; k < list.size(); ++k) {
            final OnlineState os = list.get(k);
            if (!os.isOnline()) {
              final User user = find(os.getUid());
              if (user != null) {
                showOfflineNotice(user, flag);
                break;
              }
            }
          }
        }
        sort();
      }
    }

    /**
     * Linear search by uid under the list lock; returns null when no member matches.
     */
    User find(long uid) {
      synchronized (members) {
        User user = null;
        final int count = members.size();
        for (int k = 0; k < count; ++k) {
          user = members.get(k);
          if (uid == user.getUid()) {
            return user;
          }
        }
      }
      return null;
    }

    /**
     * Same search as find but also returns the position, which remove needs to delete by index.
     */
    UserIndex findUserIndex(long uid) {
      synchronized (members) {
        User user;
        final int count = members.size();
        for (int k = 0; k < count; ++k) {
          user = members.get(k);
          if (uid == user.getUid()) {
            return new UserIndex(user, k);
          }
        }
      }
      return null;
    }

    /**
     * Reorders by User's natural order and refreshes inside the lock, so a reader never sees a
     * half-sorted list.
     */
    void sort() {
      mLog.v("sort");
      synchronized (members) {
        Collections.sort(members);
        notifyDataSetChanged();
      }
    }

    /**
     * Toggles the strip. Expanding sets isShowAll at once, so the items exist while the
     * top-to-bottom animation plays. Collapsing plays the bottom-to-top animation first and leaves
     * isShowAll true until AnimationListenerImpl clears it at the animation's end; otherwise the
     * items would vanish before they could animate. Returns true when the strip is being expanded.
     */
    boolean onHomeClick() {
      mLog.v("onHomeClick");
      final boolean expand;
      // Recorded before anything changes, so a collapse can be told apart from an expand when the
      // animation ends.
      isBeginCollapse = isShowAll;
      if (isShowAll) {
        expand = false;
      } else {
        expand = true;
      }
      final int id;
      if (expand) {
        id = R.anim.list_item_slide_top_to_bottom;
      } else {
        id = R.anim.list_item_slide_bottom_to_top;
      }
      final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(
          mHomeActivity.getApplicationContext(), id);
      if (expand) {
        isShowAll = expand;
        mListView.setLayoutAnimation(controller);
        mListView.startLayoutAnimation();
        notifyDataSetChanged();
      } else {
        controller.getAnimation().setAnimationListener(new AnimationListenerImpl());
        mListView.setLayoutAnimation(controller);
        mListView.startLayoutAnimation();
      }
      return expand;
    }

    /**
     * Plays the expand animation and makes the list visible without changing isShowAll; callers
     * use it when the items are already present.
     */
    void startExpandAnim() {
      mListView.setVisibility(View.VISIBLE);
      final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(
          mHomeActivity.getApplicationContext(), R.anim.list_item_slide_top_to_bottom);
      mListView.setLayoutAnimation(controller);
      mListView.startLayoutAnimation();
    }

    /**
     * May return null when the member list is empty, since getItem returns null in that case.
     */
    User getCheckedUser() {
      detectCheckedIndex();
      return getItem(checkedIndex);
    }

    /**
     * Requires at least one member: with an empty list getItem returns null and the getUid call
     * cannot succeed.
     */
    long getCheckedUid() {
      detectCheckedIndex();
      return getItem(checkedIndex).getUid();
    }

    /**
     * Maps positions to items: below the member count a member; at the count the invite item on
     * handsets or the edit item otherwise; at count + 1 the edit item; beyond that null. Example
     * on a handset with 3 members: 0 to 2 are members, 3 is invite and 4 is edit, which matches
     * getCount returning 5.
     */
    @Override
    public User getItem(int position) {
      User user = null;
      synchronized (members) {
        if (members.size() == 0) {
          return null;
        }
        if (position < members.size()) {
          return members.get(position);
        } else if (position == members.size()) {
          return isHandset ? inviteuser : edituser;
        }
      }
      if (position <= members.size() + 1) {
        user = edituser;
      }
      return user;
    }

    int getMembersCount() {
      return members.size();
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * A collapsed strip reports no items. Expanded, the count is the members plus the synthetic
     * items: 1 member on a handset gives 2 (host and invite, no edit item); 2 members where the
     * second has the fixed uid from Helper gives 3; otherwise a handset adds 2 and other devices
     * add 1. Example: 4 members on a handset gives 6.
     */
    @Override
    public int getCount() {
      final int density, size;
      if (isShowAll) {
        size = members.size();
        switch (size) {
          case 0:
            density = 0;
            break;
          case 1:
            if (isHandset) {
              density = size + 1;
            } else {
              density = size;
            }
            break;
          case 2:
            if (isXiaomi(members.get(1))) {
              if (isHandset) {
                density = size + 1;
              } else {
                density = size;
              }
            } else {
              if (isHandset) {
                density = size + 2;
              } else {
                density = size + 1;
              }
            }
            break;
          default:
            if (isHandset) {
              density = size + 2;
            } else {
              density = size + 1;
            }
        }
      } else {
        density = 0;
      }
      return density;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      // Reuses the recycled row when given and inflates the thumbnail layout only when there is
      // none.
      if (view == null) {
        view = mHomeActivity.getLayoutInflater().inflate(R.layout.fragment_home_thumb_item, null);
      }
      final ImageView imageView = (ImageView)view.findViewById(R.id.thumb_image);
      // ThumbHolder draws the avatar, status bar, badge or synthetic icon for this position and
      // may start avatar downloads.
      mHeadHolder.update(imageView, getItem(position), position, isEditMode);
      return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      mLog.v("onItemClick position = " + position);
      // Analytics event for taps on the first item.
      if (position == 0) {
        MobclickAgent.onEvent(mHomeActivity.getApplicationContext(), "AC030102");
      }
      User user = getItem(position);
      mLog.v("onItemClick username = " + user.getNickname() + " uid = " + user.getUid() + " lat = "
          + user.getLat());
      closeUserInfoBubble();
      boolean ishidebar = false;
      // Synthetic and temporary items hide the action bar; a real member updates it and asks for a
      // fresh location.
      if (user.isEditItem() || user.isInviteItem() || user.isTemp()) {
        mBottomBar.hideBottomBar();
      } else {
        mBottomBar.onCheckedUserChanged();
        requestRefresh(user);
      }
      // First tap on the member at position 1 shows a one-time chat tip: the first-use flag is
      // saved, the action bar is hidden and ishidebar stops it from reappearing below.
      if (position == 1
          && user.isRealUser()
          && !user.isHardware()
          && !user.isHostUser()
          && SharedHelper.isFirstUseChat(mHomeActivity)) {
        SharedHelper.saveFirstUseChat(mHomeActivity);
        notifyDataSetChanged();
        mBottomBar.hideBottomBar();
        initChatTips();
        showChatTipsView(user, false);
        ishidebar = true;
      }
      // In edit mode a tap on a non-first, non-hardware member asks for deletion, while a tap on
      // the invite or edit item leaves edit mode; taps on the first member or hardware do nothing.
      if (isEditMode) {
        if (position > 0 && position < members.size() && !user.isHardware()) {
          mHomeActivity.showDeleteDialog(user.getNickname(), user.getUid());
        } else if (user.isEditItem() || user.isInviteItem()) {
          isEditMode = !isEditMode;
          notifyDataSetChanged();
        }
      } else {
        // Outside edit mode every tap, synthetic items included, moves the selection.
        checkedIndex = position;
        if (user.isRealUser()) {
          if (!ishidebar) {
            mBottomBar.onCheckedUserChanged();
          }
          // Opens pending chat messages or voice playback for this member when it has unread
          // messages.
          processItemClickForChat(user);
        }
        if (user.isInviteItem()) {
          // Adding a friend requires a usable account; without one the tap does nothing more.
          if (checkAccount()) {
            isEditMode = false;
            AddFriend();
          }
        } else if (user.isEditItem()) {
          isEditMode = !isEditMode;
          notifyDataSetChanged();
          MobclickAgent.onEvent(mHomeActivity.getApplicationContext(), "AC030103");
        } else {
          mLog.v("onItemClick checkedIndex = " + checkedIndex);
          // Hardware members are located right away and the method returns, skipping the geocoding
          // and map-switch steps below.
          if (user.isHardware()) {
            MobclickAgent.onEvent(mHomeActivity.getApplicationContext(), "AW03");
            locateTo(user);
            return;
          } else {
            // An empty or default site name means no address has been resolved yet, so a reverse
            // geocode is requested.
            if (user.getSitename().equals("")
                || user.getSitename().equals(getString(R.string.default_site))) {
              getGeoCode(user);
            }
            // When the member has a city and the activity has switched maps, the activity is asked
            // to switch back for this position instead of locating here.
            if (user.getCity() != null && !user.getCity().equals("")) {
              if (mHomeActivity.isHasChangeMap()) {
                mLog.e("onItemClick 点击host，切换回高德地图");
                mHomeActivity.changeMap(position, false);
                return;
              }
            }
            locateTo(user);
          }
        }
      }
      mLog.v("onItemClick end");
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
      final int state = mScrollState;
      if (state == SCROLL_STATE_TOUCH_SCROLL && totalItemCount > visibleItemCount - 1) {
        mBottomBar.hideBottomBar();
        closeUserInfoBubble();
      }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      mScrollState = scrollState;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
      int action = event.getAction();
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          break;
        case MotionEvent.ACTION_MOVE:
          if (mIsStartRecord == true && mChatUser.isHardware() == true && mCheckUserView != null) {
            boolean iscancel = false;
            if (event.getX() > view.getRight()) {
              iscancel = true;
            }
            if ((event.getY() > mCheckUserView.getBottom()) || (event.getY() < mCheckUserView.getTop())) {
              iscancel = true;
            }
            if (iscancel) {
              // The hint text follows the finger so the user can see whether releasing will send
              // or cancel.
              mTxtChatVoiceRecord.setText(R.string.chat_voice_cancel);
            } else {
              mTxtChatVoiceRecord.setText(R.string.chat_voice_send);
            }
          }
          break;
        case MotionEvent.ACTION_UP:
          if (mIsStartRecord == true && mChatUser.isHardware() == true && mCheckUserView != null) {
            mIsStartRecord = false;
            boolean iscancel = false;
            if (event.getX() > view.getRight()) {
              iscancel = true;
            }
            if ((event.getY() > mCheckUserView.getBottom()) || (event.getY() < mCheckUserView.getTop())) {
              iscancel = true;
            }
            if (iscancel) {
              mChatVoiceRecord.discardAudioRecord();
              mChatVoiceRecordView.setVisibility(View.GONE);
            } else {
              // stopAudioRecord returns the recorded length; anything under 1 is rejected as too
              // short and nothing is sent.
              int recordLength = mChatVoiceRecord.stopAudioRecord();
              File recordFile = mChatVoiceRecord.getVoiceFile();
              String fileName = recordFile.getName();
              mLog.e("PressToSpeakListen fileName = " + fileName);
              if (recordLength >= 1) {
                mTxtChatVoiceRecord.setText(R.string.chat_voice_sending);
                // The upload result arrives later on HomeHandler as CHAT_VOICE_UPLOAD_NOTIFY.
                sendChatMessageVoice(recordFile, recordLength);
              } else {
                mHomeActivity.syncShowToast(R.string.chat_voice_time_short);
                mChatVoiceRecordView.setVisibility(View.GONE);
              }
            }
          } else {
            // A release without an active recording still discards any leftover recording and
            // hides the overlay; this needs initChatVoiceRecord to have found the overlay view.
            if (mChatVoiceRecord != null) {
              mChatVoiceRecord.discardAudioRecord();
            }
            mChatVoiceRecordView.setVisibility(View.GONE);
          }
          break;
        case MotionEvent.ACTION_CANCEL:
          // A cancelled gesture always ends recording without sending anything.
          mIsStartRecord = false;
          if (mChatVoiceRecord != null) {
            mChatVoiceRecord.discardAudioRecord();
          }
          mChatVoiceRecordView.setVisibility(View.GONE);
          break;
      }
      return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      mLog.e("onItemLongClick position = " + position);
      if (position != 0) {
        User user = getItem(position);
        if (user != null && user.isRealUser()) {
          if (mHostUser == null) {
            // Falls back to the list's first item as host when no host user is cached yet.
            mHostUser = getItem(0);
          }
          locateTo(user);
          mChatUser = user;
          if (user.isHardware()) {
            MobclickAgent.onEvent(mHomeActivity, "AW04");
            if (!Helper.isSdcardExist()) {
              mHomeActivity.syncShowToast(R.string.chat_voice_sd);
            } else {
              mCheckUserView = view;
              mIsStartRecord = true;
              if (mChatVoiceRecord == null) {
                mChatVoiceRecord = ChatVoiceRecord.getInstance();
              }
              // The overlay switches to the send hint; the later touch events decide whether the
              // recording is sent or discarded.
              mChatVoiceRecord.startAudioRecord(user.getUid());
              mChatVoiceRecordView.setVisibility(View.VISIBLE);
              mTxtChatVoiceRecord.setText(R.string.chat_voice_send);
            }
          } else {
            MobclickAgent.onEvent(mHomeActivity.getApplicationContext(), "AC001201");
            // openChatView loads this many recent messages; with no unread ones 4 are shown,
            // otherwise the unread count is used and then cleared.
            int count = SharedHelper.getNewChatMsgCount(mHomeActivity, user.getUid());
            if (count == 0) {
              count = 4;
            } else {
              SharedHelper.clearNewChatMsgCount(mHomeActivity, user.getUid());
            }
            openChatView(user, true, count);
            closeChatTipsView();
          }
        }
      }
      return true;
    }

    /**
     * Finishes a collapse: only when isBeginCollapse was set does it mark the strip collapsed and
     * refresh, so getCount drops to 0 and the summary image takes the strip's place.
     */
    final class AnimationListenerImpl extends SimpleAnimationListener {
      @Override
      public void onAnimationEnd(Animation animation) {
        if (isBeginCollapse) {
          isShowAll = false;
          isBeginCollapse = false;
          notifyDataSetChanged();
        }
      }
    }

  }

  // Avatar store shared by the strip, markers and tips. mUids and mUidDownBigs hold uids whose
  // small or big download is in flight; mUidSuccSmalls and mUidSuccBigs hold uids that finished or
  // got 404, and these are not fetched again. cache keeps decoded small avatars and meshs keeps
  // decoded drawables by resource id. More than 2 failures of a kind stop further downloads of
  // that kind.
  final class ThumbHolder {
    final LongSparseArray<Long> mUids = new LongSparseArray<Long>();
    final LongSparseArray<Long> mUidDownBigs = new LongSparseArray<Long>();
    final LongSparseArray<Long> mUidSuccBigs = new LongSparseArray<Long>();
    final LongSparseArray<Long> mUidSuccSmalls = new LongSparseArray<Long>();
    /**
     * No sizeOf override is given, so LruCache counts each bitmap as one entry and this limit is a
     * number of entries, not bytes; the same applies to meshs.
     */
    final android.support.v4.util.LruCache<Long, Bitmap> cache = new android.support.v4.util.LruCache<Long, Bitmap>(
        4 * 1024 * 1024);
    final android.support.v4.util.LruCache<Integer, Bitmap> meshs = new android.support.v4.util.LruCache<Integer, Bitmap>(
        2 * 1024 * 1024);
    final Paint paint = new Paint();
    /**
     * Pixel sizes read from resources in init; they stay 0 until init runs while attached.
     */
    int markerpadding, nicknamepadding, edittextsize;
    int downBigErrorCount = 0;
    int downSmallErrorCount = 0;
    /**
     * Fallback text size used until init replaces it with the resource value.
     */
    int counttextsize = 24;

    /**
     * Runs from onCreateView and does nothing while the fragment is detached, because getResources
     * needs an attached fragment.
     */
    void init() {
      if (isAdded()) {
        final Resources res = getResources();
        markerpadding = res.getDimensionPixelSize(R.dimen.marker_padding);
        nicknamepadding = res.getDimensionPixelSize(R.dimen.thumb_padding);
        edittextsize = res.getDimensionPixelSize(R.dimen.font_size_text_big);
        counttextsize = res.getDimensionPixelSize(R.dimen.font_size_thumb);
        mLog.e("ThumbHolder counttextsize = " + counttextsize);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setTextSize(res.getDimensionPixelSize(R.dimen.font_size_thumb));
      }
    }

    void put(long uid) {
      synchronized (mUids) {
        mUids.put(uid, uid);
      }
    }

    void putBig(long uid) {
      synchronized (mUidDownBigs) {
        mUidDownBigs.put(uid, uid);
      }
    }

    /**
     * The counter is guarded by the big in-flight set's lock, the same lock checkNeedDownBig takes
     * when reading it.
     */
    void errorBigIncrease() {
      synchronized (mUidDownBigs) {
        ++downBigErrorCount;
      }
    }

    /**
     * Guarded by the small in-flight set's lock, matching the read in checkNeedDownSmall.
     */
    void errorSmallIncrease() {
      synchronized (mUids) {
        ++downSmallErrorCount;
      }
    }

    void putBigSucc(long uid) {
      synchronized (mUidSuccBigs) {
        mUidSuccBigs.put(uid, uid);
      }
    }

    void putSmallSucc(long uid) {
      synchronized (mUidSuccSmalls) {
        mUidSuccSmalls.put(uid, uid);
      }
    }

    /**
     * Stores only in memory; the disk copy is written separately by the download callback.
     */
    void put(long uid, Bitmap bitmap) {
      cache.put(uid, bitmap);
    }

    void deleteId(long uid) {
      synchronized (mUids) {
        mUids.delete(uid);
      }
    }

    void deleteIdBig(long uid) {
      synchronized (mUidDownBigs) {
        mUidDownBigs.delete(uid);
      }
    }

    void deleteIdBigSucc(long uid) {
      synchronized (mUidSuccBigs) {
        mUidSuccBigs.delete(uid);
      }
    }

    void deleteIdSmallSucc(long uid) {
      synchronized (mUidSuccSmalls) {
        mUidSuccSmalls.delete(uid);
      }
    }

    /**
     * Evicts only the memory copy; the disk file and the in-flight and success sets stay as they
     * are.
     */
    void remove(long uid) {
      cache.remove(uid);
      mLog.e("remove uid = " + uid);
    }

    /**
     * Deletes both thumbnail directories on disk, evicts from memory the uids held in mUids and
     * then empties that set. Success sets and other memory entries are left alone.
     */
    void ClearImageCache() {
      Helper.deleteThumbDir();
      Helper.deleteThumbSrcDir();
      mLog.e("ClearImageCache");
      synchronized (mUids) {
        if (mUids.size() != 0) {
          final int size = mUids.size();
          for (int i = 0; i < size; ++i) {
            remove(mUids.keyAt(i));
          }
          mUids.clear();
        }
      }

    }

    /**
     * Removes one user's disk thumbnail, in-flight mark and memory copy so the next render reloads
     * it.
     */
    void ClearUserThumbCache(long uid) {
      Helper.deleteUserThumb(uid);
      synchronized (mUids) {
        mUids.delete(uid);
        cache.remove(uid);
      }
    }

    /**
     * Temporary users get a name-only temporary marker. Others get their cached avatar, or the
     * default small icon when none is cached and the fragment is attached, wrapped in a marker
     * mesh by toRoundMark.
     */
    Bitmap getMarkBitmap(User user) {
      Bitmap bitmap;
      if (user.isTemp()) {
        bitmap = toRoundTempMark(null, user.getNickname());
      } else {
        bitmap = getMemberFromCache(user);
        if (bitmap == null && isAdded()) {
          bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_icon_small);
        }
        bitmap = toRoundMark(bitmap, user);
      }
      return bitmap;
    }

    /**
     * Builds the host marker with a direction arrow under it. The arrow is rotated by the user's
     * bearing, and the output is taller than the marker by the arrow's height times √2, the
     * diagonal, so a rotated arrow fits. Example: a 40 px arrow adds sqrt(3200), about 56 px. The
     * arrow is centred horizontally, drawn in that strip and raised by 18 dp; the rotated copy is
     * recycled once drawn.
     */
    Bitmap getHostMarkBitmap(User user) {
      if (arrowBitmap == null || arrowBitmap.isRecycled()) {
        arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.oriention);
      }
      Matrix matrix = new Matrix();
      matrix.setTranslate(arrowBitmap.getWidth() / 2, arrowBitmap.getHeight() / 2);
      matrix.setRotate(user.getBearing());
      final Bitmap arrowBitmap2 = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(),
          arrowBitmap.getHeight(), matrix, true);
      final Bitmap bitmap = getMarkBitmap(user);
      final int top = (int) Math.sqrt(arrowBitmap.getHeight() * arrowBitmap.getHeight() * 2);
      final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + top,
          Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(output);
      canvas.drawBitmap(bitmap, 0, 0, null);
      canvas.drawBitmap(arrowBitmap2, (bitmap.getWidth() - arrowBitmap2.getWidth()) / 2,
          bitmap.getHeight() + (top - arrowBitmap2.getHeight()) / 2
              - 18 * getResources().getDisplayMetrics().density, null);
      arrowBitmap2.recycle();
      return output;
    }

    /**
     * Used for the host: skips invalid uids and images already fetched, and starts a big download
     * unless one is in flight. Unlike checkNeedDownBig it ignores the failure count and does not
     * check for a file on disk.
     */
    void checkNeedDownHostBig(User user) {
      long uid = user.getUid();
      if (uid > 0) {
        synchronized (mUidSuccBigs) {
          if (mUidSuccBigs.get(uid) != null) {
            return;
          }
        }
        synchronized (mUidDownBigs) {
          if (mUidDownBigs.get(uid) == null) {
            mLog.e("checkNeedDownHostBig ThumbBigCallbackImpl");
            new HttpNetwork().execute(new ThumbBigCallbackImpl(mHomeActivity
                .getApplicationContext(), uid, user.getAvatarTime()));
          } else {
            mLog.e("checkNeedDownHostBig 正在下载");
          }
        }
      }
    }

    /**
     * Stops once more than 2 big downloads have failed, skips uids already fetched, and downloads
     * only when the source image is missing on disk and no download for that uid is in flight.
     */
    void checkNeedDownBig(User user) {
      final long uid = user.getUid();
      if (uid > 0) {
        synchronized (mUidDownBigs) {
          if (downBigErrorCount > 2) {
            return;
          }
        }
        synchronized (mUidSuccBigs) {
          if (mUidSuccBigs.get(uid) != null) {
            return;
          }
        }
        if (!Helper.isThumbsrcExists(user)) {
          mLog.e("update isThumbsrcExists no");
          synchronized (mUidDownBigs) {
            if (mUidDownBigs.get(uid) == null) {
              mLog.e("update HttpNetwork ThumbBigCallbackImpl");
              new HttpNetwork().execute(new ThumbBigCallbackImpl(mHomeActivity
                  .getApplicationContext(), uid, user.getAvatarTime()));
            } else {
              mLog.e("update big 正在下载");
            }
          }
        }
      }
    }

    /**
     * Small-avatar counterpart of checkNeedDownBig: gives up after more than 2 failures, skips
     * finished uids, and starts a download only when the thumbnail file is missing and none is in
     * flight.
     */
    void checkNeedDownSmall(User user) {
      final long uid = user.getUid();
      if (uid > 0) {
        synchronized (mUids) {
          if (downSmallErrorCount > 2) {
            mLog.e("checkNeedDownSmall 1");
            return;
          }
        }
        synchronized (mUidSuccSmalls) {
          if (mUidSuccSmalls.get(uid) != null) {
            return;
          }
        }
        if (!Helper.isThumbExists(user)) {
          synchronized (mUids) {
            if (mUids.get(uid) == null) {
              mLog.e("update HttpNetwork ThumbSmallCallbackImpl");
              new HttpNetwork().execute(new ThumbSmallCallbackImpl(mHomeActivity
                  .getApplicationContext(), uid, user.getAvatarTime()));
            } else {
              mLog.e("update small 正在下载  uid = " + uid);
            }
          }
        }
      }
    }

    /**
     * Renders one strip cell. The invite item gets the add icon; the edit item gets the edit icon
     * labelled finish or edit depending on the mode. A member gets a round avatar with a status
     * bar and, when there are unread messages, a count badge. A cached small avatar triggers the
     * big-image check; a missing one triggers the small download at the end.
     */
    void update(ImageView view, User user, int position, boolean iseditmode) {
      long uid = user.getUid();
      if (user.isInviteItem()) {
        view.setImageResource(R.drawable.member_add);
      } else if (isAdded()) {
        if (user.isEditItem()) {
          Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.member_edit);
          int i = R.string.finish;
          if (iseditmode) {
            i = R.string.finish;
          } else {
            i = R.string.edit;
          }
          // The label names the action the next tap will take: finish while editing, edit
          // otherwise.
          view.setImageBitmap(ThumbHelper.projText2Bitmap(bitmap, getString(i), edittextsize));
        } else {
          Bitmap bitmap = getMemberFromCache(user);
          if (bitmap != null) {
            checkNeedDownBig(user);
          } else {
            mLog.e("update bitmap == null");
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_icon_small);
          }
          int barid = 0;
          // In edit mode every member except the first and hardware shows the edit badge instead
          // of the online status.
          if ((iseditmode == true) && (position != 0 && user.isHardware() == false)) {
            barid = R.drawable.edit_status_mark;
            if (user.isTemp()) {
              view.setImageBitmap(toRoundTempMember(null, barid, user.getNickname(), iseditmode));
            } else {
              view.setImageBitmap(toRoundMember(bitmap, barid, user.getNickname(), true));
            }
          } else {
            // The status bar depends on whether the member is a watch and whether it is online.
            if (user.isHardware()) {
              if (user.isOnline()) {
                barid = R.drawable.online_watch;
              } else {
                barid = R.drawable.offline_watch;
              }
            } else {
              if (user.isOnline()) {
                barid = R.drawable.online;
              } else {
                barid = R.drawable.offline;
              }
            }
            // Temporary members carry no status bar.
            if (user.isTemp()) {
              barid = 0;
              view.setImageBitmap(toRoundTempMember(null, barid, user.getNickname(), false));
            } else {
              // Members with unread chat messages get a count badge instead of the plain avatar.
              int count = SharedHelper.getNewChatMsgCount(mHomeActivity, uid);
              if (count != 0) {
                view.setImageBitmap(toRoundMemberForChat(bitmap, barid, user.getNickname(), count));
              } else {
                view.setImageBitmap(toRoundMember(bitmap, barid, user.getNickname(), false));
              }
            }
          }
          // While the first-use chat tip is pending, the real member at position 1 shows a badge
          // of its unread count plus one, drawn over the image set above.
          if ((position == 1) && user.isRealUser() && (!user.isHardware())) {
            if (SharedHelper.isFirstUseChat(mHomeActivity)) {
              int count = 1;
              count += SharedHelper.getNewChatMsgCount(mHomeActivity, uid);
              view.setImageBitmap(toRoundMemberForChat(bitmap, barid, user.getNickname(), count));
            }
          }

          // Skips the small download for invalid uids and for uids whose download is already
          // running.
          synchronized (mUids) {
            if (uid <= 0 || mUids.get(uid) != null) {
              mLog.e("update small 正在下载 uid = " + uid);
              return;
            }
          }
          checkNeedDownSmall(user);
        }
      }
    }

    /**
     * Decodes a drawable once and reuses it, decoding again if the cached copy was recycled;
     * returns null when not cached and the fragment is detached.
     */
    private Bitmap getMesh(int id) {
      Bitmap mesh = meshs.get(id);
      if ((mesh == null || mesh.isRecycled()) && isAdded()) {
        mesh = BitmapFactory.decodeResource(getResources(), id);
        meshs.put(id, mesh);
      }
      return mesh;
    }

    /**
     * Checks memory first, then the disk thumbnail, and caches a disk hit in memory; returns null
     * when neither exists.
     */
    public Bitmap getMemberFromCache(User user) {
      final long uid = user.getUid();
      mLog.d("getMemberFromCache " + uid + " timestamp:" + user.getAvatarTime());
      Bitmap member = cache.get(uid);
      if (member == null || member.isRecycled()) {
        Bitmap bitmap = Helper.readUserThumb(user);
        if (bitmap != null) {
          cache.put(uid, bitmap);
          member = bitmap;
        } else {
          mLog.v("getMemberFromCache readUserThumb bitmap = null uid = " + uid);
          member = null;
        }
      }
      return member;
    }

    /**
     * Watches with a non-zero watch type get a random entry of markerMeshs; nextInt(11) yields 0
     * to 10, matching its 11 entries. Other users get the standard marker mesh.
     */
    private Bitmap toRoundMark(Bitmap bitmap, User user) {
      Random random = new Random();
      Bitmap mesh = null;
      if (user.isHardware()) {
        if (user.getWatchType() != 0) {
          mesh = getMesh(markerMeshs[random.nextInt(11)]);
        } else {
          mesh = getMesh(R.drawable.map_marker_mesh);
        }
      } else {
        mesh = getMesh(R.drawable.map_marker_mesh);
      }
      return ThumbHelper.toRoundMark(bitmap, mesh, user.getNickname(), paint, markerpadding,
          mDensity);
    }

    /**
     * Temporary markers are drawn from the temporary mesh and the name alone; callers pass a null
     * avatar.
     */
    private Bitmap toRoundTempMark(Bitmap bitmap, String nickname) {
      Bitmap mesh = getMesh(R.drawable.temp_friend_mark);
      return ThumbHelper.toRoundMark(bitmap, mesh, nickname, paint, markerpadding, mDensity);
    }

    private Bitmap toRoundMember(Bitmap bitmap, int barid, String nickname, boolean isEdit) {
      Bitmap mesh = getMesh(R.drawable.thumb_mesh_new);
      Bitmap bar = getMesh(barid);
      return ThumbHelper.toRoundMember(bitmap, mesh, bar, nickname, paint, mDensity, isEdit);
    }

    /**
     * Same as toRoundMember but also draws the unread-count bubble with the count text.
     */
    private Bitmap toRoundMemberForChat(Bitmap bitmap, int barid, String nickname, int count) {
      Bitmap mesh = getMesh(R.drawable.thumb_mesh_new);
      Bitmap bar = getMesh(barid);
      Bitmap countBim = getMesh(R.drawable.chat_count);
      return ThumbHelper.toRoundMemberForChat(bitmap, mesh, bar, countBim, nickname, count, paint,
          mDensity, counttextsize);
    }

    /**
     * A barid of 0 means no status bar, so no drawable is decoded for it.
     */
    private Bitmap toRoundTempMember(Bitmap bitmap, int barid, String nickname, boolean isEdit) {
      Bitmap mesh = getMesh(R.drawable.temp_friend_thumb);
      Bitmap bar = null;
      if (barid != 0) {
        bar = getMesh(barid);
      }
      return ThumbHelper.toRoundMember(bitmap, mesh, bar, nickname, paint, mDensity, isEdit);
    }
  }

  // Pairs a member with its position so remove can delete by index and still pass the user to
  // removeMark.
  class UserIndex {
    User user;
    int index;

    UserIndex(User user, int index) {
      this.user = user;
      this.index = index;
    }
  }

  // Update details read from the check-update response; handleCheckResult uses only desc, while
  // url goes to mUpdateUrl.
  final class CheckResult {
    int vercode;
    String vername, url, desc, time;
    long size;

    CheckResult(int vercode) {
      this.vercode = vercode;
    }
  }

  /**
   * =============================downApp interface=============================
   * =========================================================================
   */
  private static final int DOWN_UPDATE = 256;
  private static final int DOWN_OVER = 257;
  private static final int DOWN_ERROR = 258;

  // Mesh pool used by toRoundMark for watches with a non-zero type; its size must stay at 11 to
  // match nextInt(11).
  private int markerMeshs[] = { R.drawable.map_watch_mesh9, R.drawable.map_watch_mesh9,
    R.drawable.map_watch_mesh9, R.drawable.map_watch_mesh9, R.drawable.map_watch_mesh9,
    R.drawable.map_watch_mesh9, R.drawable.map_watch_mesh9, R.drawable.map_watch_mesh9,
    R.drawable.map_watch_mesh9, R.drawable.map_watch_mesh9, R.drawable.map_watch_mesh9, };

  // Set in showDownloadDialog and used by HomeHandler to update and cancel notification 701.
  private NotificationManager notificationManager;

  private Notification mUpdateNotification;
  // 新版本安装包地址
  private String mUpdateUrl;
  private Dialog downloadDialog;

  // 安装包存于应用私有目录，只有本应用可写，安装器可读
  private static final String apkDownName = "qinmi.apk";

  // Download progress in percent, written by the download thread and read by HomeHandler when it
  // handles DOWN_UPDATE.
  private int mDownloadProgress = 0;

  protected HomeActivity mHomeActivity;
  private Button chat_tips_know;
  private boolean interceptFlag = false;

  // Runs on its own thread, started by showDownloadDialog. It streams the package into the app's
  // private file, posts DOWN_UPDATE each time the whole percentage rises, DOWN_OVER when the
  // stream ends and DOWN_ERROR on a bad URL or I/O failure. Example: 500,000 of 2,000,000 bytes
  // read gives 25.
  private Runnable mdownApkRunnable = new Runnable() {
    @Override
    public void run() {
      URL url;
      try {
        // Uses the path from the last update check and falls back to a fixed address only when no
        // check has supplied one.
        if (mUpdateUrl != null) {
          url = new URL(mUpdateUrl);
        } else {
          url = new URL(Api.local("http://www.app-update.example/upload/app.apk"));
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        InputStream is = null;
        FileOutputStream fos = null;
        try {
          conn.connect();
          int length = conn.getContentLength();
          is = conn.getInputStream();
          Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
          File ApkFile = mHomeActivity.getFileStreamPath(apkDownName);
          fos = new FileOutputStream(ApkFile);
          // The package installer runs as another app, so the private file must be readable by
          // everyone for installApk to work.
          ApkFile.setReadable(true, false);
          int count = 0;
          byte buf[] = new byte[1024];
          do {
            int numread = is.read(buf);
            count += numread;
            final int perprogress = mDownloadProgress;
            // Integer division would round every partial ratio down to 0, so the ratio is computed
            // as a float before scaling to percent.
            mDownloadProgress = (int) (((float) count / length) * 100);
            if (mDownloadProgress > perprogress) {
              // 更新下载进度
              HomeHandler.sendEmptyMessage(DOWN_UPDATE);
            }
            // A read of 0 or less means the stream is exhausted, so completion is posted and the
            // loop ends before anything is written.
            if (numread <= 0) {
              // 下载完成通知安装
              HomeHandler.sendEmptyMessage(DOWN_OVER);
              break;
            }
            fos.write(buf, 0, numread);
          } while (!interceptFlag);
        } finally {
          // Streams are closed and the connection released whatever happened inside the loop.
          if (fos != null) {
            try {
              fos.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          if (is != null) {
            try {
              is.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          conn.disconnect();
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
        // 下载失败
        HomeHandler.sendEmptyMessage(DOWN_ERROR);
      } catch (IOException e) {
        e.printStackTrace();
        // 下载失败
        HomeHandler.sendEmptyMessage(DOWN_ERROR);
      }
    }
  };

  public boolean isPermitAutoZoom = true;

  // Asks the server for the latest release. On status 200 it reads info.data, treats version2 (100
  // when absent) as the version code and, when that is newer than the installed one, stores the
  // download path and shows the update dialog. Errors are ignored.
  private final class CheckUpdateImpl extends SimpleHttpCallback {
    CheckUpdateImpl(Context context) {
      super(context, Api.checkUpdate());
    }

    @Override
    public void handle(HttpResponse response) {
      JSONObject object = Helper.convertJSONObject(response);
      JSONObject obj = null, info = null;
      if (object != null) {
        int status = object.optInt("status");
        if (status == 200) {
          info = object.optJSONObject("info");
          obj = info.optJSONObject("data");
          if (obj != null) {
            int vercode = obj.optInt("version2", 100);
            if (Updatable(vercode)) {
              CheckResult result = new CheckResult(vercode);
              result.vername = obj.optString("version");
              result.url = obj.optString("path");
              mUpdateUrl = result.url;
              result.desc = obj.optString("desc");
              result.time = obj.optString("time");
              result.size = obj.optLong("size", 0);
              handleCheckResult(result);
              mLog.v("this is test for update success");
            } else {
              mLog.v("this is test for update fail");
            }
          }
          mLog.v(String.valueOf(obj) + "***********");
        }
      }
    }

    @Override
    public void onError(int code) {
    }
  }

  // An update is offered only for a strictly higher version code; an equal code counts as current.
  private boolean Updatable(int vercode) {
    return vercode > Helper.getVerCode(mHomeActivity.getApplicationContext());
  }

  // Downloads a user's big avatar. Creating it marks the uid in flight. Success saves the image to
  // disk with the avatar timestamp, moves the uid to the success set and refreshes the drawer when
  // it is the host. A 404 is recorded as success so it is not retried; other errors add to the
  // failure count.
  final class ThumbBigCallbackImpl extends SimpleImageCallback {
    final long uid;
    long timestamp;

    ThumbBigCallbackImpl(Context context, long uid, long timestamp) {
      super(context, Api.getBigThumb(uid));
      this.uid = uid;
      this.timestamp = timestamp;
      mHeadHolder.putBig(uid);
    }

    @Override
    public void onImageDownloaded(Bitmap bitmap) {
      Helper.saveThumbsrc(bitmap, uid, timestamp);
      mHeadHolder.deleteIdBig(uid);
      mHeadHolder.putBigSucc(uid);
      mLog.v("ThumbBigCallbackImpl onImageDownloaded uid = " + uid);
      // Drawer views may only be touched on the UI thread, so the refresh is posted there.
      mHomeActivity.runOnUiThread(new Runnable() {
        public void run() {
          if (mHostUser != null && uid == mHostUser.getUid()) {
            mHomeActivity.RefreshDrawerList();
          }
        }
      });
    }

    @Override
    public void onError(int code) {
      if (code == HttpStatus.SC_NOT_FOUND) {
        mHeadHolder.putBigSucc(uid);
      } else {
        mHeadHolder.errorBigIncrease();
      }
      mHeadHolder.deleteIdBig(uid);
      mLog.v("ThumbBigCallbackImpl onError uid = " + uid + " code = " + code);
    }
  }

  // Downloads a user's small avatar. Besides saving to disk it puts the bitmap in the memory
  // cache, refreshes the strip and redraws that user's map marker on the UI thread. Failures
  // follow the big-image rules.
  final class ThumbSmallCallbackImpl extends SimpleImageCallback {
    private final long uid;
    private long timestamp;

    ThumbSmallCallbackImpl(Context context, long uid, long timestamp) {
      super(context, Api.getThumb(uid));
      this.uid = uid;
      mHeadHolder.put(uid);
      this.timestamp = timestamp;
      mLog.v("ThumbSmallCallbackImpl uid = " + Api.getThumb(uid));
    }

    @Override
    public void onImageDownloaded(Bitmap bitmap) {
      Helper.saveUserThumb(bitmap, uid, timestamp);
      mHeadHolder.put(uid, bitmap);
      mHeadHolder.deleteId(uid);
      mHeadHolder.putSmallSucc(uid);
      mHomeActivity.runOnUiThread(new Runnable() {
        public void run() {
          mLog.v("ThumbSmallCallbackImpl onImageDownloaded uid = " + uid);
          mUserAdapter.notifyDataSetChanged();
          final User user = mUserAdapter.find(uid);
          if (user != null) {
            updateMark(user);
          }
          if (mHostUser != null && uid == mHostUser.getUid()) {
            mHomeActivity.RefreshDrawerList();
          }
        }
      });
    }

    @Override
    public void onError(int code) {
      if (code == HttpStatus.SC_NOT_FOUND) {
        mHeadHolder.putSmallSucc(uid);
      } else {
        mHeadHolder.errorSmallIncrease();
      }
      mHeadHolder.deleteId(uid);
      mLog.v("ThumbSmallCallbackImpl onError uid = " + uid + " code = " + code);
    }
  }

  // Asks the server for a link that shares the host's location. Success stores the link and sends
  // what 1 to the activity's ShareNotifyHandler; a missing body, a non-200 status, a missing data
  // object or a network error all send what 2.
  final class HostLocationUrlImpl extends SimpleHttpPostCallback {
    HostLocationUrlImpl(Context context) {
      super(context, Api.getShareLocationUrl());
    }

    @Override
    public void handle(HttpResponse response) {
      JSONObject object = Helper.convertJSONObject(response);
      JSONObject obj = null;
      if (object != null) {
        int status = object.optInt("status");
        mLog.e("HostLocationUrlImpl status = " + status);
        if (status == 200) {
          JSONObject info = object.optJSONObject("info");
          obj = info.optJSONObject("data");
          if (obj != null) {
            mStrShareUrl = obj.optString("url");
            Message sshareUrlMsg = new Message();
            sshareUrlMsg.what = 1;
            mHomeActivity.ShareNotifyHandler.sendMessage(sshareUrlMsg);
            mLog.e("HostLocationUrlImpl mStrShareUrl = " + mStrShareUrl);
            // Returning here keeps the failure message below from following a success.
            return;
          } else {
            mLog.e("HostLocationUrlImpl obj = null");
          }
        } 
      } else {
        mLog.e("HostLocationUrlImpl object = null");
      }
      Message sshareUrlMsg = new Message();
      sshareUrlMsg.what = 2;
      mHomeActivity.ShareNotifyHandler.sendMessage(sshareUrlMsg);
      mLog.e("HostLocationUrlImpl 获取失败");
    }

    @Override
    public void onError(int code) {
      Message sshareUrlMsg = new Message();
      sshareUrlMsg.what = 2;
      mHomeActivity.ShareNotifyHandler.sendMessage(sshareUrlMsg);
      mLog.e("HostLocationUrlImpl onError code = " + code);
    }

    /**
     * With no host user the form stays empty and the request goes out without fields.
     */
    @Override
    public void onCreatePostForm(List<BasicNameValuePair> list) {
      final User hostUser = mHomeActivity.getHostUser();
      if (hostUser == null) {
        mLog.v("onCreatePostForm hostUser == null");
        return;
      }
      list.add(new BasicNameValuePair("uid", String.valueOf(hostUser.getUid())));
      list.add(new BasicNameValuePair("nickname", hostUser.getNickname()));
      final int type = mHomeActivity.GetAccountType();
      list.add(new BasicNameValuePair("type", String.valueOf(type)));
      // The account field is sent only for phone or mail accounts; other types send none.
      if (type == MsgBody.ACCOUNT_PHONE) {
        list.add(new BasicNameValuePair("account", hostUser.getTelphone()));
      } else if (type == MsgBody.ACCOUNT_MAIL) {
        list.add(new BasicNameValuePair("account", hostUser.getMail()));
      }
      list.add(new BasicNameValuePair("lat", String.valueOf(hostUser.getLat())));
      list.add(new BasicNameValuePair("lng", String.valueOf(hostUser.getLng())));
    }
  }

  // Evicts the host's avatar from memory and the small in-flight set, then redraws the marker and
  // the strip so the new image is read from disk or downloaded again.
  public void getNewThumb() {
    mLog.d("getNewThumb");
    mHostUser = mHomeActivity.getHostUser();
    long uid = mHomeActivity.getHostUid();
    mHeadHolder.remove(uid);
    mHeadHolder.deleteId(uid);
    updateMark(mHostUser);
    mUserAdapter.notifyDataSetChanged();
    mLog.d("host avatartime:" + mHostUser.getAvatarTime());
  }

  // Starts a small-avatar download for a watch directly, bypassing the success and failure checks,
  // so a changed watch image is fetched even when an older one was already downloaded.
  public void getNewWatchThumb(long watchid) {
    User user = mHomeActivity.getUserBy(watchid);
    if (user != null) {
      mLog.e("getNewWatchThumb watchid = " + watchid);
      new HttpNetwork().execute(new ThumbSmallCallbackImpl(mHomeActivity,watchid, user.getAvatarTime()));
    }
  }

  /**
   * 显示下载进度通知并开始下载
   */
  private void showDownloadDialog() {
    notificationManager = (NotificationManager) mHomeActivity
        .getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(mHomeActivity);
    Intent i = new Intent(mHomeActivity, HomeActivity.class);
    PendingIntent pi = PendingIntent.getActivity(mHomeActivity, 701, i,
        PendingIntent.FLAG_UPDATE_CURRENT);
    RemoteViews remoteViews = new RemoteViews(mHomeActivity.getPackageName(),
        R.layout.custom_progress_notification);
    b.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name))
        .setAutoCancel(true).setContent(remoteViews).setContentIntent(pi);
    mUpdateNotification = b.build();
    notificationManager.notify(701, mUpdateNotification);
    // 开启下载新的apk线程
    new Thread(mdownApkRunnable).start();
  }

  /**
   * 打开下载好的安装包
   */
  private void installApk() {
    // Opens the downloaded file with ACTION_VIEW and the package-archive MIME type so the system
    // installer takes over.
    File apkfile = mHomeActivity.getFileStreamPath(apkDownName);
    if (!apkfile.exists()) {
      HomeHandler.sendEmptyMessage(DOWN_ERROR);
    }
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
        "application/vnd.android.package-archive");
    mHomeActivity.startActivity(i);
  }

  // Central message sink, bound to the looper of the thread that constructs the fragment. The
  // voice recorder, player, chat input and callbacks, the download thread and initView's delayed
  // update check all post here, so UI changes from background work happen on that thread.
  public Handler HomeHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      mLog.e("handleMessage msg.arg1 = " + msg.arg1);
      switch (msg.what) {
        // The update check runs only on Wi-Fi; initView schedules it 2 seconds after setup.
        case MSG_CHECK_UPDATE:
          if (Helper.isWifiConnected(mHomeActivity)) {
            new HttpNetwork().execute(new CheckUpdateImpl(mHomeActivity.getApplicationContext()));
            Log.v("checkupdate", "checkupdate");
          }
          break;
        // Replaces the input text with its emoticon-rendered form and puts the caret at the end.
        case Api.CHAT_CONTENT_REFRESH: {
          // show the picked emotion text in the input box
          String str = (String)msg.obj;
          mLog.e("handleMessage str = " + str);
          mEdtChatConntent.setText(ChatEmotionUtils.getSmiledText(mHomeActivity, str),
              TextView.BufferType.SPANNABLE);
          mEdtChatConntent.setSelection(str.length());
          break;
        }
        // Hides the emoticon grid after 400 ms rather than immediately.
        case Api.CHAT_EMOTION_HIDE:
          postDelayed(new Runnable() {
            public void run() {
              hideChatEmotion();
            }
          }, 400);
          break;
        // Status 200 hands the voice message to the activity to send; any other status shows the
        // failure text and deletes the locally saved message.
        case Api.CHAT_VOICE_UPLOAD_NOTIFY: {
          mLog.e("handleMessage CHAT_VOICE_UPLOAD_NOTIFY msg.arg1 = " + msg.arg1);
          ChatMessage chatMessage = (ChatMessage)msg.obj;
          if (msg.arg1 == 200) {
            mHomeActivity.performSendChatMessage(chatMessage);
          } else {
            processVoiceSend(false);
            DatabaseBridge.deleteChatMessage(mHomeActivity, mHostUser.getUid(), chatMessage);
          }
          break;
        }
        case Api.CHAT_VOICE_DB_NOTIFY:
          updateVoiceRecordState(msg.arg1);
          break;
        // A finished voice download first updates the queued copy and saves it. otherUid below
        // Api.USER_IS_WATCH means the sender is not the watch, so the watch uid is used for the
        // file. arg2 of 1 plays at once; otherwise, if the user tapped while it was downloading,
        // the queued entry with the same message number is played and removed.
        case Api.CHAT_VOICE_DOWN_NOTIFY: {
          mLog.e("handleMessage CHAT_VOICE_DOWN_NOTIFY msg.arg1 = " + msg.arg1);
          ChatMessage chatMessage = (ChatMessage)msg.obj;
          updateVoiceMessageState(chatMessage,true);
          if (msg.arg1 == 200) {
            long watchuid = chatMessage.getOtherUid();
            if (watchuid < Api.USER_IS_WATCH) {
              watchuid = chatMessage.getWatchUid();
            }
            if (msg.arg2 == 1) {
              processVoicePlay(watchuid, chatMessage);
              if (mListVoiceMessages != null && mListVoiceMessages.size() > 0) {
                mListVoiceMessages.remove(chatMessage);
              }
            } else {
              mLog.e("handleMessage mIsClickPlay = " + mIsClickPlay);
              if (mIsClickPlay) {
                if (mListVoiceMessages != null && mListVoiceMessages.size() > 0) {
                  mIsClickPlay = false;
                  mLog.e("handleMessage 1");
                  ChatMessage del = null;
                  for (ChatMessage message : mListVoiceMessages) {
                    if (TextUtils.equals(message.getMessageNum(), chatMessage.getMessageNum())) {
                      mLog.e("handleMessage 2");
                      del = message;
                      processVoicePlay(watchuid, message);
                      break;
                    }
                  }
                  if (del != null) {
                    mLog.e("handleMessage 3 mListVoiceMessages size = " + mListVoiceMessages.size());
                    mListVoiceMessages.remove(del);
                    mLog.e("handleMessage 4 mListVoiceMessages size = " + mListVoiceMessages.size());
                  }
                }
              }
            }
          } else {
            mHomeActivity.syncShowToast(R.string.chat_voice_down_failed);
          }
          break;
        }
        // Closes the playback overlay 500 ms after playback ends.
        case Api.CHAT_VOICE_PLAY_END_NOTIFY:
          mLog.e("handleMessage CHAT_VOICE_PLAY_END_NOTIFY");
          mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
            @Override
            public void run() {
              closeChatVoicePlayView();
            }
          }, 500);
          break;
        // arg1 selects the animation frame; values other than 1 to 3 leave the icon as it is.
        case Api.CHAT_VOICE_PLAYING_NOTIFY:
          // voice play animation frame
          if (msg.arg1 == 1) {
            mImgChatVoicePlay.setImageResource(R.drawable.chat_voice_play_1);
          } else if (msg.arg1 == 2) {
            mImgChatVoicePlay.setImageResource(R.drawable.chat_voice_play_2);
          } else if (msg.arg1 == 3) {
            mImgChatVoicePlay.setImageResource(R.drawable.chat_voice_play_3);
          }
          break;
        case Api.CHAT_VOICE_PLAY_ERROR_NOTIFY:
          mLog.e("handleMessage CHAT_VOICE_PLAY_ERROR_NOTIFY");
          mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
            @Override
            public void run() {
              closeChatVoicePlayView();
            }
          }, 500);
          break;
        case Api.CHAT_MESSAGE_VIEW_CLICK:
          closeChatInputAndEmotion();
          break;
        // The second-open tip appears only when the stored open count is exactly 2; saving the
        // count afterwards moves it past 2 so the tip shows once.
        case Api.CHAT_MESSAGE_VIEW_SCROLL_DOWN: {
          int opencount = SharedHelper.getOpenChatViewCount(mHomeActivity);
          mLog.e("handleMessage CHAT_MESSAGE_VIEW_SCROLL_DOWN opencount = " + opencount);
          if (opencount == 2) {
            mTxtNetworkError.setText(getString(R.string.chat_4_tips));
            mTxtNetworkError.setVisibility(View.VISIBLE);
            SharedHelper.saveOpenChatViewCount(mHomeActivity);
          }
          break;
        }
        case Api.CHAT_VOICE_RECORD_TIMEOUT:
          updateVoiceRecordState(msg.arg1);
          break;
        // Writes the percentage into the custom notification layout and re-posts it under the same
        // id.
        case DOWN_UPDATE:
          mUpdateNotification.contentView.setTextViewText(R.id.content_progress_text,
              mDownloadProgress + "%");
          mUpdateNotification.contentView.setProgressBar(R.id.content_view_progress, 100,
              mDownloadProgress, false);
          notificationManager.notify(701, mUpdateNotification);
          break;
        // Removes the progress notification before launching the installer.
        case DOWN_OVER:
          notificationManager.cancel(701);
          installApk();
          break;
        case DOWN_ERROR:
          if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
          }
          break;
        default:
          break;
      }
      super.handleMessage(msg);
    }
  };

  private static final int MSG_CHECK_UPDATE = 1;

  // Set by processChatNotify so the next showHostUserBar call is skipped once and the host bar
  // stays hidden while the chat view opens.
  private boolean mIsHaveChatProcess = false;
  
  // Shows the update dialog on the UI thread and only while attached. OK starts the download; the
  // cancel button and a back-press both record the time so the offer can be postponed.
  void handleCheckResult(final CheckResult result) {
    if (isAdded()) {
      mHomeActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          final AlertDialog.Builder builder = new AlertDialog.Builder(mHomeActivity);
          builder.setTitle(R.string.dialog_title_update_app).setMessage(result.desc)
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  showDownloadDialog();
                }
              }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  // 用户取消则记录取消更新的时间
                  SharedHelper.saveLastCancelUpdateTime(mHomeActivity, System.currentTimeMillis());
                }
              }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  dialog.dismiss();
                  SharedHelper.saveLastCancelUpdateTime(mHomeActivity, System.currentTimeMillis());
                }
              });
          AlertDialog dialog = builder.create();
          dialog.setCanceledOnTouchOutside(true);
          dialog.setCancelable(true);
          dialog.show();
        }
      });
    }
  }

  // Three mutually exclusive action bars for the host, other people and watches; each show method
  // hides the other two first. The constructor needs mRootView to be set.
  final class BottomBar {
    private View mBottomBarHost, mBottomBarOther, mBottomBarWatch;

    BottomBar() {
      mBottomBarHost = mRootView.findViewById(R.id.action_bottom_bar_host);
      mBottomBarOther = mRootView.findViewById(R.id.action_bottom_bar_other);
      mBottomBarWatch = mRootView.findViewById(R.id.action_bottom_bar_watch);
      mLog.e("BottomBar()");
      showHostUserBar();
    }

    public void showHostUserBar() {
      mLog.e("showHostUserBar");
      hideOtherUserBar();
      hideWatchBar();
      // Consumes the one-time skip flag, leaving the host bar hidden for this call.
      if (mIsHaveChatProcess) {
        mIsHaveChatProcess = false;
        return;
      }
      if (mBottomBarHost.getVisibility() == View.GONE) {
        mBottomBarHost.setVisibility(View.VISIBLE);
      }
    }

    public void hideHostUserBar() {
      if (mBottomBarHost.getVisibility() == View.VISIBLE) {
        mBottomBarHost.setVisibility(View.GONE);
      }
    }

    public void showOtherUserBar() {
      mLog.e("ShowOtherUserBar");
      hideHostUserBar();
      hideWatchBar();
      if (mBottomBarOther.getVisibility() == View.GONE) {
        mBottomBarOther.setVisibility(View.VISIBLE);
      }
    }

    public void hideOtherUserBar() {
      if (mBottomBarOther.getVisibility() == View.VISIBLE) {
        mBottomBarOther.setVisibility(View.GONE);
      }
    }

    public void showWatchBar() {
      hideHostUserBar();
      hideOtherUserBar();
      if (mBottomBarWatch.getVisibility() == View.GONE) {
        mBottomBarWatch.setVisibility(View.VISIBLE);
      }
    }

    public void hideWatchBar() {
      if (mBottomBarWatch.getVisibility() == View.VISIBLE) {
        mBottomBarWatch.setVisibility(View.GONE);
      }
    }

    /**
     * Picks the bar for the selected item: host gives the host bar, hardware the watch bar
     * whatever its watch type, another real user the other-user bar, and synthetic or temporary
     * items fall back to the host bar. An empty list leaves the bars as they are.
     */
    public void onCheckedUserChanged() {
      final UsersAdapter adapter = mUserAdapter;
      final User curruser = adapter.getCheckedUser();
      if (curruser == null) {
        mLog.e("onCheckedUserChanged == null");
        return;
      }
      mLog.e("onCheckedUserChanged");
      if (curruser.isHostUser()) {
        showHostUserBar();
      } else if (curruser.isHardware()) {
        if (curruser.getWatchType() == 0) {
          mLog.e("onCheckedUserChanged getWatchType() == 0");
          showWatchBar();
        } else {
          mLog.e("onCheckedUserChanged getWatchType() != 0");
          showWatchBar();
        }
      } else if (curruser.isRealUser()) {
        showOtherUserBar();
      } else {
        showHostUserBar();
      }
    }

    /**
     * Hides all three bars; the visibility checks avoid redundant changes.
     */
    public void hideBottomBar() {
      if (mBottomBarHost.getVisibility() == View.VISIBLE) {
        mBottomBarHost.setVisibility(View.GONE);
      }
      if (mBottomBarOther.getVisibility() == View.VISIBLE) {
        mBottomBarOther.setVisibility(View.GONE);
      }
      if (mBottomBarWatch.getVisibility() == View.VISIBLE) {
        mBottomBarWatch.setVisibility(View.GONE);
      }
      mLog.v("hideBottomBar");
    }
  }

  // Applies a new host fix. First the distance between the host's resolved POI point and its
  // stored location, measured before the new fix is applied, decides on reverse geocoding: over 30
  // m requests a new address, and over 1000 m also clears the old POI and site name so a far-off
  // name is not shown meanwhile. Then the new coordinates and time are stored and the map is
  // centred when asked or when the host is selected; otherwise only the marker is redrawn.
  void updateHostUserInfo(Location location, boolean needLocate) {
    mLog.d("updateHostUserInfo");
    if (location == null) {
      return;
    }
    User user = mUserAdapter.getItem(0);
    if (user != null && user.isValidLatlng()) {
      final float distance = AMapUtils.calculateLineDistance(user.getPoiLatLng(), user.getLocation().toLatLng());
      if (distance > 30) {
        if (distance > 1000) {
          user.setPoi("");
          user.setSitename("");
        }
        getGeoCode(user);
      }
      user.updateLatLngTime(location.getLatitude(), location.getLongitude(), System.currentTimeMillis());
      // getCheckedUid needs a non-empty list, which holds here because the host was read from
      // position 0.
      if (needLocate || mUserAdapter.getCheckedUid() == user.getUid()) {
        locateTo(user);
      } else {
        updateMark(user);
      }
    }
  }

  // Only bearing changes over 5 degrees redraw the host marker, so small sensor jitter does not
  // redraw it on every reading.
  public void updateOriention(float bearing) {
    if (mUserAdapter != null) {
      User user = mUserAdapter.getItem(0);
      if (user != null && Math.abs(user.getBearing() - bearing) > 5) {
        mLog.d("updateOriention ");
        user.setBearing(bearing);
        updateMark(user);
      }
    }
  }

  abstract void locateTo(User user);

  abstract void destroyMap();

  protected abstract void setupMap();

  // Map zoom is needed exactly when the activity reports that the map has been switched.
  protected boolean IsZoomMapRequired() {
    return mHomeActivity.isHasChangeMap();
  }

  // The selection at position 0 is the host, so this reports whether the host is selected.
  protected boolean IsFocusOnHostUser() {
    return mUserAdapter.checkedIndex == 0;
  }

  abstract void updateMarkers();

  private boolean checkAccount() {
    return mHomeActivity.isAccountAvailable();
  }

  public boolean IsMapRefreshable() {
    return isHomeVisible;
  }

  abstract void getGeoCode(User user);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLog.v("onCreate");
  }

  // Returns mRootView, which the subclass must have set beforehand; the avatar holder's sizes and
  // paint are loaded here while the fragment is attached.
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mLog.v("onCreateView");
    mHeadHolder.init();
    return mRootView;
  }

  @Override
  public void onPause() {
    mLog.v("onPause");
    super.onPause();
    isHomeVisible = false;
    // Keyboard and emoticon grid are closed whenever the screen pauses.
    closeChatInputAndEmotion();
  }

  @Override
  public void onResume() {
    mLog.v("onResume");
    super.onResume();
    isHomeVisible = true;
    // UMengStatics
    MobclickAgent.onEvent(mHomeActivity.getApplicationContext(), "AC03");
  }

  // Drops the recorder reference on stop; a later long press on a hardware member gets an instance
  // again through getInstance.
  @Override
  public final void onStop() {
    super.onStop();
    mLog.v("onStop");
    mChatVoiceRecord = null;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mLog.v("onActivityCreated");
    // Density and a base width of one ninth of the screen width size the voice playback bubble;
    // until now they hold the defaults declared below.
    mDensity = getResources().getDisplayMetrics().density;
    mBaseWidth = getResources().getDisplayMetrics().widthPixels / 9;
    mHostUser = mHomeActivity.getHostUser();
  }

  @Override
  public void onAttach(Activity activity) {
    mLog.v("onAttach");
    super.onAttach(activity);
  }

  @Override
  public void onDetach() {
    mLog.v("onDetach");
    super.onDetach();
  }

  @Override
  public void onDestroyView() {
    mLog.v("onDestroyView");
    super.onDestroyView();
    // Map overlays are cleared together with the view.
    clearOverlay();
  }

  abstract void initCamera();

  abstract void getMapScreenShot();

  abstract void hideAllMarkers();

  abstract void hideOtherMarkers();

  abstract void removeMark(User user);

  abstract void updateMark(User user);

  abstract void updatePolyline(LatLng start, LatLng end);

  abstract void clearOverlay();

  abstract void AddFriend();

  public UsersAdapter getUsersAdapter() {
    return mUserAdapter;
  }

  public void setUsersAdapter(UsersAdapter adapter) {
    mUserAdapter = adapter;
  }

  public void notifyDataSetChanged() {
    if (mUserAdapter != null) {
      mUserAdapter.notifyDataSetChanged();
    }
  }

  // Fills the info bubble for the selected user, detaching it from any previous parent first. For
  // hardware a signal icon is chosen: GPS by intensity 3, 2 or lower; cell and Wi-Fi by intensity
  // plus 113, with 23 or less weak, 24 to 46 medium and more strong. Example: -80 gives 33, the
  // medium icon. It then writes the site name and last update time.
  public void updateBubbleInfo(View bubble) {
    if (isAdded()) {
      if (bubble == null) {
        mLog.e("updateBubbleInfo bubble == null");
        // With no bubble given, the one for the current selection is obtained or inflated.
        bubble = getBubble();
      }
      final ViewGroup group = (ViewGroup) bubble.getParent();
      if (group != null) {
        group.removeAllViews();
      }
      final User checked = mUserAdapter.getCheckedUser();
      if (checked.isHardware()) {
        mLog.e("updateBubbleInfo checked.getWatchType() = " + checked.getWatchType());
        ImageView mSignal = (ImageView) bubble.findViewById(R.id.watch_signal);
        mLog.e("updateBubbleInfo SignalType = " + checked.getSignalType()+" Intensity = "+checked.getSignalIntensity());
        if (mSignal == null) {
          mLog.e("updateBubbleInfo mSignal == null");
        }
        if (checked.getSignalType() == User.SIGNAL_TYPE.SIGNAL_GPS) {
          switch (checked.getSignalIntensity()) {
          case 3:
            mSignal.setImageResource(R.drawable.gps);
            break;
          case 2:
            mSignal.setImageResource(R.drawable.gps2);
            break;
          case 1:
            mSignal.setImageResource(R.drawable.gps1);
            break;
          case 0:
            mSignal.setImageResource(R.drawable.gps1);
            break;
          default:
            mSignal.setImageResource(R.drawable.gps1);
          }
        } else if (checked.getSignalType() == User.SIGNAL_TYPE.SIGNAL_CELL) {
          mLog.e(checked.getSignalIntensity()+"基站定位");
          int num = checked.getSignalIntensity()+113;
          if (num <= 23) {
            mSignal.setImageResource(R.drawable.base_station1);
          } else if ((23 < num)&&(num <= 46)) {
            mSignal.setImageResource(R.drawable.base_station2);
          } else {
            mSignal.setImageResource(R.drawable.base_station);
          }
        } else {
          int num = checked.getSignalIntensity()+113;
          if (num <= 23) {
            mSignal.setImageResource(R.drawable.wifi1);
          } else if ((23 < num)&&(num <= 46)) {
            mSignal.setImageResource(R.drawable.wifi2);
          } else {
            mSignal.setImageResource(R.drawable.wifi3);
          }
        }
      }
      TextView sitename = (TextView) bubble.findViewById(R.id.home_bubble_site_name);
      TextView lasttime = (TextView) bubble.findViewById(R.id.home_bubble_time);
      // An empty site name is replaced by the default placeholder, which onItemClick later treats
      // as unresolved and geocodes again.
      if (checked.getSitename().equals("")) {
        checked.setSitename(getString(R.string.default_site));
      }
      if (checked.getSitename().equals(getString(R.string.default_site))) {
        sitename.setText(checked.getSitename());
      } else {
        // Brackets are padded with spaces before the site name is shown.
        String sitenameString = checked.getSitename() + getString(R.string.near);
        sitenameString = sitenameString.replace("[", " [ ");
        sitenameString = sitenameString.replace("]", " ] ");
        sitenameString = sitenameString.replace("(", " ( ");
        sitenameString = sitenameString.replace(")", " ) ");
        sitename.setText(sitenameString);
      }
      lasttime.setText(getString(R.string.last_update_time) + Helper.getTime2(checked.getTime()));
    }
  }

  public Bitmap getMarkBitmap(User user) {
    return mHeadHolder.getMarkBitmap(user);
  }

  public void showNetworkErrorNotify(boolean ok) {
    if (ok) {
      mTxtNetworkError.setVisibility(View.GONE);
    } else {
      mTxtNetworkError.setText(getString(R.string.network_error));
      mTxtNetworkError.setVisibility(View.VISIBLE);
    }
  }

  // The host bubble is inflated once and reused; bubbles for other users are inflated again on
  // every call, with the layout chosen by watch type or temporary status.
  public View getBubble() {
    final View bubble;
    if (mUserAdapter.checkedIndex == 0) {
      if (mHostBubble == null) {
        mHostBubble = mHomeActivity.getLayoutInflater().inflate(R.layout.home_bubble_share_new,
            null);
      }
      bubble = mHostBubble;
    } else {
      final User user = mUserAdapter.getCheckedUser();
      if (user.isHardware()) {
        if (user.getWatchType() == 0) {
          mOtherBubble = mHomeActivity.getLayoutInflater().inflate(R.layout.home_bubble_hardware,
              null);
        } else if (user.getWatchType() == 1) {
          mOtherBubble = mHomeActivity.getLayoutInflater().inflate(
              R.layout.home_bubble_hardware_new, null);
        } else {
          mOtherBubble = mHomeActivity.getLayoutInflater().inflate(
              R.layout.home_bubble_hardware_new, null);
        }
      } else {
        if (user.isTemp()) {
          mOtherBubble = mHomeActivity.getLayoutInflater().inflate(R.layout.home_bubble_refresh,
              null);
        } else {
          mOtherBubble = mHomeActivity.getLayoutInflater().inflate(
              R.layout.home_bubble_refresh_new, null);
        }
      }
      bubble = mOtherBubble;
    }
    return bubble;
  }

  // Only for a logged-in account with a known host. A temporary user is invited by SMS with the
  // host's site name cut to 10 characters plus "..", so "abcdefghijkl" becomes "abcdefghij.."; a
  // real user who is not hardware gets a server request to report a fresh location.
  private void requestRefresh(User user) {
    if (mHomeActivity.isAccountLogined() && mHostUser != null && user != null) {
      MobclickAgent.onEvent(mHomeActivity, "AC0305");
      if (user.isTemp()) {
        mLog.e("requestRefresh isTemp");
        // temporary friends are invited by SMS
        SmsManager smsManager = SmsManager.getDefault();
        String site = mHostUser.getSitename();
        if (site.length() > 10) {
          site = site.substring(0, 10) + "..";
        }
        String sms_content = getString(R.string.invite_Im_at) + site + getString(R.string.invite_site)
            + user.getUrl() + getString(R.string.invite_come_here);
        // 70 characters is the limit of one SMS in 16-bit encoding, so longer texts are split with
        // divideMessage and sent part by part.
        if (sms_content.length() > 70) {
          List<String> contents = smsManager.divideMessage(sms_content);
          for (String sms : contents) {
            smsManager.sendTextMessage(user.getTelphone(), null, sms, null, null);
          }
        } else {
          smsManager.sendTextMessage(user.getTelphone(), null, sms_content, null, null);
        }
        mHomeActivity.asyncShowToast(R.string.msg_send_refresh_sms);
      } else if (!user.isHardware()) {
        mLog.e("requestRefresh");
        mHomeActivity.requestMemberUpdateLocationForClick(user.getUid());
      }
    }
  }

  public boolean isUserInfoBubbleShow() {
    // Requires initUserInfoBubble to have run, since the bubble view is read without a null check.
    return mFriendInfoBubble.getVisibility() == View.VISIBLE;
  }

  public void closeUserInfoBubble() {
    if (mFriendInfoBubble != null && mFriendInfoBubble.getVisibility() == View.VISIBLE) {
      Animation animation = AnimationUtils.loadAnimation(mHomeActivity, R.anim.zoom_exit);
      animation.setDuration(500);
      mFriendInfoBubble.setAnimation(animation);
      mFriendInfoBubble.setVisibility(View.GONE);
    }
  }

  // Toggles the friend info bubble. Opening it shows the selected user's name, phone and mail,
  // hiding empty fields, with a 75 dp round avatar. The big source image is preferred; when it is
  // missing or unreadable the small avatar or default icon is used and a big download is started.
  public void showUserInfoBubble() {
    Animation animation;
    if (mFriendInfoBubble.getVisibility() == View.VISIBLE) {
      animation = AnimationUtils.loadAnimation(mHomeActivity, R.anim.zoom_exit);
      animation.setDuration(500);
      mFriendInfoBubble.setAnimation(animation);
      mFriendInfoBubble.setVisibility(View.GONE);
    } else {
      final Resources res = getResources();
      if (res == null || !isAdded()) {
        return;
      }
      final User checked = mUserAdapter.getCheckedUser();
      if (checked == null) {
        return;
      }
      final String phone = checked.getTelphone();
      final String mail = checked.getMail();
      if (phone.equals("")) {
        mUserPhone.setVisibility(View.GONE);
      } else {
        mUserPhone.setVisibility(View.VISIBLE);
      }
      if (mail.equals("")) {
        mUserMail.setVisibility(View.GONE);
      } else {
        mUserMail.setVisibility(View.VISIBLE);
      }
      mUserNickName.setText(checked.getNickname());
      mUserPhone.setText(phone);
      mUserMail.setText(mail);

      Bitmap bitmap = mHomeActivity.getBitmapFromID(R.drawable.thumb_icon);
      boolean needDown = false;
      if (Helper.isThumbsrcExists(checked)) {
        bitmap = Helper.readThumbsrc(checked);
        if (bitmap == null) {
          needDown = true;
        }
      } else {
        needDown = true;
      }
      if (needDown) {
        bitmap = Helper.readUserThumb(checked);
        if (bitmap == null) {
          bitmap = mHomeActivity.getBitmapFromID(R.drawable.thumb_icon);
        }
        new HttpNetwork()
            .execute(new ThumbBigCallbackImpl(mHomeActivity.getApplicationContext(),
                checked.getUid(), checked.getAvatarTime()));
      }
      mUserThumb.setImageBitmap(ThumbHelper.toRegularRoundThumbEdit(bitmap, null,
          (int) (75 * getResources().getDisplayMetrics().density)));

      animation = AnimationUtils.loadAnimation(mHomeActivity, R.anim.zoom_enter);
      animation.setDuration(500);
      mFriendInfoBubble.setAnimation(animation);
      mFriendInfoBubble.setVisibility(View.VISIBLE);
    }
  }

  public void closeChatInputAndEmotion() {
    mHomeActivity.hideInputMethod(mEdtChatConntent);
    hideChatEmotion();
  }

  // Re-enables the member-list button, which showChatTipsView disabled while a tip was on screen.
  public void closeChatTipsView() {
    if (mChatTipsView != null) {
      mChatTipsView.setVisibility(View.GONE);
    }
    memberListButton.setClickable(true);
  }

  // Requires initChatTips. isForClose shows the tip about closing the chat; otherwise the user's
  // avatar tip is shown, and a null user leaves the view visible without filling it.
  public void showChatTipsView(User user, boolean isForClose) {
    if (mChatTipsView != null) {
      mChatTipsView.setVisibility(View.VISIBLE);
      if (isForClose) {
        mChatTipsThumbLayout.setVisibility(View.GONE);
        mChatTipsCloseLayout.setVisibility(View.VISIBLE);
      } else {
        if (user == null) {
          return;
        }
        Bitmap bitmap = mHeadHolder.getMemberFromCache(user);
        if (bitmap == null) {
          bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_icon_small);
        }
        int barid = R.drawable.online;
        mImgChatTipsThumb.setImageBitmap(mHeadHolder.toRoundMember(bitmap, barid,
            user.getNickname(), false));
        mChatTipsThumbLayout.setVisibility(View.VISIBLE);
        mChatTipsCloseLayout.setVisibility(View.GONE);
      }
      memberListButton.setClickable(false);
    }
  }

  public boolean isChatTipsViewShow() {
    return (mChatTipsView != null && (mChatTipsView.getVisibility() == View.VISIBLE));
  }

  public void clearThumbHolder() {
    mHeadHolder.ClearImageCache();
  }

  public void clearThumb(long uid) {
    mHeadHolder.ClearUserThumbCache(uid);
  }

  public ThumbHolder getThumbHolder() {
    return mHeadHolder;
  }

  private View mHostBubble;
  private View mOtherBubble;
  private ChatVoicePlay mChatVoicePlay;
  private View offline_tips_thumb;

  public BottomBar getBottomBar() {
    return mBottomBar;
  }

  public Bitmap getHostMarkBitmap(User user) {
    return mHeadHolder.getHostMarkBitmap(user);
  }

  // After 120 ms on the UI thread, builds the collapsed-strip image from the first three avatars,
  // or from the available ones plus placeholder icons for 1 or 2 members, then shows it on the
  // member-list button. A built image is kept and reused.
  public void updateMemberListView() {
    mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
      @Override
      public void run() {
        UsersAdapter userAdapter = getUsersAdapter();
        float density = getResources().getDisplayMetrics().density;
        if (memberListShrinkBitmap == null) {
          if (userAdapter.getMembersCount() > 2) {
            Bitmap thumb1 = mHeadHolder.getMemberFromCache(userAdapter.getItem(0));
            Bitmap thumb2 = mHeadHolder.getMemberFromCache(userAdapter.getItem(1));
            Bitmap thumb3 = mHeadHolder.getMemberFromCache(userAdapter.getItem(2));
            memberListShrinkBitmap = ThumbHelper.getUserListThumb(mHomeActivity,
                mHomeActivity.getBitmapFromID(R.drawable.member_edit), thumb1, thumb2, thumb3,
                density);
          } else if (userAdapter.getMembersCount() == 1) {
            memberListShrinkBitmap = ThumbHelper.getUserListThumb(mHomeActivity,
                mHomeActivity.getBitmapFromID(R.drawable.member_edit),
                mHeadHolder.getMemberFromCache(userAdapter.getItem(0)),
                mHomeActivity.getBitmapFromID(R.drawable.thumb_icon_small),
                mHomeActivity.getBitmapFromID(R.drawable.member_add), density);
          } else if (userAdapter.getMembersCount() == 2) {
            memberListShrinkBitmap = ThumbHelper.getUserListThumb(mHomeActivity,
                mHomeActivity.getBitmapFromID(R.drawable.member_edit),
                mHeadHolder.getMemberFromCache(userAdapter.getItem(0)),
                mHeadHolder.getMemberFromCache(userAdapter.getItem(1)),
                mHomeActivity.getBitmapFromID(R.drawable.member_add), density);
          }
        }
        memberListButton.setImageBitmap(memberListShrinkBitmap);
      }
    }, 120);
  }

  // Attaches HomeHandler to the shared recorder and resets the queue and flags; the overlay views
  // are looked up only once.
  private void initChatVoiceRecord() {
    if (mChatVoiceRecord == null) {
      mChatVoiceRecord = ChatVoiceRecord.getInstance();
    }
    mChatVoiceRecord.setHandler(HomeHandler);
    mListVoiceMessages = new ArrayList<ChatMessage>();
    mIsStartRecord = false;
    mIsClickPlay = false;
    if (mChatVoiceRecordView == null) {
      mChatVoiceRecordView = mRootView.findViewById(R.id.action_home_chat_voice_record);
      mImgChatVoiceRecord = (ImageView) mChatVoiceRecordView.findViewById(R.id.chat_voice_record);
      mTxtChatVoiceRecord = (TextView) mChatVoiceRecordView.findViewById(R.id.chat_voice_record_tip);
    }
  }

  // Attaches HomeHandler to the shared player so playback frames and end or error events arrive
  // there; the overlay views are looked up only once.
  private void initChatVoicePlay() {
    if (mChatVoicePlay == null) {
      mChatVoicePlay = ChatVoicePlay.getInstance();
    }
    mChatVoicePlay.setHandler(HomeHandler);

    if (mChatVoicePlayView == null) {
      mChatVoicePlayView = mRootView.findViewById(R.id.action_home_chat_voice_play);
      mImgChatVoicePlay = (ImageView) mChatVoicePlayView.findViewById(R.id.chat_voice_play);
      mTxtChatVoicePlay = (TextView) mChatVoicePlayView.findViewById(R.id.chat_voice_play_length);
      mLayoutChatVoicePlay = (RelativeLayout) mChatVoicePlayView.findViewById(R.id.chat_voice_play_layout);
    }
  }

  @SuppressLint("NewApi")
  private void initChat() {
    if (mChatView == null) {
      mLog.e("initChat");
      mChatView = mRootView.findViewById(R.id.action_home_chat);
      mBtnChatClose = (Button) mChatView.findViewById(R.id.chat_close);
      mListViewChat = (ListView) mChatView.findViewById(R.id.chat_listview);
      mImgChatEmotion = (ImageView) mChatView.findViewById(R.id.chat_emotion);
      mEdtChatConntent = (ChatEditText) mChatView.findViewById(R.id.chat_edit);
      mBtnChatSend = (Button) mChatView.findViewById(R.id.chat_send);
      mGridView = (GridView) mChatView.findViewById(R.id.gridview);
      mEdtChatConntent.setHandler(HomeHandler);

      // Names ee_1 to ee_29; getGridChildView then appends the delete entry.
      mEmotionList = getExpressionRes(29);
      getGridChildView();
      mIsSendEmotion = false;
      mIsHaveStat = false;
      mLastUseChatTime = 0;
      mBtnChatSend.setOnClickListener(new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
          sendChatMessageText();
          // The emoticon analytics event is sent once per message that used an emoticon.
          if (mIsSendEmotion) {
            mIsSendEmotion = false;
            MobclickAgent.onEvent(mHomeActivity.getApplicationContext(), "AC001203");
          }
          // 首次使用chat显示提示
          if (SharedHelper.isFirstUseChatForClose(mHomeActivity)) {
            SharedHelper.saveFirstUseChatForClose(mHomeActivity);
            initChatTips();
            showChatTipsView(null, true);
          }
        }
      });

      mBtnChatClose.setOnClickListener(new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
          closeChatView();
          MobclickAgent.onEvent(mHomeActivity.getApplicationContext(), "AC001202");
        }
      });

      // Tapping the input hides the emoticon grid after 50 ms and scrolls to the last message
      // after 100 ms, once the keyboard has had time to appear.
      mEdtChatConntent.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mImgChatEmotion.setImageResource(R.drawable.chat_emotion_off);
          mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
            @Override
            public void run() {
              mGridView.setVisibility(View.GONE);
            }
          }, 50);
          mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
            @Override
            public void run() {
              mListViewChat.setSelection(mListViewChat.getCount() - 1);
            }
          }, 100);
        }
      });

      // Mirrors the click handling on touch release and returns false so the input still receives
      // the touch.
      mEdtChatConntent.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          int action = event.getAction();
          switch (action) {
            case MotionEvent.ACTION_DOWN:
              mLog.e("mEdtChatConntent ACTION_DOWN");
              break;

            case MotionEvent.ACTION_UP:
              mLog.e("mEdtChatConntent ACTION_UP");
              mImgChatEmotion.setImageResource(R.drawable.chat_emotion_off);
              mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
                @Override
                public void run() {
                  mGridView.setVisibility(View.GONE);
                }
              }, 50);
              mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
                @Override
                public void run() {
                  mListViewChat.setSelection(mListViewChat.getCount() - 1);
                }
              }, 100);
              break;

            default:
              break;
          }
          return false;
        }
      });

      // Switches between the keyboard and the emoticon grid. Pan mode is set during the switch and
      // resize mode is restored after a short delay. The grid is first made invisible rather than
      // gone so it keeps its space, which avoids a layout jump while the keyboard opens or closes.
      mImgChatEmotion.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mLog.e("mImgChatEmotion onClick");
          if (mGridView.isShown()) {
            mImgChatEmotion.setImageResource(R.drawable.chat_emotion_off);
            mGridView.setVisibility(View.INVISIBLE);
            mHomeActivity.setInputAdjustPan();
            mHomeActivity.showInputMethod(mEdtChatConntent);
            mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
              @Override
              public void run() {
                mGridView.setVisibility(View.GONE);
                mHomeActivity.setInputAdjustResize();
              }
            }, 100);
          } else {
            mImgChatEmotion.setImageResource(R.drawable.chat_emotion);
            mHomeActivity.setInputAdjustPan();
            mHomeActivity.hideInputMethod(mEdtChatConntent);
            mGridView.setVisibility(View.INVISIBLE);
            mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
              @Override
              public void run() {
                Animation animation = AnimationUtils.loadAnimation(mHomeActivity,
                    R.anim.bottom_center_enter);
                animation.setDuration(300);
                mGridView.setAnimation(animation);
                mGridView.setVisibility(View.VISIBLE);
                mHomeActivity.setInputAdjustResize();
              }
            }, 10);
          }
        }
      });
    }
  }

  // Looks up the tip views once and wires their buttons; both buttons only close the tip.
  private void initChatTips() {
    if (mChatTipsView == null) {
      mChatTipsView = mRootView.findViewById(R.id.action_home_chat_tips);
      mBtnChatTipsClose = (Button) mChatTipsView.findViewById(R.id.chat_tips_close);
      mImgChatTipsThumb = (ImageView) mChatTipsView.findViewById(R.id.chat_tips_thumb);
      mBtnChatTipsKnow = (Button) mChatTipsView.findViewById(R.id.chat_tips_know);
      mChatTipsCloseLayout = (LinearLayout) mChatTipsView.findViewById(R.id.chat_tips_close_layout);
      mChatTipsThumbLayout = (LinearLayout) mChatTipsView.findViewById(R.id.chat_tips_thumb_layout);

      mBtnChatTipsKnow.setOnClickListener(new Button.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          closeChatTipsView();
        }
      });

      mBtnChatTipsClose.setOnClickListener(new Button.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          closeChatTipsView();
        }
      });

      mImgChatTipsThumb.setOnClickListener(new ImageView.OnClickListener() {
        @Override
        public void onClick(View arg0) {
        }
      });

      // A long press on the tip avatar opens the chat with the member at position 1, unless it is
      // missing or hardware, with the same unread-or-4 count rule as onItemLongClick.
      mImgChatTipsThumb.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          closeChatTipsView();
          User user = mUserAdapter.getItem(1);
          if (user == null) {
            return false;
          }
          if (user.isHardware()) {
            return false;
          }
          
          int count = SharedHelper.getNewChatMsgCount(mHomeActivity, user.getUid());
          if (count == 0) {
            count = 4;
          } else {
            SharedHelper.clearNewChatMsgCount(mHomeActivity, user.getUid());
          }
          openChatView(user, true, count);
          return false;
        }
      });
    }
  }

  // Empty input shows a toast. Otherwise the message gets a microsecond timestamp and a number
  // built as host uid, partner uid, time and type joined by underscores, is added to the open
  // list, saved locally and the input cleared. Nothing is sent when no chat partner is set.
  private void sendChatMessageText() {
    String strMsg = mEdtChatConntent.getText().toString();
    if (strMsg.equals("")) {
      mHomeActivity.asyncShowToast("编辑框为空");
    } else {
      long time = System.currentTimeMillis() * 1000;
      if (mHostUser == null) {
        mHostUser = mHomeActivity.getHostUser();
      }
      if (mChatUser != null) {
        String strNum = String.valueOf(mHostUser.getUid()) + "_"
            + String.valueOf(mChatUser.getUid()) + "_" + String.valueOf(time) + "_"
            + String.valueOf(ChatMessage.MessageType.MessageText.value());

        mLog.e("mBtnChatSend strNum = " + strNum);
        ChatMessage message = new ChatMessage(ChatMessage.MessageType.MessageText,
            ChatMessage.MessageDirect.MessageSend, ChatMessage.MessageStatus.MessageCreate, strMsg,
            strMsg.length(), time, strNum);
        message.setMessageUser(mHostUser.getUid(), mChatUser.getUid());
        addMessage(message);
        DatabaseBridge.saveChatMessage(mHomeActivity, mHostUser.getUid(), message);
        mEdtChatConntent.setText("");
      }
    }
  }

  // Voice messages use a millisecond timestamp, unlike text. The message is saved locally first,
  // then uploaded; the upload result reaches HomeHandler as CHAT_VOICE_UPLOAD_NOTIFY.
  private void sendChatMessageVoice(File file, int timelen) {
    mLog.e("sendChatMessageVoice");
    long time = System.currentTimeMillis();
    if (mHostUser == null) {
      mHostUser = mHomeActivity.getHostUser();
    }
    if (mChatUser != null) {
      String strNum = String.valueOf(mHostUser.getUid()) + "_"
          + String.valueOf(mChatUser.getUid()) + "_" + String.valueOf(time) + "_"
          + String.valueOf(ChatMessage.MessageType.MessageVoice.value());
      String fileName = file.getName();
      ChatMessage message = new ChatMessage(ChatMessage.MessageType.MessageVoice,
          ChatMessage.MessageDirect.MessageSend, ChatMessage.MessageStatus.MessageCreate, fileName,
          timelen, time, strNum);
      message.setMessageUser(mHostUser.getUid(), mChatUser.getUid());
      DatabaseBridge.saveChatMessage(mHomeActivity, mHostUser.getUid(), message);
      new HttpNetwork().execute(new VoiceUploadCallback(mHomeActivity, HomeHandler, mChatUser
          .getUid(), message, file));
    }
  }

  // Plays a stored voice file and widens the bubble by 4 dp for each second after the first,
  // counting at most 20 seconds. Example: 10 seconds at density 3 with a base of 120 px gives 120
  // + 3 * 4 * 9 = 228 px. A missing file does nothing.
  private void processVoicePlay(long watchuid, ChatMessage message) {
    if (mChatVoicePlay == null) {
      mChatVoicePlay = ChatVoicePlay.getInstance();
    }
    File file = Helper.readVoiceFile(false, watchuid, message.getMessage());
    if (file != null) {
      mLog.e("processVoicePlay filelength " + file.length());
      mLog.e("processVoicePlay getPath " + file.getPath());
      mChatVoicePlay.startAudioPlay(file.getPath(), true);
      mTxtChatVoicePlay.setText(String.valueOf(message.getMessageLen()) + "\"");
      mChatVoicePlayView.setVisibility(View.VISIBLE);
      ViewGroup.LayoutParams param = mLayoutChatVoicePlay.getLayoutParams();
      mLog.e("processVoicePlay message len = " + message.getMessageLen());
      int duration = message.getMessageLen();
      int time = 20;
      if (duration > time) {
        duration = time;
      }
      param.width = mBaseWidth + (int) (mDensity * 4 * (duration-1));
      mLog.e("startAudioPlay new param.width " + param.width);
      mLayoutChatVoicePlay.setLayoutParams(param);
    }
  }

  // Maps the recorder's level to one of six icons using level / 4: 1 to 7 give icon 1, 8 to 11
  // icon 2, and 24 or more icon 5. Example: 13 / 4 = 3 gives chat_voice_3. Zero and negative
  // levels keep icon 0.
  private void updateVoiceRecordState(int db) {
    if (mImgChatVoiceRecord != null) {
      int imageId = R.drawable.chat_voice_0;
      if (db == 0) {
        imageId = R.drawable.chat_voice_0;
      } else if (db > 0) {
        switch (db / 4) {
          case 0:
            imageId = R.drawable.chat_voice_1;
            break;

          case 1:
            imageId = R.drawable.chat_voice_1;
            break;

          case 2:
            imageId = R.drawable.chat_voice_2;
            break;

          case 3:
            imageId = R.drawable.chat_voice_3;
            break;

          case 4:
            imageId = R.drawable.chat_voice_4;
            break;

          case 5:
            imageId = R.drawable.chat_voice_5;
            break;
          default:
            imageId = R.drawable.chat_voice_5;
        }
      }
      mImgChatVoiceRecord.setImageResource(imageId);
    }
  }

  // May be called off the UI thread, so the text change and the overlay hiding 500 ms later are
  // both posted to it.
  public void processVoiceSend(boolean issuccess) {
    if (issuccess) {
      mHomeActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mTxtChatVoiceRecord.setText(R.string.chat_voice_send_success);
        }
      });

      mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
        @Override
        public void run() {
          mChatVoiceRecordView.setVisibility(View.GONE);
        }
      }, 500);
    } else {
      mHomeActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mTxtChatVoiceRecord.setText(R.string.chat_voice_send_failed);
        }
      });

      mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
        @Override
        public void run() {
          mChatVoiceRecordView.setVisibility(View.GONE);
        }
      }, 500);
    }
  }

  // Text for the open chat partner is appended at once; other text raises that sender's unread
  // count. Voice raises the unread count under the watch uid, starts a download unless the content
  // already names a .amr file, and joins mListVoiceMessages, which initChatVoiceRecord must have
  // created. The strip is refreshed so badges update.
  public void processRecvMessages(boolean isonline, List<ChatMessage> list) {
    mLog.e("processRecvMessages list size = " + list.size());
    if (mHostUser == null) {
      mHostUser = mHomeActivity.getHostUser();
    }
    for (ChatMessage message : list) {
      ChatMessage.MessageType type = message.getMessageType();
      if (type == ChatMessage.MessageType.MessageText) {
        if (isChatViewShow() && (mChatUser != null) && (mChatUser.getUid() == message.getOtherUid())) {
          addMessage(message);
        } else {
          SharedHelper.saveNewChatMsgCount(mHomeActivity, message.getOtherUid());
        }
      } else if (type == ChatMessage.MessageType.MessageVoice) {
        long watchuid = message.getOtherUid();
        if (watchuid < Api.USER_IS_WATCH) {
          watchuid = message.getWatchUid();
        }
        SharedHelper.saveNewChatMsgCount(mHomeActivity, watchuid);
        message.setMessageStatus(ChatMessage.MessageStatus.MessageDownloading);
        mLog.e("processRecvMessages message len = " + message.getMessageLen());
        File file = Helper.getVoiceFile(false, watchuid);
        mLog.v(file.toString()+"isOpenCheckFile");
        if (!message.getMessage().contains(".amr")) {
          new HttpNetwork().execute(new VoiceDownloadCallback(mHomeActivity,
              message.getMessage(), file, message, HomeHandler,false));
        } else {
          message.setMessageStatus(ChatMessage.MessageStatus.MessageSuccess);
        }
        mListVoiceMessages.add(message);
      }
    }

    mUserAdapter.notifyDataSetChanged();
  }

  // Posts to the UI thread and updates only when the chat view is showing.
  public void updateMessageState(final ChatMessage message, final boolean isneedsave) {
    mHomeActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isChatViewShow()) {
          mChatMessageAdapter.updateMessageState(message, isneedsave);
        }
      }
    });
  }

  // Finds the queued voice message with the same partner uid and message number, copies its status
  // and content, and saves it when asked. An empty queue or no match changes nothing.
  public void updateVoiceMessageState(ChatMessage message,boolean isneedsave) {
    synchronized (mListVoiceMessages) {
      if (mListVoiceMessages.size() == 0) {
        return;
      }
      mLog.e("updateVoiceMessageState");
      for (ChatMessage msg : mListVoiceMessages) {
        if (msg.getOtherUid() == message.getOtherUid()
            && (TextUtils.equals(msg.getMessageNum(), message.getMessageNum()))) {
          msg.setMessageStatus(message.getMessageStatus());
          msg.setMessage(message.getMessage());
          if (isneedsave) {
            DatabaseBridge.saveChatMessage(mHomeActivity, mHostUser.getUid(), msg);
          }
          break;
        }
      }
    }
  }

  // A uid or count of 0 is ignored. uids below Api.USER_IS_WATCH are people: the map is centred,
  // the chat opened and the unread count cleared. Otherwise it is a watch: its latest count voice
  // messages are read back and each starts downloading into files numbered from 1, unless its
  // content already names a .amr file.
  public void processChatNotify(long uid, int count) {
    if (uid == 0 || count == 0) {
      return;
    }
    if (uid < Api.USER_IS_WATCH) {
      User user = mHomeActivity.getUserBy(uid);
      if (user != null) {
        mIsHaveChatProcess = true;
        locateTo(user);
        openChatView(user, false, count);
        SharedHelper.clearNewChatMsgCount(mHomeActivity, uid);
        notifyDataSetChanged();
      }
    } else {
      if (mHostUser == null) {
        mHostUser = mHomeActivity.getHostUser();
      }
      if (mListVoiceMessages == null) {
        mListVoiceMessages = new ArrayList<ChatMessage>();
      }
      mListVoiceMessages = DatabaseBridge.readChatVoiceRecvList(mHomeActivity, mHostUser.getUid(),
          uid, ChatMessage.MessageType.MessageVoice,count);
      mLog.v("mListVoiceMessages.length" + (mListVoiceMessages == null ? 0 : mListVoiceMessages.size()));
      if ((mListVoiceMessages == null) || (mListVoiceMessages.size() == 0)) {
        mListVoiceMessages = new ArrayList<ChatMessage>();
        SharedHelper.deleteNewChatMsgCount(mHomeActivity, uid);
        mUserAdapter.notifyDataSetChanged();
      } else {
       synchronized (mListVoiceMessages) {
       int i = 1;
        for (ChatMessage message : mListVoiceMessages) {
          message.setMessageStatus(ChatMessage.MessageStatus.MessageDownloading);
          File file = Helper.getVoiceFile(false, uid, i);
          if (!message.getMessage().contains(".amr")) {
            new HttpNetwork().execute(new VoiceDownloadCallback(mHomeActivity,
                message.getMessage(), file, message, HomeHandler,false));
          } else {
            message.setMessageStatus(ChatMessage.MessageStatus.MessageSuccess);
          }
          i++;
        }
       }
      }
    }
  }

  // Does nothing without unread messages. For hardware it stops other playback and loads the voice
  // queue if empty, then acts on the head: a non-received or non-voice entry is dropped, a
  // downloaded one is played, a created one starts downloading and a downloading one sets
  // mIsClickPlay so the download handler plays it when done. For people it opens the text chat.
  public void processItemClickForChat(User user) {
    mLog.e("processItemClickForChat user = " + user.getNickname());
    long watchuid = user.getUid();
    int count = SharedHelper.getNewChatMsgCount(mHomeActivity, watchuid);
    mLog.e("processItemClickForChat count = " + count);
    if (count == 0) {
      return;
    }

    if (user.isHardware()) {
      if (mChatVoicePlay != null) {
        // A play status other than 1 stops the current playback before the next message is
        // handled.
        if (mChatVoicePlay.getmPlayStatus() != 1) {
          mChatVoicePlay.stopAudioPlay();
        mLog.v(mChatVoicePlay.getmPlayStatus()+"测试语音播放器"+(mChatVoicePlay == null));
        }
       
      }
      if ((mListVoiceMessages == null) || (mListVoiceMessages.size() == 0)) {
        if (mHostUser == null) {
          mHostUser = mHomeActivity.getHostUser();
        }
        mListVoiceMessages = DatabaseBridge.readChatVoiceRecvList(mHomeActivity,
            mHostUser.getUid(), watchuid, ChatMessage.MessageType.MessageVoice,count);
        mLog.e("processItemClickForChat 0");
        if ((mListVoiceMessages == null) || (mListVoiceMessages.size() == 0)) {
          mListVoiceMessages = new ArrayList<ChatMessage>();
          mLog.e("processItemClickForChat 1");
          SharedHelper.deleteNewChatMsgCount(mHomeActivity, watchuid);
          mUserAdapter.notifyDataSetChanged();
          return;
        }
      } else {
        mLog.e("processItemClickForChat 2");
      }
      
      // The queue may be shared with the download handler, so its head is read and removed under
      // the queue's lock.
      synchronized (mListVoiceMessages) {
      ChatMessage message = mListVoiceMessages.get(0);
      if ((message.getMessageDirect() != ChatMessage.MessageDirect.MessageReceive)
          || (message.getMessageType() != ChatMessage.MessageType.MessageVoice)) {
        mListVoiceMessages.remove(0);
      } else {
        mLog.e("processItemClickForChat MessageStatus = " + message.getMessageStatus());
        SharedHelper.deleteNewChatMsgCount(mHomeActivity, user.getUid());
        if (message.getMessageStatus() == ChatMessage.MessageStatus.MessageSuccess) {
          mListVoiceMessages.remove(0);
          processVoicePlay(user.getUid(), message);
        } else if (message.getMessageStatus() == ChatMessage.MessageStatus.MessageCreate) {
          watchuid = message.getOtherUid();
          if (watchuid < Api.USER_IS_WATCH) {
            watchuid = message.getWatchUid();
          }
          mHomeActivity.asyncShowToast(R.string.chat_voice_downing);
          File file = Helper.getVoiceFile(false, watchuid);
          if (!message.getMessage().contains(".amr")) {
            new HttpNetwork().execute(new VoiceDownloadCallback(mHomeActivity,
                message.getMessage(), file, message, HomeHandler,false));
          }
        } else if (message.getMessageStatus() == ChatMessage.MessageStatus.MessageDownloading) {
          mHomeActivity.asyncShowToast(R.string.chat_voice_downing);
          mIsClickPlay = true;
          mLog.v("messageStatus. is downLoading");
        } else if (message.getMessageStatus() == ChatMessage.MessageStatus.MessageFailed) {
        }
      }
    }
      
    } else {
      mChatUser = user;
      openChatView(user, true, count);
      SharedHelper.clearNewChatMsgCount(mHomeActivity, user.getUid());
    }
    mUserAdapter.notifyDataSetChanged();
  }

  // Returns the names ee_1 to ee_getSum in order; each must match a static String field of
  // ChatEmotionUtils.
  public List<String> getExpressionRes(int getSum) {
    List<String> reslist = new ArrayList<String>();
    String filename = null;
    for (int x = 1; x <= getSum; x++) {
      filename = "ee_" + x;
      reslist.add(filename);
    }
    return reslist;
  }

  // Wires the emoticon grid. A tap reads the static String field of ChatEmotionUtils named like
  // the item, through reflection, and appends its rendered form to the input. The delete entry
  // removes the emoticon token ending at the cursor when the text from the last '[' to the cursor
  // is a known key, else one character. Returns null; only its side effects matter.
  private View getGridChildView() {
    mEmotionList.add("delete_expression");
    mLog.e("getGridChildView list size = " + mEmotionList.size());
    final ChatEmotionAdapter emitionAdapter = new ChatEmotionAdapter(mHomeActivity, mEmotionList);
    mGridView.setAdapter(emitionAdapter);

    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String filename = emitionAdapter.getItem(position);
        mLog.e("getGridChildView onItemClick filename = " + filename);
        if (filename != "delete_expression") {
          try {
            Class<?> clz = Class.forName("dorlavo.solomo.qinmi.chat.ChatEmotionUtils");
            Field field = clz.getField(filename);
            mLog.e("getGridChildView 显示 field = " + field.toString());
            String strField = (String) field.get(null);
            Spannable smiledSpannable = ChatEmotionUtils.getSmiledText(mHomeActivity, strField);
            mLog.e("getGridChildView 显示 strField = " + strField);
            mLog.e("getGridChildView 显示 smiledSpannable = " + smiledSpannable.toString());
            mEdtChatConntent.append(smiledSpannable);
            mIsSendEmotion = true;
          } catch (ClassNotFoundException e) {
            e.printStackTrace();
          } catch (NoSuchFieldException e) {
            e.printStackTrace();
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          }
        } else {
          // 删除按钮：删除光标前的一个字符或表情
          mLog.e("getGridChildView 删除文字或者表情 ");
          // Nothing is deleted when the input is empty or the cursor is at the start.
          if (!TextUtils.isEmpty(mEdtChatConntent.getText())) {
            // 获取光标的位置
            int selectionStart = mEdtChatConntent.getSelectionStart();
            if (selectionStart > 0) {
              String body = mEdtChatConntent.getText().toString();
              mLog.e("getGridChildView 删除 body = " + body);
              String tempStr = body.substring(0, selectionStart);
              int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
              if (i != -1) {
                CharSequence cs = tempStr.substring(i, selectionStart);
                if (ChatEmotionUtils.containsKey(cs.toString())) {
                  mEdtChatConntent.getEditableText().delete(i, selectionStart);
                } else {
                  mEdtChatConntent.getEditableText().delete(selectionStart - 1, selectionStart);
                }
              } else {
                mEdtChatConntent.getEditableText().delete(selectionStart - 1, selectionStart);
              }
            }
          }
        }
      }
    });
    return null;
  }

  // Hides the recording overlay and drops the recorder reference.
  public void closeChatVoiceRecordView() {
    if (mChatVoiceRecordView != null) {
      mChatVoiceRecord = null;
      mChatVoiceRecordView.setVisibility(View.GONE);
    }
  }

  // Stops any playback and drops the player; processVoicePlay gets a new instance through
  // getInstance on the next play.
  public void closeChatVoicePlayView() {
    mLog.v("closeChatVoicePlayView");
    if (mChatVoicePlayView != null) {
      if (mChatVoicePlayView.getVisibility() == View.VISIBLE) {
        mChatVoicePlayView.setVisibility(View.GONE);
      }
      if (mChatVoicePlay != null && mChatVoicePlay.isPlaying()) {
        mChatVoicePlay.stopAudioPlay();
      }
      mChatVoicePlay = null;
    }
  }

  public boolean isChatVoiceRecoedViewShow() {
    return ((mChatVoiceRecordView != null) && (mChatVoiceRecordView.getVisibility() == View.VISIBLE));
  }

  public boolean isChatVoicePlayViewShow() {
    return ((mChatVoicePlayView != null) && (mChatVoicePlayView.getVisibility() == View.VISIBLE));
  }

  public void hideChatInput() {
    mHomeActivity.hideInputMethod(mEdtChatConntent);
  }

  public void hideChatEmotion() {
    mGridView.setVisibility(View.GONE);
    mImgChatEmotion.setImageResource(R.drawable.chat_emotion_off);
  }

  public boolean isChatEmotionShow() {
    return mGridView.getVisibility() == View.VISIBLE;
  }

  public boolean isChatViewShow() {
    return (mChatView != null && mChatView.getVisibility() == View.VISIBLE);
  }
  
  // Also clears the message adapter and its avatar cache, so the next openChatView starts from an
  // empty list.
  public void closeChatView() {
    mTxtNetworkError.setVisibility(View.GONE);
    if (mChatView != null) {
      mHomeActivity.hideInputMethod(mEdtChatConntent);
      if (mChatView.getVisibility() == View.VISIBLE) {
        Animation animation = AnimationUtils.loadAnimation(mHomeActivity, R.anim.zoom_exit);
        animation.setDuration(600);
        mChatView.setAnimation(animation);
        mChatView.setVisibility(View.GONE);        
      }
      if (mChatMessageAdapter != null) {
        mChatMessageAdapter.clear();
        mChatMessageAdapter.clearThumbCache();
      }
    }
  }

  // The keyboard is requested 500 ms after the enter animation starts, once the view has had time
  // to appear.
  public void showChatView() {
    if (mChatView.getVisibility() == View.GONE) {
      mChatView.setVisibility(View.VISIBLE);
      Animation animation = AnimationUtils.loadAnimation(mHomeActivity, R.anim.zoom_enter);
      animation.setDuration(500);
      mChatView.setAnimation(animation);
    }
    mEdtChatConntent.requestFocus();
    mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
      @Override
      public void run() {
        mHomeActivity.showInputMethod(mEdtChatConntent);
      }
    }, 500);
  }

  // Scrolls to the last row so the new message is visible.
  public void addMessage(ChatMessage message) {
    mChatMessageAdapter.addMessage(message);
    mChatMessageAdapter.refresh();
    mListViewChat.setSelection(mListViewChat.getCount() - 1);
  }

  // Sends the daily chat analytics event at most once per calendar day, stored in preferences, and
  // once per fragment instance through mIsHaveStat.
  private void processUserUseChatStat() {
    mLastUseChatTime = SharedHelper.getLastChatTime(mHomeActivity);
    long time = System.currentTimeMillis();
    boolean isneed = false;
    if (mLastUseChatTime == 0) {
      isneed = true;
    } else {
      String strCurDate = Helper.getCurDate();
      String strDate = Helper.getDate(mLastUseChatTime);
      if (!strDate.equals(strCurDate)) {
        isneed = true;
      }
    }
    if (isneed && (mIsHaveStat == false)) {
      mIsHaveStat = true;
      MobclickAgent.onEvent(mHomeActivity.getApplicationContext(), "AC0012");
      SharedHelper.saveLastChatTime(mHomeActivity, time);
    }
  }

  // While the chat is open, reads that partner's unread text messages from the database into the
  // open list and clears the unread counter.
  public void chatViewRefresh() {
    if (isChatViewShow() && (mChatUser != null)) {
      if (mHostUser == null) {
        mHostUser = mHomeActivity.getHostUser();
      }
      int count = SharedHelper.getNewChatMsgCount(mHomeActivity, mChatUser.getUid());
      SharedHelper.clearNewChatMsgCount(mHomeActivity, mChatUser.getUid());
      mLog.e("chatViewRefresh getNewChatMsgCount = "+count);
      if (count != 0) {
        List<ChatMessage> chatMessageList = DatabaseBridge.readChatMessageList(mHomeActivity,
            mHostUser.getUid(), mChatUser.getUid(), ChatMessage.MessageType.MessageText.value(),count);
        if ((chatMessageList != null) && (mChatMessageAdapter != null)) {
          mChatMessageAdapter.setUser(mHostUser, mChatUser);
          mChatMessageAdapter.addMessageList(chatMessageList);
        }
      }
     
    }
  }
  
  // Hides the action bars and emoticon grid, shows the chat and loads the last count text messages
  // with this user, sorted. The open counter is saved only while below 2, which feeds the
  // second-open tip. The message adapter is created and wired on the first open and reused
  // afterwards.
  public void openChatView(User user, boolean isonline, int count) {
    mBottomBar.hideBottomBar();
    mGridView.setVisibility(View.GONE);

    showChatView();
    processUserUseChatStat();

    mLog.v("openChatView username = " + user.getNickname() + " count = " + count);
    mEdtChatConntent.setHint("@" + user.getNickname());
    if (mHostUser == null) {
      mHostUser = mHomeActivity.getHostUser();
    }
    mChatUser = user;
    List<ChatMessage> chatMessageList = DatabaseBridge.readChatMessageList(mHomeActivity,
        mHostUser.getUid(), user.getUid(), ChatMessage.MessageType.MessageText.value(),count);
    if (chatMessageList == null) {
      chatMessageList = new ArrayList<ChatMessage>();
    }
    mLog.e("openChatView chatMessageList size " + chatMessageList.size());
    int opencount = SharedHelper.getOpenChatViewCount(mHomeActivity);
    if (opencount < 2) {
      SharedHelper.saveOpenChatViewCount(mHomeActivity);
    }
    Collections.sort(chatMessageList);
    if (mChatMessageAdapter != null) {
      mChatMessageAdapter.clear();
      mChatMessageAdapter.setUser(mHostUser, user);
      mChatMessageAdapter.addMessageList(chatMessageList);
    } else {
      mChatMessageAdapter = new ChatMessageAdapter(mHomeActivity, mHostUser, user, chatMessageList,
          HomeHandler);
      mListViewChat.setAdapter(mChatMessageAdapter);
      mListViewChat.setOnItemClickListener(mChatMessageAdapter);
      mListViewChat.setOnTouchListener(mChatMessageAdapter);
    }
  }

  // Looks up the friend info bubble views and starts it hidden.
  private void initUserInfoBubble() {
    mFriendInfoBubble = mRootView.findViewById(R.id.action_friend_info);
    mUserThumb = (ImageView) mFriendInfoBubble.findViewById(R.id.user_info_thumb);
    mUserNickName = (TextView) mFriendInfoBubble.findViewById(R.id.user_info_nickname);
    mUserPhone = (TextView) mFriendInfoBubble.findViewById(R.id.user_info_phone);
    mUserMail = (TextView) mFriendInfoBubble.findViewById(R.id.user_info_mail);
    mFriendInfoBubble.setVisibility(View.GONE);
  }

  // Saves a share image of the map for the host: a square of the image width whose top is (height
  // - width) / 2 - 60 pixels down. Example: 1080 by 1920 gives 360, so rows 360 to 1439 are kept.
  // A negative offset, as on wide images, saves the whole image. Markers are redrawn afterwards.
  protected void saveSnapshot(Bitmap bitmap) {
    User host = mHomeActivity.getHostUser();
    if (host != null) {
      mLog.d("saveSnapshot width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      // crop a square a bit above the vertical center
      int heightP = (height - width) / 2 - 60;
      if (heightP < 0) {
        Helper.saveShareImage(bitmap, host.getUid());
      } else {
        Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, heightP, width, width);
        Helper.saveShareImage(newBmp, host.getUid());
      }
      updateMarkers();
    }
  }

  // The result is delivered asynchronously through HostLocationUrlImpl and read later with
  // GetHostLocationUrl.
  public void RefreshHostLocationUrl() {
    mLog.v("RefreshHostLocationUrl");
    new HttpNetwork().execute(new HostLocationUrlImpl(mHomeActivity));
  }

  public String GetHostLocationUrl() {
    return mStrShareUrl;
  }

  // Must run after the subclass has set mRootView. mHomeActivity is set first because everything
  // below uses it, and BottomBar reads its views from mRootView. The adapter serves as all four
  // list listeners, and the update check is queued for 2 seconds later. The chat, recorder and
  // player setup must finish before any chat or voice method is called.
  protected void initView() {
    mHomeActivity = (HomeActivity) getActivity();
    final Context context = mHomeActivity.getApplicationContext();
    memberListButton = (ImageView) mRootView.findViewById(R.id.member_list);
    mBottomBar = new BottomBar();
    memberListView = (ListView) mRootView.findViewById(R.id.list_view);
    mTxtNetworkError = (TextView) mRootView.findViewById(R.id.action_network);
    mTxtNetworkError.setVisibility(View.GONE);
    memberListButton = (ImageView) mRootView.findViewById(R.id.member_list);
    mUserAdapter = new UsersAdapter(context, memberListView);
    memberListView.setAdapter(mUserAdapter);
    memberListView.setOnItemClickListener(mUserAdapter);
    memberListView.setOnScrollListener(mUserAdapter);
    memberListView.setOnTouchListener(mUserAdapter);
    memberListView.setOnItemLongClickListener(mUserAdapter);
    HomeHandler.sendEmptyMessageDelayed(MSG_CHECK_UPDATE, 2000);
    initUserInfoBubble();
    arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.oriention);
    mSignInImageView = (ImageView) mRootView.findViewById(R.id.sign_in_button);
    initChat();
    initChatVoiceRecord();
    initChatVoicePlay();
    mOfflineView = mRootView.findViewById(R.id.action_offline_tips);
    chat_tips_know = (Button) mOfflineView.findViewById(R.id.chat_tips_know);
    offline_tips_thumb = mOfflineView.findViewById(R.id.offline_tips_thumb);

    chat_tips_know.setOnClickListener(offlinCloseClick);
  }

  private ImageView mSignInImageView;

  private View mCheckUserView;
  private ImageView mImgChatEmotion, mImgChatTipsThumb;
  private ChatEditText mEdtChatConntent;
  private Button mBtnChatSend, mBtnChatClose, mBtnChatTipsClose, mBtnChatTipsKnow;
  private LinearLayout mChatTipsCloseLayout, mChatTipsThumbLayout;
  private ListView mListViewChat;
  private GridView mGridView;
  private List<String> mEmotionList;
  private boolean mIsSendEmotion, mIsHaveStat;
  private long mLastUseChatTime;
  private View mChatView, mOfflineView, mChatTipsView;
  ChatMessageAdapter mChatMessageAdapter;
  protected UsersAdapter mUserAdapter;
  private User mChatUser;

  private View mChatVoiceRecordView;
  public View mChatVoicePlayView;
  private View mFriendInfoBubble;
  private ImageView mImgChatVoicePlay, mImgChatVoiceRecord;
  private RelativeLayout mLayoutChatVoicePlay;
  private TextView mTxtChatVoicePlay, mTxtChatVoiceRecord;
  private ImageView mUserThumb;
  private TextView mUserNickName, mUserPhone, mUserMail;

  // Defaults used until onActivityCreated reads the real display values.
  private int mBaseWidth = 120;
  private float mDensity = 3;
  private boolean mIsStartRecord, mIsClickPlay;

  // Queue of received voice messages awaiting playback; created by initChatVoiceRecord and
  // replaced by database reads in processChatNotify and processItemClickForChat.
  private List<ChatMessage> mListVoiceMessages;

  private ChatVoiceRecord mChatVoiceRecord;
  // The offline tip's button only hides the tip.
  private View.OnClickListener offlinCloseClick = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      showOfflineNotice(null, false);
    }
  };

  public void showSignInButton(boolean show) {
    if (show) {
      mSignInImageView.setVisibility(View.VISIBLE);
    } else {
      mSignInImageView.setVisibility(View.GONE);
    }
  }

  // Shows the offline tip for a user only while the strip is expanded and the tip is hidden, and
  // records in preferences that it has been shown; a false show hides it.
  public void showOfflineNotice(User user, boolean show) {
    if (show) {
      if (mUserAdapter.isShowAll == true) {
        if (mOfflineView.getVisibility() == View.GONE) {
          mOfflineView.setVisibility(View.VISIBLE);
          SharedHelper.saveFirstOffline(getActivity());
          Bitmap bitmap = mHeadHolder.getMemberFromCache(user);
          if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_icon_small);
          }
          int barid = R.drawable.offline;
          ((ImageView) offline_tips_thumb).setImageBitmap(mHeadHolder.toRoundMember(bitmap, barid,
              user.getNickname(), false));
        }
      }
    } else {
      if (mOfflineView.getVisibility() == View.VISIBLE) {
        mOfflineView.setVisibility(View.GONE);
      }
    }
  }
}
