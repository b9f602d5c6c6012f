/*
 * Fetches a newline-separated list of events from a server URL on a background thread and wraps it
 * in an EventsListResult. doInBackground sends one HTTP GET and publishes the status line and
 * parse outcome as progress strings. TrackableAsyncTask.onProgressUpdate passes these through
 * prepareProgressMessage to the attached tracker. A body whose first line is EVENTS yields a
 * successful result. Every other outcome, including exceptions, waits three seconds and yields a
 * failure.
 */
package ru.privirio.ogpstracker.ui;

import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Represent an Asynchronous getting events list task
 */
class EventsListTask extends TrackableAsyncTask<String, String, EventsListResult> {
    private static final String TAG = "EventsListTask";

    /**
     * Used unchanged as the whole request URL; no path or query is appended to it.
     */
    private String mServerUrl;

    public EventsListTask(String serverUrl, Resources resources) {
        // Handed to TrackableAsyncTask as the message a tracker sees before the first
        // publishProgress call.
        super(resources, "\u0417\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0441\u043f\u0438\u0441\u043a\u0430 \u0441\u0442\u0430\u0440\u0442\u043e\u0432...");

        mServerUrl = serverUrl;
    }

    @Override
    protected EventsListResult doInBackground(String... params) {
        // Set timeout for connection and response awaiting, ms
        int timeoutConnection = 30000;
        int timeoutSocket = 90000;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        // A new client is built for each run and released in the finally block below.
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        List<String> events = new ArrayList<String>();
        try {
            //Execute GET method
            HttpGet httpget = new HttpGet(mServerUrl);
            Log.d(TAG, "Connecting to " + mServerUrl);
            HttpResponse response = httpclient.execute(httpget);

            HttpEntity entity = response.getEntity();
            String text = "";
            if (entity != null) {
                // Read the content stream
                text = EntityUtils.toString(entity, "UTF-8");
            }

            //Get result data
            int statusCode = response.getStatusLine().getStatusCode();
            String statusReason = response.getStatusLine().getReasonPhrase();
            // Published before the status check, so the tracker sees the status line even for
            // non-200 replies.
            publishProgress(String.format("\u041e\u0442\u0432\u0435\u0442 %1$d %2$s", statusCode, statusReason));

            if (statusCode == HttpStatus.SC_OK) {
                // Split on LF only, with trailing empty strings dropped; the trim calls below
                // strip any CR. "EVENTS\r\nA\r\n\r\nB" gives "EVENTS\r", "A\r", "\r", "B", which
                // yields the events A and B.
                String[] lines = text.split("\\n");
                if (lines.length < 1) {
                    // Wrong response
                    publishProgress("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430!");
                } else { // lines.length >= 1
                    // An empty body splits into one empty line and falls into the wrong-response
                    // branch. NO-EVENTS is accepted only as the sole line, so "NO-EVENTS\n"
                    // matches but "NO-EVENTS\nX" does not.
                    if ("EVENTS".equals(lines[0].trim())) {
                        // OK - Events list exists
                        for (int i = 1; i < lines.length; i++) {
                            String line = lines[i].trim();
                            if (line.length() > 0) {
                                events.add(line);
                            }
                        }
                        // The finally block still shuts down the client before this result is
                        // delivered.
                        return new EventsListResult(true, events);
                    } else if (lines.length == 1 && "NO-EVENTS".equals(lines[0].trim())) {
                        // No events
                        publishProgress("\u041d\u0435\u0442 \u043e\u0442\u043a\u0440\u044b\u0442\u044b\u0445 \u0442\u0440\u0430\u043d\u0441\u043b\u044f\u0446\u0438\u0439!");
                    } else { // Wrong response
                        publishProgress("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430!");
                    }
                }
            } else {
                // Non-200 replies publish nothing beyond the status line and end in the failure
                // result.
                Log.d(TAG, String.format("Get response %1$d %2$s", statusCode, statusReason));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException during registration!", e);
        } catch (ClientProtocolException e) {
            Log.e(TAG, "ClientProtocolException during registration!", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException during registration!", e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        try {
            // Reached only on failure paths, so onPostExecute, and with it the tracker's
            // onComplete, runs three seconds after the last failure message.
            Thread.sleep(3000); // 3 seconds
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException registration!", e);
        }

        // events is filled only on the path that returns success, so this list is always empty.
        return new EventsListResult(false, events);
    }

    @Override
    protected String prepareProgressMessage(String... values) {
        // Only the first published value becomes the message; a call with no values gives an empty
        // message.
        return values.length > 0 ? values[0] : "";
    }
}
