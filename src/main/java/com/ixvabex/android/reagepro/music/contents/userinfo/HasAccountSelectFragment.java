/*
 * Builds a start screen with two routes: a new-account button and a restore button. Colors, the
 * logo and the labels are read from the ConfigurationManager and MultipleLanguagesManager
 * singletons when the view is created. Restore moves straight to UserRestoreFragment. New account
 * first runs CityDeliveryCheckAPI and moves to NewAccountRegistFragment only after the response
 * yields three parsed input entries; a null result or a JSON error shows an alert whose closing
 * finishes the activity. Both moves go through changeFragment and pass a copy of this fragment's
 * arguments, and onResume installs a back-key handler that finishes the activity.
 */
package com.ixvabex.android.reagepro.music.contents.userinfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.util.ArrayList;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HasAccountSelectFragment extends CustomizableFragment {

	/**
	 * Kept as a field because the click handlers, the async callback and onResume all reach the
	 * inflated root after onCreateView returns.
	 */
	private View						view;
	private int                         _subtextColor;
	private int                         _titlesubkeyColor;
	private int                         _mainbackgroundColor;
	private MultipleLanguagesManager    _multipleLanguagesManager;
	private ConfigurationManager        _configurationManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance( getActivity() );
		_configurationManager  = ConfigurationManager.getInstance( getActivity() );
		_subtextColor 			= _configurationManager.getColor( "default_contents_sub_text_color",      Color.BLACK );
		_mainbackgroundColor 	= _configurationManager.getColor( "default_contents_base_background_color",Color.WHITE );
		_titlesubkeyColor 		= _configurationManager.getColor( "default_title_subkey_color",Color.CYAN );

		view = inflater.inflate( R.layout.contents_user_select_has_account, container, false );

		RelativeLayout  r1 				= (RelativeLayout)view.findViewById( R.id.select_account );
		r1.setBackgroundColor(_mainbackgroundColor);

		ImageView logoImageView = (ImageView)view.findViewById( R.id.logo );
		String logoImagePath = _configurationManager.getString( "logo_image", null );
		BitmapDrawable logo = (BitmapDrawable) _configurationManager.loadDrawable( logoImagePath );
		// The logo drawable must be a BitmapDrawable for the cast to work. It is scaled to 280 by
		// 140 dp turned into pixels, so at density 2.0 it becomes 560 by 280 px.
		logoImageView.setImageBitmap( Bitmap.createScaledBitmap(logo.getBitmap(),(int)(280 * getResources().getDisplayMetrics().density),(int)(140 * getResources().getDisplayMetrics().density),false) );

		Button buttonFirst = (Button)view.findViewById( R.id.first_account );

		buttonFirst.setText( _multipleLanguagesManager.getMessageResource("first_regist_button") );
		buttonFirst.setTextColor(_subtextColor);

		// The outline's corner radius scales with density while the stroke width of 4 stays in raw
		// pixels; at density 3.0 that is a 15 px radius with a 4 px stroke.
		GradientDrawable backdrawa2 = new GradientDrawable();
		backdrawa2.mutate();
		backdrawa2.setShape( GradientDrawable.RECTANGLE );
		backdrawa2.setCornerRadius( 5 * getResources().getDisplayMetrics().density );
		backdrawa2.setColor(Color.TRANSPARENT);
		backdrawa2.setStroke( 4, _titlesubkeyColor );
		buttonFirst.setBackgroundDrawable(backdrawa2);
		
		buttonFirst.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drops the back-key listener from onResume before the request starts, so a back
				// press while waiting is not handled by that listener; onResume installs it again
				// when this screen comes back.
				view.setOnKeyListener(null);

				input_master();
			}
		});

		Button buttonHas = (Button)view.findViewById( R.id.has_account );

		buttonHas.setText( _multipleLanguagesManager.getMessageResource("restrore_select_button") );
		// The underline flag is OR-ed into the current paint flags so the flags already set are
		// kept.
		buttonHas.setPaintFlags( buttonHas.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
		buttonHas.setTextColor(_subtextColor);
		buttonHas.setBackgroundColor(Color.TRANSPARENT);

		buttonHas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				final BaseActivity activity = (BaseActivity) getActivity();

				final UserRestoreFragment fragment = new UserRestoreFragment();
				final Bundle bundle = new Bundle();
				// The arguments this fragment was given are copied into a new Bundle, so the
				// restore screen receives the same values.
				bundle.putAll(getArguments());

				fragment.setArguments(bundle);
				activity.setExitOnBack(false);
				changeFragment( fragment );

			}
		});

		// Both swipe callbacks are empty, so a swipe leads to no action from this fragment.
		view.setOnTouchListener( new OnSwipeTouchListener( ((BaseActivity)getActivity()).getApplicationContext(), true ) {
			@Override
			public void onSwipeRight() {
			}

			@Override
			public void onSwipeLeft() {
			}

		});

		return view;
	}

	/**
	 * Replaces the content container and pushes the transaction onto the back stack under
	 * "select", so popping it brings this screen back. The first two animations play on the
	 * forward move and the last two when the stack is popped.
	 */
	public void changeFragment(Fragment fragment) {
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.addToBackStack( "select" );
		fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit);
		fragmentTransaction.replace(  android.support.design.R.id.content, fragment );
		fragmentTransaction.commit();
	}

	@Override
	public void onResume(){
		super.onResume();
		// The root must be focusable and hold focus to receive key events at all; otherwise the
		// back-key listener below never fires.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener( new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of back is consumed, and it finishes the whole activity instead
				// of popping the back stack. The key-down and other keys return false and go on to
				// default handling.
				if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
					getActivity().finish();
					return true;
				}
				return false;
			}
		});

        view.setFocusableInTouchMode(true);
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	private void input_master(){

		// postExecute gets the parsed response, or null on failure. The task is started on the
		// thread-pool executor with the URL stored under "input_item_master_url", or an empty
		// string when that key is absent.
		CityDeliveryCheckAPI myTask = new CityDeliveryCheckAPI( new CityDeliveryCheckAPI.AsyncCallback() {

					@Override
					public void preExecute() {
					}

					@Override
					public void postExecute(JSONObject result) {
						String city_name_input = null;
						String city_name_value = null;
						String city_name_required = null;

						String city_item_input = null;
						String city_item_value = null;
						String city_item_required = null;
						String[] city_item_name = null;
						String[] city_item_value2 = null;
						ArrayList<String> city_item_name2 = new ArrayList<String>();
						ArrayList<String> city_item_select = new ArrayList<String>();
						ArrayList<String> city_item_value3 = new ArrayList<String>();

						String delivery_time_input = null;
						String delivery_time_value = null;
						String delivery_time_required = null;
						String[] delivery_time_name = null;
						String[] delivery_time_value2 = null;
						ArrayList<String> delivery_time_name2 = new ArrayList<String>();
						ArrayList<String> delivery_time_select = new ArrayList<String>();
						ArrayList<String> delivery_time_value3 = new ArrayList<String>();

						// The response can arrive after the fragment has left its activity;
						// returning here avoids calling getResources, getArguments or building a
						// dialog without one.
						if( getActivity() == null ){
							return;
						}
						if( result == null ){
							showNetworkAlert();
							return;
						}

						try {
							// Expects "input_data" to hold at least three objects in fixed order:
							// city name at 0, city item at 1 and delivery time at 2. Fewer entries
							// or a missing key throws JSONException and ends in the alert.
							JSONArray jsonarray = result.getJSONArray("input_data");

							GradientDrawable backdrawa1 = new GradientDrawable();
							backdrawa1.mutate();
							backdrawa1.setShape( GradientDrawable.RECTANGLE );
							backdrawa1.setCornerRadius( 5 * getResources().getDisplayMetrics().density );
							backdrawa1.setColor(Color.parseColor("#ffffcc"));
							backdrawa1.setStroke(1, Color.parseColor("#666666"));

							// The input key is taken as the first name returned by names() unless
							// that name is "required", in which case the second is used. For names
							// ["required","city"] the key is "city".
							JSONObject city_name_object = jsonarray.getJSONObject(0);
							JSONArray city_name_jsonarray = city_name_object.names();
							city_name_input = city_name_jsonarray.getString(0);
							if(city_name_input.equals("required")){
								city_name_input = city_name_jsonarray.getString(1);
							}
							city_name_value = city_name_object.getString(city_name_input);
							city_name_required = city_name_object.getString("required");

							JSONObject city_item_master_data = jsonarray.getJSONObject(1);
							JSONArray city_item_master_data_jsonarray = city_item_master_data.names();
							// Skips "required" and "value_list" and stops at the first other name.
							// For names ["required","value_list","area"] the loop continues twice
							// and breaks at "area". If no other name exists, the last name checked
							// stays in city_item_input.
							for(int j = 0;j < city_item_master_data_jsonarray.length();j++){
								city_item_input = city_item_master_data_jsonarray.getString(j);
								if(city_item_input.equals("required")){
									continue;
								}else if(city_item_input.equals("value_list")){
									continue;
								}else {
									break;
								}
							}
							city_item_value = city_item_master_data.getString(city_item_input);
							city_item_required = city_item_master_data.getString("required");

							JSONArray city_item_jsonarray = city_item_master_data.getJSONArray("value_list");
							// Names and values are appended in step, so index i refers to the same
							// entry in both lists. The indices of entries whose "select" reads as
							// "false" are stored as decimal strings; entries [true, false, false]
							// give ["1","2"].
							for(int i = 0;i < city_item_jsonarray.length();i++){
								JSONObject item_objects = city_item_jsonarray.getJSONObject(i);
								city_item_name2.add(item_objects.getString("name"));
								city_item_value3.add(item_objects.getString("value"));
								if(item_objects.getString("select").equals("false")){
									city_item_select.add(String.valueOf(i));
								}
							}
							city_item_name = city_item_name2.toArray( new String[0] );
							city_item_value2 = city_item_value3.toArray( new String[0] );

							// Delivery time is parsed with the same key search and value_list walk
							// as the city item above.
							JSONObject delivery_master_data = jsonarray.getJSONObject(2);
							JSONArray delivery_jsonarray = delivery_master_data.names();
							for(int j = 0;j < delivery_jsonarray.length();j++){
								delivery_time_input = delivery_jsonarray.getString(j);
								if(delivery_time_input.equals("required")){
									continue;
								}else if(delivery_time_input.equals("value_list")){
									continue;
								}else {
									break;
								}
							}
							delivery_time_value = delivery_master_data.getString(delivery_time_input);
							delivery_time_required = delivery_master_data.getString("required");

							JSONArray delivery_jsonarray2 = delivery_master_data.getJSONArray("value_list");
							for(int k = 0;k < delivery_jsonarray2.length();k++){
								JSONObject delivery_objects = delivery_jsonarray2.getJSONObject(k);
								delivery_time_name2.add(delivery_objects.getString("name"));
								delivery_time_value3.add(delivery_objects.getString("value"));
								if(delivery_objects.getString("select").equals("false")){
									delivery_time_select.add( String.valueOf( k ) );
								}
							}
							delivery_time_name = delivery_time_name2.toArray( new String[0] );
							delivery_time_value2 = delivery_time_value3.toArray( new String[0] );

							// If any of the parsed pieces is null, the same alert as for a failed
							// request is shown and no move takes place.
							if(city_name_value == null || city_item_value == null || delivery_time_value == null
									|| city_name_required == null || city_item_required == null || delivery_time_required == null
									|| city_name_input == null || city_item_input == null || delivery_time_input == null
									|| city_item_name == null || delivery_time_name == null
									|| city_item_value2 == null || delivery_time_value2 == null
									){
								showNetworkAlert();
								return;
							}

							final BaseActivity activity = (BaseActivity) getActivity();
							// The next screen receives a copy of this fragment's arguments, as the
							// restore path does.
							final NewAccountRegistFragment fragment = new NewAccountRegistFragment();
							final Bundle bundle = new Bundle();
							bundle.putAll(getArguments());

							fragment.setArguments(bundle);
							activity.setExitOnBack(false);
							changeFragment( fragment );

						} catch (JSONException e) {
							// Covers a missing key, a wrong value type or an out-of-range index
							// anywhere in the parsing above; each one ends in the network alert.
							e.printStackTrace();
							showNetworkAlert();
						}
					}

					@Override
					public void progressUpdate(int progress) { }
					@Override
					public void cancel() { }

				}
			);

		// 非同期処理開始
		myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{_configurationManager.getString( "input_item_master_url", "" )} );
	}

	/**
	 * 通信失敗アラートの表示
	 */
	private void showNetworkAlert(){
		// Pressing OK and cancelling the dialog, which setCancelable(true) allows through back or
		// an outside tap, both dismiss it and finish the activity, so every failure ends the
		// activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage( _multipleLanguagesManager.getMessageResource("network_error") );
		builder.setCancelable( true );
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getActivity().finish();
			}
		});
		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				getActivity().finish();
			}
		} );
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
