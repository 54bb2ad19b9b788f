/*
 * Reads three tab-separated raw resources into static tables the first time any method needs them.
 * The tables are the suras with their ayah counts, the verse texts keyed "sura:ayah", and the
 * themes with their optional verse references. Every public method calls init first, so callers
 * need no set-up order, and later calls to init return at once. The other classes in the package
 * read ayahCounts, verseTexts and themes directly, which works only after init has run.
 */
package common;

import android.content.Context;
import android.content.res.Resources;

import com.dalbevex.android.quran.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chapter data: the suras (res/raw/suras), the verse texts that ship (res/raw/versiculos) and
 * the themes over them (res/raw/temas). Loaded once, on first use.
 */
public final class ChapterLookup {
	private static ArrayList<ChapterGroup> suras;
	/**
	 * Indexed by sura number; slot 0 stays 0.
	 */
	static int[] ayahCounts;
	/** "sura:ayah" to {Arabic, English}. */
	static Map<String, String[]> verseTexts;
	static ArrayList<ThemeItem> themes;
	private static Map<String, String[]> themeReferences;

	private ChapterLookup() {
	}

	public static synchronized void init(Resources res, Context context) {
		// suras is assigned last below, so a non-null value means every table was filled.
		if (suras != null) {
			return;
		}
		ArrayList<ChapterGroup> loadedSuras = new ArrayList<ChapterGroup>();
		int[] counts = new int[AlarmConstants.SURA_COUNT + 1];
		// Each sura row is id, name, translation and ayah count; the id also serves as the index
		// into counts.
		for (String[] f : read(res, R.raw.suras)) {
			int id = Integer.parseInt(f[0]);
			loadedSuras.add(new ChapterGroup(id, f[1], f[2]));
			counts[id] = Integer.parseInt(f[3]);
		}
		Map<String, String[]> texts = new HashMap<String, String[]>();
		for (String[] f : read(res, R.raw.versiculos)) {
			texts.put(f[0] + ":" + f[1], new String[] { f[2], f[3] });
		}
		ArrayList<ThemeItem> loadedThemes = new ArrayList<ThemeItem>();
		Map<String, String[]> references = new LinkedHashMap<String, String[]>();
		// Theme rows are code and name, plus a third field of space-separated "sura:ayah"
		// references when the theme lists verses; a later row with the same name replaces the
		// earlier references.
		for (String[] f : read(res, R.raw.temas)) {
			loadedThemes.add(new ThemeItem(f[0], f[1]));
			if (f.length > 2) {
				references.put(f[1], f[2].split(" "));
			}
		}
		ayahCounts = counts;
		verseTexts = texts;
		themes = loadedThemes;
		themeReferences = references;
		suras = loadedSuras;
	}

	public static ArrayList<ChapterGroup> loadSuras(Resources res, Context context) {
		init(res, context);
		// Returns a new list on each call so callers can sort or filter it; the ChapterGroup
		// objects inside are shared.
		return new ArrayList<ChapterGroup>(suras);
	}

	/** The sura whose number is the text, or null. */
	public static ChapterGroup find(String idText, Context context) {
		init(context.getResources(), context);
		int id = Integer.parseInt(idText.trim());
		// Looks the sura up by position, so the suras file must list them in order from 1. A
		// number outside 1..count gives null, and non-numeric text throws NumberFormatException.
		return id >= 1 && id <= suras.size() ? suras.get(id - 1) : null;
	}

	/** Every ayah of the sura, with its text where the text ships (empty otherwise). */
	public static ArrayList<FavoriteVerse> loadVerses(int sura, Context context) {
		init(context.getResources(), context);
		ArrayList<FavoriteVerse> verses = new ArrayList<FavoriteVerse>();
		// Sura 0 yields an empty list because slot 0 holds 0.
		for (int ayah = 1; ayah <= ayahCounts[sura]; ayah++) {
			verses.add(verse(sura, ayah));
		}
		return verses;
	}

	/** The verses of the theme with that name, in reading order. */
	public static ArrayList<FavoriteVerse> getThemeVerses(String theme, Context context) {
		init(context.getResources(), context);
		ArrayList<FavoriteVerse> verses = new ArrayList<FavoriteVerse>();
		String[] references = themeReferences.get(theme);
		if (references != null) {
			for (String reference : references) {
				String[] parts = reference.split(":");
				verses.add(verse(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
			}
		}
		return verses;
	}

	/** The theme's row in the themes list, -1 when no theme has that name. */
	public static int getThemeIndex(String theme, Context context) {
		init(context.getResources(), context);
		for (int i = 0; i < themes.size(); i++) {
			// Only themes whose code is longer than one character can match, the same test
			// getThemes uses for search.
			if (themes.get(i).getCode().length() > 1 && themes.get(i).getName().equals(theme)) {
				return i;
			}
		}
		return -1;
	}

	static FavoriteVerse verse(int sura, int ayah) {
		String[] text = verseTexts.get(sura + ":" + ayah);
		// Takes the English text, the second field. A verse whose text does not ship still gets
		// its numbers, with an empty text.
		return new FavoriteVerse(sura, ayah, text == null ? "" : text[1]);
	}

	/** The lines of a tab-separated data file of res/raw, split into fields. */
	static List<String[]> read(Resources res, int rawId) {
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(res.openRawResource(rawId), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines are skipped, and every other line becomes one row whatever its field
				// count.
				if (!line.isEmpty()) {
					rows.add(line.split("\t"));
				}
			}
		} catch (IOException e) {
			// A read failure is rethrown unchecked before any table is assigned, so init leaves
			// everything unset and the next call reads the files again.
			throw new IllegalStateException(e);
		}
		return rows;
	}
}
