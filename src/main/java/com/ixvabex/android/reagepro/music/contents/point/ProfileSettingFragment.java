/*
 * Shows and edits a point-service profile made of birth date, gender and region, then sends it to
 * the server. onCreateView styles the views from configuration colours and localized messages,
 * fills the year, month and day spinners with today as the default, and starts
 * userInformationChecked. The _isReference flag routes that check: the first run loads the stored
 * profile through referenceUserInformation, which clears the flag, so a run started later from the
 * confirmation dialog saves through UserInformationUpdate. The item1 to item5 fields are the
 * shared state: spinner and radio listeners write them, the load fills them from the server, and
 * the update turns them into a PUT body and a questionnaire sent through PushSDKManager. The date
 * listeners stop the chosen date from passing today and rebuild the day list to fit the month and
 * year.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;

import java.util.HashMap;
import java.util.Map;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity must be a BaseActivity, because the swipe handler and both dialogs cast
 * getActivity() to it.
 */
public class ProfileSettingFragment extends CustomizableFragment {

    private ApplicationStateManager _applicationStateManager;
    private ConfigurationManager _configurationManager;
    private MultipleLanguagesManager _multipleLanguagesManager;

    private RadioGroup _radioGroup;
    private RadioButton _radiobutton1;
    private RadioButton _radiobutton2;
    private RadioButton _radiobutton3;
    private Button button1;
    /**
     * Year labels, newest first, so index 0 is the current year and a year's spinner index is
     * _year minus that year.
     */
    private String[] years;
    /**
     * Month labels "1" to "12", so a 1-based month m sits at index m - 1.
     */
    private String[] months = new String[12];
    /**
     * Day labels for the month in item2 or today's month, replaced by dateDecision whenever the
     * month or year changes.
     */
    private String[] days;
    private Spinner spinner1;
    private Spinner spinner2;
    private Spinner spinner3;
    private Spinner spinner4;
    /**
     * item1 to item3 hold the birth year, month and day as text, item4 the gender label and item5
     * the region as its spn4_ja entry. Null means not chosen, and the update sends the not-set
     * value for any null part.
     */
    private String item1;
    private String item2;
    private String item3;
    private String item4;
    private String item5;
    /**
     * Number of entries in years, from the current year back to 1900.
     */
    private int year_array;
    /**
     * Today's date in the Asia/Tokyo zone, set in onCreateView. _day is 1-based, but _month is
     * 0-based as in Time, so the month a user sees is _month + 1.
     */
    private int _day;
    private int _month;
    private int _year;
    private int _titletextColor;
    private int _subtextColor;
    private int _subtitleColor;
    private int _titlekeyColor;
    private TextView textView;
    /**
     * True while the next userInformationChecked result should load the profile; false once it
     * should save the form instead.
     */
    private boolean _isReference;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _configurationManager = ConfigurationManager.getInstance(getActivity());
        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
        _applicationStateManager = ApplicationStateManager.getInstance(getActivity());
        _titletextColor = _configurationManager.getColor("default_contents_title_text_color", Color.WHITE);
        _subtextColor = _configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
        _subtitleColor = _configurationManager.getColor("default_contents_subtitle_text_color", Color.WHITE);
        _titlekeyColor = _configurationManager.getColor("default_title_key_color", Color.CYAN);

        View view = inflater.inflate(R.layout.contents_point_profile_setting, container, false);

        CustomizableHeader header = (CustomizableHeader)getFragmentManager().findFragmentById(R.id.header);
        if (header != null) {
            // The header title comes from the "profileSetting" argument. When a header exists,
            // getArguments() is dereferenced without a check, so this fragment must be created
            // with arguments.
            String string = getArguments().getString("profileSetting");
            header.setTitleText(string);
        }

        //本人登録メッセージ
        textView = (TextView) view.findViewById(R.id.text1);
        textView.setText(_multipleLanguagesManager.getMessageResource("new_regist_message"));
        textView.setTextColor(_subtextColor);
        // When points are turned off, the registration message is hidden and the next heading
        // takes its place.
        if (!_configurationManager.getBoolean("default_use_point", true)){
            textView.setVisibility(View.GONE);
        }

        //【あなたの生年月日を入力して下さい】
        textView = (TextView) view.findViewById(android.support.v4.R.id.text2);
        textView.setText(_multipleLanguagesManager.getMessageResource("your_birthday_message"));
        textView.setTextColor(_titletextColor);
        textView.setBackgroundColor(_titlekeyColor);

        if (!_configurationManager.getBoolean("default_use_point", true)){
            // With the message above gone, this heading gets a 10dp top margin. 10 * density + 0.5
            // rounds to pixels: at density 2.0 that is 20.5, cast to 20 px.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            float density = getResources().getDisplayMetrics().density;
            layoutParams.setMargins(layoutParams.leftMargin, (int)(10.0f * density + 0.5f), layoutParams.rightMargin, layoutParams.bottomMargin);
            textView.setLayoutParams(layoutParams);
        }



        //スペーサー
        textView = (TextView) view.findViewById(R.id.text3);
        textView.setText("/");
        textView.setTextColor(_subtextColor);

        //スペーサー
        textView = (TextView) view.findViewById(R.id.text4);
        textView.setText("/");
        textView.setTextColor(_subtextColor);

        textView = (TextView) view.findViewById(R.id.text5);
        textView.setText("");
        textView.setTextColor(_subtextColor);

        //【あなたの性別を教えて下さい】
        textView = (TextView) view.findViewById(R.id.text6);
        textView.setText(_multipleLanguagesManager.getMessageResource("your_gender_message"));
        textView.setTextColor(_titletextColor);
        textView.setBackgroundColor(_titlekeyColor);

        //性別チェックボックス
        _radioGroup = (RadioGroup)view.findViewById(R.id.radiogroup);
        // The default is checked before the change listener is attached, so it does not set item4.
        // item4 stays null until the user or the loaded profile changes the selection.
        _radioGroup.check(R.id.radiobutton3);
        _radiobutton1 = (RadioButton)view.findViewById(R.id.radiobutton1);
        _radiobutton1.setText(_multipleLanguagesManager.getMessageResource("woman"));
        _radiobutton1.setTextColor(_configurationManager.getColor("default_contents_main_text_color", Color.BLACK));
        _radiobutton1.setTextColor(_subtextColor);
        _radiobutton2 = (RadioButton)view.findViewById(R.id.radiobutton2);
        _radiobutton2.setText(_multipleLanguagesManager.getMessageResource("man"));
        _radiobutton2.setTextColor(_configurationManager.getColor("default_contents_main_text_color", Color.BLACK));
        _radiobutton2.setTextColor(_subtextColor);
        _radiobutton3 = (RadioButton)view.findViewById(R.id.radiobutton3);
        _radiobutton3.setText(_multipleLanguagesManager.getMessageResource("unset"));
        _radiobutton3.setTextColor(_configurationManager.getColor("default_contents_main_text_color", Color.BLACK));
        _radiobutton3.setTextColor(_subtextColor);

        // Marks the first server check as a load. referenceUserInformation resets this flag, so
        // the check run from the confirmation dialog saves instead.
        _isReference = true;
        userInformationChecked();

        _radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (getActivity() != null) {
                    // Stores the localized label of the checked button, not its id.
                    // UserInformationUpdate maps the labels it knows back to the server values.
                    // The lookup goes through the activity, so nothing is stored once the fragment
                    // is detached.
                    item4 = ((RadioButton) getActivity().findViewById(_radioGroup.getCheckedRadioButtonId())).getText().toString();
                }
            }
        });

        //【あなたの居住地を選択して下さい】
        textView = (TextView) view.findViewById(R.id.text7);
        textView.setText(_multipleLanguagesManager.getMessageResource("your_living_message"));
        textView.setTextColor(_titletextColor);
        textView.setBackgroundColor(_titlekeyColor);

        //登録・更新ボタン
        button1 = (Button) view.findViewById(R.id.button1);

        //初回は"regist"、既に登録済みは"update"
        if(_applicationStateManager.getPointAttribute1() == null
                && _applicationStateManager.getPointAttribute2() == null
                && _applicationStateManager.getPointAttribute3() == null
                && _applicationStateManager.getPointAttribute4() == null){
            button1.setText(_multipleLanguagesManager.getMessageResource("regist"));
        }else{
            button1.setText(_multipleLanguagesManager.getMessageResource("update"));
        }

        button1.setTextColor(_subtitleColor);
        int defaultTitleButtonColor = _configurationManager.getColor("default_title_subkey_color", Color.CYAN);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.mutate();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        float cornerRadiusDp = 20;
        // The corner radius is converted from dp to pixels: 20dp at density 3.0 gives 60 px.
        float cornerRadiusPx = cornerRadiusDp * getResources().getDisplayMetrics().density;
        gradientDrawable.setCornerRadius(cornerRadiusPx);
        gradientDrawable.setColor(defaultTitleButtonColor);
        button1.setBackgroundDrawable(gradientDrawable);

        button1.setOnClickListener(button1onClickListener);

        // Spinnerの表示。
        Time time = new Time("Asia/Tokyo");
        time.setToNow();
        _day = time.monthDay;
        _month = time.month;
        _year = time.year;

        // With index i holding _year - i, the last entry (index _year - 1900) is 1900. That gives
        // _year - 1899 entries in all.
        year_array = _year - 1899;
        years = new String[year_array];
        for (int i = 0; i < year_array; i++) {
            years[i] = String.valueOf(_year - i);
        }

        for (int i = 0; i < 12; i++) {
            months[i] = String.valueOf(i + 1);
        }

        // Called before spinner3 gets its adapter, so days is filled. item2 is still null here, so
        // it sizes the list for today's month.
        dateDecision();

        spinner1 =  (Spinner) view.findViewById(R.id.spinner1);
        spinner2 =  (Spinner) view.findViewById(R.id.spinner2);
        spinner3 =  (Spinner) view.findViewById(R.id.spinner3);
        spinner4 =  (Spinner) view.findViewById(R.id.spinner4);

        setSpinner(spinner1, years);
        setSpinner(spinner2, months);
        setSpinner(spinner3, days);

        // Only the display list changes with the language. spinner4's listener reads spn4_ja by
        // position, so each language array must list the same regions in the same order.
        if (_multipleLanguagesManager.getLanguagesSuffix().equals("ja")) {
            setSpinner(spinner4, getResources().getStringArray(R.array.spn4_ja));
        }else if(_multipleLanguagesManager.getLanguagesSuffix().equals("en")){
            setSpinner(spinner4, getResources().getStringArray(R.array.spn4_en));
        }else if(_multipleLanguagesManager.getLanguagesSuffix().equals("fr")){
            setSpinner(spinner4, getResources().getStringArray(R.array.spn4_fr));
        }else if(_multipleLanguagesManager.getLanguagesSuffix().equals("zh_cn")){
            setSpinner(spinner4, getResources().getStringArray(R.array.spn4_zh_cn));
        }else if(_multipleLanguagesManager.getLanguagesSuffix().equals("zh_tw")){
            setSpinner(spinner4, getResources().getStringArray(R.array.spn4_zh_tw));
        }else if(_multipleLanguagesManager.getLanguagesSuffix().equals("ko")){
            setSpinner(spinner4, getResources().getStringArray(R.array.spn4_ko));
        }

        spinner1.setPrompt(_multipleLanguagesManager.getMessageResource("year"));
        spinner2.setPrompt(_multipleLanguagesManager.getMessageResource("month"));
        spinner3.setPrompt(_multipleLanguagesManager.getMessageResource("day"));
        spinner4.setPrompt(_multipleLanguagesManager.getMessageResource("spn4"));

        //配列は 0 から始まるので、-1した値にする
        if (item1 == null && item2 == null && item3 == null){
            spinner1.setSelection(0, false);
            spinner2.setSelection(_month, false);
            spinner3.setSelection(_day -1, false);
        }

        if(item5 == null){
            spinner4.setSelection(0, false);
        }

        // スピナーのアイテムが選択された時に呼び出されるコールバックリスナーを登録します。
        spinner1.setOnItemSelectedListener(spinner1OnItemSelectedListener);
        spinner2.setOnItemSelectedListener(spinner2OnItemSelectedListener);
        spinner3.setOnItemSelectedListener(spinner3OnItemSelectedListener);
        spinner4.setOnItemSelectedListener(spinner4OnItemSelectedListener);

        // A right swipe pops this screen through BaseActivity; a left swipe does nothing.
        view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext()){
            @Override
            public void onSwipeRight() {
                ((BaseActivity)getActivity()).performSwipeRightPopBack();
            }

            @Override
            public void onSwipeLeft() {
            }
        });

        setTitleOverwrite(false);

        return view;

    }


    // 指定された日付が今日より後かどうかを判定する
    private boolean future(String year, String month, String day){

        boolean bReturn = false;
        if(year == null){
            year = String.valueOf(_year);
        }
        if(month == null) {
            month = String.valueOf(_month);
        }
        if(day == null) {
            day = String.valueOf(_day);
        }

        // Example: today is month index 4 (shown as 5), day 10. The current year with "5" and "11"
        // returns true through the day check. "6" with any day returns true. "5" with "10" returns
        // false.
        if (_year <= Integer.parseInt(year) && _month + 1 <=  Integer.parseInt(month)){
            if(_month + 1 == Integer.parseInt(month)){
                if (_day < Integer.parseInt(day)){
                    bReturn = true;
                }
            }else{
                bReturn = true;
            }
        }
        return bReturn;
    }

    /**
     * 各スピナーに入れるための配列を受け取りセットする共通メソッド
     *
     * @param view
     * @param array
     */
    private void setSpinner(Spinner view, String[] array) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, array);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        view.setAdapter(adapter);
    }

    /**
     * Sizes days to 31, 30 or, for February, leapYear's 28 or 29. The month comes from item2 as
     * 1-based text when set, otherwise from today's 0-based _month; it then fills the labels.
     */
    private void dateDecision() {
        int count= 0;

        if (item2!= null) {

            if (item2.equals("1") || item2.equals("3") || item2.equals("5") || item2.equals("7") || item2.equals("8") || item2.equals("10") || item2.equals("12")) {
                days = new String[31];
            }else if(item2.equals("2")) {
                leapYear();
            }else {
                days = new String[30];
            }
        }else{
            if (_month == 0 || _month == 2 || _month == 4 || _month == 6 ||_month == 7 ||_month == 9 || _month == 11) {
                days = new String[31];
            }else if(_month == 1) {
                leapYear();
            }else {
                days = new String[30];
            }
        }
        // Writes "1" to "N" into days. The body runs before the length check, which works because
        // days has at least 28 slots.
        while (true) {
            days[count] = String.valueOf(count+1);
            count += 1;
            if (count >= days.length) {
                break;
            }
        }
    }

    /**
     * Uses the chosen year in item1, or the current year when none is chosen, to size February.
     */
    private void leapYear(){
        int year_from_spinner = 0;

        if (item1 == null) {
            year_from_spinner = _year;
        }else{
            year_from_spinner = Integer.parseInt(item1);
        }

        // && binds tighter than ||, so this reads (divisible by 4 and not by 100) or divisible by
        // 400. A year divisible by 100 but not 400 gets 28 days; one divisible by 400 gets 29.
        if (year_from_spinner % 4 == 0 && year_from_spinner % 100 != 0|| year_from_spinner % 400 == 0) {
            days = new String[29];
        } else {
            days = new String[28];
        }

    }

    // 登録・更新の確認ダイアログを表示する
    private void setRegistAlert() {
        BaseActivity baseActivity = (BaseActivity)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);

        if(button1.getText().equals(_multipleLanguagesManager.getMessageResource("update"))){
            builder.setMessage(_multipleLanguagesManager.getMessageResource("update_message_alert"));
        }else{
            builder.setMessage(_multipleLanguagesManager.getMessageResource("regist_message_alert"));
        }
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // _isReference is already false after the first load, so this check ends in
                // UserInformationUpdate.
                userInformationChecked();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Fetches the stored profile, puts it into item1 to item5, and moves the spinners and radio
     * group to match.
     */
    private void referenceUserInformation(){

        final PointAPIClient pointAPIClient = new PointAPIClient(getActivity());
        // The flag is cleared before the request, so later checks save even if this load fails or
        // returns nothing.
        _isReference = false;

        new AsyncTask<String, Void, PointJsonBean>() {
            protected PointJsonBean doInBackground(String... urls) {

                return pointAPIClient.methodGet(urls[0]);
            }

            @Override
            protected void onPostExecute(PointJsonBean point) {

                // With no response, the form keeps its today defaults.
                if (point == null) {
                    return;
                }

                if(point.isSuccess()){

                    // A stored birth date is read as YYYYMMDD text: characters 0-3 are the year,
                    // 4-5 the month and 6-7 the day. The not-set marker or an empty value leaves
                    // item1 to item3 null.
                    if(point.getAttribute1().equals("未設定") || point.getAttribute1().equals("")){

                    }else{
                        item1 = point.getAttribute1().substring(0,4);
                        item2 = point.getAttribute1().substring(4,6);
                        item3 = point.getAttribute1().substring(6, 8);

                        if(spinner1 != null && spinner2 != null && spinner3 != null) {
                            // Years run newest first, so the year index is _year minus the stored
                            // year. Month "03" parses to 3 and selects index 2; the day works the
                            // same way.
                            spinner1.setSelection(_year - Integer.parseInt(item1));
                            spinner2.setSelection(Integer.parseInt(item2) - 1);
                            spinner3.setSelection(Integer.parseInt(item3) - 1);
                        }
                    }

                    if(point.getAttribute2().equals("")){

                    }else{
                        // The server sends "女性" or "男性"; anything else selects the unset button.
                        // check() fires the radio listener, which then replaces item4 with that
                        // button's localized label.
                        item4 = point.getAttribute2();
                        if (_radioGroup != null) {
                            if (item4.equals("女性")) {
                                _radioGroup.check(R.id.radiobutton1);
                            } else if (item4.equals("男性")) {
                                _radioGroup.check(R.id.radiobutton2);
                            } else {
                                _radioGroup.check(R.id.radiobutton3);
                            }
                        }
                    }

                    if(point.getAttribute3().equals("")){

                    }else{
                        item5 = point.getAttribute3();
                        // getResources() needs the fragment attached, and the response can arrive
                        // after it has left.
                        if (isAdded()) {
                            // The stored region is matched against the Japanese list. setSelection
                            // fires spinner4's listener, which writes the same spn4_ja entry back
                            // into item5.
                            final String[] frList = getResources().getStringArray(R.array.spn4_ja);
                            for (int i = 0; i < frList.length; i++) {
                                if (frList[i].equals(item5)) {
                                    if(spinner4 != null) {
                                        spinner4.setSelection(i);
                                    }
                                }
                            }
                        }
                    }

                    // A successful load means a profile exists, so the button switches to update.
                    button1.setText(_multipleLanguagesManager.getMessageResource("update"));
                    Log.e("==============success", point.getCode() + ":" + "成功" +":"  + item1 + "/" + item2 + "/" + item3 + ":"  + item4  + ":"  + item5);

                }else{
                    Log.e("==============", point.getCode() + ":" + "失敗" );
                }
            }
        }.execute(pointAPIClient.getUserInformationUpdateURL(_applicationStateManager.getPointUserId()));
    }

    /**
     * Sends item1 to item5 to the server as a PUT. On success, it also sends the same profile as a
     * questionnaire through PushSDKManager.
     */
    private void UserInformationUpdate(){

        final PointAPIClient apiClient = new PointAPIClient(getActivity());
        // The application context is taken here, on the main thread, so the success toast does not
        // need getActivity() later.
        final Context context = getActivity().getApplicationContext();

        new AsyncTask<String, Void, PointJsonBean>() {
            protected PointJsonBean doInBackground(String... urls) {

                // The body is built on the background thread from the fields as they are at that
                // moment.
                Map<String, String> postBody = new HashMap<String, String>();
                postBody.put("access_token", _applicationStateManager.getPointAccessToken());
                if (item1 != null && item2 != null && item3 != null) {
                    // Month and day are zero-padded to two digits: item2 "3" and item3 "7" append
                    // "03" and "07" after the four-digit year, matching the YYYYMMDD form read
                    // back in referenceUserInformation.
                    postBody.put("attribute1", item1 + String.format("%1$02d", Integer.parseInt(item2)) + String.format("%1$02d", Integer.parseInt(item3)));
                } else {
                    postBody.put("attribute1", "未設定");
                }

                if (item4 != null){
                    // Each known localized label for male or female is turned into the server
                    // value "男性" or "女性". Any other label, or none, becomes "未設定".
                    if (item4.equals("男性") || item4.equals("Male") || item4.equals("男") || item4.equals("남성") || item4.equals("Mâle")){
                        postBody.put("attribute2", "男性");
                    }else if (item4.equals("女性") || item4.equals("Female") || item4.equals("女") || item4.equals("여자") || item4.equals("Femelle")){
                        postBody.put("attribute2", "女性");
                    }else {
                        postBody.put("attribute2", "未設定");
                    }
                }else {
                    postBody.put("attribute2", "未設定");
                }

                if (item5 != null){
                    // Each localized "not set" entry is sent as "未設定"; any other region is sent as
                    // stored, in its spn4_ja form.
                    if (item5.equals("未設定") || item5.equals("Not set") || item5.equals("没有设置") || item5.equals("沒有設置") || item5.equals("설정되지 않음") || item5.equals("Pas encore défini")){
                        postBody.put("attribute3", "未設定");
                    }else{
                        postBody.put("attribute3", item5);
                    }
                }else {
                    postBody.put("attribute3", "未設定");
                }

                return apiClient.methodPut(urls[0],postBody);
            }

            @Override
            protected void onPostExecute(PointJsonBean point) {
                // A null result means no usable response, so the failure dialog is shown.
                if (point == null) {
                    setRegistError();
                    return;
                }

                if(point.isSuccess()){
                    Toast.makeText(context,
                            _multipleLanguagesManager.getMessageResource("user_regist_sccess"),
                            Toast.LENGTH_SHORT).show();
                        button1.setText(_multipleLanguagesManager.getMessageResource("update"));

                    // The questionnaire is an array of name/value objects for birthday, gender and
                    // prefectures. "-" marks an unset value.
                    JSONObject jsonObjectBirthday = new JSONObject();
                    JSONObject jsonObjectGender = new JSONObject();
                    JSONObject jsonObjectPrefecture = new JSONObject();
                    JSONArray jsonArray = new JSONArray();

                    try {
                        jsonObjectBirthday.put("name","birthday");
                        if (item1 != null && item2 != null && item3 != null) {
                            // The birthday here is written with slashes and zero-padded month and
                            // day, unlike the plain digits in the PUT body.
                            jsonObjectBirthday.put("value", item1 + "/" + String.format("%1$02d", Integer.parseInt(item2)) + "/" + String.format("%1$02d", Integer.parseInt(item3)));
                        } else {
                            jsonObjectBirthday.put("value","-");
                        }
                        jsonArray.put(jsonObjectBirthday);

                        jsonObjectGender.put("name","gender");
                        if (item4 != null) {
                            if (item4.equals("男性") || item4.equals("Male") || item4.equals("男") || item4.equals("남성") || item4.equals("Mâle")){
                                jsonObjectGender.put("value","male");
                            } else if (item4.equals("女性") || item4.equals("Female") || item4.equals("女") || item4.equals("여자") || item4.equals("Femelle")){
                                jsonObjectGender.put("value","female");
                            }else {
                                jsonObjectGender.put("value","-");
                            }
                        }else {
                            jsonObjectGender.put("value","-");
                        }
                        jsonArray.put(jsonObjectGender);

                        jsonObjectPrefecture.put("name","prefectures");
                        if (item5 != null) {
                            if (item5.equals("未設定") || item5.equals("Not set") || item5.equals("没有设置") || item5.equals("沒有設置") || item5.equals("설정되지 않음") || item5.equals("Pas encore défini")) {
                                jsonObjectPrefecture.put("value","-");
                            }else{
                                if (isAdded()) {
                                    // The region's index in spn4_ja picks the value at the same
                                    // index in push_list, so both arrays must stay aligned. If no
                                    // entry matches, the prefectures object carries only its name.
                                    final String[] frList = getResources().getStringArray(R.array.spn4_ja);
                                    for (int i = 0; i < frList.length; i++) {
                                        if (frList[i].equals(item5)) {
                                            if (spinner4 != null) {
                                                final String[] values = getResources().getStringArray(R.array.push_list);
                                                jsonObjectPrefecture.put("value", values[i]);
                                            }
                                        }
                                    }
                                }
                            }
                        }else {
                            jsonObjectPrefecture.put("value","-");
                        }
                        jsonArray.put(jsonObjectPrefecture);

                        Log.e("プロフィール", jsonArray.toString());

                        // The questionnaire result is only logged; neither outcome changes the
                        // screen.
                        PushSDKManager.saveQuestionnaire(jsonArray,
                                new Response.Listener<SdkResponseDto>() {
                                    @Override
                                    public void onResponse(SdkResponseDto response) {
                                        Log.d("pushカテゴリ配信", "通信成功");
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.d("pushカテゴリ配信", "通信失敗");
                                    }
                                });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    setRegistError();
                    Log.e("==============", point.getCode() + ":" + "失敗" );
                }
            }
        }.execute(apiClient.getUserInformationUpdateURL(_applicationStateManager.getPointUserId()));
    }


    // 登録失敗のダイアログを表示する
    private void setRegistError() {

        BaseActivity baseActivity = (BaseActivity)getActivity();
        if (baseActivity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
        builder.setMessage(_multipleLanguagesManager.getMessageResource("user_regist_failure"));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    //　1度aysncTaskで、登録しているかを確認
    private void userInformationChecked(){
        final ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(getActivity());
        final PointAPIClient client = new PointAPIClient(getActivity());
        final PointManager pointManager = PointManager.getInstance(getActivity());
        new AsyncTask<String, Void, PointJsonBean>() {
            protected PointJsonBean doInBackground(String... urls) {

                Map<String, String> postBody = new HashMap<String, String>();
                PointJsonBean infoCheck = new PointJsonBean();
                // A response code ending in "500" triggers user registration and a content clear
                // through PointManager, here on the background thread, before the second request.
                infoCheck = client.methodGet(client.getPointInformationReferenceURL(applicationStateManager.getPointUuid()), postBody);

                if(infoCheck != null && infoCheck.getCode().endsWith("500")) {
                    pointManager.userInformationRegistration();
                    pointManager.getContentClear();
                }

                // Repeats the same query. onPostExecute ignores the result and uses it only as the
                // signal that the check has finished.
                return client.methodGet(urls[0],postBody);
            }

            @Override
            protected void onPostExecute(PointJsonBean point) {

                // Neither follow-up is started once the fragment is detached.
                if (!isAdded()) {
                    return;
                }

                if(_isReference) {
                    referenceUserInformation();
                }else{
                    UserInformationUpdate();
                }
            }
        }.execute(client.getPointInformationReferenceURL(applicationStateManager.getPointUuid()));

    }

    View.OnClickListener button1onClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // The confirmation appears only when at least one profile value is set. If the user
            // changed nothing and nothing was loaded, a tap does nothing.
            if (item1 != null || item2 != null || item3 != null || item4 != null || item5 != null) {
                setRegistAlert();
            }

        }
    };


    /**
     * Year changes can move the date past today or change the length of February, so the day list
     * is rebuilt here.
     */
    AdapterView.OnItemSelectedListener spinner1OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Once a day is known, the chosen year is checked against today and the day is kept
            // within the rebuilt list. Before that, only the year is recorded and the day list is
            // resized.
            if(item3 != null){
                Spinner spinner = (Spinner) parent;
                item1 = (String)spinner.getSelectedItem();

                if(item2 == null){
                    item2 = String.valueOf(_month + 1);
                }
                if(item3 == null){
                    item3 = String.valueOf(_day);
                }
                // A date after today is reset to today, both on the spinners and in item1 to
                // item3.
                if (future(item1, item2, item3)){
                    spinner1.setSelection(0, false);
                    spinner2.setSelection(_month, false);
                    spinner3.setSelection(_day -1, false);
                    item1 = String.valueOf(_year);
                    item2 = String.valueOf(_month + 1);
                    item3 = String.valueOf(_day);
                }

                // Rebuilds the days for the current month and year, so February gets 28 or 29
                // entries.
                dateDecision();
                setSpinner(spinner3, days);

                // The previous day is kept if it still fits; otherwise it is clamped to the last
                // day. Example: "29" in February of a non-leap year gives 28 days, so item3
                // becomes "28" and index 27 is selected.
                if((Integer.parseInt(item3) -1) < days.length){
                    spinner3.setSelection(Integer.parseInt(item3)-1, false);
                }else{
                    spinner2.setSelection(Integer.parseInt(item2)-1, false);
                    item3 = String.valueOf(days.length);
                    spinner3.setSelection(Integer.parseInt(item3)-1, false);
                }

            }else{
                Spinner spinner = (Spinner) parent;
                item1 = (String)spinner.getSelectedItem();
                dateDecision();
                setSpinner(spinner3, days);
            }

        }

        public void onNothingSelected(AdapterView<?> parent) {
            // 何も選択されなかった時
        }
    };

    /**
     * Records the month, fills a missing year or day with today's, resets future dates, then
     * rebuilds and clamps the day list.
     */
    AdapterView.OnItemSelectedListener spinner2OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            Spinner spinner = (Spinner) parent;
            item2 = (String)spinner.getSelectedItem();

            if(item1 == null){
                item1 = String.valueOf(_year);
            }
            if(item3 == null){
                item3 = String.valueOf(_day);
            }

            // A month after today in the current year is reset to today's full date.
            if (future(item1, item2, item3)){
                item1 = String.valueOf(_year);
                item2 = String.valueOf(_month + 1);
                item3 = String.valueOf(_day);
                spinner1.setSelection(0, false);
                spinner3.setSelection(_day -1, false);
                spinner2.setSelection(_month, false);

            }

            dateDecision();
            setSpinner(spinner3, days);

            // item3 is set above, so the clamp always runs. Example: day "31" after choosing month
            // "4" gives 30 days, so the day becomes "30".
            if(item3 != null) {
                if ((Integer.parseInt(item3) - 1) < days.length) {
                    spinner3.setSelection(Integer.parseInt(item3) - 1, false);
                } else {
                    spinner2.setSelection(Integer.parseInt(item2) - 1, false);
                    item3 = String.valueOf(days.length);
                    spinner3.setSelection(Integer.parseInt(item3) - 1, false);
                }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // 選択されなかった時

        }
    };

    /**
     * Records the day and fills a missing year or month with today's. The day list is left alone,
     * since only the day changed.
     */
    AdapterView.OnItemSelectedListener spinner3OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Spinner spinner = (Spinner) parent;
                item3 = (String)spinner.getSelectedItem();
                if(item1 == null){
                    item1 = String.valueOf(_year);
                }
                if(item2 == null){
                    item2 = String.valueOf(_month + 1);
                }
                // A day after today in the current month is reset to today.
                if (future(item1, item2, item3)){
                    spinner1.setSelection(0, false);
                    spinner2.setSelection(_month, false);
                    spinner3.setSelection(_day -1, false);
                    item1 = String.valueOf(_year);
                    item2 = String.valueOf(_month + 1);
                    item3 = String.valueOf(_day);
                }

        }

        public void onNothingSelected(AdapterView<?> parent) {
            // 選択されなかった時

        }
    };

    /**
     * Stores the region from spn4_ja at the chosen position, whatever language spinner4 shows. The
     * saved value therefore does not depend on the display language.
     */
    AdapterView.OnItemSelectedListener spinner4OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            Spinner spinner = (Spinner) parent;
            item5 = getResources().getStringArray(R.array.spn4_ja)[position];

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // 選択されなかった時

        }
    };

}
