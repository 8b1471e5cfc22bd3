/*
 * Settings screen. On creation it shows online or offline status from HomeActivity and the cache
 * size of the cache directory in use. It hides the offline-map and line entries when
 * Helper.CheckIsInChina() is false. The cache methods use external storage when it is mounted and
 * internal cache otherwise, through hasSDCard.
 */
package dorlavo.solomo.qinmi.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.utils.ClearCash;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

public class SetFragment extends Fragment {

	private HomeActivity mHomeActivity;
	private View mRootView;
	private TextView mTxtUserStealth;

	public Logcat mLog = new Logcat(getClass().getSimpleName());
	private TextView cacheSize;

	private boolean mIsOnline = true;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		mLog.v("onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLog.v("onCreateView");
		// The cast requires the fragment to be hosted by HomeActivity, because RefreshUserOnline
		// calls IsOnline on it.
		mHomeActivity = (HomeActivity) getActivity();
		mRootView = inflater
				.inflate(R.layout.fragment_set, container, false); 
		mTxtUserStealth =(TextView) mRootView.findViewById(R.id.settings_user_stealth);
		cacheSize = (TextView) mRootView.findViewById(R.id.UserCache);
		if(!Helper.CheckIsInChina()){
			mRootView.findViewById(R.id.set_offline_map).setVisibility(View.GONE);
			mRootView.findViewById(R.id.set_line).setVisibility(View.GONE);
		}
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		mLog.v("onActivityCreated");
		RefreshUserOnline();
		getUserCache();
	}
	
	public void RefreshUserOnline(){
		mIsOnline = mHomeActivity.IsOnline();
		if(mIsOnline){
			mTxtUserStealth.setText(getString(R.string.user_online));
		}else{
			mTxtUserStealth.setText(getString(R.string.user_offline));
		}
	}
	
	/**
	 * Writes a fixed "0.0MB" without measuring the directory. ClearUserCache does not update the
	 * label, so the label changes only when a caller runs this.
	 */
	public void RefreshUserCache(){
		cacheSize.setText("0.0MB");
	}
	
	/**
	 * On any exception the stack trace is printed and the label keeps its previous text.
	 */
	public void getUserCache(){
		try{
			String cache = null;
			if(hasSDCard()){
				cache = ClearCash.getCacheSize(getActivity().getExternalCacheDir());
			}else{
				cache = ClearCash.getCacheSize(getActivity().getCacheDir());
			}
			cacheSize.setText(cache);
			mLog.v(cache + "缓存大小 //" + hasSDCard());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the directory the same way as getUserCache, so the size shown and the files deleted
	 * come from the same place.
	 */
	public void ClearUserCache(){
		if(hasSDCard()){
			ClearCash.deleteFilesByDirectory(getActivity().getExternalCacheDir());
		}else{
			ClearCash.deleteFilesByDirectory(getActivity().getCacheDir());
		}
	}
	
	@Override
	public void onPause() {
		mLog.v("onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		mLog.v("onResume");
		super.onResume();
	}

	@Override
	public final void onStop() {
		super.onStop();
		mLog.v("onStop");
	}

	@Override
	public void onDestroyView() {
		mLog.v("onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		mLog.v("onDetach");
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		mLog.v("onAttach");
		super.onAttach(activity);
	}

	/**
	 * True only when external storage is in the MEDIA_MOUNTED state, which Android uses for a
	 * read-write mount.
	 */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
