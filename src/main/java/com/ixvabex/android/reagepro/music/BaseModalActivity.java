/*
 * Serves as the base for modal screens: it inflates the layout a subclass names through
 * getContentViewId, finds the two background image views, and makes sure a header fragment exists.
 * If the config holds a "header" object and the layout has no header fragment yet, it builds one
 * from that object. Subclasses then swap content fragments in with setContent, which uses slide
 * animations and the back stack. Title, social-share and background calls coming through
 * CustomizableActivity are passed on to the header fragment or to the two image views.
 */
package com.ixvabex.android.reagepro.music;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.header.ModalHeaderFragment;

import jp.co.mk_group.mkportal.R;

import org.json.JSONObject;

public abstract class BaseModalActivity extends FragmentActivity implements CustomizableActivity {

    /**
     * Set in onCreate and again in initView; it stays null when the layout has no header fragment
     * and the configuration has no "header" object.
     */
    private ModalHeaderFragment mHeaderFragment;
    
    private ImageView mContentBackground = null;
    private ImageView mContentBackgroundOverlay = null;
    
    /**
     * The layout id from the subclass must contain the views content_background,
     * content_background_overlay and header, because the lookups below use those ids.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());
        
        mContentBackground = (ImageView) findViewById(R.id.content_background);
        mContentBackgroundOverlay = (ImageView) findViewById(R.id.content_background_overlay);
        
        // This first lookup picks up a fragment declared in the layout or restored from
        // savedInstanceState before initView decides whether to add one.
        mHeaderFragment = (ModalHeaderFragment) getSupportFragmentManager().findFragmentById(R.id.header);
        
        initView();
    }
    
    /*
     * ヘッダをFragmentとして管理する
     */
    private void initView() {
        ConfigurationManager conf = ConfigurationManager.getInstance(getApplicationContext());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fxn = fm.beginTransaction();
        
        // ヘッダ
        JSONObject header = conf.getJSONObject("header");
        if( null != header ) {
            mHeaderFragment = (ModalHeaderFragment) fm.findFragmentById(R.id.header);
            // A new fragment is added only when none is attached, so recreating the activity does
            // not stack a second header; its arguments are the "header" JSON converted to a
            // Bundle.
            if( null == mHeaderFragment ) {
                mHeaderFragment = new ModalHeaderFragment();
                mHeaderFragment.setArguments(JSONConverter.toBundle(header));
                fxn.replace(R.id.header, mHeaderFragment);
            }
        }
        
        fxn.commit();
    }
    
    public void setContent(Fragment f) {
        setContent(f, null);
    }
    
    /**
     * Each call is put on the back stack, so pressing back shows the previous content with the
     * reverse slide. The header title changes only for a non-empty title and is not put back when
     * the user goes back.
     */
    public void setContent(Fragment f, String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fxn = fm.beginTransaction();

        fxn.setCustomAnimations(R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_right_exit);
        
        fxn.replace(android.support.design.R.id.content, f);
        
        if( ! TextUtils.isEmpty(title) ) {
        	mHeaderFragment.setTitleText(title);
        }
        
        fxn.addToBackStack("backstack");
        
        fxn.commit();
    }

    @Override
    public void setContentsBackground(Drawable d) {
        setContentsBackground(d, true);
    }

    /**
     * Only bitmap drawables change the scale type: CENTER_CROP fills the frame and crops the
     * overflow, while FIT_CENTER shows the whole image over a black fill; other drawables keep the
     * view's current scale type.
     */
    @Override
    public void setContentsBackground(Drawable d, boolean scaleAndCrop) {
        //-- コンテンツの表示枠いっぱいに画像を表示したい場合
        if (d instanceof BitmapDrawable) {
            if (scaleAndCrop) {
                //-- 枠から画像がはみ出してしまうので拡大縮小したい場合はこっち (中央寄せ)
                mContentBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                //-- 画像全体を表示するように拡大縮小する (背景色を黒で埋める)
                mContentBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mContentBackground.setBackgroundColor(0xFF000000);
            }
        }

        mContentBackground.setImageDrawable(d);
    }

    @Override
    public void setContentsBackgroundOverlay(Drawable d) {
        //-- コンテンツの表示枠いっぱいに画像を表示したい場合
        if (d instanceof BitmapDrawable) {
            // ImageViewに対して、画像の大きさを合わす
            float cornerWidth = mContentBackgroundOverlay.getWidth();
            // Scales the image to the view's width, keeping its aspect ratio; for example, a
            // 1080-px-wide view and a 540-px-wide bitmap give a matrix scale of 2.0 on both axes.
            float scale = cornerWidth / d.getIntrinsicWidth();
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            
            mContentBackgroundOverlay.setImageMatrix(matrix);
        }

        mContentBackgroundOverlay.setImageDrawable(d);
    }
    
    public void setSocialShare(String url, String text) {
        mHeaderFragment.setSocialShareEnabled(url, text);
    }
    
    public void disableSocialAction() {
    	mHeaderFragment.disableSocialShare();
    }
    
    /**
     * Both interface methods pass straight through to the public helpers above, which call the
     * header fragment without a null check.
     */
    @Override
    public void setSocialShareEnabled(String text, String url) {
    	setSocialShare(text, url);
    }
    
    @Override
    public void disableSocialShare() {
    	disableSocialAction();
    }
    
    protected void setTitleText(String s) {
    	if( mHeaderFragment != null ) {
    		mHeaderFragment.setTitleText(s);
    	}
    }
    
    /**
     * Subclasses return the layout resource that onCreate inflates.
     */
    protected abstract int getContentViewId();
    
}
