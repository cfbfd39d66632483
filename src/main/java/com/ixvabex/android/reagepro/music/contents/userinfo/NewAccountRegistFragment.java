/*
 * Registration form screen: it fetches a form definition from a configured URL, builds one text
 * field and two dropdowns from it, checks the fields marked required and sends the registration
 * request with the entered values in its query string. When registration succeeds it clears the
 * fragment back stack, calls a verification API with the same parameters and forwards language,
 * address and age to the push SDK. The form-definition callback fills the parameter keys and value
 * arrays that addParameter later reads, so a submission only carries proper keys once that
 * callback has run. The spinner listeners, the adapter and the clear buttons all share the
 * selection counters and the isSelect flags.
 */
package com.ixvabex.android.reagepro.music.contents.userinfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAccountRegistFragment extends CustomizableFragment {

	private ApplicationStateManager _applicationStateManager;
	private MultipleLanguagesManager _multipleLanguagesManager;
	private ConfigurationManager _configurationManager;
	private ProgressDialog m_ProgressDialog = null;

	private EditText _nameInput;
	private ImageView _need1;
	private ImageView _need2;
	private ImageView _need3;

	/**
	 * Parameter names taken from the form definition; addParameter uses them as query keys for the
	 * text field and the two dropdowns.
	 */
	private String _key1;
	private String _key2;
	private String _key3;
	private String _value1;
	private String _value2;
	private String _value3;
	/**
	 * Submitted values for each dropdown, index-aligned with the display names in
	 * _valueNameList1/_valueNameList2 built in the same loop.
	 */
	private String[] _valueList1;
	private String[] _valueList2;
	private String[] _valueNameList1;
	private String[] _valueNameList2;
	private String _spinnerSelected1;
	private String _spinnerSelected2;
	/**
	 * Selected item id of each spinner; ArrayAdapter ids equal positions, so this indexes straight
	 * into _valueList1/_valueList2.
	 */
	private int _spinnerSelecterdId1;
	private int _spinnerSelecterdId2;
	private Spinner spinner1;
	private Spinner spinner2;
	private View view;

	private int _subtextColor;
	private int _mainbackgroundColor;
	private int _titlesubkeyColor;
	private int _maintextColor;

	/**
	 * Set by the adapter's getView the first time it draws the collapsed spinner with the hint
	 * instead of an item; the submit check rejects a required dropdown while its flag is still
	 * false.
	 */
	private Boolean isSelect1 = false;
	private Boolean isSelect2 = false;

	/**
	 * Filled from each definition entry's "required" string; Boolean.valueOf is true only for
	 * "true" in any case, so a missing or odd value leaves the field optional.
	 */
	private Boolean required1 = false;
	private Boolean required2 = false;
	private Boolean required3 = false;

	/**
	 * Counts onItemSelected callbacks per spinner. The first callback is the automatic selection
	 * made when the adapter is set and is ignored, so a count of 1 means the user has not picked
	 * anything yet.
	 */
	private int _spinnerCount1 = 0;
	private int _spinnerCount2 = 0;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		_applicationStateManager = ApplicationStateManager.getInstance(getActivity());
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		_configurationManager = ConfigurationManager.getInstance(getActivity());

		_subtextColor = _configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
		_mainbackgroundColor = _configurationManager.getColor("default_contents_base_background_color", Color.WHITE);
		_titlesubkeyColor = _configurationManager.getColor("default_title_subkey_color", Color.CYAN);
		_maintextColor = _configurationManager.getColor("default_contents_main_text_color", Color.BLACK);

		// Key listener is cleared and the view made focusable so the back-key handler installed in
		// onPause can later receive events on this view.
		view = inflater.inflate(R.layout.contents_user_regist, container, false);
		LinearLayout _inputForm = (LinearLayout) view.findViewById(R.id.input_form);

		_inputForm.setBackgroundColor(_mainbackgroundColor);

		view.setOnKeyListener(null);

		view.setFocusableInTouchMode(true);

		ImageView _logo = (ImageView) view.findViewById(R.id.logo);
		BitmapDrawable iconDrawable = (BitmapDrawable) _configurationManager.loadDrawable(_configurationManager.getString("logo_image", null));
		// Logo is scaled to 280×140 dp converted to pixels; at density 2.0 that is 560×280 px,
		// whatever the source bitmap's size.
		int w = (int) (this.getResources().getDisplayMetrics().density * 280);
		int h = (int) (this.getResources().getDisplayMetrics().density * 140);
		Bitmap iconImgBitmap = Bitmap.createScaledBitmap(iconDrawable.getBitmap(), w, h, false);
		_logo.setImageBitmap(iconImgBitmap);

		TextView _explanatoryText = (TextView) view.findViewById(R.id.explanation);
		_explanatoryText.setTextColor(_subtextColor);
		_explanatoryText.setText(_configurationManager.getString("explanatory_text", ""));

		GradientDrawable shape = new GradientDrawable();
		shape.mutate(); // 他のObjectに影響を与えない為に。
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setCornerRadius(5 * this.getResources().getDisplayMetrics().density);
		shape.setColor(Color.parseColor("#ffffff"));
		shape.setStroke(1, Color.parseColor("#666666"));

		_nameInput = (EditText) view.findViewById(R.id.first_input);
		_nameInput.setTextColor(_maintextColor);
		// The same shape instance serves as the background of the text field and both spinners;
		// input_master swaps in a tinted shape for the required ones.
		_nameInput.setBackgroundDrawable(shape);

		spinner1 = (Spinner) view.findViewById(R.id.second_input);
		spinner1.setBackgroundDrawable(shape);
		spinner1.setOnItemSelectedListener(spinner1OnItemSelectedListener);
		spinner2 = (Spinner) view.findViewById(R.id.third_input);
		spinner2.setBackgroundDrawable(shape);
		spinner2.setOnItemSelectedListener(spinner2OnItemSelectedListener);

		_need1 = (ImageView) view.findViewById(R.id.need1);
		_need1.setColorFilter(_maintextColor);
		// Clear buttons: each resets its own field. The dropdown versions also reset the selection
		// count and hint flag, so the field looks unpicked again to the submit check.
		_need1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_nameInput.setText("");
			}
		});

		_need2 = (ImageView) view.findViewById(R.id.need2);
		_need2.setColorFilter(_maintextColor);
		_need2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSelect1 = false;
				_spinnerSelected1 = null;
				spinner1.setSelection(0);
				_spinnerCount1 = 0;
			}
		});

		_need3 = (ImageView) view.findViewById(R.id.need3);
		_need3.setColorFilter(_maintextColor);
		_need3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSelect2 = false;
				_spinnerSelected2 = null;
				spinner2.setSelection(0);
				_spinnerCount2 = 0;
			}
		});

		// Starts the asynchronous form-definition request; labels, keys and dropdown contents
		// appear only when its callback runs.
		input_master();

		Button _registButton = (Button) view.findViewById(R.id.regist_button);
		_registButton.setText(_multipleLanguagesManager.getMessageResource("regist_button"));
		_registButton.setTextColor(_titlesubkeyColor);

		GradientDrawable buttonshape = new GradientDrawable();
		buttonshape.mutate(); // 他のObjectに影響を与えない為に。
		buttonshape.setShape(GradientDrawable.RECTANGLE);
		buttonshape.setCornerRadius(5 * this.getResources().getDisplayMetrics().density);
		buttonshape.setColor(Color.TRANSPARENT);
		buttonshape.setStroke(4, _titlesubkeyColor);
		_registButton.setBackgroundDrawable(buttonshape);

		_registButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are checked in order and the first failure shows a toast; a dropdown
				// fails if its hint is still showing, nothing was captured, or only the automatic
				// initial selection has occurred (count 1).
				if(required1 && (_nameInput.getText().toString().equals("") || _nameInput.getText().toString() == null)){
					showLoadError(_multipleLanguagesManager.getMessageResource("input_error"));
				}else if(required2 && (isSelect1 == false || _spinnerSelected1 == null || _spinnerCount1 == 1)){
					showLoadError(_multipleLanguagesManager.getMessageResource("input_error"));
				}else if(required3 && (isSelect2 == false || _spinnerSelected2 == null || _spinnerCount2 == 1)){
					showLoadError(_multipleLanguagesManager.getMessageResource("input_error"));
				}else{
					// Registration is sent only when every required field passes.
					NewCityDeliveryAPI();
				}
			}
		});

		// フリック判定を渡す
		view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext(), true) {

			@Override
			public void onSwipeRight() {
				// 右へスワイプしたら前の画面に戻る
				((BaseActivity) getActivity()).performSwipeRightPopBack();
			}

			@Override
			public void onSwipeLeft() {
				// 左へスワイプしたときの挙動なしとする
			}
		});


		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Removes the back-key blocker so the back key acts normally while the screen is active.
		view.setOnKeyListener(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		// While paused, a BACK key release on this focused view is consumed, so it is not handled
		// further.
		view.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					return true;
				}
				return false;
			}
		});
		view.setFocusableInTouchMode(true);
	}

	/**
	 * The value is captured only from the second callback on, so the spinner's automatic initial
	 * selection of item 0 never counts as a choice.
	 */
	AdapterView.OnItemSelectedListener spinner1OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			if (_spinnerCount1 != 0) {
				_spinnerSelected1 = (String) spinner1.getSelectedItem();
				_spinnerSelecterdId1 = (int) spinner1.getSelectedItemId();
			}
			_spinnerCount1++;
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {

		}
	};

	AdapterView.OnItemSelectedListener spinner2OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			if (_spinnerCount2 != 0) {
				_spinnerSelected2 = (String) spinner2.getSelectedItem();
				_spinnerSelecterdId2 = (int) spinner2.getSelectedItemId();
			}
			_spinnerCount2++;
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {

		}
	};


	/**
	 * Wraps the list in the custom adapter so disabled entries, the hint and text colour apply;
	 * select holds item indices as strings.
	 */
	private void setSpinner(final Spinner spinner, final String[] list, final String hint, ArrayList select) {
		final ArrayAdapter adapter = new TextColoerArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, list, hint, select, spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * Sends the registration request with form values appended by addParameter and shows a
	 * progress dialog until it answers.
	 */
	private void NewCityDeliveryAPI() {
		final String url = _configurationManager.getString("registration_api_url", "");

		NewCityDeliveryAPI _AsynctaskCityDeliveryAPI = new NewCityDeliveryAPI(new NewCityDeliveryAPI.AsynctaskCallback() {
			// レスポンスが返ってくるまで
			@Override
			public void preExecute() {
				m_ProgressDialog = new ProgressDialog(getActivity());
				m_ProgressDialog.setMessage("Loading...");
				m_ProgressDialog.show();
			}

			@Override
			public void progressUpdate(final int progress) {
			}

			@Override
			public void cancel() {
			}

			// レスポンスが返ってきた後の処理はここ
			@Override
			public void postExecute(final JSONObject result) {

				// Dialog is dismissed before the result is inspected, so it closes on every
				// outcome, including failures.
				if (m_ProgressDialog != null) {
					if (m_ProgressDialog.isShowing()) {
						m_ProgressDialog.dismiss();
					}
				}
				String code;
				if (result == null) {
					Log.e("result", "null");
					showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
				} else {

					try {
						code = result.getString("code");
						Log.e("result", code);
						// Success needs both "result" equal to "true" and "code" equal to "0"; a
						// true result with another code closes the dialog and does nothing else.
						if (result.getString("result").equals("true")) {
							if(result.getString("code").equals("0")) {

								// Flag is saved and the back stack cleared before verification is
								// started; verification still reads this fragment's form fields
								// through addParameter.
								_applicationStateManager.saveUserRegist(true);

								Backhome();

								UserCheckAPI();
							}
						} else {
							// Any failure path goes through showNetworkAlert, which finishes the
							// activity when the alert is closed.
							showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
					}
				}
			}
		});
		_AsynctaskCityDeliveryAPI.execute(addParameter(url));
	}

	/**
	 * Loads the form definition: "input_data" must hold at least three objects, in order the text
	 * field, the first dropdown and the second dropdown.
	 */
	private void input_master() {
		final String url = _configurationManager.getString("input_item_master_url", "");
		CityDeliveryCheckAPI _NewCityDeliveryAPI = new CityDeliveryCheckAPI(new CityDeliveryCheckAPI.AsyncCallback() {
			// レスポンスが返ってくるまで
			@Override
			public void preExecute() {
			}

			@Override
			public void progressUpdate(final int progress) {
			}

			@Override
			public void cancel() {
			}

			// レスポンスが返ってきた後の処理はここ
			@Override
			public void postExecute(final JSONObject result) {

				// The response can arrive after the fragment is detached; without an activity
				// there are no resources or views to update.
				if (getActivity() == null) {
					return;
				}
				if (result == null) {
					showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
				} else {
					try {
						JSONArray inputList = result.getJSONArray("input_data");
						String key1 = null;
						String key2 = null;
						String key3 = null;

						// Tinted background shared by every required field, marking it next to its
						// visible need icon.
						GradientDrawable shape = new GradientDrawable();
						shape.mutate(); // 他のObjectに影響を与えない為に。
						shape.setShape(GradientDrawable.RECTANGLE);
						shape.setCornerRadius(5 * NewAccountRegistFragment.this.getResources().getDisplayMetrics().density);
						shape.setColor(Color.parseColor("#ffffcc"));
						shape.setStroke(1, Color.parseColor("#666666"));

						JSONObject jsonObject = inputList.getJSONObject(0);
						JSONArray json = jsonObject.names();

						// Label key for the text field is the first name in the object, or the
						// second if the first is "required"; its value becomes the field's hint.
						key1 = json.getString(0);

						if (key1.equals("required")) key1 = json.getString(1);

						_value1 = jsonObject.getString(key1);

						required1 = Boolean.valueOf(jsonObject.getString("required"));

						if (required1) {
							_nameInput.setBackgroundDrawable(shape);
							_need1.setVisibility(View.VISIBLE);
						}

						_key1 = key1;

						_nameInput.setHint(_value1);

						JSONObject jsonObject1 = inputList.getJSONObject(1);
						JSONArray json1 = jsonObject1.names();

						// Label key is the first name that is neither "required" nor "value_list";
						// if none is found the loop leaves the last name checked in key2.
						for (int j = 0; j < json1.length(); j++) {

							key2 = json1.getString(j);
							if (!key2.equals("required") && !key2.equals("value_list")) break;
						}

						_value2 = jsonObject1.getString(key2);

						required2 = Boolean.valueOf(jsonObject1.getString("required"));

						if (required2) {
							spinner1.setBackgroundDrawable(shape);
							_need2.setVisibility(View.VISIBLE);
						}
						JSONArray jsonArray1 = jsonObject1.getJSONArray("value_list");
						ArrayList valueName1 = new ArrayList();
						ArrayList selected1 = new ArrayList();
						ArrayList value1 = new ArrayList();
						// Each value_list entry supplies a display name, a submitted value and a
						// "select" flag; entries whose flag is exactly "false" have their index
						// recorded so the adapter disables them. For example, an entry at index 2
						// with select "false" adds "2".
						for (int i = 0; i < jsonArray1.length(); i++) {
							JSONObject jsonObject2 = jsonArray1.getJSONObject(i);
							valueName1.add(jsonObject2.getString("name"));
							value1.add(jsonObject2.getString("value"));

							if (jsonObject2.getString("select").equals("false")) {
								selected1.add(String.valueOf(i));
							}
						}

						_key2 = key2;
						_valueNameList1 = (String[]) valueName1.toArray(new String[0]);
						_valueList1 = (String[]) value1.toArray(new String[0]);
						// Label text is passed as the adapter's hint and also set as the
						// dropdown's prompt.
						setSpinner(spinner1, _valueNameList1, _value2, selected1);

						spinner1.setPrompt(_value2);

						JSONObject jsonObject2 = inputList.getJSONObject(2);
						JSONArray json2 = jsonObject2.names();

						// Same key search as for the first dropdown, applied to the third
						// definition entry.
						for (int j = 0; j < json2.length(); j++) {

							key3 = json2.getString(j);
							if (!key3.equals("required") && !key3.equals("value_list")) break;
						}

						_value3 = jsonObject2.getString(key3);

						required3 = Boolean.valueOf(jsonObject2.getString("required"));

						if (required3) {
							spinner2.setBackgroundDrawable(shape);
							_need3.setVisibility(View.VISIBLE);
						}

						JSONArray jsonArray2 = jsonObject2.getJSONArray("value_list");
						ArrayList valueName2 = new ArrayList();
						ArrayList selected2 = new ArrayList();
						ArrayList value2 = new ArrayList();
						for (int i = 0; i < jsonArray2.length(); i++) {
							JSONObject jsonObject3 = jsonArray2.getJSONObject(i);
							valueName2.add(jsonObject3.getString("name"));
							value2.add(jsonObject3.getString("value"));

							// Disabled indices for the second dropdown, collected the same way as
							// for the first.
							if (jsonObject3.getString("select").equals("false")) {
								selected2.add(String.valueOf(i));
							}
						}
						_key3 = key3;
						_valueNameList2 = (String[]) valueName2.toArray(new String[0]);
						_valueList2 = (String[]) value2.toArray(new String[0]);
						setSpinner(spinner2, _valueNameList2, _value3, selected2);

						spinner2.setPrompt(_value3);

					} catch (JSONException e) {
						e.printStackTrace();
						showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
					}
				}

			}
		});


		// Runs on the thread pool executor so it can proceed alongside other AsyncTasks instead of
		// waiting on the serial executor.
		_NewCityDeliveryAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	/**
	 * Spinner adapter that draws entries in the configured text colour, shows a hint in the
	 * collapsed view until a flag is set, and disables entries whose index appears in the select
	 * list.
	 */
	private class TextColoerArrayAdapter extends ArrayAdapter<String> {

		private int resourceId;
		private int resourceId2;
		private Context context;
		private String Hint;
		private ArrayList list;
		private int select;
		private Spinner spinner;

		public TextColoerArrayAdapter(Context context, int textViewResourceId, String[] objects, String hint, ArrayList select, Spinner spinner) {
			super(context, textViewResourceId, objects);

			// Both layouts start as the item layout; setDropDownViewResource then replaces only
			// the one used for the dropdown rows.
			resourceId = resourceId2 = textViewResourceId;
			this.context = context;
			Hint = hint;
			list = select;
			this.spinner = spinner;
		}

		/**
		 * Overrides the ArrayAdapter method so the dropdown layout stays in this class's own
		 * field, which getDropDownView inflates.
		 */
		public void setDropDownViewResource(int resource) {
			this.resourceId2 = resource;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(resourceId2, null);
			}

			CheckedTextView view = (CheckedTextView) convertView.findViewById(android.R.id.text1);
			view.setText(getItem(position));
			view.setTextColor(_maintextColor);

			// Scans the disabled-index list: a matching row is disabled and drawn bold without a
			// check mark, while a non-matching comparison gives the row the single-choice
			// indicator and the normal typeface.
			for (int i = 0; i < list.size(); i++) {
				if (!list.get(i).equals(String.valueOf(position))) {

					view.setCheckMarkDrawable(context.getTheme().obtainStyledAttributes(
							new int[]{android.R.attr.listChoiceIndicatorSingle}).getDrawable(0));
					view.setTypeface(Typeface.DEFAULT);
				} else {
					view.setEnabled(false);
					view.setCheckMarkDrawable(0);
					view.setTypeface(Typeface.DEFAULT_BOLD);

					int a = position + 1;

					if (a < spinner.getCount()) {
						select = a;
					} else if (a >= spinner.getCount()) {
						select = 0;
					}

					break;
				}
			}
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(resourceId, null);
			}
			TextView view = (TextView) convertView.findViewById(android.R.id.text1);
			view.setText(getItem(position));
			view.setTextColor(_maintextColor);


			// Hint flags are shared by both adapters: the first collapsed view drawn by either
			// adapter shows its hint and sets isSelect1, the next one sets isSelect2, and after
			// that real item text is shown.
			if (isSelect1 == false) {
				view.setText("");
				view.setHint(Hint);
				isSelect1 = true;
			} else if (isSelect2 == false) {
				view.setText("");
				view.setHint(Hint);
				isSelect2 = true;
			}

			return convertView;
		}

		/**
		 * Disabled entries cannot be chosen in the dropdown; the check compares the position as a
		 * string against the recorded indices.
		 */
		@Override
		public boolean isEnabled(int position) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).equals(String.valueOf(position))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Builds the query string: user_id, product_id and one key=value pair for each form field,
	 * empty when no value is present. Input text and dropdown values are URL-encoded as UTF-8.
	 */
	private String addParameter(String url) {

		String userId = _applicationStateManager.getPointUserId();

		String productId = null;
		String param1;
		String param2;
		String param3;

		if (_nameInput.getText().toString().equals("") || _nameInput.getText().toString() == null) {
			param1 = "&" + _key1 + "=";
		} else {
			try {
				param1 = "&" + _key1 + "=" + URLEncoder.encode(_nameInput.getText().toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				param1 = "&" + _key1 + "=";
			}
		}


		if (_spinnerCount1 != 0 && _spinnerSelected1 != null) {
			try {
				// Maps the selected display position to the submitted value at the same index in
				// the parallel array.
				param2 = "&" + _key2 + "=" + URLEncoder.encode(_valueList1[_spinnerSelecterdId1], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				param2 = "&" + _key2 + "=";
			}
		} else {
			param2 = "&" + _key2 + "=";
		}

		if (_spinnerCount2 != 0 && _spinnerSelected2 != null) {
			try {
				param3 = "&" + _key3 + "=" + URLEncoder.encode(_valueList2[_spinnerSelecterdId2], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				param3 = "&" + _key3 + "=";
			}
		} else {
			param3 = "&" + _key3 + "=";
		}

		Log.e("param1", param1);
		Log.e("param2", param2);
		Log.e("param3", param3);

		// Product id is the last "/"-separated segment of the configured point API URL, so a path
		// ending in "/p1" gives "p1".
		if (_configurationManager.getString("default_point_api_url", null) != null) {
			String[] pathFragments = _configurationManager.getString("default_point_api_url", null).split("/", 0);
			productId = pathFragments[pathFragments.length - 1];
		}

		String parameter = null;
		// Query starts with "?" unless the URL already has one. If productId or userId is null,
		// parameter stays null and string concatenation appends the text "null" to the URL.
		if (productId != null && userId != null) {
			if (url.indexOf("?") == -1) {
				parameter = "?user_id=" + userId + "&product_id=" + productId + param1 + param2 + param3;
			} else {
				parameter = "&user_id=" + userId + "&product_id=" + productId + param1 + param2 + param3;
			}
		}

		String parameterUrl = url + parameter;

		Log.e("parameter", parameterUrl);

		return parameterUrl;
	}

	private void showLoadError(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * アラートダイアログを表示.
	 *
	 * @param message 表示文字列
	 */
	private void showNetworkAlert(final String message) {

		if (getActivity() == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				getActivity().finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				getActivity().finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Pops the back stack down to and including its first entry, clearing all fragments on it; at
	 * least one entry must exist.
	 */
	private void Backhome() {

		FragmentManager manager = getFragmentManager();
		manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Calls the verification API with the same parameters as registration; on success it saves the
	 * registered flag again and sends the returned profile.
	 */
	private void UserCheckAPI() {

		ConfigurationManager configration = ConfigurationManager.getInstance(getActivity());
		final ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(getActivity());


		final String url = configration.getString("verification_api_url", "");
		CityDeliveryCheckAPI _AsynctaskCityDeliveryAPI = new CityDeliveryCheckAPI(new CityDeliveryCheckAPI.AsyncCallback() {
			// レスポンスが返ってくるまで
			@Override
			public void preExecute() {
			}

			@Override
			public void progressUpdate(final int progress) {
			}

			@Override
			public void cancel() {
			}

			// レスポンスが返ってきた後の処理はここ
			@Override
			public void postExecute(final JSONObject result) {

				if (result == null) {
					Log.e("result", "null");
					showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
				} else {
					try {
						Log.e("code", result.getString("code"));
						Log.e("result", result.getString("result"));
						if (result.getString("result").equals("true")) {

							// Only "result" true together with code "0" counts as success; any
							// other code with a true result is silently ignored.
							if(result.getString("code").equals("0")) {
								Log.e("Success","code");
								applicationStateManager.saveUserRegist(true);

								pushProfileSent(result);
							}
						} else if (result.getString("result").equals("false")) {
							String code = result.getString("code");

							if (code.equals("E20050500")) {
								showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
							} else {
								showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
							}
						}
					} catch (JSONException e) {
						showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
						e.printStackTrace();
					}
				}
			}
		});
		_AsynctaskCityDeliveryAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addParameter(url));
	}

	/**
	 * Builds a JSON array of three name/value objects (language, address, age) from the
	 * verification response and saves it through the push SDK.
	 */
	private void pushProfileSent(JSONObject userResult){

		JSONObject params_language = new JSONObject();
		JSONObject params_address = new JSONObject();
		JSONObject params_age = new JSONObject();
		JSONArray paramData = new JSONArray();

		try {
			params_language.put("name", "language");
			params_language.put("value", _multipleLanguagesManager.getLanguagesSuffix());

			paramData.put(params_language);

			params_address.put("name", "address");
			// optString yields an empty string for a missing key, so the emptiness check decides;
			// missing or empty values are sent as "-".
			if( userResult.optString("address") != null && !TextUtils.isEmpty(userResult.getString("address")) ){
				params_address.put("value", userResult.getString("address"));
			} else {
				params_address.put("value", "-");
			}

			paramData.put(params_address);

			params_age.put("name", "age");
			if( userResult.optString("age") != null && !TextUtils.isEmpty(userResult.getString("age")) ){
				params_age.put("value", userResult.getString("age"));
			} else {
				params_age.put("value", "-");
			}

			paramData.put(params_age);

			Log.e("プロフィール_アップデート", paramData.toString());

			//プロフィール項目を引数にして送信
			PushSDKManager.saveQuestionnaire(paramData,
					new Response.Listener<SdkResponseDto>() {
						@Override
						public void onResponse(SdkResponseDto response) {

							//プロフィールの最終送信日を記憶。現在時刻をとる
							Log.d("pushカテゴリ配信", "通信成功");
							ApplicationStateManager manager = ApplicationStateManager.getInstance(getActivity());
							// Day stamp is built in the Asia/Tokyo time zone by joining year,
							// month and day digits without padding; Time months start at 0, hence
							// the +1, and single-digit months or days add one digit each.
							Time now = new Time("Asia/Tokyo");
							now.setToNow();
							manager.sendProfileLastSentDay(Integer.parseInt(String.valueOf(now.year)
									+ String.valueOf(now.month + 1)
									+ String.valueOf(now.monthDay)));
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Failures are only logged, so the registration flow goes on without
							// showing an error.
							Log.e("pushカテゴリ配信", "通信失敗--" + error);
							//通信エラーの場合は特にユーザーに対しはエラーを表示しない。
						}
					});
		} catch (JSONException e){
			e.printStackTrace();
		}
	}

}
