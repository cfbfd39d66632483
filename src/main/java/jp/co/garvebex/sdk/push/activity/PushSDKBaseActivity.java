/*
 * Base activity for the push SDK screens. It finishes when the launching intent lacks a
 * "secret_key" extra, and it restores the saved SDK environment on every resume. It also manages
 * one cancelable progress dialog, and cancelling that dialog calls cancelTask. cancelTask and
 * reloadFragmentContent are empty hooks for subclasses.
 */
package jp.co.garvebex.sdk.push.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import jp.co.garvebex.sdk.push.PushSDKManager;

public class PushSDKBaseActivity extends FragmentActivity {
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// finish() does not return early, so the rest of this method and of a subclass's onCreate
		// still runs.
		if(!getIntent().getExtras().containsKey("secret_key")) {
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including a return from another activity.
		PushSDKManager.retoreSavedEnvinroment(PushSDKBaseActivity.this);
	}

	public void showProgressDialog(String message) {
		mProgressDialog = new ProgressDialog(PushSDKBaseActivity.this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(message);

		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling by the back key or by touch leads here.
				cancelTask();
			}
		});
		mProgressDialog.show();
	}

	public void dismissProgressDialog() {
		// Can be called when no dialog is shown. The reference is cleared only when a dialog was
		// showing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}


	@Override
	public void onBackPressed() {
		// Closes the dialog before the default back handling runs.
		dismissProgressDialog();
		super.onBackPressed();
	}

	public void cancelTask() {
	}

	public void reloadFragmentContent() {
	}
}
