/*
 * Shows sightseeing spots from an RSS-backed store as a horizontal strip of category chips above a
 * vertical list, and filters the list by the chosen category. onCreate resolves the data source
 * and the RssData of the first configured action whose name starts with "sight_seeing", builds the
 * list adapter and starts a background update. onCreateView fills the category strip, and
 * onActivityCreated applies the current selection. When the update finishes, the categories are
 * rebuilt, out-of-period check-in rows are deleted, the check-in service is started or stopped,
 * and the list is reloaded. Tapping a row copies that row's fields into the fragment arguments and
 * opens the detail fragment.
 */
package com.ixvabex.android.reagepro.music.contents.event;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.event.adapter.CategoryAdapter;
import com.ixvabex.android.reagepro.music.contents.event.adapter.CursorRecycleAdapter;
import com.ixvabex.android.reagepro.music.contents.event.util.CheckinUtil;
import com.ixvabex.android.reagepro.music.contents.event.util.CustomItemDecoration;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.setting.ServiceUtil;

import java.util.ArrayList;

import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SightSeeingFragment extends CustomizableFragment {

    private View tmpView;
    private LinearLayout categotyHeader ;
    /**
     * Category labels for the strip; index 0 holds the localized "all_string" label and the rest
     * are distinct non-empty categories from the store.
     */
    private ArrayList<String> _categories;
    private RecyclerView _categoryView;
    private CategoryAdapter _categoryAdapter;
    private RecyclerView _Listview;
    private CursorRecycleAdapter _listAdapter;
    private DataSourceManager.DataSourceInfo _dataSourceInfo;
    /**
     * Stays null unless getDateSource finds a configured action starting with "sight_seeing";
     * onCreateView, choiceCategory and the update callback all dereference it.
     */
    private RssData _rssData;
    private ConfigurationManager _configurationManager;
    private MultipleLanguagesManager _multipleLanguagesManager;
    /**
     * Label of the selected chip; it starts as the localized "all_string", which choiceCategory
     * treats as no filter.
     */
    private String _selectCategory;
    /**
     * The pending refresh; getDateSource cancels and replaces it before starting a new one.
     */
    private UpdateTask mUpdateTask;
    private Bundle _argument;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the fragment's own arguments Bundle, so a value put here is seen by the list
        // adapter, which later receives getArguments(), and by the detail fragment, which is
        // handed the same Bundle.
        _argument = getArguments();

        // get ConfigurationManager
        _configurationManager = ConfigurationManager.getInstance(getActivity());

        // Get Instance from MultipleLanguages
        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());

        String default_thumbnail = _configurationManager.getString("default_thumbnail"
                , null);
        // The default thumbnail is copied only when configured; otherwise the arguments keep
        // whatever value they already held.
        if (default_thumbnail != null) {
            _argument.putString("default_thumbnail"
                    , default_thumbnail);
        }

        _selectCategory = _multipleLanguagesManager.getMessageResource("all_string");

        // Must run after _configurationManager is set, because getDateSource reads the "action"
        // array from it.
        getDateSource();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contents_sight_seeing, container, false);
        tmpView = view;

        categotyHeader = (LinearLayout) view.findViewById(R.id.category_header);
        categotyHeader.setBackgroundColor(_configurationManager
                .getColor("default_navi_background2_color"
                        , 0xFF00FFFF));

        // Rows that are null, empty or equal to the "all" label are dropped, so "all" appears
        // once, at index 0; for example, rows "Temple", "" and "Park" give ["all", "Temple",
        // "Park"].
        Cursor c = _rssData.SelectCategoriesUnique(null);
        _categories = new ArrayList<>();
        c.moveToFirst();

        while(!c.isAfterLast())
        {

            // The unique-categories cursor carries the category in column 0.
            String _category = c.getString(0);
            if(_category != null && !_category.equals("") && !_category.equals(_multipleLanguagesManager.getMessageResource("all_string"))){
                _categories.add(_category);
            }
            c.moveToNext();
        }
        if(_categories != null)
            _categories.add(0,_multipleLanguagesManager.getMessageResource("all_string"));

        // 1.get a reference to recyclerView
        _categoryView = (RecyclerView) view.findViewById(R.id.horizontal_recycler_view);

        // 2. set layoutManger
        LinearLayoutManager layoutManager = new LinearLayoutManager(tmpView.getContext(), LinearLayoutManager.HORIZONTAL, false);

        _categoryView.setLayoutManager(layoutManager);

        // 3. set item animator to DefaultAnimator
        _categoryView.setItemAnimator(new DefaultItemAnimator());

        // 4. create categoryAdapter
        _categoryAdapter = new CategoryAdapter(getActivity(), R.layout.contents_sight_seeing_category_item, _selectCategory, _categories) {

            // categoryを選択時
            @Override
            protected void onVersionClicked(@NonNull String status) {
                super.onVersionClicked(status);

                // Kept in the field so that a finished update reapplies the same filter through
                // choiceCategory.
                _selectCategory = status;
                _categoryAdapter.setCategory(_selectCategory);
                _categoryAdapter.notifyDataSetChanged();
                choiceCategory(status);
            }
        };
        // 5. set categoryAdapter as the adapter for recyclerView
        if(_categoryView.getAdapter()==null){
            _categoryView.setAdapter(_categoryAdapter);
        }

        //-------------------------------------listView
        // 1.get a reference to ListView
        _Listview = (RecyclerView) view.findViewById(R.id.vertical_list_view);

        // 2. set layoutManger
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(tmpView.getContext(), LinearLayoutManager.VERTICAL, false);

        _Listview.setLayoutManager(linearLayoutManager);

        // 3. set item animator to DefaultAnimator
        _Listview.setItemAnimator(new DefaultItemAnimator());

        // 4. set schedule adapter as the adapter for recyclerView
        if(_Listview.getAdapter() == null){
            // _listAdapter is null when no "sight_seeing" action was found, and the list then has
            // no adapter.
            _Listview.setAdapter(_listAdapter);
        }

        // Divider
        _Listview.addItemDecoration(CustomItemDecoration.createDefaultDecoration(getActivity()
                , (int) getActivity().getResources().getDisplayMetrics().density * 8));

        // Nested scrolling is enabled only from API 21 upward, since the test is SDK_INT > 20.
        if(Build.VERSION.SDK_INT > 20){
            _Listview.setNestedScrollingEnabled(true);
        }

        // スワイプアクションの設定
        final String _action_name = getArguments().getString("__action_name");
        // Swipe left passes on the "__action_name" argument; swipe right pops the back stack when
        // that argument is absent, otherwise it navigates by that name.
        _Listview.setOnTouchListener(new OnSwipeTouchListener(getActivity().getApplicationContext()) {
            @Override
            public void onSwipeLeft() {
                ((BaseActivity) getActivity()).performSwipeLeft(_action_name);
            }
            @Override
            public void onSwipeRight() {
                if(_action_name == null) {
                    ((BaseActivity) getActivity()).performSwipeRightPopBack();
                }
                else {
                    ((BaseActivity)getActivity()).performSwipeRight(_action_name);
                }
            }
        });
        return view;
    }

    /**
     * These helpers read the "action_name" argument, unlike the touch listener, which reads
     * "__action_name".
     */
    @SuppressWarnings("unused")
    private void swipeLeftTopFragment()
    {
        ((BaseActivity)getActivity()).performSwipeLeft(_argument.getString("action_name"));
    }

    @SuppressWarnings("unused")
    private void swipeRightTopFragment()
    {
        ((BaseActivity)getActivity()).performSwipeRight(_argument.getString("action_name"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so both adapters already exist; applying _selectCategory gives
        // the list its first cursor, which is all rows under the initial "all" selection.
        if (_categoryAdapter != null) {
            if (_categories != null) {
                _categoryAdapter.setCategries(_categories);
                choiceCategory(_selectCategory);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
        * サービスの判定と停止
        * : 1件もチェックイン対象がない場合は停止する。サービスが起動、停止したかの判定
        */
        changeService(getActivity(),(SightseeingDao.getInstance(getActivity().getApplicationContext()).checkintypeIsExist(false)));
    }

    /**
     * pause
     */
    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Does nothing without a "data_source" argument; in that case no update runs and _rssData and
     * _listAdapter remain null.
     */
    private void getDateSource(){

        Bundle arguments = getArguments();
        String dataSourceName = arguments.getString("data_source");
        if (dataSourceName != null) {

            // get datasource info
            _dataSourceInfo = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceName);
            _dataSourceInfo.setDataSourceType("sight_seeing");

            _rssData = null;

            // Actions are scanned in order and the first name starting with "sight_seeing" wins; a
            // JSONException on one entry is printed and the scan moves on to the next.
            JSONArray array = _configurationManager.getJSONArray("action");
            String[] checkinTypes = {"sight_seeing"};
            DataSourceManager.RssDataSourceInfo rssDataSourceInfo = null;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj;
                    try {
                        obj = array.getJSONObject(i);
                        if (obj.getString("action_name").startsWith("sight_seeing")) {
                            // The cast throws ClassCastException if the named data source is not
                            // an RSS source; its feed URLs open RssData with the single check-in
                            // type "sight_seeing".
                            rssDataSourceInfo = (DataSourceManager.RssDataSourceInfo)DataSourceManager
                                    .getInstance(getActivity())
                                    .getDataSourceInfo(obj.getJSONObject("action_arg")
                                            .getString("data_source"));
                            _rssData = RssData.getInstance(((BaseActivity) getActivity()).getApplicationContext()
                                    , rssDataSourceInfo.getFeedUrls(), checkinTypes);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // アダプター作成
            if(rssDataSourceInfo instanceof DataSourceManager.RssDataSourceInfo){

                // The list starts with every category's rows; the anonymous subclass sends a
                // clicked row position to goToDetailFragment.
                Cursor c = _rssData.SelectAllCategory();
                _listAdapter = new CursorRecycleAdapter(getActivity(), R.layout.contents_event_schedule_vertical_list_item, _rssData, arguments, rssDataSourceInfo.getFeedUrls(), c, 102) {

                    @Override
                    protected void onVersionClicked(@NonNull int num) {
                        super.onVersionClicked(num);

                        goToDetailFragment(num);

                    }
                };
            }

            // update data
            if (mUpdateTask != null) {
                // cancel(false) lets a running doInBackground finish, but the isCancelled checks
                // skip its result handling.
                mUpdateTask.cancel(false);
                mUpdateTask = null;
            }
            // The task keeps the activity captured here for the DAO and service calls after
            // completion.
            mUpdateTask = new UpdateTask(getActivity());
            mUpdateTask.execute((Void) null);


        }
    }

    /**
     * Refreshes the data source off the main thread, then rebuilds the categories, prunes check-in
     * rows and reloads the list on the main thread.
     */
    private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {
        private Activity activity;

        UpdateTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected DataSourceManager.UpdateResult doInBackground(Void... voids) {
            if (isCancelled()) {
                return null;
            }
            Log.e("UpdateTask", "UpdateTask_start");
            // Calls getActivity() when it runs rather than the stored activity.
            return DataSourceManager.getInstance(getActivity())
                    .update(getActivity(), _dataSourceInfo);
        }

        @Override
        protected void onPostExecute(final DataSourceManager.UpdateResult result) {
            // All result handling is skipped when the task was cancelled or the fragment is
            // detached.
            if (isCancelled() == false) {
                if (isDetached() == false) {
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        // The strip is rebuilt only while this fragment or its detail fragment
                        // fills R.id.content; "all" is added first, then the filtered categories,
                        // matching the order built in onCreateView.
                        Fragment fragment = fm.findFragmentById(R.id.content);
                        if (fragment instanceof SightSeeingFragment || fragment instanceof SightSeeingDetailFragment) {
                            Cursor c = _rssData.SelectCategoriesUnique(null);
                            _categories = new ArrayList<>();

                            _categories.add(_multipleLanguagesManager.getMessageResource("all_string"));
                            c.moveToFirst();

                            while (!c.isAfterLast()) {

                                String _category = c.getString(0);
                                if (_category != null
                                        && !_category.equals("")
                                        && !_category.equals(_multipleLanguagesManager.getMessageResource("all_string"))) {
                                    _categories.add(_category);
                                }
                                c.moveToNext();
                            }

                            _categoryAdapter.setCategries(_categories);
                            _categoryAdapter.notifyDataSetChanged();
                        }
                    }

                    // The check-in cleanup runs whatever fragment is currently shown.
                    SightseeingDao dao = SightseeingDao.getInstance(activity.getApplicationContext());

                    // 期間外のものは削除
                    dao.notCheckinAllDelete();
                    // After the bulk delete, each remaining check-in row whose fromDate/toDate
                    // range fails CheckinUtil.isInPeriod is deleted by its guid.
                    java.util.List<ContentValues> datas = dao.getCheckinDatas();
                    for (ContentValues data : datas) {
                        if (!CheckinUtil.isInPeriod(
                                data.getAsLong(RssData.CheckinField.fromDate.name())
                                , data.getAsLong(RssData.CheckinField.toDate.name()))) {
                            dao.delete(
                                    data.getAsString(RssData.CheckinField.guid.name()));
                        }
                    }

                    // サービス停止判定
                    changeService(activity, (dao.checkintypeIsExist(true)));

                    // The list is reloaded last so that it reflects both the refreshed feed and
                    // the pruned check-in rows.
                    if (fm != null) {
                        Fragment fragment = fm.findFragmentById(R.id.content);
                        if (fragment instanceof SightSeeingFragment || fragment instanceof SightSeeingDetailFragment) {
                            choiceCategory(_selectCategory);
                        }
                    }
                }
            }
        }
    }

    /**
     * The "all" label selects every row through SelectAllCategory, and any other label filters
     * through SelectCategory. The new cursor is swapped into the list adapter and the chip is
     * highlighted, so _rssData, _listAdapter and _categoryAdapter must all be non-null.
     */
    private void choiceCategory(String category) {
        Log.e("choiceScheduleDate", category);
        Cursor cursor = null;
        if (_multipleLanguagesManager.getMessageResource("all_string").equals(category)) {
            cursor = _rssData.SelectAllCategory();
        } else {
            cursor = _rssData.SelectCategory(category);
        }

        _listAdapter.changeCursor(cursor);
        _listAdapter.notifyDataSetChanged();
        _categoryAdapter.setCategory(category);
        _categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Walks the list cursor from the first row until its position equals pos; for example, pos 2
     * steps 0, 1, 2 and then copies that row's columns into "_"-prefixed argument keys. If pos
     * lies past the last row, nothing is copied and the detail fragment sees whatever values the
     * shared Bundle already held.
     */
    private void goToDetailFragment(int pos) {
        SightSeeingDetailFragment detailFragment = new SightSeeingDetailFragment();
        Bundle _arguments = getArguments();
        Cursor cursur = _listAdapter.getCursor();
        cursur.moveToFirst();
        while (!cursur.isAfterLast()) {
            if (cursur.getPosition() == pos) {
                _arguments.putString("_guid",
                        cursur.getString(cursur.getColumnIndex(RssData.Field.guid.name())));
                _arguments.putString("_title",
                        cursur.getString(cursur.getColumnIndex(RssData.Field.title.name())));
                _arguments.putString("_subtitle",
                        cursur.getString(cursur.getColumnIndex(RssData.Field.subtitle.name())));
                _arguments.putString("_location",
                        cursur.getString(cursur.getColumnIndex(RssData.Field.location.name())));
                _arguments.putString("_geo_lat",
                        cursur.getString(cursur.getColumnIndex(RssData.Field.geo_lat.name())));
                _arguments.putString("_geo_lon",
                        cursur.getString(cursur.getColumnIndex(RssData.Field.geo_lon.name())));
                _arguments.putString("_price",
                        cursur.getString(cursur.getColumnIndex(RssData.Field.price.name())));
                _arguments.putString("_tel",
                        cursur.getString(cursur.getColumnIndex(RssData.Field.tel.name())));
                _arguments.putString("_businessHour",
                        cursur.getString(cursur.getColumnIndex(RssData.Field.businessHour.name())));
                _arguments.putString("_link",
                        cursur.getString(cursur.getColumnIndex(RssData.Field.link.name())));
                _arguments.putString("_description",
                        cursur.getString(cursur.getColumnIndex(RssData.Field.description.name())));

                // 画像URL
                _arguments.putString("_image_url",
                        cursur.getString(cursur.getColumnIndex(RssData.Field.image_url.name())));
                break;
            } else {
                cursur.moveToNext();
            }
        }
        // The detail fragment receives this fragment's own arguments Bundle, including the keys
        // written above.
        detailFragment.setArguments(_arguments);

        ((BaseActivity) getActivity()).setContent(detailFragment, BaseActivity.DEFAULT_COMPONENTS, 3);
    }

    /**
     * 該当のactivityに対してservice(スケージューリング)の停止状態を変更する。
     *
     * @param activity    該当のactivity
     * @param isCheckinVisible 停止状態を変更するかを判定するための値
     */
    private void changeService(Activity activity, boolean isCheckinVisible) {

        // check service working
        if (activity instanceof BaseActivity) {
            // Nothing happens when the activity is not a BaseActivity.
            BaseActivity baseActivity = (BaseActivity) activity;

            // A running service is stopped when no check-in target is visible. A stopped service
            // leads to checkLocationSetting(101) when a target is visible. The other two
            // combinations leave the service as it is.
            boolean isRunnable = ServiceUtil.isServiceWorking(activity.getApplicationContext());
            // close service
            if (isRunnable) {
                if ((!isCheckinVisible)) {
                    baseActivity.stopCheckinService();
                }
                // start service
            } else {
                if ((isCheckinVisible)) {
                    baseActivity.checkLocationSetting(101);
                }
            }
        }
    }

    /**
     * 該当activityに対するservicce(スケージューリング検知)の停止状態を変更する。
     */

    private void appBackStartService() {
        // The check-in service is started only when the dialog flag is set, the service is not
        // running, no permission is reported missing and location is enabled; the flag is cleared
        // afterward in every case.
        if (this.activity instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) this.activity;
            // サービス開始
            if (activity.mIsOpeanDialog) {
                if (!ServiceUtil.isServiceWorking(getActivity().getApplicationContext())) {
                    boolean isLocationEnabled = activity.isLocationEnabled();
                    if (activity.checkLocationPermission().isEmpty() && isLocationEnabled) {
                        ServiceUtil.startCheckinService(activity, activity.mServiceConnection);
                    }
                }
            }
            activity.mIsOpeanDialog = false;
        }
    }

}
