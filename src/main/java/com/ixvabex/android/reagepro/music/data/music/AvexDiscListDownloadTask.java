/*
 * Downloads a discography XML feed, parses it into nested artist, group, package and site objects,
 * and mirrors the packages into the album table of AvexMusicData. execute fetches the bytes with
 * HttpClient and hands them to the pull parser. saveDatabase then inserts or updates one album row
 * per package code, and deletes rows whose codes are no longer in the feed. executeAsync runs the
 * same call in an AsyncTask and reports its result code to an optional listener. When enabled, a
 * follow-up pass fetches detail and track feeds for every stored album.
 */
package com.ixvabex.android.reagepro.music.data.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.Util;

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

public class AvexDiscListDownloadTask {
	private static final String TAG = "AvexDiscListDownloadTask";

	/**
	 * Root of the parsed feed, created when artist_name is met. discGroup is assigned only at the
	 * closing disc_list tag, and it is null when no disc_group appeared.
	 */
	public class DiscographyXML {
		String artistName;
		String lastBuildDate;
		List<DiscographyXMLDiscGroup> discGroup;
	}

	/**
	 * One disc_group element. After parsing, groupPackage is never null, because an empty list is
	 * substituted when the group had no package.
	 */
	public class DiscographyXMLDiscGroup {
		String groupCd;
		String groupName;
		String imageUrl;
		String groupComment1;
		String groupComment2;
		String groupType;
		String groupTypeCd;
		long releaseDate;
		String isNewrelease;
		String dispSeq;
		String link;
		List<DiscographyXMLDiscGroupPackage> groupPackage;
	}

	/**
	 * One package inside a group. price is -1 and releaseDate is 0 when their text cannot be
	 * parsed. siteList and downloadSiteList remain null when the package has no such section.
	 */
	public class DiscographyXMLDiscGroupPackage {
		String imageUrl;
		String prdName;
		String prdType;
		int price;
		long releaseDate;
		String prdCd;
		String packageComment1;
		String packageComment2;
		List<DiscographyXMLDiscGroupPackageSiteList> siteList;
		List<DiscographyXMLDiscGroupPackageDownloadSiteList> downloadSiteList;
	}

	public class DiscographyXMLDiscGroupPackageSiteList {
		String siteName;
		String siteUrl;
	}

	public class DiscographyXMLDiscGroupPackageDownloadSiteList {
		String siteName;
		String siteUrl;
		String siteType;
	}

	private Context _context;
	private String[] _downloadSiteNames;

	/**
	 * _loadImage is passed through to saveDatabase. _loadOther decides whether execute follows the
	 * save with per-album detail and track downloads.
	 */
	private boolean _loadImage;
	private boolean _loadOther;

	private static final boolean DEFAULT_LOAD_IMAGE = false;
	private static final boolean DEFAULT_LOAD_OTHER = false;

	/**
	 * Receives the int returned by execute once the background run started by executeAsync
	 * completes, from AsyncTask's onPostExecute.
	 */
	public interface OnExecuteAsyncFinishedListener {
		void onFinished(int resultCode);
	}

	/**
	 * Public entry point that fixes both load flags to their false defaults, so instances built
	 * here only save the album list.
	 */
	public AvexDiscListDownloadTask(Context context, String[] downloadSiteNames) {
		this(context, downloadSiteNames, DEFAULT_LOAD_IMAGE, DEFAULT_LOAD_OTHER);
	}

	private AvexDiscListDownloadTask(Context context, String[] downloadSiteNames,
			boolean loadImage, boolean loadOthers) {
		_context = context;
		_loadImage = loadImage;
		_downloadSiteNames = downloadSiteNames;
		_loadOther = loadOthers;
		// releaseDateFormat is a field initializer, so it already exists when this runs even
		// though it is declared further down. UTC makes a yyyy-MM-dd value parse to midnight UTC
		// whatever the device time zone.
		releaseDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Runs synchronously on the calling thread: network fetch, parse, database write, then the
	 * optional follow-up. Returns 0 on each path shown here, including a network error or a parse
	 * that yields no root object.
	 */
	public int execute(String feedUrl) {
		Log.d(TAG, "execute" + " url=" + feedUrl);

		int retCode = 0;

		try {
			long start;
			HttpClient client = new HttpClient();

			byte[] buffer = client.getBinary(feedUrl);
			start = System.currentTimeMillis();
			DiscographyXML xml = parse(new ByteArrayInputStream(buffer));
			Log.d(TAG, "parsed disc_list.xml time=" + (System.currentTimeMillis() - start));
			// Null means parsing failed or no artist_name element was seen; nothing is written, so
			// the albums already stored are kept.
			if (xml == null) {
				return retCode;
			}
			retCode = saveDatabase(feedUrl, client, xml, _loadImage);

			// The follow-up reads the album table that saveDatabase has just rewritten, so it must
			// run after the save.
			if (_loadOther) {
				_loadOther(feedUrl);
			}
		} catch (HttpNetworkException e) {
			Log.e(TAG, "error while get disc_list.xml", e);
			return retCode;
		}

		return retCode;
	}

	/**
	 * For each stored album, derives a detail URL and a track URL from the list URL and the album
	 * code, then runs the two download tasks with them, one album after another.
	 */
	private void _loadOther(String feedUrl) {
		AvexDiscDetailDownloadTask detailTask = new AvexDiscDetailDownloadTask(_context,
				_downloadSiteNames);
		AvexMusicListDownloadTask musicTask = new AvexMusicListDownloadTask(_context,
				_downloadSiteNames);

		AvexMusicData adb = AvexMusicData.getInstance(_context);

		Cursor albums = adb.selectAlbums(-1, 255, null);
		try {
			for (int i = 0; i < albums.getCount(); i++) {
				albums.moveToPosition(i);

				String code = albums.getString(albums
						.getColumnIndex(MusicData.AlbumField.code.getName()));
				// Example: a feed ending in .../disc_list.xml with code X1 gives .../disc/X1.xml.
				// If the feed URL does not contain disc_list.xml, replace leaves it unchanged.
				String url = feedUrl.replace("disc_list.xml", "disc/" + code + ".xml");
				String musicUrl = Util.createMusicURL(feedUrl, code);

				detailTask.execute(code, url);
				musicTask.execute(code, musicUrl);
			}
		} finally {
			// Closed in finally so the cursor is released even if one of the tasks throws.
			albums.close();
		}
	}

	/**
	 * Calls execute on AsyncTask's background thread and delivers its result through
	 * onPostExecute. A null listener simply gets no callback.
	 */
	public void executeAsync(final String feedUrl,
			final OnExecuteAsyncFinishedListener onFinishedListener) {
		final AsyncTask<Void, Void, Integer> internalTask = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return AvexDiscListDownloadTask.this.execute(feedUrl);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (onFinishedListener != null) {
					onFinishedListener.onFinished(result);
				}
			}
		};
		internalTask.execute();
	}

	/**
	 * Any pull-parser or I/O error is logged and turned into null, which execute treats as nothing
	 * to save. Passing null as the encoding lets the parser detect it from the input.
	 */
	private DiscographyXML parse(InputStream in) {
		XmlPullParser parser;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, null);
			return parse(parser);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "error while parsing disc_list.xml", e);
		} catch (IOException e) {
			Log.e(TAG, "error while parsing disc_list.xml", e);
		}

		return null;
	}

	/**
	 * Walks the events with nested loops, one per element level. disc_group, package, siteList and
	 * downloadSiteList each open a loop that consumes events until that level's closing tag. As a
	 * result, same-named children such as image_url and release_date land on the innermost open
	 * object, not on the group. Each object is created on the first start tag seen at its level,
	 * then attached to its parent list and reset to null at the closing tag.
	 */
	private DiscographyXML parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		DiscographyXML xml = null;
		DiscographyXMLDiscGroup group = null;
		DiscographyXMLDiscGroupPackage pkg = null;
		DiscographyXMLDiscGroupPackageSiteList site = null;
		DiscographyXMLDiscGroupPackageDownloadSiteList downloadSite = null;
		List<DiscographyXMLDiscGroup> groups = null;
		List<DiscographyXMLDiscGroupPackage> packages = null;
		List<DiscographyXMLDiscGroupPackageSiteList> sites = null;
		List<DiscographyXMLDiscGroupPackageDownloadSiteList> downloadSites = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				// The root object is created only here, so artist_name must appear before
				// lastBuildDate.
				if (tagName.equals("artist_name")) {
					xml = new DiscographyXML();
					xml.artistName = parser.nextText();
				} else if (tagName.equals("lastBuildDate")) {
					xml.lastBuildDate = parser.nextText();
				} else if (tagName.equals("disc_group")) {
					// One groups list collects every disc_group of the document and is handed to
					// the root at the closing disc_list tag.
					if (groups == null) {
						groups = new ArrayList<DiscographyXMLDiscGroup>();
					}
					boolean end = false;
					// The inner loop starts on the disc_group start tag itself, which creates the
					// group object before any child tag is read.
					int eventTypeG = parser.getEventType();
					while (!end) {
						switch (eventTypeG) {
						case XmlPullParser.START_TAG:
							if (group == null) {
								group = new DiscographyXMLDiscGroup();
							}
							String tagNameG = parser.getName();
							if (tagNameG.equals("group_cd")) {
								String value = parser.nextText();
								// Trimmed because this code is the group's key, so surrounding
								// whitespace or newlines are not kept in it.
								group.groupCd = value == null ? null : value.trim();
							} else if (tagNameG.equals("group_name")) {
								group.groupName = parser.nextText();
							} else if (tagNameG.equals("image_url")) {
								group.imageUrl = parser.nextText();
							} else if (tagNameG.equals("group_comment1")) {
								group.groupComment1 = parser.nextText();
							} else if (tagNameG.equals("group_comment2")) {
								group.groupComment2 = parser.nextText();
							} else if (tagNameG.equals("release_date")) {
								try {
									// Text in yyyy-MM-dd form parses to milliseconds at midnight
									// UTC. Text that does not match, such as an empty string,
									// gives 0.
									group.releaseDate = releaseDateFormat.parse(parser.nextText())
											.getTime();
								} catch (ParseException e) {
									group.releaseDate = 0l;
								}
							} else if (tagNameG.equals("group_type")) {
								group.groupType = parser.nextText();
							} else if (tagNameG.equals("group_type_cd")) {
								String str = parser.nextText();
								// Empty text maps to the code 90, and any other text is trimmed.
								// The value later feeds packagePrdTypeToAlbumType and the
								// original_type_code column.
								if ("".equals(str)) {
									group.groupTypeCd = "90";
								} else if (str != null) {
									group.groupTypeCd = str.trim();
								}
							} else if (tagNameG.equals("is_newrelease")) {
								group.isNewrelease = parser.nextText();
							} else if (tagNameG.equals("disp_seq")) {
								group.dispSeq = parser.nextText();
							} else if (tagNameG.equals("link")) {
								group.link = parser.nextText();
							} else if (tagNameG.equals("package")) {
								// packages holds only the current group's packages and is cleared
								// at the closing disc_group tag.
								if (packages == null) {
									packages = new ArrayList<DiscographyXMLDiscGroupPackage>();
								}
								boolean endPkg = false;
								int eventTypePkg = parser.getEventType();
								while (!endPkg) {
									switch (eventTypePkg) {
									case XmlPullParser.START_TAG:
										if (pkg == null) {
											pkg = new DiscographyXMLDiscGroupPackage();
										}
										String tagNamePkg = parser.getName();
										if (tagNamePkg.equals("image_url")) {
											pkg.imageUrl = parser.nextText();
										} else if (tagNamePkg.equals("prd_name")) {
											pkg.prdName = parser.nextText();
										} else if (tagNamePkg.equals("prd_type")) {
											pkg.prdType = parser.nextText();
										} else if (tagNamePkg.equals("price")) {
											try {
												// Example: text 3000 gives 3000, while empty or
												// non-numeric text such as 3,000 gives -1.
												pkg.price = Integer.parseInt(parser.nextText());
											} catch (NumberFormatException e) {
												pkg.price = -1;
											}
										} else if (tagNamePkg.equals("release_date")) {
											try {
												pkg.releaseDate = releaseDateFormat.parse(
														parser.nextText()).getTime();
											} catch (ParseException e) {
												pkg.releaseDate = 0l;
											}
										} else if (tagNamePkg.equals("prd_cd")) {
											pkg.prdCd = parser.nextText();
										} else if (tagNamePkg.equals("package_comment1")) {
											pkg.packageComment1 = parser.nextText();
										} else if (tagNamePkg.equals("package_comment2")) {
											pkg.packageComment2 = parser.nextText();
										} else if (tagNamePkg.equals("siteList")) {
											if (sites == null) {
												sites = new ArrayList<DiscographyXMLDiscGroupPackageSiteList>();
											}
											// Cleared so the first child tag starts a fresh site.
											// Each site is appended to sites at its closing site
											// tag.
											site = null;
											boolean endSite = false;
											int eventTypeSite = parser.getEventType();
											while (!endSite) {
												switch (eventTypeSite) {
												case XmlPullParser.START_TAG:
													if (site == null) {
														site = new DiscographyXMLDiscGroupPackageSiteList();
													}
													String tagNameSite = parser.getName();
													if (tagNameSite.equals("site_name")) {
														site.siteName = parser.nextText();
													} else if (tagNameSite.equals("site_url")) {
														site.siteUrl = parser.nextText();
													}
													break;
												case XmlPullParser.END_TAG:
													String endTagNameSite = parser.getName();
													if (endTagNameSite.equals("site")) {
														sites.add(site);
														site = null;
													} else if (endTagNameSite.equals("siteList")) {
														endSite = true;
														break;
													}
													break;
												}
												eventTypeSite = parser.next();
											}

										} else if (tagNamePkg.equals("downloadSiteList")) {
											if (downloadSites == null) {
												downloadSites = new ArrayList<DiscographyXMLDiscGroupPackageDownloadSiteList>();
											}
											// Same pattern as siteList, except that site_type is
											// also read for each download site.
											downloadSite = null;
											boolean endSite = false;
											int eventTypeSite = parser.getEventType();
											while (!endSite) {
												switch (eventTypeSite) {
												case XmlPullParser.START_TAG:
													if (downloadSite == null) {
														downloadSite = new DiscographyXMLDiscGroupPackageDownloadSiteList();
													}
													String tagNameSite = parser.getName();
													if (tagNameSite.equals("site_name")) {
														downloadSite.siteName = parser.nextText();
													} else if (tagNameSite.equals("site_url")) {
														downloadSite.siteUrl = parser.nextText();
													} else if (tagNameSite.equals("site_type")) {
														downloadSite.siteType = parser.nextText();
													}
													break;
												case XmlPullParser.END_TAG:
													String endTagNameSite = parser.getName();
													if (endTagNameSite.equals("site")) {
														downloadSites.add(downloadSite);
														downloadSite = null;
													} else if (endTagNameSite
															.equals("downloadSiteList")) {
														endSite = true;
														break;
													}
													break;
												}
												eventTypeSite = parser.next();
											}
										}
										break;
									case XmlPullParser.END_TAG:
										String endTagNamePkg = parser.getName();
										// Closing the package attaches the site lists gathered
										// since the previous package, then clears them so the next
										// package starts with none.
										if (endTagNamePkg.equals("package")) {
											packages.add(pkg);
											pkg.siteList = sites;
											pkg.downloadSiteList = downloadSites;
											pkg = null;
											sites = null;
											downloadSites = null;
											endPkg = true;
										}
										break;
									}
									eventTypePkg = parser.next();
								}
							}
							break;
						case XmlPullParser.END_TAG:
							String endTagName = parser.getName();
							// A group without packages gets an empty list, which lets saveDatabase
							// iterate group.groupPackage without a null check.
							if (endTagName.equals("disc_group")) {
								group.groupPackage = packages != null ? packages
										: new ArrayList<DiscographyXMLDiscGroupPackage>();
								groups.add(group);
								group = null;
								packages = null;
								end = true;
							}
							break;
						}
						eventTypeG = parser.next();
					}
				}
				break;
			case XmlPullParser.END_TAG:
				String endTagName = parser.getName();
				// Groups are attached only here. If the document ends without a closing disc_list
				// tag, discGroup stays null and saveDatabase writes no album rows.
				if (endTagName.equals("disc_list")) {
					if (xml != null) {
						xml.discGroup = groups;
					}
				}
				break;
			}
			eventType = parser.next();
		}

		return xml;
	}

	/**
	 * Passes the whole parsed tree to insertDiscList first. It then inserts or updates one album
	 * row per package, keyed by prdCd, and records each code. Finally it deletes album rows whose
	 * code is not in that list.
	 */
	private int saveDatabase(String feedUrl, HttpClient client, DiscographyXML xml, boolean loadImage) {
		Log.d(TAG, "saveDatabase");
		
		AvexMusicData mtd = AvexMusicData.getInstance(_context);
		mtd.insertDiscList(xml);

		List<String> codes = new ArrayList<String>();
		if (xml != null && xml.discGroup != null) {
			for (DiscographyXMLDiscGroup group : xml.discGroup) {
				for (DiscographyXMLDiscGroupPackage pkg : group.groupPackage) {
					DiscContent content = new DiscContent();
					content.imageUrl = pkg.imageUrl;
					content.prdName = pkg.prdName;
					content.prdType = pkg.prdType;
					content.prdCd = pkg.prdCd;
					content.releaseDate = pkg.releaseDate;
					content.prdComment = pkg.packageComment1;
					content.price = pkg.price;
					content.artistName = xml.artistName;
					content.packageTypeCd = group.groupTypeCd;
					// position is a running index over every package in document order across all
					// groups. Two packages in the first group get 0 and 1, and the next group's
					// first package gets 2.
					content.position = codes.size();
					ContentValues values = content.toContentValues();
					values.put(MusicData.AlbumField.source_url.getName(), feedUrl);
					// Matching by code keeps row ids stable across refreshes. An existing row is
					// updated using the id read from column 0 of this cursor; otherwise a new row
					// is inserted.
					Cursor album = mtd.selectAlbumByCode(pkg.prdCd);
					try {
						if (album.moveToFirst()) {
							values.put(MusicData.AlbumField._id.getName(), album.getLong(0));
							mtd.updateAlbum(values);
						} else {
							mtd.insertAlbum(values);
						}
					} finally {
						album.close();
					}
					codes.add(pkg.prdCd);
				}
			}
		}
		// Albums whose code did not appear in this feed are removed, so the table mirrors the
		// latest feed. The array is empty when the feed had no groups.
		mtd.deleteAlbumNotInCodes(codes.toArray(new String[0]));

		// Album observers are notified only after every insert, update and delete above has run.
		mtd.notifyAlbumChange();

		return 0;
	}

	/**
	 * Shared by every parse of this task instance. Its time zone is set to UTC in the constructor.
	 */
	private final SimpleDateFormat releaseDateFormat = new SimpleDateFormat("yyyy-MM-dd",
			Locale.US);

	/**
	 * Flat album-row model built from one package plus its group type code and the artist name.
	 * Fields that saveDatabase does not set stay null and are written as nulls.
	 */
	private static class DiscContent {
		String imageUrl;
		String prdName;
		String mobileUrl;
		String prdType;
		String prdCd;
		long releaseDate;
		String artistName;
		String prdComment;
		String packageTypeCd;
		String category;
		String trial;
		String online;
		long position;
		String shareUrl;
		String genre;

		int price;
		byte[] image = null;

		/**
		 * Maps each field onto its album column. store_num, download_store_num and track_num are
		 * always written as 0, and image is included only when it is non-null.
		 */
		ContentValues toContentValues() {
			ContentValues cv = new ContentValues();

			cv.put(MusicData.AlbumField.type.getName(),
					AvexMusicData.packagePrdTypeToAlbumType(packageTypeCd));
			cv.put(MusicData.AlbumField.name.getName(), prdName);
			cv.put(MusicData.AlbumField.artist.getName(), artistName);
			cv.put(MusicData.AlbumField.image_url.getName(), imageUrl);
			if (image != null) {
				cv.put(MusicData.AlbumField.image.getName(), image);
			}
			cv.put(MusicData.AlbumField.release_date.getName(), releaseDate);
			cv.put(MusicData.AlbumField.description.getName(), prdComment);
			cv.put(MusicData.AlbumField.price.getName(), price);
			cv.put(MusicData.AlbumField.code.getName(), prdCd);
			cv.put(MusicData.AlbumField.url.getName(), mobileUrl);
			cv.put(MusicData.AlbumField.store_num.getName(), 0);
			cv.put(MusicData.AlbumField.download_store_num.getName(), 0);
			cv.put(MusicData.AlbumField.track_num.getName(), 0);
			cv.put(MusicData.AlbumField.original_type_code.getName(), packageTypeCd);
			cv.put(MusicData.AlbumField.original_type.getName(), prdType);
			cv.put(MusicData.AlbumField.position.getName(), position);
			cv.put(MusicData.AlbumField.category.getName(), category);
			cv.put(MusicData.AlbumField.trial.getName(), trial);
			cv.put(MusicData.AlbumField.online.getName(), online);
			cv.put(MusicData.AlbumField.share_url.getName(), shareUrl);
			cv.put(MusicData.AlbumField.genre.getName(), genre);

			return cv;
		}

		public void setPriceEmpty() {
			this.price = -1;
		}
	}

}
