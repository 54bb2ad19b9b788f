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
 * Shows the tajweed rules with sample audio, and the two display checkboxes that are stored
 * through PrayerTimes.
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

	MediaPlayer player;

	// Track currently playing (0 = none)
	private final int[] pistatrackpulsado = new int[1];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tajweed);





		// Later replaced: startPlayback always builds a new player after the old one is released.
		player = new MediaPlayer();

		explghunna = (TextView) findViewById(R.id.explGhunna);
		explikhfaa = (TextView) findViewById(R.id.explIkhfaa);
		explidgham = (TextView) findViewById(R.id.explIdgham);
		explgris = (TextView) findViewById(R.id.explGris);
		expliqla = (TextView) findViewById(R.id.explIqla);
		explqalqala =(TextView) findViewById(R.id.explQalqala);


		StringBuilder ghunna = new StringBuilder(explghunna.getText().length());
		ghunna.append(explghunna.getText());
		explghunna.setText(PrayerTimes.formatExplanation(ghunna.toString()));
		StringBuilder ikhfaa = new StringBuilder(explikhfaa.getText().length());
		ikhfaa.append(explikhfaa.getText());
		explikhfaa.setText(PrayerTimes.formatExplanation(ikhfaa.toString()));
		StringBuilder idgham = new StringBuilder(explidgham.getText().length());
		idgham.append(explidgham.getText());
		explidgham.setText(PrayerTimes.formatExplanation(idgham.toString()));
		StringBuilder gris = new StringBuilder(explgris.getText().length());
		gris.append(explgris.getText());
		explgris.setText(PrayerTimes.formatExplanation(gris.toString()));
		StringBuilder iqla = new StringBuilder(expliqla.getText().length());
		iqla.append(expliqla.getText());
		expliqla.setText(PrayerTimes.formatExplanation(iqla.toString()));
		StringBuilder qalqala = new StringBuilder(explqalqala.getText().length());
		qalqala.append(explqalqala.getText());
		explqalqala.setText(PrayerTimes.formatExplanation(qalqala.toString()));
		PrayerTimes.applyFont(getApplicationContext(), findViewById(android.R.id.content));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebinds on every resume so the checkboxes reflect the stored settings.
		bindViews();
		// onPause stopped any playback, so no track is active here.
		pistatrackpulsado[0]=0;


	}
	@Override
	protected void onPause() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		stopPlayback();
		super.onPause();
	}

	public void funcionListo(View view) {

		Intent datos = new Intent();
		// Always reports RESULT_CANCELED; no data is returned.
		setResult(RESULT_CANCELED, datos);
		finish();
	}


	private void bindViews(){

		barracheckbox = (CheckBox) findViewById(R.id.checkBoxBarra);
		// The bar option is only editable while tajweed is on; the tajweed listener keeps this in
		// step.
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
				barracheckbox.setEnabled(checkea);
			}
		});


		ghunnatext = (TextView) findViewById(R.id.textArabGhunna);
		StringBuilder ghunna = new StringBuilder(ghunnatext.getText().length());
		ghunna.append(getString(R.string.arabghunna));
		ghunnatext.setText(PrayerTimes.formatExplanation(PrayerTimes.formatArabicText(ghunna.toString(), true)));
		PrayerTimes.applyFont(this, ghunnatext);
		ikhfaatext = (TextView) findViewById(R.id.textArabIkhfaa);
		StringBuilder ikhfaa = new StringBuilder(ikhfaatext.getText().length());
		ikhfaa.append(getString(R.string.arabikhfaa));
		ikhfaatext.setText(PrayerTimes.formatExplanation(PrayerTimes.formatArabicText(ikhfaa.toString(), true)));
		PrayerTimes.applyFont(this, ikhfaatext);
		idghamtext = (TextView) findViewById(R.id.textArabIdgham);
		StringBuilder idgham = new StringBuilder(idghamtext.getText().length());
		idgham.append(getString(R.string.arabidgham));
		idghamtext.setText(PrayerTimes.formatExplanation(PrayerTimes.formatArabicText(idgham.toString(), true)));
		PrayerTimes.applyFont(this, idghamtext);
		grisartext = (TextView) findViewById(R.id.textArabGris);
		StringBuilder gris = new StringBuilder(grisartext.getText().length());
		gris.append(getString(R.string.arabgris));
		grisartext.setText(PrayerTimes.formatExplanation(PrayerTimes.formatArabicText(gris.toString(), true)));
		PrayerTimes.applyFont(this, grisartext);
		iqlabtext = (TextView) findViewById(R.id.textArabIqlab);
		StringBuilder iqla = new StringBuilder(iqlabtext.getText().length());
		iqla.append(getString(R.string.arabiqlab));
		iqlabtext.setText(PrayerTimes.formatExplanation(PrayerTimes.formatArabicText(iqla.toString(), true)));
		PrayerTimes.applyFont(this, iqlabtext);
		qalqalatext = (TextView) findViewById(R.id.textArabQalqala);
		StringBuilder qalqala = new StringBuilder(qalqalatext.getText().length());
		qalqala.append(getString(R.string.arabqalqala));
		qalqalatext.setText(PrayerTimes.formatExplanation(PrayerTimes.formatArabicText(qalqala.toString(), true)));
		PrayerTimes.applyFont(this, qalqalatext);



		botonplayghunna = (ImageButton) findViewById(R.id.botonPlayGhunna);
		botonplayikhfaa = (ImageButton) findViewById(R.id.botonPlayIkhfaa);
		botonplayidgham = (ImageButton) findViewById(R.id.botonPlayIdgham);
		botonplaygris = (ImageButton) findViewById(R.id.botonPlayGris);
		botonplayiqlab= (ImageButton) findViewById(R.id.botonPlayIqlab);
		botonplayqalqala = (ImageButton)findViewById(R.id.botonPlayQalqala);

		resetearPlayButtons();


	}

	public void funcionPlayGhunna(View v){
		try {
			// Tapping the button of the track that is playing stops it; any other tap starts this
			// track, replacing the current one. After release, isPlaying throws
			// IllegalStateException, so the catch falls back to starting the track.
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
	 * Stop and release are guarded separately so a failing stop, such as on an already released
	 * player, still reaches release. The player cannot be reused afterwards.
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
	 * Track numbers: 1 ghunna, 2 ikhfaa, 3 idgham, 4 gris, 5 iqlab, 6 qalqala; others play ghunna.
	 * The previous player is released first because stopPlayback cannot leave it reusable.
	 */
	private synchronized void startPlayback(int track) {
		stopPlayback();


		// Keeps the screen on during playback; cleared in onPause and onCompletion.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		player = new MediaPlayer();

		if(player == null) return;
		try{
			AssetFileDescriptor asset;
			// Recorded before loading so the toggle methods can recognise this track; reset to 0
			// if loading fails.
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
				default:
					asset=getResources().openRawResourceFd(R.raw.ghunna);
					botonplayghunna.setImageResource(R.drawable.fondostop);
					break;
			}
			player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());

			// Once setDataSource returns, the player no longer needs this descriptor, so it can be
			// closed here.
			asset.close();

			player.setOnCompletionListener(this);

			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override public void onPrepared(MediaPlayer mp){
					mp.start();
				}
			});

			// Prepares off the UI thread; playback starts in onPrepared.
			player.prepareAsync();







		} catch (Exception ex) {

			resetearPlayButtons();
			pistatrackpulsado[0]=0;
		}


	}



	/**
	 * Resetting the track to 0 makes the next tap on the same button start it again instead of
	 * trying to stop it.
	 */
	@Override
	public void onCompletion(MediaPlayer mp){
		mp.release();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		resetearPlayButtons();

        pistatrackpulsado[0]=0;
	}










}
