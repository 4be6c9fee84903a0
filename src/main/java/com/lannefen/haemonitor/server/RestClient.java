/*
 * Builds an Apache HttpClient request from a method, URL, parameters and headers, runs it and
 * keeps what came back for the caller to read. GET carries the parameters in the query string,
 * POST and PUT carry them as a UTF-8 form body, and DELETE sends none. The getters expose only
 * fields that execute sets, so they must be read after execute returns and before the next call.
 */
package com.lannefen.haemonitor.server;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Runs one blocking request at a time on the given client. The response, its code and the error
 * message always describe the latest request: a request that fails in transport leaves code 0 and
 * no response.
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST, PUT, DELETE
	}

	private DefaultHttpClient client;
	private String response;
	private int responseCode;
	private String errorMessage;

	public RestClient(DefaultHttpClient client) {
		this.client = client;
	}

	public void execute(RequestMethod method, String url, List<NameValuePair> params, List<NameValuePair> headers) throws ClientProtocolException, IOException {
		// Reset first so nothing from the previous request survives a failure in this one.
		response = null;
		responseCode = 0;
		errorMessage = null;

		HttpRequestBase request;
		switch (method) {
		case GET:
			if (params != null && !params.isEmpty()) {
				// Joins with "&" when the URL already has a query, so "a?x=1" with y=2 becomes
				// "a?x=1&y=2".
				url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
			}
			request = new HttpGet(url);
			break;
		case POST:
			request = new HttpPost(url);
			break;
		case PUT:
			request = new HttpPut(url);
			break;
		// Every method not handled above, which covers DELETE.
		default:
			request = new HttpDelete(url);
			break;
		}
		// Only POST and PUT enclose an entity; with an empty list the body is an empty form.
		if (request instanceof HttpEntityEnclosingRequestBase && params != null) {
			((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		if (headers != null) {
			for (NameValuePair header : headers) {
				request.addHeader(header.getName(), header.getValue());
			}
		}

		try {
			// A non-2xx status does not throw; it simply lands in responseCode.
			HttpResponse httpResponse = client.execute(request);
			responseCode = httpResponse.getStatusLine().getStatusCode();
			// The reason phrase is stored even on success, so a message does not by itself signal
			// an error.
			errorMessage = httpResponse.getStatusLine().getReasonPhrase();
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				response = EntityUtils.toString(entity, "UTF-8");
				// An empty body becomes null, so callers need to test only one case for no
				// content.
				if (response.length() == 0) {
					response = null;
				}
			}
		}
		catch (IOException e) {
			// Aborting releases the connection; the exception is rethrown with the code still 0
			// and no response.
			request.abort();
			errorMessage = e.getMessage();
			throw e;
		}
	}

	public String getResponse() {
		return response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
