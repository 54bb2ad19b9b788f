/*
 * Robolectric tests of the tajweed screen. Each play button must hand its own raw sound to the
 * activity's shared player, show the stop icon, and release the player on a second tap or when the
 * sound ends. The checkboxes store their state through PrayerTimes, and a rebuilt screen reads it
 * back. The explanation and Arabic texts must come out with their spans.
 */
package com.dalbevex.android.quran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import common.PrayerTimes;

@RunWith(RobolectricTestRunner.class)
public class TajweedActivityTest {
	/**
	 * JUnit builds a new instance for every test, so each test gets its own created, started and
	 * resumed activity.
	 */
	private final ActivityController<TajweedActivity> screen = Robolectric.buildActivity(TajweedActivity.class).setup();
	private final TajweedActivity tajweed = screen.get();

	/** A sound is known by its place in the package: only the raw file's own offset plays. */
	private DataSource sample(int raw) throws Exception {
		// Any file descriptor given to the player becomes "raw@" plus its offset. The source the
		// activity sets therefore equals the one built here from the same raw file.
		// MediaInfo(1000, 0) gives it a 1000 ms length and no preparation delay, so the shadow
		// player can play it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
		try (AssetFileDescriptor file = tajweed.getResources().openRawResourceFd(raw)) {
			DataSource sound = DataSource.toDataSource("raw@" + file.getStartOffset());
			ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(1000, 0));
			return sound;
		}
	}

	private boolean showsStop(ImageButton button) {
		// The shadow keeps the resource id each drawable was loaded from; only fondostop counts as
		// stop.
		return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.fondostop;
	}

	@Test
	public void eachPlayButtonPlaysItsSampleShowingStopAndASecondTapStopsIt() throws Exception {
		int[] buttons = { R.id.botonPlayGhunna, R.id.botonPlayIkhfaa, R.id.botonPlayIdgham, R.id.botonPlayGris, R.id.botonPlayIqlab, R.id.botonPlayQalqala };
		int[] sounds = { R.raw.ghunna, R.raw.ikhfaa, R.raw.idgham, R.raw.gris, R.raw.iqlab, R.raw.qalqala };
		for (int i = 0; i < buttons.length; i++) {
			DataSource sound = sample(sounds[i]);
			ImageButton button = tajweed.findViewById(buttons[i]);
			button.performClick();
			// Runs the main-thread work queued by the tap, such as starting the player, before its
			// state is read.
			ShadowLooper.idleMainLooper();
			assertEquals(sound, shadowOf(tajweed.player).getDataSource());
			assertTrue(tajweed.player.isPlaying());
			assertTrue(showsStop(button));
			button.performClick();
			// END is the state after release(), so the second tap must free the player, not just
			// pause it.
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(tajweed.player).getState());
			assertFalse(showsStop(button));
		}
	}

	@Test
	public void theEndOfTheSoundResetsTheButtonAndATapPlaysItAgain() throws Exception {
		sample(R.raw.gris);
		ImageButton button = tajweed.findViewById(R.id.botonPlayGris);
		button.performClick();
		// Two seconds is past the 1000 ms length set in sample(), so completion has fired and the
		// icon must be back to play.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(showsStop(button));
		button.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(tajweed.player.isPlaying());
		assertTrue(showsStop(button));
	}

	@Test
	public void untickingTajweedDisablesTheBarCheckboxAndIsStored() {
		CheckBox bar = tajweed.findViewById(R.id.checkBoxBarra);
		// In a fresh test the bar box starts ticked, so one tap must store it as off.
		bar.performClick();
		assertFalse(PrayerTimes.isBarraEnabled(tajweed));
		((CheckBox) tajweed.findViewById(R.id.checkBoxTajweed)).performClick();
		assertFalse(PrayerTimes.isTajweedEnabled(tajweed));
		assertFalse(bar.isEnabled());
		// A screen built from scratch has only the stored settings, so both boxes must come back
		// as left.
		TajweedActivity again = Robolectric.buildActivity(TajweedActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.checkBoxTajweed)).isChecked());
		assertFalse(again.findViewById(R.id.checkBoxBarra).isEnabled());
	}

	@Test
	public void explanationsAreStyledAndArabicExamplesJoinedWithColouredLetters() {
		Spanned explanation = (Spanned) ((TextView) tajweed.findViewById(R.id.explGhunna)).getText();
		assertTrue(explanation.toString().startsWith("Ghunna is"));
		assertEquals(0, explanation.getSpanStart(explanation.getSpans(0, 9, StyleSpan.class)[0]));
		assertEquals(2, explanation.getSpans(0, explanation.length(), ForegroundColorSpan.class).length);
		// Once shown, and again on coming back to the screen
		for (int pass = 0; pass < 2; pass++) {
			Spanned arabic = (Spanned) ((TextView) tajweed.findViewById(R.id.textArabGhunna)).getText();
			// No square bracket or base Arabic letter (U+0621 to U+064A) may remain. At least one
			// presentation form (U+FE70 to U+FEFF) must show instead, which means the letters were
			// joined.
			assertFalse(arabic.toString().matches(".*[\\[\\]\u0621-\u064A].*"));
			assertTrue(arabic.toString().matches(".*[\uFE70-\uFEFF].*"));
			ForegroundColorSpan[] coloured = arabic.getSpans(0, arabic.length(), ForegroundColorSpan.class);
			assertEquals(1, coloured.length);
			// Exactly one coloured run, over characters 2 to 4, since the end 5 is exclusive.
			assertEquals(2, arabic.getSpanStart(coloured[0]));
			assertEquals(5, arabic.getSpanEnd(coloured[0]));
			// Pausing and resuming checks that returning to the screen gives the same single run.
			screen.pause().resume();
		}
	}

	@Test
	public void doneClosesTheScreen() {
		// Done is taken as the last child of the checkboxes' parent, so a view added after it
		// breaks this test.
		ViewGroup list = (ViewGroup) tajweed.findViewById(R.id.checkBoxTajweed).getParent();
		list.getChildAt(list.getChildCount() - 1).performClick();
		assertTrue(tajweed.isFinishing());
	}
}
