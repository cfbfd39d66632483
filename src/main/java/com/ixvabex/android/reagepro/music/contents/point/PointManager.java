/*
 * Tracks reward points that the app grants for opening menu actions and for launching, and sends
 * them to the point server through PointAPIClient. On the first getInstance call, the constructor
 * merges the configured per-action point values into the stored map of action to sent date and
 * point. It seeds unknown actions with yesterday so they can earn today. getPoint runs
 * pointIntegrityCheck, which first asks the server whether the device clock is right and then
 * compares yyyyMMdd dates. It then either PUTs the points or, when offline, adds them to a stored
 * unsent count for a later send. ApplicationStateManager holds the persistent state, and the
 * public flags and sentPoint carry the outcome of the last getPoint call.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import android.content.Context;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.contents.event.SightseeingDao;
import com.ixvabex.android.reagepro.music.contents.framecamera.FramecameraDao;

import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointManager {

	private Context _context = null;

	/**
	 * Returned only by the no-argument pointIntegrityCheck when nothing is waiting to be sent; it
	 * differs from SUCCESS.
	 */
	public static final String NO_UNTRANSMITTED_DATA = "1";


	/**
	 * Key of the launch entry in the sent-date map, stored alongside the menu action masters;
	 * menuName maps it to a fixed label.
	 */
	public static final String LAUNCH_POINT = "launchPoint";
	/**
	 * Used as the zero point value when an action has no stored points.
	 */
	public static final int POINT_TYPE_STARTING = 0;

	/** 送信日 */
	public static final String SENT_DATE = "sentDate";

	/**
	 * The codes below are compared in getPoint with the code held by a PointJsonBean.
	 */
	public static final String ERROE_CODE_NETWORK_ERROR ="EA0000001";
	public static final String ERROE_CODE_OTHER_ERRORS ="EA0000000";

	public static final String ERROE_CODE_INCORRECT_DATE_ERROR = "EA0000003";

	public static final String ERROE_CODE_DEVICE_TIME_IS_INCORRECT = "EA0000004";

	public static final String SUCCESS = "0";

	public static final String ERROE_CODE_POINTS_ALREADY_ACQUIRED = "EA0000002";
	/** 送信したポイント */
	public long sentPoint = 0;

	private ConfigurationManager _configurationManager = null;
	private ApplicationStateManager _applicationStateManager = null;

	/**
	 * Created lazily by getInstance and cleared by refresh.
	 */
	private static PointManager _pointManager = null;

	/**
	 * Set by getPoint and read through isPointGetToast; it is true only after a successful send
	 * that granted new points.
	 */
	public boolean isToast;
	/**
	 * Marks that getPoint is re-sending only the unsent count; it is cleared after that send
	 * succeeds, so the next success shows the toast.
	 */
	public boolean isALREADY_ACQUIRED;

	/**
	 * Building the instance rewrites the stored sent-date map from the current configuration, so
	 * refresh followed by getInstance picks up changed point values.
	 */
	private PointManager(Context context) {
		_context = context;
		_configurationManager = ConfigurationManager.getInstance(_context);
		_applicationStateManager = ApplicationStateManager.getInstance(_context);
		setPointLastSentDate();
	}

	/**
	 * The Context from the first call is kept for the instance's lifetime; later arguments are
	 * ignored until refresh.
	 */
	public synchronized static PointManager getInstance(Context context) {
		if(null != _pointManager){
			return _pointManager;
		}else{
			_pointManager = new PointManager(context);
			return _pointManager;
		}
	}

	public static void refresh(){
		_pointManager = null;
	}


	public boolean isPointUser(){
		if(null != _applicationStateManager.getPointUserId()){
			return true;
		}

		return false;
	}

	/**
	 * Sends the current epoch milliseconds as client_date to the server's date-time check and
	 * returns its verdict. A null reply is treated as no connection, which pointIntegrityCheck
	 * turns into ERROE_CODE_NETWORK_ERROR.
	 */
	public boolean isClientTimeCorrect() throws ConnectException{
		PointAPIClient pointAPIClient = new PointAPIClient(_context);
		PointJsonBean pointJsonBean = pointAPIClient.methodGet(pointAPIClient.getDateTimeCheckURL(), "client_date="+System.currentTimeMillis());
		if (null != pointJsonBean) {
			return pointJsonBean.isSuccess();
		} else {
			throw new ConnectException();
		}
	}


	private void setPointLastSentDate(){
		// Starts from the stored map when there is one, so entries for actions skipped below keep
		// their earlier values.
		Map<String, Map<String, String>> pointMap = new HashMap<String, Map<String, String>>();
		if (null != _applicationStateManager.getPointLastSentDate()) {
			pointMap = _applicationStateManager.getPointLastSentDate();
		}
		Map<String, Map<String, String>> pointLastSentDate = _applicationStateManager.getPointLastSentDate();

		try{
			// コンテンツ単位のポイント
			JSONObject jsonObject = _configurationManager.getJSONObject("menu");
			JSONArray jsonArray = jsonObject.getJSONArray("items");

			for(int i=0 ;jsonArray.length() > i; i++){
				JSONObject menuJsonObject = jsonArray.getJSONObject(i);
				// The null fallback lets a missing key be told apart from a configured zero; both
				// cases are skipped.
				String point = menuJsonObject.optString("menu_item_points",null);
				String menuActionMaster = menuJsonObject.optString("menu_item_action_master");

				Map<String, String> pointDate = new HashMap<String, String>();

				/** 該当アクションのポイントが存在しない場合 **/
				if(point == null || "0".equals(point) ){
					continue;
				}

				/** 送信日の記録がない場合 */
				if(pointLastSentDate == null ){
						// Yesterday as the sent date makes lastSentDateCheck pass today, so a
						// newly configured action can earn points at once.
						pointDate.put(SENT_DATE, getYesterday());
						pointDate.put("point",point);
						pointMap.put(menuActionMaster, pointDate);

				/** 送信日の記録がある場合 */
				} else {
					 Map<String, String> pointMapTag = pointLastSentDate.get(menuActionMaster);
						if(pointMapTag == null){
							pointDate.put(SENT_DATE, getYesterday());
						} else {
							// An action already recorded keeps its sent date, while its point
							// value is refreshed from the configuration.
							pointDate.put(SENT_DATE, pointMapTag.get(SENT_DATE));
						}
					pointDate.put("point",point);
					pointMap.put(menuActionMaster, pointDate);
				}
			}

			// 起動回数のポイント
			String appLaunchPoint = _configurationManager.getString("default_launch_points","0");
			// The launch entry follows the same rule under LAUNCH_POINT; a zero or missing launch
			// value leaves any stored launch entry untouched.
			Map<String,String> appLaunchPointSentDate = new HashMap<String, String>();

			if( appLaunchPoint == null || "0".equals(appLaunchPoint) ){

			}else{
				if( pointLastSentDate == null){
					appLaunchPointSentDate.put(SENT_DATE, getYesterday());

				}else{
					Map<String, String> pointMapTag = pointLastSentDate.get(LAUNCH_POINT);
					if(pointMapTag == null){
						appLaunchPointSentDate.put(SENT_DATE, getYesterday());
					}else{
						appLaunchPointSentDate.put(SENT_DATE, pointMapTag.get(SENT_DATE));
					}
				}
				appLaunchPointSentDate.put("point", appLaunchPoint);
				pointMap.put(LAUNCH_POINT, appLaunchPointSentDate);

			}
			// Saved once after both passes; a JSONException from the menu configuration skips the
			// save entirely.
			_applicationStateManager.savePointLastSentDate(pointMap);
		}catch(JSONException jsone){
			jsone.printStackTrace();
		}
	}

	/**
	 * @param menuActionMaster
	 * @return
	 */
	@SuppressWarnings("null")
	public int getMenuItemPoint(String menuActionMaster){
		// Reads the point value cached by setPointLastSentDate, not the configuration; the result
		// is zero when there is no map, no entry or no point.
		int menuItemPoint = POINT_TYPE_STARTING;
		Map<String, Map<String, String>> pointLastSentDate = _applicationStateManager.getPointLastSentDate();
		if(pointLastSentDate != null){
			Map<String, String> pointDate = pointLastSentDate.get(menuActionMaster);
			if(pointDate == null){
				return POINT_TYPE_STARTING;
			}else{
				if(pointDate.get("point") == null){
					return POINT_TYPE_STARTING;
				}
				menuItemPoint = Integer.parseInt(pointDate.get("point"));
			}
		}
		return menuItemPoint;
	}


	/**
	 * Checks run in a fixed order. First the device clock is checked via the server. Then, only if
	 * points are still unsent, no stored sent date may lie after today. Last, this action's sent
	 * date must be before today. For example, with unsent points and any entry dated tomorrow, the
	 * result is ERROE_CODE_INCORRECT_DATE_ERROR even when this action is eligible.
	 */
	public String pointIntegrityCheck(String aciton){
		// 端末時間が正しいかのチェック
		try  {
			if(!isClientTimeCorrect()){
				return ERROE_CODE_DEVICE_TIME_IS_INCORRECT;
			}
		}catch(ConnectException e){
			return ERROE_CODE_NETWORK_ERROR;
		}
		long pointUnsentCount = _applicationStateManager.getPointUnsentCount();
		// 送信日を取得
		Map<String,Map<String, String>> pointLastSentDate = _applicationStateManager.getPointLastSentDate();
		// Expects the action to have an entry, as setPointLastSentDate creates one for each action
		// with nonzero points.
		Map<String,String> dateMap =pointLastSentDate.get(aciton);
		String lastSentDate = dateMap.get(SENT_DATE);

		// ポイント送信未送信がない場合
		if(pointUnsentCount == 0){
			// 送信日のチェック
			if(lastSentDateCheck(lastSentDate)){
				return SUCCESS;
			}else{
				return ERROE_CODE_POINTS_ALREADY_ACQUIRED;
			}
			// ポイント 未送信がある場合
		} else{
			// 未送信ポイント有りの場合、ポイントを付加する日が本日以降でないかの判定
			for (Entry<String, Map<String, String>> entry : pointLastSentDate.entrySet()) {
				String sentDate = entry.getValue().get(SENT_DATE);
				if (isFutureDay(sentDate)) {
					return ERROE_CODE_INCORRECT_DATE_ERROR;
				}
			}
			// 送信日の判定
			if(lastSentDateCheck(lastSentDate)){
				return SUCCESS;
			}else{
				return ERROE_CODE_POINTS_ALREADY_ACQUIRED;
			}
	 }
	}

	/**
	 * Works without an action. It runs the same clock and future-date checks, but reports
	 * NO_UNTRANSMITTED_DATA instead of checking a send date when the unsent count is zero.
	 */
	public String pointIntegrityCheck(){

		// 端末時間が正しいかのチェック
		try  {
			if(!isClientTimeCorrect()){
			return ERROE_CODE_DEVICE_TIME_IS_INCORRECT;
			}
		}catch(ConnectException e){
			return ERROE_CODE_NETWORK_ERROR;
		}

		// ポイント送信未送信がない場合
		if(_applicationStateManager.getPointUnsentCount() == 0 ){
			return NO_UNTRANSMITTED_DATA;
		// ポイント 未送信がある場合
		} else{
			// 未送信ポイント有りの場合、ポイントを付加する日が本日以降でないかの判定
			Map<String, Map<String, String>> pointLastSentDate = _applicationStateManager.getPointLastSentDate();
			for (Entry<String, Map<String, String>> entry : pointLastSentDate.entrySet()) {
				String sentDate = entry.getValue().get(SENT_DATE);
				if (isFutureDay(sentDate)) {
					return ERROE_CODE_INCORRECT_DATE_ERROR;
				}
			}
			return SUCCESS;
		}
	}

	/**
	 * A date is eligible only when it is recorded and strictly before today; a date equal to today
	 * means the points were already given.
	 */
	private boolean lastSentDateCheck(String sentDate){
		// データがない場合はポイント送信不可
		if(sentDate == null){
			return false;
		}
		// ポイントの送信日付が本日よりも古いかの判定
		if (isPastDay(sentDate)) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * システム日付の収得
	 * @return
	 */
	public String getToday(){
		// The calendar uses the device's default time zone, so the day boundary follows local
		// time.
		GregorianCalendar gc = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(gc.getTime());
	}

	/**
	 * 本日の1日前の日付を収得
	 * @return
	 */
	public String getYesterday(){
		GregorianCalendar gc = new GregorianCalendar();
		gc.add(GregorianCalendar.DATE, -1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(gc.getTime());
	}

	/**
	 * ポイント付加をしようとしている日付が本日よりも古いかの判定
	 * @param sentDate
	 * @return
	 */
	public boolean isPastDay(String sentDate){
		// yyyyMMdd strings are fixed-width with the year first, so comparing them as integers
		// orders them by calendar day, and eight digits fit in an int.
		if(Integer.parseInt(getToday()) > Integer.parseInt(sentDate)){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * ポイント付加をしようとしている日付が本日よりも進んでいないかの判定
	 * @param sentDate
	 * @return
	 */
	public boolean isFutureDay(String sentDate){
		// Same comparison reversed; a date equal to today is neither past nor future.
		if(Integer.parseInt(getToday()) < Integer.parseInt(sentDate)){
			return true;
		}else{
			return false;
		}
	}

	// MEMO:ユーザー情報登録(失敗時に自動でリトライしない)
	public void userInformationRegistration(){
		PointAPIClient _pointAPIClient = new PointAPIClient(_context);
		ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(_context);
		// Stored user information is cleared before the request, so a null reply or a failure
		// leaves no point user until a later call succeeds.
		applicationStateManager.userInformationClear();
		PointJsonBean pointJsonBean = new PointJsonBean();
		// Posted with no body; a null bean is taken as a failed connection, and the method just
		// returns.
		pointJsonBean = _pointAPIClient.methodPost(_pointAPIClient.getUserInformationRegistrationURL(), (String) null);


		if(null == pointJsonBean ){
			return;
		}else if(pointJsonBean.isSuccess()){
			// The uuid and access token saved here are what getPoint later uses to build its
			// update request.
			applicationStateManager.savePointUserId(pointJsonBean.getUserId());
			applicationStateManager.savePointPinCode(pointJsonBean.getPinCode());
			applicationStateManager.savePointUuid(pointJsonBean.getUuid());
			applicationStateManager.savePointAccessToken(pointJsonBean.getAccessToken());
			applicationStateManager.saveUserRegist(false);
			applicationStateManager.sendProfileLastSentDay(0);
		}else{
			Log.e("==============", pointJsonBean.getCode()+":ユーザ登録失敗");
		}
	}

	/**
	 * Sends or defers points for one action. The integrity result picks one of three paths, each
	 * leaving a PointJsonBean from the PUT or one built locally with a failure code, and that bean
	 * then decides how stored state changes.
	 */
	public void getPoint(String action){
		ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(_context);
		PointManager pointManager = PointManager.getInstance(_context);
		PointAPIClient _pointAPIClient = new PointAPIClient(_context);
		int setPoint = pointManager.getMenuItemPoint(action);
		isToast = false;

		String pointIntegrityCheck = pointManager.pointIntegrityCheck(action);
		PointJsonBean pointJsonBean = new PointJsonBean();
		// Already earned today: if points were deferred, only those are sent, and
		// isALREADY_ACQUIRED suppresses the toast since nothing new is granted.
		if(pointIntegrityCheck.equals(ERROE_CODE_POINTS_ALREADY_ACQUIRED)){
			long unsentCount = applicationStateManager.getPointUnsentCount();
			if( unsentCount==0 ){
				pointJsonBean.setResult(false);
				pointJsonBean.setCode(pointIntegrityCheck);
			}else{
				Map<String,String> param = new HashMap<String, String>();
				param.put("access_token", applicationStateManager.getPointAccessToken());
				sentPoint = unsentCount;
				param.put("point",String.valueOf(sentPoint));
				param.put("free_word", menuName(action));
				isALREADY_ACQUIRED = true;
				pointJsonBean = _pointAPIClient.methodPut(_pointAPIClient
						.getPointInformationUpdateURL(applicationStateManager.getPointUuid()),param);
			}
		}else if(!pointIntegrityCheck.equals(SUCCESS)){

			if(pointIntegrityCheck.equals(ERROE_CODE_NETWORK_ERROR)){
				// Keeps this action's value in sentPoint so the offline branch below can add it to
				// the unsent count.
				sentPoint = setPoint;
			}

			pointJsonBean.setResult(false);
			pointJsonBean.setCode(pointIntegrityCheck);
		}else{
			long unsentCount = applicationStateManager.getPointUnsentCount();
			Map<String,String> param = new HashMap<String, String>();
			param.put("access_token", applicationStateManager.getPointAccessToken());
			// New and deferred points go in one request; for example, 3 unsent plus an action
			// worth 5 sends 8.
			sentPoint = unsentCount + setPoint;
			param.put("point",String.valueOf(sentPoint));
			param.put("free_word", menuName(action));
			pointJsonBean = _pointAPIClient.methodPut(_pointAPIClient
				.getPointInformationUpdateURL(applicationStateManager.getPointUuid()),param);
		}

		if(pointJsonBean.isSuccess()){
			applicationStateManager.savePointPoint(pointJsonBean.getPoint());
			// The unsent count is cleared because it was included in this send.
			applicationStateManager.savePointUnsentCount(0);
			applicationStateManager.savePointLastSentDate(action);
			// ポイントゲットの時
			if(!isALREADY_ACQUIRED){
				isToast = true;
			}else{
				isALREADY_ACQUIRED = false;
				isToast = false;
			}
		}else if(ERROE_CODE_NETWORK_ERROR.equals(pointJsonBean.getCode())){
			// 本日の未送信ポイントに現ポイントを足す
			if(pointManager.isPastDay(applicationStateManager.getPointLastSentDate(action))){
				applicationStateManager.savePointUnsentCountAdd(sentPoint);
				applicationStateManager.savePointLastSentDate(action);
				Log.e("=================", "オフラインポイント加算");
			}
		}else if(ERROE_CODE_INCORRECT_DATE_ERROR.equals(pointJsonBean.getCode())){
			// A future-dated entry discards the deferred points and resets the stored dates
			// through savePointLastSentDateAllToday.
			applicationStateManager.savePointUnsentCount(0);
			applicationStateManager.savePointLastSentDateAllToday();
		}else{
			// Other codes, including ERROE_CODE_DEVICE_TIME_IS_INCORRECT, change no stored state
			// and are only logged.
			Log.e("==============", pointJsonBean.getCode()+":ポイント取得失敗");
		}

	}

	/**
	 * コンテツクリア
	 */
	public void getContentClear(){
		// Deletes all sightseeing records and the frame camera's frame_acouired data, then blanks
		// the frame list build date and last frame ID.
		SightseeingDao sightseeingDao = SightseeingDao.getInstance(_context);
		sightseeingDao.deleteAll();

		FramecameraDao framecameraDao = FramecameraDao.getInstance(_context);
		framecameraDao.delete("frame_acouired");

		ApplicationStateManager.getInstance(_context).saveFrameListLastBuildDate("");
		ApplicationStateManager.getInstance(_context).saveLastFrameID("");
	}

	/**
	 * Builds the label sent as free_word with each point update. Launch gets a fixed label, a
	 * matching action gets its menu text plus a suffix, and the result is null when no item
	 * matches or the menu JSON cannot be read.
	 */
	private String menuName(String actionMaster){
		if(actionMaster.equals(LAUNCH_POINT)){
			return "アプリ起動";
		}

		try{
		JSONObject jsonObject = _configurationManager.getJSONObject("menu");
		JSONArray jsonArray = jsonObject.getJSONArray("items");
			for(int i=0 ;jsonArray.length() > i; i++){
				JSONObject menuJsonObject = jsonArray.getJSONObject(i);
				String menuActionMaster = menuJsonObject.optString("menu_item_action_master");
				if(menuActionMaster.equals(actionMaster)){
					String menuItemText = menuJsonObject.optString("menu_item_text");
					return menuItemText+"表示";
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * ポイントゲットのトーストを表示するか
	 * @return
	 */
	public boolean isPointGetToast(){
			// Reflects only the last getPoint call on this instance.
			return isToast;
	}

	public boolean isPointAcquired(int menuItemPoint){
		return false;
	}

}
