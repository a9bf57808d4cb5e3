/*
 * Fetches messages from the push-notification server and sends signed form posts to it.
 * getSingleMessage and getMessages take a URL from a WebServiceUrlBuilder, fetch it with
 * HttpRequester and map the status: 200 parses the body into Message objects, 304 yields null, and
 * anything else throws. makePostRequestWithAuthorization posts UTF-8 form pairs with an
 * Authorization header holding the hex SHA-1 of the encoded body. makeGetRequest sends the same
 * kind of pairs as a query string. One lazily created instance is shared through getInstance.
 */
package com.cybelix.game.android.message.service;

import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.message.model.Message;
import com.cybelix.game.android.utils.HttpRequester;
import com.cybelix.game.android.utils.HttpUtils;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebServiceClient {
	
	private static final String TAG = "HttpClient";
	private final WebServiceUrlBuilder mUrlBuilder;
	
	private WebServiceClient() {
		// The builder keeps the base URL read here, so if the setting changes later only the POST
		// and GET helpers see the new value, because they call getBaseUrl on every request.
		mUrlBuilder = new WebServiceUrlBuilder(getBaseUrl());
	}

	static String getBaseUrl() {
		return CommonSettings.getSharedInstance().getPushNotificationUrl();
	}
	
	private static WebServiceClient sInstance;
	
	/**
	 * Created on the first call and returned by every later call.
	 */
	public static WebServiceClient getInstance() {
		if (sInstance == null) {
			sInstance = new WebServiceClient();
		}
		return sInstance;
	}

	public HttpResponse makePostRequestWithAuthorization(String urlPath,
			List<NameValuePair> nameValuePairs) throws Exception {

		DefaultHttpClient httpclient = new DefaultHttpClient();
		// urlPath is appended as-is, so the separator between base URL and path must already be in
		// one of them; a malformed result throws URISyntaxException out of this method.
		URI uri = new URI(getBaseUrl() + urlPath);
		HttpPost httpPost = new HttpPost(uri);
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
				nameValuePairs, "UTF-8");
		httpPost.setEntity(formEntity);
		// The form entity is repeatable, so reading its content for the hash still leaves the body
		// intact for execute.
		httpPost.setHeader("Authorization", computeAuthorization(formEntity));
		return httpclient.execute(httpPost);

	}

	private String computeAuthorization(UrlEncodedFormEntity formEntity) {
		String hex = "";
		try {
			InputStream input = formEntity.getContent();
			// The buffer is sized by available(), which for this in-memory form body is its full
			// length; an IOException leaves hex empty, and then an empty header is sent.
			byte[] buffer = new byte[input.available()];
			input.read(buffer);
			byte[] byteHash = SecurityUtil.sha1Hash(buffer);
			hex = SecurityUtil.toHexString(byteHash);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hex;
	}
	
	public HttpUtils.HttpRequestResult makeGetRequest(String urlPath,
			List<NameValuePair> nameValuePairs) throws Exception {

		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
				nameValuePairs, "UTF-8");

		String options = HttpUtils.decodeEntityAsString(formEntity);
		// The '?' is added even for an empty list: path "list" with pairs a=1 and b="x y" gives
		// base + "list?a=1&b=x+y", and with no pairs base + "list?".
		String url = getBaseUrl() + urlPath + "?" + options;
		HttpRequester getData = new HttpRequester.Builder(url).build();
		return getData.request();
	}
	

	public Message getSingleMessage(long timeMillis) throws Exception {
		String url = mUrlBuilder.buildForSingleMessage(timeMillis);
		HttpUtils.HttpRequestResult ret = requestUrl(url);
		int statusCode = ret.status.getStatusCode();
		// 304 means there is nothing to return and gives null; any other status, such as 404 or
		// 500, throws a bare Exception with no message.
		if (HttpURLConnection.HTTP_OK == statusCode) {
			String value = HttpUtils.decodeEntityAsString(ret.entity);
			return Message.parse(value);
		} else if (HttpURLConnection.HTTP_NOT_MODIFIED == statusCode) {
			return null;
		} else {
			throw new Exception();
		}
	}
	
	public List<Message> getMessages(long timeMillis) throws Exception {
		String url = mUrlBuilder.buildForMultipleMessages(timeMillis);
		Log.v(TAG, "url=" + url);
		HttpUtils.HttpRequestResult ret = requestUrl(url);
		int statusCode = ret.status.getStatusCode();
		Log.v(TAG, "ret statusCode=" + statusCode);
		if (HttpURLConnection.HTTP_OK == statusCode) {
			String value = HttpUtils.decodeEntityAsString(ret.entity);
			return Message.parseList(value);
		} else if (HttpURLConnection.HTTP_NOT_MODIFIED == statusCode) {
			return null;
		} else {
			throw new Exception();
		}
	}

	private HttpUtils.HttpRequestResult requestUrl(String url) throws IOException {
		HttpRequester getData = new HttpRequester.Builder(url).build();
		return getData.request();
	}

}
