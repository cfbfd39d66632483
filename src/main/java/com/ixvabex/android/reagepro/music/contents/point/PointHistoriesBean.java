/*
 * Holds the fields of one point history entry as plain strings, each written through its own
 * setter. Every field starts as null and stays null until its setter is called, so an entry filled
 * only in part keeps nulls in the fields it was not given.
 */
package com.ixvabex.android.reagepro.music.contents.point;

/**
 * One entry of <code>histories</code> in a point API response
 * (filled by {@link PointAPIClient}).
 */
public class PointHistoriesBean {

	/**
	 * All values, the point amounts included, are kept as the strings they were given, so no
	 * parsing or number checks happen in this bean.
	 */
	private String id								= null;
	private String user_entity_id					= null;
	private String point_id							= null;
	private String point_diff						= null;
	private String point_hist						= null;
	private String log_date							= null;
	private String log_type							= null;
	//--------------------------------------------------
	// 履歴ID
	//--------------------------------------------------
	public void setId(final String id) {
		this.id = id;
	}
	//--------------------------------------------------
	// ユーザーエンティティID
	//--------------------------------------------------
	public void setUserEntityId(final String userEntityId) {
		this.user_entity_id = userEntityId;
	}
	//--------------------------------------------------
	// ポイントID
	//--------------------------------------------------
	public void setPointId(final String pointId) {
		this.point_id = pointId;
	}
	//--------------------------------------------------
	// ポイント増減
	//--------------------------------------------------
	public void setPointDiff(final String pointDiff) {
		// Stored exactly as passed, with any sign or formatting unchanged.
		this.point_diff = pointDiff;
	}
	//--------------------------------------------------
	// 変動後ポイント
	//--------------------------------------------------
	public void setPointHist(final String pointHist) {
		this.point_hist = pointHist;
	}
	//--------------------------------------------------
	// 記録日時
	//--------------------------------------------------
	public void setLogDate(final String logDate) {
		this.log_date = logDate;
	}
	//--------------------------------------------------
	// 記録種別
	//--------------------------------------------------
	public void setLogType(final String logType) {
		// A repeated call overwrites the earlier value; nothing is validated.
		this.log_type = logType;
	}
}
