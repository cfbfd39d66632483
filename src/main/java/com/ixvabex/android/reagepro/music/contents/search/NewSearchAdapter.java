/*
 * Turns a search-result JSON object into list rows and styles them from configuration colours. The
 * constructor reads the colours, loads the first result set through updateResult, writes the
 * hit-count header, then resolves custom list styles from the configured action whose name starts
 * with "home". getView binds each stored item into a recycled row, bolds the keyword words in the
 * caption, strips a matching custom-list keyword from the title and tags the row with its item. A
 * click then opens the detail screen through the helper, and a right swipe on any row pops back
 * through the hosting activity.
 */
package com.ixvabex.android.reagepro.music.contents.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewSearchAdapter extends BaseAdapter {
    /**
     * Argument bundle of the last configured action whose name starts with "home"; it stays null
     * when none matches, and the custom list styles are parsed from it.
     */
    private Bundle _bundle = null;

    private int _layout = 0;
    private Fragment _fragment = null;
    private Context _context = null;
    /**
     * Total hit count from the most recent JSON passed to updateResult. It is static, so every
     * adapter instance shares the latest value, and the header text reads it right after the
     * constructor's updateResult call.
     */
    private static int _itemCount = 0;
    private String _searchKeyword = "";
    private MultipleLanguagesManager _multipleLanguagesManager = null;
    private TextView _headerText = null;
    private static ConfigurationManager _configurationManager = null;
    /**
     * Grows with each updateResult call; getCount, getItem and getView read it by position.
     */
    private List<NewSearchAppLinkHelper.SearchResultItem> _searchItems = new ArrayList<NewSearchAppLinkHelper.SearchResultItem>();
    private NewSearchAppLinkHelper helper;
    private Config _config = new Config();
    /**
     * Parsed in the constructor and only set when the configuration holds an action array.
     */
    private ConfigurationManager.CustomListStyle[] _customLists = null;
    /**
     * Cache from a full title to the first style whose keyword it contains, filled by
     * searchCustomListRow so a matching title is scanned only once.
     */
    private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();

    private static final String ARGUMENT_KEY_ACTION_NAME = "__action_name";
    private static final String CONFIGURATION_KEY_ACTION = "action";
    private static final String CONFIGURATION_KEY_ITEMS = "items";
    private static final String CONFIGURATION_KEY_ACTION_NAME = "action_name";
    private static final String CONFIGURATION_KEY_ACTION_TYPE = "action_type";
    private static final String CONFIGURATION_KEY_ACTION_ARG = "action_arg";

    /**
     * Row views looked up once at inflation and kept as the row's default tag, so recycled rows
     * skip findViewById.
     */
    private class ViewHolder {
        View container;
        TextView menuName;
        TextView scheduleType;
        TextView title;
        TextView caption;
        ImageView dividerLine;
        View divider;
    }

    /**
     * Colours read once in the constructor; each falls back to black or white when the
     * configuration lacks its key.
     */
    private class Config {
        int baseBgColor;
        int categoryBGColor;
        int categoryTxtColor;

        int titleBGColor;
        int titleTxtColor;

        int captionBgColor;
        int captionTxtColor;

        int highlightBGColor;
        int highlightTXTColor;
    }

    public NewSearchAdapter(int layout, Fragment fragment, String searchKeyword, TextView headerText, JSONObject json) {
        this._layout = layout;
        this._fragment = fragment;
        this._searchKeyword = searchKeyword;
        this._context = this._fragment.getActivity().getApplicationContext();
        this._headerText = headerText;
        helper = new NewSearchAppLinkHelper(this._fragment);

        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(_context);

        _configurationManager = ConfigurationManager.getInstance(_context);

        _config.categoryBGColor = _configurationManager.getColor("default_title_key_color", Color.BLACK);
        _config.categoryTxtColor = _configurationManager.getColor("default_contents_title_text_color", Color.WHITE);
        _config.titleBGColor = _configurationManager.getColor("default_contents_text_background_color",Color.BLACK);
        _config.titleTxtColor	= _configurationManager.getColor("default_contents_sub_text_color",Color.WHITE);
        _config.captionBgColor = _configurationManager.getColor("default_contents_text_background_color",Color.BLACK);
        _config.captionTxtColor	= _configurationManager.getColor("default_contents_main_text_color",Color.WHITE);
        _config.baseBgColor = _configurationManager.getColor("default_contents_base_background_color",Color.WHITE);

        _config.highlightBGColor = _configurationManager.getColor("default_title_subkey_color",Color.BLACK);
        _config.highlightTXTColor = _configurationManager.getColor("default_contents_subtitle_text_color",Color.WHITE);

        // Items and total are loaded before the header is written, because the header reads the
        // count that updateResult stores.
        updateResult(json);

        // Counts above 100 use the "over" message with the fixed text "100"; otherwise the regular
        // message gets the keyword and the count. For example, a total of 250 shows the keyword
        // with "100", and a total of 42 shows the keyword with 42.
        _headerText.setText(
                _itemCount > 100 ? String.format(_multipleLanguagesManager.getMessageResource("search_result_title_message_over"), _searchKeyword, "100") : String.format(_multipleLanguagesManager.getMessageResource("search_result_title_message_regular"),_searchKeyword,_itemCount));
        _headerText.setTextColor(_config.titleTxtColor);


        // Each action entry whose name starts with "home" replaces _bundle, so with several
        // matches the last one wins; an entry missing its name or argument object is logged and
        // skipped.
        JSONArray actions = _configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
        if (actions != null) {
            for (int i=0; i < actions.length(); i++) {
                try {
                    JSONObject action = actions.getJSONObject(i);
                    if (action.getString(CONFIGURATION_KEY_ACTION_NAME).startsWith("home")) {
                        _bundle = JSONConverter.toBundle(action.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs whenever the action array exists, even if no entry matched and _bundle is still
            // null.
            _customLists = ConfigurationManager.parseCustomLists(_fragment.getActivity(), _bundle);
        }

    }

    /**
     * Appends one item per element of the "result" array and refreshes the list; earlier items are
     * kept, not replaced. A null argument does nothing.
     */
    public void updateResult(JSONObject json) {
        if (json != null) {
            try {
                // A missing "total" throws before any item is added, so the call then only logs
                // the trace.
                _itemCount = json.getInt("total");
                JSONArray result = json.getJSONArray("result");
                for (int i = 0; i < result.length(); i++) {
                    // A fresh item comes from the helper for each element; any field absent from
                    // the element becomes an empty string via getJsonData.
                    NewSearchAppLinkHelper.SearchResultItem item = helper.getSearchResultItem();
                    JSONObject jsonObject = result.getJSONObject(i);
                    item.menu_id = getJsonData(jsonObject, "menu_id");
                    item.menu_name = getJsonData(jsonObject, "menu_name");
                    item.key_id = getJsonData(jsonObject, "key_id");
                    item.weight = getJsonData(jsonObject, "weight");
                    item.title = getJsonData(jsonObject, "title");
                    item.pubDate = getJsonData(jsonObject, "pubDate");
                    item.caption = getJsonData(jsonObject, "caption");
                    item.type = getJsonData(jsonObject, "type");
                    item.whereFrom = 1;
                    _searchItems.add(item);
                }
                // Reached only if every element parsed; if one fails midway, the items before it
                // stay in the list but the view is not notified.
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the field as a string, or "" when the key is missing, so callers can call length()
     * and equals() on every field set here.
     */
    private String getJsonData(JSONObject jsonObject,String name){
        String data = "";
        try{
            data = jsonObject.getString(name);
        }catch(JSONException e){

        }
        return data;
    }

    @Override
    public int getCount() {
       return _searchItems.size();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; rows are told apart by position and by the item tag set in
        // getView.
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return _searchItems.get(i);
    }

    /**
     * Binds the item at position into a recycled or newly inflated row, then attaches click and
     * swipe handling.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Colours and the divider tint are applied only when a row is inflated; recycled rows keep
        // what they were given then.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(_layout,viewGroup,false);
            holder = new ViewHolder();
            holder.container = convertView.findViewById(R.id.new_search_result_main_list_item);
            holder.menuName = (TextView) convertView.findViewById(R.id.new_search_result_menu_name);
            holder.scheduleType = (TextView) convertView.findViewById(R.id.new_search_result_schedule_type);
            holder.title = (TextView) convertView.findViewById(R.id.new_search_result_title);
            holder.caption = (TextView) convertView.findViewById(R.id.new_search_result_caption);
            holder.dividerLine = (ImageView) convertView.findViewById(R.id.divider_Line_new);
            holder.divider = convertView.findViewById(R.id.divider_line);
            holder.menuName.setTextColor(_config.categoryTxtColor);
            holder.scheduleType.setTextColor(_config.captionTxtColor);
            holder.scheduleType.setVisibility(View.GONE);

            holder.container.setBackgroundColor(_config.titleBGColor);
            holder.menuName.setBackgroundColor(_config.categoryBGColor);

            holder.title.setBackgroundColor(_config.titleBGColor);
            holder.caption.setBackgroundColor(_config.captionBgColor);

            holder.title.setTextColor(_config.titleTxtColor);
            holder.caption.setTextColor(_config.captionTxtColor);

            // The rounded shape is tinted with the base background colour using SRC_ATOP, which
            // recolours only its opaque pixels.
            Drawable customDrawable = _fragment.getActivity().getResources().getDrawable(R.drawable.shape_rounded_square);
            holder.dividerLine.setImageDrawable(customDrawable);
            Drawable dividerDrawable = holder.dividerLine.getDrawable();
            if (dividerDrawable != null) {
                dividerDrawable.setColorFilter(_config.baseBgColor, PorterDuff.Mode.SRC_ATOP);
            }

            holder.divider.setBackgroundColor(_config.baseBgColor);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // For a position past the list, the row keeps its previous content and item tag.
        if (!_searchItems.isEmpty() && _searchItems.size() > position) {
            NewSearchAppLinkHelper.SearchResultItem item = _searchItems.get(position);
            // Menu names are padded with two spaces on each side by setSideSpace.
            holder.menuName.setText(setSideSpace(item.menu_name));
            if(item.title.length() > 0) {
                // If the title contains a custom-list keyword, every literal occurrence of that
                // keyword is removed and the shortened title is written back into the item, so
                // later binds see the stripped text.
                ConfigurationManager.CustomListStyle style = searchCustomListRow(item.title);
                if (style != null) {
                    item.title = (item.title).replaceAll(Pattern.quote(style.getKeyword()), "");
                }
                holder.title.setText(item.title);
            }
            // The second line and its divider are shown only for a non-empty caption.
            if (item.caption.length() > 0) {
                holder.caption.setText(getHighlightedText(item.caption, _searchKeyword));
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.caption.setText((CharSequence) null);
                holder.divider.setVisibility(View.GONE);//if caption empty invisible second line
            }

            // Only items with this menu id show the type line, wrapped in 【】 brackets; other rows
            // hide and clear it because a recycled view may still hold text.
            if (item.menu_id.equals("avex_schedule")) {
                holder.scheduleType.setVisibility(View.VISIBLE);

                String scheduleType = item.type;
                if (scheduleType != null && !"".equals(scheduleType)) {
                    holder.scheduleType.setText("【" + scheduleType + "】");
                }
            } else {
                holder.scheduleType.setVisibility(View.GONE);
                holder.scheduleType.setText("");
            }
            // Stored under its own key so the ViewHolder default tag is kept; handleClickEvent
            // reads it back.
            convertView.setTag(R.id.new_search_result_holder, item);
        }

        // Listeners are reassigned on every bind; the click handler reads the item from the
        // clicked view's tag rather than capturing the position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClickEvent(view);
            }
        });


        // A right swipe pops back through the host activity; left swipes are ignored.
        convertView.setOnTouchListener(new OnSwipeTouchListener(_context) {
            public void onSwipeRight() {
                ((BaseActivity)_fragment.getActivity()).performSwipeRightPopBack();
            }
            public void onSwipeLeft() {
            }
        });

        return convertView;
    }

    private void handleClickEvent(View view) {
        NewSearchAppLinkHelper.SearchResultItem item = (NewSearchAppLinkHelper.SearchResultItem) view.getTag(R.id.new_search_result_holder);
        helper.handleOpenDetailFragment(item);
    }

    /**
     * Returns the caption with every case-insensitive occurrence of each whitespace-separated
     * keyword word in bold. For keyword "live tour" and caption "Spring live TOUR", bold spans
     * cover characters 7–11 and 12–16.
     */
    private Spannable getHighlightedText(String caption, String searchText) {
        Spannable sb = Spannable.Factory.getInstance().newSpannable(caption);
        final String searchTextArray[] = searchText.split("\\s+"); // Regex for white space

        for (String s : searchTextArray) {
            final String TEXT_TO_SEARCH = s;
            // Pattern.quote makes regex characters in the keyword match literally.
            final Pattern pattern = Pattern.compile(Pattern.quote(TEXT_TO_SEARCH), Pattern.CASE_INSENSITIVE);
            final Matcher matcher = pattern.matcher(caption);

            // Matching runs on the plain caption while spans accumulate on sb; words that overlap
            // add overlapping bold spans.
            while (matcher.find()) {
                // Set the highlight span here
                sb.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    /**
     * Returns the style of the first configured custom list whose keyword occurs in the title, or
     * null when none does or the title is null. Hits are memoised per title, misses are not.
     */
    private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
        if (title != null) {
            if (_customListRows.containsKey(title)) {
                return _customListRows.get(title);
            }

            for (int i = 0; i < _customLists.length; i++) {
                if (title.contains(_customLists[i].getKeyword())) {
                    _customListRows.put(title, _customLists[i]);
                    return _customLists[i];
                }
            }
        }
        return null;
    }

    /**
     * Pads the text with two spaces on each side; null is returned unchanged.
     */
    private String setSideSpace(String str) {
        if (str == null){
            return str;
        }else{
            return "  "+str+"  ";
        }
    }
}
