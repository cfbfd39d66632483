/*
 * Checks which language suffix and messages MultipleLanguagesManager picks from the JVM's default
 * locale.
 */
package com.ixvabex.android.reagepro.music;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MultipleLanguagesManagerTest {

	private Locale _deviceLocale;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// Saved so tearDown can restore the default locale, since the tests below change it for
		// the whole JVM.
		_deviceLocale = Locale.getDefault();
	}

	@After
	public void tearDown() {
		Locale.setDefault(_deviceLocale);
	}

	@Test
	public void theDeviceLocaleChoosesItsLanguageFromLangconfig() {
		Locale.setDefault(Locale.US);
		// The singleton was cleared in setUp, so this instance reads the locale just set.
		MultipleLanguagesManager manager = MultipleLanguagesManager.getInstance(RuntimeEnvironment.getApplication());
		assertEquals("en", manager.getLanguagesSuffix());
		assertEquals("Search results", manager.getMessageResource("search_result_title"));
	}

	@Test
	public void aLocaleLangconfigDoesNotListGetsTheDefaultLanguage() {
		Locale.setDefault(Locale.FRANCE);
		// French is not listed, so the default "ja" is expected.
		assertEquals("ja", MultipleLanguagesManager.getInstance(RuntimeEnvironment.getApplication()).getLanguagesSuffix());
	}
}
