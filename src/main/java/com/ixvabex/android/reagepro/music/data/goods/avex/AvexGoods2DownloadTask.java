/*
 * Downloads a goods XML feed and parses it into a Goods2 tree of groups, items, and per-item
 * images and site entries. The tree goes to the AvexGoods2Data singleton, whose returned count
 * becomes the result. execute runs this on the calling thread and yields 0 when the download,
 * parse or save fails with a caught exception. executeAsync runs execute on an AsyncTask and gives
 * the count to a listener on the UI thread. Groups are numbered across the feed, items within each
 * group, and images and sites within each item, all from 1.
 */
package com.ixvabex.android.reagepro.music.data.goods.avex;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AvexGoods2DownloadTask {

	private static final String TAG = AvexGoods2DownloadTask.class.getSimpleName();
	
	/**
	 * Used by the one-argument constructor; the flag reaches insertGoods2 unchanged as its
	 * loadImage argument.
	 */
	private static final boolean DEFAULT_LOAD_IMAGE = false;

	private Context _context;
	private boolean _loadImage;
	
	/**
	 * Locale.US keeps English day and month names parseable whatever the device locale, and Z
	 * takes the offset from the text. For example, "Mon, 02 Mar 15 09:00:00 +0900" becomes 00:00
	 * UTC that day, stored as epoch milliseconds. With yy, a two-digit year lands in the default
	 * century and a four-digit year is read as written.
	 */
	private final SimpleDateFormat _sdfRss20Date = new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss Z", Locale.US);

	public AvexGoods2DownloadTask(Context context) {
		this(context, DEFAULT_LOAD_IMAGE);
	}
	
	public AvexGoods2DownloadTask(Context context, boolean loadImage) {
		_context = context;
		_loadImage = loadImage;
		_sdfRss20Date.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Receives execute's result: the count returned by insertGoods2, or 0 after a caught failure.
	 */
	public static interface OnExecuteAsyncFinishedListener {
		void onFinished(int upsertCount);
	}
	
	/**
	 * Blocks the calling thread through both the download and the database write; executeAsync is
	 * the background path.
	 */
	public int execute(String feedUrl, boolean convertThumbnailRoundRect) {
		Log.d(TAG, "execute url=" + feedUrl);

		int totalUpsertCount = 0;

		// A new client for each call, also handed to saveDatabase so that any image fetching
		// inside insertGoods2 uses the same client.
		HttpClient httpClient = new HttpClient();
		try {
			byte[] data = httpClient.getBinary(feedUrl);
			Goods2 goods2 = parse(new ByteArrayInputStream(data));
			// parse yields null when the XML reader throws, so nothing is saved. An
			// HttpNetworkException from the save is swallowed like one from the download, and
			// either way the count stays 0.
			if (goods2 != null) {
				totalUpsertCount = saveDatabase(httpClient, feedUrl, goods2, convertThumbnailRoundRect, _loadImage);
			}
		} catch (HttpNetworkException e) {
		}

		return totalUpsertCount;
	}

	/**
	 * Each call builds a new AsyncTask because an AsyncTask instance runs only once. The Integer
	 * comes from execute's int, so the listener never receives null.
	 */
	public void executeAsync(HttpClient httpClient, final String feedUrl, final boolean convertThumbnailRoundRect, final OnExecuteAsyncFinishedListener onFinishedListener) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				return AvexGoods2DownloadTask.this.execute(feedUrl, convertThumbnailRoundRect);
			}

			@Override
			protected void onPostExecute(Integer upsertCount) {
				if (onFinishedListener != null) {
					onFinishedListener.onFinished(upsertCount);
				}
			}
		};

		task.execute();
	}

	/**
	 * Both checked parser failures return null, so a feed that breaks partway yields no partial
	 * tree.
	 */
	private Goods2 parse(InputStream is) {
		Goods2 result = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			// A null encoding lets the parser detect the encoding from the XML declaration or
			// byte-order mark.
			parser.setInput(is, null);
			result = parse(parser);
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}

		return result;
	}

	/**
	 * Walks the event stream once. The outer loop handles feed and group tags; an item start tag
	 * opens a nested loop that runs to its end tag, and inside it image_list and site each open
	 * their own loop. Tags match by name alone, so whichever loop meets image_url decides whether
	 * it fills the group image, the item head image or an image entry. Group-level tags write into
	 * the group opened by the latest goods_group start tag.
	 */
	private Goods2 parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		Goods2 goods2 = new Goods2();
		Goods2Group goods2Group = null;
		List<Goods2Group> goods2GroupList = new ArrayList<Goods2Group>();
		Goods2Item goods2Item = null;
		List<Goods2Item> goods2ItemList = null;
		Goods2Image goods2Image = null;
		List<Goods2Image> goods2ImageList = null;
		Goods2SiteList goods2SiteList = null;
		List<Goods2SiteList> goods2SiteListList = null;
		
		// groupOrder never resets, itemOrder resets at each group end, and imageOrder and
		// siteOrder reset at each item end. For example, two groups of 2 and 3 items number their
		// items 1, 2 and then 1, 2, 3.
		int siteOrder = 0;
		int imageOrder = 0;

		int itemOrder = 0;
		int groupOrder = 0;
		
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = null;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (name.equals("artist_name")) {
					goods2.setArtistName(parser.nextText());
				} else if (name.equals("goods_group")) {
					goods2Group = new Goods2Group();
					groupOrder++;
					goods2Group.setDispSeq(groupOrder);
					
					// Built here and attached to the group only at its end tag.
					goods2ItemList = new ArrayList<Goods2Item>();
				} else if (name.equals("group_cd")) {
					String s = parser.nextText();
					// Only group_cd is trimmed; every other text value is stored as read.
					goods2Group.setGroupCd(s == null ? null : s.trim());
				} else if (name.equals("group_name")) {
					goods2Group.setGroupName(parser.nextText());
				} else if (name.equals("image_url")) {
					goods2Group.setImageUrl(parser.nextText());
				} else if (name.equals("group_comment1")) {
					goods2Group.setGroupComment1(parser.nextText());
				} else if (name.equals("group_comment2")) {
					goods2Group.setGroupComment2(parser.nextText());
				} else if (name.equals("pubDate")) {
					// An unparseable date stores 0 instead of failing the whole feed.
					try {
						Date date = _sdfRss20Date.parse(parser.nextText());
						goods2Group.setPubDate(date.getTime());
					} catch (ParseException e) {
						goods2Group.setPubDate(0);
					}
				} else if (name.equals("link")) {
					goods2Group.setLink(parser.nextText());
				} else if (name.equals("item")) {
					goods2Item = new Goods2Item();
					itemOrder++;
					goods2Item.setDispSeq(itemOrder);
					
					goods2ImageList = new ArrayList<Goods2Image>();
					goods2SiteListList = new ArrayList<Goods2SiteList>();
					
					boolean inItem = true;
					// The first pass sees the item start tag itself, which matches no branch, and
					// then advances. Because nextText leaves the parser on an element's end tag,
					// each next() moves past that element. The loop exits on the item end tag
					// without advancing, so the outer loop's next() steps past it.
					while (inItem) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							name = parser.getName();
							if (name.equals("id")) {
								goods2Item.setItemId(parser.nextText());
							} else if (name.equals("image_url")) {
								goods2Item.setHeadImageUrl(parser.nextText());
							} else if (name.equals("prd_name")) {
								goods2Item.setPrdName(parser.nextText());
							} else if (name.equals("price")) {
								try {
									// Text that is not a plain int, such as "1,080" or an empty
									// element, stores a price of 0.
									goods2Item.setPrice(Integer.parseInt(parser.nextText()));
								} catch (NumberFormatException e) {
									goods2Item.setPrice(0);
								}
							} else if (name.equals("release_date")) {
								try {
									Date date = _sdfRss20Date.parse(parser.nextText());
									goods2Item.setReleaseDate(date.getTime());
								} catch (ParseException e) {
									goods2Item.setReleaseDate(0);
								}
							} else if (name.equals("item_comment")) {
								goods2Item.setItemComment(parser.nextText());
								
							} else if (name.equals("image_list")) {
								// Each image_list element becomes one image entry, numbered within
								// the current item.
								goods2Image = new Goods2Image();
								imageOrder++;
								goods2Image.setDispSeq(imageOrder);
								
								boolean inImageList = true;
								// Like the item loop, this starts on its own start tag and stops
								// on its end tag without advancing, so the item loop's next()
								// resumes after it. An image_url here fills the image entry, not
								// the item head image.
								while (inImageList) {
									switch (eventType) {
									case XmlPullParser.START_TAG:

										name = parser.getName();
										if (name.equals("image_url")) {
											goods2Image.setImageUrl(parser.nextText());
										} else if (name.equals("image_comment")) {
											goods2Image.setImageComment(parser.nextText());
										}
										break;
									case XmlPullParser.END_TAG:
										name = parser.getName();
										if (name.equals("image_list")) {
											goods2ImageList.add(goods2Image);
											
											inImageList = false;
										}
										break;
									default:
										break;
									}
									if (inImageList) {
										eventType = parser.next();
									}
								}
								
							} else if (name.equals("site")) {
								// Each site element becomes one Goods2SiteList entry, read by a
								// loop with the same start and stop rule as image_list.
								goods2SiteList = new Goods2SiteList();
								siteOrder++;
								goods2SiteList.setDispSeq(siteOrder);
								boolean inSiteList = true;
								while (inSiteList) {
									switch (eventType) {
									case XmlPullParser.START_TAG:
										name = parser.getName();
										if (name.equals("site_name")) {
											goods2SiteList.setSiteName(parser.nextText());
										} else if (name.equals("site_url")) {
											goods2SiteList.setSiteUrl(parser.nextText());
										}
										break;
									case XmlPullParser.END_TAG:
										name = parser.getName();
										if (name.equals("site")) {
											goods2SiteListList.add(goods2SiteList);
											
											inSiteList = false;
										}
										break;
									default:
										break;
									}
									if (inSiteList) {
										eventType = parser.next();
									}
								}
								
							}
							break;
						case XmlPullParser.END_TAG:
							name = parser.getName();
							if (name.equals("item")) {
								// Attached only now, after every image and site of the item has
								// been added.
								goods2Item.setGoods2ImageList(goods2ImageList);
								goods2Item.setGoods2SiteList(goods2SiteListList);
								goods2ItemList.add(goods2Item);
								
								inItem = false;
								// Restarts image and site numbering at 1 for the next item.
								imageOrder = 0;
								siteOrder = 0;
							}
							break;
						default:
							break;
						}
						if (inItem) {
							eventType = parser.next();
						}
					}

				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name.equals("goods_group")) {
					// A group with no item tags keeps the empty list made at its start; item
					// numbering then restarts for the next group.
					goods2Group.setGoods2ItemList(goods2ItemList);
					
					goods2GroupList.add(goods2Group);
					
					itemOrder = 0;
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		// A feed with no goods_group elements yields an empty group list.
		goods2.setGoods2GroupList(goods2GroupList);
		
		return goods2;
	}

	/**
	 * Hands the whole tree to the shared AvexGoods2Data instance; an HttpNetworkException it
	 * throws propagates to execute.
	 */
	private int saveDatabase(HttpClient httpClient, String feedUrl, Goods2 goods2, boolean convertThumbnailRoundRect, boolean loadImage) throws HttpNetworkException {

		return AvexGoods2Data.getInstance(_context).insertGoods2(goods2, httpClient, loadImage);
	}

	public static class Site {

		String siteName;
		String siteUrl;
		
		public String getSiteName() {
			return siteName;
		}

		public String getSiteUrl() {
			return siteUrl;
		}
	}
	
	/**
	 * Root of the parsed tree, holding the artist name and the groups in document order. It is a
	 * non-static inner class, so each instance is tied to the task that made it.
	 */
	public class Goods2 {
		private String artistName;
		private long lastBuildDate;
		private String groupCd;
		private int dispSeq;
		private List<Goods2Group> goods2GroupList = new ArrayList<Goods2Group>();
		
		public String getArtistName() {
			return artistName;
		}
		public void setArtistName(String artistName) {
			this.artistName = artistName;
		}
		public long getLastBuildDate() {
			return lastBuildDate;
		}
		public void setLastBuildDate(long lastBuildDate) {
			this.lastBuildDate = lastBuildDate;
		}
		public String getGroupCd() {
			return groupCd;
		}
		public void setGroupCd(String groupCd) {
			this.groupCd = groupCd;
		}
		public int getDispSeq() {
			return dispSeq;
		}
		public void setDispSeq(int dispSeq) {
			this.dispSeq = dispSeq;
		}
		public List<Goods2Group> getGoods2GroupList() {
			return goods2GroupList;
		}
		public void setGoods2GroupList(List<Goods2Group> goods2GroupList) {
			this.goods2GroupList = goods2GroupList;
		}
		
	}
	
	private static class Goods2Content {
		String id;
		String code;
		private List<Site> siteList = new ArrayList<Site>();
		String imageUrl;
		String prdName;
		int price;
		long releaseDate;
		String url;
	}
	
	/**
	 * One goods_group element. dispSeq counts from 1 across the whole feed, pubDate is epoch
	 * milliseconds or 0 when its text did not parse, and the item list is replaced at the group's
	 * end tag.
	 */
	public class Goods2Group {
		private String groupCd;
		private String groupName;
		private String imageUrl;
		private String groupComment1;
		private String groupComment2;
		private long pubDate;
		private String link;
		private String itemId;
		private int dispSeq;
		
		private List<Goods2Item> goods2ItemList = new ArrayList<Goods2Item>();
		
		public String getGroupCd() {
			return groupCd;
		}
		public void setGroupCd(String groupCd) {
			this.groupCd = groupCd;
		}
		public String getGroupName() {
			return groupName;
		}
		public void setGroupName(String groupName) {
			this.groupName = groupName;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
		public String getGroupComment1() {
			return groupComment1;
		}
		public void setGroupComment1(String groupComment1) {
			this.groupComment1 = groupComment1;
		}
		public String getGroupComment2() {
			return groupComment2;
		}
		public void setGroupComment2(String groupComment2) {
			this.groupComment2 = groupComment2;
		}
		public long getPubDate() {
			return pubDate;
		}
		public void setPubDate(long pubDate) {
			this.pubDate = pubDate;
		}

		public String getLink() {
			return link;
		}
		public void setLink(String link) {
			this.link = link;
		}
		public String getItemId() {
			return itemId;
		}
		public void setItemId(String itemId) {
			this.itemId = itemId;
		}
		public List<Goods2Item> getGoods2ItemList() {
			return goods2ItemList;
		}
		public void setGoods2ItemList(List<Goods2Item> goods2ItemList) {
			this.goods2ItemList = goods2ItemList;
		}
		public int getDispSeq() {
			return dispSeq;
		}
		public void setDispSeq(int dispSeq) {
			this.dispSeq = dispSeq;
		}
	}

	/**
	 * One item element, with dispSeq counting from 1 within its group. price and releaseDate stay
	 * 0 when the tag is absent or its text does not parse, and headImageUrl comes from an
	 * image_url lying outside image_list.
	 */
	public class Goods2Item {
		private String itemId;
		private String headImageUrl;
		private List<Goods2Image> goods2ImageList = new ArrayList<Goods2Image>();
		private String prdName;
		private int price;
		private long releaseDate;
		private int dispSeq;
		private String itemComment;
		private List<Goods2SiteList> goods2SiteList = new ArrayList<Goods2SiteList>();
		
		public String getItemId() {
			return itemId;
		}
		public void setItemId(String itemId) {
			this.itemId = itemId;
		}
		public String getHeadImageUrl() {
			return headImageUrl;
		}
		public void setHeadImageUrl(String headImageUrl) {
			this.headImageUrl = headImageUrl;
		}
		public String getPrdName() {
			return prdName;
		}
		public void setPrdName(String prdName) {
			this.prdName = prdName;
		}
		public int getPrice() {
			return price;
		}
		public void setPrice(int price) {
			this.price = price;
		}
		public long getReleaseDate() {
			return releaseDate;
		}
		public void setReleaseDate(long releaseDate) {
			this.releaseDate = releaseDate;
		}
		public String getItemComment() {
			return itemComment;
		}
		public void setItemComment(String itemComment) {
			this.itemComment = itemComment;
		}
		public int getDispSeq() {
			return dispSeq;
		}
		public void setDispSeq(int dispSeq) {
			this.dispSeq = dispSeq;
		}
		public List<Goods2Image> getGoods2ImageList() {
			return goods2ImageList;
		}
		public void setGoods2ImageList(List<Goods2Image> goods2ImageList) {
			this.goods2ImageList = goods2ImageList;
		}
		public List<Goods2SiteList> getGoods2SiteList() {
			return goods2SiteList;
		}
		public void setGoods2SiteList(List<Goods2SiteList> goods2SiteList) {
			this.goods2SiteList = goods2SiteList;
		}
	}
	
	/**
	 * One image_list element; dispSeq counts from 1 within its item.
	 */
	public class Goods2Image {
		private String itemId;
		private String imageUrl;	
		private String imageComment;
		private int dispSeq;
		
		public String getItemId() {
			return itemId;
		}
		public void setItemId(String itemId) {
			this.itemId = itemId;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
		public String getImageComment() {
			return imageComment;
		}
		public void setImageComment(String imageComment) {
			this.imageComment = imageComment;
		}
		public int getDispSeq() {
			return dispSeq;
		}
		public void setDispSeq(int dispSeq) {
			this.dispSeq = dispSeq;
		}
		
	}	

	/**
	 * One site element's name and URL; dispSeq counts from 1 within its item.
	 */
	public class Goods2SiteList {
		private String itemId;
		private String siteName;
		private String siteUrl;	
		private int dispSeq;
		
		public String getItemId() {
			return itemId;
		}
		public void setItemId(String itemId) {
			this.itemId = itemId;
		}
		public String getSiteName() {
			return siteName;
		}
		public void setSiteName(String siteName) {
			this.siteName = siteName;
		}
		public String getSiteUrl() {
			return siteUrl;
		}
		public void setSiteUrl(String siteUrl) {
			this.siteUrl = siteUrl;
		}
		public int getDispSeq() {
			return dispSeq;
		}
		public void setDispSeq(int dispSeq) {
			this.dispSeq = dispSeq;
		}
		
	}	

}
