/*
 * Downloads a goods XML feed over HTTP, turns each item element into an in-memory record with its
 * list of sales sites, and writes the result through AvexGoodsData. execute is the synchronous
 * path: it fetches the bytes and parses them with an XmlPullParser into GoodsContent records.
 * saveDatabase then builds product, store and store-link ContentValues, deletes products whose
 * code is absent from this feed and hands the rest to refreshData. executeAsync runs execute on an
 * AsyncTask worker and reports the count on the UI thread. One SimpleDateFormat, set to UTC in the
 * constructor, is shared by every parse on an instance.
 */
package com.ixvabex.android.reagepro.music.data.goods.avex;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData;
import com.ixvabex.android.reagepro.music.data.music.MusicData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AvexGoodsDownloadTask {

    private static final String TAG = "AvexGoodsDownloadTask";

    /**
     * Image download stays off unless the two-argument constructor asks for it; with it on,
     * saveDatabase fetches every product image during the save.
     */
    private static final boolean DEFAULT_LOAD_IMAGE = false;

    /**
     * Receives the value execute returned: the count from refreshData, or 0 when the download
     * failed or the XML could not be parsed.
     */
    public interface OnExecuteAsyncFinishedListener {
        void onFinished(int count);
    }

    // avexのxmlではyyyy-MM-dd HH:mm:ss形式になっている
    // コンストラクタでUTCとしてTimeZoneを指定する。
    // releaseDateFormat.parse()で取得したDateからgetTime()するとUTCのミリ秒が取得できる。
    private final SimpleDateFormat releaseDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);

    private Context _context;
    /**
     * Read by saveDatabase to decide whether image bytes are downloaded and stored with each
     * product.
     */
    private boolean _loadImage = DEFAULT_LOAD_IMAGE;
    
    
    public AvexGoodsDownloadTask(final Context context) {
        this(context, DEFAULT_LOAD_IMAGE);
    }
    
    public AvexGoodsDownloadTask(final Context context, final boolean loadImage) {
        _context = context;
        _loadImage = loadImage;
        // Without this the feed's times would be read in the device's default zone, so the stored
        // release_date milliseconds would shift with the phone's zone setting.
        releaseDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    }
    
    /**
     * Returns the number reported by refreshData. A network failure on the feed or on any image is
     * caught here and yields 0. Because the delete and refresh steps come last in saveDatabase,
     * nothing in the store is deleted or refreshed in that case. A parse failure also yields 0
     * without touching the store. This blocks on network I/O, so UI code should go through
     * executeAsync.
     */
    public int execute(final String feedUrl, final boolean isRoundRect) {
        Log.d(TAG, "execute url=" + feedUrl);
        HttpClient httpClient = new HttpClient();

        int count = 0;
        try {
            byte[] byteArray = httpClient.getBinary(feedUrl);
            ArrayList<GoodsContent> list = parse(new ByteArrayInputStream(byteArray));
            if (list != null) {
                count = saveDatabase(httpClient, feedUrl, list, isRoundRect, _loadImage);
            }
        } catch (HttpNetworkException e) {
        }

        return count;
        
    }
    
    /**
     * The work runs in doInBackground via execute, so onFinished is called on the main thread with
     * the count; a null listener is simply skipped.
     */
    public void executeAsync(final HttpClient httpClient, final String feedUrl, final boolean isRoundRect, final OnExecuteAsyncFinishedListener onFinishedListener) {
       AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
           @Override
           protected Integer doInBackground(final Void... params) {
               return AvexGoodsDownloadTask.this.execute(feedUrl, isRoundRect);
           }
           
           @Override
            protected void onPostExecute(Integer result) {
                if(onFinishedListener != null) onFinishedListener.onFinished(result);
            }

        };
        task.execute();
    }
    
    /**
     * Wraps the stream in a namespace-aware pull parser with the encoding left to the parser. Any
     * XmlPullParserException or IOException is logged and turned into null, which execute treats
     * as no data.
     */
    private ArrayList<GoodsContent> parse(final InputStream is) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, null);

            return parse(parser);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "error while parsing feed", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "error while reading feed", e);
            return null;
        }
    }
    
    /**
     * Walks every event up to END_DOCUMENT, building one GoodsContent per item element. Field tags
     * count only while an item is open, so tags outside any item are ignored, and each record is
     * added at its item end tag. Example: an item holding id 7 and price " 1200 " yields id "7"
     * and price 1200 after the trim.
     */
    private ArrayList<GoodsContent> parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<GoodsContent> goodsList = new ArrayList<GoodsContent>();
        GoodsContent goods = null;
        Site site = null;
        int eventType = parser.getEventType();
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                String nodeName = parser.getName();
                if(nodeName.equals("item")) {
                    goods = new GoodsContent();
                    
                } else if(goods != null) {
                    // This is a plain if instead of else-if. nodeName still holds "id" after
                    // nextText, so none of the following branches match.
                    if(nodeName.equals("id")) {
                        goods.id = parser.nextText();
                    }
                    
                    if(nodeName.equals("image_url")) {
                        // Line breaks inside the element text are removed, so a URL wrapped across
                        // lines becomes one string.
                        goods.imageUrl = parser.nextText().replaceAll("\n", "");
                        
                    } else if(nodeName.equals("url")) {
                        goods.url = parser.nextText().replaceAll("\n", "");
                        // The product code is the last path segment, so a url ending in
                        // "/goods/ABC123" gives code "ABC123". String.split drops trailing empty
                        // strings, so a trailing slash still yields the segment before it.
                        String[] cols = goods.url.split("/");
                        goods.code = cols[cols.length - 1];
                        
                    } else if(nodeName.equals("prd_name")) {
                        goods.prdName = parser.nextText();
                        
                    } else if(nodeName.equals("price")) {
                        try {
                            // Non-numeric or empty text falls back to 0 instead of dropping the
                            // item.
                            goods.price = Integer.parseInt(parser.nextText().trim());
                        } catch(NumberFormatException e) {
                            Log.e(TAG, "error while parsing disc_list/item/price", e);
                            goods.price = 0;
                        }
                        
                    } else if(nodeName.equals("release_date")) {
                        try {
                            // Text in yyyy-MM-dd HH:mm:ss form is read as UTC and stored as epoch
                            // milliseconds; text that does not parse stores 0.
                            goods.releaseDate = releaseDateFormat.parse(parser.nextText()).getTime();
                        } catch(ParseException e) {
                            Log.e(TAG, "error while parsing disc_list/item/release_date", e);
                            goods.releaseDate = 0;
                        }
                    } else if(nodeName.equals("siteList")) {
                        // Starts a fresh site list for the current item.
                        goods.siteList = new ArrayList<AvexGoodsDownloadTask.Site>();
                    } else if(goods.siteList != null) {
                        if(nodeName.equals("site")) {
                            // A site start tag opens a Site that collects site_name and site_url
                            // until its end tag adds it to the current item's list.
                            site = new Site();
                        } else if(site != null) {
                            if(nodeName.equals("site_name")) {
                                site.siteName = parser.nextText();
                            } else if(nodeName.equals("site_url")) {
                                site.siteUrl = parser.nextText();
                            }
                        }
                    }
                }
                break;
                
                
            case XmlPullParser.END_TAG:
                // Closing the item hands the record to the result and clears goods, so later field
                // tags are ignored until the next item begins.
                if(parser.getName().equals("item") && goods != null) {
                    goodsList.add(goods);
                    goods = null;
                    
                } else if(site != null && parser.getName().equals("site")) {
                    goods.siteList.add(site);
                    site = null;
                }
                break;
    
            default:
                break;
            }

            eventType = parser.next();
        }

        return goodsList;                
        
    }
    
    /**
     * Builds one product row per parsed item in list order, collecting store rows and store-link
     * rows along the way. It then deletes products missing from this feed and calls refreshData
     * with all three sets. An image download failure throws out before the delete, leaving stored
     * data as it was.
     */
    private int saveDatabase(final HttpClient httpClient, final String feedUrl, final ArrayList<GoodsContent> list, final boolean isRoundRect, final boolean loadImage) throws HttpNetworkException {
        
        Log.d(TAG, "saveDatabase size=" + list.size());
        // Keyed by site name, so each store appears once even when many products list it. Two
        // products sold at the same site give one store row but two link rows.
        Map<String, ContentValues> storeValueMap = new HashMap<String, ContentValues>();
        ContentValues[] productInsertValues = new ContentValues[list.size()];
        // Links each product's values to its store-link rows for refreshData.
        Map<ContentValues, ContentValues[]> storeLinkInsertValuesArrayMap = new HashMap<ContentValues, ContentValues[]>();
        List<String> codes = new ArrayList<String>();
        
        for(int i=0; i<list.size(); i++) {
            GoodsContent goods = list.get(i);
            codes.add(goods.code);
            
            // 商品のInsert用ContentValuesを作成
            productInsertValues[i] = new ContentValues();
            productInsertValues[i].put(GoodsData.ProductField.name.getName(), goods.prdName);
            productInsertValues[i].put(GoodsData.ProductField.image_url.getName(), goods.imageUrl);
            // Runs only when image loading is on and the URL is non-empty; the downloaded bytes go
            // in the image column.
            if (_loadImage && goods.imageUrl != null && goods.imageUrl.length() > 0) {
                byte[] bytes = httpClient.getBinary(goods.imageUrl);
                productInsertValues[i].put(GoodsData.ProductField.image.getName(), bytes);
            }
            productInsertValues[i].put(GoodsData.ProductField.release_date.getName(), goods.releaseDate);
            productInsertValues[i].put(GoodsData.ProductField.price.getName(), goods.price);
            productInsertValues[i].put(GoodsData.ProductField.code.getName(), goods.code);
            productInsertValues[i].put(GoodsData.ProductField.url.getName(), goods.url);
            productInsertValues[i].put(GoodsData.ProductField.original_id.getName(), goods.id);
            
            // rssに含まれる店舗からストアのInsert用ContentValuesと商品リンクのInsert用ContentValuesを作成
            List<ContentValues> storeLinkCvs = new ArrayList<ContentValues>();
            if(goods.siteList.size() > 0) {
                for(int js=0; js<goods.siteList.size(); js++) {
                    Site site = goods.siteList.get(js);
                    if(!storeValueMap.containsKey(site.siteName)) {
                        ContentValues cv = new ContentValues();
                        cv.put(MusicData.StoreField.name.getName(), site.siteName);
                        // The store key is derived from the site name by AvexGoodsData. The link
                        // row below uses the same derivation, so links match their stores.
                        cv.put(MusicData.StoreField.store_key.getName(), AvexGoodsData.storeNameToStoreKey(site.siteName));
                        storeValueMap.put(site.siteName, cv);
                    }
                    
                    ContentValues cvStoreLink = new ContentValues();
                    cvStoreLink.put(GoodsData.StoreLinkField.key.getName(), AvexGoodsData.storeNameToStoreKey(site.siteName));
                    // The link price is the item's own price; the feed gives no per-site price.
                    cvStoreLink.put(GoodsData.StoreLinkField.price.getName(), goods.price);
                    cvStoreLink.put(GoodsData.StoreLinkField.url.getName(), site.siteUrl);
                    storeLinkCvs.add(cvStoreLink);
                }
                
                // 商品Insert用ContentValues,StoreLinkInsert用ContentValues配列をまとめる
                productInsertValues[i].put(GoodsData.ProductField.store_num.getName(), storeLinkCvs.size());
                storeLinkInsertValuesArrayMap.put(productInsertValues[i], storeLinkCvs.toArray(new ContentValues[0]));
                
            } else if(!TextUtils.isEmpty(goods.url)) {
                // siteListがなくurlがある場合は店舗数1として扱う
                productInsertValues[i].put(GoodsData.ProductField.store_num.getName(), 1);
                storeLinkInsertValuesArrayMap.put(productInsertValues[i], storeLinkCvs.toArray(new ContentValues[0]));
            }
        }
        
        // 今回のリストに含まれていない商品を削除
        AvexGoodsData.getInstance(_context).deleteProductNotInCodes(codes.toArray(new String[0]));
        
        // 商品をInsertしていく
        int result = AvexGoodsData.getInstance(_context).refreshData(
                storeValueMap.values().toArray(new ContentValues[0]), 
                productInsertValues, 
                storeLinkInsertValuesArrayMap);
        
        return result;
    }
    
    /**
     * Mutable parse holder. siteList starts empty so saveDatabase can call size() even when an
     * item has no siteList element.
     */
    private static class GoodsContent {
        String id;
        String imageUrl;
        String url;
        String code;
        String prdName;
        int price;
        long releaseDate;
        private List<Site> siteList = new ArrayList<Site>();
    }
    
    /**
     * Holds the name and URL of one sales site; its package-private fields are filled directly by
     * the parser.
     */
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
}
