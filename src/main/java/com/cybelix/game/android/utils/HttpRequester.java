package com.cybelix.game.android.utils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A GET request to one URL. The response body is read whole, so the result stays usable after the
 * connection is closed.
 */
public class HttpRequester {

	private final String mUrl;

	private HttpRequester(Builder builder) {
		mUrl = builder.mUrl;
	}

	public HttpUtils.HttpRequestResult request() throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(mUrl));
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity = new BufferedHttpEntity(entity);
			}
			return new HttpUtils.HttpRequestResult(response.getStatusLine(), entity);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public static class Builder {
		private final String mUrl;

		public Builder(String url) {
			mUrl = url;
		}

		public HttpRequester build() {
			return new HttpRequester(this);
		}
	}
}
