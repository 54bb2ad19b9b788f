/*
 * Shows a list of themes from PrayerTimes.getThemes and opens VersiculosTemaActivity for the
 * tapped theme. Font size can be changed from the options menu or from a popup attached to the
 * dots button. Each change rebuilds the list adapter. The scroll position is kept in two int
 * fields, where Integer.MIN_VALUE means nothing is saved. The fields are written by
 * onSaveInstanceState and saveScrollPosition, and read by onRestart and restoreScrollPosition. A
 * store dialog opens the pro app's listing.
 */
package com.dalbevex.android.quran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import common.AlarmConstants;
import common.PrayerTimes;
import common.ThemeColors;
import common.ThemeItem;
import common.ThemeListAdapter;

public class TemasActivity extends Activity {
	private ListView listView;
	/**
	 * Adapter index of the first visible row, paired with the field below. Integer.MIN_VALUE marks
	 * it as not yet saved.
	 */
	private int guardarPosicionPrimera;
	/**
	 * Pixel top of the first visible child, which is negative when that row is partly scrolled
	 * off.
	 */
	private int guardarPosicionSegunda;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.lista_temas);
		// Both fields start at the sentinel, so a restore does nothing until a position has been
		// saved.
		this.guardarPosicionPrimera = Integer.MIN_VALUE;
		this.guardarPosicionSegunda = Integer.MIN_VALUE;
		this.listView = (ListView) findViewById(R.id.listViewListaTemas);
		
		this.listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int posicion, long id) {            	
            	openTheme(posicion);
            }
		});

		setAdapter(new ThemeListAdapter(this, PrayerTimes.getThemes(this)));
		PrayerTimes.applyFont(getApplicationContext(), findViewById(android.R.id.content));

		// Only attaches the click listener. The popup window itself is built anew on every tap of
		// the dots button.
		showPopupMenu();
		styleListView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		int firstVisibleItem = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		// getChildAt(0) returns null when the list has no laid-out rows, and the offset then falls
		// back to 0. A value such as -20 means 20 px of the first row are hidden, and
		// setSelectionFromTop with -20 brings back that same partial scroll.
		int topOffset = (firstView == null) ? 0 : firstView.getTop();
		outState.putInt(AlarmConstants.KEY_FIRST_VISIBLE, firstVisibleItem);
		outState.putInt(AlarmConstants.KEY_TOP_OFFSET, topOffset);
		// Mirrored into the fields so that onRestart can restore the position without a Bundle.
		this.guardarPosicionPrimera = firstVisibleItem;
		this.guardarPosicionSegunda = topOffset;
		super.onSaveInstanceState(outState);
    }	

	protected final void openTheme(int position) {
        ThemeItem theme = (ThemeItem)getListAdapter().getItem(position);
     
       	// Only codes longer than one character open a theme. For example, a code "A" does nothing,
       	// while "AB" starts the verse screen.
       	if (theme.getCode().length() > 1) {
	       	Bundle bundle = new Bundle();
	       	bundle.putString(AlarmConstants.KEY_THEME, theme.getName());
	        // The verse screen is always opened at position 0.
	        bundle.putInt(AlarmConstants.KEY_POSITION, 0);
	        Intent intent = new Intent(this, VersiculosTemaActivity.class);
	        intent.putExtras(bundle);
	        startActivity(intent);
       }
    }
	
	@Override
	public void onRestart() {
		super.onRestart();	     
		// Setting a new adapter puts the ListView back at the top, which is why the saved position
		// is reapplied afterwards.
		setAdapter(new ThemeListAdapter(this, PrayerTimes.getThemes(this)));
		
		// Both fields must have moved off the sentinel. Right after onCreate, with no save yet,
		// this block is skipped.
		if (this.guardarPosicionPrimera > Integer.MIN_VALUE && this.guardarPosicionSegunda > Integer.MIN_VALUE) {
			try {
				getListView().setSelectionFromTop(guardarPosicionPrimera, guardarPosicionSegunda);
			} catch (Exception e) {
				
			}
		}
		
		styleListView();
	}
	
	public void funcionIrAHome(View view) {
		openHome(view.getContext());
	}
	
	private void openHome(Context context) {
	    Intent intent = new Intent(context, CoranActivity.class);
	    // If CoranActivity is already in the task, the activities above it are finished instead of
	    // stacking a new copy on top.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}
	   
	@Override
	public boolean onSearchRequested() {
        SearchManager manager = (SearchManager)getSystemService( SEARCH_SERVICE );
        if (manager != null) {
            Bundle bundle = new Bundle();
            // The searchable activity receives -1 under EXTRA_SEARCH_MODE in its app-data bundle.
            bundle.putInt(AlarmConstants.EXTRA_SEARCH_MODE, -1);
            // The search is aimed at this activity's own searchable configuration. The two false
            // arguments turn off initial query selection and global search.
            manager.startSearch(null, false, new ComponentName(this, TemasActivity.class), bundle, false);
            return true;
        } else {
            return false;
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_recomendar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_comprar_pro:
			createProDialog().show();
			return true;

		case R.id.menu_aumentar_letra:
			// The call returns false when no further step is possible, and the adapter is rebuilt
			// only when the size actually changed.
			if (PrayerTimes.increaseFontSize(getApplicationContext(), 1)) {
				showToast(getString(R.string.fuenteaumentada));
				setAdapter(new ThemeListAdapter(this, PrayerTimes.getThemes(this)));
			} else {
				showToast(getString(R.string.tamanhomaximo));
			}
			return true;

		case R.id.menu_disminuir_letra:
			if (PrayerTimes.decreaseFontSize(getApplicationContext(), 1)) {
				showToast(getString(R.string.fuentedisminuida));
				setAdapter(new ThemeListAdapter(this, PrayerTimes.getThemes(this)));
			} else {
				showToast(getString(R.string.tamanhominimo));
			}
			return true;

		case R.id.menu_reiniciar_letra:
			// When the reset reports false, no toast is shown and the list is left as it is.
			if (PrayerTimes.resetFontSize(getApplicationContext(), AlarmConstants.DEFAULT_FONT_SIZE)) {
				showToast(getString(R.string.fuentereiniciada));
				setAdapter(new ThemeListAdapter(this, PrayerTimes.getThemes(this)));
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	// Prepara el menú emergente que se abre con el botón de puntos
	private void showPopupMenu() {
		// textos and iconos are parallel arrays. Their order must match cases 0 to 4 of the
		// popup's item listener, and the loop bound of 5 equals their length.
		String[] textos = new String[] { getString(R.string.busqueda),
				getString(R.string.menuZoomMas), getString(R.string.menuZoomMenos),
				getString(R.string.menuZoomReiniciar), getString(R.string.menuComprarPro) };

		int[] iconos = new int[] { R.drawable.buscaremergente,
				R.drawable.massel, R.drawable.menossel,
				R.drawable.resetletra, R.drawable.emergentepro };

		final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < 5; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("texto1", textos[i]);
			map.put("ign", "");
			// The drawable ID is stored as a string. SimpleAdapter binds a string to an ImageView
			// by parsing it as a resource id.
			map.put("icono1", Integer.toString(iconos[i]));
			items.add(map);

		}

		final String[] from = new String[] { "icono1", "texto1" };
		final int[] to = new int[] { R.id.icono1, R.id.texto1 };

		ImageButton botonPuntos = (ImageButton) findViewById(R.id.botonPuntosListaTemas);

		botonPuntos.setOnClickListener(new OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public final void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View ventana = inflater.inflate(R.layout.emergente, null);
				// The final true makes the popup focusable, so it receives key and touch input
				// while it is open.
				final PopupWindow window = new PopupWindow(ventana,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, true);

				ListView lista = (ListView) ventana.findViewById(R.id.listView1);
				lista.setAdapter(new SimpleAdapter(getBaseContext(), items,
						R.layout.elementopopup, from, to));

				lista.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch (position) {
						case 0:
							onSearchRequested();
							break;

						case 1:
							if (PrayerTimes.increaseFontSize(getApplicationContext(), 1)) {
								showToast(getString(R.string.fuenteaumentada));
								// The position is saved before replacing the adapter, because the
								// new adapter scrolls the list back to the top. It is restored
								// right after.
								saveScrollPosition();
								setAdapter(new ThemeListAdapter(TemasActivity.this, PrayerTimes.getThemes(TemasActivity.this)));
								restoreScrollPosition();
							} else {
								showToast(getString(R.string.tamanhomaximo));
							}
							break;

						case 2:
							if (PrayerTimes.decreaseFontSize(getApplicationContext(), 1)) {
								showToast(getString(R.string.fuentedisminuida));
								saveScrollPosition();
								setAdapter(new ThemeListAdapter(TemasActivity.this, PrayerTimes.getThemes(TemasActivity.this)));
								restoreScrollPosition();
							} else {
								showToast(getString(R.string.tamanhominimo));
							}
							break;

						case 3:
							if (PrayerTimes.resetFontSize(getApplicationContext(), AlarmConstants.DEFAULT_FONT_SIZE)) {
								showToast(getString(R.string.fuentereiniciada));
								saveScrollPosition();
								setAdapter(new ThemeListAdapter(TemasActivity.this, PrayerTimes.getThemes(TemasActivity.this)));
								restoreScrollPosition();
							}
							break;
						
						case 4:
							createProDialog().show();
							break;
						}
						// Reached for every row, so the popup closes after any choice, search
						// included.
						window.dismiss();
					}
				});

				window.setOutsideTouchable(true);
				window.setTouchable(true);
				// A background drawable is set so that outside touches reach the touch interceptor
				// below.
				window.setBackgroundDrawable(new ColorDrawable(
						Color.TRANSPARENT));
				window.setTouchInterceptor(new OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// ACTION_OUTSIDE arrives because outside touches are enabled. Returning
						// true consumes the touch after closing the window.
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							window.dismiss();
							return true;
						}
						return false;
					}
				});

				// A 0 spec is MeasureSpec.UNSPECIFIED for both dimensions, so the width the list
				// measures to becomes the popup's width.
				lista.measure(0, 0);
				window.setWidth(lista.getMeasuredWidth());
				// The vertical offset comes from an integer resource and is applied in pixels
				// below the button.
				window.showAsDropDown(v, AlarmConstants.POPUP_OFFSET_X, getBaseContext().getResources().getInteger(R.integer.paddingpopout));
			}

		});
	}
	
	public final void showToast(final String message) {
        // Posting to the UI thread lets callers invoke showToast from any thread. On the UI thread
        // it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                Toast.makeText(TemasActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }	
	
	private void styleListView() {
		ListView listView = getListView();
		View rootView = findViewById(R.id.layoutMedioListaTemas);
		rootView.setBackgroundColor(ThemeColors.getColor(this, R.color.color_izquierda));
		listView.setDivider(new ColorDrawable(ThemeColors.getColor(this, R.color.color_versiculos)));
		// The divider is 1 pixel high and is colored from the theme's verse color.
		listView.setDividerHeight(1);
		listView.setSelector(R.drawable.colorfondolistview);
	}
	
	// Guardar y restaurar el scroll
	private void saveScrollPosition() {
		this.guardarPosicionPrimera = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		// Same computation as onSaveInstanceState, but the result only goes to the fields and not
		// to a Bundle.
		this.guardarPosicionSegunda = (firstView == null) ? 0 : firstView.getTop();
	}

	private void restoreScrollPosition() {
		if (this.guardarPosicionPrimera > Integer.MIN_VALUE && this.guardarPosicionSegunda > Integer.MIN_VALUE) {
			try {
				// setSelectionFromTop places the saved row at the saved pixel offset from the top
				// of the list.
				getListView().setSelectionFromTop(guardarPosicionPrimera, guardarPosicionSegunda);
			} catch (Exception e) {
				// Si algo sale mal, no se aplica la posición
			}
		}
	}
	
	private AlertDialog createProDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.googleplay));
		builder.setMessage(new SpannableString(getApplicationContext().getString(R.string.vaaserpro)));
        builder.setIcon(R.drawable.biblia);
        builder.setPositiveButton(getString(R.string.continuar), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
            	try
                {
                    // The market: URI is tried first. If no app can handle it, startActivity
                    // throws and the catch below takes over.
                    TemasActivity.this.startActivity
                    (
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AlarmConstants.PRO_PACKAGE_NAME))
                    );
                    return;
                }
                
        		catch(Exception e)
                {
                	try{
	                    // The fallback uses the web URL but is pinned to the Play Store package.
	                    // If that also fails, a toast is shown instead of the exception reaching
	                    // the user.
	                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AlarmConstants.PRO_PACKAGE_NAME));
	                    intent.setPackage("com.android.vending");
	                    TemasActivity.this.startActivity(intent);                    
	                    return;	
                    }
                    
                    catch(Exception ex) {
                    	TemasActivity.this.showToast(getString(R.string.errorBusqueda));
                    }
                }
            }
        });
        
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
            		// cancel dismisses the dialog and runs any cancel listener. No other action is
            		// taken.
            		dialog.cancel();
            }
        });
        
		return builder.create();
	}
	
	private void setAdapter(ThemeListAdapter adapter) {
        // listView is assigned in onCreate, so this and the two getters below must not run before
        // it.
        this.listView.setAdapter(adapter);
    }
	
	 private ListView getListView() {
        return this.listView;
    }
	
	 private ListAdapter getListAdapter() {
        return this.listView.getAdapter();
    }
}
