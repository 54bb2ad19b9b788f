/*
 * Settings screen where the user picks a country and city, a calculation method, a juristic method
 * and a high-latitude method, prayer notifications, font size, swipe sensitivity and other display
 * options. Each change is saved at once through the static PrayerTimes helpers. onResume calls
 * setupViews, which rebuilds every widget from the stored values. Choosing a country reloads the
 * city list and calls refreshCity, which calls showCity; showCity saves the city id, shows today's
 * or tomorrow's times and schedules the alarm for the next prayer. The auto-location button asks
 * for consent, then runs FetchLocationTask, which downloads coordinates in the background and
 * lists nearby cities; picking one saves it and rebuilds the views.
 */
package com.dalbevex.android.quran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import common.AlarmConstants;
import common.ArabicReshaper;
import common.City;
import common.PrayerTime;
import common.PrayerTimes;

public class AjustesActivity extends Activity {
	/**
	 * True shows today's times, false shows tomorrow's. Set to true in onCreate and changed only
	 * by the two radio buttons.
	 */
	private boolean viewToday;
	private Date now;
	private City selectedCity;
	private Calendar calendar;
	private ProgressDialog progressDialog;
	private TextView fajrTime;
	private TextView sunriseTime;
	private TextView dhuhrTime;
	private TextView asrTime;
	private TextView maghribTime;
	private TextView ishaTime;
	private TextView dateTimeText;
	private TextView regionText;
	private TextView cityCoordsText;
	private Spinner countrySpinner;
	private Spinner citySpinner;
	/**
	 * Backing list of the city spinner's adapter, so spinner positions index straight into it.
	 * Replaced on every country change.
	 */
	private ArrayList<City> cityList;
	private Spinner calculationMethodSpinner;
	private Spinner jurisprudenceSpinner;
	private Spinner highLatSpinner;
	private CheckBox fajrCheckBox;
	private CheckBox sunriseCheckBox;
	private  CheckBox dhuhrCheckBox;
	private CheckBox asrCheckBox;
	private CheckBox maghribCheckBox;
	private CheckBox ishaCheckBox;
	private TextView sampleText;
	/**
	 * True while the stored city id is still the default one. It makes the first setupViews scroll
	 * to the notification section and show a one-time toast, and is then cleared.
	 */
	private boolean firstRun;
	private CheckBox fastScrollCheckBox;
	private CheckBox ledCheckBox;
	private Spinner contrastSpinner;
	private Spinner sensitivitySpinner;
	private RadioButton todayRadio;
	private RadioButton tomorrowRadio;
	/**
	 * Created in startLocationLookup before the task runs, because onPreExecute posts the timeout
	 * message only when this is non-null. Message 0 dismisses the progress dialog.
	 */
	private Handler timeoutHandler;
	/**
	 * The lookup in progress. It is set to null when the progress dialog is cancelled, and
	 * onPostExecute then ignores its result.
	 */
	private FetchLocationTask locationTask;
	/**
	 * Last coordinates from the location service. -1 in either one marks a failed lookup.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Result of the last nearby search. Its order matches the rows of the city dialog, so a row
	 * position indexes it directly.
	 */
	private ArrayList<City> nearbyCities;
	/**
	 * Kept so useNearbyCity can dismiss the dialog once a row is tapped.
	 */
	private AlertDialog cityDialog;
	private SeekBar fontSizeSeekBar;
	private TextView sampleText2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ajustes);
		PrayerTimes.applyFont(getApplicationContext(), findViewById(android.R.id.content));
		this.viewToday = true;
		// Computed once per activity instance, before onResume runs setupViews, which reads and
		// then clears the flag.
		this.firstRun = PrayerTimes.getCityId(this)==AlarmConstants.DEFAULT_CITY_ID;
	}
	
	/**
	 * Runs on every onResume and after a nearby city is chosen. Each run reloads every widget from
	 * stored preferences and attaches fresh listeners, so values changed elsewhere show up. The
	 * country spinner and city list are set before the method spinners because refreshCity needs
	 * cityList.
	 */
	private void setupViews(){
		this.fontSizeSeekBar=(SeekBar)AjustesActivity.this.findViewById(R.id.seekBarFuente);
		// The seek bar runs from 0 to MAX-MIN, and its progress is an offset from MIN_FONT_SIZE.
		// With a minimum of 12 and a stored size of 18, the progress would be 6.
		this.fontSizeSeekBar.setMax(AlarmConstants.MAX_FONT_SIZE-AlarmConstants.MIN_FONT_SIZE);
		// Set before the listener is attached at the next step, so loading the stored size does
		// not write it back.
		this.fontSizeSeekBar.setProgress(PrayerTimes.getFontSize(this) - AlarmConstants.MIN_FONT_SIZE);
		this.sampleText=(TextView) AjustesActivity.this.findViewById(R.id.textoEjemploAjustes);
		this.sampleText.setTextSize(this.fontSizeSeekBar.getProgress()+AlarmConstants.MIN_FONT_SIZE);
		this.sampleText2=(TextView) AjustesActivity.this.findViewById(R.id.textoEjemploAjustes2);
		// The Arabic sample is always ARABIC_FONT_SIZE_EXTRA larger than the Latin sample, both
		// here and in the listener.
		this.sampleText2.setTextSize(this.fontSizeSeekBar.getProgress()+AlarmConstants.MIN_FONT_SIZE+AlarmConstants.ARABIC_FONT_SIZE_EXTRA);
		this.sampleText2.setText(ArabicReshaper.reshape(getString(R.string.bismillah_arab)));
		PrayerTimes.applyFont(AjustesActivity.this, this.sampleText2);
		this.fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			     int progress = 0;
			     @Override
			     public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
			         this.progress = progresValue;
			         AjustesActivity.this.sampleText.setTextSize(this.progress+AlarmConstants.MIN_FONT_SIZE);
			         AjustesActivity.this.sampleText2.setTextSize(this.progress+AlarmConstants.MIN_FONT_SIZE+AlarmConstants.ARABIC_FONT_SIZE_EXTRA);
			         // The size is stored on every change, converted back from offset to absolute
			         // size.
			         PrayerTimes.setFontSize(AjustesActivity.this, this.progress+AlarmConstants.MIN_FONT_SIZE);
			     }
			     @Override
			     public void onStartTrackingTouch(SeekBar seekBar) {}
			     @Override
			     public void onStopTrackingTouch(SeekBar seekBar) {}
			  });
		this.sensitivitySpinner=(Spinner) AjustesActivity.this.findViewById(R.id.spinnerSensibilidad);
		List<String> listSensitivity = new ArrayList<String>();
		listSensitivity.add(getString(R.string.sensibilidadalta));
		listSensitivity.add(getString(R.string.sensibilidadmedia));
		listSensitivity.add(getString(R.string.sensibilidadbaja));
		listSensitivity.add(getString(R.string.sensibilidadapagada));
		ArrayAdapter<String> adapterSensitivity = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listSensitivity);
		adapterSensitivity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.sensitivitySpinner.setAdapter(adapterSensitivity);
		// The stored float is matched to a spinner position by exact equality. A value equal to
		// none of the four constants leaves the adapter's default first position.
		final float currentSensitivity = PrayerTimes.getSwipeSensitivity(this);
		if(currentSensitivity == AlarmConstants.SENSITIVITY_HIGH){
			this.sensitivitySpinner.setSelection(0);
		}else if(currentSensitivity == AlarmConstants.SENSITIVITY_MEDIUM){
			this.sensitivitySpinner.setSelection(1);
		}else if(currentSensitivity == AlarmConstants.SENSITIVITY_LOW){
			this.sensitivitySpinner.setSelection(2);
		}else if(currentSensitivity == AlarmConstants.SENSITIVITY_OFF){
			this.sensitivitySpinner.setSelection(3);
		}
		this.sensitivitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				float sensitivityValue;
				switch (position) {
				case 0:
					sensitivityValue = AlarmConstants.SENSITIVITY_HIGH;
					break;
				case 1:
					sensitivityValue = AlarmConstants.SENSITIVITY_MEDIUM;
					break;
				case 2:
					sensitivityValue = AlarmConstants.SENSITIVITY_LOW;
					break;
				case 3:
					sensitivityValue = AlarmConstants.SENSITIVITY_OFF;
					break;
				// Any position outside 0..3 is stored as SENSITIVITY_OFF.
				default:
					sensitivityValue = AlarmConstants.SENSITIVITY_OFF;
					break;
				}
				PrayerTimes.setSwipeSensitivity(AjustesActivity.this, sensitivityValue);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		this.contrastSpinner=(Spinner) AjustesActivity.this.findViewById(R.id.spinnerContraste);
		List<String> listContrastMode = new ArrayList<String>();
		listContrastMode.add(getString(R.string.mododia));
		listContrastMode.add(getString(R.string.modonoche));
		listContrastMode.add(getString(R.string.modobn));
		ArrayAdapter<String> adapterContrastMode = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listContrastMode);
		adapterContrastMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.contrastSpinner.setAdapter(adapterContrastMode);
		
		// The contrast mode is not read from storage and is not saved; the spinner always starts
		// at the first mode.
		this.contrastSpinner.setSelection(0);
		
		// Any mode other than the first one shows the limitation dialog
		this.contrastSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					break;
				case 1:
					createContrastDialog().show();
					break;
				case 2:
					createContrastDialog().show();
					break;
				default:
					createContrastDialog().show();
					break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		this.fastScrollCheckBox=(CheckBox) AjustesActivity.this.findViewById(R.id.checkBoxFastScroll);
		this.fastScrollCheckBox.setChecked(PrayerTimes.isFastScrollEnabled(this));
		this.fastScrollCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				// The preference is written through the base context, and the toast confirms the
				// new state.
				PrayerTimes.setFastScrollEnabled(AjustesActivity.this.getBaseContext(), isChecked);
				if(isChecked){
					showToast(AjustesActivity.this.getBaseContext().getString(R.string.fastscrollenabled));
				}else{
					showToast(AjustesActivity.this.getBaseContext().getString(R.string.fastscrolldisabled));
				}
			}
		});
		this.ledCheckBox=(CheckBox) AjustesActivity.this.findViewById(R.id.checkBoxNotificationLed);
		this.ledCheckBox.setChecked(PrayerTimes.isNotificationLedEnabled(this));
		this.ledCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				PrayerTimes.setNotificationLedEnabled(AjustesActivity.this.getBaseContext(), isChecked);
			}
		});
		this.fajrTime=(TextView) AjustesActivity.this.findViewById(R.id.horaFajr);
		this.sunriseTime=(TextView) AjustesActivity.this.findViewById(R.id.horaSunrise);
		this.dhuhrTime=(TextView) AjustesActivity.this.findViewById(R.id.horaDhuhr);
		this.asrTime=(TextView) AjustesActivity.this.findViewById(R.id.horaAsr);
		this.maghribTime=(TextView) AjustesActivity.this.findViewById(R.id.horaMaghrib);
		this.ishaTime=(TextView) AjustesActivity.this.findViewById(R.id.horaIsha);
		this.dateTimeText=(TextView) AjustesActivity.this.findViewById(R.id.textViewFechaHoraCiudadElegida);
		this.regionText=(TextView) AjustesActivity.this.findViewById(R.id.textViewRegionCiudadElegida);
		this.cityCoordsText=(TextView) AjustesActivity.this.findViewById(R.id.textViewCoordenadasCiudadElegida);
		this.todayRadio=(RadioButton) AjustesActivity.this.findViewById(R.id.radioVerHoy);
		this.todayRadio.setChecked(this.viewToday);
		this.tomorrowRadio=(RadioButton) AjustesActivity.this.findViewById(R.id.radioVerManana);
		this.tomorrowRadio.setChecked(!this.viewToday);
		this.countrySpinner=(Spinner) AjustesActivity.this.findViewById(R.id.spinnerPais);
		this.citySpinner=(Spinner) AjustesActivity.this.findViewById(R.id.spinnerCiudad);
	    // Declared final so the listener can map a selected position back to the country name.
	    final ArrayList<String> countries = PrayerTimes.getCountries(this);
	    ArrayAdapter<String> adapterCountries = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countries);
	    adapterCountries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    this.countrySpinner.setAdapter(adapterCountries);
	    this.countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// On a country change: save the country, rebuild the city list for it, then let
				// refreshCity show the stored city or the first one.
				PrayerTimes.setCountry(AjustesActivity.this, countries.get(position));
				AjustesActivity.this.setCityList(PrayerTimes.getCities(AjustesActivity.this, PrayerTimes.getCountry(AjustesActivity.this)));
				AjustesActivity.this.refreshCity();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	    // The stored country is matched case-insensitively. If it is not found, indexOfItem
	    // returns 0 and the first country is used.
	    this.countrySpinner.setSelection(indexOfItem(this.countrySpinner,  PrayerTimes.getCountry(this)));
		// The list is filled and shown directly, so times appear without waiting for spinner
		// callbacks.
		this.setCityList(PrayerTimes.getCities(this, PrayerTimes.getCountry(this)));
		this.refreshCity();
		this.citySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Selecting a city goes straight to showCity, which also saves its id.
				AjustesActivity.this.showCity(AjustesActivity.this.cityList.get(position));
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		this.calculationMethodSpinner=(Spinner) AjustesActivity.this.findViewById(R.id.spinnerMetCal);
		List<String> listCalculationMethods = new ArrayList<String>();
		
		listCalculationMethods.add(getString(R.string.calJarafi));
		listCalculationMethods.add(getString(R.string.calKarachi));
		listCalculationMethods.add(getString(R.string.calISNA));
		listCalculationMethods.add(getString(R.string.calMWL));
		listCalculationMethods.add(getString(R.string.calMakkah));
		listCalculationMethods.add(getString(R.string.calEgypt));
		listCalculationMethods.add(getString(R.string.calTehran));
		
		ArrayAdapter<String> adapterCalculationMethods = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listCalculationMethods);
		adapterCalculationMethods.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.calculationMethodSpinner.setAdapter(adapterCalculationMethods);
		int currentCalculationMethod=PrayerTimes.getCalculationMethod(this);
		// A spinner position is used as the method id itself, so the seven strings must stay in
		// the order of the method constants. A stored value outside FIRST..LAST leaves the default
		// selection.
		if(currentCalculationMethod>=AlarmConstants.FIRST_CALCULATION_METHOD && currentCalculationMethod<=AlarmConstants.LAST_CALCULATION_METHOD) {
			this.calculationMethodSpinner.setSelection(currentCalculationMethod);
		}
		this.calculationMethodSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only positions within the valid range are saved. Saving is followed by
				// refreshCity so the times and the alarm are recalculated.
				if(position>=AlarmConstants.FIRST_CALCULATION_METHOD && position<=AlarmConstants.LAST_CALCULATION_METHOD) {
					PrayerTimes.setCalculationMethod(AjustesActivity.this, position);
					AjustesActivity.this.refreshCity();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		this.jurisprudenceSpinner=(Spinner) AjustesActivity.this.findViewById(R.id.spinnerMetJur);
		List<String> listJurisprudence = new ArrayList<String>();
		listJurisprudence.add(getString(R.string.calShafii));
		listJurisprudence.add(getString(R.string.calHanafi));
		ArrayAdapter<String> adapterJurisprudence = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listJurisprudence);
		adapterJurisprudence.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.jurisprudenceSpinner.setAdapter(adapterJurisprudence);
		int currentJurisprudence=PrayerTimes.getJuristicMethod(this);
		// Same position-equals-id mapping as the calculation method, with its own FIRST/LAST
		// bounds.
		if(currentJurisprudence>=AlarmConstants.FIRST_JURISTIC_METHOD && currentJurisprudence<=AlarmConstants.LAST_JURISTIC_METHOD) {
			this.jurisprudenceSpinner.setSelection(currentJurisprudence);
		}
		this.jurisprudenceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(position>=AlarmConstants.FIRST_JURISTIC_METHOD && position<=AlarmConstants.LAST_JURISTIC_METHOD) {
					PrayerTimes.setJuristicMethod(AjustesActivity.this, position);
					AjustesActivity.this.refreshCity();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		this.highLatSpinner=(Spinner) AjustesActivity.this.findViewById(R.id.spinnerMetHighLat);
		List<String> listHighLatitudeMethod = new ArrayList<String>();
		listHighLatitudeMethod.add(getString(R.string.calMidnight));
		listHighLatitudeMethod.add(getString(R.string.calOneseventh));
		listHighLatitudeMethod.add(getString(R.string.calAngleBased));
		ArrayAdapter<String> adapterHighLatitudeMethod = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listHighLatitudeMethod);
		adapterHighLatitudeMethod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.highLatSpinner.setAdapter(adapterHighLatitudeMethod);
		int currentHighLatitudeMethod=PrayerTimes.getHighLatitudeMethod(this);
		// Same position-equals-id mapping for the high-latitude rule.
		if(currentHighLatitudeMethod>=AlarmConstants.FIRST_HIGH_LATITUDE_METHOD && currentHighLatitudeMethod<=AlarmConstants.LAST_HIGH_LATITUDE_METHOD) {
			this.highLatSpinner.setSelection(currentHighLatitudeMethod);
		}
		this.highLatSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(position>=AlarmConstants.FIRST_HIGH_LATITUDE_METHOD && position<=AlarmConstants.LAST_HIGH_LATITUDE_METHOD) {
					PrayerTimes.setHighLatitudeMethod(AjustesActivity.this, position);
					AjustesActivity.this.refreshCity();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		this.fajrCheckBox=(CheckBox) AjustesActivity.this.findViewById(R.id.checkBoxFajr);
		// Each notification box saves its flag and then calls refreshCity. showCity ends by
		// rescheduling the next alarm, so the change takes effect at once.
		this.fajrCheckBox.setChecked(PrayerTimes.isFajrNotificationEnabled(this));
		this.fajrCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				PrayerTimes.setFajrNotificationEnabled(AjustesActivity.this.getBaseContext(), isChecked);
				AjustesActivity.this.refreshCity();
			}
		});
		this.sunriseCheckBox=(CheckBox) AjustesActivity.this.findViewById(R.id.checkBoxSunrise);
		this.sunriseCheckBox.setChecked(PrayerTimes.isSunriseNotificationEnabled(this));
		this.sunriseCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				PrayerTimes.setSunriseNotificationEnabled(AjustesActivity.this.getBaseContext(), isChecked);
				AjustesActivity.this.refreshCity();
			}
		});
		this.dhuhrCheckBox=(CheckBox) AjustesActivity.this.findViewById(R.id.checkBoxDhuhr);
		this.dhuhrCheckBox.setChecked(PrayerTimes.isDhuhrNotificationEnabled(this));
		this.dhuhrCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				PrayerTimes.setDhuhrNotificationEnabled(AjustesActivity.this.getBaseContext(), isChecked);
				AjustesActivity.this.refreshCity();
			}
		});
		this.asrCheckBox=(CheckBox) AjustesActivity.this.findViewById(R.id.checkBoxAsr);
		this.asrCheckBox.setChecked(PrayerTimes.isAsrNotificationEnabled(this));
		this.asrCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				PrayerTimes.setAsrNotificationEnabled(AjustesActivity.this.getBaseContext(), isChecked);
				AjustesActivity.this.refreshCity();
			}
		});
		this.maghribCheckBox=(CheckBox) AjustesActivity.this.findViewById(R.id.checkBoxMaghrib);
		this.maghribCheckBox.setChecked(PrayerTimes.isMaghribNotificationEnabled(this));
		this.maghribCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				PrayerTimes.setMaghribNotificationEnabled(AjustesActivity.this.getBaseContext(), isChecked);
				AjustesActivity.this.refreshCity();
			}
		});
		this.ishaCheckBox=(CheckBox) AjustesActivity.this.findViewById(R.id.checkBoxIsha);
		this.ishaCheckBox.setChecked(PrayerTimes.isIshaNotificationEnabled(this));
		this.ishaCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				PrayerTimes.setIshaNotificationEnabled(AjustesActivity.this.getBaseContext(), isChecked);
				AjustesActivity.this.refreshCity();
			}
		});
		// Scroll requests come as boolean extras. Any failure in this block is ignored and leaves
		// the screen at the top.
		try{
			Bundle extras = getIntent().getExtras();
			boolean scrollNotifications=false;
			boolean scrollSensitivity=false;
			if (extras != null) {
				scrollNotifications=extras.getBoolean(AlarmConstants.EXTRA_SCROLL_NOTIFICATIONS);
				scrollSensitivity=extras.getBoolean(AlarmConstants.EXTRA_SCROLL_SENSITIVITY);
			}
			// On first run the page scrolls to notifications even without the extra. The flag is
			// cleared here so later onResume calls do not repeat the toast or the scroll.
			if(scrollNotifications || this.firstRun){
				if(this.firstRun){
					this.showToast(getString(R.string.notificationfirsttime));
				}
				this.firstRun=false;
				final ScrollView view = (ScrollView) findViewById(R.id.layoutMedioAjustes);
				final TextView notisTitle=(TextView) findViewById(R.id.textViewNotisCaps);
				// Posted so the scroll runs after layout, when getTop returns the laid-out
				// position of the title.
				view.post(new Runnable() {
				    @Override
				    public void run() {
				        view.scrollTo(0, notisTitle.getTop());
				    }
				});
			}else if(scrollSensitivity){
				final ScrollView view = (ScrollView) findViewById(R.id.layoutMedioAjustes);
				final LinearLayout sensitivityLayout=(LinearLayout) findViewById(R.id.linearLayoutSensibilidadSwipeAjustes);
				view.post(new Runnable() {
				    @Override
				    public void run() {
				        view.scrollTo(0, sensitivityLayout.getTop());
				    }
				});
			}
		}catch (Exception ex){
		}
		// Removed so the next onResume does not scroll again.
		this.getIntent().removeExtra(AlarmConstants.EXTRA_SCROLL_NOTIFICATIONS);
		this.getIntent().removeExtra(AlarmConstants.EXTRA_SCROLL_SENSITIVITY);
	}
	
	/**
	 * Shows the city whose id is stored. If no spinner item has that id, indexOfCityId returns 0
	 * and the first city is shown. If the list is null or empty, the lookup throws, and the
	 * fallback shows the first city only when the list has one, so an empty list leaves the labels
	 * unchanged.
	 */
	private void refreshCity(){
		try{
			this.showCity(this.cityList.get(indexOfCityId(this.citySpinner, PrayerTimes.getCityId(this))));
		}catch(Exception ex){
			if(this.cityList!=null && this.cityList.size()>0){
				this.showCity(this.cityList.get(0));
			}
		}
	}
	
	/**
	 * The adapter wraps this same list, so cityList positions and spinner positions stay aligned.
	 */
	private void setCityList(ArrayList<City> cityList){
		this.cityList=cityList;
		ArrayAdapter<City> adapterCity = new ArrayAdapter<City>(this, android.R.layout.simple_spinner_item, this.cityList);
		adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.citySpinner.setAdapter(adapterCity);
	}
	
	/**
	 * Saves the city, selects it in the spinner without animation, and formats all times in the
	 * stored time zone. It fills the labels for the chosen day and finally schedules the alarm for
	 * the single next prayer.
	 */
	private void showCity(City city){
		this.selectedCity=city;
		PrayerTimes.setCityId(this, this.selectedCity.getId());
		this.citySpinner.setSelection(this.cityList.indexOf(this.selectedCity), false);
		Locale locale = PrayerTimes.getLocale(this);
		// 24-hour hours and minutes in the format locale. The date labels use the app locale
		// instead.
		SimpleDateFormat h = new SimpleDateFormat("HH:mm", PrayerTimes.getFormatLocale());
		DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		h.setTimeZone(PrayerTimes.getTimeZone(this));
		dateTimeFormat.setTimeZone(PrayerTimes.getTimeZone(this));
		dateFormat.setTimeZone(PrayerTimes.getTimeZone(this));
		// One instant is captured and used for every label and countdown on this pass.
		this.now = new Date();
		this.calendar = Calendar.getInstance(PrayerTimes.getTimeZone(this));
		this.calendar.setTime(this.now);
		String isDST="";
		// " (DST)" is appended to the date-time text when the stored zone is in daylight time at
		// this instant.
		if (PrayerTimes.isDaylightTime(calendar.getTime(),this)) {
			isDST=" (DST)";
		}
		// The list is read at indices 0, 1, 2, 3, 5 and 6 for the six rows. Index 4 is not shown.
		ArrayList<PrayerTime> timesToday=PrayerTimes.getPrayerTimes(this, this.calendar);
		this.dateTimeText.setText(new StringBuilder()
			.append(dateTimeFormat.format(this.now)).append(isDST)
			.toString());
		this.regionText.setText(this.selectedCity.getRegion());
		this.cityCoordsText.setText(this.selectedCity.getLatitude()+", "+this.selectedCity.getLongitude());
		//Tomorrow
		Calendar tomorrow = Calendar.getInstance(PrayerTimes.getTimeZone(this));
		tomorrow.setTime(this.calendar.getTime());
		// Tomorrow is the same instant one calendar day later in the same zone, used for the
		// tomorrow view and for scheduling after the last prayer.
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		ArrayList<PrayerTime> timesTomorrow=PrayerTimes.getPrayerTimes(this, tomorrow);
		this.todayRadio.setText(dateFormat.format(this.calendar.getTime()));
		this.tomorrowRadio.setText(dateFormat.format(tomorrow.getTime()));
		// Minutes from now until each of today's times. getNextPrayerIndex picks the row that gets
		// the time-left suffix.
		int[] todayMinutes = PrayerTimes.getMinutesUntil(timesToday, calendar);
		int nextPrayer=PrayerTimes.getNextPrayerIndex(todayMinutes);
		String ramadan="";
		// With the Makkah method, a Ramadan note is appended to every isha label.
		if(PrayerTimes.getCalculationMethod(this)==AlarmConstants.MAKKAH_CALCULATION_METHOD){
			ramadan=" ("+getString(R.string.isharamadan)+")";
		}
		// In the today view only the upcoming prayer row shows a countdown; the others show the
		// bare time.
		if(this.viewToday){
			if(nextPrayer==0){
				this.fajrTime.setText(new StringBuilder()
					.append(h.format(timesToday.get(0).getCalendar().getTime())).append(" ").append(PrayerTimes.formatMinutes(todayMinutes[0], this, AlarmConstants.FORMAT_TIME_LEFT))
					.toString());
			}else{
				this.fajrTime.setText(h.format(timesToday.get(0).getCalendar().getTime()));
			}
			if(nextPrayer==1){
				this.sunriseTime.setText(new StringBuilder()
					.append(h.format(timesToday.get(1).getCalendar().getTime())).append(" ").append(PrayerTimes.formatMinutes(todayMinutes[1], this, AlarmConstants.FORMAT_TIME_LEFT))
					.toString());	
			}else{
				this.sunriseTime.setText(h.format(timesToday.get(1).getCalendar().getTime()));	
			}
			if(nextPrayer==2){
				this.dhuhrTime.setText(new StringBuilder()
					.append(h.format(timesToday.get(2).getCalendar().getTime())).append(" ").append(PrayerTimes.formatMinutes(todayMinutes[2], this, AlarmConstants.FORMAT_TIME_LEFT))
					.toString());
					
			}else{
				this.dhuhrTime.setText(h.format(timesToday.get(2).getCalendar().getTime()));
				
			}
			if(nextPrayer==3){
				this.asrTime.setText(new StringBuilder()
					.append(h.format(timesToday.get(3).getCalendar().getTime())).append(" ").append(PrayerTimes.formatMinutes(todayMinutes[3], this, AlarmConstants.FORMAT_TIME_LEFT))
					.toString());			
			}else{
				this.asrTime.setText(h.format(timesToday.get(3).getCalendar().getTime()));			
			}
			if(nextPrayer==5){
				this.maghribTime.setText(new StringBuilder()
					.append(h.format(timesToday.get(5).getCalendar().getTime())).append(" ").append(PrayerTimes.formatMinutes(todayMinutes[5], this, AlarmConstants.FORMAT_TIME_LEFT))
					.toString());
			}else{
				this.maghribTime.setText(h.format(timesToday.get(5).getCalendar().getTime()));
			}
			if(nextPrayer==6){
				this.ishaTime.setText(new StringBuilder()
					.append(h.format(timesToday.get(6).getCalendar().getTime()))
					.append(" ")
					.append(PrayerTimes.formatMinutes(todayMinutes[6], this, AlarmConstants.FORMAT_TIME_LEFT))
					.append(ramadan)
					.toString());
			}else{
				this.ishaTime.setText(new StringBuilder()
					.append(h.format(timesToday.get(6).getCalendar().getTime()))
					.append(ramadan)
					.toString());
			}
			// An index past 6 means every prayer today has passed, so isha shows time elapsed
			// instead. For example, at 23:10 with isha at 20:40 the difference is 9,000,000 ms,
			// and integer division by 60000 gives 150 minutes.
			if(nextPrayer > 6){
				// All of today's prayers have passed: show the time elapsed since isha
				int minutesOver = (int)((this.calendar.getTimeInMillis() - timesToday.get(6).getCalendar().getTimeInMillis())/60000);
				this.ishaTime.setText(new StringBuilder()
					.append(h.format(timesToday.get(6).getCalendar().getTime())).append(" ").append(PrayerTimes.formatMinutes(minutesOver, this , AlarmConstants.FORMAT_TIME_AGO))
					.append(ramadan)
					.toString());
			}
		}else{
			// In the tomorrow view only fajr gets a countdown, measured from now. At 22:30 with
			// fajr at 05:00 tomorrow, that is 390 minutes.
			int minutesDiff = (int)((timesTomorrow.get(0).getCalendar().getTimeInMillis()-this.calendar.getTimeInMillis())/60000);
			this.fajrTime.setText(new StringBuilder()
				.append(h.format(timesTomorrow.get(0).getCalendar().getTime())).append(" ").append(PrayerTimes.formatMinutes(minutesDiff, this, AlarmConstants.FORMAT_TIME_LEFT))
				.toString());
			this.sunriseTime.setText(h.format(timesTomorrow.get(1).getCalendar().getTime()));
			this.dhuhrTime.setText(h.format(timesTomorrow.get(2).getCalendar().getTime()));
			this.asrTime.setText(h.format(timesTomorrow.get(3).getCalendar().getTime()));
			this.maghribTime.setText(h.format(timesTomorrow.get(5).getCalendar().getTime()));
			this.ishaTime.setText(new StringBuilder()
				.append(h.format(timesTomorrow.get(6).getCalendar().getTime())).append(ramadan)
				.toString());
		}
		//Next prayer:
		ArrayList<PrayerTime> timesTot=new ArrayList<PrayerTime>();
		// Today's and tomorrow's times are joined so that after isha the next prayer found is
		// tomorrow's fajr.
		timesTot.addAll(timesToday);
		timesTot.addAll(timesTomorrow);
		ArrayList<PrayerTime> times=new ArrayList<PrayerTime>();
		PrayerTime next=PrayerTimes.findNextPrayer(timesTot, this.calendar, this);
		if(next!=null){
			times.add(next);
		}
		// The list holds at most one prayer; it is empty when findNextPrayer returns null.
		PrayerTimes.scheduleAlarms(times, this.calendar, this);
	}
	
	/**
	 * Finds the index of the item whose text matches, ignoring case
	 * @param spinner spinner to search
	 * @param myString text to look for
	 * @return index, or 0 if not found
	 */
	private static int indexOfItem(Spinner spinner, String myString){
		int index = 0;
		for (int i=0;i<spinner.getCount();i++){
			// Items are compared through toString, and the first match wins.
			if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
			   index = i;
			   break;
			}
		}
		return index;
	}
	
	/**
	 * The adapter items must be City objects because of the cast. Returns 0 when no id matches, so
	 * refreshCity falls back to the first city.
	 */
	private static int indexOfCityId(Spinner spinner, int cityId){
		int index = 0;
		for (int i=0;i<spinner.getCount();i++){
			City currentCity= (City) spinner.getItemAtPosition(i);
			if (currentCity.getId()==cityId){
			   index = i;
			   break;
			}
		}
		return index;
	}
	
	/**
	 * Takes a View so it can serve as a click handler for both radio buttons. Other views are
	 * ignored.
	 */
	public void onRadioButtonClicked(View view) {
	    // Check which radio button was clicked
	    if(view.getId()==R.id.radioVerHoy || view.getId()==R.id.radioVerManana){
	    	// viewToday becomes true only for the today button.
	    	this.viewToday=view.getId()==R.id.radioVerHoy;
			this.now = new Date();
			this.calendar = Calendar.getInstance();
			this.calendar.setTime(this.now);
			// showCity replaces calendar with one in the stored time zone, so the default-zone
			// calendar set here is only temporary.
			this.refreshCity();
	    }
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		this.now = new Date();
		this.calendar = Calendar.getInstance();
		this.calendar.setTime(this.now);
		// Views are rebuilt before PrayerTimes.onScreenResumed is notified.
		this.setupViews();
		PrayerTimes.onScreenResumed(this);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Clears the keep-screen-on flag that FetchLocationTask.onPreExecute sets.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Dismissing the dialog and cancelling the lookup are each wrapped so that one failure
		// does not skip the other; errors are ignored.
		try{
			if(this.progressDialog!=null){
				this.progressDialog.dismiss();
			}
		}catch(Exception ex){
			
		}
		try{
			if(this.locationTask!=null){
				this.locationTask.cancel(true);
			}
		}catch(Exception ex){
			
		}
	}
	
    public void funcionIrAHome(View view) {
    	// Opens the home screen from a view's click, using the view's context.
    	openQuran(view.getContext());
    }
    
	private void openQuran(Context context){
		Intent intent = new Intent(context, CoranActivity.class);
		// With CLEAR_TOP, activities above an existing CoranActivity in the task are finished
		// instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * The lookup starts only after the user accepts the privacy text. Cancel just closes the
	 * dialog.
	 */
	public void funcionAutoLocation(View view) {
		Builder builder = new Builder(this);
		builder.setTitle(getString(R.string.confirmacion)); 
		builder.setMessage(getString(R.string.privacypolicycomplete));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AjustesActivity.this.startLocationLookup();
			}
		});
		builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}
	
    /**
     * Each call creates a new task. The handler must exist before execute, because execute runs
     * onPreExecute on this thread, and that method posts the timeout only when timeoutHandler is
     * set. Exceptions from execute are ignored.
     */
    public final void startLocationLookup(){
		this.locationTask = new FetchLocationTask();
		try{
			this.timeoutHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// The timeout only dismisses the dialog. It does not cancel the task, so a
					// late result is still handled unless the task was cancelled.
					if(AjustesActivity.this.progressDialog!=null){
						AjustesActivity.this.progressDialog.dismiss();
					}
				}
			};
			locationTask.execute();
		}catch(Exception ex){
		}
    }
    
    @SuppressLint("InflateParams")
	private void showNearbyCities(double latitude, double longitude){
	   this.nearbyCities=PrayerTimes.findNearbyCities(latitude, longitude, AlarmConstants.NEARBY_MAX_DISTANCE, this, AlarmConstants.NEARBY_MAX_CITIES);
	   if(this.nearbyCities.size()==0){
		   showToast(getString(R.string.errorlocation));
	   }else{
		   String cities[]=new String[this.nearbyCities.size()];
		   String distances[]=new String[this.nearbyCities.size()];
		   DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(PrayerTimes.getFormatLocale());
		   // At most two decimals and no forced zeros: 12.3456 km formats as "12.35" and 7.0 as
		   // "7".
		   df.applyPattern("###.##");
		   int i=0;
		   for(City city: this.nearbyCities){
			   // Distance runs from each city to the device coordinates, with the miles figure
			   // derived from the same kilometre value.
			   double d= PrayerTimes.distanceKm(city.getLatitude(), city.getLongitude(), latitude, longitude);
			   cities[i]=city.getName();
		      distances[i]=new StringBuilder().append(df.format(d)).append("km / ").append(df.format(PrayerTimes.kmToMiles(d))).append("mi").toString();
		      i++;
		   }
		   Builder builder = new Builder(AjustesActivity.this);
		   LayoutInflater inflater = getLayoutInflater();
		   final View convertView = inflater.inflate(R.layout.listaseleccionarciudad, null);
		   builder.setView(convertView);
		   builder.setTitle(getString(R.string.choosecity));
		   ListView lv = (ListView) convertView.findViewById(R.id.listViewCiudades);
		   List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		   for(int p=0;p<cities.length;p++){
		      Map<String, String> datum = new HashMap<String, String>(2);
				datum.put("textoCiudad", cities[p]);
				// "ign" is not in the from array below, so it is never bound to a view.
				datum.put("ign", "");
				datum.put("textoDistancia", distances[p]);
		      data.add(datum);
		   }
			String[] from = { "textoCiudad", "textoDistancia"};
			int[] to = { R.id.textoCiudad, R.id.textoDistancia};
			// SimpleAdapter copies the textoCiudad and textoDistancia values of each map into the
			// matching TextViews of each row.
			SimpleAdapter adapter = new SimpleAdapter(this.getBaseContext(), data, R.layout.elementolistaciudades, from, to);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
			    	// Rows were built in nearbyCities order, so the tapped position is the city's
			    	// index.
			    	AjustesActivity.this.useNearbyCity(position);
			    }
			});
			cityDialog = builder.create();
			cityDialog.show();
		}
	}
    
	/**
	 * Dismisses the dialog, ignores positions outside the list, and saves the chosen city's
	 * country and id. setupViews then reselects that country and refreshCity finds the saved id,
	 * so the spinners show the new city.
	 */
	private void useNearbyCity(int position){
		if(cityDialog!=null){
	        cityDialog.dismiss();
		}
		if(nearbyCities==null){
			return;
		}
		if(position>=0 && position<this.nearbyCities.size()){
			City c=this.nearbyCities.get(position);
			PrayerTimes.setCountry(this, c.getCountry());
			PrayerTimes.setCityId(this, c.getId());
			this.now = new Date();
			this.calendar = Calendar.getInstance();
			this.calendar.setTime(this.now);
			this.setupViews();
		}
	}
	
	/**
	 * Posts to the UI thread, so it works from any thread.
	 */
	public final  void showToast(final String message){
		  runOnUiThread(new Runnable() {
		      public void run() {
		         Toast.makeText(AjustesActivity.this, message, Toast.LENGTH_SHORT).show();
		      }
		   });
	}
	
	/**
	 * The spinner is reset to the first mode before the dialog is built, so a locked mode never
	 * stays selected. The positive button leads to the purchase dialog.
	 */
	private AlertDialog createContrastDialog() {
		this.contrastSpinner.setSelection(0);
		Builder builder = new Builder(this);
		builder.setTitle(getString(R.string.limitacion)); 
		builder.setMessage(getString(R.string.limitacioncontraste));
		builder.setPositiveButton(getString(R.string.comprar), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AjustesActivity.this.createBuyDialog().show();
			}
		});
		builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		return builder.create();
	}
	
	private AlertDialog createBuyDialog() {
		Builder builder = new Builder(this);
		builder.setTitle(getString(R.string.googleplay));
		SpannableString ss=new SpannableString(getApplicationContext().getString(R.string.vaaserpro));
		builder.setMessage(ss);
		builder.setPositiveButton(getString(R.string.continuar), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AjustesActivity.this.startActivity(
						new Intent(Intent.ACTION_VIEW, 
						Uri.parse("market://details?id="
						+AlarmConstants.PRO_PACKAGE_NAME)));
			}
		});
		builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		return builder.create();
	}
	
	/**
	 * onPreExecute shows a blocking progress dialog and starts the timeout. doInBackground
	 * downloads and parses JSON from LOCATION_URL. onPostExecute, on the UI thread, closes the
	 * dialog, stops the timeout and reads "lat" and "lon" to list nearby cities.
	 */
	final class FetchLocationTask extends AsyncTask<Object, Void, Void> {
		/**
		 * Written in the background and read in onPostExecute. It is null after any download or
		 * parse failure.
		 */
		private JsonObject locationJson;
		@Override
		protected void onPreExecute() {
			// Keeps the screen on while the lookup runs; onStop clears the flag.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			try{
				progressDialog = new ProgressDialog(AjustesActivity.this);
				progressDialog.setTitle(getString(R.string.gettinglocation));
				progressDialog.setMessage(getString(R.string.pleasewait));
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setIndeterminate(true);
				// Neither back nor an outside touch cancels the dialog. Its cancel listener fires
				// when onPostExecute calls progressDialog.cancel(); it then cancels and clears
				// locationTask and removes the pending timeout.
				progressDialog.setCancelable(false);
				progressDialog.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(locationTask!=null){
							locationTask.cancel(true);
							locationTask = null;
						}
						if(timeoutHandler!=null){
							timeoutHandler.removeMessages(0);
						}
					};
				});
				// The timeout is posted only when startLocationLookup has created the handler. The
				// dialog is not shown while the activity is finishing.
				if(progressDialog!=null && timeoutHandler!=null){
					// Dismisses the progress dialog if the lookup takes too long
					timeoutHandler.sendEmptyMessageDelayed(0, AlarmConstants.LOCATION_TIMEOUT);
					if (!isFinishing()){
						progressDialog.show();
					}
				}
			}catch(Exception ex){}
			super.onPreExecute();
		}
	
		@Override
		protected Void doInBackground(Object... params) {
			try{
				// The whole response is read as text, then parsed. A top-level value that is not a
				// JSON object fails the cast and is caught like a network error.
				String json=download(AlarmConstants.LOCATION_URL);
				locationJson = (JsonObject) new JsonParser().parse(json);
			}catch(Exception ex){
				this.locationJson=null;
				ex.printStackTrace();
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(final Void result) {
			// A cleared or cancelled task leaves the dialog and the stored coordinates untouched.
			if(locationTask==null) return;
			if(locationTask.isCancelled()) return;
   	  		if(progressDialog!=null){
   	  			progressDialog.cancel();
   	  		}
   	  		if(timeoutHandler!=null){
   	  			timeoutHandler.removeMessages(0);
   	  		}
			try {
				latitude = this.locationJson.get("lat").getAsDouble();
				longitude =this.locationJson.get("lon").getAsDouble();
				// Minus one in either coordinate marks a failed lookup. If there is no response, or
				// it lacks "lat" or "lon", the calls above throw; the catch below then stores -1 in
				// both, so the coordinates of an earlier lookup are never shown again.
				if(latitude!=-1 && longitude!=-1){
					showNearbyCities(latitude, longitude);
				}
			} catch (Exception e) {
				latitude = -1;
				longitude = -1;
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
		
	    /**
	     * Reads the response in 1024-char chunks until end of stream, using the platform default
	     * charset. The reader is closed even on failure, and any IOException reaches
	     * doInBackground's catch.
	     */
	    private String download(String address) throws IOException {
	        BufferedReader reader = null;
	        String result;
	        try {
	            reader = new BufferedReader(new InputStreamReader(new URL(address).openStream()));
	            StringBuffer output = new StringBuffer();
				char [] c = new char[1024];
				int n = 0;
				while ((n = reader.read(c)) != -1) {
					output.append(c, 0, n);
				}
	            result = output.toString();
	        }
	        finally {
	            if (reader != null) {
	                reader.close();
	            }
	        }
	        return result;
	    }
	}
}
