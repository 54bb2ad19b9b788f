/*
 * An immutable verse value used for favorites, theme verse lists and chapter listings alike. It
 * holds the chapter and verse numbers, both counting from 1, and a text that is empty when none
 * ships.
 */
package common;

/**
 * A verse: its chapter, its number and its text.
 */
public class FavoriteVerse {
	private final int chapterId;
	private final int verseId;
	private final String text;

	public FavoriteVerse(int chapterId, int verseId, String text) {
		this.chapterId = chapterId;
		this.verseId = verseId;
		this.text = text;
	}

	public int getChapterId() {
		return chapterId;
	}

	public int getVerseId() {
		return verseId;
	}

	public String getText() {
		return text;
	}
}
