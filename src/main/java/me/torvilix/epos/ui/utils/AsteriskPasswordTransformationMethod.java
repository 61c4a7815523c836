/*
 * Replaces a field's shown text with a sequence that reports a star for every character but keeps
 * the source's length, so cursor and selection offsets still line up with the real text.
 */
package me.torvilix.epos.ui.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Shows every typed character as '*'.
 */
public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
	@Override
	public CharSequence getTransformation(CharSequence source, View view) {
		return new AsteriskCharSequence(source);
	}

	private static class AsteriskCharSequence implements CharSequence {
		private final CharSequence source;

		AsteriskCharSequence(CharSequence source) {
			this.source = source;
		}

		public char charAt(int index) {
			return '*';
		}

		public int length() {
			return source.length();
		}

		public CharSequence subSequence(int start, int end) {
			// Slices the source and wraps the slice, so a substring stays masked and has the
			// slice's length.
			return new AsteriskCharSequence(source.subSequence(start, end));
		}

		@Override
		public String toString() {
			// Builds one star per character; a 4-character source gives ****.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < length(); i++)
				sb.append('*');
			return sb.toString();
		}
	}
}
