/*
 * Shows one blog entry. onCreate reads the entry's fields and the custom list styles from the
 * fragment arguments. onCreateView builds the themed layout, starts a background thumbnail
 * download and adds a code-built web view to its holder. onActivityCreated then calls reload(),
 * which fills the date, the custom list badge and the title, and loads the description into the
 * web view after wrapping it in a raw HTML template whose colour placeholders are filled from
 * configuration. The share menu is enabled only for a valid URL. A submenu choice is passed to the
 * BlogContentFragment found in the fragment manager before this screen is popped.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Share;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.menu.ContainShare;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;
import com.ixvabex.android.reagepro.music.widget.CustomizableBabelView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.mk_group.mkportal.R;

/**
 * ブログ詳細画面.
 */
public class BlogDetailFragment extends CustomizableFragment
         implements ContainShare,ContainSubmenu
{
    /**
     * Does the same thing as a right swipe, popping back through the activity; an instance is
     * handed to the web view together with a handler so the web view can post it.
     */
    public class BackNotify implements Runnable
    {
        @Override
        public void run()
        {
            ((BaseActivity)BlogDetailFragment.this.getActivity()).performSwipeRightPopBack();
        }
    }

    private static final String TAG = "BlogDetailFragment";

    /**
     * Shared by every instance; the pattern gives a four-digit year, then a two-digit month and
     * day, separated by dots.
     */
    private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

    /**
     * Milliseconds handed to new Date(long) in reload(); zero or a negative value hides the date
     * row.
     */
    private long _pubDate = 0;

    private String _url;
    private String _title;
    private String _description;
    private String _header_text;
    private int    _header_icon_id;
    private String _imageUrl;
    /**
     * When true, onCreateView enables the submenu and sets its content; otherwise the submenu is
     * disabled.
     */
    private boolean _isAllList;
    
    private CustomWebView _webView;
    private RelativeLayout _webViewHolder;

	private ConfigurationManager.CustomListStyle[] _customLists;
	/**
	 * Caches searchCustomListRow results keyed by title; only titles that matched a keyword are
	 * stored.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
	private TextView _customListLabel;
	
	private BackNotify mNotify = new BackNotify();
	/**
	 * Created lazily in onCreateView on the thread that runs it, and kept across view recreations
	 * so the same handler is passed to each new web view.
	 */
	private Handler  mNotifyHandler = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        _url = args.getString("_url");
        // A non-empty override wins over "_title". Removing it from the arguments afterwards means
        // later reads of the bundle, including a recreated fragment, fall back to "_title".
        final String titleToOverride = args.getString("_title_override");
        if (TextUtils.isEmpty(titleToOverride))
        {
            _title = args.getString("_title");
        }
        else
        {
            _title = titleToOverride;
        }
        args.remove("_title_override");
        _pubDate = args.getLong("_pubDate");
        _description = args.getString("_description");
        _header_text = args.getString("_header_text");
        _header_icon_id = args.getInt("_header_icon_id");
        _imageUrl  = args.getString("_image_url");
        _isAllList = args.getBoolean("is_all_list");
        
        // Parsed once per fragment creation and then only read by searchCustomListRow.
        _customLists = ConfigurationManager.parseCustomLists(getActivity(), getArguments());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ConfigurationManager m = ConfigurationManager.getInstance(getActivity());
        
        // With the all-list flag set, the submenu is enabled and given no content plus this
        // fragment as its target, so subMenuItemClick receives the choices.
        if (_isAllList == true)
        {
            ((BaseActivity)getActivity()).disableSubMenu(false);
            ListMenuFragment.setSubMenuContent(null, this);
        }
        else
        {
            ((BaseActivity)getActivity()).disableSubMenu(true);
        }
        ListMenuFragment.setShareMenuContent(this, false);
        
        View root = inflater.inflate(R.layout.contents_blog_detail, null, false);
        
        View headerContainer = root.findViewById( R.id.contents_info_detail_header_container );
        
        View infoContents = root.findViewById( R.id.info_contents );
        infoContents.setBackgroundColor(m.getColor("default_contents_text_background_color",Color.WHITE));
        TextView infoDate = (TextView)root.findViewById( R.id.info_pub_date );
        infoDate.setTextColor(m.getColor("default_contents_main_text_color",Color.BLACK));
        _customListLabel = (TextView)root.findViewById( R.id.custom_list_label );
        _customListLabel.setTextColor(m.getColor("default_contents_main_text_color",Color.BLACK));
        TextView infoTitle = (TextView)root.findViewById( R.id.info_title );
        infoTitle.setTextColor(m.getColor("default_contents_sub_text_color",Color.BLACK));
        // The thumbnail is fetched only for a non-null, non-empty URL; otherwise the thumbnail
        // view keeps its layout default.
        if (_imageUrl != null && "".equals(_imageUrl) == false) {
        	imageDownload(_imageUrl);
        }
        View divider_Line= root.findViewById( R.id.divider_Line );
        divider_Line.setBackgroundColor(m.getColor("default_contents_base_background_color",Color.GRAY));
        // The header block appears only when header text was supplied; its text colour falls back
        // from the category colour to "text_color" and then to black.
        if (_header_text != null) {
	        headerContainer.setVisibility(View.VISIBLE);
	        
	        Bundle args = getArguments();
           
	        CustomizableBabelView header =(CustomizableBabelView)headerContainer.findViewById( R.id.contents_info_detail_header );
	        header.setConfiguration(args);
	        TextView header_text = (TextView)header.findViewById( R.id.contents_info_detail_header_text );
	        header_text.setText(_header_text);
	        header_text.setTextColor(m.getColor(args, "contents_photo_category_all_text_color", m.getColor(args, "text_color", Color.BLACK)));
            header_text.setBackgroundDrawable(m.getDrawable(args, "contents_photo_category_all_background"));
            // getInt returns 0 when the key is absent, so only a positive resource id replaces the
            // icon defined in the layout.
            if(_header_icon_id > 0) {
            	ImageView header_icon =(ImageView)headerContainer.findViewById( R.id.contents_info_detail_header_icon );
            	header_icon.setImageResource(_header_icon_id);
            }
        } else {
	        headerContainer.setVisibility(View.GONE);
        }
        
        _webViewHolder = (RelativeLayout)root.findViewById( R.id.contents_info_detail_webview );
        // A new web view is built on every view creation and added to the holder at the end of
        // this method, matching the parent's width and wrapping its content's height.
        _webView = new CustomWebView(getActivity());
        _webView.setBackgroundColor(m.getColor("default_contents_text_background_color",Color.WHITE));
        // On API 14 and 15 the layer type is set to software through reflection; any failure is
        // swallowed and the default rendering stays.
        if(Build.VERSION.SDK_INT == 14 ||  Build.VERSION.SDK_INT == 15) { // ICS: use software rendering
        	try {
        		Method method = _webView.getClass().getMethod("setLayerType", int.class, Paint.class);
        		method.invoke(_webView, View.LAYER_TYPE_SOFTWARE, null);
	        } catch (Throwable e) {
	        }
        }
        // Overview mode together with a wide viewport scales the page to fit the screen width.
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setVerticalScrollBarEnabled(false);
        _webView.setWebViewClient(new CustomWebViewAppLinkClient(this));
        
        // Only a right swipe acts, popping back; a left swipe is deliberately a no-op.
        root.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext())
        {
            @Override
            public void onSwipeRight()
            {
                ((BaseActivity)BlogDetailFragment.this.getActivity()).performSwipeRightPopBack();
            }
            
            @Override
            public void onSwipeLeft()
            {
            }
        });

		if (mNotifyHandler == null) {
			mNotifyHandler = new Handler();
		}
		_webView.SetNotifyBackHandler(mNotifyHandler,  mNotify);

        _webViewHolder.addView(_webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        
        return root;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Sharing is disabled when the URL is null, empty or rejected by URLUtil.isValidUrl, and
        // enabled otherwise.
        if( _url == null || _url.length() == 0 || URLUtil.isValidUrl(_url) == false )
        {
            ((BaseActivity)getActivity()).disableShareMenu(true);
        }
        else
        {
            ((BaseActivity)getActivity()).disableShareMenu(false);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ((BaseActivity)getActivity()).disableSocialAction();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // reload() needs getView(), which is set only after onCreateView returns, so the first
        // render happens here.
        reload();
    }
    
    /**
     * Replaces the displayed fields and re-renders them. It must be called only after the view
     * exists, because reload() reads getView().
     */
    public void reload(String title, String description, long pubDate, String url)
    {
        _title = title;
        _description = description;
        _pubDate = pubDate;
        _url = url;
        
        reload();
    }
    
    private void reload()
    {
        TextView infoDate = (TextView)getView().findViewById( R.id.info_pub_date );
        if( _pubDate > 0 )
        {
            infoDate.setVisibility(View.VISIBLE);
            String pubDateText = String.format("%s", _dateFormat.format(new Date(_pubDate)));
            infoDate.setText(pubDateText);
        }
        else
        {
            infoDate.setVisibility(View.GONE);
        }
        ImageView infImage = (ImageView)getView().findViewById( R.id.custom_list_image );
        // The lookup uses the original "_title" argument, not the override or a title passed to
        // reload(String, ...), so the badge stays tied to the launch arguments.
        ConfigurationManager.CustomListStyle c_list = searchCustomListRow(getArguments().getString("_title"));
        if (c_list == null) {
            _customListLabel.setVisibility(View.GONE);
            infImage.setVisibility(View.GONE);
        } else {
            _customListLabel.setVisibility(View.VISIBLE);
            _customListLabel.setText(c_list.getLabel());
            infImage.setVisibility(View.VISIBLE);
            ConfigurationManager m = ConfigurationManager.getInstance(getActivity());
            // The drawable loaded for the style must be a BitmapDrawable, because it is cast
            // before its bitmap is taken.
            infImage.setImageBitmap(((BitmapDrawable)m.loadDrawable(c_list.getImage())).getBitmap());
        }
            
        TextView infoTitle = (TextView)getView().findViewById( R.id.info_title );
        infoTitle.setText(_title);
        
        StringBuffer bodyHtml = new StringBuffer();
        // The description is inserted as raw HTML inside the wrapper elements, not escaped.
        bodyHtml.append(String.format("<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>",_description));
        
        // The "text_color" argument defaults to white and serves as the fallback for both the main
        // and the sub text colours of the template.
        int color = ConfigurationManager.getInstance(getActivity()).getColor(getArguments(), "text_color", Color.WHITE);
        String content = bodyHtml.toString();
        content = _createHtmlSource(content, color);
        content = Util.filterInformationHtml(content);
        _webView.loadDataWithBaseURL("about:blank", content, "text/html", "UTF-8", null);
    }
    
    private String _createHtmlSource(String content, int color)
    {
        String srcHtml = _getHtmlTemplate();

        // Keeps only the red, green and blue channels as #RRGGBB, so alpha is dropped; for
        // example, 0x80123456 becomes "#123456" and Color.WHITE becomes "#FFFFFF".
        String htmlStringColor = String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));

        final ConfigurationManager cm = ConfigurationManager.getInstance(getActivity());
        
        int mainColor = cm.getColor("default_contents_main_text_color", color);
        String htmlStringMainColor = String.format("#%02X%02X%02X", Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));

        color = cm.getColor("default_contents_sub_text_color", color);
        String htmlStringSubColor = String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));

        // The two background colours fall back to gray rather than to the passed colour; the color
        // variable is reused for each step.
        color = cm.getColor("default_contents_text_background_color", Color.GRAY);
        String htmlStringBgColor = String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));

        color = cm.getColor("default_contents_base_background_color", Color.GRAY);
        String htmlStringBaseBgColor = String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));

        // The description is substituted first, so any placeholder text inside the description is
        // itself replaced by the colour replacements that follow.
        final String resultHtml = srcHtml.replace("${description}", content).
                                          replace("${color}", htmlStringColor).
                                          replace("${mainColor}", htmlStringMainColor).
                                          replace("${subColor}", htmlStringSubColor).
                                          replace("${bgColor}", htmlStringBgColor).
                                          replace("${baseBgColor}", htmlStringBaseBgColor);

        return resultHtml;
    }

    private String _getHtmlTemplate()
    {
        InputStream inStream = null;

        try
        {
            // The template is resolved by name at run time from the raw resources of the
            // activity's package.
            int id = getActivity().getResources().getIdentifier("web_view_blog_template", "raw", getActivity().getPackageName());

            inStream = getActivity().getResources().openRawResource(id);

            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
            StringBuffer buff = new StringBuffer();

            // Each line is appended with "\n", so CRLF endings become LF and the result always
            // ends with a newline.
            for (String line = "";;)
            {
                line = reader.readLine();
                if (line != null)
                {
                    buff.append(line).append("\n");
                }
                else
                {
                    break;
                }
            }

            return buff.toString();
        }
        catch (IOException e)
        {
            Log.e(TAG, "error while reading html template.", e);
            // An empty template makes _createHtmlSource return an empty string, so the web view
            // shows a blank page.
            return "";
        }
        finally
        {
            // Closing the raw stream also releases the reader wrapped around it; a failure to
            // close is ignored.
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    @Override
    public void shareClick(ListMenuFragment.ShareType type)
    {
        // Only social sharing is handled, sending the current title and URL; other share types are
        // ignored.
        if (type.equals(ListMenuFragment.ShareType.Social_Share))
        {
            Intent shareIntent = Share.socialShare(_title, _url);
            startActivity(shareIntent);
        }
    }
    
    private void imageDownload(String url) {
    	
    	// Downloads and decodes on a background thread; onPostExecute runs on the main thread,
    	// where the view can be touched.
    	new AsyncTask<String, Void, Bitmap>() {
    		@Override
    		protected Bitmap doInBackground(String... urls) {
    			InputStream input = null;
    			try {
    				input = new URL(urls[0]).openStream();
    				// decodeStream returns null for data it cannot decode; onPostExecute treats
    				// that the same as a failed download.
    				return BitmapFactory.decodeStream(input);
    			} catch (IOException e) {
    				e.printStackTrace();
    				return null;
    			} finally {
    				if (input != null) {
    					try {
    						input.close();
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				}
    			}
    		}
    		
    		@Override
    		protected void onPostExecute(Bitmap bitmap) {
    			if (bitmap == null) {
    				return;
    			}
    			View v = getView();
    			// The view can be destroyed before the download finishes, and then the result is
    			// dropped.
    			if (v == null) {
    				return;
    			}
    			
    			ImageView imageView =(ImageView)v.findViewById( R.id.blog_detail_thumbnail);
    			Bitmap resized = Util.resizeBitmapToDisplaySize(getActivity(), bitmap);

    			imageView.setImageBitmap(resized);
    		}
    		
    	}.execute(new String[]{url});
    }

	@Override
	public void subMenuItemClick(int which) {
		// Only the first BlogContentFragment found receives the position. This fragment is popped
		// even when none is found.
		for (Fragment fragment : getFragmentManager().getFragments())
        {
			if (fragment instanceof BlogContentFragment)
			{
				((BlogContentFragment)fragment).setSubmenuPosition(which);
				break;
			}
        }
		getFragmentManager().popBackStack();
	}
	/**
	 * カスタムリスト定義探索.
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
		if (_customListRows.containsKey(title)) {
			return _customListRows.get(title);
		}
		// Keywords are checked in array order and the first one contained in the title wins; for
		// example, with keywords "Live" and "Tour", the title "Live Tour report" matches "Live". A
		// non-matching title is not cached, so it is scanned again on every call.
		for (int i = 0; i < _customLists.length; i++) {
			if (title.contains(_customLists[i].getKeyword())) {
				_customListRows.put(title, _customLists[i]);
				return _customLists[i];
			}
		}
		return null;
	}
	
	/**
	 * 同一アクションでの遷移を許可するか否か.
	 */
	@Override
	public boolean isFireActionOnSameAction() {
		return true;
	}
}
