/*
 * Shows the detail page of one disc. onCreate reads the detail URL from the arguments, and
 * onCreateView finds and tints the views. When the network is up, onCreateView starts
 * AdditionalDataDonwloadTask, which fetches the disc detail and then its track list. Once both
 * have arrived on the UI thread, bindContentToView fills the views, starts ImageDownloadTask for
 * the jacket image, wires the buy button and track rows, and turns on social sharing. mDiscContent
 * and mTracks are written by the background task and used only after it finishes. onDestroy
 * cancels both tasks and turns sharing off again.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.widget.WrapContentListView;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.BaseModalActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.CustomizableActivity;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.music.AvexDiscDetailDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicListDownloadTask;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.header.ModalHeaderFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizableWrapContentListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.mk_group.mkportal.R;

public class NewAvexDiscographyDetailFragment extends CustomizableFragment {

    /**
     * Argument key under which callers pass the disc detail URL; the track list URL is derived
     * from it in onCreateView.
     */
    public static final String ARG_KEY_DETAIL_URL = "_detail_url";
    /**
     * Formats the release date as a four-digit year and a two-digit month and day, each followed
     * by its Japanese unit character.
     */
    private static final SimpleDateFormat FORMAT_RELEASE_DATE = new SimpleDateFormat("yyyy年MM月dd日", Locale.JAPAN);

    private String mDetailUrl;
	/**
	 * Filled by AdditionalDataDonwloadTask on its worker thread and null until that task
	 * completes; bindContentToView, showBuyDialog and ImageDownloadTask all read it.
	 */
	private AvexDiscDetailDownloadTask.DiscDetailContent mDiscContent;
    /**
     * Tracks parsed from the music list URL, in the same order as the rows given to the track
     * adapter, so onTrackItemClick can look one up by row position.
     */
    private List<AvexMusicListDownloadTask.Music> mTracks;

    private AdditionalDataDonwloadTask mDownloadTask;
	private ImageDownloadTask mImageDownloadTask;

	private ImageView mViewThumbnail;
	private TextView mViewTitle;
	private TextView mViewArtist;
	private TextView mViewDescription;
	private TextView mViewInfo;
	private ImageButton mButtonBuy;
	private CustomizableWrapContentListView mViewTracks;
    /**
     * Configured text color, black by default, applied to every text view here and passed on to
     * the track adapter.
     */
    private int mTextColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mDetailUrl = args.getString(ARG_KEY_DETAIL_URL);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.contents_avex_new_discography_album, null, false);

        ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
        mTextColor = cm.getColor(getArguments(), "text_color", Color.BLACK);

        mViewThumbnail = (ImageView) root.findViewById(R.id.new_discography_thumbnail);
        mViewTitle = (TextView) root.findViewById(R.id.new_discography_title);
        mViewTitle.setTextColor(mTextColor);
        mViewArtist = (TextView) root.findViewById(R.id.new_discography_artist);
        mViewArtist.setTextColor(mTextColor);
        mViewDescription = (TextView) root.findViewById(R.id.new_discography_description);
        mViewDescription.setTextColor(mTextColor);
        // Swaps in a custom link handler so taps on links in the HTML description are routed
        // through Util.handleUrlOpen.
        mViewDescription.setMovementMethod(new CustomLinkMovementMethod());
        mViewInfo = (TextView) root.findViewById(R.id.new_discography_info);
        mViewInfo.setTextColor(mTextColor);
        mButtonBuy = (ImageButton) root.findViewById(R.id.new_discography_buy_button);
        // Builds the buy button image from the configured album_buy_button entry, with a separate
        // look for the pressed state.
        StateListDrawable stateListDrawable = cm.getStateListDrawable(getArguments(), "album_buy_button", new int[]{android.R.attr.state_pressed});
        mButtonBuy.setImageDrawable(stateListDrawable);
        mViewTracks = (CustomizableWrapContentListView) root.findViewById(R.id.new_discography_tracks);
        mViewTracks.setOnItemClickListener(new WrapContentListView.OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, int position) {
                onTrackItemClick(mViewTracks, view, position);
            }
        });
        /**
         * APIからのデータ取得
         */
        if ( Util.isNetworkConnected(getActivity()) ) {
            mDownloadTask = new AdditionalDataDonwloadTask(true);
            // The music list URL is the detail URL with every /disc/ replaced by /music_list/, so
            // .../disc/A1 becomes .../music_list/A1. The task fetches the two URLs in that order.
            mDownloadTask.execute(mDetailUrl, mDetailUrl.replace("/disc/", "/music_list/"));
        } else {
            MultipleLanguagesManager mlm = MultipleLanguagesManager.getInstance(getActivity());
            Toast.makeText(getActivity(), mlm.getMessageResource("alert_message_network"), Toast.LENGTH_SHORT).show();
            // With no connection nothing is loaded, so the layout is hidden rather than shown with
            // empty fields.
            root.setVisibility(View.INVISIBLE);
        }
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);
		if (header != null && header instanceof ModalHeaderFragment) {
			// The title is set only when the header in this activity is the modal header.
			header.setTitleText("商品詳細");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

        ((CustomizableActivity) getActivity()).disableSocialShare();

		if (mDownloadTask != null) {
			// cancel(false) does not interrupt a request that is already running, but once a task
			// is cancelled AsyncTask calls onCancelled instead of onPostExecute, so nothing gets
			// bound.
			mDownloadTask.cancel(false);
			mDownloadTask = null;
		}
		if (mImageDownloadTask != null) {
			mImageDownloadTask.cancel(false);
			mImageDownloadTask = null;
		}
	}
	
	private void showBuyDialog() {
        /* Analytics */
        Tracker.getSession().trackMusicEvent(Tracker.MusicType.Album, Tracker.MusicEvent.Buy, mDiscContent.getPrdName());
        // Row 0 holds store names and row 1 the matching URLs, the same layout that
        // onTrackItemClick passes on as names and URLs.
        String[][] storeArray = mDiscContent.getStoreArray();
		AvexDiscographyStoreDialog.showBuyDialog(getActivity(), storeArray[0], storeArray[1]);
	}

	/**
	 * Opens the track page for the tapped row. The track's store and download store names and URLs
	 * and its trial value are passed through the argument bundle.
	 */
	private void onTrackItemClick(CustomizableWrapContentListView list, View view, int position) {
        AvexMusicListDownloadTask.Music music = mTracks.get(position);
		NewAvexDiscographyTrackFragment fragment = new NewAvexDiscographyTrackFragment();
        String[][] storeArray = music.getStoreArray();
        String[][] downloadStoreArray = music.getDownloadStoreArray();
        // A track with no store, no download store and no trial has nothing to show, so the tap is
        // ignored.
        if (storeArray[0].length <= 0 && downloadStoreArray[0].length <= 0 && TextUtils.isEmpty(music.getTrial())) return;

        // This fragment's own argument bundle is reused. The track keys are added next to the
        // configuration it already carries before it is handed to the track page.
        Bundle args = getArguments();
        args.putString("_track_name", music.getMusicName());
        args.putStringArray("_track_store_names", storeArray[0]);
        args.putStringArray("_track_store_urls", storeArray[1]);
        args.putStringArray("_track_download_store_names", downloadStoreArray[0]);
        args.putStringArray("_track_download_store_urls", downloadStoreArray[1]);
        args.putString("_trial", music.getTrial());

        fragment.setArguments(args);

		// Whichever activity type hosts this fragment places the track page; for any other host
		// the tap does nothing.
		if (getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).setContent(fragment);
		else if (getActivity() instanceof BaseModalActivity)
			((BaseModalActivity) getActivity()).setContent(fragment);
	}

	/**
	 * Runs on the UI thread after both downloads are done and relies on mDiscContent and mTracks
	 * being set.
	 */
	private void bindContentToView() {

        /* 画像ロード */
        mImageDownloadTask = new ImageDownloadTask();
        mImageDownloadTask.execute();

        /* 各種要素バインド */
        mViewTitle.setText(mDiscContent.getPrdName());
        mViewArtist.setText(mDiscContent.getArtistName());
        // The buy button is shown only when hasStore reports a store. Otherwise it is removed from
        // the layout.
        mButtonBuy.setVisibility(mDiscContent.hasStore() ? View.VISIBLE : View.GONE);
        mButtonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBuyDialog();
            }
        });
        // The comment is HTML, so it is turned into styled text; when the comment is absent, the
        // description keeps whatever the layout holds.
        if (mDiscContent.getPrdComment() != null) mViewDescription.setText(Html.fromHtml(mDiscContent.getPrdComment()));
        Date date = new Date(mDiscContent.getReleaseDate());
        // Product type, code and price are inserted as given, with a yen sign and a tax-excluded
        // note around the price.
        mViewInfo.setText(String.format("形態：[%s] / 品番：%s / 価格：¥%s(税抜) / 発売日：%s ", mDiscContent.getPrdType(), mDiscContent.getPrdCd(), mDiscContent.getPrice(), FORMAT_RELEASE_DATE.format(date)));
        NewAvexDiscographyTracksAdapter adapter = new NewAvexDiscographyTracksAdapter(getActivity(), mTracks, mTextColor);
        mViewTracks.setConfiguration(getArguments());
        mViewTracks.setAdapter(adapter);
        // Social Share Activate
        if ( !TextUtils.isEmpty(mDiscContent.getShareUrl()) )
            ((CustomizableActivity) getActivity()).setSocialShareEnabled(createShareText(mDiscContent), mDiscContent.getShareUrl());
    }

    /**
     * Joins the product name, then the genre and the configured site name when each is non-empty,
     * with " | " between them, so a name, genre and site give "Name | Genre | Site".
     */
    private String createShareText(AvexDiscDetailDownloadTask.DiscDetailContent detail) {
        StringBuilder builder = new StringBuilder(detail.getPrdName());
        if ( !TextUtils.isEmpty(detail.getGenre()) )
            builder.append(" | " + detail.getGenre());
        String siteName = ConfigurationManager.getInstance(getActivity()).getString("default_share_site_name", "");
        if ( !TextUtils.isEmpty(siteName) )
            builder.append(" | " + siteName);
        return builder.toString();
    }

    /**
     * Catches a finger-up on a URL span and opens the link through Util.handleUrlOpen. Every other
     * touch falls through to the normal LinkMovementMethod handling.
     */
    private class CustomLinkMovementMethod extends LinkMovementMethod {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if ( action == MotionEvent.ACTION_UP ) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Converts the touch point from view coordinates to text layout coordinates by
                // removing padding and adding scroll. For example, x=50 with 10 padding and no
                // scroll gives 40.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                // The character offset under the touch decides which span, if any, was hit.
                int off = layout.getOffsetForHorizontal(line, x);

                URLSpan[] spans = buffer.getSpans(off, off, URLSpan.class);
                if (spans.length != 0) {
                    // Only the first span found at that offset is used, and its URL is passed as
                    // both arguments.
                    String url = spans[0].getURL();
                    Util.handleUrlOpen(getActivity(), url, url);
                    return true;
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }

	/**
	 * Loads the jacket image from mDiscContent. The loading placeholder stays when the URL is
	 * empty or the request throws a network error.
	 */
	private class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {

		@Override
		protected void onPreExecute() {
			mViewThumbnail.setImageResource(R.drawable.default_rss_loading);
		};
		
		@Override
		protected byte[] doInBackground(Void... params) {
			try {
				HttpClient httpClient = new HttpClient();
				String imageUrl = mDiscContent.getImageUrl();
				if (!TextUtils.isEmpty(imageUrl)) return httpClient.getBinary(imageUrl);
			} catch (HttpNetworkException e) { 
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(byte[] result) {
			if (result != null) {
				Bitmap icon = BitmapFactory.decodeByteArray(result, 0, result.length);
				mViewThumbnail.setImageBitmap(icon);
			}
		}
	}

	/**
	 * Fetches the disc detail and then the track list in one background job, optionally behind a
	 * cancelable progress dialog.
	 */
	private class AdditionalDataDonwloadTask extends AsyncTask<String, Void, Void> {

		private boolean mIsShowProgressDialog;
		private ProgressDialog mProgressDialog = null;

		AdditionalDataDonwloadTask(boolean flag) {
			mIsShowProgressDialog = flag;
		}

		@Override
		protected void onPreExecute() {
			if (mIsShowProgressDialog) {
				mProgressDialog = new ProgressDialog(getActivity());
		        mProgressDialog.setMessage("Loading...");
		        mProgressDialog.setCancelable(true);
		        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Canceling the dialog cancels the task, so the page is never bound.
						cancel(false);
						dialog.dismiss();
					}
				});
		        mProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
            if ( isCancelled() ) return  null;
			AvexDiscDetailDownloadTask discTask = new AvexDiscDetailDownloadTask(getActivity(), AvexMusicData.getDownloadSiteNames(getActivity()));
            mDiscContent = discTask.downloadDiscDetailAndParse(params[0]);
            // Checked between the two downloads, so a cancel stops the task before the track list
            // request.
            if ( isCancelled() ) return  null;
            AvexMusicListDownloadTask musicTask = new AvexMusicListDownloadTask(getActivity(), AvexMusicData.getDownloadSiteNames(getActivity()));
            mTracks = musicTask.downloadMusicAndParse(params[1]);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed before the checks below, so it closes whether or not the
			// content gets bound.
			if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
            // Binding is skipped when the fragment is detached, because its views no longer belong
            // to a shown page.
            if ( isCancelled() || isDetached() ) return;
            bindContentToView();
		}
	}
}
