/*
 * Shows SDK notices in one fragment slot, switching between a list fragment and a detail fragment.
 * A "push_data" extra in the starting or new intent opens the detail view for that
 * NoticeResponseDto; otherwise the list is shown. mIsMessageListOn records which view is showing,
 * so back from the detail returns to the list and back from the list finishes. finish() also scans
 * the running tasks and sets a restart flag when none has a base activity from this package. It
 * then applies an exit animation chosen by the static directionMode. The static mActivity lets
 * finishActivity close the latest instance from anywhere.
 */
package jp.co.garvebex.sdk.push.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.R;
import jp.co.garvebex.sdk.push.fragment.SdkMessageDetailFragment;
import jp.co.garvebex.sdk.push.fragment.SdkMessageListFragment;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.model.header.HeaderDto;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.PresentDirectionMode;
import jp.co.garvebex.sdk.push.views.HeaderView;

public class PushSDKNoticeList extends PushSDKBaseActivity implements SdkMessageListFragment.OnFragmentSdkNoticeListener {
	private static final String TAG = "MessageList";
	protected static HeaderDto headerDto;
	/**
	 * Decides what back does and whether onNewIntent updates the existing detail fragment in
	 * place.
	 */
	private boolean mIsMessageListOn = true;
	public HeaderView headerView;
	boolean isFromCLEARTASK = false;

	/**
	 * Set outside this class and read only in finish().
	 */
	public static PresentDirectionMode directionMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_push_sdknotice_list);

		ViewGroup headerViewGr = (ViewGroup) findViewById(R.id.gr_header);

		// Keeps the most recently created instance for finishActivity.
		mActivity=this;

		// The stored header flag is copied to the manager before setTitle runs.
		boolean isHeaderChange = CustomSharedPreferences.getPreferences(
				"FLAG_IS_CHANGE_HEADER", false);
		if (isHeaderChange) {
			PushSDKManager.setFlagHeaderChange(true);
		} else {
			PushSDKManager.setFlagHeaderChange(false);
		}
		PushSDKManager.setTitle();
		// A header is built only when the layout contains gr_header; setHeader checks for null for
		// this reason.
		if (headerViewGr != null) {
			headerView = new HeaderView(PushSDKNoticeList.this);
			headerViewGr.addView(headerView);

			// The first listener acts as back. The second opens the current detail fragment's link
			// in a browser.
			headerView.setOnClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openBrowser(messageDetailFrament.getLinkUrl());
				}
			});

		}

		Bundle bundle=getIntent().getExtras();
		// A "push_data" extra selects the detail view; anything else, including no extras, shows
		// the list.
		if(bundle!=null && bundle.containsKey("push_data")) {
			showMessageDetail((NoticeResponseDto) bundle.get("push_data"));
		} else {
			showMessageListFrament();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle=intent.getExtras();
		if(bundle!=null && bundle.containsKey("push_data")) {
			NoticeResponseDto noticeResDto= (NoticeResponseDto) bundle.get("push_data");
			// When the detail view is already on screen, the existing fragment is updated instead
			// of being replaced by a new transaction.
			if(!mIsMessageListOn && messageDetailFrament != null) {
				messageDetailFrament.updateNoticeDto(noticeResDto);
			} else {
				showMessageDetail(noticeResDto);
			}
		} else {
			showMessageListFrament();
		}
	}

	/**
	 * Set by showMessageDetailFrament and not cleared when the list is shown again.
	 */
	private SdkMessageDetailFragment messageDetailFrament;

	private void showMessageListFrament() {
		setHeader(0);
		setTitle(getString(R.string.sdk_message_title_text));
		mIsMessageListOn = true;
		Fragment fragment = new SdkMessageListFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.layout_fragment, fragment);
		transaction.commit();
		// Hides the header's right button whenever the list is shown.
		hideUrlMenuItem();
	}

	/**
	 * Only this transition uses custom animations: a fade in for the detail view and a slide out
	 * to the right for the view it replaces.
	 */
	protected void showMessageDetailFrament(NoticeResponseDto noticeDetail) {
		setHeader(1);
		setTitle(getString(R.string.sdk_message_detail_title_text));

		mIsMessageListOn = false;
		messageDetailFrament = SdkMessageDetailFragment.newInstance(noticeDetail);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, R.anim.slide_out_right);
		transaction.replace(R.id.layout_fragment, messageDetailFrament);
		transaction.commit();
	}

	public void showUrlMenuItem() {
		View view = findViewById(R.id.btn_header_right);
		if (view != null) {
			// INVISIBLE rather than GONE keeps the button's space in the header layout.
			view.setVisibility(View.VISIBLE);
		}
	}

	public void hideUrlMenuItem() {
		View view = findViewById(R.id.btn_header_right);
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void showProgressBar() {
		showProgressDialog(getString(R.string.sdk_acquiring_log_progress_dialog_message));
	}

	@Override
	public void hideProgressBar() {
		dismissProgressDialog();
	}

	@Override
	public void setHeader(int index) {
		if (headerView != null) {
			headerView.setHeader_id(index);
		}
	}

	/**
	 * Empty, so the setTitle(String) calls in the show methods change nothing.
	 */
	@Override
	public void setTitle(String tite) {

	}

	@Override
	public void showMessageDetail(NoticeResponseDto noticeDetail) {
		mIsMessageListOn = false;
		showMessageDetailFrament(noticeDetail);
	}

	@Override
	public void showMessageList() {
		mIsMessageListOn = true;
		showMessageListFrament();
	}

	@Override
	public void onBackPressed() {
		// From the list, back finishes; from the detail, it returns to the list.
		if(mIsMessageListOn) {
			finish();
		} else{
			showMessageList();
		}
	}

	public void openBrowser(String link) {
		// Any failure, such as a bad link or no app to handle it, is swallowed and nothing opens.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			// NEW_TASK makes the browser start in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Set to true only when the task list is non-empty and no task's base activity class name
		// contains this package name. An exception during the scan leaves it false.
		boolean isHasNoApp = false;
		try {
			ActivityManager mActivityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> rtis = mActivityManager.getRunningTasks(Integer.MAX_VALUE);
			if (rtis != null && rtis.size() != 0) {
				boolean isHasApp = false;
				for (ActivityManager.RunningTaskInfo rti : rtis) {
					String className = rti.baseActivity.getClassName();
					if (className.contains(getPackageName())) {
						isHasApp = true;
					}
				}
				if (!isHasApp)
					isHasNoApp = true;
			}
		} catch (Exception e1) {
		}

		// Stores FLAG_RESTART_APP when no task of this app was found.
		if (isHasNoApp) {
			CustomSharedPreferences.setPreferences("FLAG_RESTART_APP", true);
			String mPackageName = getPackageName();
			@SuppressWarnings("unused")
			Intent mIntent = getPackageManager().getLaunchIntentForPackage(mPackageName);

		}
		// overridePendingTransition takes effect when called right after finish().
		super.finish();
		try {
			// When directionMode is null, the switch throws NullPointerException, which is caught,
			// so no custom transition is applied.
			switch (directionMode) {
			case PresentDirectionMode_Bottom:
				overridePendingTransition(R.anim.slide_in_top_to_bottom,
						R.anim.slide_out_top_to_bottom);
				break;
			case PresentDirectionMode_Left:
				overridePendingTransition(R.anim.slide_to_left_in,
						R.anim.slide_to_left_out);
				break;
			case PresentDirectionMode_Right:
				overridePendingTransition(R.anim.slide_from_right_in,
						R.anim.slide_from_right_out);
				break;
			case PresentDirectionMode_Top:
				overridePendingTransition(R.anim.slide_in_up_fast,
						R.anim.slide_out_up_fast);
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing when no instance has been stored, and ignores any exception from finish().
	 */
	public static void finishActivity() {
		if(mActivity != null) {
			try {
				mActivity.finish();
			} catch (Exception e) {
			}
		}
	}

	public static Activity mActivity=null;
	/**
	 * Returns true when any running process name equals packageName exactly. Returns false when
	 * the process list is null.
	 */
	public static boolean isAppRunning(final Context context, final String packageName) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		if (procInfos != null)
		{
			for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
				if (processInfo.processName.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}
}
