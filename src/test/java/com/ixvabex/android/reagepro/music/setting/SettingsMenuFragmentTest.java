/*
 * Robolectric tests of the settings menu. They cover which rows it builds from the downloaded
 * configuration, where a row tap leads, the first-launch manual, and a language change that
 * restarts the app into the new language's content. Tests change behaviour by rewriting
 * configuration_en.json in the files directory and refreshing ConfigurationManager. click taps a
 * row by its title and returns the content fragment that replaces the menu. endProcess refreshes
 * the language and configuration managers after each test, so cached state does not reach the next
 * test.
 */
package com.ixvabex.android.reagepro.music.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.SplashActivity;
import com.ixvabex.android.reagepro.music.contents.ManualFragment;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuFragmentTest {

	/** A test that does not start from Host is still a new process: it must not find this one's language. */
	@After
	public void endProcess() {
		MultipleLanguagesManager.refresh();
		ConfigurationManager.refresh();
	}

	@Test
	public void theRowsComeFromSettingconfigAndCopyrightShowsTheNotice() throws Exception {
		BaseActivity base = Host.launchApp();
		SettingsMenuFragment menu = (SettingsMenuFragment) Host.show(base, "setting2");
		// The titles are compared in order, so adding or moving a row in the configuration changes
		// this expected list.
		assertEquals(list("Language", "ID/PIN", "Points", "Profile", "Restore account", "Terms of service", "Copyright"), titles(menu));
		// The check-in control is found by its own id, not among the list rows, and is visible
		// with the default configuration.
		assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.settings_menu_check_in).getVisibility());

		CopyrightFragment copyright = (CopyrightFragment) click(base, menu, "Copyright");
		WebView web = (WebView) ((ViewGroup) copyright.getView().findViewById(R.id.contents_info_detail_webview)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("All rights reserved."));
	}

	@Test
	public void pointRowsHideAsTheConfigurationSays() throws Exception {
		BaseActivity base = Host.launchApp();
		// Turning default_pointsettingsflag off drops the Points and Profile rows. Turning
		// default_use_point off as well also drops ID/PIN and Restore account.
		editConfiguration(base, "default_pointsettingsflag", false);
		assertEquals(list("Language", "ID/PIN", "Restore account", "Terms of service", "Copyright"), titles((SettingsMenuFragment) Host.show(base, "setting2")));
		editConfiguration(base, "default_use_point", false);
		// The menu is shown again after home, so its rows are read from the edited configuration.
		Host.show(base, "home");
		assertEquals(list("Language", "Terms of service", "Copyright"), titles((SettingsMenuFragment) Host.show(base, "setting2")));
	}

	@Test
	public void aManualIsShownAtFirstLaunchAndFromItsRow() throws Exception {
		BaseActivity first = Host.launchApp();
		// description_images holds one group of two image names, which gives the manual's
		// ViewPager two pages.
		editConfiguration(first, "description_images", new JSONArray("[[\"home_image1\",\"home_image2\"]]"));
		// A second BaseActivity built from the first one's intent stands for the next launch. That
		// launch reads the edited configuration and adds the manual under the manual_fragment tag.
		BaseActivity base = Robolectric.buildActivity(BaseActivity.class, first.getIntent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ManualFragment manual = (ManualFragment) base.getSupportFragmentManager().findFragmentByTag("manual_fragment");
		assertEquals(2, ((ViewPager) manual.getView().findViewById(R.id.viewpager)).getAdapter().getCount());

		// The How to use row appears only because description_images is set; the default list in
		// the first test does not have it.
		SettingsMenuFragment menu = (SettingsMenuFragment) Host.show(base, "setting2");
		((ListView) menu.getView().findViewById(R.id.settings_menu_item_list)).performItemClick(null, titles(menu).indexOf("How to use"), 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping How to use adds a new manual fragment under the same tag, so the instance found
		// differs from the one added at launch.
		assertNotSame(manual, base.getSupportFragmentManager().findFragmentByTag("manual_fragment"));
	}

	@Test
	public void choosingAnotherLanguageRestartsIntoThatLanguagesContent() throws Exception {
		final BaseActivity base = Host.launchApp();
		// Goods data is loaded first so the test can show that the language change empties it.
		DataSourceManager.getInstance(base).update(base, "mk_goods");
		assertTrue(goods(base) > 0);
		SettingsMenuFragment menu = (SettingsMenuFragment) Host.show(base, "setting2");
		LanguageSettingFragment languages = (LanguageSettingFragment) click(base, menu, "Language");
		ListView list = (ListView) languages.getView();
		// The scan has no bound, so the adapter must contain a ja entry.
		int ja = 0;
		while (!"ja".equals(((MultipleLanguagesManager.MultipleLanguages) list.getAdapter().getItem(ja)).getLangCd())) {
			ja++;
		}
		list.performItemClick(null, ja, 0);
		// Choosing another language asks for confirmation; the positive button stores ja and
		// finishes the activity.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ja", ApplicationStateManager.getInstance(base).getApplicationLanguageCode());
		assertTrue(base.isFinishing());

		// The restart intent is looked for on the application only after the finished activity is
		// destroyed.
		new Instrumentation().callActivityOnDestroy(base);
		Application app = RuntimeEnvironment.getApplication();
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
		// The splash is done once it queues its next activity. By then the ja configuration file
		// exists, the language suffix is ja, the goods table is empty and the language-change flag
		// is cleared.
		assertTrue(Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash).peekNextStartedActivity() != null;
			}
		}));
		assertTrue(new File(app.getFilesDir(), "configuration_ja.json").isFile());
		assertEquals("ja", MultipleLanguagesManager.getInstance(app).getLanguagesSuffix());
		assertEquals(0, goods(app));
		assertFalse(ApplicationStateManager.getInstance(app).isLanguageChange());
	}

	/**
	 * Counts the goods rows through a cursor and closes the cursor before returning.
	 */
	private static int goods(android.content.Context context) {
		Cursor c = new GoodsData(context).select();
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The downloaded configuration with one value changed, as a new content version would bring. */
	private static void editConfiguration(BaseActivity base, String key, Object value) throws Exception {
		// Only the English file is edited, so the callers rely on English being the language at
		// launch.
		File file = new File(base.getFilesDir(), "configuration_en.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		json.put(key, value);
		FileOutputStream out = new FileOutputStream(file);
		out.write(json.toString().getBytes("UTF-8"));
		out.close();
		// The refresh makes later reads see the rewritten file.
		ConfigurationManager.refresh();
	}

	/**
	 * Reads the titles in adapter order; each item is a SettingsMenuConfig.
	 */
	private static List<String> titles(SettingsMenuFragment menu) {
		ListAdapter adapter = ((ListView) menu.getView().findViewById(R.id.settings_menu_item_list)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((SettingsMenuFragment.SettingsMenuConfig) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	private static android.support.v4.app.Fragment click(final BaseActivity base, SettingsMenuFragment menu, String title) throws Exception {
		final android.support.v4.app.Fragment before = Host.content(base);
		ListView list = (ListView) menu.getView().findViewById(R.id.settings_menu_item_list);
		// Taps the row at the title's position, then waits for the content fragment to change.
		list.performItemClick(null, titles(menu).indexOf(title), 0);
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Host.content(base) != before;
			}
		});
		return Host.content(base);
	}

	private static List<String> list(String... values) {
		return java.util.Arrays.asList(values);
	}
}
