/*
 * Lets a member move their point account onto this device by typing a member ID and PIN,
 * confirming in a dialog, and sending a PUT request that rebinds the account. onCreateView builds
 * the styled form and stores its views in fields. The button listener blocks empty input,
 * setRestoreAlert confirms the request and refuses the ID/PIN pair already saved, and
 * userInformationRestore runs the request on an AsyncTask. On success the returned uuid, token and
 * points go into ApplicationStateManager, and push delivery attributes are sent either straight
 * from the response or through UserCheckAPI and pushProfileSent. The check-in list and then the
 * frame list are refetched in a chain, and the screen is replaced by IDPINCheckFragment; failures
 * end in one of the alert dialogs, chosen by the result code.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.event.SightseeingDao;
import com.ixvabex.android.reagepro.music.contents.framecamera.FrameCameraUtil;
import com.ixvabex.android.reagepro.music.contents.framecamera.FramecameraDao;
import com.ixvabex.android.reagepro.music.contents.userinfo.CityDeliveryCheckAPI;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.mk_group.mkportal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 会員情報復元画面。
 *
 */
public class UserInfoRestoreFragment extends CustomizableFragment {

    /**
     * 多言語マネージャー。
     */
    private MultipleLanguagesManager _multipleLanguagesManager;

    /**
     * 設定マネージャー。
     */
    private ConfigurationManager _configurationManager;

    /**
     * 本文テキストカラー。
     */
    private int _subtextColor;

    /**
     * 見出しテキストカラー。
     */
    private int _subtitleColor;

    /**
     * ID/PINコードのテキスト
     */
    private TextView _idPinInputText;

    /**
     * ID入力。
     */
    private EditText _idInput;

    /**
     * PINコード入力。
     */
    private EditText _pinInput;

    /**
     * 再登録ボタン
     */
    private Button _restoreButton;

    /**
     * 再登録ボタンが押された場合
     */
    View.OnClickListener restoreButtononClickListener = new View.OnClickListener() {
        // Runs on the UI thread. Only exactly empty text blocks the request, so input of spaces
        // alone counts as entered. When either field is empty the click does nothing and shows no
        // message.
        @Override
        public void onClick(View v) {

            // ID/PIN入力が空の場合は遷移しない
            if (_idInput.getText().toString().equals("") || _pinInput.getText().toString().equals("")) {

            // 入力がある場合は再登録アラーム表示
            } else {
                // The restore request is not sent here; it waits for the user to accept the
                // confirmation dialog.
                setRestoreAlert();
            }
        }
    };

    /**
     * Reads the colours and message strings once per view creation and keeps the views in fields
     * that the click listener, the dialogs and the restore task read later, so none of those can
     * run before this method. Body text falls back to black and heading text to white when the
     * configuration lacks the keys.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // 多言語マネージャー。
        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());

        // 設定マネージャー。
        _configurationManager = ConfigurationManager.getInstance(getActivity());

        // 本文テキストカラーを取得
        _subtextColor = _configurationManager.getColor(
                "default_contents_sub_text_color", Color.BLACK);

        // 見出しテキストカラーを取得
        _subtitleColor = _configurationManager.getColor(
                "default_contents_subtitle_text_color", Color.WHITE);

        final View view = inflater.inflate(R.layout.contents_point_user_info_restore, container,
                false);

        // ヘッダータイトルを設定する。
        CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(
                R.id.header);
        if (header != null) {
            // Requires the fragment to have been created with arguments, because getArguments()
            // returning null would throw here. The same arguments are copied to IDPINCheckFragment
            // after a successful restore.
            header.setTitleText(getArguments().getString("restorationUserInfo"));
        }

        /* チェックボタン - ここから */
        /* 画面を描画 */
        _idPinInputText = (TextView) view.findViewById(R.id.id_pin_input_text);
        _idPinInputText.setText(_multipleLanguagesManager.getMessageResource("input_text"));
        _idPinInputText.setTextColor(_subtextColor);
        
        _idInput = (EditText) view.findViewById(R.id.id_input);
        _idInput.setHint(_multipleLanguagesManager.getMessageResource("id_input"));
        // setRawInputType brings up a phone-style keypad but leaves the field's key listener
        // unchanged, so the field can still hold any characters. The PIN field below is set up the
        // same way.
        _idInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
        _pinInput = (EditText) view.findViewById(R.id.pin_input);
        _pinInput.setHint(_multipleLanguagesManager.getMessageResource("pin_input"));
        _pinInput.setRawInputType(InputType.TYPE_CLASS_PHONE);

        // 再登録ボタン
        _restoreButton = (Button) view.findViewById(R.id.restore_button);
        _restoreButton.setText(_multipleLanguagesManager.getMessageResource("restore_button"));
        _restoreButton.setTextColor(_subtitleColor);

        // The background is built in code so that its colour (cyan when the key is missing) and
        // its rounded corners come from configuration rather than the layout.
        int backgroundColor = _configurationManager.getColor(
                "default_title_subkey_color", Color.CYAN);
        GradientDrawable checkButtonBackground = new GradientDrawable();
        checkButtonBackground.mutate();
        checkButtonBackground.setShape(GradientDrawable.RECTANGLE);

        // The radius is given in dp and scaled by screen density, so a density of 2.0 gives 40
        // pixels and a density of 3.0 gives 60.
        float radius = 20.0f
                * getResources().getDisplayMetrics().density;
        checkButtonBackground.setCornerRadius(radius);

        checkButtonBackground.setColor(backgroundColor);

        // チェックボタンの背景色を設定
        _restoreButton.setBackgroundDrawable(checkButtonBackground);
        /* チェックボタン - ここまで */

        // 再登録ボタンへのリスナーを設定
        _restoreButton.setOnClickListener(restoreButtononClickListener);

        // 右スワイプ操作を感知する。
        view.setOnTouchListener(new OnSwipeTouchListener(
                ((BaseActivity) getActivity()).getApplicationContext(), true) {

            // A right swipe anywhere on the form goes back through the activity; left swipes have
            // no effect.
            @Override
            public void onSwipeRight() {
                ((BaseActivity) getActivity()).performSwipeRightPopBack();
            }

            @Override
            public void onSwipeLeft() {
            }

        });

        setTitleOverwrite(false);

        return view;
    }

    /**
     * レストアアラート処理。
     */
    private void setRestoreAlert() {
        // Reached only from the button listener, while the fragment is attached and showing.
        // Because the dialog is cancelable, back or a tap outside closes it without restoring.
        BaseActivity activity = (BaseActivity) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(_multipleLanguagesManager.getMessageResource("restore_message_alert"));
        builder.setCancelable(true);

        // はいボタン
        builder.setPositiveButton(android.R.string.yes,
                new AlertDialog.OnClickListener() {
                    // Compares the typed ID and PIN with the pair already saved for this device.
                    // The restore is refused with IdentityCheckErrorAlert only when both match, so
                    // changing either one is enough to proceed. The dialog is dismissed in both
                    // branches after the next step has started.
                    public void onClick(DialogInterface dialog, int which) {

                        // ログイン時と同じIDとPINコードを再登録しようとした場合はエラーアラートを出す。
                        ApplicationStateManager applicationState = ApplicationStateManager
                                .getInstance(getActivity());
                        if ((_idInput.getText().toString().equals(applicationState.getPointUserId()))
                                && (_pinInput.getText().toString().equals(applicationState.getPointPinCode()))) {
                            IdentityCheckErrorAlert();

                        // ログイン時とのIDまたはPINコードが一致しない場合は再登録処理
                        } else {
                            userInformationRestore();
                        }
                        dialog.dismiss();
                    }
                });

        // いいえボタン
        builder.setNegativeButton(android.R.string.no,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * レストア処理。
     */
    private void userInformationRestore() {
        // アプリステート
        ApplicationStateManager applicationState = ApplicationStateManager
                .getInstance(getActivity());

        // APIクライアント
        final PointAPIClient client = new PointAPIClient(getActivity());
        final PointManager pointManager = PointManager.getInstance(getActivity());

        // 設定マネージャー
        ConfigurationManager configurationManager = ConfigurationManager
                .getInstance(getActivity());
        // A final local copy lets the anonymous task read the configuration; inside this method it
        // hides the field of the same name.
        final ConfigurationManager _configurationManager = configurationManager;
        // The application context is captured for the later resource lookups and database work, so
        // those can still run if the fragment has left its activity by the time the response
        // arrives.
        final Context appContext = getActivity().getApplicationContext();

        // The task's single parameter is the terminal-change URL built from the typed ID in the
        // execute call at the end. doInBackground returns a PointJsonBean or null, and
        // onPostExecute, on the UI thread, turns it into saved state, follow-up requests,
        // navigation or an alert.
        new AsyncTask<String, Void, PointJsonBean>() {

            @Override
            protected PointJsonBean doInBackground(String... params) {
                PointJsonBean pointJsonBean = null;
                try {
                    // 日付チェック
                    if (!pointManager.isClientTimeCorrect()) {
                        pointJsonBean = new PointJsonBean();
                        pointJsonBean.setResult(false);
                        pointJsonBean.setCode("EA0000004");
                        return pointJsonBean;
                    }

                    // Only the PIN goes in the request body; the ID travels in the URL.
                    Map<String, String> values = new HashMap<String, String>();
                    values.put("pin_code", _pinInput.getText().toString());

                    // methodPut may return null, and that case reaches onPostExecute and shows the
                    // restore error.
                    pointJsonBean = client.methodPut(params[0], values);
                } catch (ConnectException e) {
                    // A ConnectException becomes a failed bean with code EA0000001, which
                    // onPostExecute shows as the restore alert and logs as a network error.
                    pointJsonBean = new PointJsonBean();
                    pointJsonBean.setResult(false);
                    pointJsonBean.setCode("EA0000001");
                }
                return pointJsonBean;
            }

            @Override
            protected void onPostExecute(PointJsonBean result) {
                // A null result gets the same alert as a rejected ID or PIN.
                if (result == null) {
                    RestoreErrorAlert();
                    Log.e("==============", "ユーザーID入力チェックエラー");
                    return;
                }

                // The typed ID and PIN, the new uuid, the token and the points are all saved
                // before the follow-up calls. getCheckinListInfomation reads the uuid back and
                // addParameter reads the user ID back from ApplicationStateManager, so this order
                // matters. The unsent counter is then reset to zero.
                if (result.isSuccess()) {
                    // ポイント情報の保存
                    applicationState
                            .savePointUserId(_idInput.getText().toString());
                    applicationState.savePointPinCode(_pinInput.getText()
                            .toString());
                    applicationState.savePointUuid(result.getUuid());
                    applicationState.savePointAccessToken(result
                            .getAccessToken());
                    applicationState.savePointPoint(result.getPoint());

                    applicationState.savePointUnsentCount(0L);
                    applicationState.savePointLastSentDateAllToday();

                    // 強制市民配信の設定がOFFの場合、ユーザ登録可
                    if (!_configurationManager.getBoolean(
                            "use_forced_citizen_delivery", false)) {

                        // When use_forced_citizen_delivery is off, which is the default if the key
                        // is missing, the push attributes are built straight from the restore
                        // response. They form an array of name/value objects for language,
                        // birthday, gender and prefectures, in that order, with "-" marking an
                        // unknown value. When the setting is on, the else branch calls
                        // UserCheckAPI instead.
                        JSONObject jsonParentLanguage = new JSONObject();
                        JSONObject jsonParentDay = new JSONObject();
                        JSONObject jsonParentGender = new JSONObject();
                        JSONObject jsonParentLocation = new JSONObject();

                        JSONArray jsonarray = new JSONArray();

                        Log.e("getAttribute1", result.getAttribute1());

                        try {
                            // 言語配信
                            jsonParentLanguage.put("name", "language");
                            jsonParentLanguage.put("value",
                                    _multipleLanguagesManager.getLanguagesSuffix()); // 言語

                            jsonarray.put(jsonParentLanguage);

                            // 誕生日配信
                            jsonParentDay.put("name", "birthday");

                            // A non-empty attribute1 needs at least eight characters and is split
                            // 4/2/2 with slashes, so "12345678" becomes "1234/56/78". A shorter
                            // non-empty value makes substring throw
                            // StringIndexOutOfBoundsException, which the JSONException handler
                            // does not catch. Null or "" gives "-".
                            if (result.getAttribute1() != null
                                    && !result.getAttribute1().equals("")) {

                                Log.e("getAttribute1", result.getAttribute1());

                                jsonParentDay.put(
                                        "value",
                                        result.getAttribute1().substring(0, 4)
                                                + "/"
                                                + result.getAttribute1()
                                                        .substring(4, 6)
                                                + "/"
                                                + result.getAttribute1()
                                                        .substring(6, 8));
                            } else {
                                jsonParentDay.put("value", "-");
                            }

                            jsonarray.put(jsonParentDay);

                            // 性別配信
                            jsonParentGender.put("name", "gender");

                            // The exact strings 男性 and 女性 map to male and female. Anything else,
                            // null included, gives "-", because equals is called on the constant.
                            if ("男性".equals(result.getAttribute2())) {
                                jsonParentGender.put("value", "male");
                            } else if ("女性".equals(result.getAttribute2())) {
                                jsonParentGender.put("value", "female");
                            } else {
                                jsonParentGender.put("value", "-");
                            }

                            jsonarray.put(jsonParentGender);

                            // 都道府県配信
                            jsonParentLocation.put("name", "prefectures");

                            // attribute3 is looked up in the spn4_ja string array, and the same
                            // index in push_list supplies the value, so the two arrays must stay
                            // index-aligned. Each entry that does not match rewrites "-" before
                            // the loop moves on, so when nothing matches the value stays "-". A
                            // match at index 0 also gives "-"; a match at index 3 gives
                            // push_list[3] and stops the loop. If spn4_ja is empty, the object
                            // gets no value key at all.
                            if (result.getAttribute3() == null) {
                                jsonParentLocation.put("value", "-");

                            } else {

                                String[] prefectures = appContext.getResources()
                                        .getStringArray(R.array.spn4_ja);

                                for (int i = 0; i < prefectures.length; i++) {

                                    Log.e("location", result.getAttribute3());

                                    if (!(prefectures[i]
                                            .equals(result.getAttribute3()))) {

                                        jsonParentLocation.put("value", "-");

                                    } else {

                                        String[] nameCode = appContext.getResources()
                                                .getStringArray(R.array.push_list);

                                        if (i == 0) {
                                            jsonParentLocation.put("value", "-");

                                        } else {
                                            jsonParentLocation.put("value",
                                                    nameCode[i]);
                                        }

                                        break;

                                    }
                                }
                            }

                            jsonarray.put(jsonParentLocation);

                            // 配信情報設定API
                            PushSDKManager
                                    .saveQuestionnaire(
                                            jsonarray,
                                            new Response.Listener<SdkResponseDto>() {
                                                // 通信成功
                                                @Override
                                                public void onResponse(
                                                        SdkResponseDto response) {
                                                    // Both callbacks only log, so neither success nor
                                                    // failure of the push changes what the restore does
                                                    // next, and a failed push is not retried.
                                                    Log.d("pushカテゴリ配信", "通信成功");
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                // 通信失敗
                                                @Override
                                                public void onErrorResponse(
                                                        VolleyError error) {
                                                    Log.d("pushカテゴリ配信",
                                                            "通信失敗");
                                                }
                                            });

                        } catch (JSONException e) {
                            // A JSONException skips only this push; the saved state, the follow-up
                            // fetch and the navigation below still go ahead.
                            e.printStackTrace();

                        }

                        // ユーザ登録の必須判定有りか否か判断
                    } else {
                        // ユーザ登録確認API
                        UserCheckAPI();

                    }

                    // ポイント引き継ぎ後、フレーム、チェックイン情報取得
                    getCheckinListInfomation(appContext);

                    // ID/PIN確認画面を取得してタブに表示。
                    BaseActivity activity = (BaseActivity) getActivity();
                    // The check-in fetch above has already started with the application context.
                    // If the fragment is detached by now, the saving and fetching still finish,
                    // but no navigation happens.
                    if (activity == null) {
                        return;
                    }
                    // The next screen gets a new Bundle holding a copy of this fragment's
                    // arguments, so it sees the same keys, such as the header title.
                    IDPINCheckFragment fragment = new IDPINCheckFragment();

                    Bundle bundle = new Bundle();
                    bundle.putAll(getArguments());
                    fragment.setArguments(bundle);

                    activity.setExitOnBack(false);

                    getFragmentManager().popBackStack();

                    // タブにコンテンツを表示。
                    activity.setContent(fragment,
                            BaseActivity.DEFAULT_COMPONENTS);

                    Log.e("==============success", result.getUuid() + ":"
                            + result.getPoint() + ":" + result.getAttribute1() + ":" + result.getAttribute2() + ":" + result.getAttribute3() + ":" + result.getAttribute4());

                } else {
                    // Only the two codes made locally are singled out: EA0000001 from the
                    // ConnectException path and EA0000004 from the clock check. Any code from the
                    // server falls into the generic restore alert, and the code is written to the
                    // log.
                    if ("EA0000001".equals(result.getCode())) {
                        RestoreErrorAlert();
                        Log.e("=================", "ネットワークエラー");
                    } else if ("EA0000004".equals(result
                            .getCode())) {
                        DateCheckErrorAlert();
                        Log.e("=================", "日付チェックエラー");
                    } else {
                        RestoreErrorAlert();
                        Log.e("==============", result.getCode() + "入力チェックエラー");
                    }
                }
            }
        }.execute(client.getUserTerminalChangeURL(_idInput.getText().toString()));
    }

    /**
     * 復元に失敗した際のアラート。
     */
    private void RestoreErrorAlert() {

        // BaseActivity取得
        BaseActivity activity = (BaseActivity) getActivity();
        // Returns without a dialog once the fragment is no longer attached, because
        // AlertDialog.Builder needs a live activity context. The async callbacks that call this
        // can arrive after detach.
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(_multipleLanguagesManager
                .getMessageResource("restore_error"));
        builder.setCancelable(true);
        // OKボタン
        builder.setPositiveButton(
                _multipleLanguagesManager.getMessageResource("terms_diaog_ok"),
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * 日付チェックエラー時のアラーム表示
     */
    private void DateCheckErrorAlert() {

        // BaseActivity取得
        BaseActivity activity = (BaseActivity) getActivity();
        // Returns early for the same reason as RestoreErrorAlert when the fragment has been
        // detached.
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(_multipleLanguagesManager
                .getMessageResource("date_check_error"));
        builder.setCancelable(true);
        // OKボタン
        builder.setPositiveButton(
                _multipleLanguagesManager.getMessageResource("terms_diaog_ok"),
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * 機種変更端末チェックエラー時のアラーム表示
     */
    private void IdentityCheckErrorAlert() {

        // BaseActivity取得
        BaseActivity activity = (BaseActivity) getActivity();

        // Reached only from the yes handler of the confirmation dialog, while the activity is
        // showing.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(_multipleLanguagesManager
                .getMessageResource("identity_check_error"));
        builder.setCancelable(true);
        // OKボタン
        builder.setPositiveButton(
                _multipleLanguagesManager.getMessageResource("terms_diaog_ok"),
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    // ユーザ登録確認API
    private void UserCheckAPI() {
        ConfigurationManager mConfig = ConfigurationManager
                .getInstance(getActivity());
        // The verification URL comes from configuration and defaults to "". addParameter then
        // appends the user and product IDs, so an empty base becomes a bare query string starting
        // with "?user_id=".
        String verUrl = mConfig.getString("verification_api_url", "");
        verUrl = addParameter(verUrl);

        // アプリステート
        final ApplicationStateManager applicationState = ApplicationStateManager
                .getInstance(getActivity());

        // Runs on AsyncTask.THREAD_POOL_EXECUTOR rather than the serial queue that plain execute()
        // uses, so it does not wait behind the check-in and frame tasks.
        new CityDeliveryCheckAPI(new CityDeliveryCheckAPI.AsyncCallback() {
            @Override
            public void preExecute() {
                // タスクの実行前処理
            }

            // The user counts as registered only when result is "true" and code is "0". In that
            // case the flag is saved and pushProfileSent forwards the address and age. A missing
            // key makes getString throw a JSONException, which is logged and otherwise ignored. A
            // null result is only logged.
            @Override
            public void postExecute(JSONObject result) {
                // タスクの実行後処理
                if (result == null) {
                    Log.e("result", "null");
                } else {
                    try {
                        String resuStr = result.getString("result");
                        if (resuStr.equals("true") && result.getString("code").equals("0")) {
                            Log.e("Success", "code");
                            applicationState.saveUserRegist(true);
                            pushProfileSent(result);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void progressUpdate(int progress) {
                // 進捗状況更新
            }

            @Override
            public void cancel() {
                // キャンセル時の処理
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, verUrl);
    }

    /**
     * The product ID is the last "/" segment of default_point_api_url. Because split with limit 0
     * drops trailing empty strings, "a/b/p1" and "a/b/p1/" both give "p1". The parameters start
     * with "?" unless the URL already contains one, so "x?k=v" becomes
     * "x?k=v&user_id=U&product_id=P". If default_point_api_url is missing, productId stays "" and
     * product_id is sent empty.
     */
    private String addParameter(String verUrl) {
        ApplicationStateManager appState = ApplicationStateManager
                .getInstance(getActivity());

        String productId = "";
        String pointuserId = "";
        String resultUrl = "";

        // ポイントAPIURLを分割
        if (_configurationManager.getString("default_point_api_url", null) != null) {
            String[] splitUrl = _configurationManager.getString(
                    "default_point_api_url", null).split("/", 0);
            productId = splitUrl[splitUrl.length - 1];
        }

        // ユーザID
        pointuserId = appState.getPointUserId();

        // URLの組み合わせ
        if (productId != null && pointuserId != null) {
            // &が入るか否か判定
            if (verUrl.indexOf("?") == -1) {
                resultUrl = "?user_id=" + pointuserId + "&product_id="
                        + productId;
            } else {
                resultUrl = "&user_id=" + pointuserId + "&product_id="
                        + productId;
            }
            verUrl = verUrl + resultUrl;
        }
        return verUrl;
    }

    /**
     * プロフィール用パラメータセット
     *
     * @param jsonResponse
     */
    private void pushProfileSent(JSONObject jsonResponse) {

        // Builds the language, address and age entries in that order, using "-" for empty values,
        // and sends them through the same push questionnaire call as the restore path.
        JSONObject jsonParentLanguage = new JSONObject();
        JSONObject jsonParentLocation = new JSONObject();
        JSONObject jsonParentAge = new JSONObject();

        JSONArray jsonarray = new JSONArray();

        try {
            // 言語配信
            jsonParentLanguage.put("name", "language");
            jsonParentLanguage.put("value",
                    _multipleLanguagesManager.getLanguagesSuffix()); // 言語

            jsonarray.put(jsonParentLanguage);

            // 住所配信
            jsonParentLocation.put("name", "address");

            // optString returns "" rather than null for a missing key. A missing address therefore
            // passes the first test, and getString then throws a JSONException, which ends the
            // whole push in the catch below. A present but empty value is sent as "-". Age is
            // handled the same way.
            if (jsonResponse.optString("address") == null
                    || TextUtils.isEmpty(jsonResponse.getString("address"))) {
                jsonParentLocation.put("value", "-");

            } else {
                jsonParentLocation.put("value", jsonResponse.getString("address"));
            }

            jsonarray.put(jsonParentLocation);

            // 年齢配信
            jsonParentAge.put("name", "age");

            if (jsonResponse.optString("age") == null
                    || TextUtils.isEmpty(jsonResponse.getString("age"))) {
                jsonParentAge.put("value", "-");

            } else {
                jsonParentAge.put("value", jsonResponse.getString("age"));
            }

            jsonarray.put(jsonParentAge);

            Log.e("プロフィール_アップデート", jsonarray.toString());

            // 配信情報設定API
            PushSDKManager.saveQuestionnaire(jsonarray,
                    new Response.Listener<SdkResponseDto>() {
                        // 通信成功
                        @Override
                        public void onResponse(SdkResponseDto response) {
                            Log.d("pushカテゴリ配信", "通信成功");

                            // アプリステート
                            ApplicationStateManager applicationState = ApplicationStateManager
                                    .getInstance(getActivity());
                            // 現在日取得
                            Time nowDate = new Time("Asia/Tokyo");
                            nowDate.setToNow();

                            // The stored int joins year, one-based month (Time.month counts from
                            // zero, hence the +1) and day with no zero padding. So month 3 and day
                            // 5 add the digits 35, while month 11 and day 5 add 115; the value has
                            // no fixed width.
                            applicationState.sendProfileLastSentDay(Integer
                                    .parseInt(String.valueOf(nowDate.year)
                                            + String.valueOf(nowDate.month + 1)
                                            + String.valueOf(nowDate.monthDay)));
                        }
                    }, new Response.ErrorListener() {
                        // 通信失敗
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("pushカテゴリ配信", "通信失敗--" + error);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * チェックイン一覧情報の取得。
     *
     * @param context
     */
    private void getCheckinListInfomation(final Context context) {

        ApplicationStateManager applicationState = ApplicationStateManager
                .getInstance(context);

        // APIクライアント
        final PointAPIClient client = new PointAPIClient(context);
        // Uses the uuid that the restore success path saved just before this call.
        final String url = client.getCheckinInformationCommonURL(applicationState.getPointUuid());

        new AsyncTask<String, Void, PointJsonBean>() {

            @Override
            protected PointJsonBean doInBackground(String... params) {

                Map<String, String> values = new HashMap<String, String>();
                // params[0] is the URL passed to execute below; the request is sent with an empty
                // values map.
                PointJsonBean pointJsonBean = client.methodGet(params[0], values);
                return pointJsonBean;
            }

            @Override
            protected void onPostExecute(PointJsonBean result) {

                // Only a null result shows an alert. An unsuccessful result is dropped silently,
                // and the frame fetch is then skipped.
                if (result == null) {
                    RestoreErrorAlert();
                    return;
                }
                if (result.isSuccess()) {

                    try {
                        SightseeingDao dao = SightseeingDao.getInstance(context);
                        // The local sightseeing table is emptied and refilled from the server
                        // list. Each guid is prefixed with "10000/", so "abc" is stored as
                        // "10000/abc". Any exception is caught and logged only.
                        dao.deleteAll();
                        for (PointCheckinBean bean : result.getPointCheckins()) {
                            int organizationId = 10000;
                            bean.setGuid(String.valueOf(organizationId) + "/"
                                    + bean.getGuid());
                            dao.registration(dao.createContentValueCheckinApi(
                                    bean));
                        }
                        // Marks check-ins as present and only then fetches frames, so frames load
                        // only after a successful check-in refresh.
                        dao.checkintypeIsExist(true);

                        getFrameListInfomation(context);

                    } catch (Exception e) {
                        Log.e("", "+e");
                    }
                }
            }
        }.execute(url);
    }

    /**
     * フレーム一覧情報の取得。
     *
     * @param context
     */
    private void getFrameListInfomation(final Context context) {

        ApplicationStateManager applicationState = ApplicationStateManager
                .getInstance(context);

        // APIクライアント
        final PointAPIClient client = new PointAPIClient(
                context);
        final String url = client.getFrameInformationCommonURL(
                applicationState.getPointUuid());

        // A local class that keeps the context, URL and client in fields. doInBackground ignores
        // params and uses _url, which is why execute() is called with no arguments.
        class GetFrameListInfomationTask extends AsyncTask<String, Void, PointJsonBean> {

            Context _context;
            String _url;
            PointAPIClient _client;

            GetFrameListInfomationTask(Context context, String url, PointAPIClient client) {
                _context = context;
                _url = url;
                _client = client;
            }

            @Override
            protected PointJsonBean doInBackground(String... params) {

                Map<String, String> values = new HashMap<String, String>();
                PointJsonBean pointJsonBean = _client.methodGet(_url, values);
                return pointJsonBean;
            }

            @Override
            protected void onPostExecute(PointJsonBean result) {

                // As with the check-in task, only a null result shows an alert; an unsuccessful
                // one is ignored.
                if (result == null) {
                    RestoreErrorAlert();
                    return;
                }
                if (result.isSuccess()) {

                    try {
                        FramecameraDao frameDao = FramecameraDao.getInstance(_context);
                        // Clears the frame_acouired table, inserts every returned frame into it,
                        // and only after all inserts sets the frame list flag. Any exception is
                        // logged only.
                        frameDao.delete("frame_acouired");
                        for (PointFramesBean bean : result.getPointFrames()) {
                            frameDao.registration("frame_acouired", frameDao.createContentValueAcquiredField(bean));
                        }

                        FrameCameraUtil.setFrameListInfo(_context, true);

                    } catch (Exception e) {
                        Log.e("", "+e");
                    }
                }
            }
        }

        // Started from the check-in task's onPostExecute, on the UI thread, as AsyncTask requires.
        new GetFrameListInfomationTask(context, url, client).execute();
    }
}
