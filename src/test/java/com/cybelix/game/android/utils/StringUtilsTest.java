/*
 * Tests the static helpers of StringUtils: reading assets and streams, size formatting,
 * locale-independent formatting, URL prefix checks and digests, and building selection text for a
 * URL column.
 */
package com.cybelix.game.android.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import static com.cybelix.game.android.utils.StringUtils.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

	@Test
	public void readsAssetsAndStreamsWhole() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("1.0.0\n", loadFromAssets(context, "res/version.txt"));
		// A missing asset gives an empty string rather than an exception.
		assertEquals("", loadFromAssets(context, "res/missing.txt"));
		// 5000 copies of a three-byte UTF-8 character make 15000 bytes, so the check covers a long
		// multi-byte stream read back whole.
		String text = new String(new char[5000]).replace('\0', '仙');
		assertEquals(text, stringFromInputStream(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8"));
		try {
			stringFromInputStream(null, "UTF-8");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void formatSizeStepsUpAUnitAtEachThousand() {
		assertEquals("999", formatSize(999));
		// Units step up at 1000 but divide by 1024: 1000/1024 = 0.976 gives "0.98KB", and
		// 1000000/1048576 = 0.954 gives "0.95MB".
		assertEquals("0.98KB", formatSize(1000));
		assertEquals("976.56KB", formatSize(999999));
		assertEquals("0.95MB", formatSize(1000000));
		assertEquals("1.00GB", formatSize(1L << 30));
		assertEquals("1.00TB", formatSize(1L << 40));
		assertEquals("1.00PB", formatSize(1L << 50));
		assertEquals("8.00EB", formatSize(Long.MAX_VALUE));
	}

	@Test
	public void neutralFormatIgnoresTheLocale() {
		Locale locale = Locale.getDefault();
		// Under the German locale a plain format would print "1,50". The finally block puts back
		// the old default so later tests are not affected.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("1.50", neutralFormat("%.2f", 1.5));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void urlChecks() {
		String news = "http://www.example.com/news";
		// The scheme and letter case are ignored, but the host must match and the path must start
		// with the given one.
		assertTrue(urlStartsWithIgnoreScheme("https://WWW.Example.com/News/1", news));
		assertFalse(urlStartsWithIgnoreScheme("http://www.example.com/blog", news));
		assertFalse(urlStartsWithIgnoreScheme("http://m.example.com/news", news));
		assertFalse(urlStartsWithIgnoreScheme("http://www.example.com/news 1", news));
		assertFalse(urlStartsWithIgnoreScheme("about:blank", "about:blank"));

		assertEquals("", getUrlVerifiedStr(null));
		assertEquals("543d7d9a906a381aafadced524e2bf05", getUrlVerifiedStr("http://www.example.com/a"));
		assertEquals("7c1767b30512b6003fd3c2e618a86522", getUrlVerifiedStr("www.example.com"));
		assertEquals("daf7ea149bcb04df969b94bb6bb9168e", getUrlVerifiedStr("custom:thing"));
		assertEquals("plaintext", getUrlVerifiedStr("plaintext"));
		assertEquals("plain text", getUrlVerifiedStr("plain text"));

		assertTrue(startsWithIgnoreCase("HTTP://a", "http:"));
		assertFalse(startsWithIgnoreCase("http:", "HTTP://a"));
		// The first argument is the text and the second the prefix; null text is false even for an
		// empty prefix.
		assertFalse(startsWithIgnoreCase(null, ""));
	}

	@Test
	public void likeUrlSelectionMatchesBothSlashFormsAndEscapesQuotes() {
		// Each quote in the URL is doubled inside the quoted literal. Both the slash-ended and the
		// slash-less forms are joined with "or".
		assertEquals("url = \"http://a/\"\"b\"\"/\" or url = \"http://a/\"\"b\"\"\"", getLikeUrlSelection("url", "http://a/\"b\"/"));
		assertEquals("url = \"http://a\" or url = \"http://a/\"", getLikeUrlSelection("url", "http://a"));
	}
}
