/*
 * Runs a blocking HTTP POST of a JSON body and parses the whole response body as one JSON object.
 * It must be called off the main thread, since Android rejects network I/O there.
 */
package com.belrofen.bankmill.apiservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.belrofen.bankmill.helper.ConfigurationReader;

/**
 * Sends the JSON requests of the transfer, OTP and fingerprint screens to the bank server.
 */
public class RequestAPI {

	/*
	 * POSTs request as JSON to ConfigurationReader.BASE_URL + service and returns the reply as JSON
	 */
	public static JSONObject sendRequest(JSONObject request, String service) throws IOException, JSONException {
		// BASE_URL is empty until the configuration is loaded, so a call before then builds the
		// URL from service alone.
		String url = ConfigurationReader.BASE_URL + service;
		System.out.println("GLOBAL_URL:" + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setUseCaches(false);
		connection.setAllowUserInteraction(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setInstanceFollowRedirects(true);
		connection.connect();
		OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
		writer.write(request.toString());
		// Closing the writer flushes the body before the response is requested.
		writer.close();
		StringBuffer buffer = new StringBuffer();
		// getInputStream throws IOException for status codes of 400 and above, so an error reply
		// surfaces as an exception, not a JSON object.
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		while (true) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}
			// Line breaks are dropped; the JSON parser does not need them.
			buffer.append(line);
		}
		reader.close();
		connection.disconnect();
		// Throws JSONException when the body is not a single JSON object, for example an empty
		// body or a top-level array.
		return new JSONObject(buffer.toString());
	}
}
