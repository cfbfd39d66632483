/*
 * Keeps the on-device frame tables in step with the POINT server and decides which frames the user
 * has earned. setFrameListInfo downloads the frame list on a background task. It flags every
 * stored frame as deleted, then re-registers each downloaded frame with its check-in conditions
 * and records newly acceptable frames as acquired. Afterwards it fetches missing thumbnails and
 * refreshes the acquired-frame rows. getFrame applies the same acceptance test after a check-in at
 * a spot, and isAcceptable combines the frame's delete flag, acquisition condition, expiry date
 * and check-in coverage. The unsent frame-ID list in ApplicationStateManager is shared state: IDs
 * are appended on acquisition and removed only when the server reports success.
 */
package com.ixvabex.android.reagepro.music.contents.framecamera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.event.SightseeingDao;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointFramesBean;
import com.ixvabex.android.reagepro.music.contents.point.PointJsonBean;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers and no instance state.
 */
public class FrameCameraUtil {

	/**
	 * 画像を共有する.
	 * 
	 */
	public static void shareSNS(Activity activity, String filepath) {

		File sharefile = new File(filepath);
		// getUriForFile throws IllegalArgumentException when no FileProvider with this authority
		// is declared or the file lies outside its configured paths.
		String authority = activity.getApplicationContext().getPackageName() + ".fileprovider";

		Uri imgUri = FileProvider.getUriForFile(activity.getApplicationContext(), authority, sharefile);

		// 共有する画像を指定
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
		builder.setStream(imgUri);
		// The MIME type is always image/png, whatever format the file at filepath has.
		builder.setType("image/png");

		// インテントを起動
		builder.startChooser();

	}
	
	/**
	 * フレーム情報をPOINTサーバより取得し内部DBへ格納する.
	 * 
	 * @param context
	 * @param allDownload trueの場合last_build_dateに関係なく内部DBを更新する
	 *                    falseの場合last_build_dateが保持しているものと異なる場合のみ更新する
	 */
	public static void setFrameListInfo(final Context context, final boolean allDownload) {
		
		// Runs the download and all DB work off the UI thread. The Long result is 0 when nothing
		// was registered, the return of the last condition registration otherwise, or -1 on any
		// exception.
		AsyncTask<Void, Void, Long> asyncTask = new AsyncTask<Void, Void, Long>(){

			@Override
			protected Long doInBackground(Void... params) {
				Long result = 0L;
				
				try {
					// Offline, the task does nothing and finishes with 0.
					if (Util.isNetworkConnected(context) == true) {
						// クライアント時刻が正しいか否かを取得
						final boolean isTimeCorrect = PointManager.getInstance(context).isClientTimeCorrect();
						
						final String frameJson = FrameManager.getInstance(context).downloadFrameList();
						final List<PointFramesBean> list = FrameManager.setJsonData(frameJson, context);
						
						if(list != null && list.size() > 0) {
							// The first bean's last_build_date stands for the whole list. The DB
							// is rebuilt when that date is non-empty and differs from the stored
							// one, or when allDownload is true; e.g. stored "A", received "A" and
							// allDownload false skips all DB work.
							PointFramesBean frameBean = list.get(0);
							
							//last_build_dateが取得可能かつ保持しているlast_build_dateと異なる場合のみdb更新
							if((frameBean.getLast_build_date().isEmpty() == false && ApplicationStateManager.getInstance(context).getFrameListLastBuildDate().equals(frameBean.getLast_build_date()) == false) || allDownload == true) {
								final FramecameraDao dao = FramecameraDao.getInstance(context);
								// フレーム表示条件を一度消去
								dao.delete("frame_acquisition_condition");
								
								//設定されているframeデータを全て削除をする
								// テーブルより全て取得
								List<ContentValues> frame_values = dao.selectAll("frame");
								// Soft-deletes every stored frame by writing it back with
								// delete_flg 1. Frames missing from the new list stay flagged,
								// which isAcceptable, downloadThumbnail and initFrameImage all
								// treat as unavailable.
								for (int k = 0; k < frame_values.size(); k++) {
									//テーブルより取り出したデータ
									ContentValues cvs = frame_values.get(k);
									cvs.put(RssData.FrameField.delete_flg.name(), 1);
									// データベースに登録
									dao.registration("frame",
											dao.createContentValueFrame(dao.createFrameBeanFrame(cvs)));
								}
								
								for (int i = 0; i < list.size(); i++) {
									
									final PointFramesBean fr = list.get(i);
									
									// テーブルより全て取得
									List<ContentValues> values = dao.selectAll("frame");
									// Re-reads the table for each downloaded frame. When a stored
									// row has the same frame ID but a different thumbnail name,
									// the bean's blob is nulled so downloadThumbnail fetches the
									// new image.
									for (int k = 0; k < values.size(); k++) {
										//テーブルより取り出したデータ
										ContentValues cvs = values.get(k);
										if(cvs.getAsString(RssData.FrameField.frame_id.name()).equals(fr.getFrame_id())){
											//フレームIDが同じでサムネイル画像名が異なる場合のみblobを消去
											if(!cvs.getAsString(RssData.FrameField.thumbnail_image_name.name()).equals(fr.getThumbnail_image_name())) {
												//画像情報も差し替え
												fr.setThumbnail_image_blob(null);
											}
										}
										// Runs once per stored row, so the bean's delete flag
										// becomes 0 whenever the table has any rows. With an empty
										// table it keeps the value parsed from the JSON.
										fr.setFrame_delete_flg(0);
									}
									
									// データベースに登録
									dao.registration("frame",
											dao.createContentValueFrame(fr));

									//フレーム表示条件を登録する
									ArrayList<String> check_points = fr.getCheck_points();
									if (check_points != null && check_points.size() > 0) {
										for (String check_point : check_points) {
											// Registers one condition row per check point; result
											// keeps only the last registration's return value.
											result = dao.registration("frame_acquisition_condition",
													dao.createContentValueAcouisition(fr,check_point), check_point);
										}
									}
									
									//フレーム条件を全て満たす場合フレーム取得処理を行う
									if(isTimeCorrect) {
										// Acquisition is tried only when the client clock was
										// judged correct, because isAcceptable compares the expiry
										// date against the current time.
										if(FrameCameraUtil.isAcceptable(context, fr.getFrame_id())) {
											//フレームがまだ取得履歴に登録されていない場合（登録日を含めて検索）
											ContentValues values2 = dao.createContentValueAcquiredField(fr);
											// isExistData separates a first acquisition from an
											// update. New rows get today's date formatted as
											// yyyyMMdd.
											if(!dao.isExistData("frame_acouired", values2)) {
												//登録
												final Calendar now = Util.getCurrentCurendar(Calendar.DATE);
												SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
												// 取得日をセット
												values2.put(RssData.FrameAcquiredField.get_fame_date.name(), sdf.format(now.getTime()));
												// データベースに登録
												dao.registration("frame_acouired", values2);
												// 未同期一覧に入れる
												ArrayList<String> not_send_frame = ApplicationStateManager.getInstance(context).getNotSendFrame();
												not_send_frame.add(fr.getFrame_id());
												// The updated list is saved before any upload
												// starts, so an ID whose request fails stays queued.
												ApplicationStateManager.getInstance(context).saveNotSendFrame(not_send_frame);
												// 未送信リストの分処理
												for(int idx = 0; idx < not_send_frame.size(); idx++) {
													// Sends every queued ID again, not only the new one,
													// so earlier failed uploads are retried here.
													FrameCameraUtil.userAddFrameLInfomation(context, not_send_frame.get(idx));
												}
											} else {
												//すでに取得済みのデータを更新
												dao.registration("frame_acouired", values2);
											}
										}
									}
								}
								
								// サムネイルがnullの場合ダウンロード処理へ入れる
								FrameCameraUtil.downloadThumbnail(context);
								
								// blobの画像情報取得しに行く
								FrameCameraUtil.initFrameImage(context);
								
								//前回取得したlast_build_dateを更新
								//クライアント時刻が正しくない場合は更新しない
								if(isTimeCorrect) {
									// The stored date is left unchanged when the clock is wrong,
									// so the next run with allDownload false rebuilds the DB
									// again.
									ApplicationStateManager.getInstance(context).saveFrameListLastBuildDate(frameBean.getLast_build_date());
								}
							}
						}
					}
				} catch (Exception e) {
					Log.e("setFrameListInfo-exception", "" + e);
					// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the
					// -1 is never logged there.
					cancel(true);
					return (long) -1;
				}

				return result;
			}

			@Override
			protected void onPostExecute(Long result) {
				Log.e("setFrameListInfo-onPostExecute", "" + result);
			}

		};
		asyncTask.execute((Void)null);
	}

	/**
	 * イメージAsyncクラスの処理を呼ぶ.
	 * 
	 * @param context
	 * @param value
	 * @param table
	 * @param img_column
	 * @param blob_column
	 */
	public static void imageDownloadTask(final Context context, final ContentValues value,
			String table, String img_column, String blob_column) {
		// イメージ画像FRAME取得＋取得済みデータに上書き
		ImageDownloadTask task = new ImageDownloadTask(context, value, table, img_column, blob_column);
		// Runs one background download for one row; the row's ContentValues are filled in and
		// written back by the task.
		task.execute();

	}

	/**
	 * 非同期でサーバから画像情報を取得する.
	 */
	private static class ImageDownloadTask extends AsyncTask<Void, Void, Long> {
		/**
		 * The row being completed; the task puts the encoded image into it and registers it into
		 * _table.
		 */
		private Context _context;
		private ContentValues _value;
		private String _table;
		private String _img_column;
		private String _blob_column;

		ImageDownloadTask(Context context, ContentValues value,
				String table, String img_column, String blob_column
				) {
			this._context = context;
			this._value = value;
			this._table = table;
			this._img_column = img_column;
			this._blob_column = blob_column;
		}

		@Override
		protected Long doInBackground(Void... params) {

			// データベースの登録結果を返却
			Long unerId = (long) 0;

			InputStream istream = null;

			try {
				// png、jpg、jpegの順に存在する画像URLを探す
				String url = Util.getDownloadRootUrl(_context) + _value.getAsString(_img_column) + ".png";
				// Probes .png, then .jpg, then .jpeg with HEAD requests. If none answers 200, the
				// .jpeg URL is still opened and a missing file surfaces as an IOException, giving
				// -1.
				if(!isExistURL(url)) {
					url = Util.getDownloadRootUrl(_context) + _value.getAsString(_img_column) + ".jpg";
					if(!isExistURL(url)) {
						url = Util.getDownloadRootUrl(_context) + _value.getAsString(_img_column) + ".jpeg";
					}
				}
				istream = new URL(url).openStream();
				// 画像を受け取って形成
				Bitmap bm = BitmapFactory.decodeStream(istream);
				// If decoding fails, unerId stays 0 and nothing is written.
				if (bm != null) {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// Every source format is re-encoded as PNG; PNG is lossless, so the quality
					// value of 100 has no effect.
					bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
					byte[] b = byteArrayOutputStream.toByteArray();
					_value.put(_img_column, _value.getAsString(_img_column));
					_value.put(_blob_column, b);

					// データベースに登録
					FramecameraDao dao = FramecameraDao.getInstance(_context);
					// Returns the registration result, logged in onPostExecute.
					unerId = dao.registration(_table, _value);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return (long) -1;
			} finally {
				if (istream != null) {
					try {
						istream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			return unerId;
		}

		@Override
		protected void onPostExecute(Long result) {
			Log.e("ImageDownloadTask", "" + result);
		}

		@Override
		protected void onCancelled() {

		}

	}

	/**
	 * フレームの日付期限まで間に合っているかを返却.
	 * 
	 * @param date
	 * @return true:間に合っている　false:間に合ってない
	 */
	public static boolean isInDueDate(final String date) {
		// A null, empty or "0" expiry means the frame never expires, so it counts as in date.
		if (date == null || date.isEmpty() == true || date.equals("0")) {
			return true;
		} else {
			// 現在日時を取得
			final Calendar nowDate = Util.getCurrentCurendar(Calendar.SECOND);

			// Expects a 14-digit timestamp; any string SimpleDateFormat cannot parse makes the
			// frame count as expired.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
			Calendar dueCal = Calendar.getInstance();
			try {
				dueCal.setTime(sdf.parse(date));
			} catch (ParseException e) {
				return false;
			}
			//期限日が現在時刻よりも同じまたは後かを調べる
			if (dueCal.compareTo(nowDate) < 0) {
				// Only a deadline strictly before now fails; a deadline equal to the current time
				// still passes.
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * 設定したチェックインのすべてをしたかを返す.
	 * 
	 * @param frame_id
	 * @return true:すべてした false:まだ
	 */
	private static boolean isFrameCheckined(final Context context, final String frame_id) {
		// フレームIDに該当するもの全てを取得
		FramecameraDao dao2 = FramecameraDao.getInstance(context);
		// Loads every condition row for this frame, one per spot that must be checked in.
		List<ContentValues> values = dao2
				.selectAll("frame_acquisition_condition", frame_id);
		final int size = values.size();

		if (size == 0) {
			// A frame with no conditions counts as fully checked in.
			return true;
		} else {
			// 条件と一致したかチェック
			int count = 0;
			SightseeingDao checkin_dao = SightseeingDao.getInstance(context);
			List<ContentValues> list = checkin_dao.getCheckinDatas();
			for (ContentValues checkin : list) {
				// チェックイン済のものに対して処理
				final int is_checkin = checkin.getAsInteger(RssData.CheckinField.is_checkin
						.name());
				if (is_checkin == 1) {
					String guid = checkin.getAsString(RssData.CheckinField.guid.name());
					// The spot ID is the part of the guid after the first "/". For example,
					// "feed/123" gives "123", and a guid without "/" is used whole, since indexOf
					// returns -1.
					String spot_id = guid.substring(guid.indexOf("/") + 1);
					// 条件箇所を一つずつ探しに行く
					for (ContentValues value : values) {
						if (value.getAsString(RssData.FrameAcquisitionCondition.spot_id.name())
								.equals(spot_id)) {
							// Adds one for each condition row whose spot matches a checked-in
							// spot.
							count++;
						}
					}
				}
			}

			// Satisfied only when the matches equal the number of conditions; e.g. 3 conditions
			// and 3 matching check-ins give true.
			if (size == count) {
				return true;
			} else {
				return false;
			}

		}
	}
	
	/**
	 * フレームが取得可能かを判断する.
	 * 
	 * @param context
	 * @param frame_id
	 * @return true:取得できる false:取得できない
	 */
	private static boolean isAcceptable(Context context, String frame_id) {
		boolean isAccept = false;

		// フレームIDに該当するフレームを取得
		FramecameraDao dao = FramecameraDao.getInstance(context);
		// A frame ID with no row in the frame table is never acceptable.
		ContentValues value = dao.select("frame", frame_id);
		
		if (value != null) {
			//そもそもフレームが無効な場合はすぐに返す
			if(value.getAsInteger(RssData.FrameField.delete_flg.name()) != 0) {
				return false;
			}
			
			// Only acquisition_condition 0 is handled here; any other value leaves isAccept false.
			// When it is 0, the expiry date and then the check-ins are checked.
			if (value.getAsInteger(RssData.FrameField.acquisition_condition.name()) == 0) {
				// 期限を見る
				String due_date = value.getAsString(RssData.FrameField.expiration_date.name());
				if (isInDueDate(due_date)) {
					// 取得チェックを見る
					if (isFrameCheckined(context, value.getAsString(RssData.FrameField.frame_id.name()))) {
						isAccept = true;
					}
				}
			}
		}
		return isAccept;
	}

	/**
	 * Blobの画像がnullのものを対象に画像をダウンロードする.
	 * 
	 * @param context
	 */
	private static void downloadThumbnail(final Context context) {
		// データベース::FRAMEのテーブルより全て取得
		FramecameraDao dao = FramecameraDao.getInstance(context);
		// テーブルより全て取得
		List<ContentValues> values = dao.selectAll("frame");
		for (int j = 0; j < values.size(); j++) {
			//テーブルより取り出したデータから画像が取得済みで無いものを探す
			ContentValues cvs = values.get(j);
			final int delete_flg = cvs.getAsInteger(RssData.FrameField.delete_flg.name());
			// Starts one ImageDownloadTask per row that is active, names a thumbnail and has no
			// blob yet. The tasks run in the background, so this method returns before any image
			// is stored.
			if (delete_flg == 0 && cvs.getAsString(RssData.FrameField.thumbnail_image_name.name()).isEmpty() == false && cvs.getAsByteArray(RssData.FrameField.thumbnail_image_blob.name()) == null) {
				// 画像情報先にとる
				FrameCameraUtil.imageDownloadTask(context, cvs, "frame",
						RssData.FrameField.thumbnail_image_name.name(),
						RssData.FrameField.thumbnail_image_blob.name());
			}
		}
	} 

	
	/**
	 * 取得済みフレームの有効性と画像情報を更新する.
	 * 
	 * @param context
	 */
	public static void initFrameImage(final Context context) {
		// データベース::FRAMEのテーブルより全て取得
		FramecameraDao dao = FramecameraDao.getInstance(context);

		// テーブルより全て取得
		List<ContentValues> values = dao.selectAll("frame");
		List<ContentValues> acquiredValues = dao.selectAll("frame_acouired");

		//すべてのフレーム取得履歴から取得済みのフレーム情報に対して削除されているかを判断する
		for (int i = 0; i < acquiredValues.size(); i++) {
			ContentValues acquired_cvs = acquiredValues.get(i);
			String acquired_id = acquired_cvs.getAsString(RssData.FrameAcquiredField.frame_id.name());
			// Starts as deleted, so an acquired frame whose ID is no longer in the frame table, or
			// whose frame is flagged or expired, is marked invalid.
			int delete_flg = 1;
			
			for (int j = 0; j < values.size(); j++) {
				//テーブルより取り出したデータ
				ContentValues cvs = values.get(j);
				String id = cvs.getAsString(RssData.FrameField.frame_id.name());
				//対象のフレームが設定されているか否かをチェックする
				if(acquired_id.equals(id)){
					if(cvs.getAsInteger(RssData.FrameField.delete_flg.name()) == 0 && FrameCameraUtil.isInDueDate(cvs.getAsString(RssData.FrameField.expiration_date.name()))) {
						delete_flg = 0;
					}
					
					boolean setImage = false;
					//取得済みデータの場合更新作業へ
					if (acquired_cvs.getAsByteArray(RssData.FrameAcquiredField.frame_image_blob.name()) == null && cvs.getAsString(RssData.FrameField.frame_image_name.name()).isEmpty() == false) {
						// Marks a refresh when the acquired row has no image but the frame names
						// one.
						setImage = true;
					}
					if (acquired_cvs.getAsByteArray(RssData.FrameAcquiredField.frame_image_blob.name()) != null && cvs.getAsString(RssData.FrameField.frame_image_name.name()).isEmpty() == false) {
						//画像名が設定されていてblobデータがnullでは無い場合
						if(!cvs.getAsString(RssData.FrameField.frame_image_name.name()).equals(acquired_cvs.getAsString(RssData.FrameAcquiredField.frame_image_name.name()))) {
							//blobデータを一度クリアする
							setImage = true;
						}
					}
					if(setImage) {
						// Copies the new image name and clears the old blob, so the acquired row
						// no longer holds an image that belongs to a different name.
						acquired_cvs.put(RssData.FrameAcquiredField.frame_image_name.name(), cvs.getAsString(RssData.FrameField.frame_image_name.name()));
						acquired_cvs.putNull(RssData.FrameAcquiredField.frame_image_blob.name());
					}
				}
			}
			//フレームの有効性を更新する
			dao.update("frame_acouired", dao.updateAcquiredFieldDeleteFlg(acquired_cvs,  delete_flg));
		}
	}
	
	/**
	 * スポットに紐づくフレームの取得チェックを行う.
	 * 
	 * @param context
	 */
	public static void getFrame(final Context context, final String spot_id, final String spot_name) {
		//スポットIDに紐づくフレーム情報を取得する
		FramecameraDao dao = FramecameraDao.getInstance(context);
		// Gets the condition rows that reference this spot, one per frame that needs a check-in
		// here.
		final List<ContentValues> frame_values = dao.selectAllSpotIds("frame_acquisition_condition",
				spot_id);

		// メッセージ表示
		MultipleLanguagesManager lang_manager = MultipleLanguagesManager.getInstance(context);
		StringBuffer message_buffer = new StringBuffer();
		// The message always starts with the check-in text; frame names are appended below it only
		// when frames are newly acquired.
		message_buffer.append(String.format(lang_manager.getMessageResource("checkin_spot_checkin"), spot_name));

		StringBuffer frame_name_buffer = new StringBuffer();

		//取得したフレーム情報に対しチェックインで鍵が開いているかどうかを判断にいく
		for (ContentValues cv : frame_values) {
			// Reads the frame ID from the condition row using the acquired-table field name.
			final String frame_id = cv.getAsString(RssData.FrameAcquiredField.frame_id.name());
			if (frame_id != null && !frame_id.isEmpty()) {
				// 取得条件合っているのかチェックへ
				if (isAcceptable(context, frame_id) == true) {
					//フレーム取得可能なのできっと有効
					final ContentValues fvalue = dao.select("frame", frame_id);
					
					// 取得時に使用されるデータに変換.
					final ContentValues values = dao.createContentValueAcquiredField(dao
							.createFrameBeanAcquiredField(fvalue));
					
					// Only first-time acquisitions get a date, a name in the message and a place
					// in the unsent list; repeats are just re-registered.
					if(!dao.isExistData("frame_acouired", values)) {
							//登録
							final Calendar now = Util.getCurrentCurendar(Calendar.DATE);
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
							// 取得日をセット
							values.put(RssData.FrameAcquiredField.get_fame_date.name(), sdf.format(now.getTime()));
							// フレーム名保持
							if (fvalue.get(RssData.FrameField.frame_name.name()) != null
									&& !fvalue.getAsString(RssData.FrameField.frame_name.name())
											.isEmpty()) {
								// Builds a comma-separated list; e.g. names "A" and "B" give
								// "A,B".
								if(frame_name_buffer.length() > 0) {
									frame_name_buffer.append(",");
								}
								frame_name_buffer.append(fvalue
										.getAsString(RssData.FrameField.frame_name.name()));
							}
							
							// データベースに登録
							dao.registration("frame_acouired", values);
							
							//未同期リストに入れる
							ArrayList<String> not_send_frame = ApplicationStateManager.getInstance(context).getNotSendFrame();
							not_send_frame.add(frame_id);
							ApplicationStateManager.getInstance(context).saveNotSendFrame(not_send_frame);
							
							//未送信リストの分処理
							for(int idx = 0; idx < not_send_frame.size(); idx++) {
								// As in setFrameListInfo, every queued ID is sent again, not only
								// this one.
								FrameCameraUtil.userAddFrameLInfomation(context, not_send_frame.get(idx));
							}
					} else {
						//すでに取得済みのフレーム情報を更新
						dao.registration("frame_acouired", values);
					}
					
				}
				//フレームに画像情報を保存する
				FrameCameraUtil.initFrameImage(context);

			}
		}

		//スポット名が存在する場合のみメッセージを表示させる.
		if(spot_name != null && spot_name.isEmpty() == false) {
			//成功時のメッセージ+フレーム獲得メッセージを表示させる
			if(frame_name_buffer.length() > 0) {
				// The frame line is added only when a newly acquired frame had a non-empty name.
				message_buffer.append("\n");
				message_buffer.append(String.format(lang_manager.getMessageResource("checkin_get_frame"), frame_name_buffer.toString()));
			}
			//チェックイン成功時のメッセージを表示
			Toast.makeText(context, message_buffer.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ユーザーフレームを取得した際にPOINTサーバーに登録する.
	 * 
	 * @param context
	 * @param frameId
	 */
	public static void userAddFrameLInfomation(final Context context, final String frameId) {
		final ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(context);
		final PointAPIClient client = new PointAPIClient(context);
		// The execute arguments are the common frame URL for the user's UUID, then the frame ID,
		// read back as params[0] and params[1].
		new AsyncTask<String, Void, PointJsonBean>() {
			@Override
			protected PointJsonBean doInBackground(String... params) {
				// Request parameters.
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("access_token", applicationStateManager.getPointAccessToken());
				parameters.put("frame_id", params[1]);
				// Run PUT method.
				return client.methodPut(params[0], parameters);
			}

			/* 非同期処理の結果を受け取って、送信済みのフレームを未送信リストから外す */
			@Override
			protected void onPostExecute(PointJsonBean result) {
				// On a null result the ID stays in the unsent list and is sent again on the next
				// acquisition.
				if (result == null) {
					/* Failed. */
					return;
				}
				if (result.isSuccess()) {
					/* Success. */
					try {
						ArrayList<String> not_send_frame = ApplicationStateManager.getInstance(context).getNotSendFrame();
						// Removes entries equal to frameId, then saves the list again.
						for(int idx = 0; idx < not_send_frame.size(); idx++) {
							if(frameId.equals(not_send_frame.get(idx))) {
								not_send_frame.remove(idx);
							}
						}
						ApplicationStateManager.getInstance(context).saveNotSendFrame(not_send_frame);
						
					} catch (Exception e) {
						Log.e("", "" + e);
					}
				}
			}
		}.execute(client.getFrameInformationCommonURL(applicationStateManager.getPointUuid()), frameId);
		return;
	}
	
	/**
	 * ユーザーフレーム削除した際にPOINTサーバから削除する.
	 * 
	 * @param context
	 * @param frameId
	 */
	public static void userDeleteFrameLInfomation(final Context context, final String frameId) {
		final ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(context);
		final PointAPIClient client = new PointAPIClient(context);
		// Uses the same URL and parameters as the add call, but with DELETE. Nothing is queued, so
		// a failed delete is not retried.
		new AsyncTask<String, Void, PointJsonBean>() {
			@Override
			protected PointJsonBean doInBackground(String... params) {
				// Request parameters.
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("access_token", applicationStateManager.getPointAccessToken());
				parameters.put("frame_id", params[1]);
				// Run DELETE method.
				return client.methodDelete(params[0], parameters);
			}

			/* 非同期処理の結果を受け取る */
			@Override
			protected void onPostExecute(PointJsonBean result) {
				if (result == null) {
					/* Failed. */
					return;
				}
				// Success is only logged; no local state changes.
				if (result.isSuccess()) {
					/* Success. */
					try {
						Log.e("", "フレーム削除");
					} catch (Exception e) {
						Log.e("", "" + e);
					}
				}
			}
		}.execute(client.getFrameInformationCommonURL(applicationStateManager.getPointUuid()), frameId);
		return;
	}
	/**
	 * 取得済みフレームかを返却する.
	 * 
	 * @param context
	 * @return true：取得済み　false：まだ
	 */
	public static boolean isAcquiredFrame(final Context context, final String frame_id) {
		FramecameraDao dao = FramecameraDao.getInstance(context);
		// Linear scan of all acquired rows. A frame counts as acquired even when its row is
		// flagged deleted.
		List<ContentValues> acquiredValues = dao.selectAll("frame_acouired");
		for (int j = 0; j < acquiredValues.size(); j++) {
			//テーブルより取り出したデータ
			ContentValues cvs = acquiredValues.get(j);
			String id = cvs.getAsString(RssData.FrameAcquiredField.frame_id.name());
			//対象のフレームが設定されているか否かをチェックする
			if(frame_id.equals(id)){
				return true;
			}
		}

		return false;
		
	}
	
	/**
	 * 存在するURLかどうかを判定.
	 * 
	 * @param strURL URL文字列
	 * @return true:存在する false:存在しない
	 */
	public static boolean isExistURL(String strURL) {
		// Does network I/O on the calling thread, so it must not run on the main thread;
		// ImageDownloadTask calls it from doInBackground.
		boolean result = false;
		HttpURLConnection con = null;

		try {
			URL url = new URL(strURL);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("HEAD");
			con.connect();
			final int responseCode = con.getResponseCode();
			// Only an HTTP 200 reply counts; any other code, a malformed URL or an I/O error
			// returns false.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				result = true;
			}
			con.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
