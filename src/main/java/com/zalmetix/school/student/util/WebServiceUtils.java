/*
 * Posts a JSON string to a URL as a form field named json and hands the outcome to one callback.
 * sendJsonToServer blocks until the request finishes or times out. It then calls the listener on
 * the same thread with the body for status 200, or with null for any other status or an I/O
 * failure.
 */
package com.zalmetix.school.student.util;

import com.zalmetix.decatur.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class WebServiceUtils {
    private static final String TAG = WebServiceUtils.class.getSimpleName();

    /**
     * Despite the method name, it receives every outcome: the body text, or null when the request
     * did not succeed.
     */
    public static interface ResponseListener
    {
        public void onUtilUpdateAvailable(String response);
    }


    /**
     * Milliseconds: 7 seconds to connect and 13 seconds for each read.
     */
    private static final int TIMEOUT_CONNECTION = 1000 * 7;
    private static final int READ_TIMEOUT = 1000 * 13;

    public static void sendJsonToServer(String url, String json, ResponseListener listener)
    {
        HttpURLConnection con = null;
        BufferedWriter writer = null;
        BufferedReader reader = null;
        try {

			/* forming the java.net.URL object */
            URL u = new URL(url);
            con = (HttpURLConnection) u.openConnection();

            con.setRequestMethod("POST");
            con.setConnectTimeout(TIMEOUT_CONNECTION);
            con.setReadTimeout(READ_TIMEOUT);

            con.setDoInput(true);
            // Allows writing a request body, which getOutputStream needs.
            con.setDoOutput(true);

            Log.i(TAG, "request: " + json);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("json", json);

            writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
            // The whole JSON travels as the value of one parameter, encoded by
            // NetworkUtils.getPostData.
            writer.write(NetworkUtils.getPostData(params));
            writer.flush();

            // Reading the status sends the request and waits for the reply.
            int HttpResult = con.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                // No charset is given, so the body is decoded with the platform default.
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so a multi-line body arrives as one joined
                    // string.
                    sb.append(line);
                }
                Log.i(TAG, "response: " + sb.toString());
                listener.onUtilUpdateAvailable(sb.toString());
            }else
            {
                listener.onUtilUpdateAvailable(null);
            }
        } catch (IOException e) {
            Log.e(e);
            // Timeouts are IOExceptions too, so they also end here with null.
            listener.onUtilUpdateAvailable(null);
        }finally{

            if (con != null) {
                con.disconnect();
            }

            // Closing errors after the disconnect are only logged and never reach the listener.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(e);
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(e);
                }
            }
        }

    }
}
