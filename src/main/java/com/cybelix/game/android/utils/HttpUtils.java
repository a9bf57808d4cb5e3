package com.cybelix.game.android.utils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	/**
	 * The status line of a response and its body; entity is null when the response has none.
	 */
	public static class HttpRequestResult {
		public final StatusLine status;
		public final HttpEntity entity;

		public HttpRequestResult(StatusLine status, HttpEntity entity) {
			this.status = status;
			this.entity = entity;
		}
	}

	public static String decodeEntityAsString(HttpEntity entity) throws IOException {
		return EntityUtils.toString(entity, "UTF-8");
	}
}
