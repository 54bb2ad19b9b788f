/*
 * Robolectric tests of the themes list, driven through the shared helpers of
 * FavoritosActivityTest. A theme row opens VersiculosTemaActivity with its verses as expanded
 * chapter groups. The search dialog's query must come back as an ACTION_SEARCH intent that filters
 * the list. The font options must keep the scroll position. The class-wide shadow below lets the
 * search dialog find its searchable settings.
 */
package com.dalbevex.android.quran;

import static com.dalbevex.android.quran.FavoritosActivityTest.open;
import static com.dalbevex.android.quran.FavoritosActivityTest.popup;
import static com.dalbevex.android.quran.FavoritosActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import common.AlarmConstants;
import common.ThemeItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TemasActivityTest.ManifestSearchManager.class)
public class TemasActivityTest {

	/** A search manager that, as a phone's, reads the searchable settings from the manifest. */
	@Implements(SearchManager.class)
	public static class ManifestSearchManager {
		/**
		 * Builds the settings from the given activity's manifest meta-data, read through the
		 * package manager for user 0.
		 */
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName activity) throws Exception {
			Context app = RuntimeEnvironment.getApplication();
			return SearchableInfo.getActivityMetaData(app, app.getPackageManager().getActivityInfo(activity, PackageManager.GET_META_DATA), 0);
		}
	}

	@Test
	public void tappingAThemeOpensItsVersesGroupedByChapter() {
		Activity themes = open(TemasActivity.class, null);
		ListView list = themes.findViewById(R.id.listViewListaTemas);
		tap(list, 0);
		// Row 0 must start nothing; only from row 1 does a tap open a theme.
		assertNull(shadowOf(themes).getNextStartedActivity());
		tap(list, 1);
		Activity verses = open(VersiculosTemaActivity.class, shadowOf(themes).getNextStartedActivity());
		assertEquals("Gratitude and prayer", FavoritosActivityTest.text(verses, R.id.textoArribaTodoListaVersiculosTema));
		ExpandableListView groups = verses.findViewById(R.id.expandable_list);
		// For "Gratitude and prayer" each group id is a chapter number. Chapters 1, 108 and 110
		// hold 1, 2 and 1 of its verses, and every group starts expanded.
		int[] chapters = { 1, 108, 110 };
		int[] children = { 1, 2, 1 };
		assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(chapters[i], groups.getExpandableListAdapter().getGroupId(i));
			assertEquals(children[i], groups.getExpandableListAdapter().getChildrenCount(i));
			assertTrue(groups.isGroupExpanded(i));
		}
	}

	@Test
	public void aSearchListsJustTheThemesWhoseNameHoldsIt() throws Exception {
		ActivityController<TemasActivity> controller = Robolectric.buildActivity(TemasActivity.class).setup();
		// Item 0 opens the search dialog. Its SearchView is a platform view, so its id is looked
		// up by name in the android package. setQuery with submit true fires the search.
		popup(controller.get(), R.id.botonPuntosListaTemas).performItemClick(null, 0, 0);
		Context app = RuntimeEnvironment.getApplication();
		((SearchView) ShadowDialog.getLatestDialog().findViewById(app.getResources().getIdentifier("search_view", "id", "android"))).setQuery("god", true);
		Intent search = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		// Delivered as Android does: to the activity on top when it is singleTop, else to a new one
		Activity results = controller.get();
		// Reading the manifest's launch mode keeps this right either way. With singleTop,
		// onNewIntent reaches the same activity; any other mode opens a second one.
		if (app.getPackageManager().getActivityInfo(search.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
			controller.newIntent(search);
		} else {
			results = open(TemasActivity.class, search);
		}
		ListView list = results.findViewById(R.id.listViewListaTemas);
		// Lower-case "god" finds "God", so matching ignores case; these four names are expected in
		// this order.
		String[] found = { "Lordship of God", "Mercy of God", "Oneness of God", "Praise of God" };
		assertEquals(found.length, list.getCount());
		for (int i = 0; i < found.length; i++) {
			assertEquals(found[i], ((ThemeItem) list.getItemAtPosition(i)).getName());
		}
	}

	@Test
	public void fontOptionsKeepTheScrollPosition() {
		Activity themes = open(TemasActivity.class, null);
		ListView list = themes.findViewById(R.id.listViewListaTemas);
		// A layout pass makes row 8 really first visible before any option is chosen.
		list.setSelection(8);
		ShadowLooper.idleMainLooper();
		// Options 1, 2, 1 and 3 must each leave row 8 on top. After the last one the rows are 18
		// sp, that is 18 times the scaled density in pixels.
		for (int option : new int[] { 1, 2, 1, 3 }) {
			popup(themes, R.id.botonPuntosListaTemas).performItemClick(null, option, 0);
			ShadowLooper.idleMainLooper();
			assertEquals(8, list.getFirstVisiblePosition());
		}
		assertEquals(18f * themes.getResources().getDisplayMetrics().scaledDensity, ((TextView) list.getChildAt(0)).getTextSize(), 0.01);
	}

	@Test
	public void buyOpensTheProStorePage() {
		FavoritosActivityTest.buyOpensTheStorePage(TemasActivity.class, null);
		// The verses screen needs a theme name extra to open.
		FavoritosActivityTest.buyOpensTheStorePage(VersiculosTemaActivity.class, new Intent().putExtra(AlarmConstants.KEY_THEME, "Time"));
	}
}
