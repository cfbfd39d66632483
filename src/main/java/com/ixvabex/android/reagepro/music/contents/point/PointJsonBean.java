/*
 * Carries one point API response: a success flag and result code, the account credentials, four
 * profile attributes, the point balance as text, and lists of history, frame and check-in entries.
 * Each field is written through its setter and read back through its getter. isSuccess combines
 * the flag and the code into one answer. The three lists start empty rather than null, so readers
 * can iterate them even when no setter touched them.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the point API (filled by {@link PointAPIClient}).
 * <p>
 * <code>result</code> and <code>code</code> are always set; the other fields
 * only when <code>code</code> is {@link PointAPIClient#SUCCESS}.
 */
public class PointJsonBean {

	/**
	 * Defaults to false, so a bean whose result was never set reports failure from isSuccess.
	 */
	private boolean result							= false;
	private String code								= null;
	private String uuid								= null;
	private String user_id							= null;
	private String pin_code							= null;
	private String access_token						= null;
	private String attribute1						= null;
	private String attribute2						= null;
	private String attribute3						= null;
	private String attribute4						= null;
	private String point							= null;
	/**
	 * Each list starts as an empty ArrayList; its setter replaces the list reference rather than
	 * copying entries into it.
	 */
	private List<PointHistoriesBean> histories		= new ArrayList<PointHistoriesBean>();
	private List<PointFramesBean> frames			= new ArrayList<PointFramesBean>();
	private List<PointCheckinBean> checkins			= new ArrayList<PointCheckinBean>();
	//--------------------------------------------------
	// 実行結果
	//--------------------------------------------------
	public void setResult(final boolean result) {
		this.result = result;
	}
	/**
	 * @return true if the call succeeded (result true and code "0")
	 */
	public boolean isSuccess() {
		// Both checks must pass: a true result with any other code, or the success code with a
		// false result, gives false. Calling equals on the constant means a null code gives false
		// instead of throwing.
		return result && PointAPIClient.SUCCESS.equals(code);
	}
	//--------------------------------------------------
	// 結果コード
	//--------------------------------------------------
	public String getCode() {
		// Null until setCode is called.
		return code;
	}
	public void setCode(final String code) {
		this.code = code;
	}
	//--------------------------------------------------
	// UUID
	//--------------------------------------------------
	public String getUuid() {
		return uuid;
	}
	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}
	//--------------------------------------------------
	// ユーザーID
	//--------------------------------------------------
	public String getUserId() {
		return user_id;
	}
	public void setUserId(final String userId) {
		this.user_id = userId;
	}
	//--------------------------------------------------
	// PINコード
	//--------------------------------------------------
	public String getPinCode() {
		return pin_code;
	}
	public void setPinCode(final String pinCode) {
		this.pin_code = pinCode;
	}
	//--------------------------------------------------
	// アクセストークン
	//--------------------------------------------------
	public String getAccessToken() {
		return access_token;
	}
	public void setAccessToken(final String accessToken) {
		this.access_token = accessToken;
	}
	//--------------------------------------------------
	// 属性1 (生年月日 yyyyMMdd)
	//--------------------------------------------------
	public String getAttribute1() {
		return attribute1;
	}
	public void setAttribute1(final String attribute1) {
		this.attribute1 = attribute1;
	}
	//--------------------------------------------------
	// 属性2 (性別)
	//--------------------------------------------------
	public String getAttribute2() {
		return attribute2;
	}
	public void setAttribute2(final String attribute2) {
		this.attribute2 = attribute2;
	}
	//--------------------------------------------------
	// 属性3
	//--------------------------------------------------
	public String getAttribute3() {
		return attribute3;
	}
	public void setAttribute3(final String attribute3) {
		this.attribute3 = attribute3;
	}
	//--------------------------------------------------
	// 属性4
	//--------------------------------------------------
	public String getAttribute4() {
		return attribute4;
	}
	public void setAttribute4(final String attribute4) {
		this.attribute4 = attribute4;
	}
	//--------------------------------------------------
	// ポイント
	//--------------------------------------------------
	public String getPoint() {
		// The balance is kept as text; callers must parse it themselves and handle null.
		return point;
	}
	public void setPoint(final String point) {
		this.point = point;
	}
	//--------------------------------------------------
	// ポイント履歴
	//--------------------------------------------------
	public List<PointHistoriesBean> getPointHistories() {
		// Returns the bean's own list, so adding to or removing from it changes this response.
		return histories;
	}
	public void setPointHistories(final List<PointHistoriesBean> histories) {
		// Keeps the given reference as it is; passing null makes the getter return null instead of
		// an empty list.
		this.histories = histories;
	}
	//--------------------------------------------------
	// 取得済みフレーム
	//--------------------------------------------------
	public List<PointFramesBean> getPointFrames() {
		// Same list sharing as the histories: the caller gets the stored list itself.
		return frames;
	}
	public void setPointFrames(final List<PointFramesBean> frames) {
		this.frames = frames;
	}
	//--------------------------------------------------
	// チェックイン一覧
	//--------------------------------------------------
	public List<PointCheckinBean> getPointCheckins() {
		return checkins;
	}
	/**
	 * Like the other list setters, stores the reference without copying or checking it for null.
	 */
	public void setPointCheckins(final List<PointCheckinBean> checkins) {
		this.checkins = checkins;
	}
}
