package com.dalbevex.android.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AjustesLocationTest {
	private StandInServer server;
	private AjustesActivity activity;

	@Before
	public void setUp() {
		WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
				new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
		activity = Robolectric.buildActivity(AjustesActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The stand-in places this machine at "lat lon". */
	private void startStandIn(String place) throws Exception {
		// The port comes from the standin.port system property, and the working directory is
		// passed as the served directory.
		server = new StandInServer(Integer.getInteger("standin.port"), Collections.singletonList("127.0.0.1 " + place),
				new File("").getAbsoluteFile());
	}

	/** Taps "locate me", answers the privacy question, and waits for the lookup to end. */
	private void locate(int button) throws Exception {
		View citySpinner = activity.findViewById(R.id.spinnerCiudad);
		ViewGroup parent = (ViewGroup) citySpinner.getParent();
		// The locate button is found by layout position: it is the sibling directly after the city
		// spinner.
		parent.getChildAt(parent.indexOfChild(citySpinner) + 1).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.privacypolicycomplete), org.robolectric.Shadows.shadowOf(confirm).getMessage());
		confirm.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		// Waits at most 100 × 100 ms, about ten seconds, while a progress dialog is the latest
		// dialog and still showing. Each pass idles the looper so that results posted from the
		// lookup are delivered.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	private static String row(ListView list, int position, String key) {
		// List rows are maps keyed by the names of their row fields.
		return ((Map<?, ?>) list.getItemAtPosition(position)).get(key).toString();
	}

	@Test
	public void confirmedLookupListsNearbyCitiesAndPickingOneShowsIt() throws Exception {
		startStandIn("40.6 -3.2");
		locate(AlertDialog.BUTTON_POSITIVE);
		// A progress dialog appeared at some point, which shows that a lookup ran.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listViewCiudades);
		// Both cities are listed with the nearer one first, and distances are given in kilometres
		// and miles to two decimals.
		assertEquals(2, list.getCount());
		assertEquals("Guadalajara", row(list, 0, "textoCiudad"));
		assertEquals("4.6km / 2.86mi", row(list, 0, "textoDistancia"));
		assertEquals("Madrid", row(list, 1, "textoCiudad"));
		assertEquals("47.21km / 29.34mi", row(list, 1, "textoDistancia"));

		// Picks the second row, Madrid, and idles the looper so the activity can apply the choice.
		list.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals("Madrid", ((Spinner) activity.findViewById(R.id.spinnerCiudad)).getSelectedItem().toString());
		assertEquals("Spain", ((Spinner) activity.findViewById(R.id.spinnerPais)).getSelectedItem().toString());
		assertEquals("40.4168, -3.7038", ((TextView) activity.findViewById(R.id.textViewCoordenadasCiudadElegida)).getText().toString());
		// Dhuhr in Madrid falls at 13 or 14 local time, depending on the season.
		assertTrue(((TextView) activity.findViewById(R.id.horaDhuhr)).getText().toString().matches("1[34]:\\d\\d.*"));
	}

	@Test
	public void cancelDoesNothingAndNoCityNearGivesErrorToast() throws Exception {
		startStandIn("-60 -30");
		locate(AlertDialog.BUTTON_NEGATIVE);
		// Cancelling the privacy question starts no lookup at all.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		locate(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.errorlocation), ShadowToast.getTextOfLatestToast());
		// The progress dialog is still the latest dialog, so no city list followed the failed
		// lookup.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void failedLookupAfterAFoundOneShowsNoList() throws Exception {
		startStandIn("40.6 -3.2");
		locate(AlertDialog.BUTTON_POSITIVE);
		// The first list is dismissed so that it cannot be mistaken for a result of the second
		// lookup.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Stopping the server makes the second lookup fail.
		server.stop();
		locate(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
