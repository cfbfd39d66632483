/*
 * Plain data holder for check-in information: a count, a list of check-in strings, a guid and a
 * from/to date pair. Every field is null until its setter runs, and the accessors read and write
 * the fields directly with no checks.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import java.util.ArrayList;

public class PointCheckinBean {

	/**
	 * The count is held as text rather than a number, so callers must parse it themselves.
	 */
	private String all_count                 		= null;
	private ArrayList<String> checkin_list 				= null;
	private String guid                       		= null;
	/**
	 * The two dates are free-form strings; nothing here checks their format or that fromDate comes
	 * before toDate.
	 */
	private String fromDate						 	= null;
	private String toDate						 	= null;
	//--------------------------------------------------
	// 登録回数
	//--------------------------------------------------
	public String getAll_count() {
		return all_count;
	}
	public void setAll_count(final String all_count) {
		this.all_count = all_count;
	}
	//--------------------------------------------------
	// チェックイン一覧
	//--------------------------------------------------
	public ArrayList<String> getCheckin_list() {
		// Returns the stored list itself, so changes made through the returned list show up in
		// this bean.
		return checkin_list;
	}
	public void setCheckin_list(final ArrayList<String> checkin_list) {
		this.checkin_list = checkin_list;
	}
	//--------------------------------------------------
	// guid
	//--------------------------------------------------
	public String getGuid() {
		return guid;
	}
	public void setGuid(final String guid) {
		this.guid = guid;
	}
	//--------------------------------------------------
	// fromDate
	//--------------------------------------------------
	public String getFromDate() {
		return fromDate;
	}
	public void setFromDate(final String fromDate) {
		this.fromDate = fromDate;
	}
	//--------------------------------------------------
	// toDate
	//--------------------------------------------------
	public String getToDate() {
		return toDate;
	}
	public void setToDate(final String toDate) {
		this.toDate = toDate;
	}
}
