/*
 * Shows the settings screen: a list of menu entries built from a language-specific JSON raw
 * resource, plus a check-in switch. Each tapped entry either swaps the activity's content for
 * another fragment or opens a terms-of-service dialog. The inner adapter reads the raw resource,
 * keeps the block for the current language and drops entries that the configuration disables. The
 * check-in switch's label and opacity come from two sources: whether the check-in service is
 * running, and whether the sightseeing DAO still holds un-checked-in rows. A field blocks repeated
 * taps and is cleared one second after each handled tap.
 */
package com.ixvabex.android.reagepro.music.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.ManualFragment;
import com.ixvabex.android.reagepro.music.contents.event.SightseeingDao;
import com.ixvabex.android.reagepro.music.contents.point.IDPINCheckFragment;
import com.ixvabex.android.reagepro.music.contents.point.PointCheckFragment;
import com.ixvabex.android.reagepro.music.contents.point.ProfileSettingFragment;
import com.ixvabex.android.reagepro.music.contents.point.UserInfoRestoreFragment;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsMenuFragment extends CustomizableFragment {

    /**
     * Tap guard. settingsMenuItemClick sets it to true and a delayed Handler post sets it back to
     * false, so taps in the next 1000 ms are ignored. This stops two rapid taps from pushing the
     * same screen twice.
     */
    boolean hasClickeded;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.menu_settingsmenu, container, false);

        // Colors and the action list below come from this shared configuration. Any missing color
        // key falls back to the given default.
        final ConfigurationManager config = ConfigurationManager.getInstance(getActivity());

        final LinearLayout settings_menu_content = (LinearLayout)v.findViewById(R.id.settings_menu_contents);
        final ListView l = (ListView)v.findViewById(R.id.settings_menu_item_list);

        settings_menu_content.setBackgroundColor(config.getColor("default_contents_base_background_color", Color.WHITE));
        // The adapter builds and filters its item list in its constructor, so the list's contents
        // are fixed for the lifetime of this view.
        final SettingsMenuAdapter adapter = new SettingsMenuAdapter((BaseActivity)getActivity(), R.layout.menu_settingsmenu_item);
        l.setDivider(null);
        l.setDividerHeight(0);
        l.setAdapter(adapter);
        l.setSelector(R.drawable.list_item_selector);

        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!hasClickeded) {
                    // The click passes the position, not the row id: getItemId returns 0 for every
                    // row, so ids cannot tell entries apart.
                    settingsMenuItemClick(adapter, position);
                }
            }

        });


        final View _settingsMenuCheckin = v.findViewById(R.id.settings_menu_check_in);

        TextView settingMenuCheckinText = (TextView)v.findViewById(R.id.settings_menu_check_in_text) ;

        final Button settingMenuCheckinButton = (Button) v.findViewById(R.id.settings_menu_check_in_button);

        final BaseActivity baseActivity = (BaseActivity)getActivity();
        MultipleLanguagesManager langMgr = MultipleLanguagesManager.getInstance(getContext());
        settingMenuCheckinText.setText(String.format(langMgr.getMessageResource("checkin_text_checkin")));

        //観光イベントの判断
        boolean checkEventFlag = false;
        // Scans the configured actions for any whose action_name starts with "sight_seeing". The
        // first match stops the loop. An entry with no action_name throws JSONException, which is
        // printed and skipped, so one bad entry does not end the scan.
        JSONArray v_actions  = config.getJSONArray("action");

        if (v_actions  != null){
            JSONObject v_action  = null;
            for(int i=0; i<v_actions.length(); i++){
                try {
                    v_action = v_actions.getJSONObject(i);
                    if(v_action.getString("action_name").startsWith("sight_seeing")){
                        checkEventFlag = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        // getView() is still null while onCreateView runs, so this changeServiceLayout call does
        // nothing here. The button label and alpha are therefore set directly just below.
        boolean flag = ServiceUtil.isServiceWorking(this.getActivity().getApplicationContext());
        this.changeServiceLayout(flag);
        boolean isService = ServiceUtil.isServiceWorking(this.getActivity().getApplicationContext());
        if(isService) {
            settingMenuCheckinButton.setText("ON");
        } else {
            settingMenuCheckinButton.setText("OFF");
        }

        // Full opacity means at least one check-in row is still pending. Otherwise the button is
        // dimmed to 25%, but it stays clickable.
        if (isRssData()) {
            settingMenuCheckinButton.setAlpha(1f);
        } else {
            settingMenuCheckinButton.setAlpha(0.25f);
        }

        //イベントがある場合のみ表示
        if(checkEventFlag == true){
            // Only ever made visible here. With no sightseeing action, the section keeps whatever
            // visibility the layout gives it.
            _settingsMenuCheckin.setVisibility(View.VISIBLE);

        }


        // Toggles check-in: if the service is running it updates the button to OFF and stops the
        // service. If it is not running and there is nothing left to check in, it shows the
        // no-event dialog and returns before starting anything.
        settingMenuCheckinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(ServiceUtil.isServiceWorking(SettingsMenuFragment.this.getActivity().getApplicationContext())) {
                    changeServiceLayout(false);
                    baseActivity.stopCheckinService();
                } else {

                    // ここ正しくif(isRssData())を検証
                    if (!isRssData()) {
                        baseActivity.notCheckinEventDialog(baseActivity.getApplicationContext());
                        return;
                    }

                    ((BaseActivity)activity).checkLocationSetting(100);
                }
            }
        });

        // Horizontal swipes on the whole screen go to the activity together with this fragment's
        // "__action_name" argument. That argument must be present, or getString returns null and
        // the activity receives null.
        v.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext(), true) {
            public void onSwipeLeft() {
                ((BaseActivity)getActivity()).performSwipeLeft(getArguments().getString("__action_name"));
            }

            public void onSwipeRight() {
                ((BaseActivity)getActivity()).performSwipeRight(getArguments().getString("__action_name"));
            }

        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void settingsMenuItemClick(SettingsMenuAdapter adapter, int position) {
        hasClickeded = true;
        final SettingsMenuConfig _c = adapter.getItem(position);
        final BaseActivity activity = (BaseActivity)getActivity();

        // The same Bundle goes to every fragment opened below except the manual. Every title key
        // carries the tapped entry's title, whatever the entry, so the opened screen can read its
        // heading under its own key. "checkin" is always the literal string.
        Bundle bundle = new Bundle();
        bundle.putString("languages", _c.getTitle());
        bundle.putString("idConfirmation", _c.getTitle());
        bundle.putString("pointConfirmation", _c.getTitle());
        bundle.putString("restorationUserInfo", _c.getTitle());
        bundle.putString("profileSetting", _c.getTitle());
        bundle.putString("copyright", _c.getTitle());
        bundle.putString("checkin", "checkin");

        if ("language".equals(_c.getId())) {
            if (!(activity.getContent() instanceof LanguageSettingFragment)) {
                LanguageSettingFragment langFrag = new LanguageSettingFragment();
                langFrag.setArguments(bundle);
                // Exit-on-back is cleared before each content swap so that back navigation returns
                // through the activity instead of exiting.
                activity.setExitOnBack(false);
                activity.setContent(langFrag, BaseActivity.DEFAULT_COMPONENTS);
            }
        } else if ("idConfirmation".equals(_c.getId())) {
            if (!(activity.getContent() instanceof IDPINCheckFragment)) {
                IDPINCheckFragment idPinFrag = new IDPINCheckFragment();
                idPinFrag.setArguments(bundle);
                activity.setExitOnBack(false);
                activity.setContent(idPinFrag, BaseActivity.DEFAULT_COMPONENTS);
            }
        } else if ("pointConfirmation".equals(_c.getId())) {
            if (!(activity.getContent() instanceof PointCheckFragment)) {
                PointCheckFragment pointCheckFragment = new PointCheckFragment();
                pointCheckFragment.setArguments(bundle);
                activity.setExitOnBack(false);
                activity.setContent(pointCheckFragment, BaseActivity.DEFAULT_COMPONENTS);
            }
        } else if ("restorationUserInfo".equals(_c.getId())) {
            if (!(activity.getContent() instanceof UserInfoRestoreFragment)) {
                UserInfoRestoreFragment fragment = new UserInfoRestoreFragment();
                fragment.setArguments(bundle);
                activity.setExitOnBack(false);
                activity.setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
            }

        } else if ("profileSetting".equals(_c.getId())) {
            if (!(activity.getContent() instanceof ProfileSettingFragment)) {
                ProfileSettingFragment fragment = new ProfileSettingFragment();
                fragment.setArguments(bundle);
                activity.setExitOnBack(false);
                activity.setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
            }
        } else if ("termsOfService".equals(_c.getId())) {
            Activity act = getActivity();

            MultipleLanguagesManager lm = MultipleLanguagesManager.getInstance(act);
            // The text is null when the language manager resolves no "terms" raw resource or
            // reading fails. The TextView then shows nothing.
            String text = readTermsText(lm);
            AlertDialog.Builder dialog = new AlertDialog.Builder(act);
            View view = act.getLayoutInflater().inflate(R.layout.text_dialog, null, false);
            ((TextView) view.findViewById(android.support.v4.R.id.text)).setText(text);
            dialog.setTitle(lm.getMessageResource("terms_diaog_title"));
            dialog.setCancelable(true);
            dialog.setView(view);
            dialog.setPositiveButton(lm.getMessageResource("terms_diaog_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create().show();

        }else if("copyright".equals(_c.getId())){
            if (!(activity.getContent() instanceof CopyrightFragment)) {
                CopyrightFragment fragment = new CopyrightFragment();
                fragment.setArguments(bundle);
                activity.setExitOnBack(false);
                activity.setContent(fragment, BaseActivity.DEFAULT_COMPONENTS);
            }
        } else if ("howToApp".equals(_c.getId())){
            if (!(activity.getContent() instanceof ManualFragment)) {
                ManualFragment howToFragment = new ManualFragment();
                // The manual gets this fragment's own arguments instead of the title bundle built
                // above.
                howToFragment.setArguments(getArguments());
                activity.setExitOnBack(false);
                activity.setMenuContent(howToFragment, null, 3);
            }
        } else if ("checkin".equals(_c.getId())) {
        }

        // The Handler is created inside a click callback, which runs on the main thread, so the
        // reset also runs on the main thread. The reset is scheduled after every tap, including
        // taps that open nothing.
        Handler handler = new Handler();

        Runnable runnable = new Runnable() {

            public void run() {

                hasClickeded = false;
            }

        };

        handler.postDelayed(runnable, 1000);


    }

    /**
     * One menu entry: the JSON key used as the id that selects the action on tap, and the
     * localized label shown in the row. Both stay null until set.
     */
    public class SettingsMenuConfig {

        private String id = null;

        private String title = null;

        public String getId() {

            return id;
        }

        public void setId(String id) {

            this.id = id;
        }

        public String getTitle() {

            return title;
        }

        public void setTitle(String title) {

            this.title = title;
        }
    }

    /**
     * Supplies the settings rows. Its constructor runs loadSidemenuConfig, then setSideMenuConfig,
     * then a filter pass. That order matters: setSideMenuConfig reads the JSON that
     * loadSidemenuConfig parses. The three colors are read once here and applied to every row.
     */
    private class SettingsMenuAdapter extends BaseAdapter {
        private BaseActivity _baseActivity;
        private int _layout;
        private JSONObject _sideMenuConfigJson;
        private List<SettingsMenuConfig> _sideMenuConfigList = null;
        private int _maintextColor;
        private int _subtextColor;
        private int _bgColor;
        private static final String TAG = "SideMenuAdapter";

        public SettingsMenuAdapter(BaseActivity baseActivity, int layout) {

            ConfigurationManager _confmgr = ConfigurationManager.getInstance(baseActivity);
            _maintextColor = _confmgr.getColor("default_contents_main_text_color", Color.BLACK);
            _subtextColor = _confmgr.getColor("default_contents_sub_text_color", Color.BLACK);
            _bgColor = _confmgr.getColor("default_contents_text_background_color", Color.WHITE);
            this._baseActivity = baseActivity;
            this._layout = layout;
            loadSidemenuConfig();
            setSideMenuConfig();
            // 先頭の項目は削除対象外
            for(int i=_sideMenuConfigList.size()-1; i>0; i--) {
                if(!_confmgr.getBoolean("default_use_point", true)) {
                    if(_sideMenuConfigList.get(i).getId().equals("idConfirmation") ||
                            _sideMenuConfigList.get(i).getId().equals("pointConfirmation") ||
                            _sideMenuConfigList.get(i).getId().equals("restorationUserInfo") ||
                            _sideMenuConfigList.get(i).getId().equals("profileSetting")) {
                        _sideMenuConfigList.remove(i);
                    }
                }else{
                    // When points are enabled but default_pointsettingsflag is false, only the
                    // point-check and profile entries go. ID confirmation and restore stay.
                    if(!_confmgr.getBoolean("default_pointsettingsflag", true)){
                        if(_sideMenuConfigList.get(i).getId().equals("pointConfirmation") ||
                                _sideMenuConfigList.get(i).getId().equals("profileSetting")) {
                            _sideMenuConfigList.remove(i);
                        }
                    }
                }
                // The size check is needed because a removal just above may have taken the last
                // element, leaving index i out of range.
                if (i < _sideMenuConfigList.size() && !_confmgr.hasManual() && _sideMenuConfigList.get(i).getId().equals("howToApp")) {
                    _sideMenuConfigList.remove(i);
                }
            }
        }

        /**
         * Rebuilds the list from the JSON key equal to the current language suffix, and stops at
         * the first match. Each array element is an object whose key is the entry id and whose
         * value is its title. For example, {"language":"Language"} yields id language with title
         * Language. If no key matches, the list is empty. A JSONException keeps the entries added
         * before it.
         */
        private void setSideMenuConfig() {

            String col = MultipleLanguagesManager.getInstance(_baseActivity).getLanguagesSuffix();

            _sideMenuConfigList = new ArrayList<SettingsMenuConfig>();
            Iterator<String> iter = _sideMenuConfigJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (key.equals(col)) {
                    try {
                        JSONArray jsonarray = _sideMenuConfigJson.getJSONArray(key);
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject js = jsonarray.getJSONObject(i);

                            SettingsMenuConfig settingMenuConfig = new SettingsMenuConfig();
                            Iterator<String> iter2 = js.keys();
                            while (iter2.hasNext()) {
                                String key2 = iter2.next();

                                String val = js.getString(key2);
                                settingMenuConfig.setId(key2);
                                settingMenuConfig.setTitle(val);
                                _sideMenuConfigList.add(settingMenuConfig);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }

        }

        private void loadSidemenuConfig() {

            // Looks up the raw resource by name at run time. getIdentifier returns 0 when none
            // exists, so the JSON field is then left unset.
            int settingConfResId = _baseActivity.getResources().getIdentifier("settingconfig", "raw", _baseActivity.getPackageName());
            if (settingConfResId > 0) {
                InputStream stream = _baseActivity.getResources().openRawResource(settingConfResId);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    StringBuffer buf = new StringBuffer();
                    while ((line = reader.readLine()) != null) {
                        buf.append(line);
                        buf.append("\n");
                    }
                    // Each line is rejoined with "\n" before parsing, so line breaks inside string
                    // values are kept.
                    _sideMenuConfigJson = new JSONObject(buf.toString());
                } catch (IOException e) {
                    com.ixvabex.android.lib.utils.Log.e(TAG, "error while reading langconfig", e);
                } catch (JSONException e) {
                    com.ixvabex.android.lib.utils.Log.e(TAG, "error while reading langconfig", e);
                } finally {
                    try {
                        // The stream is closed in finally whether reading or parsing failed. An
                        // error while closing is ignored.
                        stream.close();
                    } catch (final IOException e) {

                    }
                }
            }
        }

        @Override
        public int getCount() {

            return _sideMenuConfigList.size();
        }

        @Override
        public SettingsMenuConfig getItem(int position) {

            return _sideMenuConfigList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            class ViewHolder {
                View container;
                TextView text;
                TextView comment;
            }
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)_baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(_layout, parent, false);

                holder = new ViewHolder();
                holder.container = (RelativeLayout)convertView.findViewById(R.id.settings_menu_container);
                holder.container.setBackgroundColor(_bgColor);

                holder.text = (TextView)convertView.findViewById(R.id.settings_menu_item);
                holder.text.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.default_header_height));
                holder.text.setTextColor(_subtextColor);

                holder.comment = (TextView)convertView.findViewById(R.id.settings_menu_item_comment);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Only the language row shows a second line, the current language's display name.
            // Every other row hides it with GONE, so a recycled row never keeps an old language
            // label.
            if ("language".equals(_sideMenuConfigList.get(position).getId())) {
                MultipleLanguagesManager lm = MultipleLanguagesManager.getInstance(getActivity());
                String currLang = lm.getLanguagesInfo().getLangDispName();
                holder.comment.setText(currLang);
                holder.comment.setTextColor(_maintextColor);
                holder.comment.setVisibility(View.VISIBLE);
            } else {
                holder.comment.setVisibility(View.GONE);
            }
            holder.text.setText(_sideMenuConfigList.get(position).getTitle());

            return convertView;

        }

    }

    /**
     * Reads the language-specific "terms" raw resource as text, with each line ending in "\n". It
     * returns null if the resource is missing or an IOException occurs while reading. The stream
     * is closed in every case.
     */
    private String readTermsText(MultipleLanguagesManager lm) {

        String ret = null;
        int resId = lm.getResourceIdentifier("terms", "raw");
        if(resId > 0) {
            InputStream stream = getResources().openRawResource(resId);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line = null; StringBuffer buf = new StringBuffer();
                while((line = reader.readLine()) != null) {
                    buf.append(line).append("\n");
                }
                ret = buf.toString();
            } catch(IOException e) {
                // ignored
            } finally {
                try { stream.close();} catch(IOException e) {
                    // ignored
                }
            }
        }
        return ret;
    }

    /**
     * Sets the check-in button to ON or OFF from the given flag, and sets its alpha from
     * isRssData. It does nothing once the fragment has no view. The update is posted through
     * runOnUiThread, so callers on background threads may use it. The flag is trusted as given and
     * is not re-checked against the service.
     */
    public void changeServiceLayout(final boolean flag) {
        if(getView() != null) {
            final Button settingMenuCheckinButton = (Button) getView().findViewById(R.id.settings_menu_check_in_button);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (flag == true) {
                        settingMenuCheckinButton.setText("ON");
                    } else {
                        settingMenuCheckinButton.setText("OFF");
                    }

                    if (isRssData() == true) {
                        settingMenuCheckinButton.setAlpha(1f);
                    } else {
                        settingMenuCheckinButton.setAlpha(0.25f);
                    }
                }
            });
        }
    }

    /**
     * Returns true as soon as one check-in row has is_checkin not equal to 1 and checkin_type
     * equal to 1. For example, rows {is_checkin 1, type 1} and {is_checkin 0, type 1} give true on
     * the second row. An empty list gives false.
     */
    private boolean isRssData() {
        boolean ret = false;

        SightseeingDao dao = SightseeingDao.getInstance(getActivity().getApplicationContext());

        List<ContentValues> list = dao.getCheckinDatas();
        if (list.size() > 0) {
            for (ContentValues values : list) {
                if ((values.getAsInteger(RssData.CheckinField.is_checkin.name()) != 1) && (values.getAsInteger(RssData.CheckinField.checkin_type.name()) == 1)) {
                    ret = true;
                    break;
                }

            }
        }

        return ret;
    }
}
