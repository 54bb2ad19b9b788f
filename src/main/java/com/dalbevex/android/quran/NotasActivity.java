/*
 * Shows the saved favourite verses grouped by chapter in an expandable list, with a verse count in
 * the header and a message when the list is empty. loadNotes rebuilds everything from
 * PrayerTimes.getFavorites: once in onCreate, again on every resume, and after any successful
 * font-size change, reapplying theme colours each time. Tapping a verse opens
 * VersiculosCapituloActivity at that verse. A long press tags the row view with chapter and verse
 * ids, then opens a copy/share dialog that reads them back. The same font actions and the upgrade
 * dialog are offered both by the options menu and by a popup list under a header button.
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import common.AlarmConstants;
import common.ChapterGroup;
import common.ChapterLookup;
import common.FavoriteVerse;
import common.ChapterAdapter;
import common.PrayerTimes;
import common.ThemeColors;

public class NotasActivity extends Activity {
	/**
	 * Holds the adapter built by the latest loadNotes; it is replaced on every reload, and
	 * openVerse reads its children to resolve taps.
	 */
	private ChapterAdapter[] adaptadorExpandable = new ChapterAdapter[1];
	private ExpandableListView listaNotas;
	private ArrayList<FavoriteVerse> notas;
	/**
	 * The chosen chapter and verse are kept in fields so the dialog listener can read them when an
	 * option is picked; funcionOpciones writes both before showing the dialog.
	 */
	private final int[] capituloSeleccionado = new int[1];
	private final int[] versiculoSeleccionado = new int[1];


	/**
	 * FLAG_ACTIVITY_CLEAR_TOP returns to an existing CoranActivity in the task and finishes the
	 * activities above it, rather than stacking another copy.
	 */
	public void funcionIrAHome(View v) {
		Context context = v.getContext();
		Intent main = new Intent(context, CoranActivity.class);
		main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(main);
	}

	/**
	 * Builds the popup rows once; the row order here must match the positions handled in
	 * onItemClick (0 larger font, 1 smaller, 2 reset, 3 upgrade dialog).
	 */
	private void setupOptionsButton() {


		String[] configuraciones = new String[] { getString(R.string.menuZoomMas), getString(R.string.menuZoomMenos),
				getString(R.string.menuZoomReiniciar), getString(R.string.menuComprarPro) };
		int[] iconos = new int[] { R.drawable.massel, R.drawable.menossel, R.drawable.resetletra, R.drawable.emergentepro };

		ArrayList<HashMap<String, String>> elementos = new ArrayList<HashMap<String, String>>();

		// The bound of 4 matches the length of both arrays, so adding a row means changing both
		// arrays, this bound and the switch below.
		for (int i = 0; i < 4; i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("texto1", configuraciones[i]);
			item.put("ign", "");
			// The icon is stored as the decimal text of its resource id; SimpleAdapter binds a
			// numeric string to an ImageView as a resource id.
			item.put("icono1", Integer.toString(iconos[i]));
			elementos.add(item);
		}

		String[] de = { "icono1", "texto1" };
		int[] para = { R.id.icono1, R.id.texto1 };
		ImageButton botonp = (ImageButton) findViewById(R.id.botonPuntosListaNotas);
		botonp.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View inflatedView = inflater.inflate(R.layout.emergente, null);


				// The last argument makes the popup focusable, so it takes key and touch focus
				// while shown.
				final PopupWindow popupWindow = new PopupWindow(inflatedView, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, true);

				final ListView lista = (ListView) inflatedView.findViewById(R.id.listView1);
				lista.setAdapter(new SimpleAdapter(getBaseContext(), elementos, R.layout.elementopopup, de, para));
				lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// After a successful size change, loadNotes builds a new adapter so the
						// rows are inflated again at the new size; a failed change only shows the
						// limit toast.
						switch (position) {
							case 0:
								if (PrayerTimes.increaseFontSize(getApplicationContext(),1)) {
									showToast(getString(R.string.fuenteaumentada));
									loadNotes();
								} else {
									showToast(getString(R.string.tamanhomaximo));
								}
								break;

							case 1:
								if (PrayerTimes.decreaseFontSize(getApplicationContext(),1)) {
									showToast(getString(R.string.fuentedisminuida));
									loadNotes();
								} else {
									showToast(getString(R.string.tamanhominimo));
								}
								break;

							case 2:
								if (PrayerTimes.resetFontSize(getApplicationContext(),AlarmConstants.DEFAULT_FONT_SIZE)) {
									showToast(getString(R.string.fuentereiniciada));
									loadNotes();
								}
								break;

							case 3:
							createProDialog().show();
							break;

					}
					// Runs after every choice, including the upgrade dialog, so the popup never
					// stays open behind it.
					popupWindow.dismiss();
				}
				});

				popupWindow.setOutsideTouchable(true);
				popupWindow.setTouchable(true);
				// ColorDrawable(0) is a fully transparent colour, so the popup shows no background
				// of its own.
				popupWindow.setBackgroundDrawable(new ColorDrawable(0));

				popupWindow.setTouchInterceptor(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// ACTION_OUTSIDE is delivered because outside touches were enabled above;
						// returning false for other events lets them reach the list rows.
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							popupWindow.dismiss();
							return true;
						}
						return false;
					}
				});

				// A measure spec of 0 means UNSPECIFIED, so the list reports its natural width,
				// which then becomes the popup width.
				lista.measure(0, 0);
				popupWindow.setWidth(lista.getMeasuredWidth());

				popupWindow.showAsDropDown(botonp, AlarmConstants.POPUP_OFFSET_X,
						getBaseContext().getResources().getInteger(R.integer.paddingpopout));
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista_versiculos_notas);
		listaNotas = (ExpandableListView) findViewById(R.id.expandable_list);
		// Must run before loadNotes, which calls ChapterLookup.find for every favourite.
		ChapterLookup.init(this.getResources(), this.getApplicationContext());
		loadNotes();
		setupOptionsButton();
		PrayerTimes.applyFont(getApplicationContext(), findViewById(android.R.id.content));
		listaNotas.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				openVerse(groupPosition, childPosition);
				// Returning false leaves the click unconsumed, after the verse screen has already
				// been started.
				return false;
			}
		});

		// The position is the flat position across chapter headers and verses. If the item there
		// is not a FavoriteVerse, the cast in tagItemForOptions throws, the exception is swallowed
		// and no dialog appears.
		listaNotas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				tagItemForOptions(v, position);
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads so that notes changed in other screens appear. On first launch, onCreate and
		// onResume both run, so the list is built twice.
		loadNotes();
	}

	/**
	 * Groups favourites by chapter in order of first appearance. For example, favourites (2:5),
	 * (1:1), (2:7) give a chapter 2 group holding verses 5 and 7, then a chapter 1 group holding
	 * verse 1. That makes verses 3, and the header reads the notas string followed by " (3)".
	 */
	private void loadNotes() {

		int verses = 0;
		ArrayList<ChapterGroup> chapters = new ArrayList<ChapterGroup>();
		notas = new ArrayList<FavoriteVerse>();

		// Group the saved notes by chapter
		ArrayList<FavoriteVerse> favs = PrayerTimes.getFavorites(getBaseContext());
		for (FavoriteVerse elemento : favs) {
			boolean capitulodupe = false;
			// Any exception, such as a failed chapter lookup, skips this favourite: it is neither
			// grouped nor counted, though it has already been added to notas.
			try {
				notas.add(elemento);
				ChapterGroup chapter = ChapterLookup.find(Integer.toString(elemento.getChapterId()), getBaseContext());
				// This fresh group, with an empty verse list, is only kept when no existing group
				// matches the chapter.
				ChapterGroup newChapter = new ChapterGroup(chapter.getChapterId(), chapter.getName(),
						chapter.getTranslation());
				// A linear scan over the groups built so far, repeated for each favourite.
				Iterator<ChapterGroup> iterator = chapters.iterator();
				while (iterator.hasNext()) {
					ChapterGroup group = iterator.next();
					if (group.getChapterId() == newChapter.getChapterId()) {
						group.getVerses().add(elemento);
						capitulodupe = true;
						verses++;
						break;
					}
				}
				if (!capitulodupe) {
					newChapter.getVerses().add(elemento);
					chapters.add(newChapter);
					verses++;
				}
			} catch (Exception e) {
				continue;
			}
		}
		adaptadorExpandable[0] = new ChapterAdapter(this, chapters);
		listaNotas.setAdapter(adaptadorExpandable[0]);

		TextView textoaviso = (TextView) findViewById(R.id.textoNoResultadosNotas);

		// The empty-state text shows only when no favourite could be grouped.
		if (chapters.size() > 0) {
			textoaviso.setVisibility(View.GONE);
		} else {
			textoaviso.setVisibility(View.VISIBLE);
		}
		TextView nombrelista = (TextView) findViewById(R.id.textoArribaListaNotas);
		// The header is reset to the plain resource text before the count is appended, so repeated
		// reloads do not stack counts.
		nombrelista.setText(R.string.notas);
		nombrelista.setText(nombrelista.getText() + " (" + verses + ")");


		applyTheme();
	}

	/**
	 * Looks the chapter up again, only to pass its name and translation as extras along with the
	 * ids.
	 */
	protected final void openVerse(int grupo, int item) {
		FavoriteVerse fv = (FavoriteVerse) adaptadorExpandable[0].getChild(grupo, item);
		Bundle b = new Bundle();
		ChapterGroup chapter = ChapterLookup.find(Integer.toString(fv.getChapterId()),
				getBaseContext());
		b.putInt(AlarmConstants.EXTRA_CHAPTER_ID, chapter.getChapterId());
		b.putInt(AlarmConstants.EXTRA_VERSE_ID, fv.getVerseId());
		b.putString(AlarmConstants.EXTRA_CHAPTER_NAME, chapter.getName());
		b.putString(AlarmConstants.EXTRA_CHAPTER_TRANSLATION, chapter.getTranslation());
		Intent i = new Intent(this, VersiculosCapituloActivity.class);
		i.putExtras(b);

		startActivity(i);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_notas, menu);
		return true;
	}


	/**
	 * Mirrors the header popup: the same font actions with the same toasts and reloads, plus the
	 * upgrade dialog.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_comprar_pro:
				createProDialog().show();
				return true;
			case R.id.menu_aumentar_letra:
				if (PrayerTimes.increaseFontSize(getApplicationContext(),1)) {
					showToast(getString(R.string.fuenteaumentada));
					loadNotes();
				} else {
					showToast(getString(R.string.tamanhomaximo));
				}
				return true;
			case R.id.menu_disminuir_letra:
				if (PrayerTimes.decreaseFontSize(getApplicationContext(),1)) {
					showToast(getString(R.string.fuentedisminuida));
					loadNotes();
				} else {
					showToast(getString(R.string.tamanhominimo));
				}
				return true;
			case R.id.menu_reiniciar_letra:
				// A reset that returns false is silent, unlike a failed increase or decrease.
				if (PrayerTimes.resetFontSize(getApplicationContext(),AlarmConstants.DEFAULT_FONT_SIZE)) {
					showToast(getString(R.string.fuentereiniciada));
					loadNotes();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The share text comes from PrayerTimes.buildShareText (same flag as the copy option) and is
	 * sent as plain text through a system chooser.
	 */
	public final void shareVerse(int numCapitulo, int numVersiculo) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		String shareBody = PrayerTimes.buildShareText(numCapitulo, numVersiculo, true, this);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.enviara)));
	}

	/**
	 * The ids are stored as strings in view tags because funcionOpciones reads them back from the
	 * view rather than from the list.
	 */
	protected final void tagItemForOptions(View v, int position) {
		try {
			FavoriteVerse fv = (FavoriteVerse) listaNotas.getAdapter().getItem(position);

			v.setTag(R.id.TAG_ONLINE_ID_CAPITULO, Integer.toString(fv.getChapterId()));
			v.setTag(R.id.TAG_ONLINE_ID_VERSICULO, Integer.toString(fv.getVerseId()));
			funcionOpciones(v);
		} catch (Exception e) {
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException when a tag is missing; when called from
	 * tagItemForOptions, that exception is caught there.
	 */
	public void funcionOpciones(View view) {
		int idcapituloint = Integer.parseInt((String) view.getTag(R.id.TAG_ONLINE_ID_CAPITULO));
		int idversiculoint = Integer.parseInt((String) view.getTag(R.id.TAG_ONLINE_ID_VERSICULO));
		String[] cmds = {
				getString(R.string.copiarPortapapeles),
				getString(R.string.compartir), getString(R.string.cancelar) };

		AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
		b.setTitle(getString(R.string.elijaopcion));

		capituloSeleccionado[0] = idcapituloint;
		versiculoSeleccionado[0] = idversiculoint;

		// Options: copy to clipboard, share, cancel
		b.setItems(cmds, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The which values follow the order of cmds: 0 copy, 1 share, 2 cancel.
				if (which == 0) {
					PrayerTimes.copyToClipboard(
							PrayerTimes.buildShareText(capituloSeleccionado[0], versiculoSeleccionado[0], true,
									NotasActivity.this),
							NotasActivity.this);
				}
				if (which == 1) {
					shareVerse(capituloSeleccionado[0], versiculoSeleccionado[0]);
					dialog.dismiss();
				}
				if (which == 2) {
					dialog.dismiss();
				}
			}
		});
		AlertDialog alert = b.create();
		alert.show();
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	public final void showToast(final String toast) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(NotasActivity.this, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void applyTheme() {
		int backgroundColor = ThemeColors.getColor(this, R.color.color_izquierda);
		int textColor = ThemeColors.getColor(this, R.color.color_versiculos);
		findViewById(R.id.relativeListaVersiculosNotas).setBackgroundColor(backgroundColor);
		((TextView) findViewById(R.id.textoNoResultadosNotas)).setTextColor(textColor);
		listaNotas.setDivider(new ColorDrawable(ThemeColors.getColor(this, R.color.color_versiculos)));
		listaNotas.setChildDivider(new ColorDrawable(ThemeColors.getColor(this, R.color.color_versiculos)));
		// setDivider sets the divider height from the drawable's intrinsic height, which a
		// ColorDrawable lacks, so the height is set afterwards.
		listaNotas.setDividerHeight(1);

	}

	/**
	 * The positive button opens the store page for the pro package through a market: URI; the
	 * negative button cancels the dialog.
	 */
	private AlertDialog createProDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);

		alertDialogBuilder.setTitle(getString(R.string.googleplay));

		alertDialogBuilder.setMessage(new SpannableString(getApplicationContext().getString(R.string.vaaserpro)));

		alertDialogBuilder.setPositiveButton(getString(R.string.continuar),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + AlarmConstants.PRO_PACKAGE_NAME));
						startActivity(intent);
					}
				});

		alertDialogBuilder.setNegativeButton(getString(R.string.cancelar),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		return alertDialogBuilder.create();
	}
}
