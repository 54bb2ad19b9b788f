/*
 * Holds a sura's number, name and translation, plus a verse list that starts empty. getVerses
 * hands out the list itself, so callers fill or clear it in place and ChapterAdapter sees those
 * changes.
 */
package common;

import java.util.ArrayList;

/**
 * A chapter (sura) with the verses listed under it.
 */
public class ChapterGroup {
	private final int chapterId;
	private final String name;
	private final String translation;
	private final ArrayList<FavoriteVerse> verses = new ArrayList<FavoriteVerse>();

	public ChapterGroup(int chapterId, String name, String translation) {
		this.chapterId = chapterId;
		this.name = name;
		this.translation = translation;
	}

	public int getChapterId() {
		return chapterId;
	}

	public String getName() {
		return name;
	}

	public String getTranslation() {
		return translation;
	}

	public ArrayList<FavoriteVerse> getVerses() {
		return verses;
	}
}
