/*
 * Downloads a disc detail XML document over HTTP and reads it with an XmlPullParser in one of two
 * ways. downloadDiscDetailAndParse fills a DiscDetailContent with the product fields and its sales
 * sites for display. execute, and its background wrapper executeAsync, read only the sites and
 * write them as store links of an album that must already be stored under the product code.
 * saveDatabase looks that album up, inserts or updates one store link per accepted site, then
 * writes the album's store counts. A site with an empty name or URL, or named "10" or "iTunes", is
 * never stored as a link and never makes hasStore true.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.data.music.MusicData.AlbumField;
import com.ixvabex.android.reagepro.music.data.music.MusicData.StoreLinkField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AvexDiscDetailDownloadTask {
	private static final String TAG = "AvexDiscDetailDownloadTask";
	
	private Context _context;
	private String[] _downloadSiteNames;
	/**
	 * Parses release dates shaped like 2012/03/01. The constructor sets UTC, so each date maps to
	 * midnight UTC; for example, 1970/01/02 gives 86400000.
	 */
	private final SimpleDateFormat releaseDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	
	/**
	 * Receives the value returned by execute, which is the number of newly inserted store links.
	 * It is called from onPostExecute, so it runs on the UI thread.
	 */
	public interface OnExecuteAsyncFinishedListener {
		public void onFinished(int num);
	}
	
	/**
	 * One sales site read from a site element. The parsers fill the fields directly, and a field
	 * stays null when its site_name or site_url child is absent.
	 */
	public class Site {
		String siteName;
		String siteUrl;
		
		public String getSiteName() {
			return this.siteName;
		}
		
		public String getSiteUrl() {
			return this.siteUrl;
		}
	}
	
	/**
	 * Product fields read from one disc detail document by parseDiscDetailAndSite. A field whose
	 * tag is absent keeps its Java default (null or 0), and siteList starts empty.
	 */
	public class DiscDetailContent {
		String artistName;
		String imageUrl;
		String mobileUrl;
		String prdName;
		String packageTypeCd;
		String prdType;
		int price;
		long releaseDate;
		String prdCd;
		String prdComment;
		String category;
		String trial;
		String online;
		String shareUrl;
		String genre;
		byte[] image = null;
		long position;
		private List<Site> siteList = new ArrayList<Site>();
		
		/**
		 * Maps the parsed fields onto album columns. The album type is derived from packageTypeCd,
		 * while the raw code goes to original_type_code. Store, download store and track counts
		 * are written as 0; saveDatabase later sets the two store counts.
		 */
		ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(AlbumField.type.getName(), AvexMusicData.packagePrdTypeToAlbumType(packageTypeCd));
			values.put(AlbumField.name.getName(), prdName);
			values.put(AlbumField.artist.getName(), artistName);
			values.put(AlbumField.image_url.getName(), imageUrl);
			// The image key is left out entirely when no bytes are held, rather than being put as
			// null.
			if(image != null)
				values.put(AlbumField.image.getName(), image);
			values.put(AlbumField.release_date.getName(), releaseDate);
			values.put(AlbumField.description.getName(), prdComment);
			values.put(AlbumField.price.getName(), price);
			values.put(AlbumField.code.getName(), prdCd);
			values.put(AlbumField.url.getName(), mobileUrl);
			values.put(AlbumField.store_num.getName(), 0);
			values.put(AlbumField.download_store_num.getName(), 0);
			values.put(AlbumField.track_num.getName(), 0);
			values.put(AlbumField.original_type_code.getName(), packageTypeCd);
			values.put(AlbumField.original_type.getName(), prdType);
			values.put(AlbumField.position.getName(), position);
			values.put(AlbumField.category.getName(), category);
			values.put(AlbumField.trial.getName(), trial);
			values.put(AlbumField.online.getName(), online);
			values.put(AlbumField.share_url.getName(), shareUrl);
			values.put(AlbumField.genre.getName(), genre);
			
			return values;
		}
		
		public String getArtistName() {
			return artistName;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		public String getMobileUrl() {
			return mobileUrl;
		}
		public String getPrdName() {
			return prdName;
		}
		public String getPackageTypeCd() {
			return packageTypeCd;
		}
		public String getPrdType() {
			return prdType;
		}
		public int getPrice() {
			return price;
		}
		public long getReleaseDate() {
			return releaseDate;
		}
		public String getPrdCd() {
			return prdCd;
		}
		public String getPrdComment() {
			return prdComment;
		}
		public String getCategory() {
			return category;
		}
		public String getTrial() {
			return trial;
		}
		public String getOnline() {
			return online;
		}
		public String getShareUrl() {
			return shareUrl;
		}
		public String getGenre() {
			return genre;
		}
		public void setGenre(String genre) {
			this.genre = genre;
		}
		public long getPosition() {
			return position;
		}
		public byte[] getImage() {
			return image;
		}
		
		public List<Site> getSiteList() {
			return this.siteList;
		}
		
		/**
		 * -1 marks a price that could not be read as an integer, so it stays distinct from a real
		 * price of 0.
		 */
		public void setPriceEmpty() {
			price = -1;
		}
		
		/**
		 * Returns two parallel arrays, names at index 0 and URLs at index 1, so result[0][i] pairs
		 * with result[1][i]. Unlike hasStore, a site is skipped only when both its name and URL
		 * are blank, so a name with no URL is still listed. Example: sites (A,u1), (iTunes,u2),
		 * (B,"") give {{A,B},{u1,""}}.
		 */
		public String[][] getStoreArray() {
			List<String> siteNames = new ArrayList<String>();
			List<String> siteUrls = new ArrayList<String>();
			for (int i = 0; i < siteList.size(); i++) {
				Site site = siteList.get(i);
				// 除外条件(以下のいずれか満たす）
				// ・siteName,siteUrlが共に存在しない
				// ・siteNameが10(金庫)の時は除外
				// ・siteNameがiTunesの時は除外
				if (site.getSiteName().trim().length() == 0
						&& site.getSiteUrl().trim().length() == 0) {
					continue;
				} else if (site.getSiteName().trim().equals("10")) {
					continue;
				} else if (site.getSiteName().trim().equals("iTunes")) {
					continue;
				}
				siteNames.add(site.getSiteName());
				siteUrls.add(site.getSiteUrl());
			}
			return new String[][] { siteNames.toArray(new String[0]), siteUrls.toArray(new String[0]) };
		}
		
		/**
		 * Returns true at the first site that has both a non-blank name and a non-blank URL and is
		 * not named 10 or iTunes. This is the same test saveDatabase applies before storing a
		 * link.
		 */
		public boolean hasStore() {
			for (int i = 0; i < siteList.size(); i++) {
				Site site = siteList.get(i);
				// 除外条件(以下のいずれか満たす）
				// ・siteName,siteUrlのいずれかが存在しない
				// ・siteNameが10(金庫)の時は除外
				// ・siteNameがiTunesの時は除外
				if (site.getSiteName().trim().length() == 0
						|| site.getSiteUrl().trim().length() == 0) {
					continue;
				} else if (site.getSiteName().trim().equals("10")) {
					continue;
				} else if (site.getSiteName().trim().equals("iTunes")) {
					continue;
				}
				return true;
			}
			return false;
		}
	}
	
	public AvexDiscDetailDownloadTask(Context context, String[] downloadSiteNames) {
		this._context = context;
		this._downloadSiteNames = downloadSiteNames;
		// UTC is set here so that parsed release dates do not depend on the device time zone.
		releaseDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Returns an empty DiscDetailContent when the HTTP request fails, but null when the response
	 * cannot be parsed as XML, so a caller has to handle both outcomes.
	 */
	public DiscDetailContent downloadDiscDetailAndParse(String url) {
		try {
			HttpClient client = new HttpClient(); 
			// Httpget
			byte[] response = client.getBinary(url);

			ByteArrayInputStream inputStream = new ByteArrayInputStream(response);

			// 各 TAG から値を取得する
			return parseDiscDetailAndSite(inputStream);
		} catch (HttpNetworkException e) {
			return new DiscDetailContent();
		}
	}
	
	// disscDetailを取得
	private DiscDetailContent parseDiscDetailAndSite(InputStream is) {
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
			
			// A null encoding leaves the parser to detect the encoding from the document itself.
			xmlPullParser.setInput(is, null);
			
			return parseDiscDetailAndSite(xmlPullParser);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "error while parsing disc_detail.xml", e);
		} catch (IOException e) {
			Log.e(TAG, "error while parsing disc_detail.xml", e);
		}
		return null;
	}
	
	private DiscDetailContent parseDiscDetailAndSite(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		
		int eventType;
		DiscDetailContent dContent = new DiscDetailContent();
		Site currentSite = null;
		
		// Walks parser events until END_DOCUMENT. nextText reads an element's text and leaves the
		// parser on that element's END_TAG, so the END_TAG case below only sees tags whose text
		// was not consumed, such as site.
		for ( eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next() ) {
			
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tagName = xmlPullParser.getName();
				if(tagName.equals("artist_name")) {
					dContent.artistName = xmlPullParser.nextText();
				}
				else if(tagName.equals("package")) {
				}
				else if(tagName.equals("image_url")) {
					dContent.imageUrl = xmlPullParser.nextText();
				}
				else if(tagName.equals("mobile_url")) {
					dContent.mobileUrl = xmlPullParser.nextText();
				}
				else if(tagName.equals("prd_name")) {
					dContent.prdName = xmlPullParser.nextText();
				}
				else if(tagName.equals("package_type_cd")) {
					dContent.packageTypeCd = xmlPullParser.nextText();
				}				
				else if(tagName.equals("prd_type")) {
					dContent.prdType = xmlPullParser.nextText();
				}
				else if(tagName.equals("price")) {
					try {
						// A blank or non-numeric price becomes -1 through setPriceEmpty.
						dContent.price = Integer.parseInt(xmlPullParser.nextText().trim());
					} catch (NumberFormatException e) {
						dContent.setPriceEmpty();
					}
				}
				else if(tagName.equals("release_date")) {
					try {
						// Text like 2012/03/01 becomes milliseconds at midnight UTC. Any text in
						// another shape falls back to the fixed value in the catch block.
						dContent.releaseDate = releaseDateFormat.parse(xmlPullParser.nextText()).getTime();
					} catch (ParseException e) {
						dContent.releaseDate = 4102358500000L;
					}
				}
				else if(tagName.equals("prd_cd")) {
					dContent.prdCd = xmlPullParser.nextText();
				}
				else if(tagName.equals("prd_comment")) {
					// Line breaks are removed so the comment is stored as a single line.
					dContent.prdComment = xmlPullParser.nextText().replaceAll("\n", "");
				}
				else if(tagName.equals("tokuten")) {
				}
				else if(tagName.equals("artist_name")) {
					dContent.artistName = xmlPullParser.nextText();
				}
				else if(tagName.equals("category")) {
					dContent.category = xmlPullParser.nextText();
				}
				else if(tagName.equals("trial")) {
					dContent.trial = xmlPullParser.nextText();
				}
				else if(tagName.equals("online")) {
					dContent.online = xmlPullParser.nextText();
				}
				else if(tagName.equals("share_url")) {
					dContent.shareUrl = xmlPullParser.nextText();
				}
				else if(tagName.equals("genre")) {
					dContent.genre = xmlPullParser.nextText();
				}
				else if(tagName.equals("siteList")) {
					// Each siteList element starts a fresh list, which discards any sites
					// collected earlier in the document.
					dContent.siteList = new ArrayList<Site>();
				}
				// 対象データ以外の時はスキップ
				else if(dContent.siteList != null) {
					if(tagName.equals("site")) {
						// site_name and site_url are recorded only after a site element has
						// opened.
						currentSite = new Site();
					}
					// 対象データ以外の時はスキップ
					else if(currentSite != null) {
						if(tagName.equals("site_name")) {
							currentSite.siteName = xmlPullParser.nextText();
						}
						else if(tagName.equals("site_url")) {
							currentSite.siteUrl = xmlPullParser.nextText();
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				tagName = xmlPullParser.getName();
				// A site is added to the list when its closing tag is reached. currentSite is then
				// cleared, so site_name or site_url tags outside a site element are not recorded.
				if(currentSite != null && tagName.equals("site")) {
					dContent.siteList.add(currentSite);
					currentSite = null;
				}
				break;
			case XmlPullParser.START_DOCUMENT:
			default:
				break;
			}
		}
		
		return dContent;
	}
	
	/*
	 * disc_detail.xml をダウンロードし、保存します
	 * 
	 * 前の処理でAlbumをあらかじめ登録しておく必要があります
	 */
	public int execute(String prdCd, String url)
	{
		Log.d(TAG, "execute url="+url);
		try {
			HttpClient client = new HttpClient(); 
			// Httpget
			byte[] response = client.getBinary(url);

			long st = System.currentTimeMillis();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(response);

			// 各 TAG から値を取得する
			ArrayList<Site> siteList = parseSiteList(inputStream);
			Log.d(TAG, "parsed siteList of disc_detail.xml time="+(System.currentTimeMillis()-st));
			// A parse failure returns null from parseSiteList and is reported as 0 links.
			if (siteList == null) {
				return 0;
			}
			
			// The result counts only newly inserted links, so a repeat run that only updates
			// existing links returns 0.
			return saveDatabase(prdCd, siteList);
		} catch (HttpNetworkException e) {
			Log.e(TAG, "error while get disc_detail.xml url="+url, e);
			return 0;
		}
	}
	
	/**
	 * Runs execute on an AsyncTask background thread and passes its count to the listener from
	 * onPostExecute. If the listener is null, the result is dropped.
	 */
	public void executeAsync(final String prdCd, final String feedUrl, final OnExecuteAsyncFinishedListener onFinishedListener) {
		new AsyncTask<Void, Void, Integer>(){

			@Override
			protected Integer doInBackground(Void... params) {
				return AvexDiscDetailDownloadTask.this.execute(prdCd, feedUrl);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(onFinishedListener != null) {
					onFinishedListener.onFinished(result);	
				}
			}
			
		}.execute();
	}
	
	// disk_detail を取得
	private ArrayList<Site> parseSiteList(InputStream is) {
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
			
			xmlPullParser.setInput(is, null);

			return parseSiteList(xmlPullParser);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "error while parsing disc_detail.xml", e);
		} catch (IOException e) {
			Log.e(TAG, "error while parsing disc_detail.xml", e);
		}
		return null;
	}

	private ArrayList<Site> parseSiteList(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		
		int eventType;
		
		Site currentSite = null;
		ArrayList<Site> siteList = new ArrayList<Site>();
		
		for ( eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next() ) {
			
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tagName = xmlPullParser.getName();
				// These tags are matched only so that they fall through and do nothing. Only site
				// elements and their children are read.
				if(tagName.equals("artist_name")) {
				}
				else if(tagName.equals("package")) {
				}
				else if(tagName.equals("site_list")) {
				}
				else if(tagName.equals("siteList")) {
				}
				else if(tagName.equals("site")) {
					currentSite = new Site();
				}
				// 対象データ以外の時はスキップ
				else if(currentSite != null) {
					if(tagName.equals("site_name")) {
						currentSite.siteName = xmlPullParser.nextText();
					}
					else if(tagName.equals("site_url")) {
						currentSite.siteUrl = xmlPullParser.nextText();
					}
				}
				break;
			case XmlPullParser.END_TAG:
				tagName = xmlPullParser.getName();
				// Sites named iTunes are not added here, and saveDatabase also filters them out.
				if(tagName.equals("site") && currentSite != null && !currentSite.siteName.equals("iTunes")) {
					siteList.add(currentSite);
					currentSite = null;
				}
				break;
			case XmlPullParser.START_DOCUMENT:
			default:
				break;
			}
		}
		
		return siteList;
	}
	
	/**
	 * Needs the album to be stored under prdCode beforehand. Returns 0 without writing anything
	 * when no row matches or when the row's _id is 0.
	 */
	private int saveDatabase(String prdCode, ArrayList<Site> siteList)
	{
		boolean downloadStoreBool;
		int sNum = 0, dStoreNum = 0;
		int storeLinkCount = 0;
		long aId;
		Log.d(TAG, "saveDatabase");
		
		AvexMusicData musicData = AvexMusicData.getInstance(_context);
		
		// packageCodeからAlbumデータを取得する
		Cursor albumCursor = musicData.selectAlbumByCode(prdCode);
		try {
			if (!albumCursor.moveToFirst()) {
				// アルバムデータがない場合は実行しない
				return 0;
			}
			aId = albumCursor.getLong(albumCursor.getColumnIndex(AlbumField._id.getName()));
		} finally {
			// The cursor is closed in finally, including on the early return taken when no album
			// row exists.
			albumCursor.close();
		}
		
		if (aId == 0) {
			// アルバムデータがない場合は実行しない
			return 0;
		}
	
		// サイト一覧からストアリンクに格納する
		for (Site site : siteList) {
			// siteName,siteUrlが無い場合は処理をスキップする
			if (site.siteName.trim().length() == 0) {
				continue;
			} else if (site.siteUrl.trim().length() == 0) {
				continue;
			} else if (site.siteName.trim().equals("10")) {
				// siteNameが10の時は処理をスキップする
				continue;
			} else if (site.siteName.trim().equals("iTunes")) {
				// siteNameがiTunesの時は処理をスキップする
				continue;
			}
			// DLストアかCDショップのストアか
			downloadStoreBool = isDownloadSite(site.siteName, site.siteUrl);
			// Store type 2 is passed for download stores and 1 for other stores. Because
			// isDownloadSite returns false, each accepted site is counted in sNum and added with
			// type 1.
			long sId = musicData.addStore(site.siteName, site.siteUrl, downloadStoreBool ? 2 : 1);
			if (downloadStoreBool) {
				dStoreNum++;
			} else {
				sNum++;
			}
			// 挿入する
			ContentValues values = new ContentValues();
			values.put(StoreLinkField.store_id.getName(), sId);
			values.put(StoreLinkField.album_id.getName(), aId);
			values.put(StoreLinkField.key.getName(), AvexMusicData.storeNameToStoreKey(site.siteName));
			values.put(StoreLinkField.url.getName(), site.siteUrl);
			// 既に同じものが存在した場合は更新
			Cursor storelinkCursor = musicData.selectStoreLinkByAlbumAndStore(aId, sId);
			try {
				if (storelinkCursor.moveToFirst()) {
					values.put(StoreLinkField._id.getName(),
							storelinkCursor.getLong(storelinkCursor
									.getColumnIndex(StoreLinkField._id.getName())));
					musicData.updateStoreLink(values);
				} else {
					musicData.insertStoreLink(values);
					storeLinkCount++;
				}
			} finally {
				storelinkCursor.close();
			}
		}

		// The album's store counts are overwritten with the counts from this run. For example,
		// sites (A,u1), (iTunes,u2), (B,"") set store_num to 1 and download_store_num to 0.
		ContentValues values = new ContentValues();
		values.put(AlbumField._id.getName(), aId);
		values.put(AlbumField.store_num.getName(), sNum);
		values.put(AlbumField.download_store_num.getName(), dStoreNum);
		musicData.updateAlbum(values);
		
		return storeLinkCount;
	}
	
	// ダウンロードストアかどうかを返す（常にfalse）
	private boolean isDownloadSite(String sName, String sURL) {
		boolean ret = false;
		return ret;
	}
}
