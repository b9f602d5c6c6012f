/*
 * Registers a competitor for an event and then updates the competitor's details, using two HTTP
 * GETs on one client inside doInBackground. The first request sends the password and device model
 * to register/<eventId>. An OK reply carries the competitor id and secret, which the second
 * request to update-competitor/<id> uses together with the optional names and start time. Success
 * needs both replies to start with OK. Any other path waits three seconds and returns a failure
 * that still holds whatever id and secret were parsed.
 */
package ru.privirio.ogpstracker.ui;

import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Represent an Asynchronous registration task (of competitor request to new event)
 */
class RegisterDeviceTask extends TrackableAsyncTask<String, String, RegisterDeviceResult> {
    private static final String TAG = "RegisterDeviceTask";

    /**
     * Must end with a slash, because paths are appended directly: a base of ".../api/" yields
     * ".../api/register/7?...", while ".../api" would yield ".../apiregister/7?...".
     */
    private String mServerUrl;
    private int mEventId;
    /**
     * Sent only as the secret of the registration request; the update request uses the secret
     * returned by the server instead.
     */
    private String mPassword;
    private String mFirstName;
    private String mLastName;
    /**
     * Sent as the start parameter whenever it is non-null, even when empty, unlike the names,
     * which are skipped when blank.
     */
    private String mStartTime;

    /**
     *
     * @param serverUrl Server url for registration request
     * @param eventId Event id for registration request
     * @param password Competitor password
     * @param firstName Competitor first name. Can be NULL.
     * @param lastName Competitor last name. Can be NULL.
     * @param startTime Competitor start time. Can be NULL.
     * @param resources Application resources
     */
    public RegisterDeviceTask(String serverUrl, int eventId, String password, String firstName, String lastName, String startTime, Resources resources) {
        super(resources, "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u0441\u043f\u043e\u0440\u0442\u0441\u043c\u0435\u043d\u0430 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435");

        mServerUrl = serverUrl;
        mEventId = eventId;
        mPassword = password;
        mFirstName = firstName;
        mLastName = lastName;
        mStartTime = startTime;
    }

    @Override
    protected RegisterDeviceResult doInBackground(String... params) {
        // Set timeout for connection and response awaiting, ms
        int timeoutConnection = 30000;
        int timeoutSocket = 90000;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        // These stay at -1 and empty unless the OK reply parses. A failed update leaves the parsed
        // values in place, so a failure result can still carry an id and secret.
        int competitorId = -1;
        String competitorSecret = "";
        try {
            // Prepare query line
            List<NameValuePair> qparams = new ArrayList<NameValuePair>();
            qparams.add(new BasicNameValuePair("secret", mPassword));
            // Form-encoded by URLEncodedUtils below, so a password "a b" is sent as secret=a+b.
            qparams.add(new BasicNameValuePair("model", Build.MANUFACTURER + "." + Build.MODEL));
            String qline = String.format("%1$sregister/%2$d?%3$s",
                    mServerUrl,
                    mEventId,
                    URLEncodedUtils.format(qparams, "UTF-8")
            );

            //Execute GET method
            HttpGet httpget = new HttpGet(qline);
            // Query part is not logged because it holds the password
            Log.d(TAG, "Connecting to " + String.format("%1$sregister/%2$d", mServerUrl, mEventId));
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
            publishProgress(String.format("\u041e\u0442\u0432\u0435\u0442 %1$d %2$s", statusCode, statusReason));

            if (statusCode == HttpStatus.SC_OK) {
                // Split on LF with trailing empty strings dropped; the trim calls remove any CR.
                // "OK\n42\nabc\n" gives three lines, id 42 and secret "abc".
                String[] lines = text.split("\\n");
                if (lines.length < 1) {
                    // Wrong response
                    publishProgress("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430!");
                } else { // lines.length >= 1
                    // DECLINE is recognised on the first line however many lines follow, while OK
                    // needs at least three lines, so "OK\n42" counts as a wrong response.
                    if ("DECLINE".equals(lines[0].trim())) {
                        // DECLINE
                        publishProgress("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c \u0441\u043f\u043e\u0440\u0442\u0441\u043c\u0435\u043d\u0430!");
                    } else if (lines.length > 2 && "OK".equals(lines[0].trim())) {
                        // OK - Competitor id + secret exists
                        try {
                            // A non-numeric id throws before the assignment, so competitorId stays
                            // -1 and the update request is never sent.
                            competitorId = Integer.parseInt(lines[1].trim());
                            competitorSecret = lines[2].trim();

                            // Try to update competitor info
                            publishProgress("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0434\u0430\u043d\u043d\u044b\u0445 \u0441\u043f\u043e\u0440\u0442\u0441\u043c\u0435\u043d\u0430...");
                            List<NameValuePair> qparams2 = new ArrayList<NameValuePair>();
                            // Names that are null or only whitespace are left out, but a non-blank
                            // name is sent untrimmed.
                            if (null != mFirstName && mFirstName.trim().length() > 0)
                                qparams2.add(new BasicNameValuePair("firstname", mFirstName));
                            if (null != mLastName && mLastName.trim().length() > 0)
                                qparams2.add(new BasicNameValuePair("lastname", mLastName));
                            if (null != mStartTime)
                                qparams2.add(new BasicNameValuePair("start", mStartTime));
                            qparams2.add(new BasicNameValuePair("secret", competitorSecret));
                            String qline2 = String.format("%1$supdate-competitor/%2$d?%3$s",
                                    mServerUrl,
                                    competitorId,
                                    URLEncodedUtils.format(qparams2, "UTF-8")
                            );

                            HttpGet httpget2 = new HttpGet(qline2);
                            // The same client is reused here. Reading the first entity to its end
                            // with EntityUtils.toString released its connection for this second
                            // request.
                            HttpResponse response2 = httpclient.execute(httpget2);

                            HttpEntity entity2 = response2.getEntity();
                            String text2 = "";
                            if (entity2 != null) {
                                text2 = EntityUtils.toString(entity2, "UTF-8");
                            }

                            //Get result data
                            int statusCode2 = response2.getStatusLine().getStatusCode();
                            String statusReason2 = response2.getStatusLine().getReasonPhrase();
                            publishProgress(String.format("\u041e\u0442\u0432\u0435\u0442 %1$d %2$s", statusCode2, statusReason2));

                            if (statusCode2 == HttpStatus.SC_OK) {
                                String[] lines2 = text2.split("\\n");
                                if (lines2.length > 0) {
                                    // A first line other than OK or DECLINE publishes nothing and
                                    // ends in failure, as does a non-200 status for this second
                                    // request.
                                    if ("OK".equals(lines2[0].trim())) {
                                        // OK
                                        publishProgress("\u0413\u043e\u0442\u043e\u0432\u043e!");
                                        return new RegisterDeviceResult(true, competitorId, competitorSecret);
                                    } else if ("DECLINE".equals(lines2[0].trim())){
                                        // DECLINE
                                        publishProgress("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c \u0441\u043f\u043e\u0440\u0442\u0441\u043c\u0435\u043d\u0430!");
                                    }
                                } else {
                                    // Wrong response
                                    publishProgress("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430!");
                                }
                            } // if (statusCode2 == HttpStatus.SC_OK)
                        } catch (NumberFormatException e) {
                            // Logged at debug level only; no progress message is published for an
                            // unparseable id.
                            Log.d(TAG, "NumberFormatException during parsing registration response!", e);
                        }
                    } else { // Wrong response
                        publishProgress("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430!");
                    }
                }
            } else {
                // Non-200 registration replies are only logged and publish nothing beyond the
                // status line.
                Log.d(TAG, String.format("Get response %1$d %2$s", statusCode, statusReason));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException during registration!", e);
        } catch (ClientProtocolException e) {
            Log.e(TAG, "ClientProtocolException during registration!", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException during registration!", e);
        } finally {
            // Runs on every path, including the successful return, so the client is never used
            // after doInBackground ends.
            httpclient.getConnectionManager().shutdown();
        }

        try {
            // Reached only on failure paths, so onPostExecute and the tracker's onComplete come
            // three seconds after the last failure message.
            Thread.sleep(3000); // 3 seconds
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException registration!", e);
        }

        // Carries the defaults, or the values parsed from a registration whose update step did not
        // succeed.
        return new RegisterDeviceResult(false, competitorId, competitorSecret);
    }

    @Override
    protected String prepareProgressMessage(String... values) {
        // Only the first published value becomes the tracker message; a call with no values gives
        // an empty one.
        return values.length > 0 ? values[0] : "";
    }
}
