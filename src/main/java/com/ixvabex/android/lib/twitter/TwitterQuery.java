/*
 * Builds request URLs for four kinds of Twitter feeds and parses their JSON responses into tweet
 * and user records. Static factories check their input, format a base URL and a source tag, and
 * return an instance, or null on bad input. The hashtag factory returns an anonymous subclass that
 * reads the search response layout instead of the timeline layout. A caller gets a paged URL from
 * getUrl, splits the response body with getTweets, then reads each element with getTweetInfo and
 * getUserInfo. The two date formatters are static and shared by all instances.
 */
package com.ixvabex.android.lib.twitter;

import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterQuery {
    private static final String URL_USER_TIMELINE = "http://api.twitter.com/1/statuses/user_timeline.json?screen_name=%s&count=200";
    private static final String URL_USER_FAVORITE = "http://api.twitter.com/1/favorites.json?id=%s";
    private static final String URL_USER_LIST = "http://api.twitter.com/1/lists/statuses.json?&owner_screen_name=%s&slug=%s";
    private static final String URL_HASHTAG = "http://search.twitter.com/search.json?q=%s";
    /**
     * Timeline and search responses write created_at in different layouts, so each has its own
     * formatter; Locale.US lets English day and month names parse on any device locale.
     */
    private static final SimpleDateFormat _sdfCreateAt;
    private static final SimpleDateFormat _sdfSearchCreateAt;

    static {
        _sdfCreateAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        _sdfSearchCreateAt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    }

    String _url;
    String _sourceTag;

    /**
     * Returns null for a null or empty user; the source tag is the bare user name.
     */
    public static TwitterQuery UserTimeline(String user) {
        if (user == null || user.length() <= 0) {
            return null;
        }

        String uri = String.format(URL_USER_TIMELINE, user);
        String sourceTag = user;

        return new TwitterQuery(uri, sourceTag);
    }

    public static TwitterQuery UserFavorite(String user) {
        if (user == null || user.length() <= 0) {
            return null;
        }

        String uri = String.format(URL_USER_FAVORITE, user);
        // Example: user "abc" gives the tag "abc/favorite".
        String sourceTag = String.format("%s/favorite", user);

        return new TwitterQuery(uri, sourceTag);
    }

    public static TwitterQuery UserList(String user, String list) {
        // Both user and list must be non-empty or null is returned; user "abc" and list "news"
        // give the tag "abc/list/news".
        if (user == null || user.length() <= 0 || list == null || list.length() <= 0) {
            return null;
        }

        String uri = String.format(URL_USER_LIST, user, list);
        String sourceTag = String.format("%s/list/%s", user, list);

        return new TwitterQuery(uri, sourceTag);
    }

    public static TwitterQuery HashTag(String tag) {
        if (tag == null || tag.length() <= 0) {
            return null;
        }

        String hashTag = tag;
        // Adds the '#' when missing, so "music" and "#music" give the same query and the same tag
        // "#music".
        if (tag.charAt(0) != '#') {
            hashTag = String.format("#%s", tag);
        }

        // Uri.encode turns '#' into %23, so the tag travels as part of the q parameter instead of
        // starting a URL fragment.
        String uri = String.format(URL_HASHTAG, Uri.encode(hashTag));
        String sourceTag = hashTag;

        // Search responses wrap tweets in a "results" object and put user fields flat on each
        // tweet, so all three parse methods are overridden.
        return new TwitterQuery(uri, sourceTag) {

            @Override
            JSONArray getTweets(String json) throws JSONException {
                return new JSONObject(json).getJSONArray("results");
            }

            @Override
            TweetInfo getTweetInfo(JSONObject jsonObject) throws JSONException {

                TweetInfo tweetInfo = new TweetInfo();
                tweetInfo.id = jsonObject.getString("id");
                tweetInfo.text = jsonObject.getString("text");

                try {
                    tweetInfo.created_at = _sdfSearchCreateAt.parse(jsonObject.getString("created_at")).getTime();
                } catch (ParseException e) {
                    // The ParseException is rethrown as JSONException so callers handle one
                    // exception type; only its message is kept.
                    throw new JSONException(e.getMessage());
                }

                return tweetInfo;
            }

            @Override
            UserInfo getUserInfo(JSONObject json) throws JSONException {
                UserInfo userInfo = new UserInfo();

                userInfo.id = json.getString("from_user_id_str");
                userInfo.screen_name = json.getString("from_user");
                userInfo.name = json.getString("from_user_name");
                userInfo.profile_image_url = json.getString("profile_image_url");

                return userInfo;
            }
        };
    }

    private TwitterQuery(String uri, String sourceTag) {
        _url = uri;
        _sourceTag = sourceTag;
    }

    /**
     * Example: page 2 with sinceId "123" appends "&page=2&since_id=123". Each base URL already
     * contains '?', so '&' is the right joiner.
     */
    String getUrl(int page, String sinceId) {
        if (sinceId != null) {
            return String.format("%s&page=%d&since_id=%s", _url, page, sinceId);
        }
        return String.format("%s&page=%d", _url, page);
    }

    String getSourceTag() {
        return _sourceTag;
    }

    /**
     * Timeline, favorite and list responses are a bare top-level JSON array.
     */
    JSONArray getTweets(String json) throws JSONException {
        return new JSONArray(json);
    }

    TweetInfo getTweetInfo(JSONObject jsonObject) throws JSONException {

        TweetInfo tweetInfo = new TweetInfo();
        tweetInfo.id = jsonObject.getString("id");
        tweetInfo.text = jsonObject.getString("text");

        try {
            // Stored as epoch milliseconds.
            tweetInfo.created_at = _sdfCreateAt.parse(jsonObject.getString("created_at")).getTime();
        } catch (ParseException e) {
            throw new JSONException(e.getMessage());
        }

        return tweetInfo;
    }

    UserInfo getUserInfo(JSONObject json) throws JSONException {
        UserInfo userInfo = new UserInfo();

        // Here the user fields sit in a nested "user" object, unlike search results.
        JSONObject userObject = json.getJSONObject("user");

        userInfo.id = userObject.getString("id_str");
        userInfo.screen_name = userObject.getString("screen_name");
        userInfo.name = userObject.getString("name");
        userInfo.profile_image_url = userObject.getString("profile_image_url");

        return userInfo;
    }

    class UserInfo {
        String id;
        String screen_name;
        String name;
        String profile_image_url;
    }

    class TweetInfo {
        String id;
        long created_at;
        String text;
    }
}
