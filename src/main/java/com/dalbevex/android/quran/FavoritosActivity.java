/*
 * Shows the user's favorite verses in an expandable list grouped by chapter, rebuilding the list
 * from PrayerTimes storage on create, on resume and after every change. Tapping a verse opens the
 * chapter reader at that verse. Long-pressing a verse opens a dialog to add or remove the
 * favorite, copy it or share it. The dots button popup and the options menu offer the same
 * actions: font zoom, the pro offer and clear-all. shownAdapter holds the adapter currently bound,
 * so clicks resolve against the shown data, and the one-element arrays carry the long-pressed
 * verse into its dialog callback.
 */
package com.dalbevex.android.quran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import common.AlarmConstants;
import common.ChapterGroup;
import common.ChapterLookup;
import common.FavoriteVerse;
import common.ChapterAdapter;
import common.PrayerTimes;
import common.ThemeColors;

public class FavoritosActivity extends Activity {

	private ExpandableListView expandableList;
	/**
	 * Replaced on every reloadFavorites call; openVerse reads it so group and child positions map
	 * onto the data the list is showing.
	 */
	private ChapterAdapter shownAdapter[] = new ChapterAdapter[1];
	/**
	 * chapterId, verseId and isFavorite are written by funcionOpciones just before its dialog
	 * shows and read by that dialog's click listener; a newer dialog overwrites them.
	 */
	private final int chapterId[] = new int[1];
	private final int verseId[] = new int[1];
	private final Boolean isFavorite[] = new Boolean[1];
	/**
	 * Gets every favorite in storage order, and it is filled before the chapter lookup, so it
	 * keeps entries that the lookup then skips.
	 */
	private ArrayList<FavoriteVerse> listFavorites;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista_versiculos_favoritos);

		expandableList = (ExpandableListView)findViewById(R.id.expandable_list);

		// Runs before the first reloadFavorites, which resolves each favorite's chapter through
		// ChapterLookup.find.
		ChapterLookup.init(getResources(), getApplicationContext());

		reloadFavorites();
		final View optionsButton = findViewById(R.id.botonPuntosListaFavoritos);
		// The from keys are bound to the to view ids in the same order; each icon is stored as the
		// decimal string of a drawable id, which SimpleAdapter turns back into an image resource.
		final String[] from = {"icono1", "texto1"};
		final int[] to = {R.id.icono1, R.id.texto1};
		final String[] textos = {getString(R.string.menuZoomMas), getString(R.string.menuZoomMenos), getString(R.string.menuZoomReiniciar), getString(R.string.menuComprarPro), getString(R.string.eliminartodosfavoritos)};
		final int[] iconos = {R.drawable.massel, R.drawable.menossel, R.drawable.resetletra, R.drawable.emergentepro, R.drawable.borraremergente};
		final List<HashMap<String,String>> data = new ArrayList<HashMap<String,String>>();
		// The 5 matches the length of textos and iconos, and the row order matches the cases of
		// the popup's switch.
		for (int i = 0; i < 5; i++) {
			final HashMap<String, String> map = new HashMap<String, String>();
			map.put("texto1", textos[i]);
			map.put("ign", "");
			map.put("icono1", Integer.toString(iconos[i]));
			data.add(map);
		}
		PrayerTimes.applyFont(getApplicationContext(), findViewById(android.R.id.content));

		expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				openVerse(groupPosition, childPosition);
				// Returning false leaves the click unconsumed.
				return false;
			}
		});
		// The position here is a flat row index that counts group headers as well as verse rows.
		expandableList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				onFavoriteLongClick(view, pos);
				// Consuming the long press keeps it from also counting as a click.
				return true;
			}
		});
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams")
			public void onClick(View v) {
				final LayoutInflater inflater =(LayoutInflater)getBaseContext()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				final View customView = inflater.inflate(R.layout.emergente,null);

				// The last argument makes the popup focusable, so it takes input while open.
				final PopupWindow window = new PopupWindow(customView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);

				final ListView lista = (ListView)customView.findViewById(R.id.listView1);
				final SimpleAdapter adaptador = new SimpleAdapter(getBaseContext(), data,R.layout.elementopopup, from, to);
				lista.setAdapter(adaptador);
				lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
						// The positions follow the order of textos: zoom in, zoom out, reset, pro
						// offer, delete all.
						switch (pos) {
						case 0 :
							if (PrayerTimes.increaseFontSize(getApplicationContext(), 1)) {
								showToast(getString(R.string.fuenteaumentada));
								reloadFavorites();
							}  else {
								showToast(getString(R.string.tamanhomaximo));
							}
							break;
						case 1 :
							if (PrayerTimes.decreaseFontSize(getApplicationContext(), 1)) {
								showToast(getString(R.string.fuentedisminuida));
								reloadFavorites();
							} else {
								showToast(getString(R.string.tamanhominimo));
							}
							break;
						case 2 :
							// The list is reloaded and a toast shown only when the reset reports
							// success; otherwise nothing visible happens.
							if (PrayerTimes.resetFontSize(getApplicationContext(), AlarmConstants.DEFAULT_FONT_SIZE))
							{
								showToast(getString(R.string.fuentereiniciada));
								reloadFavorites();
							}
							break;
						case 3 :
							proDialog().show();
							break;
						case 4 :
							clearAllDialog().show();
							break;
						}
						// Runs for every row, so any choice also closes the popup.
						window.dismiss();
					}
				});

				window.setOutsideTouchable(true);
				window.setTouchable(true);

				window.setBackgroundDrawable(new ColorDrawable(
						android.graphics.Color.TRANSPARENT));

				window.setTouchInterceptor(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					public boolean onTouch(View v, MotionEvent event) {
						// A touch outside the popup's bounds dismisses it and is consumed.
						if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
							window.dismiss();
							return true;
						}
						return false;
					}
				});
				// Measuring with 0 (UNSPECIFIED) in both dimensions lets the list report its
				// natural content width, which then becomes the popup width.
				lista.measure(0, 0);
				window.setWidth(lista.getMeasuredWidth());

				// The x offset comes from a constant and the y offset from an integer resource,
				// both relative to the tapped button.
				window.showAsDropDown(v, AlarmConstants.POPUP_OFFSET_X, getBaseContext().getResources().getInteger(R.integer.paddingpopout));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Picks up favorites changed on other screens; on a fresh start this runs right after the
		// reload in onCreate.
		reloadFavorites();
	}

	/**
	 * Groups favorites by chapter id, keeping chapters in first-seen order and verses in storage
	 * order within each chapter. For stored favorites 2:255, 1:1 and 2:286, the groups are chapter
	 * 2 {255, 286} and chapter 1 {1}, with count 3. A favorite whose processing throws is skipped
	 * without raising count, but it stays in listFavorites.
	 */
	private void reloadFavorites() {
		listFavorites = new ArrayList<FavoriteVerse>();
		int count = 0;
		boolean added;
		ArrayList<FavoriteVerse> favorites = PrayerTimes.getFavorites(getBaseContext());
		ArrayList<ChapterGroup> chapters = new ArrayList<ChapterGroup>();
		ChapterGroup chapterGroupObj;
		for (FavoriteVerse favorite : favorites) {
			added = false;
			try {
				listFavorites.add(favorite);
				chapterGroupObj = ChapterLookup.find(Integer.toString(favorite.getChapterId()), getBaseContext());
				// A fresh group is built from the looked-up id, name and translation; it is kept
				// only if no group for that chapter exists yet.
				ChapterGroup chap = new ChapterGroup(chapterGroupObj.getChapterId(), chapterGroupObj.getName(), chapterGroupObj.getTranslation());
				// Linear search over the groups built so far, so each favorite costs one pass over
				// the distinct chapters.
				for (ChapterGroup cap : chapters) {
					if (cap.getChapterId() == chap.getChapterId()) {
						cap.getVerses().add(favorite);
						added = true;
						count++;
						break;
					}
				}
				if (!added) {
					chap.getVerses().add(favorite);
					chapters.add(chap);
					count++;
				}	
			} catch (Exception e) {
				//ignores mistaken
			}	
		}
		final ChapterAdapter adapter = new ChapterAdapter(this, chapters);
		shownAdapter[0] = adapter;
		expandableList.setAdapter(adapter);
		final TextView textFavoritos = (TextView) findViewById(R.id.textoNoResultadosFavoritos);
		// The "no results" text shows only when no favorite could be grouped.
		if (chapters.size() > 0) {
			textFavoritos.setVisibility(View.GONE);
		} else {
			textFavoritos.setVisibility(View.VISIBLE);
		}
		final TextView headerTextView = (TextView)findViewById(R.id.textoArribaListaVersiculos);
		headerTextView.setText(R.string.favoritos);
		// Appends the count of grouped favorites to the header text, for example "<favorites
		// label> (3)".
		headerTextView.setText(headerTextView.getText()+" ("+count+")");
		// Colors are re-applied after every rebuild.
		applyTheme();
	}

	/**
	 * Takes the verse from the adapter that is showing and looks up its chapter again to fill in
	 * the name and translation extras. The chapter reader then opens with chapter id, verse id,
	 * name and translation.
	 */
	protected void openVerse(final int groupPosition, final int childPosition) {
		final ChapterAdapter adapter = shownAdapter[0];
		final FavoriteVerse verse = (FavoriteVerse)adapter.getChild(groupPosition, childPosition);
		final Bundle bundle = new Bundle();
		final ChapterGroup chapter = ChapterLookup.find(Integer.toString(verse.getChapterId()), getBaseContext());
		bundle.putInt(AlarmConstants.EXTRA_CHAPTER_ID, chapter.getChapterId());
		bundle.putInt(AlarmConstants.EXTRA_VERSE_ID, verse.getVerseId());
		bundle.putString(AlarmConstants.EXTRA_CHAPTER_NAME, chapter.getName()); 
		bundle.putString(AlarmConstants.EXTRA_CHAPTER_TRANSLATION, chapter.getTranslation());
		final Intent intent = new Intent(this, VersiculosCapituloActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	/**
	 * Back to main icon.
	 */
	public void funcionIrAHome(View view) {
		Context context = view.getContext();
		goToHome(context);
	}
	/**
	 * With CLEAR_TOP, if CoranActivity is already in the task, the activities above it are
	 * finished instead of a new copy being stacked on top.
	 */
	private void goToHome(Context context) {
		final Intent myIntent = new Intent(context, CoranActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_favoritos, menu);
		return true;
	}
	/**
	 * Determines what will happen when the options menu items are selected.
	 * @param item, the selected item.
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Mirrors the popup actions; the font cases reload the list only when PrayerTimes reports
		// the size changed.
		switch (item.getItemId()) {
		case R.id.menu_comprar_pro:
			proDialog().show();
			return true;
		case R.id.menu_aumentar_letra:
			if (PrayerTimes.increaseFontSize(getApplicationContext(), 1)) {
				showToast(getString(R.string.fuenteaumentada));
				reloadFavorites();
			}  else {
				showToast(getString(R.string.tamanhomaximo));
			}
			return true;
		case R.id.menu_disminuir_letra:
			if (PrayerTimes.decreaseFontSize(getApplicationContext(), 1)) {
				showToast(getString(R.string.fuentedisminuida));
				reloadFavorites();
			} else {
				showToast(getString(R.string.tamanhominimo));
			}
			return true;
		case R.id.menu_reiniciar_letra:
			if (PrayerTimes.resetFontSize(getApplicationContext(), AlarmConstants.DEFAULT_FONT_SIZE))
			{
				showToast(getString(R.string.fuentereiniciada));
				reloadFavorites();
			}
			return true;	
		case R.id.eliminartodosfavoritos:
			clearAllDialog().show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Creates the dialog that deletes all favorites.
	 * @return AlertDialog, with the elements.
	 */
	private AlertDialog clearAllDialog() {
		final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle(getString(R.string.eliminarFavorito));
		alt_bld.setMessage(getString(R.string.deseaeliminartodos));
		alt_bld.setPositiveButton(getString(R.string.eliminar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PrayerTimes.clearFavorites(getApplicationContext());
				showToast(getString(R.string.favoritoseliminados));
				reloadFavorites();
			}
		});
		alt_bld.setNegativeButton(getString(R.string.cancelar),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		return alt_bld.create();
	}
	/**
	 * Generates the limit message alert dialog.
	 * @return AlertDialog, with the elements.
	 */
	private AlertDialog limitDialog() {
		final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle(getString(R.string.limitacion));
		alt_bld.setMessage(getString(R.string.limitacionfav));
		alt_bld.setPositiveButton(getString(R.string.comprar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				proDialog().show();
			}
		});
		alt_bld.setNegativeButton(getString(R.string.cancelar),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		return alt_bld.create();
	}
	/**
	 * Shares a verse.
	 * @param chapter, the chapter identifier
	 * @param verseId, the verse identifier.
	 */
	public void shareVerse(int chapter, int verseId) {
		final Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, PrayerTimes.buildShareText(chapter, verseId, false, this));
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.enviara)));
	}
	/**
	 * Listener to the favorite long clicks.
	 * @param view
	 * @param position
	 */
	protected void onFavoriteLongClick(final View view, final int position) {
		try {
			final FavoriteVerse favorite = (FavoriteVerse) expandableList.getAdapter().getItem(position);
			// Stored as strings because funcionOpciones parses both tags back with
			// Integer.parseInt.
			view.setTag(R.id.TAG_ONLINE_ID_CAPITULO, Integer.toString(favorite.getChapterId()));
			view.setTag(R.id.TAG_ONLINE_ID_VERSICULO, Integer.toString(favorite.getVerseId()));
			funcionOpciones(view);
		} catch (Exception e) {
			//ignores mistakes
		}
	}
	/**
	 * Favorites alert dialog items.
	 * @param view
	 */
	public void funcionOpciones(View view) {
		int chapter = Integer.parseInt((String) view.getTag(R.id.TAG_ONLINE_ID_CAPITULO));
		int verse = Integer.parseInt((String) view.getTag(R.id.TAG_ONLINE_ID_VERSICULO));
		final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle(getString(R.string.elijaopcion));
		final String	favorite;
		if (PrayerTimes.isFavorite(chapter, verse, view.getContext())) {
			favorite = getString(R.string.eliminarFavorito);
			isFavorite[0] = true;
		}
		else {
			favorite = getString(R.string.agregar);
			isFavorite[0] = false;
		}
		chapterId[0] = chapter;
		verseId[0] = verse;
		final CharSequence[] items = { 
				favorite, 
				getString(R.string.copiarPortapapeles), 
				getString(R.string.compartir), 
				getString(R.string.cancelar) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				// If add or remove returns false, the limit dialog is shown instead of a toast;
				// the list reloads in either case.
				if (item == 0) {
					if (isFavorite[0]) {
						if (!PrayerTimes.removeFavorite(chapterId[0], verseId[0], getBaseContext())) {
							limitDialog().show();
						}
						else {
							showToast(getString(R.string.favoritoeliminado));
						}
					} else {
						if (!PrayerTimes.addFavorite(chapterId[0], verseId[0], getBaseContext())) {
							limitDialog().show();
						}
						else {
							showToast(getString(R.string.favoritoagregado));
						}
					}
					reloadFavorites();	
					dialogInterface.dismiss();
				}
				if (item == 1) { 
					// Builds the text with the same call shareVerse uses, then puts it on the
					// clipboard.
					final String text = PrayerTimes.buildShareText(chapterId[0], verseId[0], false, FavoritosActivity.this);
					PrayerTimes.copyToClipboard(text, FavoritosActivity.this);
				}
				if (item == 2) {
					shareVerse(chapterId[0], verseId[0]);
					dialogInterface.dismiss();
				}
				if (item == 3) {
					dialogInterface.dismiss();
				}
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Posts the toast to the UI thread, so callers on any thread can use it.
	 */
	public void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(FavoritosActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	 /**
	 * Applies theme.
	 */
	private void applyTheme() {
		findViewById(R.id.relativeListaVersiculosFavoritos).setBackgroundColor(ThemeColors.getColor(FavoritosActivity.this, R.color.color_izquierda));
		((TextView) findViewById(R.id.textoNoResultadosFavoritos)).setTextColor(ThemeColors.getColor(FavoritosActivity.this, R.color.color_versiculos));
		expandableList.setDivider(new ColorDrawable(ThemeColors.getColor(FavoritosActivity.this, R.color.color_versiculos)));
		expandableList.setChildDivider(new ColorDrawable(ThemeColors.getColor(FavoritosActivity.this, R.color.color_versiculos)));
		expandableList.setDividerHeight(1);
	}
	private AlertDialog proDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.googleplay));
		builder.setMessage(new SpannableString(getApplicationContext().getString(R.string.vaaserpro)));
		builder.setPositiveButton(this.getString(R.string.continuar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AlarmConstants.PRO_PACKAGE_NAME)));
			}
		});
		builder.setNegativeButton(this.getString(R.string.cancelar),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		return builder.create();
	}
}
