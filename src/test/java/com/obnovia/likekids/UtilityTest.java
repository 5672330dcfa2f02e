/*
 * Robolectric checks of the app's helpers, run as the default package, which the store links show
 * as com.obnovia.likekids.de. The tests cover feature switches by package, device model and
 * market, the target language, store links, the keyboard settings launcher, button hooking, the
 * APK path and shuffling. packaged fakes another package name, and each test's change to the
 * shared market setting is undone after it.
 */
package com.obnovia.likekids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obnovia.likekids.abc.AlphabetActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** The context as it would be under another package name. */
	private static Context packaged(Context base, String name) {
		// getApplicationContext is overridden too, so helpers that go through the application
		// context still see the faked name and not the real one.
		return new ContextWrapper(base) {
			@Override
			public String getPackageName() {
				return name;
			}

			@Override
			public Context getApplicationContext() {
				return this;
			}
		};
	}

	/**
	 * Defines.s_market is static and outlives a test; without this reset, a test that switches to
	 * AMAZON would change what later tests see.
	 */
	@After
	public void restoreMarket() {
		Defines.s_market = Defines.Market.ANDROID;
	}

	@Test
	public void alphabetTextPairsEachLetterWithItsLowerCase() {
		// With 2, a line break follows every second letter pair; with 0, the last four pairs carry
		// no break, and the list ends in the umlauts after Z.
		assertTrue(AlphabetActivity.getAlphabet(app, 2).startsWith("Aa Bb\nCc "));
		assertTrue(AlphabetActivity.getAlphabet(app, 0).endsWith(" Zz Ää Öö Üü "));
	}

	@Test
	public void featuresFollowThePackageAssetsDeviceAndMarket() {
		assertTrue(Utility.isAlphabetAvailable(app));
		assertTrue(Utility.isTypeAvailable(app));
		assertFalse(Utility.isTypeAvailable(packaged(app, "com.obnovia.likekids.jp")));
		assertFalse(Utility.isTensesAvailable(app));
		assertFalse(Utility.isLangSettingsAvailable(app));
		// The device model alone switches keyboard language settings on; chat stays on until the
		// market becomes AMAZON.
		ShadowBuild.setModel("Kindle Fire");
		assertTrue(Utility.isLangSettingsAvailable(app));
		assertTrue(Utility.isChatAvailable(app));
		Defines.s_market = Defines.Market.AMAZON;
		assertFalse(Utility.isChatAvailable(app));
	}

	@Test
	public void languageComesFromThePackageName() {
		assertEquals("de", Utility.getTargetLanguage(app));
		// The package suffix picks the locale: grfree gives Greek and jpfull gives Japanese, so
		// the free or full ending is dropped and gr becomes el.
		assertEquals(new Locale("de"), Utility.getTrgLocale(app));
		assertEquals(new Locale("el"), Utility.getTrgLocale(packaged(app, "com.obnovia.likekids.grfree")));
		assertEquals(Locale.JAPANESE, Utility.getTrgLocale(packaged(app, "com.obnovia.likekids.jpfull")));
	}

	@Test
	public void buyFullOpensTheStorePageOfTheMarket() {
		Utility.buyFull(activity);
		// Each call leaves one started activity whose data is the store address; a free package
		// links to its full counterpart, and AMAZON switches to the amzn scheme.
		assertEquals("market://details?id=com.obnovia.likekids.de", shadowOf(activity).getNextStartedActivity().getDataString());
		Utility.buyFull(packaged(activity, "com.obnovia.likekids.esfree"));
		assertEquals("market://details?id=com.obnovia.likekids.esfull", shadowOf(activity).getNextStartedActivity().getDataString());
		Defines.s_market = Defines.Market.AMAZON;
		Utility.buyFull(activity);
		assertEquals("amzn://apps/android?p=com.obnovia.likekids.de", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void langSettingsTriesEachKeyboardSettingsComponent() {
		// Without activity checking, the first candidate is started blindly. Once
		// checkActivities(true) makes unresolvable intents fail, nothing is started and no
		// exception leaves callLangSettings. Registering Settings with a VIEW filter then makes it
		// the one launched.
		Utility.callLangSettings(activity);
		assertEquals("com.android.inputmethod.latin.InputLanguageSelection", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(app).checkActivities(true);
		Utility.callLangSettings(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
		ComponentName settings = new ComponentName("com.android.inputmethod.latin", "com.android.inputmethod.latin.Settings");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, new IntentFilter(Intent.ACTION_VIEW));
		Utility.callLangSettings(activity);
		assertEquals(settings, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void hookedButtonsShowWithAListenerAndHideWithout() {
		Button button = new Button(activity);
		button.setId(1);
		ImageButton image = new ImageButton(activity);
		image.setId(2);
		LinearLayout root = new LinearLayout(activity);
		root.addView(button);
		root.addView(image);
		activity.setContentView(root);
		boolean[] clicked = {false, false};
		// Both hook helpers accept an activity or a view root. A null listener hides the view, and
		// a listener shows it again and wires the click. A missing id (3) is passed over without
		// throwing.
		Utility.hookButton(activity, 1, v -> clicked[0] = true);
		Utility.hookImageButton(root, 2, null);
		assertEquals(View.GONE, image.getVisibility());
		Utility.hookImageButton(activity, 2, v -> clicked[1] = true);
		Utility.hookButton(root, 1, null);
		Utility.hookButton(root, 3, null);
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(View.VISIBLE, image.getVisibility());
		button.performClick();
		image.performClick();
		assertArrayEquals(new boolean[] {true, true}, clicked);
	}

	@Test
	public void apkFilenameIsTheInstalledPathOrEmpty() {
		// An installed package yields its sourceDir; a package the manager does not know yields an
		// empty string.
		assertEquals(app.getApplicationInfo().sourceDir, Utility.getApkFilename(activity));
		assertFalse(Utility.getApkFilename(activity).isEmpty());
		assertEquals("", Utility.getApkFilename(packaged(app, "com.obnovia.likekids.none")));
	}

	@Test
	public void shuffleKeepsTheElementsOfAnyArray() {
		int[] numbers = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		boolean moved = false;
		// Every one of the ten rounds must keep the same ten values, and at least one round must
		// change the order; a real shuffle leaves all ten in place only with odds of (1/10!)^10. A
		// non-array argument must be tolerated.
		for (int i = 0; i < 10; i++) {
			Utility.shuffle(numbers);
			moved |= !Arrays.equals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, numbers);
			int[] sorted = numbers.clone();
			Arrays.sort(sorted);
			assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, sorted);
		}
		assertTrue(moved);
		Utility.shuffle("not an array");
	}
}
