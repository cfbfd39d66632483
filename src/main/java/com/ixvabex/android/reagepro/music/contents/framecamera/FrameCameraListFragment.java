/*
 * Shows the frame list. It loads frame rows from FramecameraDao on a background UpdateTask,
 * filters them into beans and hands them to FrameCameraListAdapter. Tapping a row does one of
 * three things: it purges an expired or delete-flagged acquired frame and reloads; it explains by
 * Toast how to acquire a frame not yet acquired; or it stores the frame as the last selection and
 * pops back. reload and onDestroy cancel any pending UpdateTask, so at most one is kept in
 * mUpdateTask.
 */
package com.ixvabex.android.reagepro.music.contents.framecamera;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.event.SightseeingDao;
import com.ixvabex.android.reagepro.music.contents.point.PointFramesBean;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.mk_group.mkportal.R;

public class FrameCameraListFragment extends CustomizableFragment {

	private FrameCameraListAdapter mAdapter;
	private MultipleLanguagesManager mMultipleLanguagesManager;
	private UpdateTask mUpdateTask;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.content_frame_camera_list,
				container,
				false);

		mMultipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());

		ListView lv = (ListView) view.findViewById(R.id.frame_listview);
		// A right swipe calls the host's performSwipeRightPopBack, so the host activity must be a
		// BaseActivity.
		lv.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext(), true){

			@Override
			public void onSwipeRight() {
				((BaseActivity)FrameCameraListFragment.this.getActivity()).performSwipeRightPopBack();
			}
		});

		// The adapter starts empty and is filled when reload's task finishes. The fragment
		// arguments serve as the adapter's config Bundle, so they must not be null.
		mAdapter = new FrameCameraListAdapter(getActivity(), new ArrayList<PointFramesBean>(),
											  R.layout.content_frame_camera_list_item, this.getArguments());
		if (lv.getAdapter() == null) {
			lv.setAdapter(mAdapter);
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, final int position,
					long id) {

				final PointFramesBean bean = mAdapter.getItem(position);

				if(bean == null){
					return;
				}

				final FramecameraDao dao = FramecameraDao.getInstance(getActivity().getApplicationContext());

				// Because && binds tighter than ||, this reads (acquired and delete_flg != 0) or
				// out of due date. An expired frame therefore takes this branch whether or not it
				// was acquired.
				if(FrameCameraUtil.isAcquiredFrame(getActivity().getApplicationContext(), bean.getFrame_id()) &&
				   dao.select("frame_acouired", bean.getFrame_id()).getAsInteger(
						   RssData.FrameAcquiredField.delete_flg.name()).intValue() != 0
				  || ! FrameCameraUtil.isInDueDate(bean.getExpiration_date()))
				{
					// 取得済みで削除フラグあり
					// または有効期限切れ
					dao.delete("frame_acouired", bean.getFrame_id());

					// The frame row itself is deleted only when the bean's own delete flag is
					// non-zero; otherwise only the acquisition record is removed.
					if (bean.getFrame_delete_flg() != 0) {
						dao.delete("frame", bean.getFrame_id());
					}
					
					FrameCameraUtil.userDeleteFrameLInfomation(getActivity().getApplicationContext(),
							bean.getFrame_id());
				
					reload();

					return;

				}else if(!FrameCameraUtil.isAcquiredFrame(getActivity().getApplicationContext(), bean.getFrame_id())){

					// フレーム未取得

					if(bean.getMessage() != null && ! bean.getMessage().isEmpty()){
						Toast.makeText(getActivity().getApplicationContext(), bean.getMessage(), Toast.LENGTH_SHORT).show();

					} else {
						// If the bean has no message, titles of checked-in spots from the
						// acquisition conditions are joined with commas. Titles "A" and "B" give
						// "A,B", which fills the framecamera_no_frame pattern. Spots with no
						// check-in data or an empty title are skipped, and the default message is
						// used when none remain.
						List<ContentValues> aquisitionConditionDatas =
								dao.selectAll("frame_acquisition_condition", bean.getFrame_id());

						if(aquisitionConditionDatas.size() > 0){
							StringBuffer conditionMessages = new StringBuffer();

							for( ContentValues values : aquisitionConditionDatas ){
								String spotId = values.getAsString(RssData.FrameAcquisitionCondition.spot_id.name());
								ContentValues checkinData =
										SightseeingDao.getInstance(getActivity().getApplicationContext())
												.getCheckinData(String.format("%d/" + spotId, 10000));

								if(checkinData != null &&
										checkinData.getAsString(RssData.CheckinField.title.name()) != null &&
										! checkinData.getAsString(RssData.CheckinField.title.name()).isEmpty() ){
									if(conditionMessages.length() != 0){
										conditionMessages.append(",");
									}
									conditionMessages.append(checkinData.getAsString(RssData.CheckinField.title.name()));
								}
							}
							
							if(conditionMessages.length() > 0){
								
								Toast.makeText(
										getActivity().getApplicationContext(),
										String.format(mMultipleLanguagesManager.getMessageResource("framecamera_no_frame"), conditionMessages.toString()),
										Toast.LENGTH_SHORT).show();
							}
							else{
								Toast.makeText(
										getActivity().getApplicationContext(),
										mMultipleLanguagesManager.getMessageResource("framecamera_no_frame_default_message"),
										Toast.LENGTH_SHORT).show();
							}
							
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									mMultipleLanguagesManager.getMessageResource("framecamera_no_frame_default_message"),
									Toast.LENGTH_SHORT).show();
						}

					}

				}else{

					// Saves the selection in FrameManager and persists it through
					// ApplicationStateManager, which the adapter reads to highlight the selected
					// row, then returns to the previous screen.
					FrameManager.getInstance(getActivity().getApplicationContext()).setLastFrameId(bean.getFrame_id());
					ApplicationStateManager.getInstance(getActivity().getApplicationContext()).saveLastFrameID(bean.getFrame_id());

					getFragmentManager().popBackStack();
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Data is first loaded here, after the adapter has been attached in onCreateView.
		reload();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancelled so onPostExecute, which reaches getActivity and the adapter, does not run
		// after the fragment is destroyed.
		if(mUpdateTask != null){
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		
	}

	private void reload(){
		// A running task is cancelled first, so only the newest reload delivers its list to the
		// adapter.
		if(mUpdateTask != null){
			mUpdateTask.cancel(false);
			mUpdateTask = null;
		}
		mUpdateTask = new UpdateTask();
		mUpdateTask.execute();
		
	}
	
	private class UpdateTask extends AsyncTask<Void, Void, List<ContentValues>>{

		@Override
		protected List<ContentValues> doInBackground(Void... params) {
			if(isCancelled()){
				return null;
			}
			// Reads all "frame" rows ordered by sequence_no, with false passed as the sort flag.
			return FramecameraDao.getInstance(getActivity().getApplicationContext()).selectAll("frame",
				    RssData.FrameField.sequence_no.name(), false);
		}

		@Override
		protected void onPostExecute(List<ContentValues> result) {

			ArrayList<PointFramesBean> values = new ArrayList<PointFramesBean>();

			for( int index=0; index < result.size(); index++ ){

				ContentValues vv =
						result.get(index);
				String frameId =
						vv.getAsString(RssData.FrameField.frame_id.name());

				ContentValues frameAcquired =
						FramecameraDao.getInstance(getActivity()
								.getApplicationContext())
								.select("frame_acouired",
										frameId);

				// A row is kept if it is within its due date with acquisition_condition not 1 and
				// delete_flg 0, or if it has any acquisition record. An acquired frame stays
				// listed even after it expires, and a frame with acquisition_condition 1 appears
				// only once acquired.
				if ((FrameCameraUtil.isInDueDate(
						String.valueOf(vv.get(RssData.FrameField.expiration_date.name())))
						&& vv.getAsInteger(RssData.FrameField.acquisition_condition.name()).intValue() != 1
						&& vv.getAsInteger(RssData.FrameField.delete_flg.name()).intValue() == 0 )
						|| frameAcquired != null ){
					values.add(FramecameraDao.getInstance(FrameCameraListFragment.this.activity)
						.createFrameBeanFrame(result.get(index)));
				}
			}

			// The list is swapped first, then the change is announced, so the ListView redraws
			// from the new data.
			mAdapter.setList(values);
			mAdapter.notifyDataSetChanged();
		}
		
	}
}
