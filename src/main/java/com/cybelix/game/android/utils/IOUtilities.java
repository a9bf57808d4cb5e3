package com.cybelix.game.android.utils;

import java.io.IOException;
import java.io.InputStream;

public class IOUtilities {

	/**
	 * Reads the whole stream as text in the given encoding and closes it.
	 */
	public static String loadContent(InputStream is, String encoding) throws IOException {
		try {
			return StringUtils.stringFromInputStream(is, encoding);
		} finally {
			is.close();
		}
	}
}
