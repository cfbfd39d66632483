/*
 * Robolectric tests of the point feature. launch starts the app, then waits for the account
 * registration and for the launch reward of 5 points with its toast. Each test then drives
 * settings screens through openSetting and reads the saved values from ApplicationStateManager.
 * The tests cover daily points for opening news, points queued while the point API url is
 * unreachable and sent later, unsent points dropped when their date is after today,
 * re-registration for a uuid the server does not know, saving and reloading the profile, and
 * restoring an account by ID and PIN. Every relaunch replaces the base and state fields, so checks
 * after it read the new instances.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Host;
import com.ixvabex.android.reagepro.music.contents.event.SightseeingDao;
import com.ixvabex.android.reagepro.music.contents.event.util.CheckinUtil;
import com.ixvabex.android.reagepro.music.contents.framecamera.FrameCameraUtil;
import com.ixvabex.android.reagepro.music.contents.framecamera.FramecameraDao;
import com.ixvabex.android.reagepro.music.setting.SettingsMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.mk_group.mkportal.R;

@RunWith(RobolectricTestRunner.class)
public class PointTest {

	private BaseActivity base;
	private ApplicationStateManager state;

	/** Launches the app (again) as a new process. */
	private void relaunch() throws Exception {
		// Each launch creates a new activity, so state is fetched again from it.
		base = Host.launchApp();
		state = ApplicationStateManager.getInstance(base);
	}

	/** Launches the app and waits for the account it registers and the launch points (5 in the configuration). */
	private void launch() throws Exception {
		relaunch();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The balance is compared as the string that the state saves, and the toast must
				// have been shown as well.
				return "5".equals(state.getPointPoint()) && ShadowToast.showedToast("You got points!");
			}
		});
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		assertTrue(Host.runUntil(condition));
	}

	/** Opens the settings menu and clicks the row with the id, as the user does. */
	private Fragment openSetting(String id) throws Exception {
		// Clicking the matching row switches the content, and the wait after the loop detects this
		// as the content no longer being the menu.
		final Fragment menu = Host.show(base, "setting2");
		ListView list = (ListView) menu.getView().findViewById(R.id.settings_menu_item_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a SettingsMenuConfig, and the loop clicks every row whose id
			// matches.
			if (id.equals(((SettingsMenuFragment.SettingsMenuConfig) list.getAdapter().getItem(i)).getId())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Host.content(base) != menu;
			}
		});
		return Host.content(base);
	}

	/** Opens the points screen and checks the balance it shows once it has asked the server. */
	private void assertBalanceShown(final String expected) throws Exception {
		Fragment screen = openSetting("pointConfirmation");
		assertTrue(screen instanceof PointCheckFragment);
		final TextView point = (TextView) screen.getView().findViewById(R.id.point);
		// The wait's result is ignored, so on a timeout the assertEquals below reports the text
		// actually shown.
		Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(point.getText().toString());
			}
		});
		assertEquals(expected, point.getText().toString());
	}

	private void setPointApiUrl(String from, String to) throws Exception {
		// The replace swaps every occurrence of from, so from must be text that appears only as
		// the point API url; the configuration manager is then refreshed and fetched again.
		File file = new File(base.getFilesDir(), "configuration_en.json");
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Files.write(file.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
		ConfigurationManager.refresh();
		ConfigurationManager.getInstance(base);
	}

	private static AlertDialog confirm() {
		// Presses the positive button of the latest dialog and returns that dialog, so a caller
		// can later tell a newer dialog from it.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void launchRegistersAnAccountThatTheIdPinScreenShows() throws Exception {
		launch();
		// The user id must be digits only and the PIN exactly four digits.
		assertTrue(state.getPointUserId().matches("[0-9]+"));
		assertTrue(state.getPointPinCode().matches("[0-9]{4}"));
		assertNotNull(state.getPointUuid());
		assertNotNull(state.getPointAccessToken());

		Fragment screen = openSetting("idConfirmation");
		assertTrue(screen instanceof IDPINCheckFragment);
		assertEquals(state.getPointUserId(), ((TextView) screen.getView().findViewById(R.id.idpin_check_id)).getText().toString());
		assertEquals(state.getPointPinCode(), ((TextView) screen.getView().findViewById(R.id.idpin_check_pin)).getText().toString());
	}

	@Test
	public void openingAnActionWithPointsAddsThemOnceADay() throws Exception {
		launch();
		Host.show(base, "news");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The 5 launch points plus 10 for the first news visit make 15.
				return "15".equals(state.getPointPoint());
			}
		});
		// Leaving for blog and coming back to news on the same day must add nothing, so the
		// balance stays at 15.
		Host.show(base, "blog");
		Host.show(base, "news");
		// the points screen asks the server after the second visit's check (tasks run one by one)
		assertBalanceShown("15Points");
	}

	@Test
	public void pointsEarnedOfflineAreSentLater() throws Exception {
		launch();
		String url = ConfigurationManager.getInstance(base).getString("default_point_api_url", null);
		// Nothing answers on port 1, so the news points cannot be sent and are counted as unsent.
		setPointApiUrl(url, "http://127.0.0.1:1/point/api/0/");
		Host.show(base, "news");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The 10 unsent points are exactly the reward for the news visit.
				return state.getPointUnsentCount() == 10;
			}
		});
		// With the real url back, the queued 10 points are sent, giving 5 + 10 = 15 and an unsent
		// count of 0.
		setPointApiUrl("http://127.0.0.1:1/point/api/0/", url);
		assertBalanceShown("15Points");
		assertEquals(0, state.getPointUnsentCount());
	}

	@Test
	public void pointsDatedAfterTodayAreDroppedAsTheDeviceClockWasWrong() throws Exception {
		launch();
		// 3 unsent points are recorded, and the sent date for news is set after today.
		state.savePointUnsentCount(3);
		Map<String, Map<String, String>> dates = state.getPointLastSentDate();
		dates.get("news").put(PointManager.SENT_DATE, "29991231");
		state.savePointLastSentDate(dates);
		Host.show(base, "news");
		// The balance stays at 5: the 3 unsent points are not added, the count is cleared and the
		// sent date for news is reset to today.
		assertBalanceShown("5Points");
		assertEquals(0, state.getPointUnsentCount());
		assertEquals(PointManager.getInstance(base).getToday(), state.getPointLastSentDate("news"));
	}

	@Test
	public void anAccountTheServerDoesNotKnowIsRegisteredAnew() throws Exception {
		launch();
		String userId = state.getPointUserId();
		// The app cannot know this uuid on the server, so the relaunch must replace it with a
		// newly registered account.
		state.savePointUuid("unknown-uuid");
		relaunch();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return state.getPointUuid() != null && !"unknown-uuid".equals(state.getPointUuid());
			}
		});
		// A new account means a different user id and a balance of 0 rather than the old 5.
		assertNotEquals(userId, state.getPointUserId());
		assertBalanceShown("0Points");
	}

	@Test
	public void profileIsSavedAndLoaded() throws Exception {
		launch();
		Fragment screen = openSetting("profileSetting");
		final Button button = (Button) screen.getView().findViewById(R.id.button1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Update".equals(button.getText().toString());
			}
		});
		((Spinner) screen.getView().findViewById(R.id.spinner1)).setSelection(30);
		((Spinner) screen.getView().findViewById(R.id.spinner2)).setSelection(4);
		((Spinner) screen.getView().findViewById(R.id.spinner3)).setSelection(9);
		((Spinner) screen.getView().findViewById(R.id.spinner4)).setSelection(13);
		((RadioButton) screen.getView().findViewById(R.id.radiobutton1)).performClick();
		// Spinner selection callbacks are posted to the main looper; idling runs them before the
		// button reads the form.
		shadowOf(Looper.getMainLooper()).idle();
		button.performClick();
		confirm();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("Registration completed.");
			}
		});

		final Fragment reloaded = openSetting("profileSetting");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) reloaded.getView().findViewById(R.id.spinner4)).getSelectedItemPosition() == 13;
			}
		});
		Spinner year = (Spinner) reloaded.getView().findViewById(R.id.spinner1);
		assertEquals(year.getItemAtPosition(30), year.getSelectedItem());
		// The saved positions come back: position 4 shows "5" and position 9 shows "10".
		assertEquals("5", ((Spinner) reloaded.getView().findViewById(R.id.spinner2)).getSelectedItem());
		assertEquals("10", ((Spinner) reloaded.getView().findViewById(R.id.spinner3)).getSelectedItem());
		assertEquals(R.id.radiobutton1, ((RadioGroup) reloaded.getView().findViewById(R.id.radiogroup)).getCheckedRadioButtonId());
	}

	@Test
	public void restoreRefusesAWrongPinAndTakesOverTheAccountWithItsCheckinsAndFrames() throws Exception {
		launch();
		// the account to take over, with a check-in and a frame it was told
		final String userId = state.getPointUserId();
		final String pin = state.getPointPinCode();
		// The check-in and the frame are first queued as unsent, then added; the wait below holds
		// until both unsent lists are empty.
		state.saveNotSendCheckin(new ArrayList<String>(Arrays.asList("spot1")));
		state.saveNotSendFrame(new ArrayList<String>(Arrays.asList("f001")));
		CheckinUtil.userAddCheckinInfomation(base, "spot1", "20240101", "20991231");
		FrameCameraUtil.userAddFrameLInfomation(base, "f001");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return state.getNotSendCheckin().isEmpty() && state.getNotSendFrame().isEmpty();
			}
		});
		// a new device: the app registers another account
		state.userInformationClear();
		relaunch();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return state.getPointUserId() != null && !userId.equals(state.getPointUserId());
			}
		});

		final Fragment screen = openSetting("restorationUserInfo");
		assertTrue(screen instanceof UserInfoRestoreFragment);
		EditText idInput = (EditText) screen.getView().findViewById(R.id.id_input);
		EditText pinInput = (EditText) screen.getView().findViewById(R.id.pin_input);
		Button restore = (Button) screen.getView().findViewById(R.id.restore_button);
		idInput.setText(userId);
		// Chooses a PIN sure to differ from the real one: "0001" when the PIN is "0000", otherwise
		// "0000".
		pinInput.setText(pin.equals("0000") ? "0001" : "0000");
		restore.performClick();
		final AlertDialog question = confirm();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The refusal appears as a new dialog, so the wait holds until the latest dialog
				// is no longer the confirmation.
				return ShadowAlertDialog.getLatestDialog() != question;
			}
		});
		AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("The account could not be restored.", shadowOf(refused).getMessage().toString());
		assertNotEquals(userId, state.getPointUserId());

		pinInput.setText(pin);
		restore.performClick();
		confirm();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A successful restore shows the ID/PIN screen, and the frame told to the old
				// account must be held again.
				return Host.content(base) instanceof IDPINCheckFragment && frameIds().contains("f001");
			}
		});
		assertEquals(userId, ((TextView) Host.content(base).getView().findViewById(R.id.idpin_check_id)).getText().toString());
		assertEquals(pin, state.getPointPinCode());
		assertTrue(frameIds().contains("f001"));
		List<ContentValues> checkins = SightseeingDao.getInstance(base).getCheckinDatas();
		assertEquals(1, checkins.size());
		// The single check-in is the spot told before, and it is stored with is_checkin set to 1.
		assertEquals("10000/spot1", checkins.get(0).getAsString("guid"));
		assertEquals(1, (int) checkins.get(0).getAsInteger("is_checkin"));
	}

	/** The frames the device holds as acquired (the free frame of the frame list among them). */
	private List<String> frameIds() {
		List<String> ids = new ArrayList<String>();
		for (ContentValues frame : FramecameraDao.getInstance(base).selectAll("frame_acouired")) {
			ids.add(frame.getAsString("frame_id"));
		}
		return ids;
	}
}
