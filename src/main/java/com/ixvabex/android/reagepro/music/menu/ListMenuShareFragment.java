/*
 * Presents a frameless dialog at the bottom right offering a schedule share and, when the
 * "is_share_social" argument is true, a social share. Choosing an option passes the matching
 * ListMenuFragment.ShareType to the fragment given to the one-argument constructor, which must
 * implement ContainShare, and then closes the menu. Closing plays a slide-out layout animation
 * and, when it ends, hides the options and pops the back stack for each fragment tagged
 * "grid_menu_share_fragment". Both option views take their width from
 * ListMenuFragment.getShareMenu(), so that view must already be laid out when this dialog builds
 * its view.
 */
package com.ixvabex.android.reagepro.music.menu;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import java.util.List;

import jp.co.mk_group.mkportal.R;

public class ListMenuShareFragment extends DialogFragment {

    /**
     * Receiver of the chosen share type; set only by the one-argument constructor.
     */
    private Fragment _shareFragment;

    /**
     * Layout animation on the option container, replaced with a slide-out controller when closing.
     */
    private LayoutAnimationController _enterExitAnimation = null;
    private LinearLayout _bgMainView = null;

    public ListMenuShareFragment() {
    }

    public ListMenuShareFragment(Fragment shareFragment) {
        this._shareFragment = shareFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View parent = inflater.inflate(R.layout.menu_sharemenu, container, false);

        TextView text_share_menu_social = (TextView) parent.findViewById(R.id.menu_share_social);
        TextView text_share_menu_schedule = (TextView) parent.findViewById(R.id.menu_share_schedule);

        RelativeLayout _bgMenuView = (RelativeLayout) parent.findViewById(R.id.menu_share_menu_bg);
        _bgMainView = (LinearLayout) parent.findViewById(R.id.menu_share_menu);

        ConfigurationManager config = ConfigurationManager.getInstance(getActivity());

        Bundle arg = getArguments();
        // Text colour and option backgrounds come from configuration, defaulting to white text on
        // black.
        int textColor = config.getColor("default_menu_text_color", Color.WHITE);
        text_share_menu_schedule.setBackgroundColor(config.getColor("default_title_key_color", Color.BLACK));
        text_share_menu_social.setBackgroundColor(config.getColor("default_title_key_color", Color.BLACK));
        _bgMainView.setBackgroundColor(Color.TRANSPARENT);

        // The slide-in runs as a layout animation, so the options animate the first time the
        // container is laid out.
        Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom_grid);
        a.setDuration(400);
        _enterExitAnimation = new LayoutAnimationController(a);
        _bgMainView.setLayoutAnimation(_enterExitAnimation);

        text_share_menu_schedule.setTextColor(textColor);
        text_share_menu_social.setTextColor(textColor);

        // The arguments must be set and carry "is_share_social"; GONE removes the social option
        // from the layout rather than leaving a blank space.
        if (arg.getBoolean("is_share_social")) {
            text_share_menu_social.setVisibility(View.VISIBLE);
        } else {
            text_share_menu_social.setVisibility(View.GONE);
        }

        text_share_menu_schedule.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ContainShare) _shareFragment).shareClick(ListMenuFragment.ShareType.Scheduel_Share);
                closeMenu();
            }
        });

        text_share_menu_social.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ContainShare) _shareFragment).shareClick(ListMenuFragment.ShareType.Social_Share);
                closeMenu();
            }
        });

        // Taps on the surrounding background and on the container itself also close the menu with
        // the exit animation.
        _bgMenuView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });

        _bgMainView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });

        // Both options share one params object whose width copies the share menu's current width,
        // so the dialog lines up with it.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ListMenuFragment.getShareMenu().getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);

        text_share_menu_schedule.setLayoutParams(lp);
        text_share_menu_social.setLayoutParams(lp);

        return parent;
    }

    /**
     * Pops the back stack once for each current fragment tagged "grid_menu_share_fragment";
     * popBackStack only schedules the pop.
     */
    private void popBackAndExitMenu() {
        List<Fragment> currentFragments = getFragmentManager().getFragments();
        for (Fragment frg : currentFragments) {
            if (frg != null) {
                if (frg.getTag() != null && frg.getTag().toString().equals("grid_menu_share_fragment")) {
                    getFragmentManager().popBackStack();
                }
            }
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE must be requested before the dialog's content is set, which happens
        // after this method returns.
        Dialog d = super.onCreateDialog(savedInstanceState);

        Window window = d.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        window.requestFeature(Window.FEATURE_NO_TITLE);
        wlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        // A touch outside cancels the dialog directly, without running closeMenu's exit animation.
        d.setCanceledOnTouchOutside(true);

        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to be called before the dialog is created, which is why it is in onCreate.
        setStyle(STYLE_NO_FRAME, 0);
    }

    /**
     * Builds a new slide-out controller and starts it on the container's next draw; the back stack
     * is popped only when the slide-out ends.
     */
    public void closeMenu() {
        final Animation exitAnime = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_bottom_grid);
        exitAnime.setDuration(400);
        exitAnime.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the container stops the options from being drawn again after the
                // slide-out ends and before the pop takes effect.
                _bgMainView.setVisibility(View.INVISIBLE);
                popBackAndExitMenu();
            }
        });
        _enterExitAnimation = new LayoutAnimationController(exitAnime);
        _bgMainView.setLayoutAnimation(_enterExitAnimation);
        _bgMainView.invalidate();

        // The share button stays unclickable from here, so it cannot reopen the menu during the
        // close.
        ListMenuFragment._shareButton.setClickable(false);

    }
}
