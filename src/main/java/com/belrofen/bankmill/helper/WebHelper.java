/*
 * Sends requests to the configured base URL with Apache HttpClient and returns each response body
 * as text. doGet adds the caller's relative path to baseURL, asks for gzip and unwraps the stream
 * when the server says it used gzip. When the request throws, doGet returns a fixed XML reply
 * carrying error code 100 instead of raising an exception, and CreateRequest relies on that code.
 */
package com.belrofen.bankmill.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class WebHelper {

    /**
     * Read once when the class loads; every path passed to doGet is appended to it with no
     * separator added.
     */
    public static final String baseURL =ConfigurationReader.BASE_URL;

    /*
     * sends the request to baseURL + s and returns the response body
     */
    public static String doGet(String s) {
        String result = "";
        // The request path is added as given, so callers must encode its query values themselves.
        String header = baseURL + s;
        System.out.println("Actual url ***********  " +header);
        try {
            // Despite the method's name, the request is executed as an HTTP POST, with the
            // parameters left in the URL.
            HttpPost request = new HttpPost(header);

            BasicHttpParams basicHttpParams = new BasicHttpParams();
            // Allows 40 seconds to connect and 30 seconds between reads before a timeout raises an
            // exception.
            HttpConnectionParams
                    .setConnectionTimeout(basicHttpParams, 40000);
            HttpConnectionParams.setSoTimeout(basicHttpParams, 30000);
            HttpResponse response;

            request.setHeader("Accept", "application/json");
            request.setHeader("Accept-Encoding", "gzip");

            response = new DefaultHttpClient(basicHttpParams).execute(request);
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null) {
                InputStream is = responseEntity.getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // Wrapped only when the response says it is gzip-encoded; any other reply is read
                // as it arrives.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
                return readStream(is);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // answer with an error response so callers see error code 100
            result = "<ROOT><RESPONSE><RESPONSEID>STMT</RESPONSEID><RESULT>Check your connection and try again</RESULT><ERRORCODE>100</ERRORCODE></RESPONSE></ROOT>";
        }
        // Stays empty when the response has no body entity.
        return result;
    }

    /*
     * converts the stream to string
     */
    public static String streamToString(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        String inputStr;
        // Joins lines with no separator, so line breaks are dropped; this method does not close
        // the stream.
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
        while ((inputStr = streamReader.readLine()) != null)
            stringBuilder.append(inputStr);
        return stringBuilder.toString();
    }

    /*
     * reads the stream
     */
    private static String readStream(InputStream is) {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                // Each line gets a trailing newline back, so the text keeps its lines but always
                // ends with one extra newline.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // A read failure is only printed, and the text read up to that point is still
            // returned.
            e.printStackTrace();
        } finally {
            try {
                // Closed here so the connection's stream is released even when reading fails.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
