/*
 * Shows the user's push notices as a list inside a support Fragment. onCreateView builds the
 * adapter and calls initData. On an empty adapter, initData sets the title through the host and
 * asks the server for the list when the device is online. onCreateView then fills the adapter from
 * the local database, capped at a stored maximum. When the server answers, onResponseSuccess saves
 * the notices locally, records the last send time, clears the adapter and reloads it from the
 * database, so the shown rows come from the database rather than straight from the response.
 * Tapping a row passes its notice to the host activity, which must implement
 * OnFragmentSdkNoticeListener.
 */
package jp.co.garvebex.sdk.push.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.PushSdkResponseHandler;
import jp.co.garvebex.sdk.push.R;
import jp.co.garvebex.sdk.push.db.LocalDb;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.DateTimeUtils;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

/**
 * Use the {@link SdkMessageListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SdkMessageListFragment extends Fragment implements View.OnClickListener, PushSdkResponseHandler<NoticeResponseDto[]> {
    private static final String TAG = "MessageList";


    /**
     * Host callbacks, set in onAttach and cleared in onDetach and after a row tap; every use
     * checks it for null first.
     */
    private OnFragmentSdkNoticeListener mListener;


    ListView lstMessage;


    /**
     * Created in onCreateView; initData does nothing while this is still null, so a call made
     * before the view exists is ignored.
     */
    private NoticeAdapter noticeAdapter;
    /**
     * Attaching activity, used as the Context for the network check, LocalDb and system services;
     * set in onAttach only after the listener cast succeeds.
     */
    private Activity mActivity;
    /**
     * Read in onCreateView and reused in onResponseSuccess so both database loads use the same row
     * cap.
     */
    private int maxMessage;

    public static SdkMessageListFragment newInstance() {
        SdkMessageListFragment fragment = new SdkMessageListFragment();
        return fragment;
    }

    public SdkMessageListFragment() {
        // Required empty public constructor
    }

    /**
     * Acts only while the adapter exists and holds no rows, so a list already on screen is not
     * fetched again; offline it goes to onResponseError with code 0 instead of calling the server.
     */
    public void initData() {
        if (noticeAdapter != null && noticeAdapter.getCount() <= 0) {
            if (mListener != null) {
                mListener.setTitle(getString(R.string.sdk_message_title_text));
            }
            if (PushSDKManager.isNetworkOnline(mActivity)) {
                PushSDKManager.getListNotice(mActivity, this);
            } else {
                onResponseError(0, "No Network");
            }


        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdk_fragment_message_list, container,
                false);
        lstMessage = (ListView) view.findViewById(R.id.lstMessage);
        noticeAdapter = new NoticeAdapter(mActivity);
        lstMessage.setAdapter(noticeAdapter);
        lstMessage.setCacheColorHint(Color.WHITE);
        // The adapter was created just above and is still empty here, so the server request starts
        // before the cached rows below are added; a successful response later clears and replaces
        // those rows.
        initData();


        //load list message local DB
        LocalDb localdb = new LocalDb(mActivity);
        // Falls back to 100 rows when the preference has never been set.
        maxMessage = CustomSharedPreferences.getPreferences("max_saved_message_pref", 100);
        NoticeResponseDto[] resultArray = localdb.getListLocalMessage(maxMessage);
        // A null result leaves the list empty until the server response fills it.
        if (resultArray != null) {
            noticeAdapter.addAllNotices(resultArray);
            PushSDKLog.e("[CACHE DB]", "get list message count " + resultArray.length + " (Memory " + getAvailableMemory() + ")");
        }


        return view;
    }

    /**
     * Returns the system-wide available memory in bytes from ActivityManager.MemoryInfo; it is
     * used only inside the log lines.
     */
    private long getAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails this cast, and the exception is
            // rethrown with a readable message.
            mListener = (OnFragmentSdkNoticeListener) activity;
            mActivity = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callbacks the host activity provides; this fragment calls only setTitle and
     * showMessageDetail.
     */
    public interface OnFragmentSdkNoticeListener {
        void showProgressBar();

        void hideProgressBar();

        public void setTitle(String title);

        void showMessageList();

        void showMessageDetail(NoticeResponseDto notice);

        public void setHeader(int id);
    }

    @Override
    public void onResponseSuccess(NoticeResponseDto[] response) {
        PushSDKLog.i(TAG, "Get List Notice success");


        // Nothing is cleared or saved when the body is null or the fragment was never attached.
        if (response == null || mActivity == null) return;


        // Clearing first keeps the cached rows added in onCreateView from appearing twice after
        // the reload below.
        noticeAdapter.clear();
        PushSDKLibs.saveLocalPush(mActivity, response);
        //Store last receive message datetime
        if (response.length > 0) {
            // The code treats the last array element as the most recent notice; with three
            // notices, response[2].send_datetime is formatted as yyyy-MM-dd HH:mm:ss and saved,
            // while a null date saves nothing.
            Date lastRecvDate = response[response.length - 1].send_datetime;
            if (lastRecvDate != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                PushSDKManager.saveGetListDate(sdf.format(lastRecvDate));
            }
        }

        //load list message local DB
        LocalDb localdb = new LocalDb(mActivity);
        // Reloads from the database, which now includes the notices saved above, using the same
        // maxMessage cap as onCreateView.
        NoticeResponseDto[] resultArray = localdb.getListLocalMessage(maxMessage);
        noticeAdapter.addAllNotices(resultArray);
        noticeAdapter.notifyDataSetChanged();
        PushSDKLog.e("[CACHE DB]", "get list message count after updated " + noticeAdapter.getCount() + " (Memory " + getAvailableMemory() + ")");
    }

    @Override
    public void onResume() {
        // fragment visible to user
        if (noticeAdapter != null) {
            // Redraws rows on return so read markers, which getView reads from preferences, show
            // any change made while the fragment was hidden.
            noticeAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void onResponseError(int code, String reason) {
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * Kept in each row's tag; the notice field is reset on every getView, so a recycled row's
     * click handler sends the notice currently shown.
     */
    static class MessageViewHolder {
        NoticeResponseDto notice;
        TextView tvTitle, tvDate;
        ImageView imRead;

        public MessageViewHolder(View view) {
            tvTitle = (TextView) view.findViewById(R.id.sdk_tvTitle);
            tvDate = (TextView) view.findViewById(R.id.sdk_tvDate);
            imRead = (ImageView) view.findViewById(R.id.ic_read);
        }

        public void setNotice(NoticeResponseDto notice) {
            this.notice = notice;
        }
    }

    private class NoticeAdapter extends ArrayAdapter<NoticeResponseDto> {
        private Context context;

        public NoticeAdapter(Context context) {
            super(context, R.layout.sdk_notice_list_item);
            this.context = context;

        }

        /**
         * Ignores a null array and appends items in array order after any rows already present.
         */
        public void addAllNotices(NoticeResponseDto[] items) {
            if (items == null) return;
            for (NoticeResponseDto item : items) {
                this.add(item);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MessageViewHolder holder;
            // A row is inflated only when there is no recycled view, so the click listener is
            // attached once per inflated row and reads the holder from the tag at click time.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.sdk_notice_list_item, parent, false);
                holder = new MessageViewHolder(convertView);

                convertView.setTag(holder);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null && v.getTag() != null) {
                            MessageViewHolder holder = (MessageViewHolder) v.getTag();
                            mListener.showMessageDetail(holder.notice);
                            // Clearing the listener makes any later tap do nothing until onAttach
                            // runs again.
                            mListener = null;

                        }
                    }
                });

            } else {
                holder = (MessageViewHolder) convertView.getTag();
            }

            holder.setNotice(getItem(position));

            holder.tvTitle.setText(getItem(position).title);
            holder.tvDate.setText(DateTimeUtils.dateToString(getItem(position).send_datetime, "yyyy/MM/dd"));
            // Resets both fields to plain monospace first, because a recycled row may still be
            // bold from an earlier item.
            holder.tvTitle.setTypeface(Typeface.MONOSPACE);
            holder.tvDate.setTypeface(Typeface.MONOSPACE);

            // The preference is keyed by the message id as text, such as "42", and defaults to
            // true; true, including an id with no stored entry, shows the ic_read icon with bold
            // text, while false hides the icon.
            if (CustomSharedPreferences.getPreferences(String.valueOf(getItem(position).id), true)) {
                holder.imRead.setVisibility(View.VISIBLE);
                holder.tvTitle.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                holder.tvDate.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            } else {
                holder.imRead.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

}
