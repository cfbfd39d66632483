/*
 * Keeps one in-memory list of ranking entries per feed URL. downloadXmlAndRebuildCache fetches the
 * feed over HTTP, writes the raw bytes to a file under the app's files directory, parses the
 * disc_list XML into RankingItem objects and swaps them in as the list that getItemList returns. A
 * failed download or parse leaves the previous list in place and returns false. Instances are
 * shared through a static map keyed by URL, so repeated requests for a feed reuse the same object.
 */
package com.ixvabex.android.reagepro.music.data.ranking.avex;

import android.content.Context;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * ランキングデータ
 */
public class AvexRankingData {

	private static final String TAG = "RankingData";
	private static final boolean LOGD = false;

	/**
	 * Subdirectory of getFilesDir() that holds the saved raw feed files.
	 */
	private static final String CACHE_DIR = "_ranking_cache";

	// Singleton
	private static Map<String, AvexRankingData> sInstances = new HashMap<String, AvexRankingData>();

	/**
	 * Context kept for the instance's life and used to locate the cache directory.
	 */
	private Context mContext;
	private String mFeedUrl;
	/**
	 * Current parsed entries; empty until the first successful download, then replaced as a whole
	 * by rebuildCache.
	 */
	private List<RankingItem> mItems = new ArrayList<RankingItem>();

	private AvexRankingData(Context context, String feedUrl) {
		mContext = context;
		mFeedUrl = feedUrl;
		init();
	}

	/**
	 * Creates the instance on the first request for feedUrl; later calls with the same URL ignore
	 * their context argument and reuse the first instance.
	 */
	public static AvexRankingData getInstance(Context context, String feedUrl)  {
		AvexRankingData instance = sInstances.get(feedUrl);
		if (instance == null) {
			instance = new AvexRankingData(context, feedUrl);
			sInstances.put(feedUrl, instance);
		}
		return instance;
	}

	// リストを取得
	public List<RankingItem> getItemList() {
		return mItems;
	}

	// キャッシュを更新する
	public boolean downloadXmlAndRebuildCache() {
		// Returns true only if the download succeeded and the body parsed with a disc_list root;
		// in every other case mItems is left as it was.
		byte[] xml = downloadXml(mContext, mFeedUrl);
		if (xml != null) {
			return parseAndRebuildCache(new ByteArrayInputStream(xml));
		}
		return false;
	}


	/*----------------------------------------------------------------------------------*
	 * 以下プライベートメソッド
	 *----------------------------------------------------------------------------------*/
	// XMLを取得する
	private static byte[] downloadXml(Context context, String feedUrl) {
		// Null means HttpClient threw a network exception; on success the body is written to the
		// cache file before being returned, and the returned bytes do not depend on whether that
		// write succeeded.
		byte[] xml;
		try {
			HttpClient httpClient = new HttpClient();
			xml = httpClient.getBinary(feedUrl);
			cacheXml(context, feedUrl, xml);
		} catch (HttpNetworkException e) {
			xml = null;
		}
		return xml;
	}

	/**
	 * Null from parse means the XML could not be read or had another root; an empty list still
	 * counts as success and leaves mItems empty.
	 */
	private boolean parseAndRebuildCache(InputStream xmlStream) {
		List<RankingItem> records = parse(xmlStream);
		if (records != null) {
			rebuildCache(records);
			return true;
		}
		return false;
	}

	private List<RankingItem> parse(InputStream in) {
		XmlPullParser xmlPullParser;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace-aware parsing makes getName return local names without prefixes, which the
			// tag comparisons below rely on.
			factory.setNamespaceAware(true);
			xmlPullParser = factory.newPullParser();
			// A null encoding lets the parser detect it from the XML declaration or its default.
			xmlPullParser.setInput(in, null);
			// Skips the prolog and whitespace to the root start tag; anything else first makes it
			// throw, which is caught below and returned as null.
			xmlPullParser.nextTag();
			if (!xmlPullParser.getName().equals("disc_list")) return null;
			return parseDiscList(xmlPullParser);
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Walks events from the root start tag to the end of the document. A record opens at each item
	 * start tag and is added only at its item end tag; child tags are read only while a record is
	 * open, and unknown tags are skipped, leaving that field at its empty default. nextText
	 * consumes up to the child's end tag, so the following next() moves past it.
	 */
	private List<RankingItem> parseDiscList(XmlPullParser xmlPullParser)
			throws XmlPullParserException, IOException {
		int eventType = xmlPullParser.getEventType();
		final List<RankingItem> records = new ArrayList<RankingItem>();
		RankingItem record = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				final String startName = xmlPullParser.getName();
				if (startName.equals("item")) {
					record = new RankingItem();
				} else if (record != null) {
					if (startName.equals("image_url")) {
						record.setImageUrl(xmlPullParser.nextText());
					} else if (startName.equals("mobile_url")) {
						record.setMobileUrl(xmlPullParser.nextText());
					} else if (startName.equals("prd_name")) {
						record.setPrdName(xmlPullParser.nextText());
					} else if (startName.equals("package_type_cd")) {
						record.setPackageTypeCd(xmlPullParser.nextText());
					} else if (startName.equals("prd_type")) {
						record.setPrdType(xmlPullParser.nextText());
					} else if (startName.equals("price")) {
						record.setPrice(xmlPullParser.nextText());
					} else if (startName.equals("release_date")) {
						record.setReleaseDate(xmlPullParser.nextText());
					} else if (startName.equals("prd_cd")) {
						record.setPrdCd(xmlPullParser.nextText());
					} else if (startName.equals("prd_comment")) {
						record.setPrdComment(xmlPullParser.nextText());
					} else if (startName.equals("tokuten")) {
						record.setTokuten(xmlPullParser.nextText());
					} else if (startName.equals("artist_name")) {
						record.setArtistName(xmlPullParser.nextText());
					} else if (startName.equals("category")) {
						record.setCategory(xmlPullParser.nextText());
					} else if (startName.equals("trial")) {
						record.setTrial(xmlPullParser.nextText());
					} else if (startName.equals("online")) {
						record.setOnline(xmlPullParser.nextText());
					} else if (startName.equals("share_url")) {
						record.setShareUrl(xmlPullParser.nextText());
					} else if (startName.equals("detail_url")) {
						record.setDetailUrl(xmlPullParser.nextText());
					} else if (startName.equals("genre")) {
						record.setGenre(xmlPullParser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				final String endName = xmlPullParser.getName();
				if (endName.equals("item") && record != null) {
					records.add(record);
					record = null;
				}
				break;
			}
			eventType = xmlPullParser.next();
		}
		return records;
	}

	/**
	 * Synchronized on the instance. Clearing first also empties any list a caller obtained earlier
	 * from getItemList, and the newly parsed list becomes the one returned from then on.
	 */
	private synchronized void rebuildCache(List<RankingItem> records) {
		mItems.clear();
		mItems = records;
	}

	private static boolean cacheXml(Context context, String feedUrl, byte[] body) {
		final File cache = createCacheFile(context, feedUrl);
		return writeFile(cache, body);
	}

	private static File createCacheFile(Context context, String feedUrl) {
		final File dir = createCacheDirectory(context);
		// The file name is the last path segment of the URL, e.g. ".../rank/weekly.xml" gives
		// "weekly.xml".
		final String filename = new File(feedUrl).getName();
		return new File(dir, filename);
	}

	private static File createCacheDirectory(Context context) {
		final File dir = new File(context.getFilesDir(), CACHE_DIR);
		// The mkdirs result is ignored; if the directory cannot be made, opening the file later
		// fails and writeFile returns false.
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	/**
	 * Overwrites the file with data; returns false if the file cannot be opened or if the write,
	 * flush or close throws.
	 */
	private static boolean writeFile(File file, byte[] data) {
		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			return false;
		}
		BufferedOutputStream bos = new BufferedOutputStream(out);
		try {
			bos.write(data);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	// インスタンス初期化
	private void init() {
	}

	// XMLのレコードを保持するクラス
	public static class RankingItem {
		/**
		 * Every field starts as an empty string, so a tag missing from an item reads as "" rather
		 * than null; each value, including price and release date, is kept as the raw element
		 * text.
		 */
		private String imageUrl = "";
		private String mobileUrl = "";
		private String prdName = "";
		private String packageTypeCd = "";
		private String prdType = "";
		private String price = "";
		private String releaseDate = "";
		private String prdCd = "";
		private String prdComment = "";
		private String tokuten = "";
		private String artistName = "";
		private String category = "";
		private String trial = "";
		private String online = "";
		private String shareUrl = "";
		private String detailUrl = "";
		private String genre = "";

		public String getImageUrl() {
			return imageUrl;
		}
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
		public String getMobileUrl() {
			return mobileUrl;
		}
		public void setMobileUrl(String mobileUrl) {
			this.mobileUrl = mobileUrl;
		}
		public String getPrdName() {
			return prdName;
		}
		public void setPrdName(String prdName) {
			this.prdName = prdName;
		}
		public String getPackageTypeCd() {
			return packageTypeCd;
		}
		public void setPackageTypeCd(String packageTypeCd) {
			this.packageTypeCd = packageTypeCd;
		}
		public String getPrdType() {
			return prdType;
		}
		public void setPrdType(String prdType) {
			this.prdType = prdType;
		}
		public String getPrice() {
			return price;
		}
		public void setPrice(String price) {
			this.price = price;
		}
		public String getReleaseDate() {
			return releaseDate;
		}
		public void setReleaseDate(String releaseDate) {
			this.releaseDate = releaseDate;
		}
		public String getPrdCd() {
			return prdCd;
		}
		public void setPrdCd(String prdCd) {
			this.prdCd = prdCd;
		}
		public String getPrdComment() {
			return prdComment;
		}
		public void setPrdComment(String prdComment) {
			this.prdComment = prdComment;
		}
		public String getTokuten() {
			return tokuten;
		}
		public void setTokuten(String tokuten) {
			this.tokuten = tokuten;
		}
		public String getArtistName() {
			return artistName;
		}
		public void setArtistName(String artistName) {
			this.artistName = artistName;
		}
		public String getCategory() {
			return category;
		}
		public void setCategory(String category) {
			this.category = category;
		}
		public String getTrial() {
			return trial;
		}
		public void setTrial(String trial) {
			this.trial = trial;
		}
		public String getOnline() {
			return online;
		}
		public void setOnline(String online) {
			this.online = online;
		}
		public String getShareUrl() {
			return shareUrl;
		}
		public void setShareUrl(String shareUrl) {
			this.shareUrl = shareUrl;
		}
		public String getDetailUrl() {
			return detailUrl;
		}
		public void setDetailUrl(String detailUrl) {
			this.detailUrl = detailUrl;
		}
		public String getGenre() {
			return genre;
		}
		public void setGenre(String genre) {
			this.genre = genre;
		}
	}
}
