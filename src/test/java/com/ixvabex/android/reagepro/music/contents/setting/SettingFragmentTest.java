/*
 * Shows the setting screen and checks its two rows: the first is labelled with the push notice
 * list string and opens PushSDKNoticeList, the second opens PushSDKPrefernceActivity. tappable
 * climbs from a row's text view to the view that handles the click.
 */
package com.ixvabex.android.reagepro.music.contents.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import jp.co.garvebex.sdk.push.activity.PushSDKNoticeList;
import jp.co.garvebex.sdk.push.activity.PushSDKPrefernceActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	@Test
	public void theTwoRowsOpenThePushNoticeListAndThePushPreferences() throws Exception {
		BaseActivity base = Host.launchApp();
		SettingFragment fragment = (SettingFragment) Host.show(base, "setting");
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		// The rows are clicked only after BaseActivity reports no swipe in progress.
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !BaseActivity.isSwipeInProgress();
			}
		});
		ShadowActivity shadow = shadowOf(base);
		// Activities recorded while launching are cleared, so each getNextStartedActivity below
		// returns the one started by its click.
		shadow.clearNextStartedActivities();

		TextView row = (TextView) adapter.getView(0, null, list).findViewById(android.support.v4.R.id.text);
		assertEquals(base.getString(jp.co.mk_group.mkportal.R.string.setting_item_avexsdk_list_en), row.getText().toString());
		// A fresh row view is built and clicked; the row's own click handler, not the list, starts
		// the activity.
		tappable(adapter.getView(0, null, list)).performClick();
		assertEquals(PushSDKNoticeList.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		tappable(adapter.getView(1, null, list)).performClick();
		assertEquals(PushSDKPrefernceActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	/** The part of a row a tap lands on: the row's own view that answers clicks. */
	private static View tappable(View row) {
		View v = row.findViewById(android.support.v4.R.id.text);
		// Parents are climbed until one has a click listener. The row must have one, or the climb
		// passes the row's top and the cast of a non-View parent fails.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		return v;
	}
}
