/*
 * Data holder for one point frame definition and its acquired state. It keeps text fields for ids,
 * names, messages, image file names and dates, an int acquisition condition, a list of check
 * points, a thumbnail byte array and two int delete flags. Each getter returns its field and each
 * setter assigns one field, with no validation or conversion.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import java.util.ArrayList;

public class PointFramesBean {
	
	/**
	 * String fields start as null, so a value that was never set reads back as null rather than as
	 * an empty string.
	 */
	private String last_build_date                 		= null;
	private String frame_id                             = null;
	private String frame_name                           = null;
	/**
	 * sequence_no is a String, so sorting by it compares text: "10" sorts before "2" unless the
	 * caller parses it.
	 */
	private String sequence_no                      	= null;
	private String subtitle                         	= null;
	private String message                          	= null;
	private String frame_image_name            			= null;
	private String thumbnail_image_name            		= null;
	/**
	 * expiration_date is stored as plain text; nothing here compares it with the current date.
	 */
	private String expiration_date                      = null;
	/**
	 * These three ints default to 0, so a value that was never set cannot be told apart from an
	 * explicit 0.
	 */
	private int    acquisition_condition                = 0;
	/**
	 * The list is stored and returned by reference, so edits through either side change this
	 * bean's contents.
	 */
	private ArrayList<String> check_points              = null;
	/**
	 * The byte array is kept as the same array that was passed in, so changing that array later
	 * changes the thumbnail this bean returns.
	 */
	private byte[] thumbnail_image_blob         		= null;
	private int 	frame_delete_flg					= 0;
	private int acquired_delete_flg						= 0;
	//--------------------------------------------------
	// 最終更新日時
	//--------------------------------------------------
	public String getLast_build_date() {
		return last_build_date;
	}
	public void setLast_build_date(final String last_build_date) {
		this.last_build_date = last_build_date;
	}
	//--------------------------------------------------
	// フレームID
	//--------------------------------------------------
	public String getFrame_id() {
		return frame_id;
	}
	public void setFrame_id(final String frame_id) {
		this.frame_id = frame_id;
	}
	//--------------------------------------------------
	// フレーム名
	//--------------------------------------------------
	public String getFrame_name() {
		return frame_name;
	}
	public void setFrame_name(final String frame_name) {
		this.frame_name = frame_name;
	}
	//--------------------------------------------------
	// 順序
	//--------------------------------------------------
	public String getSequence_no() {
		return sequence_no;
	}
	public void setSequence_no(final String sequence_no) {
		this.sequence_no = sequence_no;
	}
	//--------------------------------------------------
	// サブタイトル
	//--------------------------------------------------
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(final String subtitle) {
		this.subtitle = subtitle;
	}
	//--------------------------------------------------
	// フレームメッセージ
	//--------------------------------------------------
	public String getMessage() {
		return message;
	}
	public void setMessage(final String message) {
		this.message = message;
	}
	//--------------------------------------------------
	// フレーム画像のファイル名
	//--------------------------------------------------
	public String getFrame_image_name() {
		return frame_image_name;
	}
	//--------------------------------------------------
	// フレーム画像のファイル名
	//--------------------------------------------------
	public void setFrame_image_name(final String frame_image_name) {
		this.frame_image_name = frame_image_name;
	}
	//--------------------------------------------------
	// フレーム画像のサムネイル画像のファイル名
	//--------------------------------------------------
	public String getThumbnail_image_name() {
		return thumbnail_image_name;
	}
	//--------------------------------------------------
	// フレーム画像のサムネイル画像のファイル名
	//--------------------------------------------------
	public void setThumbnail_image(final String thumbnail_image_name) {
		this.thumbnail_image_name = thumbnail_image_name;
	}
	//--------------------------------------------------
	// 有効期限
	//--------------------------------------------------
	public String getExpiration_date() {
		return expiration_date;
	}
	public void setExpiration_date(final String expiration_date) {
		this.expiration_date = expiration_date;
	}
	//--------------------------------------------------
	// 獲得条件
	//--------------------------------------------------
	public int getAcquisition_condition() {
		return acquisition_condition;
	}
	public void setAcquisition_condition(final int acquisition_condition) {
		this.acquisition_condition = acquisition_condition;
	}
	//--------------------------------------------------
	// チェックポイント
	//--------------------------------------------------
	public ArrayList<String> getCheck_points() {
		return check_points;
	}
	public void setCheck_points(final ArrayList<String> check_points) {
		this.check_points = check_points;
	}
	//--------------------------------------------------
	// 画像のバイナリ
	//--------------------------------------------------
	public byte[] getThumbnail_image_blob() {
		return thumbnail_image_blob;
	}
	public void setThumbnail_image_blob(final byte[] thumbnail_image_blob) {
		this.thumbnail_image_blob = thumbnail_image_blob;
	}
	//--------------------------------------------------
	// 削除フラグ —— フレーム定義
	//--------------------------------------------------
	public int getFrame_delete_flg() {
		return frame_delete_flg;
	}
	/**
	 * The two delete flags are separate fields; setting one leaves the other unchanged.
	 */
	public void setFrame_delete_flg(final int frame_delete_flg) {
		this.frame_delete_flg = frame_delete_flg;
	}
	//--------------------------------------------------
	// 削除フラグ —— 獲得フレーム
	//--------------------------------------------------
	public int getAcquired_delete_flg() {
		return acquired_delete_flg;
	}
	public void setAcquired_delete_flg(final int acquired_delete_flg) {
		this.acquired_delete_flg = acquired_delete_flg;
	}
}
