/*
 * Launches the app's launcher activity under Robolectric from a plain main method, prints the
 * visible, non-empty texts in its window and saves a PNG drawing of it. main picks the output path
 * and runs only the test method start through JUnit, so the exit code tells whether launching,
 * printing and saving all worked. start finds the activity through the package's launch intent,
 * lets queued main-thread work run, walks the view tree with print and then draws it.
 */
package com.dalbevex.android.quran;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app on Robolectric, its host here, as the phone's launcher does: the manifest's
 * launcher activity. Prints the texts its screen shows and writes a PNG of it (args[0], or
 * target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	private static String picture = "target/screen.png";

	public static void main(String[] args) {
		if (args.length > 0) {
			picture = args[0];
		}
		// Set before JUnitCore runs, so Robolectric sees it when it builds its environment for
		// start.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		boolean started = new JUnitCore().run(Request.method(AppHost.class, "start")).wasSuccessful();
		System.exit(started ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class comes from the launch intent's component by reflection, so a different
		// launcher activity in the manifest needs no edit here; asSubclass fails at once if that
		// class is not an Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		ShadowLooper.idleMainLooper();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(screen);
		// The bitmap takes the decor view's laid-out size; a width or height of zero makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + picture);
	}

	private static void print(View view) {
		// Returning here skips the whole subtree, so the children of a hidden or gone group are
		// never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
