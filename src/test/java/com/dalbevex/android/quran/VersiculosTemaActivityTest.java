/*
 * Robolectric tests of the verses-of-a-theme screen, each opened through theme() with a theme name
 * and position 0. They check three things. The long-press add must respect the favourites limit
 * kept by PrayerTimes. The banner must depend on the pro package being installed. The scroll
 * position must outlive recreation.
 */
package com.dalbevex.android.quran;

import static com.dalbevex.android.quran.FavoritosActivityTest.choose;
import static com.dalbevex.android.quran.FavoritosActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import common.AlarmConstants;
import common.PrayerTimes;

@RunWith(RobolectricTestRunner.class)
public class VersiculosTemaActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private static Activity theme(String name) {
		return open(VersiculosTemaActivity.class, new Intent().putExtra(AlarmConstants.KEY_THEME, name).putExtra(AlarmConstants.KEY_POSITION, 0));
	}

	@Test
	public void addingFromTheLongPressMenuStoresTheVerseAndPastTheLimitShowsTheLimitDialog() {
		// Mercy of God: 1:1 1:3 108:1 110:3, the flat rows 1 and 2 under the chapter 1 header
		ExpandableListView list = theme("Mercy of God").findViewById(R.id.expandable_list);
		// Row 1, verse 1:1, with menu item 0 must store it as a favourite.
		choose(list, 1, 0);
		assertTrue(PrayerTimes.isFavorite(1, 1, app));
		// One stored plus nine of chapter 2 make ten. Adding 1:3 as an eleventh must be refused
		// with the limit dialog, leaving ten.
		for (int verse = 1; verse <= 9; verse++) {
			PrayerTimes.addFavorite(2, verse, app);
		}
		choose(list, 2, 0);
		assertFalse(PrayerTimes.isFavorite(1, 3, app));
		assertEquals(10, PrayerTimes.getFavorites(app).size());
		assertEquals(app.getString(R.string.limitacionfav), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theBannerShowsInTheFreeEditionOnly() {
		LinearLayout footer = theme("Time").findViewById(R.id.layoutFooterListaVersiculosTema);
		assertEquals(1, footer.getChildCount());
		assertTrue(footer.getChildAt(0) instanceof AdView);
		PackageInfo pro = new PackageInfo();
		pro.packageName = AlarmConstants.PRO_PACKAGE_NAME;
		// Installing any package under the pro name is enough for a new screen to drop its banner.
		shadowOf(app.getPackageManager()).installPackage(pro);
		assertEquals(0, ((LinearLayout) theme("Time").findViewById(R.id.layoutFooterListaVersiculosTema)).getChildCount());
	}

	@Test
	public void theScrolledPositionSurvivesTheScreenBeingRecreated() {
		// A phone used by touch. Lordship of God: header 1, 1:2, 1:4, header 113, 113:1 at row 4...
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ActivityController<VersiculosTemaActivity> screen = Robolectric.buildActivity(VersiculosTemaActivity.class,
				new Intent().putExtra(AlarmConstants.KEY_THEME, "Lordship of God").putExtra(AlarmConstants.KEY_POSITION, 0)).setup();
		ExpandableListView list = screen.get().findViewById(R.id.expandable_list);
		// Row 4 is 113:1; idling runs the layout so the selection takes effect.
		list.setSelection(4);
		ShadowLooper.idleMainLooper();
		assertEquals(4, list.getFirstVisiblePosition());
		// recreate() replaces the activity with one built from its saved state, so row 4 can only
		// come back through that state.
		screen.recreate();
		ShadowLooper.idleMainLooper();
		assertEquals(4, ((ExpandableListView) screen.get().findViewById(R.id.expandable_list)).getFirstVisiblePosition());
	}
}
