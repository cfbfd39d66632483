/*
 * Fragment that shows a swipeable manual of images named in the configuration, with one indicator
 * dot per page and a start or OK button that appears on the last page. The back key, the start
 * button and the close button all pop this fragment off the back stack and then run the same
 * check: for an unregistered user with forced citizen delivery on, a point user whose stored city
 * report response is "failure" is sent to HasAccountSelectFragment, while "error", a null response
 * or a non-point user gets a network alert that finishes the activity. The manager fields are set
 * during onCreateView and read only when those events fire.
 */
package com.ixvabex.android.reagepro.music.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.contents.userinfo.HasAccountSelectFragment;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 説明画面。
 *
 */
public class ManualFragment extends CustomizableFragment {

    /**
     * Pages come only from the image names added through add(String); getCount and instantiateItem
     * read imageNameList, not mList.
     */
    public class CustomPagerAdapter extends PagerAdapter {
        private Context mContext;
        private ArrayList<Integer> mList;

        private List<String> imageNameList;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mList = new ArrayList<Integer>();
            imageNameList = new ArrayList<String>();
        }

        public void add(Integer data) {
            Log.d("CustomPagerAdapter", "add");
            mList.add(data);
        }

        public void add(int data) {
            mList.add(Integer.valueOf(data));
        }

        public void add(String data) {
            imageNameList.add(data);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the ImageView returned by instantiateItem, so identity
            // comparison matches a page to its view.
            return view == (ImageView) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(mContext);

            // Loads the drawable by its configured name each time a page is created; nothing is
            // kept once the page is destroyed.
            imageView.setImageDrawable(ConfigurationManager.getInstance(mContext).loadDrawable(imageNameList.get(position)));

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The view must be added to the container before it is returned, and destroyItem
            // removes the same object.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View) object);

        }

        @Override
        public int getCount() {
            return imageNameList.size();
        }

    }
    /**
     * Set in onAttach and used as the context for every manager, view and dialog created later.
     */
    private Activity _activity;
    private ApplicationStateManager _applicationStateManager;
    private ConfigurationManager _configurationManager;
    private MultipleLanguagesManager _multipleLanguagesManager;
    /**
     * Shown only when the last page is selected, or at once when there is a single page.
     */
    private TextView startButton = null;

    /**
     * Holds one indicator per page; a child's index equals its page position, which onPageSelected
     * depends on.
     */
    private LinearLayout _viewPageMarks;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        _activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // レイアウトを設定
// -----------------------------------------------------------------------
        View rootView = inflater.inflate(R.layout.contents_manual, container, false);

        // Focus is taken so the root view receives key events and the back-key listener below can
        // fire.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key release so one press is handled once; returning true consumes
                // it, and all other keys or actions return false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            // The fragment is popped before the branch, so a follow-up screen or
                            // alert appears after this one is gone.
                            getFragmentManager().popBackStack();

                            //未登録で市民配信が強制されている場合
                            if(!_applicationStateManager.isUserRegist() && _configurationManager.getBoolean("use_forced_citizen_delivery", false)){
                                //ポイントユーザーの場合は市町村報告の結果で分岐
                                if(PointManager.getInstance(_activity).isPointUser()){
                                    // For example "failure" opens account selection, "error" shows
                                    // the alert, and any other non-null value does nothing
                                    // further.
                                    String res = _applicationStateManager.getResponseCityReport();
                                    Log.e("ResponseCityReport", res);
                                    if(res != null){
                                        if(res.equals("failure")){
                                            BaseActivity baseActivity = (BaseActivity) _activity;
                                            HasAccountSelectFragment hasAccountSelectFragment = new HasAccountSelectFragment();
                                            Bundle bundle = new Bundle();
                                            bundle.putBoolean("is_first", true);
                                            hasAccountSelectFragment.setArguments(bundle);
                                            hasAccountSelectFragment.setTitleOverwrite(false);
                                            // Marks the activity so the next back press does not
                                            // exit before the account selection screen is shown.
                                            baseActivity.setExitOnBack(false);
                                            baseActivity.setContent(hasAccountSelectFragment, 0);
                                        }else if(res.equals("error")){
                                            showNetworkAlert();
                                        }
                                    }else{
                                        showNetworkAlert();
                                    }
                                }else{
                                    showNetworkAlert();
                                }
                            }
                    return true;
                }
                return false;
            }
        });


        // Fetched after the listeners are built; the listeners read these fields only when an
        // event arrives, by which time they are set.
        _applicationStateManager = ApplicationStateManager.getInstance(_activity);
        _configurationManager = ConfigurationManager.getInstance(_activity);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        CustomPagerAdapter adapter = new CustomPagerAdapter(_activity);
        int imagePageCount = 0;

        _viewPageMarks = (LinearLayout) rootView.findViewById(R.id.manual_pagemark_frame);
        ViewGroup.LayoutParams markLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

// description_images の定義をすべて読み込む
// -----------------------------------------------------------------------
        JSONArray imagesJson = _configurationManager.getJSONArray("description_images");
        try{
            // Only the first inner array is used, so the config is expected as a nested array such
            // as [["page1","page2"]]; if it cannot be read, imagePageCount stays 0 and the pager
            // is empty.
            JSONArray pages = imagesJson.getJSONArray(0);

            imagePageCount = pages.length();
            for( int i = 0; i < imagePageCount; i++ ){
                adapter.add(pages.getString(i));
            }

        }catch( JSONException e ){
            e.printStackTrace();
        }

        viewPager.setAdapter(adapter);

// end -----------------------------------------------------------------------

        try{

            // Fixed map from the on and off indicator keys to image names; each dot's drawable is
            // built from it for state_enabled, so toggling setEnabled switches the dot's image.
            JSONObject indicatorImages = new JSONObject("{\"contents_page_indicator_off\":\"indicator_off\", \"contents_page_indicator_on\":\"indicator_on\"}");

            // One dot per page, with only the first enabled because the pager starts on page 0.
            for (int i = 0; i < imagePageCount; i++){
                ImageView viewMark = new ImageView(_activity);
                viewMark.setLayoutParams(markLp);
                viewMark.setPadding(10, 0, 10, 10);
                viewMark.setImageDrawable(_configurationManager.getStateListDrawable(indicatorImages, "contents_page_indicator", new int[]{android.R.attr.state_enabled}));
                if(i == 0){
                    viewMark.setEnabled(true);
                }
                else{
                    viewMark.setEnabled(false);
                }
                _viewPageMarks.addView(viewMark);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(_activity);
        startButton = (TextView) rootView.findViewById(R.id.manual_start_button);

        startButton.setTextColor(_configurationManager.getColor("default_contents_title_text_color", Color.WHITE));
        // 初回表示の場合は「start」
        if(getArguments().getBoolean("is_first")){
            startButton.setText(
                    _multipleLanguagesManager.getMessageResource("start"));
        }
        // それ以外は「OK」
        else{
            startButton.setText(
                    _multipleLanguagesManager.getMessageResource("ok"));
        }


        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Same pop-then-check flow as the back key, so pressing start and leaving the
                // screen behave alike.
                getFragmentManager().popBackStack();

                PointManager pm = PointManager.getInstance(_activity);

                //未登録で市民配信が強制されている場合
                if(!_applicationStateManager.isUserRegist() && _configurationManager.getBoolean("use_forced_citizen_delivery", false)){
                    //ポイントユーザーの場合は市町村報告の結果で分岐
                    if(pm.isPointUser()){
                        String res = _applicationStateManager.getResponseCityReport();
                        Log.e("ResponseCityReport", res);
                        if(res != null){
                            if(res.equals("failure")){
                                BaseActivity baseActivity = (BaseActivity) _activity;
                                HasAccountSelectFragment hasAccountSelectFragment = new HasAccountSelectFragment();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("is_first", true);
                                hasAccountSelectFragment.setArguments(bundle);
                                hasAccountSelectFragment.setTitleOverwrite(false);
                                baseActivity.setExitOnBack(false);
                                baseActivity.setContent(hasAccountSelectFragment, 0);
                            }else if(res.equals("error")){
                                showNetworkAlert();
                            }
                        }else{
                            showNetworkAlert();
                        }
                    }else{
                        showNetworkAlert();
                    }
                }
            }
        });

        // With a single page onPageSelected never fires, so the start button is made visible here.
        if (imagePageCount == 1) {
            startButton.setVisibility(View.VISIBLE);
        }

        // Copied into a final local so the anonymous listener can read the page count.
        final int pageCount = imagePageCount;
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int pos) {
            }

            @Override
            public void onPageScrolled(final int pos, final float posOffset, final int posOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int pos) {
                // Every dot is disabled before the selected one is enabled: with three pages and
                // pos 2 only the third dot is on and the start button shows, while pos 1 hides it.
                for (int i = 0; i < _viewPageMarks.getChildCount(); i++){
                    _viewPageMarks.getChildAt(i).setEnabled(false);
                }
                _viewPageMarks.getChildAt(pos).setEnabled(true);
                if (pageCount - 1 == pos) {
                    startButton.setVisibility(View.VISIBLE);
                }
                else {
                    // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                    // shift while swiping.
                    startButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The close button repeats the same pop and registration check as the start button and
        // back key.
        ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.close_button);
        View.OnClickListener onClickCloseListener = new View.OnClickListener(){

            @Override
            public void onClick(final View v) {
                getFragmentManager().popBackStack();

                //未登録で市民配信が強制されている場合
                if(!_applicationStateManager.isUserRegist() && _configurationManager.getBoolean("use_forced_citizen_delivery", false)){
                    //ポイントユーザーの場合は市町村報告の結果で分岐
                    if(PointManager.getInstance(_activity).isPointUser()){
                        String res = _applicationStateManager.getResponseCityReport();
                        Log.e("ResponseCityReport", res);
                        if(res != null){
                            if(res.equals("failure")){
                                BaseActivity baseActivity = (BaseActivity) _activity;
                                HasAccountSelectFragment hasAccountSelectFragment = new HasAccountSelectFragment();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("is_first", true);
                                hasAccountSelectFragment.setArguments(bundle);
                                hasAccountSelectFragment.setTitleOverwrite(false);
                                baseActivity.setExitOnBack(false);
                                baseActivity.setContent(hasAccountSelectFragment, 0);
                            }else if(res.equals("error")){
                                showNetworkAlert();
                            }
                        }else{
                            showNetworkAlert();
                        }
                    }else{
                        showNetworkAlert();
                    }
                }
            }};
            closeButton.setOnClickListener(onClickCloseListener);

// -----------------------------------------------------------------------

        return rootView;
    }

    /**
     * ネットワークエラーを表示し、閉じたらアプリ終了
     */
    private void showNetworkAlert() {
        // Shows the localized network error; closing it by OK or by cancel finishes the whole
        // activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setMessage(
                _multipleLanguagesManager.getMessageResource("network_error"));
        // Cancelable, so back or an outside touch goes to the cancel listener, which also finishes
        // the activity.
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                _activity.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
                _activity.finish();
            }
        });

        builder.create().show();
    }

}
