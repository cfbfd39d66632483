/*
 * Shows a two-row settings list whose rows open the push SDK's notice list or its settings screen,
 * and prepares that SDK's header styling. onActivityCreated loads the language manager first,
 * because the adapter's constructor reads the row labels from it, then sets the adapter. It then
 * saves a back-button image to internal storage and passes the SDK the header text, colours and
 * that image's name. Swipes on the whole view and on each row are forwarded to BaseActivity with
 * the "__action_name" argument, so the fragment's arguments must carry that key.
 */
package com.ixvabex.android.reagepro.music.contents.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableListFragment;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.utils.PresentDirectionMode;
import jp.co.mk_group.mkportal.R;

public class SettingFragment extends CustomizableListFragment {

	/**
	 * Assigned in onActivityCreated; SettingItemAdapter reads it while being constructed, so the
	 * adapter can only be built after this is set.
	 */
	private MultipleLanguagesManager _multipleLanguagesManager;

	/**
	 * Says what a row does when tapped; the click handler in getView switches on it.
	 */
	private static enum SettingAction {
		AVEXSDK_LIST,        //Action to display the Avex SDK push notice list
		AVEXSDK_CONFIG       //Action to display the Avex SDK configuration screen
	}
	
	/**
	 * Backs the list with an in-memory list of rows built once in the constructor; the order of
	 * _settingInfos is the display order.
	 */
	private class SettingItemAdapter extends BaseAdapter {
		
		private class SettingInfo {
			Drawable icon;
			String text;
			SettingAction action;
		}

		private BaseActivity _baseActivity;
		private int _layout;
		private int _textColor;
		private List<SettingInfo> _settingInfos = new ArrayList<SettingInfo>();

		// コンストラクタ
		SettingItemAdapter(BaseActivity baseActivity, int layout, int textColor) {
			_baseActivity = baseActivity;
			_layout = layout;
			_textColor = textColor;

			// Rows are built right away, so getCount returns 2 from construction on.
			initSettingInfos();
		}

		/**
		 * The notice-list row is added first and the configuration row second, each labelled from
		 * a localized message key; no icon is assigned here.
		 */
		private void initSettingInfos() {
			SettingInfo settingInfo = null;

			settingInfo = new SettingInfo();
			settingInfo.text = _multipleLanguagesManager.getMessageResource("setting_item_avexsdk_list");
			settingInfo.action = SettingAction.AVEXSDK_LIST;
			_settingInfos.add(settingInfo);

			settingInfo = new SettingInfo();
			settingInfo.text = _multipleLanguagesManager.getMessageResource("setting_item_avexsdk_config");
			settingInfo.action = SettingAction.AVEXSDK_CONFIG;
			_settingInfos.add(settingInfo);
		}

		@Override
		public int getCount() {
			return _settingInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row index doubles as its id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;

			// Child views are looked up only for a newly inflated row; recycled rows reuse the
			// ViewHolder stored in their tag. Text colour is set only here because it is the same
			// for every row.
			if (view == null) {

				LayoutInflater inflater = (LayoutInflater) _baseActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(_layout, parent, false);
				holder = new ViewHolder();
				// The row layout must contain views with these ids, or the holder fields end up
				// null.
				holder.icon = (ImageView) view.findViewById(android.support.v4.R.id.icon);
				holder.text = (TextView) view.findViewById(android.support.v4.R.id.text);
				holder.text.setTextColor(_textColor);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final SettingInfo settingInfo = _settingInfos.get(position);
			
			holder.icon.setImageDrawable(settingInfo.icon);
			holder.text.setText(settingInfo.text);
			
			// Reattached on every bind because a recycled view may now show another position; the
			// listener captures that position's SettingInfo.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Taps that are part of a swipe are ignored, so a swipe does not also open a
					// screen.
					if (BaseActivity.isSwipeInProgress()) {
						return;
					}
					
					switch (settingInfo.action) {
					case AVEXSDK_LIST:
						PushSDKManager.showPushNotice(getActivity(), PresentDirectionMode.PresentDirectionMode_Right);
						break;
					case AVEXSDK_CONFIG:
						PushSDKManager.showPushSetting(getActivity());
						break;
					default:
						break;
					}

				}
			});
			
			// Forwards swipes that start on a row to BaseActivity, matching the listener that
			// onCreateView puts on the whole view.
			view.setOnTouchListener(new OnSwipeTouchListener(
					((BaseActivity) getActivity()).getApplicationContext()) {
				@Override
				public void onSwipeRight() {
					((BaseActivity) getActivity()).performSwipeRight(getArguments()
							.getString("__action_name"));
				}

				@Override
				public void onSwipeLeft() {
					((BaseActivity) getActivity()).performSwipeLeft(getArguments()
							.getString("__action_name"));
				}
			});

			return view;
		}

		class ViewHolder {
			ImageView icon;
			TextView text;
		}
	}	

	public SettingFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Must run before the adapter is created below.
		_multipleLanguagesManager = MultipleLanguagesManager
				.getInstance(getActivity());

		ConfigurationManager configurationManager = ConfigurationManager
				.getInstance(getActivity());

		int textColor = configurationManager.getColor(
				"default_contents_sub_text_color",
				Color.BLACK);
		
		// These colours reach the SDK as "#" plus Integer.toHexString, which gives ARGB with alpha
		// first: Color.BLACK (0xFF000000) becomes "#ff000000".
		int titleTextColor =  configurationManager.getColor(
				"default_contents_title_text_color", Color.BLACK);
		
		int titleSubKeyColor = configurationManager.getColor(
				"default_title_key_color", Color.BLACK);

		SettingItemAdapter adapter = new SettingItemAdapter(
				((BaseActivity) getActivity()),
				R.layout.contents_setting_item, textColor);
		setListAdapter(adapter);
		
		//Header的定義
		PushSDKManager.setFlagHeaderChange(true);
		//戻るボタン画像ファイルのバイナリーデータを取得
		Drawable d = getActivity().getResources().getDrawable(R.drawable.btn_push_back);
		// Assumes the back-button resource is a bitmap drawable; it is re-encoded as PNG, a
		// lossless format for which the quality value of 100 has no effect.
		Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
		//内部ストレージに書き込む
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		FileOutputStream fos;
		// If writing fails, the SDK header is still configured below with the same file name.
		try {
			// Mode 0 is Context.MODE_PRIVATE, so an existing back_btn.png in the app's files
			// directory is overwritten; the SDK receives it as "/back_btn.png".
			fos = getActivity().openFileOutput("back_btn.png",0);
			fos.write(baos.toByteArray());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}  catch(IOException ex){
			//失敗してもなにもしない
		}
			
		//画像ファイルを内部ストレージに退避したのち、以下でSDKへ設定させている
		PushSDKManager.setHeaderChange(
				_multipleLanguagesManager.getMessageResource("title_text"),
				_multipleLanguagesManager.getMessageResource("title_detail_text"),
				//色を16進文字列へ変換
				"#"+Integer.toHexString(titleTextColor),
				40, 
				"#"+Integer.toHexString(titleSubKeyColor),
				null, true, 
				"", 
				"#"+Integer.toHexString(titleTextColor),
				"/back_btn.png",
				_multipleLanguagesManager.getMessageResource("url_text"), 
				"#"+Integer.toHexString(titleTextColor),
				null);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Also forwards swipes on the list's root view, so gestures outside the rows reach
		// BaseActivity as well.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		view.setOnTouchListener(new OnSwipeTouchListener(
				((BaseActivity) getActivity()).getApplicationContext()) {
			@Override
			public void onSwipeRight() {
				((BaseActivity) getActivity()).performSwipeRight(getArguments()
						.getString("__action_name"));
			}

			@Override
			public void onSwipeLeft() {
				((BaseActivity) getActivity()).performSwipeLeft(getArguments()
						.getString("__action_name"));
			}
		});
		
		return view;
	}
}
