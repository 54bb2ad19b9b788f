/*
 * Exercises the favourites and notes screens against the favourites kept by PrayerTimes: header
 * counts, grouping by chapter, removal, copy and share, opening a verse, font size, clearing and
 * the buy link. The static helpers open a screen and let queued main-thread work run, read texts,
 * turn a flat list position into a laid-out row, tap or long-press rows, confirm the latest dialog
 * and open a screen's popup menu; other tests in the package can use them. Rows of an expandable
 * list are counted flat, with groups and visible children together, so expanding a group moves the
 * positions that follow.
 */
package com.dalbevex.android.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import common.AlarmConstants;
import common.ChapterGroup;
import common.PrayerTimes;

@RunWith(RobolectricTestRunner.class)
public class FavoritosActivityTest {
	/**
	 * Favourites are written through the same application context the screens read, so entries
	 * added before open show up in the lists.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	static Activity open(Class<? extends Activity> screen, Intent intent) {
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Runs work posted while the screen was set up before the caller reads any view.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list's row at the flat position, once laid out. */
	static View row(ListView list, int position) {
		ShadowLooper.idleMainLooper();
		// Child views exist only for visible rows, so the flat position is shifted by the first
		// visible one: position 5 with row 3 first visible is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void tap(ListView list, int position) {
		// The row view and its item id are passed so the click acts as a real tap; on an
		// expandable list a tap on a group row opens or closes that group.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	/** Long-presses the row and picks the item of the dialog it opens. */
	static void choose(ListView list, int position, int item) {
		// performLongClick must report the press as handled, here by opening a dialog; clickOnItem
		// then picks an entry of that dialog by index.
		assertTrue(row(list, position).performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Presses the latest dialog's positive button. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the screen's popup menu from its button: the list of its items. */
	static ListView popup(Activity activity, int button) {
		activity.findViewById(button).performClick();
		// The application shadow records the latest PopupWindow shown, and its content holds the
		// item list.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView1);
	}

	@Test
	public void favoritesShowGroupedByChapterWithTheirCountOnBothScreens() {
		Activity empty = open(FavoritosActivity.class, null);
		assertEquals("Favourites (0)", text(empty, R.id.textoArribaListaVersiculos));
		assertEquals(View.VISIBLE, empty.findViewById(R.id.textoNoResultadosFavoritos).getVisibility());
		// Chapters 1 and 112 make two groups; 1:1 and 1:3 share group 0, so it has two children
		// while the header counts three.
		PrayerTimes.addFavorite(1, 1, app);
		PrayerTimes.addFavorite(112, 1, app);
		PrayerTimes.addFavorite(1, 3, app);
		Activity favorites = open(FavoritosActivity.class, null);
		Activity notes = open(NotasActivity.class, null);
		assertEquals("Favourites (3)", text(favorites, R.id.textoArribaListaVersiculos));
		assertEquals(View.GONE, favorites.findViewById(R.id.textoNoResultadosFavoritos).getVisibility());
		// Notes shows the same three entries, so both screens read the same favourites.
		assertEquals("Notes (3)", text(notes, R.id.textoArribaListaNotas));
		for (Activity screen : new Activity[] { favorites, notes }) {
			ExpandableListView list = screen.findViewById(R.id.expandable_list);
			assertEquals(2, list.getExpandableListAdapter().getGroupCount());
			assertEquals("The Opener", ((ChapterGroup) list.getExpandableListAdapter().getGroup(0)).getTranslation());
			assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
			// With every group closed, flat rows 0 and 1 are the two chapter headers.
			assertEquals("1. Al-Fatihah", ((TextView) row(list, 0).findViewById(R.id.textoNombreCapitulo)).getText().toString());
			assertEquals("112. Al-Ikhlas", ((TextView) row(list, 1).findViewById(R.id.textoNombreCapitulo)).getText().toString());
		}
	}

	@Test
	public void removingFromTheLongPressMenuUpdatesListAndCount() {
		PrayerTimes.addFavorite(1, 1, app);
		PrayerTimes.addFavorite(1, 3, app);
		Activity favorites = open(FavoritosActivity.class, null);
		ExpandableListView list = favorites.findViewById(R.id.expandable_list);
		// Tapping row 0 opens chapter 1, so row 1 becomes its first verse, 1:1, which item 0 of
		// the long-press dialog removes.
		tap(list, 0);
		choose(list, 1, 0);
		assertFalse(PrayerTimes.isFavorite(1, 1, app));
		assertEquals("Favourites (1)", text(favorites, R.id.textoArribaListaVersiculos));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void copyAndShareCarryTheShareTextOnBothScreens() {
		PrayerTimes.addFavorite(1, 1, app);
		Activity[] screens = { open(FavoritosActivity.class, null), open(NotasActivity.class, null) };
		for (int i = 0; i < 2; i++) {
			// The two screens order their long-press items differently: on favourites copy is item
			// 1 and share is item 2, on notes copy is item 0 and share is item 1. The flag passed
			// to buildShareText is true only for notes.
			String share = PrayerTimes.buildShareText(1, 1, i == 1, app);
			ExpandableListView list = screens[i].findViewById(R.id.expandable_list);
			tap(list, 0);
			choose(list, 1, 1 - i);
			assertEquals(share, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
			choose(list, 1, 2 - i);
			// Sharing goes through a chooser; the text travels in the wrapped intent's EXTRA_TEXT.
			Intent chooser = shadowOf(screens[i]).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals(share, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void tappingAVerseOpensTheChapterScreenAtIt() {
		PrayerTimes.addFavorite(2, 255, app);
		for (Class<? extends Activity> screen : new Class[] { FavoritosActivity.class, NotasActivity.class }) {
			Activity activity = open(screen, null);
			ExpandableListView list = activity.findViewById(R.id.expandable_list);
			// Row 0 opens chapter 2, and row 1 is then its only favourite, 2:255.
			tap(list, 0);
			tap(list, 1);
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(VersiculosCapituloActivity.class.getName(), opened.getComponent().getClassName());
			Activity chapter = open(VersiculosCapituloActivity.class, opened);
			assertEquals("Al-Baqarah (The Cow)", text(chapter, R.id.textoArribaListaCapitulo));
			ListView verses = chapter.findViewById(R.id.listViewVersiculosCapitulo);
			assertEquals(286, verses.getCount());
			// The verse list counts from zero, so verse 255 sits at position 254 of the 286.
			assertEquals(254, verses.getFirstVisiblePosition());
		}
	}

	@Test
	public void fontLargerResizesTheListAndIsRefusedAtTheMaximum() {
		// Starting one step below the maximum, the first press raises the size to the maximum and
		// the second is refused, so the size stays there.
		PrayerTimes.setFontSize(app, AlarmConstants.MAX_FONT_SIZE - 1);
		PrayerTimes.addFavorite(1, 1, app);
		Activity favorites = open(FavoritosActivity.class, null);
		ExpandableListView list = favorites.findViewById(R.id.expandable_list);
		tap(list, 0);
		ShadowLooper.idleMainLooper();
		for (String toast : new String[] { "Text size increased", "Maximum text size reached" }) {
			popup(favorites, R.id.botonPuntosListaFavoritos).performItemClick(null, 0, 0);
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
			// Group 0 is expanded before each read so that row 1 is the verse row.
			list.expandGroup(0);
			// The stored size times scaledDensity gives the pixel size that getTextSize reports,
			// checked within 0.01.
			assertEquals(AlarmConstants.MAX_FONT_SIZE * app.getResources().getDisplayMetrics().scaledDensity,
					((TextView) row(list, 1)).getTextSize(), 0.01);
		}
		assertEquals(AlarmConstants.MAX_FONT_SIZE, PrayerTimes.getFontSize(app));
	}

	@Test
	public void clearAllEmptiesTheStoreAfterConfirmation() {
		PrayerTimes.addFavorite(1, 1, app);
		Activity favorites = open(FavoritosActivity.class, null);
		// The menu item only asks; nothing is cleared until confirm presses the positive button.
		shadowOf(favorites).clickMenuItem(R.id.eliminartodosfavoritos);
		confirm();
		assertTrue(PrayerTimes.getFavorites(app).isEmpty());
		assertEquals("Favourites (0)", text(favorites, R.id.textoArribaListaVersiculos));
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.textoNoResultadosFavoritos).getVisibility());
	}

	/** Buy, from the options menu, opens the pro package's store page. */
	static void buyOpensTheStorePage(Class<? extends Activity> screen, Intent intent) {
		// The intent parameter lets screens that need launch extras use this check; both calls
		// here pass null.
		Activity activity = open(screen, intent);
		shadowOf(activity).clickMenuItem(R.id.menu_comprar_pro);
		confirm();
		assertEquals("market://details?id=" + AlarmConstants.PRO_PACKAGE_NAME, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void buyOpensTheProStorePage() {
		buyOpensTheStorePage(FavoritosActivity.class, null);
		buyOpensTheStorePage(NotasActivity.class, null);
	}
}
