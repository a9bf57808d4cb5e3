/*
 * String helpers: reading assets and streams into text, formatting byte counts, locale-independent
 * formatting, comparing and hashing URLs, and building a two-way equality clause for a column.
 * formatSize walks UNIT_FORMATS from the largest unit to the smallest. It formats with the first
 * unit whose threshold the size reaches, where each threshold is a power of 1000 and each divisor
 * a power of 1024.
 */
package com.cybelix.game.android.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.Locale;

public class StringUtils {
	
	private static final int BUFFER_SIZE = 4 * 1024;
	
    /**
     * Because the thresholds use 1000 and the divisors 1024, 1000 bytes already prints in KB: 1000
     * / 1024 = 0.9765625, shown as "0.98KB".
     */
    private static final long UNIT_KB_THREDHOLD = 1000L;
    private static final long UNIT_KB_BASE = 1024L;
    private static final long UNIT_MB_THREDHOLD = 1000L * UNIT_KB_THREDHOLD;
    private static final long UNIT_MB_BASE = 1024L * UNIT_KB_BASE;
    private static final long UNIT_GB_THREDHOLD = 1000L * UNIT_MB_THREDHOLD;
    private static final long UNIT_GB_BASE = 1024L * UNIT_MB_BASE;
    private static final long UNIT_TB_THREDHOLD = 1000L * UNIT_GB_THREDHOLD;
    private static final long UNIT_TB_BASE = 1024L * UNIT_GB_BASE;
    private static final long UNIT_PB_THREDHOLD = 1000L * UNIT_TB_THREDHOLD;
    private static final long UNIT_PB_BASE = 1024L * UNIT_TB_BASE;
    private static final long UNIT_EB_THREDHOLD = 1000L * UNIT_PB_THREDHOLD;
    private static final long UNIT_EB_BASE = 1024L * UNIT_PB_BASE;

    private static final UnitFormat[] UNIT_FORMATS = new UnitFormat[] {
        new UnitFormat(UNIT_EB_THREDHOLD, UNIT_EB_BASE, "EB"),
        new UnitFormat(UNIT_PB_THREDHOLD, UNIT_PB_BASE, "PB"),
        new UnitFormat(UNIT_TB_THREDHOLD, UNIT_TB_BASE, "TB"),
        new UnitFormat(UNIT_GB_THREDHOLD, UNIT_GB_BASE, "GB"),
        new UnitFormat(UNIT_MB_THREDHOLD, UNIT_MB_BASE, "MB"),
        new UnitFormat(UNIT_KB_THREDHOLD, UNIT_KB_BASE, "KB"),
        };
	
	/**
	 * Load a String constant from assets folder
	 * */
	public static String loadFromAssets(Context context, String fileName) {
		String result;
		try {
			// Any IOException, including a missing file, is logged and turns into an empty string,
			// the same result as an empty file.
			result = IOUtilities.loadContent(context.getAssets().open(fileName), "utf-8");
		} catch (IOException e) {
			Log.e("IOUtilities", e);
			result = "";
		}
		return result;
	}

    public static final String formatSize(long size) {
        // Example: 1536000 reaches the MB threshold of 1000000 and gives 1536000 / 1048576 =
        // 1.46484375, printed "1.46MB"; sizes under 1000, and negative ones, print as plain digits
        // with no unit.
        for (UnitFormat formatter : UNIT_FORMATS) {
            if (size >= formatter.thredhold) {
                return formatter.format(size);
            }
        }
        return String.valueOf(size);
    }
    
    
    public static String stringFromInputStream(InputStream is, String encoding) throws IOException {
    	if (is == null) {
    		throw new IllegalArgumentException("stream may not be null.");
    	}
    	
    	if (TextUtils.isEmpty(encoding)) {
    		// A null or empty encoding falls back to the file.encoding system property, or to
    		// utf-8 if that is unset.
    		encoding = System.getProperty("file.encoding", "utf-8");
    	}
    	
    	InputStreamReader reader = new InputStreamReader(is, encoding);
    	StringWriter writer = new StringWriter();
    	
		char[] cbuf = new char[BUFFER_SIZE];
		int nRead = reader.read(cbuf);
		// read returns -1 at end of stream, which ends the loop; the reader is not closed, so
		// closing the stream stays with the caller.
		while (nRead > 0) {
			writer.write(cbuf, 0, nRead);
			nRead = reader.read(cbuf);
		}
		
		return writer.toString();
    }
    
    /**
     * 格式化一个忽略语言环境影响的字符串。
     * 
     * @param format 字符串格式，语义同 String.format 中的 format
     * @param args 字符串格式参数，语义同 String.format 中的 args
     * @return 按指定的格式和参数行程的字符串
     */
    public static String neutralFormat(String format, Object... args) {
    	// The empty locale equals Locale.ROOT, so digits and separators do not follow the device
    	// language.
    	return String.format(new Locale("", ""), format, args);
    }

    /**
     * 判断url是否以subUrl开头（主机相同且路径以subUrl的路径开头），该判断忽略协议部分及大小写的影响
     * @param url
     * @param subUrl
     * @return 是返回true,反之false
     */
	public static boolean urlStartsWithIgnoreScheme(String url, String subUrl) {
		URI uri = null;
		URI subUri = null;

		try {
			uri = URI.create(url);
			subUri = URI.create(subUrl);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}

		if (uri != null && subUri != null && uri.getHost() != null
				&& subUri.getHost() != null && uri.getPath() != null
				&& subUri.getPath() != null) {
			if (uri.getHost().equalsIgnoreCase(subUri.getHost())
					&& uri.getPath().toLowerCase()
							.startsWith(subUri.getPath().toLowerCase())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 如果该url匹配WEB_URL_PATTERN，或可以用URI.create()生成且URI.getScheme()不为空，则对url进行md5加密。否则，不处理。url为null时返回空字符串
	 * @param url
	 * @return 处理后的url
	 */
	public static String getUrlVerifiedStr(String url) {
		// Null becomes an empty string without hashing. Otherwise the URL is replaced by its MD5
		// hash when it matches the web URL pattern or parses with a scheme, as "custom:thing"
		// does. A string that fails the pattern and either has no scheme or is rejected by
		// URI.create comes back unchanged.
		if (url == null) {
			url = "";
		} else {

			if(Regex.WEB_URL_PATTERN.matcher(url).matches()) {
				url = SecurityUtil.md5Hash(url);
			} else {
				URI uri = null;
				try {
					uri = URI.create(url);
					if (uri == null) {
						return url;
					} else if (uri.getScheme() == null) {
						return url;
					} 
				} catch (IllegalArgumentException e) {
					return url;
				}
				url = SecurityUtil.md5Hash(url);
			}
		}
		
		return url;
	}

    public static boolean startsWithIgnoreCase(String str, String prefix) {
        if (str == null || prefix == null) {
            return false;
        }
        final String lowerCaseStr = str.toLowerCase();
        final String lowerCasePrefix = prefix.toLowerCase();
        return lowerCaseStr.startsWith(lowerCasePrefix);
    }

    /**
     * 获得两个url的查询条件
     * @param columnName 字段名
     * @param searchValue 需要对比的值
     */
    public static String getLikeUrlSelection(String columnName, String searchValue) {
        String selection = searchValue;
        String selectionCompl = "";

        if(selection.endsWith("/")) {
            selectionCompl = selection.substring(0, selection.length() - 1);
        } else {
            selectionCompl = selection + "/";
        }

        // 转义双引号，避免值跳出引号
        selection = columnName + " = \"" + selection.replace("\"", "\"\"") + "\" or " + columnName + " = \""
                + selectionCompl.replace("\"", "\"\"") + "\"";
        return selection;
    }
	
	private static final class UnitFormat {
	    public final long thredhold;
	    public final long base;
	    public final String unit;
	    
	    UnitFormat(long thredhold, long base, String unit) {
	        this.thredhold = thredhold;
	        this.base = base;
	        this.unit = unit;
	    }
	    
	    public String format(long size) {
            // Float division with two decimals and no space before the unit; String.format here
            // uses the default locale, so the decimal mark may be a comma.
            return String.format("%.2f%s", (float) size / base, unit);
	    }
	}
}
