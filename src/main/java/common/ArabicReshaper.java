/*
 * Wraps the ICU ArabicShaping call that swaps Arabic letters for their joined presentation forms,
 * and returns the text unchanged on a shaping error.
 */
package common;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;

/**
 * Turns Arabic letters into their joined presentation forms, for fonts that do not join them.
 */
public final class ArabicReshaper {
	private ArabicReshaper() {
	}

	/** The result has the same length as the text, so positions in it still match. */
	public static String reshape(String text) {
		try {
			// LENGTH_FIXED_SPACES_NEAR keeps the output as long as the input, which
			// formatArabicText relies on to put its marks back.
			return new ArabicShaping(ArabicShaping.LETTERS_SHAPE | ArabicShaping.LENGTH_FIXED_SPACES_NEAR).shape(text);
		} catch (ArabicShapingException e) {
			return text;
		}
	}
}
