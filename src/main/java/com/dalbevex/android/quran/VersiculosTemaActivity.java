/*
 * Shows the verses filed under one theme in an expandable list, with one group per chapter, and
 * keeps the reader's place in that list. The theme name and a starting list position come from the
 * launching intent or from saved state, and each onResume rebuilds the list through loadVerses.
 * The list position is a flat row index that counts chapter headers; getVerseIndex computes it and
 * restoreListState applies it. The flag forcerestorestate decides whether a reload keeps that
 * stored index or first captures the verse now at the top. A long press opens a dialog to toggle a
 * favorite, copy or share the verse, and an adaptive banner ad is added to the footer for non-pro
 * users.
 */
package com.dalbevex.android.quran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import common.AlarmConstants;
import common.ChapterGroup;
import common.ChapterAdapter;
import common.ChapterLookup;
import common.FavoriteVerse;
import common.PrayerTimes;
import common.ThemeColors;

/**
 * Nearly all state lives in the fields below, and loadVerses, the dialogs and the lifecycle
 * callbacks all read and change it.
 */
public class VersiculosTemaActivity extends Activity {
	
	private ExpandableListView elv;
	/**
	 * Flat row index in the expandable list, with chapter headers counted, which restoreListState
	 * passes to setSelection; it starts at -1 until a value is read or captured.
	 */
	private int stateListview=-1;
	private ArrayList<FavoriteVerse> verses;
	private String themeName="";
	/**
	 * Kept in a one-element array so anonymous listeners can reach the adapter that loadVerses
	 * replaces on each reload.
	 */
	private ChapterAdapter[] adapter = new ChapterAdapter[1];

	/**
	 * These one-element arrays carry the verse chosen in funcionOpciones into its dialog listener,
	 * which runs later.
	 */
	private final int[] idCapitulo = new int[1];
	private final int[] idVersiculo = new int[1];
	private final Boolean[] isFavorite = new Boolean[1];
	// Si es true, la próxima carga conserva la posición guardada en lugar de tomar la actual
	private boolean forcerestorestate;
	private AdView adView;
	private LinearLayout mLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista_versiculos_tema_adaptativo);
		
		// On a fresh start the theme and position come from the intent extras; after recreation
		// they come from the bundle written by onSaveInstanceState.
		if (savedInstanceState == null) {
			try {
				Bundle extras = getIntent().getExtras();
				themeName = extras.getString(AlarmConstants.KEY_THEME);				
				stateListview = extras.getInt(AlarmConstants.KEY_POSITION);
			} catch (Exception e) {
				// Missing extras throw here and send the user home, but onCreate still runs to its
				// end with the default values.
				goToHome(getApplicationContext());
			}
		} else {
			themeName=savedInstanceState.getString(AlarmConstants.KEY_THEME);
			stateListview=savedInstanceState.getInt(AlarmConstants.KEY_POSITION);
		}

		elv = (ExpandableListView)findViewById(R.id.expandable_list);
		ChapterLookup.init(getResources(),getApplicationContext());

		// The first loadVerses, run from onResume, then keeps the position just read instead of
		// overwriting it with the empty list's top row.
		forcerestorestate=true;
		setupOptionsButton();
		PrayerTimes.applyFont(getApplicationContext(),findViewById(android.R.id.content));// Aplica la fuente
				
		elv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos,long l) {
					onVerseLongClick(view, pos);
					return true;
				}
			});

		mLayout = (LinearLayout)findViewById(R.id.layoutFooterListaVersiculosTema);
		PrayerTimes.initAds();
		if (!PrayerTimes.isProUser(getApplicationContext()) && PrayerTimes.shouldShowAds(getApplicationContext())) {
			// Posting to the footer delays the banner until the layout has run, so its layout
			// params and the window width are ready.
			mLayout.post(new Runnable() {
		    	@Override
		    	public void run() {
		    		setupBannerAd();
					}
				});
		}
	}

	/**
	 * Replaces the footer's contents with a new AdView and sizes the footer to the adaptive banner
	 * plus a fixed margin in dp.
	 */
	private void setupBannerAd() {
		// Create a new ad view.
		adView = new AdView(this);
		adView.setAdUnitId(AlarmConstants.AD_UNIT_ID);
		mLayout.removeAllViews();
		mLayout.addView(adView);
		
		// Adjust the footer height to the adaptive banner size
		
		AdSize adsize=getAdSize();
		adView.setAdSize(adsize);
		ViewGroup.LayoutParams params = mLayout.getLayoutParams();
		// Converts the margin from dp to pixels with the banner's own pixel-per-dp ratio; for
		// example, a 50 dp banner drawn at 150 px gives a scale of 3, so each dp of offset adds 3
		// px to the footer height.
		float escala=adsize.getHeightInPixels(this)/(float)adsize.getHeight();
		float altoConMargen=adsize.getHeight()+AlarmConstants.AD_HEIGHT_OFFSET;
	    int altura=adsize.getHeightInPixels(this);
		// If the computation throws, the footer keeps the plain banner height in pixels that was
		// set just above.
		try{altura=Math.round((escala*altoConMargen));}catch(Exception e){}
		params.height = altura;
		
		mLayout.setLayoutParams(params);
		AdRequest adRequest = null;
		// Both branches build the same request; the test branch first registers the test device
		// ids globally through MobileAds.
		if (AlarmConstants.TEST_ADS) {
			List<String> testDeviceIds = Arrays.asList(AlarmConstants.TEST_DEVICE_ID);
			RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
			MobileAds.setRequestConfiguration(configuration);
			adRequest = new AdRequest.Builder().build();
		} else
			adRequest = new AdRequest.Builder().build();
		// With no network the view stays in the footer but no ad is requested.
		if (PrayerTimes.isNetworkAvailable(this))
			adView.loadAd(adRequest);
	}

	/**
	 * The adaptive banner API takes its width in dp, so the pixel width is divided by density; for
	 * example, 1080 px at a density of 2.75 gives 392 dp after truncation.
	 */
	private AdSize getAdSize() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int adWidth = (int) (getScreenWidth() / displayMetrics.density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	@SuppressLint("NewApi")
	private int getScreenWidth() {
		// Before API 30 the display metrics width is used; from API 30 on, the width is the window
		// bounds minus the left and right system bar insets.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			return displayMetrics.widthPixels;

		} else {
			WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
			Insets insets = windowMetrics
					.getWindowInsets()
					.getInsetsIgnoringVisibility(
							WindowInsets.Type.systemBars());

			return windowMetrics.getBounds().width() - insets.left - insets.right;
		}
	}


	/**
	 * Rebuilds the grouped list from the theme's verses, then restores the scroll position and the
	 * styling. It runs on every resume and after every font or favorite change.
	 */
	private void loadVerses(){
		verses = new ArrayList<FavoriteVerse>();
		ArrayList<ChapterGroup> list = new ArrayList<ChapterGroup>();

		ArrayList<FavoriteVerse> versos=ChapterLookup.getThemeVerses(themeName,this);
   
		// Each verse is added to every existing group with the same chapter id, so a chapter that
		// shows up twice in the theme list still gets a single group; groups keep the order in
		// which their chapters first appear.
		for (FavoriteVerse v:versos) {
			try{
				// The verse joins the flat list before the chapter lookup, so a verse whose lookup
				// throws stays in verses but is left out of every group.
				verses.add(v);
				ChapterGroup chaptergroup = ChapterLookup.find(Integer.toString(v.getChapterId()),getBaseContext());
				// Verses go into this new group built from the found chapter's id, name and
				// translation, not into the object that find returned.
				ChapterGroup chaptergroup2 = new ChapterGroup(chaptergroup.getChapterId(), chaptergroup.getName(), chaptergroup.getTranslation());
				boolean igual=false;
				for (ChapterGroup c: list)
					if(c.getChapterId()==chaptergroup2.getChapterId()){
						igual=true;
						c.getVerses().add(v);
						break;
					}
				if(!igual){
					chaptergroup2.getVerses().add(v);
					list.add(chaptergroup2);
				}
			}catch(Exception e){}
		}

		// The capture has to run before setAdapter replaces the rows, since the visible rows still
		// belong to the old list at this point; a pinned position skips the capture once and
		// clears the flag.
		if(forcerestorestate){forcerestorestate=false;}else{saveScrollPosition();}

		adapter[0] = new ChapterAdapter(this,list);
		elv.setAdapter(adapter[0]);
		for (int i=0; i<adapter[0].getGroupCount(); i++)
			elv.expandGroup(i);// para mantener cada grupo abierto.

		TextView tv = (TextView)findViewById(R.id.textoArribaTodoListaVersiculosTema);
		tv.setText(themeName);
		
		// restoreListState expands the groups again before it selects, so the selected index lines
		// up with the fully expanded layout.
		restoreListState();
		applyListStyle();
	}

	
	/**
	 * Scans the visible rows and maps the first child row, a verse rather than a chapter header,
	 * back to its flat index through getVerseIndex. It returns 0 when no verse row is visible or
	 * anything throws, and -1 when that verse is not in the theme list.
	 */
	private int getFirstVisibleVersePosition(ExpandableListView elv) {// Devuelve la posición del primer versículo visible en ListView
		int firstVisiblePosition = elv.getFirstVisiblePosition();
		int lastVisiblePosition = elv.getLastVisiblePosition();
		boolean encontrado=false;
		FavoriteVerse versodetectado=null;
		try{			
			for (int posicion=firstVisiblePosition; posicion <= lastVisiblePosition; posicion++) {
				long packedPosition = elv.getExpandableListPosition(posicion);
				int itemType = ExpandableListView.getPackedPositionType(packedPosition);
				if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
					encontrado=true;
					int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
					int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
					versodetectado=(FavoriteVerse)(adapter[0].getChild(groupPosition, childPosition));
				}
				if (encontrado) break;
			}
			if (versodetectado!=null)
				return getVerseIndex(versodetectado);
		}catch (Exception e){}
			return 0;
	}

	/**
	 * Busca el versículo en la lista del tema y devuelve su posición en la lista expandible
	 * (contando las cabeceras de capítulo), para luego seleccionarla.
	 * @param buscado Versículo a buscar
	 * @return Posición del versículo en la lista y -1 si no lo encuentra
	 */
	public final int getVerseIndex(FavoriteVerse buscado){
		int index=-1;
		try{
			if (buscado!=null){
				ArrayList<FavoriteVerse> versos=ChapterLookup.getThemeVerses(themeName,getBaseContext());
				int anterior=-1;
				for (FavoriteVerse verso:versos) {
					// Trace for verses (2:1), (2:5), (3:4): the first verse gives 0 and then 1 for
					// the new header, so (2:1) returns 1 and (2:5) returns 2; (3:4) gives 3 and
					// then 4, with headers at rows 0 and 3.
					index++;
					if (anterior!=verso.getChapterId()) {
						anterior=verso.getChapterId();
						index++;
					}
					if ( verso.getChapterId()==buscado.getChapterId() && verso.getVerseId()==buscado.getVerseId() )
						return index;
				}
				// After a full pass without a match the result falls back to -1.
				index=-1;
			}
		}catch (Exception e){index=-1;}
		return index;
	}
	
	
	@Override
	public void onPause() {
		if (adView != null) 
			adView.pause();
		super.onPause();
		// Position is stored only when the theme name resolves to an index of 0 or more.
		int posicion=getFirstVisibleVersePosition(elv);
		int tema=ChapterLookup.getThemeIndex(themeName,this);
		if(tema>=0)
			PrayerTimes.savePosition(this, AlarmConstants.PREF_SCROLL_POSITION, tema, posicion);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) 
			adView.resume();
		// The list is rebuilt on every resume, including the return from the share chooser started
		// by shareVerse.
		loadVerses();
	}
	
	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}
	
	/**
	 * Builds the overflow popup; the row order here (zoom in, zoom out, reset size, buy pro) is
	 * the position order that the click switch below relies on.
	 */
	private void setupOptionsButton(){
		String[]opciones={getString(R.string.menuZoomMas),getString(R.string.menuZoomMenos),getString(R.string.menuZoomReiniciar),getString(R.string.menuComprarPro)};
		int[] iconos={R.drawable.massel,R.drawable.menossel,R.drawable.resetletra,R.drawable.emergentepro};
		final ArrayList<HashMap<String,String>> items=new ArrayList<HashMap<String,String>>();

		HashMap<String, String> map;
		for (int i=0;i<opciones.length;i++){
			map = new HashMap<String, String>();
			map.put("texto1", opciones[i]);
			map.put("ign", "");
			map.put("icono1", Integer.toString(iconos[i]));
			items.add(map);
		}
		final String[] from={"icono1","texto1"};
		final int[] to={R.id.icono1,R.id.texto1};
		final ImageButton b_opciones=(ImageButton)findViewById(R.id.botonPuntosListaTema);
		b_opciones.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams")
			public void onClick(View v) {
				LayoutInflater inflater=(LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        View vista=inflater.inflate(R.layout.emergente, null);
		        // A focusable popup; together with the outside-touch setting and the touch
		        // interceptor, a tap outside it closes it.
		        final PopupWindow pw=new PopupWindow(vista,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT, true);

		        ListView listview=(ListView)vista.findViewById(R.id.listView1);
		        listview.setAdapter(new SimpleAdapter(VersiculosTemaActivity.this.getBaseContext(), items, R.layout.elementopopup, from, to));
		        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    		// Each font change that succeeds reloads the list so the rows are redrawn
			    		// at the new size; the popup is dismissed whichever row was picked.
			    		switch(position){
						case 0:
							if (PrayerTimes.increaseFontSize(getApplicationContext(),1)){
								showToast(getString(R.string.fuenteaumentada));
			    					loadVerses();
			    				}else{
			    					showToast(getString(R.string.tamanhomaximo));
			    				}
			    				break;
			    				case 1:
			    					if (PrayerTimes.decreaseFontSize(getApplicationContext(),1)){
			    						showToast(getString(R.string.fuentedisminuida));
			    						loadVerses();
			    					}else{
			    						showToast(getString(R.string.tamanhominimo));
			    					}
			    					break;
			    				case 2:
			    					if (PrayerTimes.resetFontSize(getApplicationContext(),AlarmConstants.DEFAULT_FONT_SIZE)){
			    						showToast(getString(R.string.fuentereiniciada));
			    						loadVerses();
			    					}
			    					break;
			    				case 3:
			    					createBuyProDialog().show();
			    					break;
			    				}
								pw.dismiss();
						}
			        });
					pw.setOutsideTouchable(true);
					pw.setTouchable(true);
					pw.setBackgroundDrawable(new ColorDrawable(0));
					pw.setTouchInterceptor(new View.OnTouchListener() {
						@SuppressLint("ClickableViewAccessibility")
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction()==MotionEvent.ACTION_OUTSIDE){ // se hizo click fuera del popup
								pw.dismiss();
								return true;
							}
							return false;
						}
					});

					// Measuring with unspecified specs gives the list its natural width, which
					// then sets the popup width before it is anchored under the button.
					listview.measure(0, 0);// Truco para abrir la ventana justo abajo del botón.
					pw.setWidth(listview.getMeasuredWidth());
					pw.showAsDropDown(b_opciones, AlarmConstants.POPUP_OFFSET_X, getBaseContext().getResources().getInteger(R.integer.paddingpopout));
			}
		});
	}
	
	/**
	 * Muestra un mensaje toast en el hilo principal
	 * @param msg Texto a mostrar
	 */
	public final void showToast(final String msg){
		// Posting to the UI thread lets the method be called from any thread.
		runOnUiThread(new Runnable() {
	        public void run() {
				 Toast.makeText(VersiculosTemaActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	

	/**
	 * Keeps the chapter and the verse position across recreation; onCreate reads them back. The
	 * position is the verse now at the top of the list, unless a share action has pinned one.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(!forcerestorestate){saveScrollPosition();}
		outState.putString(AlarmConstants.KEY_THEME,themeName);
		outState.putInt(AlarmConstants.KEY_POSITION,stateListview);
		super.onSaveInstanceState(outState);
	}
	


	public void funcionIrAHome(View v){
		goToHome(v.getContext());
	}
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings back an existing CoranActivity and drops the activities above
	 * it in the task.
	 */
	private void goToHome(Context c){
		Intent intent = new Intent(c, CoranActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(intent);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_versiculos_tema, menu);
		return true;
	}

	/**
	 * These menu entries do the same as the popup rows in setupOptionsButton, each one reloading
	 * the list after a size change that succeeds.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.menu_comprar_pro:
				createBuyProDialog().show();
				return true;
				
			case R.id.menu_aumentar_letra:
				if (PrayerTimes.increaseFontSize(getApplicationContext(),1)){
					showToast(getString(R.string.fuenteaumentada));
					loadVerses();
				}else{
					showToast(getString(R.string.tamanhomaximo));
				}
				return true;				

			case R.id.menu_disminuir_letra:
				if (PrayerTimes.decreaseFontSize(getApplicationContext(),1)){
					showToast(getString(R.string.fuentedisminuida));
					loadVerses();
				}else{
					showToast(getString(R.string.tamanhominimo));
				}
				return true;

			case R.id.menu_reiniciar_letra:
				if (PrayerTimes.resetFontSize(getApplicationContext(),AlarmConstants.DEFAULT_FONT_SIZE)){
					showToast(getString(R.string.fuentereiniciada));
					loadVerses();
				}
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Comparte el texto de un versículo
	 * @param idCapitulo Id del capítulo
	 * @param idVersiculo Número del versículo
	 */
	public final void shareVerse(int idCapitulo, int idVersiculo) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, PrayerTimes.buildShareText(idCapitulo, idVersiculo,false,this));
		sendIntent.setType("text/plain");
    	startActivity(Intent.createChooser(sendIntent, getString(R.string.enviara)));
	}
	
	/**
	 * Gestiona un clic largo en el versículo
	 * @param view Vista del verso donde se hizo clic
	 * @param pos Posición del elemento en la lista
	 */
	protected final void onVerseLongClick(View view, int pos) {
		// The position is read through the list's flat adapter, so it is counted across headers
		// and verse rows together.
		FavoriteVerse verso = null;
		try{
			// Any row whose item is not a FavoriteVerse leaves verso null, so no dialog opens.
			verso = (FavoriteVerse)elv.getAdapter().getItem(pos);
		}catch (Exception e){}
		if(verso!=null){
			// The ids are stored as strings on the view; funcionOpciones reads them back and
			// parses them with Integer.parseInt.
			view.setTag(R.id.TAG_ONLINE_ID_CAPITULO,Integer.toString(verso.getChapterId()));
			view.setTag(R.id.TAG_ONLINE_ID_VERSICULO,Integer.toString(verso.getVerseId()));
			funcionOpciones(view);
		}
	}
	


	/**
	 * Diálogo de límite soprepasado en la edición gratuita
	 * @param esfavorito True si se excedió el límite de favoritos, false si el de contrastes
	 * @return Diálogo preparado
	 */
	private AlertDialog createLimitDialog(final boolean esfavorito) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.limitacion));
		if(esfavorito)
			builder.setMessage(getString(R.string.limitacionfav));
		else
			builder.setMessage(getString(R.string.limitacioncontraste));
		builder.setPositiveButton(getString(R.string.comprar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				createBuyProDialog().show();
			}
		});
		builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		return builder.create();
	}


	/**
	 * Reads the verse ids from the view tags set in onVerseLongClick and offers favorite toggle,
	 * copy, share and cancel, in that order of indices.
	 */
	public void funcionOpciones(View v) {
	    int idcapitulo=Integer.parseInt((String)v.getTag(R.id.TAG_ONLINE_ID_CAPITULO));
	    int idversiculo=Integer.parseInt((String)v.getTag(R.id.TAG_ONLINE_ID_VERSICULO));
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setTitle(getString(R.string.elijaopcion));
		String favorito="";
		// The first row's label and the isFavorite flag both come from the favorite state at the
		// time the dialog opens, not at the time of the click.
		if (PrayerTimes.isFavorite(idcapitulo, idversiculo,v.getContext())){
			favorito=getString(R.string.eliminarFavorito);
			isFavorite[0]=true;
		}else{
			favorito=getString(R.string.agregar);
			isFavorite[0]=false;
		}
		idCapitulo[0]=idcapitulo;
		idVersiculo[0]=idversiculo;
	    final FavoriteVerse seleccionado=PrayerTimes.getFavoriteVerse(idcapitulo, idversiculo,getApplicationContext());


		CharSequence[] items = {favorito,
				getString(R.string.copiarPortapapeles),
				getString(R.string.compartir),
				getString(R.string.cancelar)};
		builder.setItems(items, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            if(item==0){// Agrega o quita versículo de favoritos
       				// Pins the list to the chosen verse so that the loadVerses call below keeps it
       				// in place instead of capturing the current top row; an unknown verse gives
       				// -1.
       				stateListview=getVerseIndex(seleccionado);
       				forcerestorestate=true;
               	if(isFavorite[0]){
            			if(PrayerTimes.removeFavorite(idCapitulo[0], idVersiculo[0],getApplicationContext())){
    					showToast( getString(R.string.favoritoeliminado));
    				}
    			}else{
    				// addFavorite returning false is taken as the free edition's favorites limit,
    				// and the limit dialog opens instead of a confirmation toast.
    				if(!PrayerTimes.addFavorite(idCapitulo[0], idVersiculo[0],getApplicationContext())){
            			createLimitDialog(true).show();
    					}else{
    					showToast(getString(R.string.favoritoagregado));
    				}
    			}
    				loadVerses();
                dialog.dismiss();
            }
            if(item==1){//copiar versículo a portapapeles
            	String textoversiculo = PrayerTimes.buildShareText(idCapitulo[0], idVersiculo[0],false,VersiculosTemaActivity.this);
            	PrayerTimes.copyToClipboard(textoversiculo,VersiculosTemaActivity.this);
            }
            if(item==2){// Compartir versículo
					// Pins the position before the chooser opens, so neither onSaveInstanceState
					// nor the reload in onResume overwrites it with the top visible verse.
					stateListview=getVerseIndex(seleccionado);
					forcerestorestate=true;
					shareVerse(idCapitulo[0], idVersiculo[0]);
					dialog.dismiss();
            }
            if(item==3){
            	dialog.dismiss();
        	}
        }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}



	/**
	 * Overwrites the stored position with the verse now at the top of the list.
	 */
	private void saveScrollPosition(){
		stateListview=getFirstVisibleVersePosition(elv);
	}
	
	private void restoreListState(){
		for (int i=0; i<adapter[0].getGroupCount(); i++)
			elv.expandGroup(i);// para mantener cada grupo abierto.
		// The check passes for every value except Integer.MIN_VALUE, so -1 and 0 are also handed
		// to setSelection.
		if (stateListview>Integer.MIN_VALUE){
			try{
				elv.setSelection(stateListview);
			}catch(Exception e){
			}
		}
	}
	

	
	private void applyListStyle(){
		findViewById(R.id.relativeListaVersiculosTema).setBackgroundColor(ThemeColors.getColor(this,R.color.color_izquierda));
		elv.setDivider(new ColorDrawable(ThemeColors.getColor(this,R.color.color_versiculos)));
		elv.setChildDivider(new ColorDrawable(ThemeColors.getColor(this,R.color.color_versiculos)));
		// Both dividers share the verse color and are drawn one pixel high; fast scroll follows
		// the user's preference.
		elv.setDividerHeight(1);
		elv.setFastScrollEnabled(PrayerTimes.isFastScrollEnabled(this));
	}

	/**
	 * Builds the upgrade prompt; it is shared by the popup, the options menu and the limit dialog.
	 */
	private AlertDialog createBuyProDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.googleplay));
		SpannableString mensaje = new SpannableString(getApplicationContext().getString(R.string.vaaserpro));
		builder.setMessage(mensaje);
		builder.setPositiveButton(getString(R.string.continuar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Opens the store listing of the pro edition's package through a market URI.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+AlarmConstants.PRO_PACKAGE_NAME)));
			}
		});
		builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		return builder.create();
	}
}
