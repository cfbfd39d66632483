/*
 * Fetches feed documents over HTTP, turns their entries into item records and writes them to the
 * RSS database, optionally downloading images and building thumbnails along the way. execute
 * handles one URL at a time: HttpClient fetches the bytes, RssCategorySplitter.create picks a
 * category splitter for that URL, parseContent chooses an RSS, Atom or photo-album parser from the
 * root element, and SaveDatabase filters the items, matches them to stored rows by GUID, and
 * inserts or updates them. SaveDatabase then calls deleteRssItemNotInGuids with the GUIDs it
 * wrote. The static _dataSourceType is shared by every instance and decides both the database
 * instance and whether thumbnails are trimmed. downloadImage is a separate static entry point that
 * fills in the images of one stored item later.
 */
package com.ixvabex.android.lib.rss;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.ixvabex.android.lib.graphics.ThumbnailGenerater;
import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.rss.RssData.Field;
import com.ixvabex.android.lib.rss.avex.AvexRssUtils;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Downloads RSS / Atom / photo album feeds and stores them in the database.
 */
public class RssDownloadTask {
	/** Log tag */
	private static final String TAG = "RssDownloadTask";

	/**
	 * Compared with _dataSourceType; on a match SaveDatabase stores photo captions and album
	 * values, and isTrim returns true.
	 */
	public static final String DATA_SOURCE_TYPE_PHOTO = "Photo";


	/** Date pattern RSS 1.0 */
	private final SimpleDateFormat _sdfRss10Date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	/** Date pattern RSS 2.0 */
	private final SimpleDateFormat _sdfRss20Date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	/** Date pattern RSS 2.0 with a two-digit year */
	private final SimpleDateFormat _sdfRss20DateShortYear = new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss Z", Locale.US);

	/** Date pattern Atom */
	private final SimpleDateFormat _sdfAtomDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	/** Date pattern for Avex schedule */
	private final SimpleDateFormat _sdfAvexScheduleDate = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

	/**
	 * Context
	 */
	private final Context _context;
	
	/**
	 * Download Image on saving DB
	 */
	private final boolean _isDownloadImageOnSave;
	
	/**
	 * is trim long squere image.
	 */
	private static boolean _isTrim;
	
	/**
	 * rss data source type
	 */
	private static String _dataSourceType;

	/**
	 * Line break tag pattern in the description
	 */
	private final Pattern _brTagPattern = Pattern.compile(
			"<br.*?>",
			Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * Any tag pattern in the description
	 */
	private final Pattern _allTagPattern = Pattern.compile(
			"<.*?>",
			Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * Consecutive line feeds in the description
	 */
	private final Pattern _lfPattern = Pattern.compile(
			"\n+",
			Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * Pattern to pick up the image URL in HTML
	 */
	private final Pattern _imgTagPattern = Pattern.compile(
			"<img.*?src.*?=.*?\"(.+?)\".*?>",
			Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * @param	context					application context
	 * @param	isDownloadImageOnSave	download images while saving to the database
	 */
	public RssDownloadTask(Context context, boolean isDownloadImageOnSave) {
		_context = context;
		_isDownloadImageOnSave = isDownloadImageOnSave;

		// Every date format works in UTC. For the patterns ending in Z, the offset in the text
		// still decides the instant. The Atom pattern quotes Z as a literal and the schedule
		// pattern has no zone at all, so for those two this setting makes the parsed value UTC; a
		// schedule date becomes midnight UTC of that day.
		TimeZone utc = TimeZone.getTimeZone("UTC");
		_sdfRss10Date.setTimeZone(utc);
		_sdfRss20Date.setTimeZone(utc);
		_sdfAtomDate.setTimeZone(utc);
		_sdfRss20DateShortYear.setTimeZone(utc);
		_sdfAvexScheduleDate.setTimeZone(utc);
	}

	/**
	 * @param	context				application context
	 */
	public RssDownloadTask(Context context) {
		// Images are not downloaded on save with this constructor, so SaveDatabase stores only the
		// thumbnail and image URLs; downloadImage fetches them for one item when it is called.
		this(context, false);
	}
	
	/**
	 * @param	context				application context
	 * @param	dataSourceType		rss data source type
	 */
	public RssDownloadTask(Context context, String dataSourceType) {
		this(context, false);
		// _dataSourceType is static, so this assignment changes the type seen by every instance
		// and by the static isTrim, not just this object. Images are not downloaded on save with
		// this constructor.
		_dataSourceType = dataSourceType;
	}

	/**
	 * RSS document to Database
	 */
	public int execute(String[] feedUncRequest, boolean thumbnailRoundRect) {
		int insertCount = 0;
		HttpClient httpClient = new HttpClient();
		// Each URL is handled on its own: a network failure on one URL is swallowed and the loop
		// moves on to the next.
		for (String feedUncString : feedUncRequest) {
			byte[] stream;
			try {
				stream = httpClient.getBinary(feedUncString);
				// A URL matching AvexRssUtils.PATTERN_AVEX_SCHEDULE gets
				// AvexScheduleCategorySplitter; any other URL gets the slash splitter.
				RssCategorySplitter splitter = RssCategorySplitter.create(feedUncString, _context);
				ArrayList<RssContent> feed = parseContent(new ByteArrayInputStream(stream), splitter);
				// A null parse result, from an unknown root element or an XML error, skips saving
				// for that URL.
				if (feed != null) {
					insertCount = SaveDatabase(httpClient, feedUncString, feed, thumbnailRoundRect);
				}
			} catch (HttpNetworkException e) {
			}
		}
		return insertCount;
	}

	public void executeAsync(final String[] feedUncRequest, final boolean thumbnailRoundRect, final OnExecuteAsyncFinishedListener onFinishedListener) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... paramArrayOfParams) {
				// Runs the blocking download, parse and save on a background thread; the insert
				// count becomes the result passed to onPostExecute.
				return RssDownloadTask.this.execute(feedUncRequest, thumbnailRoundRect);
			}
			@Override
			protected void onPostExecute(Integer result) {
				// onPostExecute runs on the main thread, so the listener may touch views; with a
				// null listener the result is dropped.
				if (onFinishedListener != null) {
					onFinishedListener.onFinished(result);
				}
			}
		}.execute();
	}

	public interface OnExecuteAsyncFinishedListener {
		/**
		 * Receives the value that execute returned for the same URLs.
		 */
		public void onFinished(int insertCount);
	}

	/**
	 * RSS Parser
	 * @param	stream	RSS document
	 * @return  ListItem List
	 */
	private ArrayList<RssContent> parseContent(InputStream stream, RssCategorySplitter categorySplitter) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace awareness is needed because parseRssContent sorts elements by
			// getNamespace. With it, getName yields local names, so a prefixed RDF root is still
			// seen as RDF.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			// A null encoding lets the parser detect the encoding from the XML declaration or byte
			// order mark.
			xpp.setInput(stream, null);

			// Moves past the prolog and whitespace to the root start tag. The chosen parser begins
			// its loop on that same event, so the root is the first START_TAG it sees.
			xpp.nextTag();
			String tagName = xpp.getName();
			// Only documents with an rss or RDF root lose items whose pubDate stayed 0; a bare
			// channel root, Atom feeds and photo feeds keep such items.
			if (tagName.equals("rss") || tagName.equals("RDF")) {
				ArrayList<RssContent> content = parseRssContent(xpp, categorySplitter);
				return removeNoPubDateData(content);
			} else if (tagName.equals("channel")) {
				ArrayList<RssContent> content = parseRssContent(xpp, categorySplitter);
				return content;
			} else if (tagName.equals("feed")) {
				ArrayList<RssContent> content = parseAtomContent(xpp, categorySplitter);
				return content;
			} else if (tagName.equals("album_list")) {
				ArrayList<RssContent> content = parsePhotoContent(xpp, categorySplitter);
				return content;
			}
		} catch (XmlPullParserException e) {
			// Parse errors are logged and end in null, which execute treats as nothing to save for
			// that URL.
			Log.e("XmlPullParserException", "" + e);
		} catch (IOException e) {
			Log.e("IOException", "" + e);
		}
		// Also reached for any root element other than the four handled above.
		return null;
	}

	private ArrayList<RssContent> parseRssContent(XmlPullParser stream, RssCategorySplitter categorySplitter) throws XmlPullParserException, IOException {
		// Walks the events with one current item, linkTo. It is created at each item start tag,
		// receives the fields of its child elements, and is appended at the matching item end tag.
		// Elements outside an item, such as the channel title, are ignored because linkTo is null
		// there.
		ArrayList<RssContent> list = new ArrayList<RssContent>();
		int eventType = stream.getEventType();
		RssContent linkTo = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String namespace = stream.getNamespace();
				name = stream.getName();
				if (name.equals("item")) {
					linkTo = new RssContent();
				} else {
					if (linkTo != null) {
						// Plain elements count only with no namespace or the RSS 1.0 namespace;
						// elements in other namespaces fall to the branches below or are ignored.
						if (namespace.equals("") || namespace.equals("http://purl.org/rss/1.0/")) {
							if (name.equals("title")) {
								// nextText leaves the parser on this element's end tag, so the
								// outer loop's next call moves past it.
								linkTo.title = stream.nextText();
							} else if (name.equals("subtitle")) {
								linkTo.subtitle = stream.nextText();
							} else if (name.equals("location")) {
								linkTo.location = stream.nextText();
							} else if (name.equals("price")) {
								linkTo.price = stream.nextText();
							} else if (name.equals("checkinType")) {
								linkTo.checkin_type = stream.nextText();
							} else if (name.equals("businessHour")) {
								linkTo.businessHour = stream.nextText();
							} else if (name.equals("tel")) {
								linkTo.tel = stream.nextText();
							}
							else if (name.equals("link")) {
								// Link text is trimmed, so whitespace or line breaks around the
								// address inside the element are not stored.
								linkTo.link = stream.nextText().trim();
							} else if (name.equals("description")) {
								linkTo.description = stream.nextText();
							} else if (name.equals("category")) {
								// A category whose domain attribute equals the kind scheme
								// compared below is skipped entirely and its text is not read.
								// Every other category is stored.
								boolean isOtherCategory = true;
								for (int i = 0; i < stream.getAttributeCount(); i++) {
									final String attributeName = stream.getAttributeName(i);
									final String attributeValue = stream.getAttributeValue(i);
									if (attributeName.equals("domain")
									&& attributeValue.equals("http://schemas.google.com/g/2005#kind")) {
										isOtherCategory = false;
										break;
									}
								}
								if (isOtherCategory) {
									// category keeps the raw text of the last category element,
									// while Categories collects the split values of all of them.
									linkTo.category = stream.nextText();
									// Example with the slash splitter: News/OTHER splits into News
									// and OTHER, and the loop stores News and OTHERS.
									String[] categories = categorySplitter.split(linkTo.category);
									for (String string : categories) {
										String categoryString;
										if (categorySplitter instanceof AvexScheduleCategorySplitter) {
											// Categories unknown to the Avex schedule become OTHERS
											boolean isExistDefault = false;
											for (String avexCat : AvexRssUtils.ORIGINAL_CATEGORIES) {
												if (avexCat.equals(string)) {
													isExistDefault = true;
													break;
												}
											}
											// Each value, including the ALL that
											// AvexScheduleCategorySplitter adds, is kept only if
											// AvexRssUtils.ORIGINAL_CATEGORIES lists it; otherwise
											// OTHERS is stored in its place.
											categoryString = isExistDefault ? string : "OTHERS";
										} else {
											categoryString = string.equals("OTHER") ? "OTHERS" : string;
										}
										linkTo.Categories.add(categoryString);
									}
								}
							} else if (name.equals("pubDate")) {
								try {
									String pubDate = stream.nextText();
									// _longYearPattern checks for a four-digit year after the
									// month abbreviation; with two digits, the short-year format
									// is used instead. _longYearPattern is declared at the end of
									// the class, but as an instance initialiser it is ready before
									// any parse. A parse failure leaves pubDate at 0, which
									// removeNoPubDateData later drops for rss and RDF roots.
									if (_longYearPattern.matcher(pubDate).find()) {
										linkTo.pubDate = _sdfRss20Date.parse(pubDate).getTime();
									} else {
										linkTo.pubDate = _sdfRss20DateShortYear.parse(pubDate).getTime();	
									}
								} catch (ParseException e) {
									linkTo.pubDate = 0;
								}
							} else if (name.equals("guid")) {
								linkTo.guid = stream.nextText();
							}
							else if (name.equals("fromDate")) {
								try {
									String fromDate = stream.nextText();
									// fromDate and toDate use the yyyy/MM/dd schedule format and
									// fall back to 0 when the text does not parse.
									linkTo.fromDate = _sdfAvexScheduleDate.parse(fromDate).getTime();
								} catch (ParseException e) {
									linkTo.fromDate = 0;
								}
							}
							else if (name.equals("toDate")) {
								try {
									String toDate = stream.nextText();
									linkTo.toDate = _sdfAvexScheduleDate.parse(toDate).getTime();
								} catch (ParseException e) {
									linkTo.toDate = 0;
								}
							}
							else if (name.equals("scheduleDate")) {
								try {
									String date = stream.nextText();
									linkTo.scheduleDate = _sdfAvexScheduleDate.parse(date).getTime();
								} catch (ParseException e) {
									// An unparsable schedule date becomes Long.MAX_VALUE rather
									// than 0. SaveDatabase's greater-than-zero test then still
									// treats the item as scheduled and writes that value into
									// pubDate.
									linkTo.scheduleDate = Long.MAX_VALUE;
								}
							}
							else if (name.equals("scheduleTime")) {
								linkTo.scheduleTime = stream.nextText();
							}
						} else if (namespace.equals("http://purl.org/dc/elements/1.1/")){
							if (name.equals("date")) {
								try {
									// The Dublin Core date uses the RSS 1.0 pattern with a numeric
									// offset. It and pubDate write the same field, so whichever
									// element comes last in the item wins.
									linkTo.pubDate = _sdfRss10Date.parse(stream.nextText()).getTime();
								} catch (ParseException e) {
									linkTo.pubDate = 0;
								}
							}
						} else if (namespace.equals("http://search.yahoo.com/mrss/")) {
							if (name.equals("content")) {
								// Only the first media content and the first media thumbnail of an
								// item are kept; later ones are ignored.
								if (linkTo.mediaContent == null) {
									stream.getAttributeValue("", "type");
									String url = stream.getAttributeValue("", "url");
									linkTo.mediaContent = url;
								}
							} else if (name.equals("thumbnail")) {
								if (linkTo.mediaThumbnail == null) {
									linkTo.mediaThumbnail = stream.getAttributeValue("", "url");
								}
							}
						} else if (namespace.equals("http://www.w3.org/2003/01/geo/wgs84_pos#")) {							
							// The geo blocks consume their whole subtree with their own loops,
							// which share eventType with the outer loop. Each starts on the
							// block's own start tag, steps with next, reads lat and lon through
							// nextText, and stops on the block's end tag. eventType is left there,
							// so the outer loop's next call moves past it. Text events have no
							// name, but the switches read the name only for tag events.
							if (name.equals("Point")) {
								boolean pointStartTag = true;
								while (pointStartTag) {
									String Point_name = stream.getName();
									switch (eventType) {
									case XmlPullParser.START_TAG:
										if (Point_name.equals("lat")) {
											linkTo.geo_lat = stream.nextText();
										} else if (Point_name.equals("lon")) {
											linkTo.geo_lon = stream.nextText();
										}
										break;
									case XmlPullParser.END_TAG:
										Point_name = stream.getName();
										if (Point_name.equals("Point") && linkTo != null) {
											pointStartTag = false;
										}
										break;
									}
									if (pointStartTag) {
										eventType = stream.next();
									}
								}
							}
							
							// nearRange holds a northEast and a southWest corner, each read by a
							// nested loop of the same shape; lat and lon outside those corners are
							// ignored.
							if (name.equals("nearRange")) {
								boolean nearRangeStartTag = true;
								while (nearRangeStartTag) {
									String nearRange_name = stream.getName();
									switch (eventType) {
									case XmlPullParser.START_TAG:
										if (nearRange_name.equals("northEast")) {
											boolean northEastStartTag = true;
											while (northEastStartTag) {
												String northEast_name = stream.getName();
												switch (eventType) {
												case XmlPullParser.START_TAG:
													if (northEast_name.equals("lat")) {
														linkTo.near_north_east_lat = stream.nextText();
													} else if (northEast_name.equals("lon")) {
														linkTo.near_north_east_lon = stream.nextText();
													}
													break;
												case XmlPullParser.END_TAG:
													northEast_name = stream.getName();
													if (northEast_name.equals("northEast") && linkTo != null) {
														northEastStartTag = false;
													}
													break;
												}
												if (northEastStartTag) {
													eventType = stream.next();
												}
											}
										} else if (nearRange_name.equals("southWest")) {
											boolean southWestStartTag = true;
											while (southWestStartTag) {
												String southWest_name = stream.getName();
												switch (eventType) {
												case XmlPullParser.START_TAG:
													if (southWest_name.equals("lat")) {
														linkTo.near_south_west_lat = stream.nextText();
													} else if (southWest_name.equals("lon")) {
														linkTo.near_south_west_lon = stream.nextText();
													}
													break;
												case XmlPullParser.END_TAG:
													southWest_name = stream.getName();
													if (southWest_name.equals("southWest") && linkTo != null) {
														southWestStartTag = false;
													}
													break;
												}
												if (southWestStartTag) {
													eventType = stream.next();
												}
											}
										}
										break;
									case XmlPullParser.END_TAG:
										nearRange_name = stream.getName();
										if (nearRange_name.equals("nearRange") && linkTo != null) {
											nearRangeStartTag = false;
										}
										break;
									}
									if (nearRangeStartTag) {
										eventType = stream.next();
									}
								}
							}
							
							
							// closeRange repeats the nearRange walk but fills the close_ fields.
							if (name.equals("closeRange")) {
								boolean closeRangeStartTag = true;
								while (closeRangeStartTag) {
									String closeRange_name = stream.getName();
									switch (eventType) {
									case XmlPullParser.START_TAG:
										if (closeRange_name.equals("northEast")) {
											boolean northEastStartTag = true;
											while (northEastStartTag) {
												String northEast_name = stream.getName();
												switch (eventType) {
												case XmlPullParser.START_TAG:
													if (northEast_name.equals("lat")) {
														linkTo.close_north_east_lat = stream.nextText();
													} else if (northEast_name.equals("lon")) {
														linkTo.close_north_east_lon = stream.nextText();
													}
													break;
												case XmlPullParser.END_TAG:
													northEast_name = stream.getName();
													if (northEast_name.equals("northEast") && linkTo != null) {
														northEastStartTag = false;
													}
													break;
												}
												if (northEastStartTag) {
													eventType = stream.next();
												}
											}
										} else if (closeRange_name.equals("southWest")) {
											boolean southWestStartTag = true;
											while (southWestStartTag) {
												String southWest_name = stream.getName();
												switch (eventType) {
												case XmlPullParser.START_TAG:
													if (southWest_name.equals("lat")) {
														linkTo.close_south_west_lat = stream.nextText();
													} else if (southWest_name.equals("lon")) {
														linkTo.close_south_west_lon = stream.nextText();
													}
													break;
												case XmlPullParser.END_TAG:
													southWest_name = stream.getName();
													if (southWest_name.equals("southWest") && linkTo != null) {
														southWestStartTag = false;
													}
													break;
												}
												if (southWestStartTag) {
													eventType = stream.next();
												}
											}
										}
										break;
									case XmlPullParser.END_TAG:
										closeRange_name = stream.getName();
										if (closeRange_name.equals("closeRange") && linkTo != null) {
											closeRangeStartTag = false;
										}
										break;
									}
									if (closeRangeStartTag) {
										eventType = stream.next();
									}
								}
							}
							
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				name = stream.getName();
				// Only an item end tag with an open item appends it; after that linkTo stays null
				// until the next item start.
				if (name.equals("item") && linkTo != null) {
					list.add(linkTo);
					linkTo = null;
				}
				break;
			case XmlPullParser.END_DOCUMENT:
				break;
			}
			eventType = stream.next();
		}

		// Avex schedule: drop items that have no category other than ALL
		if (categorySplitter instanceof AvexScheduleCategorySplitter) {
			// Walks backwards, so removing an entry does not shift the entries still to be
			// checked.
			for (int i = list.size() - 1; i >= 0; i--) {
				RssContent RssContent = list.get(i);
				int count = 0;
				for (String category : RssContent.Categories) {
					// An item survives only if at least one category is non-empty and not ALL. For
					// example, ALL plus LIVE stays, while ALL alone is removed.
					if (category != null && !"".equals(category) && !"ALL".equals(category)) {
						count++;
					}
				}
				if (count == 0) {
					list.remove(i);
				}
			}
		}
		return list;
	}

	private ArrayList<RssContent> parseAtomContent(XmlPullParser stream, RssCategorySplitter categorySplitter) throws XmlPullParserException, IOException {
		// Uses the same one-current-entry walk as parseRssContent, keyed on entry. Namespaces are
		// not checked here, so any element with a matching local name inside an entry is used.
		ArrayList<RssContent> list = new ArrayList<RssContent>();
		int eventType = stream.getEventType();
		RssContent linkTo = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				name = stream.getName();
				if (name.equals("entry")) {
					linkTo = new RssContent();
				} else {
					if (linkTo != null) {
						if (name.equals("title")) {
							linkTo.title = stream.nextText();
						} else if (name.equals("link")) {
							// The link comes from the href attribute; with several link elements
							// in one entry, the last one wins.
							linkTo.link = stream.getAttributeValue("", "href");
						} else if (name.equals("description")) {
							linkTo.description = stream.nextText();
						} else if (name.equals("published")) {
							try {
								// published must end in a literal Z. An offset such as +09:00
								// fails the parse and leaves pubDate at 0, and Atom entries are
								// not dropped for that.
								linkTo.pubDate = _sdfAtomDate.parse(stream.nextText()).getTime();
							} catch (ParseException e) {
								linkTo.pubDate = 0;
							}
						} else if (name.equals("thumbnail")) {
							if (linkTo.mediaThumbnail == null) {
								linkTo.mediaThumbnail = stream.getAttributeValue("", "url");
							}
						} else if (name.equals("category")) {
							// The category label is preferred and the term is the fallback; a
							// category with neither adds nothing.
							String label = stream.getAttributeValue("", "label");
							if (label != null) {
								linkTo.Categories.add(label);
							} else {
								String term = stream.getAttributeValue("", "term");
								if (term != null) {
									linkTo.Categories.add(term);
								}
							}
						} else if (name.equals("id")) {
							linkTo.guid = stream.nextText();
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				name = stream.getName();
				if (name.equals("entry") && linkTo != null) {
					list.add(linkTo);
					linkTo = null;
				}
				break;
			case XmlPullParser.END_DOCUMENT:
				break;
			}
			eventType = stream.next();
		}

		return list;
	}
	
	private ArrayList<RssContent> parsePhotoContent(XmlPullParser stream, RssCategorySplitter categorySplitter) throws XmlPullParserException, IOException {
		// Each album element opens an album-level record, and every photo inside it produces one
		// item. Album fields read before a photo apply to that photo and to those after it.
		ArrayList<RssContent> list = new ArrayList<RssContent>();
		int eventType = stream.getEventType();
		RssContent linkTo = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String Photo_name = stream.getName();
				if (Photo_name.equals("album")) {
					linkTo = new RssContent();
				} else {
					if (Photo_name.equals("album_cd")) {
						// album_name is stored as a category, so album grouping travels through
						// the same category path as RSS items.
						linkTo.album_cd = stream.nextText();
					} else if (Photo_name.equals("album_name")) {
						linkTo.Categories.add(stream.nextText());
					} else if (Photo_name.equals("image_url")) {
						// Outside a photo element, image_url is the album thumbnail; inside one,
						// it is the photo image read below.
						linkTo.thumbnail_image_url = stream.nextText();
					} else if (Photo_name.equals("album_comment1")) {
						linkTo.album_comment1 = stream.nextText();
					} else if (Photo_name.equals("album_comment2")) {
						linkTo.album_comment2 = stream.nextText();
					}
					else if (Photo_name.equals("photo")) {
						// Reads the photo subtree with its own loop. It starts on the photo start
						// tag and stops on its end tag, like the geo blocks in parseRssContent.
						boolean photoStartTag = true;
						while (photoStartTag) {
							String photo_name = stream.getName();
							switch (eventType) {
							case XmlPullParser.START_TAG:
								if (photo_name.equals("photo_cd")) {
									// photo_cd serves as both the GUID and the title of the item.
									linkTo.guid = stream.nextText();
									linkTo.title = linkTo.guid;
								}	else if (photo_name.equals("image_url")) {
									linkTo.mediaContent = stream.nextText();
								}	else if (photo_name.equals("photo_caption")) {
									linkTo.photo_caption = stream.nextText();
								} else if (photo_name.equals("pubDate")) {
									try {
										linkTo.pubDate = _sdfRss20Date.parse(stream.nextText()).getTime();
									} catch (ParseException e) {
										linkTo.pubDate = 0;
									}
								}
								break;

							case XmlPullParser.END_TAG:
								photo_name = stream.getName();
								if (photo_name.equals("photo") && linkTo != null) {
									// The finished photo is added, then linkTo is replaced by a
									// new record that carries only the album-level fields. guid,
									// mediaContent, photo_caption and pubDate start empty again.
									// title is carried too, so it holds the previous photo_cd
									// until this photo's own photo_cd is read.
									list.add(linkTo);

									// Start the next photo with the album data carried over
									RssContent copyContent = new RssContent();
									copyContent.title = linkTo.title;
									copyContent.link = linkTo.link;
									copyContent.description = linkTo.description;
									copyContent.scheduleDate = linkTo.scheduleDate;
									copyContent.mediaThumbnail = linkTo.mediaThumbnail;
									// The Categories list is shared by reference, so every photo
									// of the album points at one list object.
									copyContent.Categories = linkTo.Categories;
									copyContent.album_cd = linkTo.album_cd;
									copyContent.thumbnail_image_url = linkTo.thumbnail_image_url;
									copyContent.album_comment1 = linkTo.album_comment1;
									copyContent.album_comment2 = linkTo.album_comment2;

									linkTo = new RssContent();
									linkTo.title = copyContent.title;
									linkTo.link = copyContent.link;
									linkTo.description = copyContent.description;
									linkTo.scheduleDate = copyContent.scheduleDate;
									linkTo.mediaThumbnail = copyContent.mediaThumbnail;
									linkTo.Categories = copyContent.Categories;
									linkTo.album_cd = copyContent.album_cd;
									linkTo.thumbnail_image_url = copyContent.thumbnail_image_url;
									linkTo.album_comment1 = copyContent.album_comment1;
									linkTo.album_comment2 = copyContent.album_comment2;

									photoStartTag = false;
								}
								break;
							}
							if (photoStartTag) {
								eventType = stream.next();
							}
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:

				name = stream.getName();
				// Closing the album discards the carry-over record; it is never added itself, only
				// its photos are.
				if (name.equals("album") && linkTo != null) {
					linkTo = null;
				}
				break;
			case XmlPullParser.END_DOCUMENT:
				break;
			}
			eventType = stream.next();
		}

		return list;
	}

	/**
	 * Save to Database
	 * @return number of inserted items
	 */
	private int SaveDatabase(HttpClient httpClient, String utcRequest, ArrayList<RssContent> feed, boolean thumbnailRoundRect) {
		// The database instance is chosen by this feed URL together with the shared
		// _dataSourceType.
		RssData rssData = RssData.getInstance(_context, new String[]{utcRequest}, new String[]{_dataSourceType});
		RssFilter rssFilter = RssFilter.create(utcRequest);
		// Without a context, the thumbnail size falls back to 1 pixel.
		int thumbnailSize = _context != null ? _context.getResources().getDimensionPixelSize(R.dimen.rss_thumbnail_size) : 1;
		List<String> insertedGuid = new ArrayList<String>();
		int insertCount = 0;
		// index is the item's position in the parsed feed and is passed to insert and update;
		// filtered items still count toward it.
		for (int index = 0; index < feed.size(); index++) {
			RssContent RssContent = feed.get(index);

			// Filtered items are not saved
			if (rssFilter.isFilter(RssContent)) {
				// A filtered item's GUID is not added to insertedGuid, so the deletion call after
				// the loop also covers it.
				continue;
			}

			String guid;
			// Without a guid, the input to createUniqueString is pubDate in milliseconds as a
			// decimal string, so two such items with the same pubDate pass the same string.
			if (RssContent.guid != null) {
				guid = rssData.createUniqueString(RssContent.guid);
			} else {
				guid = rssData.createUniqueString(Long.toString(RssContent.pubDate));
			}
			insertedGuid.add(guid);

			ContentValues values = new ContentValues();
			values.put(Field.title.name(), RssContent.title);
			values.put(Field.subtitle.name(), RssContent.subtitle);
			values.put(Field.location.name(), RssContent.location);

			String category = RssContent.category;
			values.put(Field.category.name(), category);
			values.put(Field.geo_lat.name(),RssContent.geo_lat);
			values.put(Field.geo_lon.name(),RssContent.geo_lon);
			values.put(Field.checkin_type.name() , RssContent.checkin_type);

			values.put(Field.near_north_east_lat.name(),RssContent.near_north_east_lat);
			values.put(Field.near_north_east_lon.name(),RssContent.near_north_east_lon);
			values.put(Field.near_south_west_lat.name(),RssContent.near_south_west_lat);
			values.put(Field.near_south_west_lon.name(),RssContent.near_south_west_lon);
			values.put(Field.close_north_east_lat.name(),RssContent.close_north_east_lat);
			values.put(Field.close_north_east_lon.name(),RssContent.close_north_east_lon);
			values.put(Field.close_south_west_lat.name(),RssContent.close_south_west_lat);
			values.put(Field.close_south_west_lon.name(),RssContent.close_south_west_lon);

			values.put(Field.price.name() , RssContent.price);
			values.put(Field.tel.name() , RssContent.tel);
			values.put(Field.businessHour.name() , RssContent.businessHour);

			values.put(Field.link.name(), RssContent.link);
			values.put(Field.description.name(), RssContent.description);
			// A scheduled item is ordered by its schedule date: pubDate receives scheduleDate and
			// the feed's own pubDate moves to schedulePubDate. Items with scheduleDate 0 keep
			// their pubDate.
			if (RssContent.scheduleDate > 0) {
				values.put(Field.pubDate.name(), RssContent.scheduleDate);
				values.put(Field.schedulePubDate.name(), RssContent.pubDate);
			} else {
				values.put(Field.pubDate.name(), RssContent.pubDate);
			}
			values.put(Field.fromDate.name(), RssContent.fromDate);
			values.put(Field.toDate.name(), RssContent.toDate);
			values.put(Field.scheduleTime.name(), RssContent.scheduleTime);
			values.put(Field.guid.name(), guid);

			byte[] thumbnailImage = null;

			boolean update = false;
			String thumbnailUrl = null;
			String image_urlString = null;
			String local_pathString = null;
			boolean exitstThumbnail = false;
			// An existing row with this GUID switches the item to update mode. Its image URL,
			// local path, thumbnail URL and whether a thumbnail blob exists decide below which
			// downloads can be skipped, and its _id is carried into values.
			Cursor cr = rssData.selectWithGUID(guid);
			try {
				if (cr.getCount() > 0) {
					update = true;
					cr.moveToNext();
					image_urlString = cr.getString(cr.getColumnIndex(Field.image_url.name()));
					local_pathString = cr.getString(cr.getColumnIndex(Field.image_local_path.name()));
					thumbnailUrl = cr.getString(cr.getColumnIndex(Field.thumbnail_url.name()));
					exitstThumbnail = !cr.isNull(cr.getColumnIndex(Field.thumbnail.name()));
					values.put(Field._id.name(), cr.getLong(cr.getColumnIndex(Field._id.name())));
				}
			} finally {
				// Closing in finally releases the cursor even when reading a column throws.
				cr.close();
			}

			// Builds the plain-text description: br tags become line breaks, every other tag is
			// removed, runs of line breaks collapse to one, and the ends are trimmed. Example:
			// a<br/>b<p>c</p> becomes a, a line break, then bc.
			if (RssContent.description != null) {
				Matcher matcher_brTag = _brTagPattern.matcher(RssContent.description);
				String tmp1 = matcher_brTag.replaceAll("\n");
				Matcher matcher_allTag = _allTagPattern.matcher(tmp1);
				tmp1 = matcher_allTag.replaceAll("");
				Matcher matcher = _lfPattern.matcher(tmp1);
				tmp1 = matcher.replaceAll("\n").trim();
				values.put("description_plane", tmp1);
			}
			if (RssContent.mediaThumbnail != null && RssContent.mediaThumbnail.length() > 0) {
				// The thumbnail URL is rewritten, and the image fetched when downloads are on,
				// unless the row already holds a blob for this same URL.
				if (!exitstThumbnail || thumbnailUrl == null || !thumbnailUrl.equals(RssContent.mediaThumbnail)) {
					values.put(Field.thumbnail_url.name(), RssContent.mediaThumbnail);
					if (_isDownloadImageOnSave) {
						try {
							// Round-rect thumbnails are rendered through createThumbnail;
							// otherwise the downloaded bytes are stored as fetched. A failed
							// download writes null to the thumbnail column.
							if (thumbnailRoundRect) {
								thumbnailImage = httpClient.getBinary(RssContent.mediaThumbnail);
								values.put(Field.thumbnail.name(), createThumbnail(thumbnailImage, thumbnailSize, thumbnailRoundRect, isTrim()));
							} else {
								thumbnailImage = httpClient.getBinary(RssContent.mediaThumbnail);
								values.put(Field.thumbnail.name(), thumbnailImage);
							}
						} catch (HttpNetworkException e) {
							values.putNull(Field.thumbnail.name());
						}
					}
				}
			}

			String imageUrl = null;

			// The image is the media content URL if one is present, otherwise the src of the first
			// img tag in the description; for example, an img tag with src a.png yields a.png.
			if (RssContent.mediaContent != null && RssContent.mediaContent.length() > 0) {
				imageUrl = RssContent.mediaContent;
			} else{
				if (RssContent.description != null) {
					Matcher matcher = _imgTagPattern.matcher(RssContent.description);
					if (matcher.find()) {
						imageUrl = matcher.group(1);
					}
				}
			}

			if (imageUrl != null) {
				values.put(Field.image_url.name(), imageUrl);
				// The image is downloaded only when the row has no stored URL or local path, or
				// when the URL changed. An unchanged image keeps its stored path, because
				// image_local_path is left out of values.
				if (image_urlString == null || local_pathString == null || !image_urlString.equals(imageUrl)) {
					if (_isDownloadImageOnSave) {
						try {
							byte[] imageBinay = httpClient.getBinary(imageUrl);
							try {
								// Each download is written to a new file named by a random UUID
								// under rss_image in the app's files directory; mkdirs creates
								// that directory on first use.
								File file = new File(_context.getFilesDir() + "/rss_image", UUID.randomUUID().toString());
								file.getParentFile().mkdirs();
								FileOutputStream out = new FileOutputStream(file);
								out.write(imageBinay);
								out.close();
								Log.d(TAG, String.format("store file %s", file.toString()));
								values.put(Field.image_local_path.name(), file.toString());
							} catch (IOException e) {
							}
							// A thumbnail is made from the full image only when the feed gave no
							// separate media thumbnail. If writing the file failed above,
							// image_local_path is simply absent from values while the URL is still
							// stored.
							if (RssContent.mediaThumbnail == null || RssContent.mediaThumbnail.length() <= 0) {
								values.put(Field.thumbnail.name(), createThumbnail(imageBinay, thumbnailSize, thumbnailRoundRect, isTrim()));
							}
						} catch (HttpNetworkException e) {
							values.putNull(Field.image_url.name());
							values.putNull(Field.image_local_path.name());
							if (RssContent.mediaThumbnail == null || RssContent.mediaThumbnail.length() <= 0) {
								values.putNull(Field.thumbnail.name());
							}
						}
					}
				}
			} else {
				// With no image at all, both image columns are set to null, which also clears them
				// on an updated row.
				values.putNull(Field.image_url.name());
				values.putNull(Field.image_local_path.name());
			}

			ContentValues dataSourceValues = null;
			// Photo feeds add the caption and a second set of values for the album: its thumbnail
			// URL, a rendered thumbnail fetched for each item, and the two comments.
			if (DATA_SOURCE_TYPE_PHOTO.equals(_dataSourceType)) {
				values.put(Field.photo_caption.name(), RssContent.photo_caption);

				dataSourceValues = new ContentValues();
				dataSourceValues.put("thumbnail_image_url", RssContent.thumbnail_image_url);

				try {
					if (RssContent.thumbnail_image_url == null || "".equals(RssContent.thumbnail_image_url)) {
						dataSourceValues.putNull("album_thumbnail");
					} else 	if (URLUtil.isValidUrl(RssContent.thumbnail_image_url)) {
						dataSourceValues.put("album_thumbnail", createThumbnail(httpClient.getBinary(RssContent.thumbnail_image_url),
								thumbnailSize, thumbnailRoundRect, isTrim()));
					} else {
						dataSourceValues.putNull("album_thumbnail");
					}
				} catch (HttpNetworkException ne) {
					dataSourceValues.putNull("album_thumbnail");
				}

				dataSourceValues.put("album_comment1", RssContent.album_comment1);
				dataSourceValues.put("album_comment2", RssContent.album_comment2);
			}

			// Only inserts are counted, so the return value is the number of new rows written for
			// this feed.
			if (update) {
				rssData.update(values, RssContent.Categories.toArray(new String[0]), index, dataSourceValues);
			} else {
				rssData.insert(values, RssContent.Categories.toArray(new String[0]), index, dataSourceValues);
				insertCount++;
			}
		}

		// Called once per feed with every GUID written in this pass, including the updated ones.
		rssData.deleteRssItemNotInGuids(insertedGuid.toArray(new String[0]));

		// A ConcurrentModificationException from the change notification is ignored, so the insert
		// count is still returned.
		try {
			rssData.notifyChange();
		} catch (ConcurrentModificationException e) {
		}
		return insertCount;

	}


	/**
	 * Creates a PNG thumbnail image
	 * @return PNG bytes, or null if the image cannot be decoded
	 */
	private static byte[] createThumbnail(byte[] thumbnailImage, int thumbnailSize, boolean thumbnailRoundRect, boolean isTrim) {
		// BitmapFactory returns null for bytes it cannot decode, which leads to the null return
		// below.
		Bitmap image = BitmapFactory.decodeByteArray(thumbnailImage, 0, thumbnailImage.length);
		if (image != null) {
			Bitmap thumbnail = ThumbnailGenerater.create(image, thumbnailSize, thumbnailRoundRect, isTrim);

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			// PNG is lossless, so the encoder ignores the quality value 90.
			thumbnail.compress(Bitmap.CompressFormat.PNG, 90, bao);
			byte[] result = bao.toByteArray();
			// Both bitmaps are recycled once the bytes have been copied out, freeing their pixel
			// memory right away.
			image.recycle();
			thumbnail.recycle();

			return result;
		} else {
			return null;			
		}
	}

	/**
	 * Downloads the image and thumbnail of the item with the given GUID and stores them
	 * @param context  context
	 * @param feedStr  feed URLs
	 * @param GUIDStr  GUID
	 * @return thumbnail image, or null
	 */
	public static byte[] downloadImage(Context context, String[] feedStr, String GUIDStr) {
		byte[] thumnail_result = null;
		Cursor cr = null;
		try {
			// This uses the two-argument RssData.getInstance, not the overload with the data
			// source type that SaveDatabase calls.
			cr = RssData.getInstance(context, feedStr).selectWithGUID(GUIDStr);
			// If no row matches the GUID, the method returns null before anything is downloaded;
			// the finally block still closes the cursor.
			if (!cr.moveToFirst()) {
				return null;
			}
	
			ContentValues values = new ContentValues();
			// values holds only _id and the image columns.
			values.put(Field._id.name(), cr.getLong(cr.getColumnIndex(Field._id.name())));
			HttpClient httpClient = new HttpClient();
			String thumbnailString = cr.getString(cr.getColumnIndex(Field.thumbnail_url.name()));
			String urlString = cr.getString(cr.getColumnIndex(Field.image_url.name()));
			int thumbnailSize = context != null ? context.getResources().getDimensionPixelSize(R.dimen.rss_thumbnail_size) : 1;
			// The thumbnail URL takes priority. Thumbnails made here are never rounded, and
			// trimming follows isTrim.
			if (!TextUtils.isEmpty(thumbnailString)) {
				try {
					byte[] thumbnailImage = httpClient.getBinary(thumbnailString);
					byte[] cropedthumbnailImage = createThumbnail(thumbnailImage, thumbnailSize, false, isTrim());
					if (cropedthumbnailImage != null) {
						values.put(Field.thumbnail.name(), cropedthumbnailImage);
						thumnail_result = cropedthumbnailImage;
					} else {
						values.putNull(Field.thumbnail.name());				
					}
				} catch (HttpNetworkException e) {
					values.putNull(Field.thumbnail.name());
				} catch (IllegalArgumentException e) {
					// An IllegalArgumentException during the fetch or decode is logged and handled
					// like a network failure.
					values.putNull(Field.thumbnail.name());
					Log.e(TAG, "Error while downloading thumbnail_image url=" + urlString ,  e);
				}
			}
			if (!TextUtils.isEmpty(urlString)) {
				try {
					// Spaces are percent-encoded as %20, and the ideographic space U+3000 as its
					// UTF-8 bytes %E3%80%80, before fetching; other characters pass through
					// unchanged.
					byte[] imageBinay = httpClient.getBinary(urlString.replaceAll(" ", "%20").replace("\u3000", "%E3%80%80"));
					try {
						File file = new File(context.getFilesDir() + "/rss_image", UUID.randomUUID().toString());
						file.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(file);
						out.write(imageBinay);
						out.close();
						Log.d(TAG, String.format("store file %s", file.toString()));
						values.put(Field.image_local_path.name(), file.toString());
					} catch (IOException e) {
					}
					// The full image becomes the thumbnail only when there is no thumbnail URL,
					// the same rule SaveDatabase follows.
					if (TextUtils.isEmpty(thumbnailString)) {
						byte[] cropedthumbnailImage = createThumbnail(imageBinay, thumbnailSize, false, isTrim());
						if (cropedthumbnailImage != null) {
							values.put(Field.thumbnail.name(), cropedthumbnailImage);
							thumnail_result = cropedthumbnailImage;
						} else {
							values.putNull(Field.thumbnail.name());				
						}
				}
				} catch (HttpNetworkException e) {
					// On failure the image columns are set to null, and so is the thumbnail when
					// it would have come from this image.
					values.putNull(Field.image_url.name());
					values.putNull(Field.image_local_path.name());
					if (TextUtils.isEmpty(thumbnailString)) {
						values.putNull(Field.thumbnail.name());
					}
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Error while downloading image url=" + urlString ,  e);
					values.putNull(Field.image_url.name());
					values.putNull(Field.image_local_path.name());
					if (TextUtils.isEmpty(thumbnailString)) {
						values.putNull(Field.thumbnail.name());
					}
				}
			}
			// Writes the collected values and notifies observers even when every download failed,
			// so the nulls are stored too.
			RssData.getInstance(context, feedStr).update(values);
			RssData.getInstance(context, feedStr).notifyChange();
		} finally {
			if(cr != null) {
				cr.close();
			}
		}
		// Null unless this call actually produced a thumbnail.
		return thumnail_result;
	}



	/**
	 * Removes items without a pubDate
	 */
	private ArrayList<RssContent> removeNoPubDateData(ArrayList<RssContent> feedContent) {
		// A null list passes through unchanged.
		if (feedContent == null)
			return feedContent;

		// Walks backwards so each removal leaves the remaining indices valid. pubDate 0 marks both
		// a missing date and an unparsable one.
		for (int i = feedContent.size() - 1;i >= 0 ;i--) {
			RssContent RssContent = feedContent.get(i);
			if (RssContent.pubDate == 0){
				feedContent.remove(i);
			}
		}

		return feedContent;
	}
	
	/**
	 *  image to Trim (if Dynamic Height)
	 */
	private static boolean isTrim() {
		// Reads the shared static _dataSourceType, so the result follows the last value any
		// instance set.
		if(DATA_SOURCE_TYPE_PHOTO.equals(_dataSourceType)) {
			return true;
		}
		return false;
	}
	
	private static class RssFilter {

		static RssFilter create(String feedList) {
			// The two URL prefixes select AmebaBlogRssFilter, and a URL matching
			// AvexRssUtils.PATTERN_AVEX_SCHEDULE selects AvexScheduleRssFilter. Any other URL gets
			// this base class, which keeps every item.
			if (feedList.startsWith("http://feedblog.ameba.jp/rss/ameblo/") 
			||  feedList.startsWith("http://rssblog.ameba.jp/")) {
				return new AmebaBlogRssFilter();
			} else if (AvexRssUtils.PATTERN_AVEX_SCHEDULE.matcher(feedList).find()) {
				return new AvexScheduleRssFilter();
			}
			return new RssFilter();
		}

		protected RssFilter() {
		}

		boolean isFilter(RssContent rssContent) {
			return false;
		}
	}

	/**
	 * RssFilter for Ameba blog RSS
	 */
	private static class AmebaBlogRssFilter extends RssFilter {

		protected AmebaBlogRssFilter() {
			super();
		}

		@Override
		boolean isFilter(RssContent rssContent) {
			// Drops items whose title starts with PR:; an item with no title is kept.
			return rssContent.title != null && rssContent.title.startsWith("PR:");
		}

	}

	/**
	 * RssFilter for Avex Schedule
	 */
	private static class AvexScheduleRssFilter extends RssFilter {

		protected AvexScheduleRssFilter() {
			super();
		}

		@Override
		boolean isFilter(RssContent rssContent) {
			// Drops schedule items tagged MOBILE or EVENT REPORT. The tags are checked after the
			// OTHERS mapping in parseRssContent, so they match only if
			// AvexRssUtils.ORIGINAL_CATEGORIES lists them.
			if (rssContent.Categories.contains("MOBILE")) {
				return true;
			} else if (rssContent.Categories.contains("EVENT REPORT")) {
				return true;
			}
			return false;
		}

	}



	private static class RssCategorySplitter {
		protected static Context _context;

		static RssCategorySplitter create(String feedList, Context context) {
			// _context is static and overwritten by each create call, so every splitter reads the
			// context passed most recently.
			_context = context;
			if (AvexRssUtils.PATTERN_AVEX_SCHEDULE.matcher(feedList).find()) {
				return new AvexScheduleCategorySplitter();
			}
			return new RssCategorySplitter();
		}

		protected RssCategorySplitter() {
		}

		String[] split(String categoryString) {
			// Splits on slashes. String.split drops trailing empty strings but keeps leading ones,
			// so a/ gives a, while /a gives an empty string and a.
			return categoryString.split("/");
		}

	}

	/**
	 * Category Splitter for Avex Schedule
	 */
	private static class AvexScheduleCategorySplitter extends RssCategorySplitter {

		protected AvexScheduleCategorySplitter() {
			super();
		}

		@Override
		String[] split(String categoryString) {
			MultipleLanguagesManager.getInstance(_context);
			// The whole category text becomes one value, not split on slashes, and ALL is put
			// first so the item also lands under ALL.
			String[] categories = new String[] {"ALL", categoryString};
			return categories;
		}

	}

	/**
	 * One entry item of a feed
	 */
	private static class RssContent {
		public String title;
		public String subtitle;
		public String location;
		public String category;
		public String geo_lat;
		public String geo_lon;
		public String checkin_type;
		public String near_north_east_lat;
		public String near_north_east_lon;
		public String near_south_west_lat;
		public String near_south_west_lon;
		public String close_north_east_lat;
		public String close_north_east_lon;
		public String close_south_west_lat;
		public String close_south_west_lon;
		public String price;
		public String tel;
		public String businessHour;
		public long fromDate;
		public long toDate;
		public String link;
		public String description;
		public String mediaContent;
		public String mediaThumbnail;
		/**
		 * 0 means no date or an unparsable one.
		 */
		public long pubDate;
		public String guid;
		/**
		 * 0 means not scheduled; SaveDatabase then keeps pubDate as the sort date.
		 */
		public long scheduleDate = 0L;
		/**
		 * Starts empty, so the parsers can add to it without a null check.
		 */
		public ArrayList<String> Categories = new ArrayList<String>();
		public String scheduleTime;

		public String album_cd = null;
		public String thumbnail_image_url = null;
		public String album_comment1 = null;
		public String album_comment2 = null;
		public String photo_caption = null;
	}

	/**
	 * Tells four-digit years ("EEE, dd MMM yyyy HH:mm:ss Z")
	 * from two-digit years ("EEE, dd MMM yy HH:mm:ss Z")
	 */
	private final Pattern _longYearPattern = Pattern.compile("^[a-zA-Z]{3}, [0-9]{2} [A-Za-z]{3} [0-9]{4} .+");
}
