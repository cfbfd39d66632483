/*
 * Shows the user's point balance and keeps it in step with a point server. onCreateView reads
 * colors from configuration and builds the view, and it starts userPointReference. That method
 * fetches the balance in the background and stores it in ApplicationStateManager. If locally
 * counted points are still unsent, it then calls userPointGain, which PUTs them. Both tasks finish
 * by writing the stored balance, not their own task result, into _yourPoint, so the label shows
 * whatever ApplicationStateManager holds. Swiping right pops back, and the how-to-use button opens
 * ManualFragment.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.ManualFragment;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;

import java.util.HashMap;
import java.util.Map;

import jp.co.mk_group.mkportal.R;

/**
 * ポイント確認画面
 */
public class PointCheckFragment extends CustomizableFragment {

	/**
	 * _yourPoint is the only view the background tasks write to; _yourPointText is a fixed heading
	 * styled from the configured colors.
	 */
	private TextView _yourPointText;
	private TextView _yourPoint;
	private Button _useButton;
	/**
	 * Filled once per onCreateView from configuration and then only read when styling views.
	 */
	private int _titletextColor;
	private int _titlekeyColor;
	private int _subtitleColor;
	private int _subtextColor;

	/**
	 * ApplicationStateManager is the shared store for the uuid, access token, balance and unsent
	 * count that both background tasks read and update.
	 */
	private ApplicationStateManager _applicationStateManager;
	private MultipleLanguagesManager _multipleLanguagesManager;
	private ConfigurationManager _configurationManager;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		_applicationStateManager = ApplicationStateManager.getInstance(getActivity());
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		_configurationManager = ConfigurationManager.getInstance(getActivity());
		// Each key is paired with its own default color, for example Color.CYAN for the heading
		// background.
		_titletextColor = _configurationManager.getColor("default_contents_title_text_color", Color.WHITE);
		_subtextColor = _configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
		_subtitleColor =_configurationManager.getColor("default_contents_subtitle_text_color", Color.WHITE);
		_titlekeyColor =_configurationManager.getColor("default_title_key_color", Color.CYAN);

		//---------------------------------------------
		// ポイント情報取得処理
		//---------------------------------------------
		userPointReference();
		//---------------------------------------------
		CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);
		// The header fragment may be absent. When it is present, the title comes from the
		// "pointConfirmation" argument, so getArguments() must not be null here.
		if (header != null) {
			header.setTitleText(getArguments().getString("pointConfirmation"));
		}
		//---------------------------------------------
		// ポイント確認画面
		//---------------------------------------------
		final View view = inflater.inflate(R.layout.contents_point_point_check, container, false);
		_yourPointText = (TextView) view.findViewById(R.id.your_point_text);
		_yourPointText.setText(_multipleLanguagesManager.getMessageResource("your_point_message"));
		_yourPointText.setTextColor(_titletextColor);
		_yourPointText.setBackgroundColor(_titlekeyColor);

		_yourPoint = (TextView) view.findViewById(R.id.point);
		_yourPoint.setTextColor(_subtextColor);

		_useButton = (Button) view.findViewById(R.id.how_to_use);
		_useButton.setVisibility(View.GONE);
		if(!ConfigurationManager.getInstance(getActivity()).hasManual()) {
			_useButton.setVisibility(View.GONE);
		}
		_useButton.setText(_multipleLanguagesManager.getMessageResource("how_to_use"));
		_useButton.setTextColor(_subtitleColor);

		_useButton.setOnClickListener(useButtononClickListener);
		// A right swipe hands navigation to the activity, and a left swipe is deliberately
		// ignored.
		view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext(), true) {
			@Override
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
			@Override
			public void onSwipeLeft() {
				// Do nothing.
			}
		});
		setTitleOverwrite(false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-applies the header title on every resume, not only when the view is first created.
		CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);
		if (header != null) {
			header.setTitleText(getArguments().getString("pointConfirmation"));
		}
	}

	View.OnClickListener useButtononClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {

			// Skips opening the manual when the current content is already a ManualFragment, so a
			// second copy is never stacked.
			if(!(((BaseActivity)getActivity()).getContent() instanceof ManualFragment)) {

				final ManualFragment content = new ManualFragment();
				content.setTitleOverwrite(false);
				// The manual receives this fragment's own arguments Bundle, including
				// "pointConfirmation".
				content.setArguments(getArguments());

				((BaseActivity)getActivity()).setExitOnBack(false);
				((BaseActivity)getActivity()).setMenuContent(content, null, 3);
			}
		}
	};

	//----------------------------------
	//ポイント情報取得メソッド
	//----------------------------------
	private void userPointReference() {

		PointAPIClient mPointAPIClient = new PointAPIClient(getActivity());
		final PointManager pointManager = PointManager.getInstance(getActivity());

		new AsyncTask<String, Void, PointJsonBean>() {

			@Override
			protected PointJsonBean doInBackground(String... params) {

				Map<String,String> mFormHttpsEntity = new HashMap<String, String>();
				PointJsonBean response = new PointJsonBean();

				// Sends a GET with an empty form map to the reference URL built from the stored
				// point uuid.
				response = mPointAPIClient.methodGet(mPointAPIClient.getPointInformationReferenceURL(_applicationStateManager.getPointUuid()), mFormHttpsEntity);

				// A null response stores nothing, and onPostExecute then shows the previously
				// stored balance, or 0.
				if (null == response) {
					// 表示は onPostExecute で行う
				}else{
					// On success the server balance replaces the stored one first, so a later
					// display reflects it even if sending unsent points fails.
					if(response.isSuccess()){
						//応答があった場合、未送信のポイントを計算して送信する
						_applicationStateManager.savePointPoint(response.getPoint());
						// For example, a stored unsent count of 5 leads userPointGain to PUT
						// point=5; a count of 0 sends nothing.
						if(_applicationStateManager.getPointUnsentCount()!=0){
							//ポイント加算処理
							userPointGain();
						}
						Log.e("==============success", response.getPoint());
					}else if(response.getCode().endsWith("500")){
						pointManager.userInformationRegistration();
						pointManager.getContentClear();
					}else{
						Log.e("==============", response.getCode()+":失敗");
					}
				}

				return mPointAPIClient.methodGet(params[0], mFormHttpsEntity);
			}

			 @Override
	            protected void onPostExecute(PointJsonBean pointJsonBean) {
				 	// The display depends only on the stored balance: if it were "120" and the
				 	// "point" message were "pt", the label would read "120pt"; no stored value
				 	// gives "0pt".
				 	if(_applicationStateManager.getPointPoint()==null){
				 		_yourPoint.setText("0"+_multipleLanguagesManager.getMessageResource("point"));
				 	}else{
				 		_yourPoint.setText(_applicationStateManager.getPointPoint()+_multipleLanguagesManager.getMessageResource("point"));
				 	}
			 }
		}.execute(mPointAPIClient.getPointInformationReferenceURL(_applicationStateManager.getPointUuid()));
	}
	//----------------------------------
	//ポイント加算処理メソッド
	//----------------------------------
	private void userPointGain() {

		PointAPIClient mPointAPIClient = new PointAPIClient(getActivity());
		final PointManager pointManager = PointManager.getInstance(getActivity());
		// The unsent count is read once here, so the PUT sends this value even if the stored count
		// changes while the request runs.
		final long point =_applicationStateManager.getPointUnsentCount();

		new AsyncTask<String, Void, PointJsonBean>() {

			@Override
			protected PointJsonBean doInBackground(String... params) {

				PointJsonBean mPointJsonBean;
				// A code other than "0" skips the network call and returns a failed bean carrying
				// that code. onPostExecute then branches on it exactly as it would on a server
				// code.
				String messeageCode = pointManager.pointIntegrityCheck();
				if(!messeageCode.equals("0")){
					mPointJsonBean = new PointJsonBean();
					mPointJsonBean.setResult(false);
					mPointJsonBean.setCode(messeageCode);
					return mPointJsonBean;
				}

				Map<String,String> mFormHttpsEntity = new HashMap<String, String>();

				// The form body carries the stored access token and the captured unsent count as
				// text.
				mFormHttpsEntity.put("access_token", _applicationStateManager.getPointAccessToken());
				mFormHttpsEntity.put("point", String.valueOf(point));

				return mPointAPIClient.methodPut(params[0], mFormHttpsEntity);
			}

			@Override
            protected void onPostExecute(final PointJsonBean pointJsonBean) {
				// On success the returned balance is stored and the unsent count is reset to 0.
				if(pointJsonBean != null && pointJsonBean.isSuccess()){//点数加算して保存
					_applicationStateManager.savePointPoint(pointJsonBean.getPoint());
					//今回の合計インクリメント分を、値をクリアする
					_applicationStateManager.savePointUnsentCount(0);
					Log.e("==============success", pointJsonBean.getPoint()+":"+point);
				}else if(pointJsonBean != null){
					// The unsent count is kept, so a later reference call with a nonzero count
					// tries the PUT again.
					if("EA0000001".equals(pointJsonBean.getCode())){
						Log.e("==============", point+":"+"\u7d2f\u7a4d\u52a0\u7b97\u5931\u6557\u30db\u309a\u30a4\u30f3\u30c8");
						//ポイント初期化しません
					}else if("EA0000003".equals(pointJsonBean.getCode())){
						// The unsent points are discarded and the last-sent date is marked as
						// today.
						_applicationStateManager.savePointUnsentCount(0);
						_applicationStateManager.savePointLastSentDateAllToday();
						Log.e("==============", "不正チェックエラー");
					}else if("1".equals(pointJsonBean.getCode())){
						// Re-fetches the balance, and that call runs this method again if the
						// stored unsent count is still nonzero.
						userPointReference();
						Log.e("==============", pointJsonBean.getCode()+":"+"累計加算失敗ポイントなしの場合");
					}else if("EA0000004".equals(pointJsonBean.getCode())){
						// Only logs; the unsent count stays as it is.
						Log.e("==============", pointJsonBean.getCode()+":"+"端末日付エラー:"+_applicationStateManager.getPointUnsentCount());
					}else if(pointJsonBean.getCode().endsWith("500")){
						pointManager.userInformationRegistration();
						pointManager.getContentClear();
						userPointReference();
						
					}else{
						Log.e("==============", pointJsonBean.getCode()+":"+"ポイント取得失敗:"+_applicationStateManager.getPointUnsentCount());
					}
				}
				 // Runs for every outcome, including a null result, and redraws from the stored
				 // balance exactly as the reference task does.
				 if(_applicationStateManager.getPointPoint()==null){
					 _yourPoint.setText("0"+_multipleLanguagesManager.getMessageResource("point"));
				 }else{
					_yourPoint.setText(_applicationStateManager.getPointPoint()+_multipleLanguagesManager.getMessageResource("point"));
				 }
			 }
		}.execute(mPointAPIClient.getPointInformationUpdateURL(_applicationStateManager.getPointUuid()));
	}
}
