/*
 * Push settings screen built from the push_setting XML. Stored values for push, location sending
 * and maximum saved messages are loaded into the preferences, and the user ID preference takes its
 * title from the stored uuid. Each change is written back to CustomSharedPreferences and then sent
 * with PushSDKManager.updateSetting, with this activity as the response handler. A non-cancelable
 * progress dialog stays up until a response callback dismisses it, and errors also show an alert.
 * Turning location on without GPS permission first asks for it with request code 101, and the
 * change is replayed once the permission is granted.
 */
package jp.co.garvebex.sdk.push.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.PushSdkResponseHandler;
import jp.co.garvebex.sdk.push.R;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.service.PushSDKLocationService;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

public class PushSDKPrefernceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, PushSdkResponseHandler<SdkResponseDto> {
	/**
	 * Bound in initPref. initListener uses them, so it must run after initPref.
	 */
	private CheckBoxPreference cPush, cLocation;
	private ListPreference cNoMessage;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish() does not stop onCreate, so the preferences are still loaded.
		if(!getIntent().getExtras().containsKey("secret_key")) {
			finish();
		}
		addPreferencesFromResource(R.xml.push_setting);
		initPref();
		initListener();
	}

	private void initPref() {
		CustomSharedPreferences.init(this);
		// Read and then set to false at once, so it is true only on the first opening.
		boolean first_open_setting=CustomSharedPreferences.getPreferences("first_open_setting", true);
		CustomSharedPreferences.setPreferences("first_open_setting", false);
		boolean enablePushPref = CustomSharedPreferences.getPreferences("enable_push_pref", true);
		CustomSharedPreferences.getPreferences("enable_cache_message_pref", true);
		boolean enablePushLocation = CustomSharedPreferences.getPreferences("enable_push_location_pref", true);
		cPush = (CheckBoxPreference) findPreference(getString(R.string.pref_key_push));
		cLocation = (CheckBoxPreference) findPreference(getString(R.string.pref_key_send_location_info));
		cNoMessage = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_key_num_of_messages));
		cPush.setChecked(enablePushPref);
		cLocation.setChecked(enablePushLocation);
		cNoMessage.setValue(String.valueOf(CustomSharedPreferences.getPreferences("max_saved_message_pref", 50)));
		Preference pref= getPreferenceScreen().findPreference(getString(R.string.pref_key_user_id));
		pref.setTitle(CustomSharedPreferences.getPreferences("uuid_pref",""));
		cNoMessage.setSummary(""+ CustomSharedPreferences.getPreferences("max_saved_message_pref", 0));
		// When offline, all three preferences are disabled and the error alert is shown.
		if(!PushSDKManager.isNetworkOnline(PushSDKPrefernceActivity.this)) {
			cPush.setEnabled(false);
			cLocation.setEnabled(false);
			cNoMessage.setEnabled(false);
			onResponseError(404,"");
		}
		// On the first opening, a failed GPS check turns location off, saves that, and sends the
		// setting without a progress dialog.
		if(first_open_setting && !PushSDKLibs.checkGPSSetting(PushSDKPrefernceActivity.this)) {
			cLocation.setChecked(false);
			CustomSharedPreferences.setPreferences("enable_push_location_pref", false);
			PushSDKManager.updateSetting(PushSDKPrefernceActivity.this, this);
		}
	}



	private void initListener() {
		cPush.setOnPreferenceChangeListener(this);
		cLocation.setOnPreferenceChangeListener(this);
		cNoMessage.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// The keys are checked in turn, and every change reaches the update at the end unless the
		// location branch returns early.
		if(preference.getKey().equals(getString(R.string.pref_key_push))) {
			// newValue is parsed through its string form; anything other than "true", ignoring
			// case, is false.
			CustomSharedPreferences.setPreferences("enable_push_pref", Boolean.valueOf(newValue.toString()));
			if(Boolean.valueOf(newValue.toString())) {
				// Only switching push on calls initPushSDK; switching it off just saves the flag.
				PushSDKManager.initPushSDK(PushSDKPrefernceActivity.this, this);
			}
		}

		if(preference.getKey().equals(getString(R.string.pref_key_send_location_info))) {
			if(Boolean.valueOf(newValue.toString())) {
				// Returning false leaves the checkbox unchanged, saves nothing and sends no
				// update; onRequestPermissionsResult resumes the change.
				if(PushSDKLibs.isNotHaveGpsPermission(PushSDKPrefernceActivity.this)) {
					PushSDKLibs.requestGpsPermissionForApp(PushSDKPrefernceActivity.this);
					return false;
				}
				startService(new Intent(this,PushSDKLocationService.class));
			} else {
				PushSDKManager.pausePushSDK(PushSDKPrefernceActivity.this);
			}
			// Saved only after the location service has been started or the SDK paused.
			CustomSharedPreferences.setPreferences("enable_push_location_pref", Boolean.valueOf(newValue.toString()));
		}
		if(preference.getKey().equals(getString(R.string.pref_key_num_of_messages))) {
			// The value must be a decimal integer string, or Integer.valueOf throws
			// NumberFormatException.
			CustomSharedPreferences.setPreferences("max_saved_message_pref",Integer.valueOf(newValue.toString()));
			preference.setSummary(String.valueOf(newValue));
		}
		// Non-cancelable, so it stays until onResponseSuccess or onResponseError dismisses it.
		showProgressDialog(getString(R.string.sdk_acquiring_log_progress_dialog_message));
		PushSDKManager.updateSetting(PushSDKPrefernceActivity.this, this);
		return true;
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only request code 101 is handled here; any other code goes to the superclass.
		if (requestCode == 101) {
			PushSDKLog.d("PushSDKManager", "perfercence screen onRequestPermissionsResult ");
			// An empty result array is ignored. Permission counts as granted only if every entry
			// is granted.
			if(grantResults.length >0) {
				boolean permissionGranted = true;
				for(int i=0; i < grantResults.length; i ++) {
					if(grantResults[i] != PackageManager.PERMISSION_GRANTED) permissionGranted = false;
				}
				if(permissionGranted) { // User allow permission
					// Calling onPreferenceChange directly does not tick the box, so setChecked
					// comes first. The replay then starts the service, saves the flag and sends
					// the update.
					cLocation.setChecked(true);
					onPreferenceChange(cLocation, true);
					PushSDKLog.d("PushSDKManager", "onRequestPermissionsResult have gps permission start location service");
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void showProgressDialog(String message) {
		mProgressDialog = new ProgressDialog(PushSDKPrefernceActivity.this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(message);
		// The back key and outside touches cannot cancel it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelTask();
			}
		});
		mProgressDialog.show();
	}

	public void cancelTask() {
	}

	public void dismissProgressDialog() {
		// Can be called when no dialog exists, as happens in the offline path of initPref.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}


	@Override
	public void onResponseSuccess(SdkResponseDto sdkResponseDto) {
		dismissProgressDialog();
	}

	@Override
	public void onResponseError(int errCode, String message) {
		// errCode and message are not used: every error shows the same fixed text.
		dismissProgressDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(PushSDKPrefernceActivity.this);
		builder.setTitle(getString(R.string.push_sdk_title_dialog_error));
		builder.setMessage(getString(R.string.push_sdk_body_dialog_update_setting_error)).setCancelable(false).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
}
