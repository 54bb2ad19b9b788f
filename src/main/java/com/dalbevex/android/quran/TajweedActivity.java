/*
 * Settings and audio-sample screen for tajweed colouring. Two checkboxes store the tajweed flag
 * and a dependent barra flag through PrayerTimes, and the barra box is enabled only while tajweed
 * is on. Six play buttons each toggle one bundled raw clip: pistatrackpulsado records which clip
 * is playing, so pressing the same button stops it and pressing another switches clips.
 * startPlayback always stops and releases the previous player before creating a new one. onPause
 * stops playback and clears keep-screen-on.
 */
package com.dalbevex.android.quran;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import common.PrayerTimes;

/**
 * Listens for clip completion so the buttons and screen flag are reset when a clip ends.
 */
public class TajweedActivity extends Activity implements MediaPlayer.OnCompletionListener {
	private CheckBox tajweedcheckbox;

	private CheckBox barracheckbox;
	private TextView ghunnatext;
	private TextView qalqalatext;
	private TextView ikhfaatext;
	private TextView idghamtext;
	private TextView grisartext;
	private TextView iqlabtext;
	private ImageButton botonplayghunna;
	private ImageButton botonplayqalqala;
	private ImageButton botonplayikhfaa;
	private ImageButton botonplayidgham;
	private ImageButton botonplaygris;

	private ImageButton botonplayiqlab;

	private TextView explidgham;
	private TextView explghunna;
	private TextView explgris;
	private TextView expliqla;
	private TextView explikhfaa;
	private TextView explqalqala;

	/**
	 * A new player is created for each clip. After stopPlayback or onCompletion the field still
	 * refers to the released player, whose isPlaying throws IllegalStateException; the play
	 * handlers catch this and start the requested clip anyway.
	 */
	MediaPlayer player;

	// Track currently playing (0 = none)
	private final int[] pistatrackpulsado = new int[1];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tajweed);





		// This first player is never given a source; it only stands ready until the first play
		// press.
		player = new MediaPlayer();

		explghunna = (TextView) findViewById(R.id.explGhunna);
		explikhfaa = (TextView) findViewById(R.id.explIkhfaa);
		explidgham = (TextView) findViewById(R.id.explIdgham);
		explgris = (TextView) findViewById(R.id.explGris);
		expliqla = (TextView) findViewById(R.id.explIqla);
		explqalqala =(TextView) findViewById(R.id.explQalqala);


		// The explanation texts come from the layout and are reformatted in place once, at
		// creation.
		explghunna.setText(PrayerTimes.formatExplanation(explghunna.getText().toString()));
		explikhfaa.setText(PrayerTimes.formatExplanation(explikhfaa.getText().toString()));
		explidgham.setText(PrayerTimes.formatExplanation(explidgham.getText().toString()));
		explgris.setText(PrayerTimes.formatExplanation(explgris.getText().toString()));
		expliqla.setText(PrayerTimes.formatExplanation(expliqla.getText().toString()));
		explqalqala.setText(PrayerTimes.formatExplanation(explqalqala.getText().toString()));
		PrayerTimes.applyFont(getApplicationContext(), findViewById(android.R.id.content));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Views and checkbox states are rebound on every resume, so flags changed elsewhere are
		// reloaded. The marker is then reset, since onPause has already stopped playback.
		bindViews();
		pistatrackpulsado[0]=0;


	}
	@Override
	protected void onPause() {
		// Runs before stopPlayback, so the screen may turn off even if stopping fails.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		stopPlayback();
		super.onPause();
	}

	/**
	 * Closes the screen, always reporting RESULT_CANCELED with an empty intent.
	 */
	public void funcionListo(View view) {

		setResult(RESULT_CANCELED, new Intent());
		finish();
	}


	private void bindViews(){

		barracheckbox = (CheckBox) findViewById(R.id.checkBoxBarra);
		// Barra can only be changed while tajweed is enabled; the tajweed listener below keeps
		// this in step.
		barracheckbox.setEnabled(PrayerTimes.isTajweedEnabled(getBaseContext()));
		barracheckbox.setChecked(PrayerTimes.isBarraEnabled(this));
		barracheckbox
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						boolean checkea = ((CheckBox) v).isChecked();
						PrayerTimes.setBarraEnabled(getBaseContext(),checkea);
					}

				});


		tajweedcheckbox = (CheckBox) findViewById(R.id.checkBoxTajweed);
		tajweedcheckbox.setChecked(PrayerTimes.isTajweedEnabled(this));
		tajweedcheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checkea = ((CheckBox) v).isChecked();
				PrayerTimes.setTajweedEnabled(getBaseContext(),checkea);
				// Switching tajweed off disables the barra box but leaves its stored value
				// unchanged.
				barracheckbox.setEnabled(checkea);
			}
		});


		ghunnatext = (TextView) findViewById(R.id.textArabGhunna);
		// Each Arabic sample goes through formatArabicText and then formatExplanation, and gets
		// the app font applied separately.
		ghunnatext.setText(PrayerTimes.formatExplanation(PrayerTimes.formatArabicText(getString(R.string.arabghunna), true)));
		PrayerTimes.applyFont(this, ghunnatext);
		ikhfaatext = (TextView) findViewById(R.id.textArabIkhfaa);
		ikhfaatext.setText(PrayerTimes.formatExplanation(PrayerTimes.formatArabicText(getString(R.string.arabikhfaa), true)));
		PrayerTimes.applyFont(this, ikhfaatext);
		idghamtext = (TextView) findViewById(R.id.textArabIdgham);
		idghamtext.setText(PrayerTimes.formatExplanation(PrayerTimes.formatArabicText(getString(R.string.arabidgham), true)));
		PrayerTimes.applyFont(this, idghamtext);
		grisartext = (TextView) findViewById(R.id.textArabGris);
		grisartext.setText(PrayerTimes.formatExplanation(PrayerTimes.formatArabicText(getString(R.string.arabgris), true)));
		PrayerTimes.applyFont(this, grisartext);
		iqlabtext = (TextView) findViewById(R.id.textArabIqlab);
		iqlabtext.setText(PrayerTimes.formatExplanation(PrayerTimes.formatArabicText(getString(R.string.arabiqlab), true)));
		PrayerTimes.applyFont(this, iqlabtext);
		qalqalatext = (TextView) findViewById(R.id.textArabQalqala);
		qalqalatext.setText(PrayerTimes.formatExplanation(PrayerTimes.formatArabicText(getString(R.string.arabqalqala), true)));
		PrayerTimes.applyFont(this, qalqalatext);



		botonplayghunna = (ImageButton) findViewById(R.id.botonPlayGhunna);
		botonplayikhfaa = (ImageButton) findViewById(R.id.botonPlayIkhfaa);
		botonplayidgham = (ImageButton) findViewById(R.id.botonPlayIdgham);
		botonplaygris = (ImageButton) findViewById(R.id.botonPlayGris);
		botonplayiqlab= (ImageButton) findViewById(R.id.botonPlayIqlab);
		botonplayqalqala = (ImageButton)findViewById(R.id.botonPlayQalqala);

		// stopPlayback also calls resetearPlayButtons, so the button fields must be bound here
		// before any stop can run.
		resetearPlayButtons();


	}

	/**
	 * Toggle pattern shared by all six handlers. With ghunna (1) playing, pressing ghunna stops
	 * it. Pressing ikhfaa calls startPlayback(2), which stops ghunna first.
	 */
	public void funcionPlayGhunna(View v){
		try {
			if (player.isPlaying() && pistatrackpulsado[0] ==  1) {


				stopPlayback();


			} else {


				startPlayback(1);


			}


		}catch (Exception E){
			startPlayback(1);


		}


	}

	public void funcionPlayIkhfaa(View v){
		try {
			if (player.isPlaying() && pistatrackpulsado[0]==2) {


				stopPlayback();



			} else {


				startPlayback(2);



			}


		}catch (Exception E){
			startPlayback(2);

		}


	}

	public void funcionPlayIdgham(View v){
		try {
			if (player.isPlaying()&& pistatrackpulsado[0]==3) {


				stopPlayback();


			} else {
				startPlayback(3);

			}


		}catch (Exception E){
			startPlayback(3);

		}


	}

	public void funcionPlayGris(View v){
		try {
			if (player.isPlaying() && pistatrackpulsado[0] ==  4) {


				stopPlayback();


			} else {


				startPlayback(4);


			}


		}catch (Exception E){
			startPlayback(4);


		}

	}


	public void funcionPlayIqlab(View v){
		try {
			if (player.isPlaying()&&  pistatrackpulsado[0]==5) {


				stopPlayback();


			} else {


				startPlayback(5);


			}


		}catch (Exception E){
			startPlayback(5);


		}

	}


	public void funcionPlayQalqala(View v){
		try {
			if (player.isPlaying()&&  pistatrackpulsado[0]==6) {

				stopPlayback();

			} else {


				startPlayback(6);


			}


		}catch (Exception E){
			startPlayback(6);


		}


	}

	/**
	 * Stop and release each sit in their own try, so release still runs when stop throws (for
	 * instance on a player that was never prepared). The marker returns to 0 either way.
	 */
	private synchronized void stopPlayback() {
		try{
			if(player!=null)player.stop();

		} catch (Exception e){

		}

		try {
			if (player != null) {
				player.release();
			}
		} catch (Exception e) {
		}

		resetearPlayButtons();
		pistatrackpulsado[0]=0;

	}

	private void resetearPlayButtons(){
		botonplayghunna.setImageResource(R.drawable.fondoplay);
		botonplayikhfaa.setImageResource(R.drawable.fondoplay);
		botonplayidgham.setImageResource(R.drawable.fondoplay);
		botonplaygris.setImageResource(R.drawable.fondoplay);
		botonplayiqlab.setImageResource(R.drawable.fondoplay);
		botonplayqalqala.setImageResource(R.drawable.fondoplay);


	}


	/**
	 * Synchronized like stopPlayback, so a stop and a start cannot interleave on the shared player
	 * field.
	 */
	private synchronized void startPlayback(int track) {
		stopPlayback();


		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		player = new MediaPlayer();

		if(player == null) return;
		try{
			AssetFileDescriptor asset;
			// The marker is set before opening the clip; the catch below puts it back to 0 if
			// anything fails.
			pistatrackpulsado[0]=track;
			switch (track){

				case 1:
					asset=getResources().openRawResourceFd(R.raw.ghunna);
					botonplayghunna.setImageResource(R.drawable.fondostop);
					break;
				case 2:
					asset=getResources().openRawResourceFd(R.raw.ikhfaa);
					botonplayikhfaa.setImageResource(R.drawable.fondostop);
					break;
				case 3:
					asset=getResources().openRawResourceFd(R.raw.idgham);
					botonplayidgham.setImageResource(R.drawable.fondostop);
					break;
				case 4:
					asset=getResources().openRawResourceFd(R.raw.gris);
					botonplaygris.setImageResource(R.drawable.fondostop);
					break;
				case 5:
					asset=getResources().openRawResourceFd(R.raw.iqlab);
					botonplayiqlab.setImageResource(R.drawable.fondostop);
					break;
				case 6:
					asset=getResources().openRawResourceFd(R.raw.qalqala);
					botonplayqalqala.setImageResource(R.drawable.fondostop);
					break;
				// Any other track number falls back to the ghunna clip and button.
				default:
					asset=getResources().openRawResourceFd(R.raw.ghunna);
					botonplayghunna.setImageResource(R.drawable.fondostop);
					break;
			}
			// The offset and length select the clip's bytes inside the package file. MediaPlayer
			// allows the descriptor to be closed once setDataSource returns.
			player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());

			asset.close();

			player.setOnCompletionListener(this);

			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override public void onPrepared(MediaPlayer mp){
					mp.start();
				}
			});

			// Prepares off the UI thread; playback starts in the prepared callback above.
			player.prepareAsync();







		} catch (Exception ex) {

			// On failure every button shows play again and no track is marked as playing.
			resetearPlayButtons();
			pistatrackpulsado[0]=0;
		}


	}



	@Override
	public void onCompletion(MediaPlayer mp){
		mp.release();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		resetearPlayButtons();

        pistatrackpulsado[0]=0;
	}










}
