/*
 * Checks that each home-screen button of CoranActivity starts its screen, that the screen builds
 * with its own layout, and that the screen's home button leads back to CoranActivity. Three arrays
 * are read by the same index: the button, the activity class it must start, and a view id found in
 * that screen's layout. find searches a window's views depth first for a button with an exact
 * text.
 */
package com.dalbevex.android.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoranActivityTest {

	@Before
	public void setUp() {
		// WorkManager must be initialised before any getInstance call; the synchronous executor
		// runs enqueued work on the calling thread.
		WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
				new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
	}

	@Test
	public void homeButtonsOpenEachScreenWithItsLayout() {
		int[] buttons = { R.id.botonAjustes, R.id.botonAudio, R.id.botonFavoritos, R.id.botonNotas, R.id.botonTajweed, R.id.botonTemas };
		Class<?>[] screens = { AjustesActivity.class, AudioManagerActivity.class, FavoritosActivity.class, NotasActivity.class,
				TajweedActivity.class, TemasActivity.class };
		// A view each screen's own layout holds
		int[] views = { R.id.spinnerPais, R.id.listViewListaAudios, R.id.textoArribaListaVersiculos, R.id.textoArribaListaNotas,
				R.id.checkBoxTajweed, R.id.listViewListaTemas };
		// The home screen is started with the manifest's launch intent, as a launcher would start
		// it, and the test fails if the manifest declares none.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull(launch);
		Activity home = Robolectric.buildActivity(CoranActivity.class, launch).setup().get();
		for (int i = 0; i < buttons.length; i++) {
			((Button) home.findViewById(buttons[i])).performClick();
			// getNextStartedActivity takes the recorded intent off the queue, so each check sees
			// only the start its own button caused.
			Intent opened = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup().get();
			assertNotNull(screen.findViewById(views[i]));
			// Every screen but tajweed (which closes with Done) has the home button
			Button homeButton = find(screen.getWindow().getDecorView(), screen.getString(R.string.inicio));
			// Only the tajweed screen may lack the home button; any other screen without one fails
			// in the else branch.
			if (homeButton != null) {
				homeButton.performClick();
				assertEquals(CoranActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			} else {
				assertEquals(TajweedActivity.class, screens[i]);
			}
		}
	}

	private static Button find(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		// The loop condition checks for ViewGroup on every pass, so a leaf that does not match
		// ends with null; the first match in child order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
