/*
 * Shows a camera scanner that reads QR codes and returns a qualifying URL to the calling activity.
 * Each decoded text first loses any pointInfo=1 query parameter. An https URL on avex.jp or a
 * subdomain, other than one exact download URL, is then returned and the screen finishes; that
 * exact URL is skipped and scanning continues; anything else pauses the camera behind an error
 * dialog. From API 21 up, each resume checks camera and storage permissions unless mIsOpeanDialog
 * says a dialog this class opened is pending. A persisted first-time flag chooses between the
 * system prompt and a dialog leading to app settings.
 */
package com.ixvabex.android.reagepro.music;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.PermissionChecker;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.header.WebHeaderFragment;
import com.ixvabex.android.reagepro.music.permission.RequestPermissionListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.mk_group.mkportal.R;

import org.json.JSONObject;

/**
 * QRコード読み取り画面
 **/
public class QrCodeReadInViewActivity extends FragmentActivity {
    /**
     * Kept so that the decode callback, where this refers to the callback object, can use the
     * activity as the dialog context.
     */
    private Activity mActivity;
    // バーコードした場合に、返す結果用
    private String barcode_url;
    // メッセージ多言語対応
    private MultipleLanguagesManager multipleLanguagesManager;
    // フラグメント
    private WebHeaderFragment mHeaderFragment;
    // カメラを開放するためのviewオブジェクト
    private DecoratedBarcodeView mDecoratedBarcodeView;

    private BarcodeView mBarcodeView;

    private TextView mStatusView;
    private ViewfinderView mViewfinderView;

    /**
     * Its measured width sets the height of mLinearLayout in onWindowFocusChanged.
     */
    private ImageView mView;

    private LinearLayout mLinearLayout;

    private RequestPermissionListener mRequestPermissionListener;
    /**
     * Only this code is sent to the system with a permission request; 201, 202 and 205 stay
     * internal and are only mapped to permission names in requestPermission.
     */
    public static final int REQUEST_CODE_GRANT_PERMISSION = 200;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 201;
    public static final int REQUEST_CODE_READ_EXTERNAL_STRAGE_PERMISSION = 202;
    public static final int REQUEST_CODE_CAMERA_PERMISSION = 205;
    // パーミッション要求または設定ボタンで出したDialogの表示フラグ
    public boolean mIsOpeanDialog = false;
    /**
     * Mode passed through checkCameraSetting to its listener and to notConfirmCaseRequest, which
     * act only on this value.
     */
    public static final int CHECK_CAMERA_MODE_QR_CAMERA = 101;

    // テキスト
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contents_qr_code);

        // ヘッダー設定
        mActivity = this;
        FragmentManager fm = getSupportFragmentManager();
        ConfigurationManager _mConfigManager = ConfigurationManager.getInstance(getApplicationContext());
        FragmentTransaction transaction = fm.beginTransaction();
        JSONObject header = _mConfigManager.getJSONObject("header");
        mHeaderFragment = (WebHeaderFragment) fm.findFragmentById(R.id.header);
        // A new header fragment is always built from the "header" configuration and replaces
        // whatever R.id.header holds.
        mHeaderFragment = new WebHeaderFragment();
        mHeaderFragment.setArguments(JSONConverter.toBundle(header));
        transaction.replace(R.id.header, mHeaderFragment);
        transaction.commit();
        // メッセージ多言語対応
        multipleLanguagesManager = MultipleLanguagesManager.getInstance(this);
        // カメラ起動
        mDecoratedBarcodeView = (DecoratedBarcodeView) findViewById(R.id.barcodeView);
        // バーコードを読み取っているときは連続で読み取る
        mDecoratedBarcodeView.decodeContinuous(new BarcodeCallback() {
            // バーコードが読み取れたら実行される
            @Override
            public void barcodeResult(BarcodeResult result) {
                // QRコード以外は除く
                if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
                    // The raw text is stored in the field and may be rewritten below before it is
                    // returned.
                    barcode_url = result.getText();
                    // point付与
                    boolean pointInfo = hasPointUrl(barcode_url);
                    // pointInfo records whether the flag was present before stripping; it is
                    // returned as its own extra because the URL sent back no longer contains it.
                    if (pointInfo) {
                        // 不要な部分は削除
                        barcode_url = pointInfodelete(barcode_url);
                    }
                    if (hasAvexurl(barcode_url)) {
                        if (!hasKyotourl(barcode_url)) {
                            // Pausing before finishing stops continuous decoding from firing this
                            // callback again while the activity closes.
                            mDecoratedBarcodeView.pause();
                            // QRのURLを移動先画面へ送る
                            Intent intent = new Intent();
                            intent.putExtra("barcode_url", barcode_url);
                            intent.putExtra("pointInfo", pointInfo);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // 対象外のURLの場合は読み取りを続ける
                            mDecoratedBarcodeView.resume();
                        }
                    } else {
                        // 正しいURLではない場合
                        mDecoratedBarcodeView.pause();
                        // The camera stays paused while the dialog is up, so repeated scans cannot
                        // stack more dialogs; both the OK button and a cancel resume it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(multipleLanguagesManager.getMessageResource("qrcamera_error_dialog_title"));
                        builder.setMessage(multipleLanguagesManager.getMessageResource("qrcamera_error_dialog_message"));
                        builder.setPositiveButton(multipleLanguagesManager.getMessageResource("terms_diaog_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mDecoratedBarcodeView.resume();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                mDecoratedBarcodeView.resume();
                            }
                        });
                        builder.show();
                    }
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });

        // AutoFocus可に設定
        mDecoratedBarcodeView.getBarcodeView().getCameraSettings().setAutoFocusEnabled(true);
        // 読み取る枠のサイズを画面サイズに設定する
        mBarcodeView = mDecoratedBarcodeView.getBarcodeView();
        // getDisplaySize gives width in x and height in y, and Size takes width then height, so
        // the framing rectangle covers the whole reported display, e.g. 1080 by 1920.
        Point point = getDisplaySize(this);
        int barcodeH = point.x;
        int barcodeW = point.x * 3 / 4;
        mBarcodeView.setFramingRectSize(new Size(barcodeH, point.y));

        // 読み取り枠の白外枠が表示されるため、非表示にする
        mViewfinderView = mDecoratedBarcodeView.getViewFinder();
        // Through reflection, SCANNER_ALPHA is set to a one-element array holding 0; a missing
        // field only prints a stack trace and an access failure is ignored, so setup goes on
        // either way.
        try {
            Field s = mViewfinderView.getClass().getDeclaredField("SCANNER_ALPHA");
            s.setAccessible(true);
            s.set(mViewfinderView, new int[1]);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
        }
        // The view finder is hidden outright as well, whether or not the reflection above
        // succeeded.
        mViewfinderView.setVisibility(View.GONE);

        // 描画Viewの四角形Viewする
        mView = (ImageView) findViewById(R.id.frame_view);
        // ステータス表示View取得
        mStatusView = mDecoratedBarcodeView.getStatusView();

        // camera_frameのマージンを調整
        mLinearLayout = (LinearLayout) findViewById(R.id.horizon_frame);

        // テキストを貼り付け
        mTextView = (TextView) findViewById(R.id.zxing_status_view);
        mTextView.setText(multipleLanguagesManager.getMessageResource("qrcamera_message"));
    }

    /**
     * サイズを返す
     *
     * @param activity
     * @return
     */
    public static Point getDisplaySize(Activity activity) {
        // Display.getSize reports the size available to the app, which can leave out system
        // decorations such as the navigation bar.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, after layout, so mView has a measured width; copying it into
        // the row's height makes that row as tall as the frame is wide.
        if (hasFocus) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mLinearLayout.getLayoutParams();
            layoutParams.height = mView.getWidth();
            mLinearLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // ヘッダータイトル設定
        mHeaderFragment.setTitleText(multipleLanguagesManager.getMessageResource("qrcamera_header_title"));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A restart follows a stop, as when the user comes back from the settings screen, so the
        // flag is cleared and the next onResume checks again; an interruption that only pauses the
        // activity skips this and leaves the flag set.
        mIsOpeanDialog = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag prevents a loop where closing a dialog this class opened resumes the activity
        // and triggers the same request again.
        if (Build.VERSION.SDK_INT >= 21 && !mIsOpeanDialog) {
            checkCameraSetting(CHECK_CAMERA_MODE_QR_CAMERA);
        }
        // The camera resumes on every resume, whether or not the permission check above ran.
        mDecoratedBarcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the screen is not in the foreground; onResume restarts it.
        mDecoratedBarcodeView.pause();
    }

    /**
     * 受け取ったURLにpointInfoがあるかどうかを判断する。
     * ※）qrcodeで読み取ったURLがpointInfo付きのQRコードか判断するよう
     *
     * @param url
     * @return
     */
    private boolean hasPointUrl(String url) {
        // An opaque URI such as mailto:x is not hierarchical and returns false before the query
        // lookup.
        Uri uri = Uri.parse(url);
        if (!uri.isHierarchical()) {
            return false;
        }
        String pointInfo = uri.getQueryParameter("pointInfo");
        // Only the exact value "1" counts; pointInfo=0 or pointInfo=true give false.
        if (pointInfo != null && pointInfo.equals("1")) {
            // ポイント付与
            return true;
        } else {
            return false;
        }
    }

    /**
     * pointInfo部分を削除するメソッド
     *
     * @param url
     * @return
     */
    private String pointInfodelete(String url) {
        String limitesStr = "";
        limitesStr = url;
        // デリミタが最後にあるかどうかを判定し、ある場合は、Pointよりも１つ前のデリミタを削除する。
        if (url.endsWith("?pointInfo=1")) {
            // The ? is escaped because removeString treats its second argument as a regular
            // expression, and every match is removed, not only the first.
            limitesStr = removeString(url, "\\?pointInfo=1");
        } else if (url.endsWith("&pointInfo=1")) {
            limitesStr = removeString(url, "&pointInfo=1");
        } else {
            limitesStr = removeString(url, "pointInfo=1&");
        }
        return limitesStr;
    }

    private String removeString(String url, String regex) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);
        String ret = m.replaceAll("");
        return ret;
    }

    /**
     * 受け取ったURLにAvexのURLが含まれているかどうかを判定する。
     *
     * @param url
     * @return
     */
    private boolean hasAvexurl(String url) {
        boolean hasFlg = false;
        Uri uri = Uri.parse(url);
        // The scheme must be exactly https; the host test accepts avex.jp itself or any host
        // ending in .avex.jp, so avex.jp.example.com is rejected.
        if ("https".equals(uri.getScheme()) && url != null && !url.equals("")) {
            String host = uri.getHost();
            hasFlg = host != null && (host.equals("avex.jp") || host.endsWith(".avex.jp"));
        } else {
            return hasFlg;
        }
        return hasFlg;
    }

    /**
     * 受け取ったURLにKyotoのURLが含まれているかどうかを判定する。
     *
     * @param url
     * @return
     */
    private boolean hasKyotourl(String url) {
        boolean hasFlg = true;
        Uri uri = Uri.parse(url);
        if ("https".equals(uri.getScheme()) && url != null && !url.equals("")) {
            // Only this exact string counts; a trailing query or a missing final slash makes it a
            // different URL, which is then returned as a normal result.
            hasFlg = url.equals("https://kyoto-city.avex.jp/dl/");
        } else {
            // Non-https input gives false; the one call site reaches this only after hasAvexurl
            // has already required https.
            return false;
        }
        return hasFlg;
    }

    /**
     * 引数に応じて、カメラ許可確認パーミッションを行う。
     *
     * @param mode 呼び出しモード
     */
    private void checkCameraSetting(final int mode) {
        // 必要なパーミッションチェック
        final ArrayList requestCodeList = checkCameraPermission();
        // Nothing happens when every permission is granted; otherwise the listener is installed
        // before the request so that notConfirmCaseRequest can report back to it.
        if (!requestCodeList.isEmpty()) {
            setRequestPermissionListener(new RequestPermissionListener() {
                @Override
                public void onResult(ArrayList deniedPermissionList, ArrayList rationalePermissionList, ArrayList permissionList) {
                    switch (mode) {
                        case CHECK_CAMERA_MODE_QR_CAMERA:
                            // A non-empty third list means the prompt is not shown directly any
                            // more, so the user is sent toward app settings; notConfirmCaseRequest
                            // fills only this list.
                            if (permissionList != null && permissionList.size() > 0) {
                                changePermissionDialog(getApplicationContext());
                            } else if (rationalePermissionList != null && rationalePermissionList.size() > 0) {
                                requestPermission(requestCodeList, 0, mode);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // A duration of 0 still posts the request through a Handler, so it runs after the
            // current callback returns.
            requestPermission(requestCodeList, 0, mode);
        }
    }

    private void setRequestPermissionListener(RequestPermissionListener listener) {
        mRequestPermissionListener = listener;
    }

    /**
     * 必要なパーミッションチェックを行う
     *
     * @return 設定するパーミッションコードリスト
     */
    private ArrayList checkCameraPermission() {
        // All three are checked on each pass; each missing one adds its internal code, e.g. only
        // storage missing gives [201, 202].
        int permissionCheckCamera = PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        int permissionCheckWriteExternalStorage = PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckReadExternalStorage = PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

        // リクエストコードリスト作成
        ArrayList requestCodeList = new ArrayList();
        if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
            requestCodeList.add(REQUEST_CODE_CAMERA_PERMISSION);
        }
        if (permissionCheckWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            requestCodeList.add(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION);
        }
        if (permissionCheckReadExternalStorage != PackageManager.PERMISSION_GRANTED) {
            requestCodeList.add(REQUEST_CODE_READ_EXTERNAL_STRAGE_PERMISSION);
        }
        return requestCodeList;
    }

    /**
     * パーミッションが不可の場合のダイアログ表示
     *
     * @param context コンテキスト
     */
    private void changePermissionDialog(Context context) {
        // Set before showing so that the resume after the dialog or the settings screen does not
        // ask again; onRestart clears it.
        mIsOpeanDialog = true;
        // app_name設定
        MultipleLanguagesManager multipleLanguagesManager = MultipleLanguagesManager.getInstance(context);
        String app_name = getResources().getString(R.string.app_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(String.format(multipleLanguagesManager.getMessageResource("permission_confirm_dialog_title")));
        // Back and outside touches cannot dismiss it; Settings opens the app details page and OK
        // only closes the dialog.
        builder.setMessage(String.format(multipleLanguagesManager.getMessageResource("permission_confirm_dialog_message")))
                .setCancelable(false)
                .setPositiveButton(String.format(multipleLanguagesManager.getMessageResource("setting")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSettings();
                    }
                })
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * shouldShowRequestPermissionRationale is true after an earlier denial without "don't ask
     * again", so the names split into those to ask again now and the rest.
     */
    private void requestPermission(ArrayList<Integer> requestCodeList, long duration, int mode) {
        ArrayList requestPermissionList = new ArrayList();
        ArrayList rationalePermissionList = new ArrayList<>();
        ArrayList permissionList = new ArrayList();

        for (int requestCode : requestCodeList) {
            switch (requestCode) {
                case REQUEST_CODE_READ_EXTERNAL_STRAGE_PERMISSION:
                    requestPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION:
                    requestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case REQUEST_CODE_CAMERA_PERMISSION:
                    requestPermissionList.add(Manifest.permission.CAMERA);
                    break;
            }
        }
        for (Object aRequestPermissionList : requestPermissionList) {
            String permission = (String) aRequestPermissionList;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                rationalePermissionList.add(permission);
            } else {
                permissionList.add(permission);
            }
        }
        // Rationale permissions go first, and only they are requested in this pass; e.g. CAMERA
        // denied once with storage never asked requests only CAMERA.
        if (!rationalePermissionList.isEmpty()) {
            // 根拠の説明が必要なpermission
            requestPermissions(this, rationalePermissionList, duration);
        } else {
            if (permissionList.size() > 0) {
                // まだ権限を問う必要があるpermission
                notConfirmCaseRequest(this, permissionList, duration, mode);
            }
        }
    }

    /**
     * 初めて権限を問う処理
     *
     * @param activity
     * @param permissions
     * @param duration
     * @param mode
     */
    private void notConfirmCaseRequest(Activity activity, ArrayList permissions, long duration, int mode) {
        // QRカメラモードの場合
        if (mode == CHECK_CAMERA_MODE_QR_CAMERA) {
            // The rationale check is false both before any prompt and after a permanent denial, so
            // this persisted flag tells them apart: the first time shows the system prompt, later
            // times go to the listener and the settings dialog.
            if (ApplicationStateManager.getInstance(getApplicationContext()).isCameraFirstPermission()) {
                ApplicationStateManager.getInstance(getApplicationContext()).saveCameraFirstPermission(false);
                // 初回ダイアログを出す
                requestPermissions(activity, permissions, duration);
            } else {
                // パーミッションリストを返す
                mRequestPermissionListener.onResult(null, null, permissions);
            }
        }
    }

    private void requestPermissions(final Activity activity, final ArrayList<String> permissions, final long duration) {
        final String[] array = permissions.toArray(new String[permissions.size()]);
        // Set before posting so that a resume while the system prompt is up skips the check.
        mIsOpeanDialog = true;

        // The Handler uses the calling thread's looper and runs after duration milliseconds; the
        // system reports the answer under request code 200.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(activity, array, REQUEST_CODE_GRANT_PERMISSION);
            }
        }, duration);
    }

    /**
     * アプリ設定画面へ遷移する
     */
    private void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI with this app's name opens its own details page, where permissions can be
        // granted.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
}
