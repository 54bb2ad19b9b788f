/*
 * Shows the home layout in the app's serif typeface and, when one of its buttons is tapped, starts
 * the screen whose class matches that button's id.
 */
package com.dalbevex.android.quran;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import common.PrayerTimes;

/**
 * The home screen: a button for each screen of the app.
 */
public class CoranActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coran);
		PrayerTimes.applyFont(getApplicationContext(), findViewById(android.R.id.content));
	}

	/**
	 * Called with the tapped view; the ids are compared in turn, and any id not listed opens
	 * TemasActivity.
	 */
	public void funcionAbrir(View view) {
		int id = view.getId();
		Class<?> screen = id == R.id.botonAjustes ? AjustesActivity.class
				: id == R.id.botonAudio ? AudioManagerActivity.class
				: id == R.id.botonFavoritos ? FavoritosActivity.class
				: id == R.id.botonNotas ? NotasActivity.class
				: id == R.id.botonTajweed ? TajweedActivity.class
				: TemasActivity.class;
		startActivity(new Intent(this, screen));
	}
}
