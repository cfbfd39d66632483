/*
 * Shows a live camera preview with a square frame image laid over it, captures a photo, draws the
 * frame onto a square crop of that photo, and lets the user save or share the result. onCreateView
 * wires the surface, the gestures and the buttons. createCamera opens the camera, and startPreview
 * picks matching preview and picture sizes, the orientation and the flash mode. The shoot button
 * hands the JPEG bytes to a single-thread executor, which builds the composite, writes it to a
 * temporary PNG and switches the UI into preview mode. Saving copies that temporary file into the
 * public DCIM folder under a time-based name, and sharing also copies the saved file into the
 * cache directory before calling FrameCameraUtil.shareSNS. The camera is released in onPause and
 * when the surface is destroyed, so createCamera must reopen it before a capture can work again.
 */
package com.ixvabex.android.reagepro.music.contents.framecamera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.mk_group.mkportal.R;

/**
 * <p>ぱしゃcam</p>
 * フレームカメラ画面表示
 */

public class FrameCameraPreviewFragment extends CustomizableFragment {

    private static final String TAG = "FrameCamera";
    /**
     * Holds the id handed to Camera.open. The same value is also compared with CAMERA_FACING_BACK
     * (0) and CAMERA_FACING_FRONT (1) to choose the button images, flash visibility and
     * orientation. Starting at 0 means the first camera is the one opened first.
     */
    public int mCameraFacingId = 0;

    private ImageView mPreviewImageView;
    private ImageView mFrameImageView;
    private RelativeLayout mOverlayView;
    private SurfaceView mCameraSurfaceView;
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    private Bundle _argument;
    /**
     * Last flash mode applied to the camera. It starts as "off", the value of
     * Camera.Parameters.FLASH_MODE_OFF, so the first tap on the flash button switches it to on.
     */
    private String mCameraFlashMode = "off";
    private ExecutorService mTakePictureService;
    /**
     * Guard flag set around the flash, facing and cancel actions; it is reset before each handler
     * returns.
     */
    private boolean mIsTap = false;
    /**
     * Full path of the composite PNG in the app files directory. Each capture writes it, and
     * saveImage refuses to save when it does not exist.
     */
    private String mTempFilePath = "";
    /**
     * Time-based name chosen by saveImage; the share handler reuses it to find the copy in DCIM
     * and to name the cache copy.
     */
    private String mSaveFileName;
    /**
     * Cumulative pinch scale at the last zoom step. It is reset to 1.0 when a pinch begins, so
     * cameraScaleChange measures movement from that point.
     */
    private float mLastScale = 1.0f;

    /**
     * [コンストラクタ]
     */
    public FrameCameraPreviewFragment() {
        super();
    }

    /**
     * Non-null shutter callback passed to takePicture; it does nothing when the shutter fires.
     */
    private Camera.ShutterCallback mShutterListener = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_frame_camera_preview, container, false);
        final MultipleLanguagesManager languageManager = MultipleLanguagesManager.getInstance(getActivity().getApplicationContext());

        // The file name is fixed, so each capture overwrites the previous composite instead of
        // adding new files.
        mTempFilePath = getActivity().getApplicationContext().getFilesDir() + "/" + "temp.png";
        _argument = getArguments();
        // One worker thread runs captures in the order they are submitted, which keeps bitmap
        // decoding and file writes off the UI thread.
        mTakePictureService = Executors.newSingleThreadExecutor();

        mCameraSurfaceView = (SurfaceView) v.findViewById(R.id.camera_surface_view);
        mPreviewImageView = (ImageView) v.findViewById(R.id.preview_imageview);
        mFrameImageView = (ImageView) v.findViewById(R.id.frame_imageview);
        mOverlayView = (RelativeLayout) v.findViewById(R.id.overlay_view);
        LinearLayout oparationPreviewView = (LinearLayout) v.findViewById(R.id.oparation_preview_view);
        LinearLayout oparationShootingView = (LinearLayout) v.findViewById(R.id.oparation_shooting_view);

        // Swiping right on the preview-mode controls discards the shot. The UI returns to shooting
        // mode and the camera is reopened, because taking a picture leaves the preview stopped.
        oparationPreviewView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext(), true) {
            public void onSwipeRight() {
                viewModeChange(false);
                createCamera();
            }
        });
        // In shooting mode the same gesture leaves the screen through the activity's back
        // navigation.
        oparationShootingView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext(), true) {
            public void onSwipeRight() {
                ((BaseActivity) getActivity()).performSwipeRightPopBack();
            }
        });

        // Pinch gestures on the camera surface drive the zoom through cameraScaleChange.
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Log.e(TAG, "onScale" + detector.getScaleFactor());

                // カメラのズーム
                cameraScaleChange(detector.getScaleFactor());

                // Returning false tells ScaleGestureDetector the event was not handled, so the
                // scale factor keeps accumulating from the start of the pinch instead of resetting
                // on each event. cameraScaleChange relies on this when it compares against
                // mLastScale.
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Log.e(TAG, "onScaleBegin" + detector.getScaleFactor());
                // Long press is turned off while pinching, so a pinch held still does not also
                // start autofocus. onScaleEnd turns it back on.
                mGestureDetector.setIsLongpressEnabled(false);
                mLastScale = 1.0f;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Log.e(TAG, "onScaleEnd");
                mGestureDetector.setIsLongpressEnabled(true);
            }
        });
        // Only the long press does anything here: it starts an autofocus pass.
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown keeps the detector tracking the touch sequence, which
                // it needs in order to recognise a later long press.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Autofocus runs only when long press is enabled, a camera is open and the device
                // reports the autofocus feature. Any focus pass already running is cancelled
                // first, and the result callback is ignored.
                if (mGestureDetector.isLongpressEnabled() && mCamera != null && activity.getApplicationContext().getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                    mCamera.cancelAutoFocus();
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean b, Camera camera) {

                        }
                    });
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                return false;
            }
        });
        // Each touch goes to both detectors. Returning true consumes the event, so the surface
        // keeps receiving the rest of the gesture.
        mCameraSurfaceView.setOnTouchListener(new SurfaceView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                mScaleGestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // Install a SurfaceHolder.Callback so we get notified when the
        // surface is created and destroyed.
        SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
            // The camera may not be open yet when the surface appears. In that case nothing
            // happens here, and createCamera attaches the holder later.
            public void surfaceCreated(SurfaceHolder holder) {
                Log.e(TAG, "surfaceCreated");
                try {
                    if (mCamera != null) {
                        mCamera.setPreviewDisplay(holder);
                        startPreview();
                    }

                } catch (IOException e) {
                    Log.d(TAG, "Error setting camera preview: " + e.getMessage());
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                Log.e(TAG, "surfaceChanged");
                // If your preview can change or rotate, take care of those
                // events here.
                // Make sure to stop the preview before resizing or
                // reformatting it.

                if (mHolder != null && mHolder.getSurface() == null) {
                    // preview surface does not exist
                    return;
                }

                if (mCamera == null) {
                    return;
                }

                // stop preview before making changes
                try {
                    // The preview is stopped before it is reattached and reconfigured. A failure
                    // here is only logged, so the restart below is still attempted.
                    mCamera.stopPreview();
                } catch (Exception e) {
                    Log.d(TAG, "Error stop camera preview: " + e.getMessage());
                }

                // start preview with new settings
                try {
                    // Reattaches the member holder rather than the callback argument; startPreview
                    // then works out the sizes again for the new surface dimensions.
                    mCamera.setPreviewDisplay(mHolder);
                    startPreview();
                } catch (Exception e) {
                    Log.d(TAG, "Error starting camera preview: " + e.getMessage());
                }
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.e(TAG, "surfaceDestroyed");
                // Destroying the surface releases the camera, so coming back to this screen needs
                // createCamera again.
                releaseCameraAndPreview();
            }
        };

        mHolder = mCameraSurfaceView.getHolder();
        mHolder.addCallback(callback);
        // Push-buffer type is the legacy setting for a surface fed by the camera preview.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        TextView frameChangeView = (TextView) v.findViewById(R.id.frame_change_button);
        // The label text comes from the localized message table; String.format with no arguments
        // only processes format escapes in it.
        frameChangeView.setText(String.format(languageManager.getMessageResource("framecamera_frame_change")));
        frameChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 一覧へ遷移

                FrameCameraListFragment fragment = new FrameCameraListFragment();
                // The list screen receives this fragment's own arguments, so whatever this screen
                // was opened with is passed on.
                fragment.setArguments(getArguments());
                ((BaseActivity) getActivity()).setContent(fragment, BaseActivity.DEFAULT_COMPONENTS, 1);
            }
        });
        Button flashButton = (Button) v.findViewById(R.id.flash_button);
        flashButton.setBackgroundResource(R.drawable.flash_off);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!mIsTap) {
                    mIsTap = true;
                    // Passing null makes setFlashMode simply toggle between off and on.
                    setFlashMode(null);
                    mIsTap = false;
                }
            }
        });
        Button shootButton = (Button) v.findViewById(R.id.shoot_button);
        shootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Capturing needs an open camera. A progress indicator stays visible until the
                // worker finishes.
                if (mCamera != null) {
                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).showProgress(false);
                    }
                    // Only the JPEG callback is supplied; raw data is not requested. takePicture
                    // stops the preview, which is why every path back to shooting mode calls
                    // createCamera.
                    mCamera.takePicture(mShutterListener, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] bytes, Camera camera) {
                            if (bytes != null) {
                                if (mTakePictureService == null) {
                                    return;
                                }

                                // The work is queued on the single-thread executor, so decoding,
                                // compositing and writing the PNG do not block the UI thread.
                                mTakePictureService.submit(new Runnable() {

                                    @Override
                                    public void run() {

                                        try {

                                            final BitmapFactory.Options opt = new BitmapFactory.Options();
                                            opt.inMutable = true;

                                            Matrix m = new Matrix();
                                            // Support front-facing mode
                                            if (mCameraFacingId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                                // Uses the capture variant of getDisplayOrientation
                                                // (isImageScale false). For a front camera this adds
                                                // an extra 180 degrees compared with the preview
                                                // rotation.
                                                m.postRotate(getDisplayOrientation(getActivity(), mCameraFacingId, false));
                                            } else {
                                                m.postRotate(getDisplayOrientation(getActivity(), mCameraFacingId, false));
                                            }
                                            Bitmap myImg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                            // Example: a 4000x3000 JPEG from a back camera mounted
                                            // at 90 degrees, held in portrait, becomes 3000x4000.
                                            Bitmap rotate = Bitmap.createBitmap(myImg, 0, 0, myImg.getWidth(), myImg.getHeight(), m, true);
                                            if (rotate == null) {
                                                // bitmapの生成に失敗
                                                return;
                                            }

                                            // onActivityCreated made the preview ImageView square
                                            // at the display width, so its width is the target
                                            // side length.
                                            RelativeLayout.LayoutParams previewSettingParams = (RelativeLayout.LayoutParams) mPreviewImageView.getLayoutParams();
                                            // Keeps the top square of the rotated shot. For
                                            // example, 3000x4000 is cropped to its top 3000x3000
                                            // and scaled to 1080x1080 on a 1080-pixel-wide
                                            // display.
                                            Bitmap newPicture = resizeBitmap(rotate, previewSettingParams.width);
                                            Log.e("newPicture", "" + newPicture.getWidth());
                                            Log.e("newPicture", "" + newPicture.getHeight());

                                            // The frame is drawn only when the frame view holds a
                                            // drawable. The cast expects a BitmapDrawable, which
                                            // is what ImageView.setImageBitmap produces in
                                            // setFrameImage and in the download task.
                                            if (mFrameImageView != null && mFrameImageView.getDrawable() != null) {
                                                Drawable drawable = mFrameImageView.getDrawable();
                                                Bitmap frameBitmap = ((BitmapDrawable) drawable).getBitmap();
                                                if (frameBitmap != null) {

                                                    // The frame is cropped and scaled the same way as
                                                    // the photo, so both are the same square size. The
                                                    // same rectangle is used as source and destination,
                                                    // so the frame covers the photo pixel for pixel.
                                                    Bitmap resizedFrameBitmap = resizeBitmap(frameBitmap, previewSettingParams.width);

                                                    // 合成対象のrect
                                                    Rect drawRect = new Rect(0, 0, previewSettingParams.width, previewSettingParams.width);

                                                    // 合成準備
                                                    Canvas myCanvas = new Canvas(newPicture);

                                                    // 合成
                                                    myCanvas.drawBitmap(resizedFrameBitmap, drawRect, drawRect, null);
                                                }
                                            }

                                            // 画像保存
                                            File fileImg = new File(mTempFilePath);
                                            // Any earlier composite is deleted before the new one
                                            // is written.
                                            if (fileImg.exists()) {
                                                fileImg.delete();
                                            }
                                            FileOutputStream fos = new FileOutputStream(fileImg);
                                            // PNG is lossless, so the encoder ignores the quality
                                            // value of 100.
                                            newPicture.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                            fos.flush();
                                            fos.close();

                                            // Showing the bitmap and switching to preview mode
                                            // must happen on the UI thread, because this code runs
                                            // on the worker.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mPreviewImageView.setImageBitmap(newPicture);
                                                    viewModeChange(true);
                                                }
                                            });

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } finally {
                                            // The progress indicator is dismissed on every exit
                                            // from the worker. This includes the early return when
                                            // the rotated bitmap is null and an exception during
                                            // the write.
                                            if (getActivity() instanceof BaseActivity) {
                                                ((BaseActivity) getActivity()).dismissProgress();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        Button switchFrontButton = (Button) v.findViewById(R.id.switch_front_button);
        switchFrontButton.setBackgroundResource(R.drawable.change_off);
        switchFrontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsTap) {
                    mIsTap = true;
                    changeFacingMode();
                    mIsTap = false;
                }
            }
        });
        Button saveButton = (Button) v.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Saving succeeds only when a composite exists and the copy to DCIM completes.
                // Only then does the screen go back to shooting mode with a reopened camera, so a
                // failed save leaves the preview showing.
                if (saveImage()) {
                    viewModeChange(false);
                    createCamera();
                }
            }
        });
        Button shareButton = (Button) v.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Sharing saves first, so the shared image is also kept in DCIM. The copy below
                // reads the file that saveImage just wrote, located through mSaveFileName.
                if (saveImage()) {
                    viewModeChange(false);
                    createCamera();

                    // 共有時は保存した画像をキャッシュディレクトリへコピーして使用する
                    File savedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + mSaveFileName);
                    // The shared copy goes into an images folder in the app cache directory, under
                    // the same name as the DCIM file.
                    File cacheFile = new File(getActivity().getApplicationContext().getCacheDir() + "/images/" + mSaveFileName);

                    // mkdirs creates the images folder the first time something is shared.
                    if (!cacheFile.getParentFile().exists()) {
                        cacheFile.getParentFile().mkdirs();
                    }

                    long size;
                    long pos = 0;
                    long len;
                    try {
                        FileInputStream fis = new FileInputStream(savedFile);
                        final FileChannel cin = fis.getChannel();
                        FileOutputStream fos = new FileOutputStream(cacheFile);
                        final FileChannel cout = fos.getChannel();
                        size = cin.size();
                        // transferTo may copy fewer bytes than asked, so the loop advances pos
                        // until the whole file is copied. A call that copies nothing throws, so
                        // the loop cannot spin forever. Each call asks for the full size, and the
                        // channel copies only what remains.
                        while (pos < size) {
                            len = cin.transferTo(pos, size, cout);
                            if (len == 0) {
                                //エラー処理
                                throw new IOException();
                            }
                            pos += len;
                        }
                        cout.close();
                        cin.close();

                        // Sharing starts only after the copy finishes; any IO failure skips it and
                        // is only printed.
                        FrameCameraUtil.shareSNS(getActivity(), cacheFile.getPath());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel discards the composite view and reopens the camera, like swiping right in
                // preview mode. The temp file is not deleted here.
                if (!mIsTap) {
                    mIsTap = true;
                    viewModeChange(false);
                    createCamera();
                    mIsTap = false;
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the views exist. The preview image and frame views are sized to a square whose
        // side is the display width, e.g. 1080x1080 on a 1080x1920 display. Capture and
        // compositing later read this width.
        RelativeLayout.LayoutParams previewSettingParams = (RelativeLayout.LayoutParams) mPreviewImageView.getLayoutParams();
        RelativeLayout.LayoutParams drawableSettingParams = (RelativeLayout.LayoutParams) mFrameImageView.getLayoutParams();
        Point pointDisplay = Util.getDisplaySize(getActivity());
        previewSettingParams.width = pointDisplay.x;
        previewSettingParams.height = pointDisplay.x;
        mPreviewImageView.setLayoutParams(previewSettingParams);
        drawableSettingParams.width = pointDisplay.x;
        drawableSettingParams.height = pointDisplay.x;
        mFrameImageView.setLayoutParams(drawableSettingParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");

        ((BaseActivity) activity).checkCameraSetting(103);
        // The frame image and name are reloaded on every resume, so a frame picked on the list
        // screen appears when the user returns here.
        setFrameImage();
        setFrameName();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        // The camera is released whenever the fragment pauses; createCamera must open it again
        // later.
        releaseCameraAndPreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // shutdownNow drops queued captures and interrupts the worker thread when the fragment is
        // destroyed.
        if (mTakePictureService != null && !mTakePictureService.isShutdown()) {
            mTakePictureService.shutdownNow();
        }

    }

    /**
     * カメラ生成
     */
    public void createCamera() {
        // Any previously open camera is released before opening, so only one instance is held. If
        // opening or attaching fails, mCamera ends up null.
        if (mCameraFacingId >= 0) {
            releaseCameraAndPreview();
            try {
                mCamera = Camera.open(mCameraFacingId);
                mCamera.setPreviewDisplay(mHolder);
                startPreview();
            } catch (Exception e) {
                // カメラが開けなかった場合
                Log.e(TAG, "" + e);
                releaseCameraAndPreview();
                return;
            }
            // When the fragment has no view, the camera stays open but the button image is not
            // updated.
            if (getView() == null) return;

            Button switchFrontButton = (Button) getView().findViewById(R.id.switch_front_button);
            // The switch button image follows the current id: change_off for 0 and change_on for
            // 1. Any other id leaves the image unchanged.
            switch (mCameraFacingId) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    switchFrontButton.setBackgroundResource(R.drawable.change_off);
                    mCameraFacingId = Camera.CameraInfo.CAMERA_FACING_BACK;
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    switchFrontButton.setBackgroundResource(R.drawable.change_on);
                    mCameraFacingId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * カメラを解放
     */
    private void releaseCameraAndPreview() {
        // stopPreview runs before release, and the field is cleared so later null checks treat the
        // camera as closed.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * true shows the captured composite and the preview-mode controls; false shows the live camera
     * surface and the shooting controls. The changes are posted to the UI thread.
     */
    private void viewModeChange(final boolean preview) {
        {
            if (getView() == null) return;
            final LinearLayout oparationPreviewView = (LinearLayout) getView().findViewById(R.id.oparation_preview_view);
            final LinearLayout oparationShootingView = (LinearLayout) getView().findViewById(R.id.oparation_shooting_view);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (preview) {
                        mCameraSurfaceView.setVisibility(View.GONE);
                        oparationShootingView.setVisibility(View.GONE);
                        mPreviewImageView.setVisibility(View.VISIBLE);
                        oparationPreviewView.setVisibility(View.VISIBLE);
                    } else {
                        mCameraSurfaceView.setVisibility(View.VISIBLE);
                        oparationShootingView.setVisibility(View.VISIBLE);
                        mPreviewImageView.setVisibility(View.GONE);
                        oparationPreviewView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * The stored mode is toggled first (off becomes on, on becomes off, anything else is left as
     * is), then a non-empty argument overrides it. Example: the flash button passes null with
     * mCameraFlashMode "off", giving "on". startPreview passes the stored mode, so the toggle is
     * undone and the same mode is applied again to the newly opened camera.
     */
    private void setFlashMode(String flashModeParam) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        switch (mCameraFlashMode) {
            case Camera.Parameters.FLASH_MODE_OFF:
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                break;
            case Camera.Parameters.FLASH_MODE_ON:
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                break;
            default:
                break;
        }
        if (flashModeParam != null && !flashModeParam.equals("")) {
            parameters.setFlashMode(flashModeParam);
        }
        // If the parameters carry no flash mode, nothing is applied and the stored mode and button
        // image stay as they were.
        if (parameters.getFlashMode() == null || parameters.getFlashMode().equals("")) return;
        mCamera.setParameters(parameters);
        // The stored mode is read back from the parameters, so it matches what was actually set.
        mCameraFlashMode = parameters.getFlashMode();

        // The button image is updated only for off and on; any other mode keeps the current image.
        if (getView() == null) return;

        Button flashButton = (Button) getView().findViewById(R.id.flash_button);
        switch (mCameraFlashMode) {
            case Camera.Parameters.FLASH_MODE_OFF:
                flashButton.setBackgroundResource(R.drawable.flash_off);
                break;
            case Camera.Parameters.FLASH_MODE_ON:
                flashButton.setBackgroundResource(R.drawable.flash_on);
                break;
            default:
                break;
        }
    }

    /**
     * Each preview start works out the sizes, orientation and flash again, because createCamera
     * supplies a newly opened camera each time.
     */
    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // Use the first picture size whose aspect ratio matches a preview size,
        // and resize the surface and the overlay to fit that preview size.
        {
            // The outer loop walks picture sizes in the order the camera lists them. It stops at
            // the first one that has any preview size with the same aspect ratio; if none matches,
            // the sizes and layouts stay as they were.
            List<Camera.Size> listPreview = parameters.getSupportedPreviewSizes();
            List<Camera.Size> listPicture = parameters.getSupportedPictureSizes();
            search:
            for (Camera.Size size2 : listPicture) {
                for (Camera.Size size1 : listPreview) {

                    // Height over width must be at least 0.7, so 16:9 sizes (0.5625) are skipped
                    // while 4:3 sizes (0.75) pass.
                    double diff = size2.height / (double)size2.width;
                    Log.e("", "" + diff);

                    // Aspect ratios are compared by cross-multiplying, which avoids rounding. For
                    // example, picture 4000x3000 and preview 1440x1080 give 4000*1080 = 1440*3000
                    // = 4,320,000.
                    if ((size2.width * size1.height == size1.width * size2.height) &&
                            (0.7 <= diff)) {
                        parameters.setPreviewSize(size1.width, size1.height);
                        parameters.setPictureSize(size2.width, size2.height);

                        Point pointDisplay = Util.getDisplaySize(getActivity());
                        // The preview is shown rotated to portrait, so the preview height maps to
                        // the display width. With a 1080-wide display and a 1440x1080 preview, the
                        // ratio is 1.0 and the surface height becomes 1440.
                        float nRatio = pointDisplay.x / (float) size1.height;

                        RelativeLayout.LayoutParams cameraParams = (RelativeLayout.LayoutParams) mCameraSurfaceView.getLayoutParams();
                        cameraParams.height = (int) (size1.width * nRatio);
                        mCameraSurfaceView.setLayoutParams(cameraParams);

                        RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) mOverlayView.getLayoutParams();
                        // The overlay gets the fragment view's height minus the surface view's
                        // current width; for example, a 1920-high view and a 1080-wide surface
                        // give an overlay 840 high.
                        overlayParams.height = getView().getHeight() - mCameraSurfaceView.getWidth();

                        mOverlayView.setLayoutParams(overlayParams);
                        break search;
                    }
                }
            }
        }

        // All size choices are applied in one setParameters call, before the orientation, the
        // flash and the preview start.
        mCamera.setParameters(parameters);
        // The preview variant of getDisplayOrientation (isImageScale true) rotates the on-screen
        // preview; capture uses the other variant.
        mCamera.setDisplayOrientation(getDisplayOrientation(getActivity(), mCameraFacingId, true));

        if (getView() != null) {
            Button flashButton = (Button) getView().findViewById(R.id.flash_button);
            // For id 0 (back), the stored flash mode is applied again and the button is shown. For
            // id 1 (front), the button is hidden but keeps its place in the layout.
            switch (mCameraFacingId) {
                case Camera.CameraInfo.CAMERA_FACING_BACK:

                    // set flash mode.
                    setFlashMode(mCameraFlashMode);

                    flashButton.setVisibility(View.VISIBLE);
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    flashButton.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
        // start the capture here.
        mCamera.startPreview();
    }

    /**
     * カメラの向きを変更
     */
    private void changeFacingMode() {
        // Scans all cameras and remembers the last back-facing index and the last front-facing
        // index; -1 means there is no camera of that kind.
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int backCameraId = -1;
        int frontCameraId = -1;
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i;
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = i;
            }
        }

        // Chooses the next id. With back 0 and front 1: from id 0 the front index 1 is chosen;
        // from id 1 the condition holds and the back index 0 is chosen. With only a back camera at
        // 0, the target becomes -1 and the id stays 0.
        if (frontCameraId == -1 || mCameraFacingId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (backCameraId != -1 && mCameraFacingId != Camera.CameraInfo.CAMERA_FACING_BACK) {
                frontCameraId = backCameraId;
            } else {
                frontCameraId = -1;
            }
        }

        // With no target the id is kept, but the camera is still reopened below.
        if (frontCameraId != -1) {
            mCameraFacingId = frontCameraId;
        }
        createCamera();

    }

    /**
     * 画像保存
     * @return true 成功 /false 失敗
     */
    private boolean saveImage() {
        // Saving needs a composite from an earlier capture.
        File fileImg = new File(mTempFilePath);
        if (!fileImg.exists()) {
            return false;
        }

        Calendar cal = Util.getCurrentCurendar(Calendar.MILLISECOND);
        SimpleDateFormat simDateFormat = new SimpleDateFormat("yyyyMMddHHMMSSmmm");
        // The file name is the current time formatted with this pattern plus ".png". An existing
        // DCIM file with the same name is replaced below.
        mSaveFileName = simDateFormat.format(cal.getTime()) + ".png";

        // The target is the device's public DCIM folder, outside the app's private storage.
        File savedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + mSaveFileName);
        if (savedFile.exists()) {
            savedFile.delete();
        }
        // Any failure, including a Throwable not caught by the inner IO handlers, ends in
        // returning false.
        try {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(fileImg);
                final FileChannel cin = fis.getChannel();
                fos = new FileOutputStream(savedFile);
                final FileChannel cout = fos.getChannel();
                long pos = 0;
                long size = cin.size();
                // Same copy loop as sharing: pos advances by what each transfer copies, and a
                // transfer that copies nothing throws.
                while (pos < size) {
                    long len = cin.transferTo(pos, size, cout);
                    if (len == 0) {
                        //エラー処理
                        throw new IOException();
                    }
                    pos += len;
                }
                cout.close();
                cin.close();
                // Success is judged only by the target file existing after the copy.
                if (savedFile.exists()) {
                    return true;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {

        }
        return false;
    }

    /**
     * カメラのズーム（Pinch In/Out）
     * @param scaleFactor
     */
    private void cameraScaleChange(float scaleFactor) {
        // diff is how far the pinch has moved since the last zoom step; mLastScale is 1.0 when the
        // pinch starts.
        float diff = scaleFactor - mLastScale;
        if (mCamera != null) {
            final Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.isZoomSupported()) {
                // Movements within ±0.025 are ignored, so the zoom changes in steps. Example:
                // after the pinch begins, factors arrive as 1.01, 1.02, 1.03. At 1.03 diff is
                // 0.03, the zoom rises by 2, and mLastScale becomes 1.03.
                if (diff < -0.025f || 0.025f < diff) {

                    int nZoom = parameters.getZoom();
                    if (0 < diff) {
                        // The zoom is raised by 2 only while the result stays strictly below
                        // getMaxZoom. With max 30, zoom 27 goes to 29, but zoom 28 stays at 28.
                        if (nZoom + 2 < parameters.getMaxZoom()) {

                            nZoom += 2;

                            parameters.setZoom(nZoom);
                        }
                    } else if (diff < 0) {
                        // Lowering by 2 is skipped when the result would fall below 0, so zoom 1
                        // stays at 1 while zoom 2 drops to 0.
                        nZoom -= 2;
                        if (0 <= nZoom) {
                            parameters.setZoom(nZoom);
                        }
                    }


                    // The parameters are applied and mLastScale is moved even when the zoom hit a
                    // limit, so the next step is measured from the current pinch scale.
                    mCamera.setParameters(parameters);
                    mLastScale = scaleFactor;
                }
            }
        }
    }

    /**
     * フレームを設定
     */
    private void setFrameImage() {
        // The frame view is looked up again from the fragment's current view before use.
        mFrameImageView = (ImageView) getView().findViewById(R.id.frame_imageview);
        if (mFrameImageView == null) {
            return;
        }

        String lastFrameId = ApplicationStateManager.getInstance(getActivity().getApplicationContext()).getLastFrameId();

        // If no frame has been chosen yet, the frame view is left as it is.
        if (lastFrameId == null || lastFrameId.isEmpty()) {
            return;
        }

        // The first matching row wins. Its frame id must equal the last chosen id, its delete_flg
        // must be 0, and FrameCameraUtil.isInDueDate must accept its expiration date.
        List<ContentValues> frameList = FramecameraDao.getInstance(getActivity().getApplicationContext()).selectAll("frame_acouired");
        for (ContentValues cv : frameList) {
            if (cv.getAsString(RssData.FrameAcquiredField.frame_id.name()).equals(lastFrameId)
                    && cv.getAsInteger(RssData.FrameAcquiredField.delete_flg.name()) == 0
                    && FrameCameraUtil.isInDueDate(cv.getAsString(RssData.FrameAcquiredField.expiration_date.name()))) {
                // 削除されておらず期限内
                // 画像表示
                if (cv.getAsByteArray(RssData.FrameAcquiredField.frame_image_blob.name()) != null) {
                    // A stored blob is decoded directly. Otherwise the image is fetched by name in
                    // the background and stored.
                    byte[] audioFileBytes = cv.getAsByteArray(RssData.FrameAcquiredField.frame_image_blob.name());
                    mFrameImageView.setImageBitmap(BitmapFactory.decodeByteArray(audioFileBytes, 0, audioFileBytes.length));
                } else {
                    // Without an image name there is nothing to download, so the view is left
                    // unchanged.
                    if (cv.getAsString(RssData.FrameAcquiredField.frame_image_name.name()) == null || cv.getAsString(RssData.FrameAcquiredField.frame_image_name.name()).isEmpty()) {
                        return;
                    }
                    // サーバーからダウンロードしなおす
                    imageDownloadTask(getActivity(), cv, "frame_acouired", RssData.FrameAcquiredField.frame_image_name.name(), RssData.FrameAcquiredField.frame_image_blob.name(), mFrameImageView);
                }
                // Stops after the first matching row, even when that row's image loads in the
                // background.
                break;
            }
        }
    }

    /**
     * 画像を正方形、引数で指定したサイズにリサイズする
     * @param source
     * @param size
     * @return
     */
    private Bitmap resizeBitmap(Bitmap source, int size) {

        // Source and destination are the same top-left width×width rectangle, so the copy keeps
        // the source's top square without scaling. For example, 3000x4000 keeps its top 3000x3000.
        Rect srcRect = new Rect(0, 0, source.getWidth(), source.getWidth());

        // ARGB_8888 has an alpha channel, so transparent areas of a frame image survive the copy
        // and the scaling.
        Bitmap newSquareBitmap = Bitmap.createBitmap(source.getWidth(), source.getWidth(), Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(newSquareBitmap);
        myCanvas.drawBitmap(source, srcRect, srcRect, null);

        // リサイズ
        return Bitmap.createScaledBitmap(newSquareBitmap, size, size, true);
    }

    /**
     * フレーム名表示
     */
    private void setFrameName() {
        // The name view is hidden first and shown only when the row passes every check, so a
        // deleted or expired frame shows no name.
        if (getView() != null) {
            TextView textView = (TextView) getView().findViewById(R.id.frame_name_textview);
            textView.setVisibility(View.GONE);
            String lastFrameId = ApplicationStateManager.getInstance(getActivity().getApplicationContext()).getLastFrameId();

            if (lastFrameId == null || lastFrameId.isEmpty()) {
                return;
            }
            // Unlike setFrameImage, this reads the "frame" table by id. It requires a non-empty
            // frame_name, a delete_flg of 0 and an accepted expiration date.
            ContentValues cv = FramecameraDao.getInstance(getActivity().getApplicationContext()).select("frame", lastFrameId);
            if (cv != null &&
                    cv.getAsString(RssData.FrameField.frame_name.name()) != null && !cv.getAsString(RssData.FrameField.frame_name.name()).isEmpty()){
                if (cv.getAsInteger(RssData.FrameField.delete_flg.name()) == 0
                        && FrameCameraUtil.isInDueDate(cv.getAsString(RssData.FrameField.expiration_date.name()))) {
                    textView.setText(cv.getAsString(RssData.FrameField.frame_name.name()));
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * フレーム非同期ダウンロード処理
     * @param activity
     * @param cv
     * @param tableName
     * @param imageKeyStr
     * @param blobKeyStr
     * @param imageView
     */
    private static void imageDownloadTask(final Activity activity, final ContentValues cv, final String tableName, final String imageKeyStr, final String blobKeyStr, final ImageView imageView) {
        // Progress is shown before the download; onPostExecute dismisses it whether or not the
        // download succeeded.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showProgress(false);
        }
        // The AsyncTask runs doInBackground off the UI thread and onPostExecute back on it.
        ImageDownloadTask task = new ImageDownloadTask(activity, cv, tableName, imageKeyStr, blobKeyStr,imageView);
        task.execute();
    }


    /**
     * Downloads a frame image by name, stores it as a PNG blob in the given table through
     * FramecameraDao, and shows it in the given view. The class is static and holds the activity
     * and the view explicitly rather than the fragment.
     */
    private static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {

        private Activity _activity;
        private ContentValues _value;
        private String _tableName;
        private String _imageColumnName;
        private String _blobColumnName;
        private ImageView _imageView;

        ImageDownloadTask(Activity _activity, ContentValues _value, String _tableName, String _imageColumnName, String _blobColumnName, ImageView _imageView) {
            this._activity = _activity;
            this._value = _value;
            this._tableName = _tableName;
            this._imageColumnName = _imageColumnName;
            this._blobColumnName = _blobColumnName;
            this._imageView = _imageView;
        }

        @Override
        protected byte[] doInBackground(Void... voids) {
            InputStream is = null;
            Bitmap image = null;
            byte[] blob = null;
            try {
                // Extensions are tried in the order .png, .jpg, .jpeg. Each later URL is tried
                // only when FrameCameraUtil.isExistURL reports the previous one missing, and the
                // .jpeg URL is used without a check.
                String imageUrl = Util.getDownloadRootUrl(_activity.getApplicationContext()) + _value.getAsString(_imageColumnName) + ".png";
                if (!FrameCameraUtil.isExistURL(imageUrl)) {
                    imageUrl = Util.getDownloadRootUrl(_activity.getApplicationContext()) + _value.getAsString(_imageColumnName) + ".jpg";
                }
                if (!FrameCameraUtil.isExistURL(imageUrl)) {
                    imageUrl = Util.getDownloadRootUrl(_activity.getApplicationContext()) + _value.getAsString(_imageColumnName) + ".jpeg";
                }

                URL url = new URL(imageUrl);
                is = url.openStream();                              // Webから画像をダウンロード
                // A response that does not decode as an image gives null and ends the task with no
                // blob.
                image = BitmapFactory.decodeStream(is);
                if (image == null) {
                    return null;
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Whatever the source format, the image is encoded again as PNG before it is
                // stored.
                image.compress(Bitmap.CompressFormat.PNG, 100, bos);
                blob = bos.toByteArray();
                _value.put(_imageColumnName, _value.getAsString(_imageColumnName));
                _value.put(_blobColumnName, blob);
                // The blob is put into the row values and registered. A -1 id counts as failure,
                // so the view is not updated even though the download worked.
                long id = FramecameraDao.getInstance(_activity.getApplicationContext()).registration(_tableName, _value);
                if (id != -1) {
                    return blob;
                }

            } catch (IOException e) {
                return null;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(byte[] data) {
            if (data != null) {
                if (_activity instanceof BaseActivity) {
                    // The image is set only if a FrameCameraPreviewFragment is still among the
                    // activity's fragments, so a download that finishes after leaving this screen
                    // updates nothing.
                    List<Fragment> fragList = ((BaseActivity)_activity).getSupportFragmentManager().getFragments();
                    for (Fragment frag : fragList) {
                        if (frag instanceof FrameCameraPreviewFragment) {
                            _imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                            break;
                        }
                    }
                }
            }
            // Progress is dismissed on both success and failure.
            if (_activity instanceof BaseActivity) {
                ((BaseActivity) _activity).dismissProgress();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }



    /**
     * Returns a rotation in degrees for the camera with the given id. isImageScale true gives the
     * preview display rotation. false gives the rotation applied to captured images, which for a
     * front camera adds 180 degrees before mirroring.
     */
    public static int getDisplayOrientation(Activity activity, int cameraId, boolean isImageScale) {
        int result;

        //カメラの向きの情報取得
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);

        //現在の画面の向き取得
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;
        // Screen rotation constants become degrees; an unrecognised value stays 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        //カメラの向きと画面の向きが同じかどうか判別
        if (isImageScale) {
            // Example: a front camera mounted at 270, screen in portrait (degrees 0): (270+0)%360
            // = 270, then the mirror step gives (360-270)%360 = 90.
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (camInfo.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                // Example: a back camera mounted at 90, screen in portrait: (90-0+360)%360 = 90.
                // Adding 360 keeps the value non-negative before the modulo.
                result = (camInfo.orientation - degrees + 360) % 360;
            }
        } else {
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Example with the same front camera: (270+0+180)%360 = 90, mirrored to 270, which
                // is 180 away from the preview value.
                result = (camInfo.orientation + degrees + 180) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (camInfo.orientation - degrees + 360) % 360;
            }
        }
        return result;
    }

    /**
     * Rotates the whole bitmap by degree with filtering; createBitmap sizes the result to the
     * rotated bounds, so 4000x3000 rotated by 90 gives 3000x4000.
     */
    private static Bitmap rotate( Bitmap src, int degree ) {
        // 画像の幅と高さを取得
        int w = src.getWidth();
        int h = src.getHeight();

        // 回転角度を設定
        Matrix mtx = new Matrix();
        mtx.setRotate( degree );

        // 元画像と同じ幅と高さで、回転角度指定のBitmapを作成
        return Bitmap.createBitmap( src, 0, 0, w, h, mtx, true );
    }

}
