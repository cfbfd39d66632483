/*
 * Holds parallel lists of image names, optional link URLs, optional action names and trim flags,
 * and turns each entry into a clickable ImageView. Both view builders load the drawable through
 * ConfigurationManager, size it from the maximum width and height, and attach the same click
 * handler. A tap does nothing while a swipe is in progress. Otherwise a link opens either an
 * in-app search detail (applink scheme) or a URL and is then tracked, and an entry with no link
 * fires its action on the activity.
 */
package com.ixvabex.android.reagepro.music.drawable;

import android.content.ActivityNotFoundException;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.search.NewSearchAppLinkHelper;
import com.ixvabex.android.reagepro.music.widget.PressableImageView;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class LinkableDrawableList {

    private final BaseActivity _baseActivity;
    private static Fragment _homeFragment;
    /**
     * The add methods always append to all four lists together, so one index addresses the same
     * entry in each.
     */
    private final ArrayList<String> _items = new ArrayList<String>();
    private final ArrayList<String> _links = new ArrayList<String>();
    private final ArrayList<String> _actions = new ArrayList<String>();
    private final ArrayList<Boolean> _trims = new ArrayList<Boolean>();
    private final int _maxWidth;
    private final int _maxHeight;
    private MultipleLanguagesManager _multipleLanguagesManager;

    // コンストラクタ
    public LinkableDrawableList(BaseActivity activity, int maxWidth, int maxHeight, Fragment homeFragment) {
        _baseActivity = activity;
        _maxWidth = maxWidth;
        _maxHeight = maxHeight;
        _homeFragment = homeFragment;
        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(_baseActivity);
    }

    // 追加
    public void add(String image) {
        add(image, true);
    }

    // 追加
    public void addWithUrl(String image, String url) {
        addWithUrl(image, url, true);
    }

    // 追加
    public void addWithAction(String image, String action) {
        addWithAction(image, action, true);
    }

    // 追加
    public void add(String image, boolean trim) {
        _items.add(image);
        _links.add(null);
        _actions.add(null);
        _trims.add(trim);
    }

    // 追加
    public void addWithUrl(String image, String url, boolean trim) {
        _items.add(image);
        _links.add(url);
        _actions.add(null);
        _trims.add(trim);
    }

    // 追加
    public void addWithAction(String image, String action, boolean trim) {
        _items.add(image);
        _links.add(null);
        _actions.add(action);
        _trims.add(trim);
    }

    // 個数
    public int size() {
        return _items.size();
    }

    // ImageView
    ImageView createImageView(final int position) {
        // Positions at or past the end throw InvalidParameterException; a negative position
        // instead fails inside ArrayList.get.
        if (position >= _items.size())
            throw new InvalidParameterException();
        final boolean trim = _trims.get(position);
        ImageView imageView = new ImageView(_baseActivity);
        Drawable drawable = ConfigurationManager.getInstance(_baseActivity).loadDrawable(
                _items.get(position));
        final Matrix matrix = new Matrix();
        // The view always gets the full maximum size, whatever the drawable's own size.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(_maxWidth, _maxHeight));
        // Scales each axis separately to fill the box: with a 300x100 maximum and a 600x400 image
        // the scales are 0.5 and 0.25, so the aspect ratio is not kept. A null drawable, or one
        // with no intrinsic size, leaves the identity matrix.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
            matrix.setScale((float) _maxWidth / drawable.getIntrinsicWidth(),
                    (float) _maxHeight / drawable.getIntrinsicHeight());
        imageView.setImageMatrix(matrix);
        // The MATRIX scale type, set only when trim is on, is what makes the matrix above take
        // effect; otherwise the image is fitted inside the box keeping its aspect ratio, and the
        // background is set to color 0 (fully transparent).
        if (trim)
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.setBackgroundColor(0);
        }
        imageView.setImageDrawable(drawable);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores the tap while a swipe gesture is in progress, so neither a link nor an
                // action fires.
                if (BaseActivity.isSwipeInProgress())
                    return;
                if (_links.get(position) != null) {
                    String link = _links.get(position);
                    if (link.startsWith("applink://")) {
                        String[] params = link.replace("applink://", "").split("/", 2);
                        // Invalid parameters show the localized "search_item_not_found" message
                        // and return before the page view is tracked.
                        if (!Util.isValidParameter(params)) {
                            Toast.makeText(_baseActivity, _multipleLanguagesManager
                                            .getMessageResource("search_item_not_found"),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        NewSearchAppLinkHelper helper =
                                new NewSearchAppLinkHelper(_homeFragment);
                        NewSearchAppLinkHelper.SearchResultItem item = helper.getSearchResultItem();
                        item.setMenu_id(params[0]);
                        if(params.length == 2){
                            item.setKey_id(params[1]);
                        }
                        // The helper is built on the home fragment given to the constructor and
                        // opens the detail screen for the item filled in above.
                        helper.handleOpenDetailFragment(item);
                    } else {
                        // Any other link goes to Util.handleUrlOpen with the activity title; if no
                        // activity can handle it, the ActivityNotFoundException is caught and the
                        // tap still goes on to tracking.
                        try {
                            Util.handleUrlOpen(_baseActivity, link,
                                    _baseActivity.getTitleText());
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                    // Records the link as a page view under the "Banner_Android" label for both
                    // applink and URL taps, but not for actions or for rejected applinks.
                    Tracker.getSession().trackPageView(_links.get(position), "Banner_Android");
                } else if (_actions.get(position) != null) {
                    // An entry with no link but an action hands the action name to the activity;
                    // an entry with neither does nothing on tap.
                    _baseActivity.fireAction(_actions.get(position), false);
                }
            }

        });
        return imageView;
    }

    // ImageView
    ImageView createImageViewBanner(final int position) {
        if (position >= _items.size())
            throw new InvalidParameterException();
        final boolean trim = _trims.get(position);
        // Banner variant: uses PressableImageView and sets a layout size only when trimming a
        // bitmap; the click handling below is the same as in createImageView.
        ImageView imageView = new PressableImageView(_baseActivity);
        Drawable drawable = ConfigurationManager.getInstance(_baseActivity).loadDrawable(
                _items.get(position));

        if (trim) {
            // Resizing needs a positive maximum on both axes and a BitmapDrawable; otherwise the
            // view keeps its default layout params.
            if (_maxWidth > 0 && _maxHeight > 0) {
                // リサイズはbitmapの場合のみ
                if (drawable instanceof BitmapDrawable) {
                    float widthScale = (float) _maxWidth / drawable.getIntrinsicWidth();
                    float heightScale = (float) _maxHeight / drawable.getIntrinsicHeight();
                    final Matrix matrix = new Matrix();
                    // Uses the smaller scale so the image fits without distortion: with a 300x100
                    // maximum and a 600x400 bitmap, widthScale is 0.5 and heightScale 0.25, so the
                    // else branch sizes the view to 150x100 and scales both axes by 0.25.
                    if (widthScale < heightScale) {
                        imageView.setLayoutParams(new ViewGroup.LayoutParams(_maxWidth,
                                (int) (drawable.getIntrinsicHeight() * widthScale)));
                        matrix.setScale(widthScale, widthScale);
                    } else {
                        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                                (int) (drawable.getIntrinsicWidth() * heightScale), _maxHeight));
                        matrix.setScale(heightScale, heightScale);
                    }
                    imageView.setImageMatrix(matrix);
                }
            }
        }

        {
            // Every banner view ends up with FIT_CENTER and adjusted view bounds, whether or not
            // the trim branch ran.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
        }

        imageView.setImageDrawable(drawable);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BaseActivity.isSwipeInProgress())
                    return;
                if (_links.get(position) != null) {
                    String link = _links.get(position);
                    if (link.startsWith("applink://")) {
                        String[] params = link.replace("applink://", "").split("/", 2);
                        if (!Util.isValidParameter(params)) {
                            Toast.makeText(_baseActivity, _multipleLanguagesManager
                                            .getMessageResource("search_item_not_found"),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        NewSearchAppLinkHelper helper =
                                new NewSearchAppLinkHelper(_homeFragment);
                        NewSearchAppLinkHelper.SearchResultItem item = helper.getSearchResultItem();
                        item.setMenu_id(params[0]);
                        if(params.length == 2){
                            item.setKey_id(params[1]);
                        }
                        helper.handleOpenDetailFragment(item);
                    } else {
                        try {
                            Util.handleUrlOpen(_baseActivity, link,
                                    _baseActivity.getTitleText());
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                    Tracker.getSession().trackPageView(_links.get(position), "Banner_Android");
                } else if (_actions.get(position) != null) {
                    _baseActivity.fireAction(_actions.get(position), false);
                }
            }

        });
        return imageView;
    }
}
