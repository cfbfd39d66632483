/*
 * Restores a user's point account on this device from an ID and PIN that the user types in, then
 * re-verifies the account and returns to the start screen. A click with both fields filled opens a
 * confirmation dialog. Confirming sends the PIN in a background PUT to a URL built from the ID. On
 * success the returned credentials are written to ApplicationStateManager, a verification request
 * is sent, and the profile is pushed. The input fields and the managers fetched in onCreateView
 * are shared by every later step, so onCreateView must have run first.
 */
package com.ixvabex.android.reagepro.music.contents.userinfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointJsonBean;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRestoreFragment extends CustomizableFragment {

	/**
	 * Both fields are read again on the background thread and in onPostExecute, so the values
	 * saved on success are whatever the fields hold when the response arrives.
	 */
	private EditText _idInput;
	private EditText _pinInput;
	private ConfigurationManager _configurationManager;
	private MultipleLanguagesManager _multipleLanguagesManager;

	private TextView _idPinInputText;
	private Button _restoreButton;

	/**
	 * Colours come from configuration keys, with the given colour used when a key has no value.
	 */
	private int _subtextColor;
	private int _mainbackgroundColor;
	private int _titlesubkeyColor;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		// The alert builders and profile sender later use this manager without fetching it again.
		_multipleLanguagesManager = MultipleLanguagesManager
				.getInstance(getActivity());

		_configurationManager = ConfigurationManager.getInstance(getActivity());

		_subtextColor = _configurationManager.getColor(
				"default_contents_sub_text_color", Color.BLACK);

		_mainbackgroundColor = _configurationManager.getColor(
				"default_contents_base_background_color", Color.WHITE);

		// サブキーカラー
		_titlesubkeyColor = _configurationManager.getColor(
				"default_title_subkey_color", Color.CYAN);

		// レイアウト情報の読み込み
		int layout_id = R.layout.contents_user_restore;

		View layout = inflater.inflate(layout_id, container, false);

		// Backgroundの色指定
		LinearLayout backgrouond = (LinearLayout) layout
				.findViewById(R.id.background);
		backgrouond.setBackgroundColor(_mainbackgroundColor);

		// ロゴの設定
		ImageView logo = (ImageView) layout.findViewById(R.id.logo);
		// ロゴの設定
		BitmapDrawable imageDrawable = (BitmapDrawable) _configurationManager
				.loadDrawable(_configurationManager.getString("logo_image",
						null));

		// The logo is forced to a 280 by 140 dp box, a fixed 2:1 shape. For example, at density
		// 2.0 it becomes 560 by 280 pixels, whatever the source size.
		int w = (int) (70 * 4 * getResources().getDisplayMetrics().density);
		int h = (int) (35 * 4 * getResources().getDisplayMetrics().density);

		Bitmap bitmap = imageDrawable.getBitmap();
		// The final false turns off filtering, so scaling uses nearest-neighbour sampling.
		Bitmap bmpResized = Bitmap.createScaledBitmap(bitmap, w, h, false);
		logo.setImageBitmap(bmpResized);

		// 項目参照

		_idPinInputText = (TextView) layout.findViewById(R.id.id_pin_input_text);
		_idPinInputText.setText(_multipleLanguagesManager
				.getMessageResource("input_text"));
		_idPinInputText.setTextColor(_subtextColor);

		// A single drawable instance is set as the background of both input fields, so any later
		// change to it shows on both.
		GradientDrawable border = new GradientDrawable();
		border.mutate();
		border.setShape(GradientDrawable.RECTANGLE);

		// The corner radius is 5 dp converted to pixels, while the stroke width below is a raw
		// pixel count.
		border.setCornerRadius(5 * getResources().getDisplayMetrics().density);

		border.setColor(Color.parseColor("#ffffcc")); // データ入力位置色

		border.setStroke(1, Color.parseColor("#666666")); // データ入力囲まれ色

		_idInput = (EditText) layout.findViewById(R.id.id_input);
		_idInput.setHint(_multipleLanguagesManager
				.getMessageResource("id_input"));
		// setRawInputType brings up the phone keypad without changing how the entered text is
		// shown.
		_idInput.setRawInputType(InputType.TYPE_CLASS_PHONE); // キーボード種類変更
		_idInput.setBackgroundDrawable(border);

		_pinInput = (EditText) layout.findViewById(R.id.pin_input);
		_pinInput.setHint(_multipleLanguagesManager
				.getMessageResource("pin_input"));
		_pinInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
		_pinInput.setBackgroundDrawable(border);

		// 送信ボタン
		_restoreButton = (Button) layout.findViewById(R.id.restore_button);
		_restoreButton.setText(_multipleLanguagesManager
				.getMessageResource("restore_button"));
		_restoreButton.setTextColor(_titlesubkeyColor); // 決定ボタン特字色

		GradientDrawable restorebutton = new GradientDrawable();
		restorebutton.mutate();
		restorebutton.setShape(GradientDrawable.RECTANGLE);
		restorebutton.setCornerRadius(5
				* getResources().getDisplayMetrics().density);
		// The transparent fill with a 4-pixel stroke in the key colour draws the button as an
		// outline only.
		restorebutton.setColor(Color.TRANSPARENT); // 決定ボタン色は無色と設定

		restorebutton.setStroke(4, _titlesubkeyColor); // 決定ボタン囲まれる色

		_restoreButton.setBackgroundDrawable(restorebutton);
		_restoreButton.setOnClickListener(restoreButtononClickListener);

		// A right swipe asks the activity to pop back, and a left swipe is ignored.
		OnSwipeTouchListener swipeListener = new OnSwipeTouchListener(
				((BaseActivity) getActivity()).getApplicationContext(),
				Boolean.valueOf(true)) {
			public void onSwipeRight() {
				((BaseActivity) UserRestoreFragment.this.getActivity())
						.performSwipeRightPopBack();
			}

			public void onSwipeLeft() {
			}
		};

		layout.setOnTouchListener(swipeListener);
		
		setTitleOverwrite(false);

		return layout;
	}

	// 送信ボタンのアラート
	View.OnClickListener restoreButtononClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Nothing happens, and no message is shown, unless both fields are non-empty. A field
			// holding only spaces counts as filled.
			if (!_idInput.getText().toString().equals("")
					&& !_pinInput.getText().toString().equals("")) {

				setRestoreAlert();

			}

		}
	};

	private void setRestoreAlert() {

		final BaseActivity activity_base = (BaseActivity) getActivity();
		final AlertDialog.Builder restorebuilder = new AlertDialog.Builder(
				activity_base);
		restorebuilder.setMessage(_multipleLanguagesManager
				.getMessageResource("restore_message_alert"));
		restorebuilder.setCancelable(true);
		// The Yes handler fetches the state manager at click time, so it compares against the
		// credentials stored at that moment.
		restorebuilder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						final ApplicationStateManager _stateManager = ApplicationStateManager
								.getInstance(getActivity());
						// A restore is refused only when both the ID and the PIN match the stored
						// ones. If only one of them matches, the request is still sent.
						if (_idInput.getText().toString()
								.equals(_stateManager.getPointUserId())
								&& _pinInput.getText().toString()
										.equals(_stateManager.getPointPinCode())) {
							IdentityCheckErrorAlert();
						} else {
							userInformationRestore();
						}
						dialog.dismiss();

					}
				});
		restorebuilder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		restorebuilder.show();

	}

	private void userInformationRestore() {
		final ApplicationStateManager _stateManager = ApplicationStateManager
				.getInstance(getActivity());

		final PointAPIClient _pointAPIClient = new PointAPIClient(
				getActivity());
		final PointManager pointManager = PointManager.getInstance(getActivity());

		// The URL is built from the ID on the UI thread when execute is called. doInBackground
		// then receives it as params[0].
		new AsyncTask<String, Void, PointJsonBean>() {
			@Override
			protected PointJsonBean doInBackground(String... params) {
				try {

					// When the client clock check fails, the method builds a result with code
					// EA0000004 and makes no network call, so onPostExecute shows the date alert.
					if (!pointManager.isClientTimeCorrect()) {
						PointJsonBean json = new PointJsonBean();
						json.setResult(false);
						json.setCode("EA0000004");
						return json;
					}

					Map<String, String> map = new HashMap<String, String>();
					map.put("pin_code", _pinInput.getText().toString());
					// Only pin_code goes in the PUT body, because the ID is already part of the
					// URL.
					return _pointAPIClient.methodPut(params[0], map);

				} catch (ConnectException e) {
					PointJsonBean json = new PointJsonBean();
					json.setResult(false);
					json.setCode("EA0000001");
					return json;
				}
			}

			@Override
			protected void onPostExecute(PointJsonBean result) {
				// A null result gets the same restore alert as other failures.
				if (result == null) {
					RestoreErrorAlert();
					Log.e("==============",
							"ユーザーID入力チェックエラー");
				} else {
					if (result.isSuccess()) {
						// The ID and PIN are saved before UserCheckAPI runs. This order is
						// required because UserCheckAPI and newCityReport read them back from the
						// state manager. The unsent count is reset to zero and the last-sent date
						// is set to today.
						_stateManager.savePointUserId(_idInput.getText()
								.toString());
						_stateManager.savePointPinCode(_pinInput.getText()
								.toString());
						_stateManager.savePointUuid(result.getUuid());
						_stateManager.savePointAccessToken(result
								.getAccessToken());
						_stateManager.savePointPoint(result.getPoint());
						_stateManager.savePointUnsentCount(0);
						_stateManager.savePointLastSentDateAllToday();
						
						UserCheckAPI();
						
						Log.e("==============success", result.getUuid() + ":"
								+ result.getPoint() + ":"
								+ result.getAttribute1() + ":"
								+ result.getAttribute2() + ":"
								+ result.getAttribute3() + ":"
								+ result.getAttribute4());

					} else {
						// Only two codes get their own handling: EA0000001 shows the restore alert
						// and EA0000004 shows the date alert. Every other code falls back to the
						// restore alert.
						if ("EA0000001".equals(result.getCode())) {
							RestoreErrorAlert();
							Log.e("=================",
									"ネットワークエラー"); // ネットワークエラー
						} else if ("EA0000004".equals(result.getCode())) {
							DateCheckErrorAlert();
							Log.e("=================",
									"日付チェックエラー"); // 日付チェックエラー
						} else {
							RestoreErrorAlert();
							Log.e("==============",
									result.getCode() + "入力チェックエラー"); // その他のエラー
						}
					}
				}
			}

		}
				.execute(_pointAPIClient
						.getUserTerminalChangeURL(_idInput.getText().toString()));
	}

	// ユーザID入力ネットワークチェックエラーのアラート
	private void RestoreErrorAlert() {
		// Each of the three alert methods shows one message from the language manager with a
		// single OK button that only dismisses it. None of them changes state.
		final BaseActivity activity_base = (BaseActivity) getActivity();
		final AlertDialog.Builder restoreerrorbuilder = new AlertDialog.Builder(
				activity_base);
		restoreerrorbuilder.setMessage(_multipleLanguagesManager
				.getMessageResource("restore_error"));
		restoreerrorbuilder.setCancelable(true);
		restoreerrorbuilder.setPositiveButton(
				_multipleLanguagesManager.getMessageResource("terms_diaog_ok"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();

					}
				});
		restoreerrorbuilder.show();

	}

	// 日付チェックエラーのアラート
	private void DateCheckErrorAlert() {
		final BaseActivity activity_base = (BaseActivity) getActivity();
		final AlertDialog.Builder datecheckbuilder = new AlertDialog.Builder(
				activity_base);
		datecheckbuilder.setMessage(_multipleLanguagesManager
				.getMessageResource("date_check_error"));
		datecheckbuilder.setCancelable(true);
		datecheckbuilder.setPositiveButton(
				_multipleLanguagesManager.getMessageResource("terms_diaog_ok"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();

					}
				});
		datecheckbuilder.show();

	}
	
	// 入力ユーザID入力源アカウントエラーのアラート
	private void IdentityCheckErrorAlert() {
		// This dialog is used when the entered ID and PIN both equal the stored ones.
		final BaseActivity activity_base = (BaseActivity) getActivity();
		final AlertDialog.Builder identitybuilder = new AlertDialog.Builder(
				activity_base);
		identitybuilder.setMessage(_multipleLanguagesManager
				.getMessageResource("identity_check_error"));
		identitybuilder.setCancelable(true);
		identitybuilder.setPositiveButton(
				_multipleLanguagesManager.getMessageResource("terms_diaog_ok"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();

					}
				});
		identitybuilder.show();

	}

	/**
	 * Replaces the fragment in the content container and records the transaction under the
	 * back-stack name "select". The four animations cover enter, exit, pop-enter and pop-exit in
	 * that order.
	 */
	public void changeFragment(final Fragment contentsFragment) {
		// 画面専移

		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();

		transaction.addToBackStack("select");
		transaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_left_enter,
				R.anim.fragment_slide_right_exit);

		transaction.replace(android.support.design.R.id.content,
				contentsFragment);

		transaction.commit();

	}
	
	//都市情報確認API(CityDeliveryCheck）
	private void UserCheckAPI() {
		// Calls the verification URL with the stored user and product IDs attached. Results are
		// handled in postExecute, where the other three callbacks are empty.
		final ConfigurationManager _configurationmanager = ConfigurationManager
				.getInstance(getActivity());
		final ApplicationStateManager _stateManager = ApplicationStateManager
				.getInstance(getActivity());

		CityDeliveryCheckAPI _cityDeliveryCheckAPI = new CityDeliveryCheckAPI(
				new CityDeliveryCheckAPI.AsyncCallback() {

					public void preExecute() {
					}

					public void postExecute(JSONObject result) {
						if (result == null) {
							Log.e("result", "null");
							showNetworkAlert(_multipleLanguagesManager
									.getMessageResource("network_error"));
						} else {
							try {
								Log.e("code", result.getString("code"));
								Log.e("result", result.getString("result"));
								// Both result and code are compared as strings. If result is
								// "true" but code is not "0", no dialog appears and no navigation
								// happens.
								if (result.getString("result").equals("true")) {
									if (result.getString("code").equals("0")) {
										Log.e("Success", "code");

										// The user is marked as registered before the profile is
										// sent and before the back stack is cleared.
										_stateManager.saveUserRegist(true);

										pushProfileSent(result); // 都市情報回答越渡す
										
										Backhome();

									}
								} else if (result.getString("result").equals(
										"false")) {
									// Code E20050500 fills the stored user ID and PIN into the
									// format message, and its dialog leads to new-account
									// registration. Any other "false" code shows the network
									// alert.
									if (result.getString("code").equals(
											"E20050500")) {
										newCityReport(String
												.format(_multipleLanguagesManager
														.getMessageResource("alert_message_no_city_report"),
														_stateManager
																.getPointUserId(),
														_stateManager
																.getPointPinCode()));
									} else {
										showNetworkAlert(_multipleLanguagesManager
												.getMessageResource("network_error"));
									}
								}
							} catch (JSONException e) {
								showNetworkAlert(_multipleLanguagesManager
										.getMessageResource("network_error"));
								e.printStackTrace();
							}
						}
					}

					public void progressUpdate(int progress) {
					}

					public void cancel() {
					}
				});

		// THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
		// waiting in the default serial queue.
		_cityDeliveryCheckAPI
				.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						addParameter(_configurationmanager.getString(
								"verification_api_url", "")));
	}
	
	/**
	 * Appends user_id and product_id to the given URL. product_id is the last segment of
	 * default_point_api_url after splitting on "/", so "base/items/p12" yields "p12", and split
	 * with limit 0 drops a trailing empty part. The joiner is "?" if the URL has none yet,
	 * otherwise "&".
	 */
	private String addParameter(final String url) {
		String ret = url;
		final ApplicationStateManager _stateManager = ApplicationStateManager
				.getInstance(getActivity());

		String product_id = "";

		if (_configurationManager.getString("default_point_api_url", null) != null) {

			String[] parts = _configurationManager.getString(
					"default_point_api_url", null).split("/", 0);
			product_id = parts[parts.length - 1];

		}

		String user_id = _stateManager.getPointUserId();

		// When no user ID is stored, the URL is returned unchanged.
		if (product_id != null && user_id != null) {
			if (url.indexOf("?") == -1) {
				ret += ("?user_id=" + user_id + "&product_id=" + product_id);
			} else {
				ret += ("&user_id=" + user_id + "&product_id=" + product_id);
			}
		}
		return ret;
	}

	/**
	 * Choosing OK and cancelling the dialog both finish the whole activity, not just this
	 * fragment.
	 */
	private void showNetworkAlert(final String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						getActivity().finish();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				dialog.dismiss();
				getActivity().finish();
			}
		});
		builder.create().show();
	}
	
	//都市情報確認APIのユーザ情報違いアラート
	private void newCityReport(final String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						BaseActivity activity = (BaseActivity) getActivity();
						NewAccountRegistFragment contentsFragment = new NewAccountRegistFragment();
						Bundle args = new Bundle();
						args.putAll(UserRestoreFragment.this.getArguments());
						contentsFragment.setArguments(args);
						activity.setExitOnBack(false);
						changeFragment(contentsFragment);
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				dialog.dismiss();
				getFragmentManager().popBackStack();
			}
		});
		builder.create().show();
	}
	
	//成功後ホーム画面へ遷移
	private void Backhome(){
		// Pops everything up to and including the first back-stack entry, which returns to the
		// screen beneath it. At least one entry must exist, or getBackStackEntryAt(0) throws.
		FragmentManager manager = getFragmentManager();
	    manager.popBackStack(manager.getBackStackEntryAt(0).getId(),
	                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	/**
	 * Builds an array of name/value objects for language, address and age, in that order, and
	 * sends it through saveQuestionnaire. An empty address or age is sent as "-".
	 */
	private void pushProfileSent(JSONObject result){
		// resultからプロフィールデータ取得
		/* プロフィールデータ内容
		 * ・都市名
		 * ・年齢
		 * ・言語
		 * */
		JSONObject language = new JSONObject();
		JSONObject address = new JSONObject(); // 都市名
			
		JSONObject ageData = new JSONObject(); // 年齢
		
		JSONArray cust_datas = new JSONArray(); // json array
		
		try {
			language.put("name", "language");
			language.put("value", _multipleLanguagesManager.getLanguagesSuffix());
			cust_datas.put(language);

			address.put("name", "address");
			if(result.optString("address") != null && !TextUtils.isEmpty(result.getString("address"))){
				address.put("value", result.getString("address"));
			}else{
				address.put("value", "-");
			}
			cust_datas.put(address);

			ageData.put("name", "age");
			if(result.optString("age") != null && !TextUtils.isEmpty(result.getString("age"))){
				ageData.put("value", result.getString("age"));
			}else{
				ageData.put("value", "-");
			}

			cust_datas.put(ageData);

			// プロフィール回答データ転送
			Log.e("プロフィール_アップデート", cust_datas.toString());
			// Only the success listener records anything. A failure is logged and no send date is
			// stored.
			PushSDKManager.saveQuestionnaire(cust_datas,
					new Response.Listener<SdkResponseDto>() {
						@Override
						public void onResponse(SdkResponseDto response) {
							//通信成功
							Log.d("pushカテゴリ配信", "通信成功");
							final ApplicationStateManager _stateManager = ApplicationStateManager
									.getInstance(getActivity());
							
							// The date uses Tokyo time. Time.month is zero-based, hence the +1.
							// Year, month and day are joined as decimal strings without padding
							// and then parsed as one integer.
							Time calTime = new Time("Asia/Tokyo");
							calTime.setToNow();
							
							int today = Integer.parseInt ((String.valueOf(calTime.year) +
									String.valueOf(calTime.month + 1) +
									String.valueOf(calTime.monthDay)));
							
							//pushプロファイル送信日保存
							_stateManager.sendProfileLastSentDay(today);
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							//通信失敗
							Log.e("pushカテゴリ配信", "通信失敗--" + error);
						}
					});
			
		} catch (JSONException e) {
			// If building the JSON fails, only a stack trace is printed. The profile is not sent
			// and no dialog appears.
			e.printStackTrace();
		}
	}
}
