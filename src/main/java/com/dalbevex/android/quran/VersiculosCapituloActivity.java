/*
 * Reads the chapter number, name, translation and verse number from the starting intent's extras.
 * It then lists every verse of that chapter from ChapterLookup as "number. text" rows and scrolls
 * to the requested verse. The home button returns to CoranActivity and closes the screens stacked
 * above it.
 */
package com.dalbevex.android.quran;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import common.AlarmConstants;
import common.ChapterLookup;
import common.FavoriteVerse;
import common.PrayerTimes;

/**
 * A chapter's verses, shown at the verse it was opened for.
 */
public class VersiculosCapituloActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.versiculos_capitulo);
		Bundle extras = getIntent().getExtras();
		// A missing chapter id falls back to chapter 1, but the extras bundle itself must be
		// present.
		int chapter = extras.getInt(AlarmConstants.EXTRA_CHAPTER_ID, 1);
		((TextView) findViewById(R.id.textoArribaListaCapitulo)).setText(extras.getString(AlarmConstants.EXTRA_CHAPTER_NAME)
				+ " (" + extras.getString(AlarmConstants.EXTRA_CHAPTER_TRANSLATION) + ")");
		ArrayList<String> rows = new ArrayList<String>();
		for (FavoriteVerse verse : ChapterLookup.loadVerses(chapter, this)) {
			rows.add(verse.getVerseId() + ". " + verse.getText());
		}
		ListView list = (ListView) findViewById(R.id.listViewVersiculosCapitulo);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.elementoversiculo, rows));
		// Rows are indexed from 0 while verses count from 1, so verse 5 selects row 4; a missing
		// verse id selects the first row.
		list.setSelection(extras.getInt(AlarmConstants.EXTRA_VERSE_ID, 1) - 1);
		PrayerTimes.applyFont(getApplicationContext(), findViewById(android.R.id.content));
	}

	public void funcionIrAHome(View view) {
		Intent intent = new Intent(this, CoranActivity.class);
		// CLEAR_TOP brings back the CoranActivity already in the task and finishes everything
		// above it, instead of stacking a new home screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
