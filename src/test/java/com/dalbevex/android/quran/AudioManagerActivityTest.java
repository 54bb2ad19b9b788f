/*
 * Drives the sura audio list end to end under Robolectric. Ticking sura 1's checkbox and
 * confirming downloads its MP3 files from a local HTTP server into the app's external files
 * directory, and ticking it again deletes them. The helpers write the files to serve, lay out the
 * list to reach sura 1's row, and wait out the download's progress dialog; sura1Files counts what
 * reached the disk. The failure cases are a missing file, no storage, no network and a connection
 * cut mid-body. The last test checks the limit dialog of the bulk actions and its store link.
 */
package com.dalbevex.android.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

import common.AlarmConstants;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerActivityTest {
	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	private StandInServer server;
	private AudioManagerActivity activity;
	private File files;

	@Before
	public void setUp() throws Exception {
		// Storage must read as mounted before the screen is built; files is taken from
		// getExternalFilesDir right after, and every test counts downloads there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(AudioManagerActivity.class).setup().get();
		files = activity.getExternalFilesDir(null);
	}

	@After
	public void tearDown() {
		// Only the StandInServer field is stopped here; the cut-short test stops its own
		// HttpServer in a finally block.
		if (server != null) {
			server.stop();
		}
	}

	/** The stand-in serves the first count files of sura 1. */
	private void serveSura1(int count) throws Exception {
		for (int ayah = 1; ayah <= count; ayah++) {
			// Names are 00100 plus the ayah, so ayah 3 gives 001003.mp3; this holds for ayahs 1 to
			// 9, which covers sura 1's seven. The third byte makes each body differ.
			Files.write(new File(served.getRoot(), "00100" + ayah + ".mp3").toPath(), new byte[] { 1, 2, (byte) ayah });
		}
		// StandInServer takes the port from the standin.port system property and the temporary
		// folder's root.
		server = new StandInServer(Integer.getInteger("standin.port"), Collections.<String>emptyList(),
				served.getRoot().getAbsoluteFile());
	}

	private CheckBox sura1() {
		ListView list = (ListView) activity.findViewById(R.id.listViewListaAudios);
		// A ListView creates no child rows until it is measured and laid out; the fixed 480 by 800
		// box gives it rows, and child 0 is sura 1 because nothing has scrolled.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(AlarmConstants.SURA_COUNT, list.getCount());
		return (CheckBox) list.getChildAt(0).findViewById(R.id.checkBoxSura);
	}

	/** Taps sura 1, answers its dialog with the first button, and waits for the task to end. */
	private AlertDialog tapSura1() throws Exception {
		sura1().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The task runs off the main thread. This polls up to 100 times at 100 ms, about ten
		// seconds, while the latest dialog is a progress dialog that is still showing, and idles
		// the looper each time so the task's results reach the UI.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		// The confirmation dialog is returned, not the progress one, so callers can check its
		// message or title.
		return dialog;
	}

	private int sura1Files() {
		int count = 0;
		for (int ayah = 1; ayah <= 7; ayah++) {
			count += new File(files, "00100" + ayah + ".mp3").isFile() ? 1 : 0;
		}
		return count;
	}

	@Test
	public void downloadingThenDeletingSura1StoresAndRemovesItsSevenFiles() throws Exception {
		serveSura1(7);
		assertFalse(sura1().isChecked());
		AlertDialog confirm = tapSura1();
		assertTrue(shadowOf(confirm).getMessage().toString().endsWith("(2 MB)"));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		// A progress dialog having shown proves the task ran; seven files on disk and a ticked box
		// prove it finished.
		assertEquals(7, sura1Files());
		assertTrue(sura1().isChecked());

		// On a ticked sura the same tap asks to delete, and the toast reports how many files were
		// removed.
		AlertDialog delete = tapSura1();
		assertEquals(activity.getString(R.string.menuBorrarRecitacion), shadowOf(delete).getTitle());
		assertEquals(0, sura1Files());
		assertEquals("7 " + activity.getString(R.string.ficherosborrados), ShadowToast.getTextOfLatestToast());
		assertFalse(sura1().isChecked());
	}

	@Test
	public void missingFileNoStorageOrNoNetworkLeaveSura1Unchecked() throws Exception {
		serveSura1(6);
		tapSura1();
		assertEquals(activity.getString(R.string.noestantodas), ShadowToast.getTextOfLatestToast());
		assertFalse(sura1().isChecked());

		// The seventh file is now served, so any download that ran would succeed; one local file
		// is removed so the later taps have something to fetch.
		Files.write(new File(served.getRoot(), "001007.mp3").toPath(), new byte[] { 7 });
		new File(files, "001001.mp3").delete();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tapSura1();
		assertEquals(activity.getString(R.string.nosd), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tapSura1();
		assertEquals(activity.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
		// Six files stayed after the first, incomplete download and one was deleted, which leaves
		// 5; the count staying at 5 shows that neither the storage case nor the network case
		// fetched anything.
		assertEquals(5, sura1Files());
		assertFalse(sura1().isChecked());
	}

	@Test
	public void aDownloadCutShortLeavesNoPartialFileAndSura1Unchecked() throws Exception {
		// Each file's answer sends two bytes of its body, then the connection drops
		HttpServer cut = HttpServer.create(new InetSocketAddress(Integer.getInteger("standin.port")), 0);
		cut.createContext("/", exchange -> {
			// A length of zero means a chunked body of unknown size, so the client only learns the
			// body is short when the thrown exception ends the exchange.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[] { 1, 2 });
			exchange.getResponseBody().flush();
			throw new IOException("connection dropped");
		});
		cut.start();
		try {
			tapSura1();
		} finally {
			// Stopped in finally so the port is free for the next test even when tapSura1 throws.
			cut.stop(0);
		}
		assertEquals(activity.getString(R.string.noestantodas), ShadowToast.getTextOfLatestToast());
		// Nothing counts, so none of the two-byte bodies is left on disk as a partial file.
		assertEquals(0, sura1Files());
		assertFalse(sura1().isChecked());
	}

	@Test
	public void downloadAllDeleteAllShowTheLimitDialogWhoseBuyButtonOpensTheStore() throws Exception {
		// The overflow button opens a popup, and its item 0 here leads to the limit dialog rather
		// than to a bulk download.
		activity.findViewById(R.id.botonPuntosListaSurasMp3).performClick();
		ListView popup = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView1);
		popup.performItemClick(null, 0, 0);
		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.limitacionaudiomanager), shadowOf(limit).getMessage());
		// Its positive button opens a second dialog, whose positive button starts the store intent
		// checked below.
		limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + AlarmConstants.PRO_PACKAGE_NAME, store.getDataString());

		// Delete-all from the options menu ends at the same limit message.
		shadowOf(activity).clickMenuItem(R.id.eliminartodosmp3);
		assertEquals(activity.getString(R.string.limitacionaudiomanager), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
