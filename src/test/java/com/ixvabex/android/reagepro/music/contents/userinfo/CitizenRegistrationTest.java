/*
 * Robolectric tests cover the citizen registration path that the use_forced_citizen_delivery
 * setting in the downloaded configuration puts in front of the user. Each test launches once so
 * the app registers a point account, then rewrites configuration_en.json in the files directory
 * and relaunches, which lands on the account choice screen. From there one test fills the
 * new-account form, one leaves the choice while a stub server holds back the form's items, and one
 * restores an earlier account and follows the not-registered dialog on to the form. All waiting
 * polls through Host.runUntil, with waitFor turning a timeout into a failed assertion.
 */
package com.ixvabex.android.reagepro.music.contents.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.Host;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.mk_group.mkportal.R;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CitizenRegistrationTest {

	/**
	 * Replaced on every relaunch, so the helpers always look at the latest launch.
	 */
	private BaseActivity base;
	/**
	 * Read for the point account, the registration flag and the city report answer.
	 */
	private ApplicationStateManager state;

	/**
	 * Host.runUntil reports whether the condition came true; asserting on it makes a timeout fail
	 * the test instead of letting it go on.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		assertTrue(Host.runUntil(condition));
	}

	/** Launches the app (again) as a new process. */
	private void relaunch() throws Exception {
		base = Host.launchApp();
		state = ApplicationStateManager.getInstance(base);
	}

	/** Launches the app and waits for the point account it registers. */
	private void launch() throws Exception {
		relaunch();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return state.getPointAccessToken() != null;
			}
		});
	}

	/** Launches again with use_forced_citizen_delivery set in the downloaded configuration, and returns the screen it leads to. */
	private <T extends Fragment> T launchWithForcedCitizenDelivery(final Class<T> expected) throws Exception {
		// Uses base's files directory, so a launch must already have happened; the file is the one
		// left there by that launch.
		File file = new File(base.getFilesDir(), "configuration_en.json");
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// A plain text replace that needs this exact spacing; if the file is written otherwise,
		// nothing changes and the later wait for the expected screen times out.
		Files.write(file.toPath(), json.replace("\"use_forced_citizen_delivery\": false", "\"use_forced_citizen_delivery\": true")
				.getBytes(StandardCharsets.UTF_8));
		relaunch();
		return waitForContent(expected);
	}

	private <T extends Fragment> T waitForContent(final Class<T> expected) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expected.isInstance(Host.content(base));
			}
		});
		// Read again after the wait; the cast holds because the loop only ended once isInstance
		// was true.
		return expected.cast(Host.content(base));
	}

	@Test
	public void anUnregisteredUserIsLedToTheFormWhichRefusesAMissingRequiredItemAndRegisters() throws Exception {
		launch();
		HasAccountSelectFragment select = launchWithForcedCitizenDelivery(HasAccountSelectFragment.class);
		assertEquals("failure", state.getResponseCityReport());

		select.getView().findViewById(R.id.first_account).performClick();
		final NewAccountRegistFragment form = waitForContent(NewAccountRegistFragment.class);
		final Spinner ward = (Spinner) form.getView().findViewById(R.id.second_input);
		final Spinner age = (Spinner) form.getView().findViewById(R.id.third_input);
		// Selections are made only once both spinners have adapters; before that, setSelection has
		// nothing to pick from.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ward.getAdapter() != null && age.getAdapter() != null;
			}
		});
		EditText nickname = (EditText) form.getView().findViewById(R.id.first_input);
		assertEquals("Nickname", nickname.getHint().toString());
		assertEquals(View.VISIBLE, form.getView().findViewById(R.id.need1).getVisibility());
		assertEquals(4, ward.getAdapter().getCount());
		assertEquals("Kita", ward.getAdapter().getItem(1));

		ward.setSelection(2);
		age.setSelection(3);
		// Idling the main looper delivers the selection callbacks before the register click reads
		// the spinners.
		shadowOf(Looper.getMainLooper()).idle();
		View register = form.getView().findViewById(R.id.regist_button);
		register.performClick();
		// With the nickname still empty, the click is refused with a toast and no registration,
		// even though both spinners are set.
		assertEquals("Please fill in the required items.", ShadowToast.getTextOfLatestToast());
		assertFalse(state.isUserRegist());

		nickname.setText("mk fan");
		register.performClick();
		// Success needs both the registration flag and the form having been left.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return state.isUserRegist() && !(Host.content(base) instanceof NewAccountRegistFragment);
			}
		});
	}

	@Test
	public void leavingTheChoiceBeforeTheFormsItemsArriveOpensNothing() throws Exception {
		launch();
		final HasAccountSelectFragment select = launchWithForcedCitizenDelivery(HasAccountSelectFragment.class);
		// the form's items are answered once the choice is left
		final CountDownLatch left = new CountDownLatch(1);
		StubServer server = StubServer.start();
		final File items = new File(server.getContentDir(), "citizen/input_items.json");
		// The handler blocks on the latch for up to ten seconds, so the items are only answered
		// after the choice screen is gone.
		server.handle("/citizen/input_items", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					left.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				StubServer.send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(items.toPath()));
			}
		});
		select.getView().findViewById(R.id.first_account).performClick();
		// Popping at once leaves the choice screen while the request for the items is still held.
		base.getSupportFragmentManager().popBackStackImmediate();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A null activity shows that the choice fragment has been detached.
				return select.getActivity() == null;
			}
		});
		// Releases the held handler so the late answer now reaches the app.
		left.countDown();
		// Waits until no task on the shared AsyncTask pool is active; idling the main looper then
		// runs whatever those tasks posted.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pool.getActiveCount() == 0;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// The late answer must not open the form for a screen that has already gone.
		assertFalse(Host.content(base) instanceof NewAccountRegistFragment);
	}

	@Test
	public void anAccountRestoredAtTheGateThatIsNotRegisteredGoesOnToTheForm() throws Exception {
		launch();
		// The first account's id and pin, kept to restore that account later.
		final String userId = state.getPointUserId();
		String pin = state.getPointPinCode();
		// another device: the app registers another account there
		state.userInformationClear();
		launch();
		HasAccountSelectFragment select = launchWithForcedCitizenDelivery(HasAccountSelectFragment.class);

		select.getView().findViewById(R.id.has_account).performClick();
		UserRestoreFragment restore = waitForContent(UserRestoreFragment.class);
		((EditText) restore.getView().findViewById(R.id.id_input)).setText(userId);
		((EditText) restore.getView().findViewById(R.id.pin_input)).setText(pin);
		restore.getView().findViewById(R.id.restore_button).performClick();
		// The restore click first asks a question; after confirming it, waiting for a different
		// latest dialog shows that the restore went ahead.
		final AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestDialog() != question;
			}
		});
		// The restored id has replaced that of the account registered on the second launch.
		assertEquals(userId, state.getPointUserId());
		AlertDialog notRegistered = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Your registration could not be confirmed.", shadowOf(notRegistered).getMessage().toString());
		// Confirming the not-registered message must lead on to the new-account form.
		notRegistered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForContent(NewAccountRegistFragment.class);
	}
}
