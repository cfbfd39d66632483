/*
 * Keeps one in-memory copy of a group profile XML feed per feed URL, backed by a file copy in app
 * storage. On first getInstance the constructor parses any cached file; downloadXmlAndRebuildCache
 * fetches the feed, overwrites that file and parses again. Parsing yields a flat list of group and
 * item records, where each item points to its group through parent. rebuildCache splits that list
 * into the group list and a per-code map whose lists start with the group itself. The getters page
 * over these lists and return new lists that share the item objects.
 */
package com.ixvabex.android.reagepro.music.data.groupprofile.avex;

import android.content.Context;
import android.text.TextUtils;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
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

public class AvexGroupProfileData {
    
    private static final String TAG = "AvexGroupProfileData";
    private static final boolean LOGD = false;
    private static final String CACHE_DIR = "_avex_group_profile_cache";

    /**
     * Instances keyed by feed URL live for the process, and each keeps the Context passed by the
     * first caller for that URL.
     */
    private static Map<String, AvexGroupProfileData> sInstances = new HashMap<String, AvexGroupProfileData>();

    private String mFeedUrl;
    private Context mContext;

    /**
     * Top-level entries shown to the caller; after a single-group rebuild this becomes that
     * group's item list instead.
     */
    private List<AvexGroupProfileItem> mGroups = new ArrayList<AvexGroupProfileItem>();
    /**
     * Maps a group code to the group followed by its items, filled by rebuildCache.
     */
    private Map<String, List<AvexGroupProfileItem>> mGroupItems = new HashMap<String, List<AvexGroupProfileItem>>();
    /**
     * Counted before filtering, so groups hidden for having no content and no items are still
     * counted.
     */
    private int mGroupCount = 0;
    private int mItemCount = 0;
    
    /**
     * Creates the instance and parses on first use of a URL, reading the cache file on the calling
     * thread. Later calls return the same object whatever context is passed.
     */
    public static AvexGroupProfileData getInstance(Context context, String feedUrl) {
        AvexGroupProfileData instance = sInstances.get(feedUrl);
        if(instance == null) {
            instance = new AvexGroupProfileData(context, feedUrl);
            sInstances.put(feedUrl, instance);
        }
        
        return instance;
    }
    
    private AvexGroupProfileData(Context context, String feedUrl) {
        mContext = context;
        mFeedUrl = feedUrl;
        init();
    }
    
    public List<AvexGroupProfileItem> getGroupList() {
        return mGroups;
    }
    
    /**
     * Pages over the group list when groupCode is null, otherwise over that group's list, which
     * begins with the group itself. The end is clamped to the size: with 5 entries, startOffset 3
     * and fetchNum 10 return entries 3 and 4. A start at or past the size returns an empty list,
     * as does an unknown code.
     */
    public List<AvexGroupProfileItem> getItemList(String groupCode, int fetchNum, int startOffset) {
        int endOffset = startOffset + fetchNum;

        if(groupCode == null) {
            if(endOffset > mGroups.size()) endOffset = mGroups.size();
            return cloneSubList(mGroups, startOffset, endOffset);
            
        } else {
            List<AvexGroupProfileItem> items = mGroupItems.get(groupCode);
            if(items == null) return new ArrayList<AvexGroupProfileItem>();
            if(endOffset > items.size()) endOffset = items.size();
            return cloneSubList(items, startOffset, endOffset);
        }
    }

    /**
     * Returns the whole list for the group, header group first, or an empty list for an unknown
     * code.
     */
    public List<AvexGroupProfileItem> getItemList(String groupCode) {
        List<AvexGroupProfileItem> items = mGroupItems.get(groupCode);
        if(items == null) return new ArrayList<AvexGroupProfileItem>();
        return cloneSubList(items, 0, items.size());
    }
    
    
    public int getGroupCount() {
        return mGroupCount;
    }
    
    public int getItemCount() {
        return mItemCount;
    }
    
    private List<AvexGroupProfileItem> cloneSubList(List<AvexGroupProfileItem> orgList, int startOffset, int endOffset) {
        List<AvexGroupProfileItem> cloneList = new ArrayList<AvexGroupProfileItem>();
        for(int i=startOffset; i<endOffset; i++) {
            cloneList.add(orgList.get(i));
        }
        return cloneList;
    }
    
    /**
     * The count includes the group header, so a group with three items reports 4.
     */
    public int getGroupItemCount(String groupCode) {
        List<AvexGroupProfileItem> items = mGroupItems.get(groupCode);
        if(items == null) {
            return 0;
        } else {
            return items.size();
        }
    }
    
    /**
     * Data Sync
     */
    
    public boolean downloadXmlAndRebuildCache() {
        // Returns false and keeps the current data on a network failure; a parse failure also
        // returns false.
        byte[] byteArray = downloadXml(mContext, mFeedUrl);
        if(byteArray == null) return false;
        
        return parseAndRebuildCache(new ByteArrayInputStream(byteArray));
    }
    
    private static byte[] downloadXml(Context context, String feedUrl) {
        try {
            HttpClient httpClient = new HttpClient();
            byte[] byteArray = httpClient.getBinary(feedUrl);
            // The response is written to the cache file before it is parsed, and a failed write is
            // not reported.
            cacheXml(context, feedUrl, byteArray);
            return byteArray;
            
        } catch (HttpNetworkException e) {
            return null;
        }
    }
    
    /**
     * Nothing happens when no cache file exists, so the lists stay empty until a download
     * succeeds.
     */
    private void init() {
        try {
            File cacheFile = createCacheFile(mContext, mFeedUrl);
            if (cacheFile.exists()) {
                parseAndRebuildCache(new FileInputStream(cacheFile));
            }
        } catch (FileNotFoundException e) {
            // TODO 例外処理
            e.printStackTrace();
        }
    }
    
    /**
     * Previous contents survive a parse failure because rebuildCache runs only on a non-null list.
     */
    private boolean parseAndRebuildCache(InputStream is) {
        List<AvexGroupProfileItem> list = parse(is);
        if(list != null) {
            rebuildCache(list);
            return true;
        }
        
        return false;
    }
    
    /**
     * XML Parser
     */
    private List<AvexGroupProfileItem> parse(final InputStream is) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, null);

            // Moves to the root element. Any root other than group_list yields null, as do XML and
            // read errors.
            parser.nextTag();
            if(parser.getName().equals("group_list")) {
                return parseGroupList(parser);
            } else {
                return null;
            }
            
        } catch(XmlPullParserException e) {
            return null;
        } catch(IOException e) {
            return null;
        }
    }
    
    /**
     * Groups are added at their end tag, after parseItemList has already appended their items, so
     * each group follows its items in the flat list. Items hold a reference to the group object,
     * so the group's code may appear anywhere inside it; it is only read later in rebuildCache.
     */
    private List<AvexGroupProfileItem> parseGroupList(final XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        List<AvexGroupProfileItem> list = new ArrayList<AvexGroupProfileItem>();
        AvexGroupProfileItem item = null;
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                String nodeName = parser.getName();
                if(nodeName.equals("group")) {
                    item = new AvexGroupProfileItem();
                    
                } else if(item != null) {
                    if(nodeName.equals("code")) {
                        item.code = parser.nextText();

                    } else if(nodeName.equals("name")) {
                        item.name = parser.nextText();
                        
                    } else if(nodeName.equals("content")) {
                        // Strips leading and trailing whitespace, including the full-width space.
                        // Item content in parseItemList is kept as read.
                        item.content = parser.nextText().replaceAll("^[\\s　]*", "").replaceAll("[\\s　]*$", "");
                        
                    } else if(nodeName.equals("image_url")) {
                        item.imageUrl = parser.nextText();
                        
                    } else if(nodeName.equals("item_list")) {
                        // The nested call consumes everything through the closing item_list tag.
                        list.addAll(parseItemList(item, parser));
                    }
                }
                
            break;
                
            case XmlPullParser.END_TAG:
                if(parser.getName().equals("group") && item != null) {
                    list.add(item);
                    item = null;
                }
                break;
            default:
                break;
            } 

            eventType = parser.next();
        }

        return list;                

    }

    /**
     * Collects item elements, each pointing at the enclosing group. It returns at the first
     * item_list end tag so the caller resumes after it, or returns what it has gathered if the
     * document ends first.
     */
    private List<AvexGroupProfileItem> parseItemList(AvexGroupProfileItem item, final XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        List<AvexGroupProfileItem> list = new ArrayList<AvexGroupProfileItem>();
        AvexGroupProfileItem childItem = null;
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                String nodeName = parser.getName();
                if(nodeName.equals("item")) {
                    childItem = new AvexGroupProfileItem();
                    childItem.setParent(item);

                } else if(childItem != null) {
                    if(nodeName.equals("code")) {
                        childItem.code = parser.nextText();

                    } else if(nodeName.equals("name")) {
                        childItem.name = parser.nextText();
                        
                    } else if(nodeName.equals("content")) {
                        childItem.content = parser.nextText();
                        
                    } else if(nodeName.equals("image_url")) {
                        childItem.imageUrl = parser.nextText();
                    }
                }
                
            break;
                
            case XmlPullParser.END_TAG:
                if(parser.getName().equals("item") && childItem != null) {
                    list.add(childItem);
                    childItem = null;
                    
                } else if(parser.getName().equals("item_list")) {
                    return list;
                }
                break;
            default:
                break;
            } 

            eventType = parser.next();
        }

        return list;                

    }
    
    /**
     * Runs under the instance lock and clears all lists and counts before refilling them from the
     * flat list.
     */
    private void rebuildCache(List<AvexGroupProfileItem> list) {
        synchronized (this) {
            List<AvexGroupProfileItem> groups = new ArrayList<AvexGroupProfileItem>();
            mGroups.clear();
            mGroupItems.clear();
            mGroupCount = 0;
            mItemCount = 0;
            
            for(int i=0; i<list.size(); i++) {
                AvexGroupProfileItem item = list.get(i);
                if(item.getParent() == null) {
                    // 第一階層
                    mGroupCount++;
                    groups.add(item);
                    
                } else {
                    // 第二階層
                    mItemCount++;
                    AvexGroupProfileItem parentGroup = item.getParent();
                    List<AvexGroupProfileItem> groupItems = mGroupItems.get(parentGroup.getCode());
                    if(groupItems == null) {
                        groupItems = new ArrayList<AvexGroupProfileItem>();
                        mGroupItems.put(parentGroup.getCode(), groupItems);
                    }
                    // The first item of a group inserts the group itself at index 0, so each map
                    // list reads group, item, item, and so on.
                    if(groupItems.size() == 0) {
                        groupItems.add(parentGroup);
                    }
                    groupItems.add(item);
                }
            }

            // itemを一つも持たないgroupは表示しない
            // 一応contentが存在する時だけはitemがなくても表示
            for(int i=0; i<groups.size(); i++) {
                AvexGroupProfileItem group = groups.get(i);
                List<AvexGroupProfileItem> itemList = mGroupItems.get(group.getCode());
                // A group is kept if it has non-empty content or at least one item.
                if((group.getContent() != null && group.getContent().length() > 0) || (itemList != null && itemList.size() > 0)) {
                    mGroups.add(group);
                }
            }

            // Example: a single group G with items A and B leaves mGroups as [title with G's name
            // and content, A, B]. The title has no code, image or parent, and mGroups becomes the
            // same list object held in the map under G's code. A single group with content but no
            // items is left as it is.
            if(mGroups.size() == 1) {
                // グループが一つの時は、先頭項目の名前・説明文だけを持つ項目に置き換え、
                // そのグループの項目リストをグループ一覧として使う
                AvexGroupProfileItem group = mGroups.get(0);
                List<AvexGroupProfileItem> itemList = mGroupItems.get(group.getCode());
                if(itemList != null) {
                    // Index 0 is the group header placed there by the first loop.
                    AvexGroupProfileItem item = itemList.remove(0);
                    
                    AvexGroupProfileItem titleItem = new AvexGroupProfileItem();
                    titleItem.setName(item.name);
                    titleItem.setContent(item.content);
                    
                    itemList.add(0, titleItem);
                    mGroups = itemList;
                }
            }
        }
    }
    
    /**
     * 渡されたXMLバイト配列をキャッシュする
     * @param context
     * @param feedUrl
     * @param xmlData
     * @return true:キャッシュ成功　false:キャッシュ失敗
     */
    private static boolean cacheXml(final Context context, final String feedUrl, final byte[] xmlData) {
        // Returns the result of writing the bytes; the caller ignores it.
        File cacheFile = createCacheFile(context, feedUrl);
        boolean result = writeFile(cacheFile, xmlData);
        return result;
    }
    
    /**
     * 
     * @param context
     * @param feedUrl
     * @return 対応するXMLキャッシュの格納先Fileオブジェクト
     */
    private static File createCacheFile(final Context context, final String feedUrl) {
        File cacheDir = createCacheDirectory(context);
        // The file is named after the last path segment of the feed URL, so a URL ending in
        // /profile/groups.xml gives groups.xml inside the cache directory.
        return new File(cacheDir, new File(feedUrl).getName());
    }
    
    private static File createCacheDirectory(final Context context) {
        // Lives under the app's private files directory and is created on demand. A mkdirs failure
        // shows up later as a write or open error.
        File cacheDir = new File(context.getFilesDir(), CACHE_DIR);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        
        return cacheDir;
    }
    
    private static boolean writeFile(final File file, final byte[] data) {
        
        try {
            // Overwrites any existing file; an IOException gives false.
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bos.write(data);
            bos.flush();
            bos.close();
            return true;
            
        } catch (IOException e) {
            return false;
            
        }
    }
    

    /**
     * グループ情報。グループ自身も、グループに属する項目も同じクラスでセットされる。
     */
    public class AvexGroupProfileItem {
        private String code;
        private String content;
        private String imageUrl;
        private String name;
        /**
         * Null for groups and for the single-group title entry; items get their enclosing group
         * from the parser.
         */
        private AvexGroupProfileItem parent;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setName(String name) {
            this.name = name;
        }

        public AvexGroupProfileItem getParent() {
            return parent;
        }

        public void setParent(AvexGroupProfileItem parent) {
            this.parent = parent;
            
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
        
        /**
         * True for top-level groups and also for the synthetic title entry built in the
         * single-group case.
         */
        public boolean isGroup() {
            return parent == null;
        }
        
        /**
         * Uses TextUtils.isEmpty, so both null and the empty string count as no content.
         */
        public boolean hasContent() {
            return !TextUtils.isEmpty(content);
        }
        
    }
}
