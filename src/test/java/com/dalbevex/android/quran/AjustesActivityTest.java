/*
 * Drives the settings screen under Robolectric and checks that each control writes its preference
 * through PrayerTimes. The font bar resizes both sample texts, and the sensitivity spinner's
 * choice survives a restart. Choosing night mode leads to a dialog chain that ends in a store
 * intent. The fast-scroll and LED checkboxes are also checked. Each test works on a freshly built
 * activity.
 */
package com.dalbevex.android.quran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import common.AlarmConstants;
import common.PrayerTimes;

@RunWith(RobolectricTestRunner.class)
public class AjustesActivityTest {
	private AjustesActivity settings;

	@Before
	public void setUp() {
		// Before the activity is built, installs a test WorkManager whose work runs at once on the
		// calling thread.
		WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
				new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
		settings = Robolectric.buildActivity(AjustesActivity.class).setup().get();
	}

	@Test
	public void movingTheFontBarStoresTheSizeAndResizesBothSamples() {
		((SeekBar) settings.findViewById(R.id.seekBarFuente)).setProgress(20);
		assertEquals(30, PrayerTimes.getFontSize(settings));
		float sp = settings.getResources().getDisplayMetrics().scaledDensity;
		// getTextSize is in pixels, so the expected value is the size in sp times scaledDensity.
		assertEquals(30 * sp, ((TextView) settings.findViewById(R.id.textoEjemploAjustes)).getTextSize(), 0.01);
		assertEquals((30 + AlarmConstants.ARABIC_FONT_SIZE_EXTRA) * sp,
				((TextView) settings.findViewById(R.id.textoEjemploAjustes2)).getTextSize(), 0.01);
	}

	@Test
	public void theSensitivityChoiceIsStoredAndShownOnReturn() {
		((Spinner) settings.findViewById(R.id.spinnerSensibilidad)).setSelection(2);
		// Spinner position 2 maps to SENSITIVITY_LOW.
		assertEquals(AlarmConstants.SENSITIVITY_LOW, PrayerTimes.getSwipeSensitivity(settings), 0);
		// A second activity must read the stored value back into its spinner.
		AjustesActivity again = Robolectric.buildActivity(AjustesActivity.class).setup().get();
		assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerSensibilidad)).getSelectedItemPosition());
	}

	@Test
	public void nightModeShowsTheLimitDialogReturnsToDayModeAndBuyLeadsToTheProStorePage() {
		Spinner contrast = settings.findViewById(R.id.spinnerContraste);
		contrast.setSelection(1);
		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(limit.isShowing());
		// Night mode is refused: the spinner snaps back to day mode while the dialog is showing.
		assertEquals(0, contrast.getSelectedItemPosition());
		limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the looper lets the next dialog appear before its button is pressed.
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=" + AlarmConstants.PRO_PACKAGE_NAME,
				shadowOf(settings).getNextStartedActivity().getData().toString());
	}

	@Test
	public void fastScrollAndLedCheckboxesAreStored() {
		((CheckBox) settings.findViewById(R.id.checkBoxFastScroll)).performClick();
		assertTrue(PrayerTimes.isFastScrollEnabled(settings));
		// One click turns fast scroll on and shows the matching toast, so it starts off.
		assertEquals(settings.getString(R.string.fastscrollenabled), ShadowToast.getTextOfLatestToast());
		((CheckBox) settings.findViewById(R.id.checkBoxNotificationLed)).performClick();
		// One click turns the LED off, so it starts on.
		assertFalse(PrayerTimes.isNotificationLedEnabled(settings));
	}
}
