/*
 * Downloads a music list XML feed over HTTP, parses it into discs, tracks and sales sites, and in
 * execute saves the result through AvexMusicData. The pull parser walks tags in document order,
 * creating a Disc, Music or Site object when its start tag opens and attaching it to its parent at
 * its end tag. saveDatabase finds the album by product code; when one exists it builds track and
 * store link values, registers each store with addStore, and passes them to syncAlbumTracks, then
 * returns what insertMusicList reports. Download stores are told apart from other stores by the
 * name list given to the constructor. executeAsync runs execute on an AsyncTask and reports the
 * count to an optional listener.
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
import com.ixvabex.android.reagepro.music.data.music.MusicData.TrackField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AvexMusicListDownloadTask {

    private static final String TAG = "AvexMusicListDownloadTask";

    private Context _context;
    /**
     * Names that isDownloadSite treats as download stores; saveDatabase iterates it directly, so
     * it must not be null.
     */
    private String[] _downloadSiteNames;

    /**
     * One disc element: its name, a 1-based number counted in document order, and the tracks
     * closed inside it.
     */
    public class Disc {
        private String discName;
        private int discNumber;
        /**
         * The parser replaces this list with its pending track list when the disc's end tag
         * arrives.
         */
        private ArrayList<Music> musicList = new ArrayList<Music>();
        
        public String getDiscName(){
            return discName;
        }
        
        public int getDiscNumber(){
            return discNumber;
        }
        
        public ArrayList<Music> getMusicList(){
            return musicList;
        }
    }
    
    /**
     * One music element; its trackNumber restarts at 1 for each disc and counts music_name tags.
     */
    public class Music {
        private int trackNumber;
        private String musicName;
        private String musicComment1; // みんなの声
        private String musicComment2; // 特記事項
        private String trial; // 試聴可否
        private String artistName;
        /**
         * The parser replaces this with a fresh list whenever a site list tag opens, so only sites
         * after the last such tag are kept.
         */
        private ArrayList<Site> siteList = new ArrayList<Site>();
        
        public String getMusicName(){
            return musicName;
        }
        
        public String getMusicComment1(){
            return musicComment1;
        }
        
        public String getMusicComment2(){
            return musicComment2;
        }
        
        public String getTrial(){
            return trial;
        }
        
        public String getArtistName() {
            return artistName;
        }

        public int getTrackNumber() { return trackNumber; }
        
        public ArrayList<Site> getSiteList(){
            return siteList;
        }
        
        /**
         * Returns parallel name and URL arrays, index for index. A site is kept when its name or
         * URL is non-blank and the name is neither "10", the excluded store name nor the fixed
         * download site name; site name and URL must both be non-null.
         */
        public String[][] getStoreArray(){
            List<String> siteNameList = new ArrayList<String>();
            List<String> siteUrlList = new ArrayList<String>();
            for ( int i = 0; i < siteList.size(); i++ ) {
                Site site = siteList.get(i);
                if ( site.getSiteName().trim().length() != 0 || site.getSiteUrl().trim().length() != 0 ) {
                    if ( !site.getSiteName().trim().equals("10") && !site.getSiteName().trim().equals("iTunes") && !site.getSiteName().equals("mu-mo") ) {
                        siteNameList.add(site.getSiteName());
                        siteUrlList.add(site.getSiteUrl());
                    }
                }
            }
            return new String[][]{
                    siteNameList.toArray(new String[]{}),
                    siteUrlList.toArray(new String[]{})
            };
        }

        /**
         * Uses the same blank and exclusion checks as getStoreArray but keeps only sites named
         * exactly the fixed download site name, so each qualifying site appears in exactly one of
         * the two results.
         */
        public String[][] getDownloadStoreArray(){
            List<String> siteNameList = new ArrayList<String>();
            List<String> siteUrlList = new ArrayList<String>();
            for ( int i = 0; i < siteList.size(); i++ ) {
                Site site = siteList.get(i);
                if ( site.getSiteName().trim().length() != 0 || site.getSiteUrl().trim().length() != 0 ) {
                    if ( !site.getSiteName().trim().equals("10") && !site.getSiteName().trim().equals("iTunes") && site.getSiteName().equals("mu-mo") ) {
                        siteNameList.add(site.getSiteName());
                        siteUrlList.add(site.getSiteUrl());
                    }
                }
            }
            return new String[][]{
                    siteNameList.toArray(new String[]{}),
                    siteUrlList.toArray(new String[]{})
            };
        }
        
    }
    
    /**
     * Fields are package-private so the parser can fill them, and each stays null when its tag is
     * absent.
     */
    public class Site {
        String siteName;
        String siteUrl;
        String siteType;
        
        public String getSiteName(){
            return siteName;
        }
        
        public String getSiteUrl(){
            return siteUrl;
        }
        
        public String getSiteType(){
            return siteType;
        }
    }
    
    public AvexMusicListDownloadTask(Context context , String[] downloadSiteNames) {
        _context = context;
        _downloadSiteNames = downloadSiteNames;
    }
    
    /**
     * Returns the tracks of all discs flattened into one list; a network failure or a parse
     * failure gives an empty list.
     */
    public List<Music> downloadMusicAndParse(
            String url
    ){
        try {
            HttpClient client = new HttpClient();
            byte[] responseBytes = client.getBinary(url);
            return parseMusicList( new ByteArrayInputStream(responseBytes) );
        } catch (HttpNetworkException e) {
            Log.e(TAG, "error while get music_list.xml url=" + url, e);
            return new ArrayList<Music>();
        }
    }

    /**
     * CDコードと楽曲マニフェストフィードURLからダウンロード情報を取得し、
     * 取得し解析が終わったらDBに保存する。DBに保存したレコード数を返す。
     * @param prdCd
     * @param url
     * @return
     */
    public int execute(
            String prdCd ,
            String url
    ) {
        Log.d(TAG, "execute url=" + url);
        try {
            HttpClient client = new HttpClient();
            byte[] responseBytes = client.getBinary(url);
            long time1 = System.currentTimeMillis();
            // The response is fully buffered as bytes before parsing starts.
            ArrayList<Disc> musicList = parseMusicList(new ByteArrayInputStream(responseBytes), prdCd);
            Log.d(TAG, "parsed siteList of music_list.xml time=" + (System.currentTimeMillis() - time1));
            // parseMusicList returns null on a parse error, and that counts as nothing saved.
            if ( musicList == null ) {
                return 0;
            }
            return saveDatabase(prdCd, musicList);
        } catch (HttpNetworkException e) {
            Log.e(TAG, "error while get music_list.xml url=" + url, e);
            return 0;
        }
    }

    /**
     * executeを非同期に実行する。
     * @param prdCd
     * @param url
     * @param listener
     */
    public void executeAsync(
            final String prdCd ,
            final String url ,
            final OnExecuteAsyncFinishedListener listener
    ) {
        // doInBackground runs execute off the main thread; onPostExecute delivers the count on the
        // main thread, and a null listener drops it.
        new AsyncTask<Void , Void , Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                return AvexMusicListDownloadTask.this.execute(prdCd, url);
            }

            @Override
            protected void onPostExecute(Integer saveCount) {
                if ( listener != null ) {
                    listener.onFinished(saveCount);
                }
            }
        }.execute();
    }

    /**
     * music_list.xmlを解析する
     * @param sourceInputStream
     * @param prdCd
     * @return
     */
    private ArrayList<Disc> parseMusicList(InputStream sourceInputStream , String prdCd) {
        try {
            XmlPullParserFactory f = XmlPullParserFactory.newInstance();
            XmlPullParser p = f.newPullParser();
            // A null encoding lets the pull parser detect the document's encoding itself.
            p.setInput(sourceInputStream, null);
            ArrayList<Disc> musicList = parseMusicList(p);
            return musicList;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "error while parsing music_list.xml", e);
        } catch (IOException e) {
            Log.e(TAG, "error while parsing music_list.xml", e);
        }
        // Both kinds of parse error are logged and turned into null, which the callers check.
        return null;
    }

    /**
     * music_listをDBに保存。
     * @param musicList
     * @return
     */
    private int saveDatabase(String prdCd , ArrayList<Disc> musicList) {
        AvexMusicData musicData = AvexMusicData.getInstance(_context);
        // 0 means no album row matched prdCd, and then the track sync is skipped.
        long albumId = 0;
        Cursor albumCursor = musicData.selectAlbumByCode(prdCd);
        try {
            if ( albumCursor.moveToFirst() ) {
                albumId = albumCursor.getLong(albumCursor.getColumnIndex(AlbumField._id.getName()));
            }
        } finally {
            albumCursor.close();
        }
        if ( albumId != 0 ) {
            // アルバムがあれば楽曲とそのストアリンクを同期する
            ArrayList<ContentValues> trackValuesList = new ArrayList<ContentValues>();
            // Keyed by the same track values objects that go into trackValuesList, so
            // syncAlbumTracks can find each track's links.
            HashMap<ContentValues, ContentValues[]> trackToStoreLinkValuesArrayMap = new HashMap<ContentValues, ContentValues[]>();
            for ( Disc disc : musicList ) {
                for ( Music music : disc.getMusicList() ) {
                    int storeNum = 0, downloadStoreNum = 0;
                    ArrayList<ContentValues> storeLinkValuesList = new ArrayList<ContentValues>();
                    for ( Site site : music.getSiteList() ) {
                        String name = site.getSiteName().trim();
                        // Sites with a blank name or URL, or named "10" or the excluded store
                        // name, get no store, no link and no count.
                        if ( name.length() == 0 || site.getSiteUrl().trim().length() == 0 || name.equals("10") || name.equals("iTunes") ) {
                            continue;
                        }
                        // With download names {"X"}, a site named "X" raises downloadStoreNum and
                        // is saved by addStore with type 2; any other site raises storeNum and
                        // gets type 1.
                        boolean downloadSite = isDownloadSite(site.getSiteName(), site.getSiteUrl());
                        if ( downloadSite ) {
                            downloadStoreNum++;
                        } else {
                            storeNum++;
                        }
                        ContentValues storeLinkValues = new ContentValues();
                        storeLinkValues.put(StoreLinkField.store_id.getName(), musicData.addStore(site.getSiteName(), site.getSiteUrl(), downloadSite ? 2 : 1));
                        storeLinkValues.put(StoreLinkField.album_id.getName(), albumId);
                        // The key equals the site name as given, because storeNameToStoreKey
                        // returns it unchanged.
                        storeLinkValues.put(StoreLinkField.key.getName(), AvexMusicData.storeNameToStoreKey(site.getSiteName()));
                        storeLinkValues.put(StoreLinkField.url.getName(), site.getSiteUrl());
                        storeLinkValuesList.add(storeLinkValues);
                    }
                    ContentValues trackValues = new ContentValues();
                    trackValues.put(TrackField.album_id.getName(), albumId);
                    trackValues.put(TrackField.name.getName(), music.getMusicName());
                    trackValues.put(TrackField.artist.getName(), music.getArtistName());
                    trackValues.put(TrackField.description.getName(), music.getMusicComment1());
                    trackValues.put(TrackField.trial.getName(), music.getTrial());
                    trackValues.put(TrackField.store_num.getName(), storeNum);
                    trackValues.put(TrackField.download_store_num.getName(), downloadStoreNum);
                    trackValuesList.add(trackValues);
                    trackToStoreLinkValuesArrayMap.put(trackValues, storeLinkValuesList.toArray(new ContentValues[]{}));
                }
            }
            musicData.syncAlbumTracks(albumId, trackValuesList.toArray(new ContentValues[]{}), trackToStoreLinkValuesArrayMap);
        }
        // insertMusicList runs whether or not the album exists, and its result is what execute
        // returns.
        return musicData.insertMusicList(prdCd, musicList);
    }

    /**
     * ダウンロードサイトの指定範囲にストアが含まれているかを返す。
     * @param storeName
     * @param storeUrl
     * @return
     */
    private boolean isDownloadSite(String storeName , String storeUrl) {
        for ( String downloadSiteName : _downloadSiteNames ) {
            // The match is an exact, case-sensitive comparison against the untrimmed site name.
            if ( downloadSiteName.equals(storeName) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens the discs into one track list; a null parse result gives an empty list.
     */
    private ArrayList<Music> parseMusicList(InputStream sourceInputStream) {
        ArrayList<Music> musicList = new ArrayList<Music>();
        ArrayList<Disc> discList = parseMusicList(sourceInputStream, null);
        if (discList == null) return musicList;
        for (Disc disc : discList) musicList.addAll(disc.getMusicList());
        return musicList;
    }

    public ArrayList<Disc> parseMusicList(XmlPullParser parser) 
    throws XmlPullParserException , IOException {
        // Starts from the parser's current event, so the parser must be freshly set to its input.
        int eventType = parser.getEventType();
        ArrayList<Disc> discList = new ArrayList<Disc>();
        ArrayList<Music> musicList = new ArrayList<Music>();
        Disc disc = null;
        Music music = null;
        Site site = null;
        // discNumber counts disc start tags across the whole document, so the first disc is 1;
        // trackNumber restarts at 1 at each disc end tag.
        int discNumber = 0;
        int trackNumber = 1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType)
            {
            case XmlPullParser.START_TAG:
                final String name = parser.getName();
                if (name.equals("disc")) {
                    disc = new Disc();
                    discNumber++;
                    disc.discNumber = discNumber;
                } else if (name.equals("disc_name")) {
                    // Requires an earlier disc start tag, since disc is dereferenced directly.
                    disc.discName = parser.nextText();
                } else if (name.equals("music")) {
                    music = new Music();
                } else if (music != null) {
                    if (name.equals("music_name")) {
                        // Track numbers follow the order of music_name tags within a disc: the
                        // third music_name after a disc starts gets 3.
                        music.trackNumber = trackNumber++;
                        music.musicName = parser.nextText();
                    } else if (name.equals("music_comment1")) {
                        music.musicComment1 = parser.nextText();
                    } else if (name.equals("music_comment2")) {
                        music.musicComment2 = parser.nextText();
                    } else if (name.equals("trial")) {
                        music.trial = parser.nextText();
                    } else if (name.equals("artist_name")) {
                        music.artistName = parser.nextText();
                    } else if (name.equals("site_list") || name.equals("siteList") || name.equals("downloadSiteList")) {
                        music.siteList = new ArrayList<Site>();
                    } else if ( music.siteList != null ) {
                        if (name.equals("site")) {
                            site = new Site();
                        } else if (site != null) {
                            if (name.equals("site_name")) {
                                site.siteName = parser.nextText();
                            }else if (name.equals("site_url")) {
                                site.siteUrl = parser.nextText();
                            }else if (name.equals("site_type")) {
                                site.siteType = parser.nextText();
                            }
                        }
                    }
                }
                break;

            case XmlPullParser.END_TAG:
                // A finished track waits in the pending list and is attached only at a disc end
                // tag, so tracks after the last disc end tag are not returned.
                if ( parser.getName().equals("music") && music != null ) {
                    musicList.add(music);
                    music = null;
                } else if ( parser.getName().equals("site") && site != null && music != null ) {
                    // iTunesを除外する
                    if ( site.siteName.length() > 0 && !site.siteName.equals("iTunes") ) {
                        music.siteList.add(site);
                    }
                    site = null;
                } else if ( parser.getName().equals("disc") ) {
                    // The pending tracks move to this disc, and a fresh list and track counter
                    // start for the next one.
                    disc.musicList = musicList;
                    discList.add(disc);
                    musicList = new ArrayList<Music>();
                    trackNumber = 1;
                }
                break;
            }
            // Each nextText call above leaves the parser on that element's end tag, so next()
            // steps past it and those end tags never reach the END_TAG branch.
            eventType = parser.next();
        }
        return discList;
    }

    /**
     * Receives the value execute returned: insertMusicList's result, or 0 after a network or parse
     * failure.
     */
    public interface OnExecuteAsyncFinishedListener {

        /**
         * 非同期実行終了時に呼ばれるリスナ。
         * @param dbInsertedCount
         */
        void onFinished(int dbInsertedCount);

    }
}
