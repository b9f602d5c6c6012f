/*
 * Shows the app's settings screen and lets a registered competitor fetch their details from the
 * tracking server. Each preference change reaches onSharedPreferenceChanged, which refreshes the
 * row's summary and, for identity or server keys, calls updateButtonState to re-read them and
 * enable or disable the refresh button. The button hands a RefreshCompetitorInfoTask to the
 * AsyncTaskManager, which runs an HTTP GET in the background and returns a
 * RefreshCompetitorInfoResult to onTaskComplete, where the values are written into shared
 * preferences. A running task survives configuration changes by passing through
 * onRetainNonConfigurationInstance and getLastNonConfigurationInstance.
 */
package ru.privirio.ogpstracker.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

import ru.privirio.ogpstracker.R;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        ITaskCompletionListener<PreferencesActivity.RefreshCompetitorInfoTask, String, String, PreferencesActivity.RefreshCompetitorInfoResult> {

    private final static String TAG = "PreferencesActivity";
    private SharedPreferences mPreferences;
    /**
     * Runs at most the task handed to setupTask or handleRetainedTask and reports back to this
     * activity through onTaskComplete.
     */
    private AsyncTaskManager<RefreshCompetitorInfoTask, String, String, RefreshCompetitorInfoResult> mAsyncTaskManager;

    /**
     * Trimmed copies of the stored preferences, refreshed by updateButtonState and read by
     * onRefreshInfoClick when it builds a task.
     */
    private String mCompetitorId;
    private String mCompetitorSecret;
    private boolean mIsRegistered;
    private String mServerUrl;

    /**
     * Immutable carrier for one refresh outcome; on failure isOk is false and every other field is
     * null, so the getters are only meaningful after isOk returns true.
     */
    static class RefreshCompetitorInfoResult {
        private final boolean mIsOk;
        private final String mLastName;
        private final String mFirstName;
        private final String mStartTime;
        private final EventInfo mEventInfo;
        private final String mBorder;
        private final String mPhoneForSms;

        RefreshCompetitorInfoResult(boolean isOk, String lastName, String firstName, String startTime, EventInfo eventInfo, String border, String phoneForSms) {
            mIsOk = isOk;
            mLastName = lastName;
            mFirstName = firstName;
            mStartTime = startTime;
            mEventInfo = eventInfo;
            mBorder = border;
            mPhoneForSms = phoneForSms;
        }

        boolean isOk() {
            return mIsOk;
        }

        String getLastName() {
            return mLastName;
        }

        String getFirstName() {
            return mFirstName;
        }


        String getStartTime() {
            return mStartTime;
        }

        EventInfo getEventInfo() {
            return mEventInfo;
        }

        String getBorder() {
            return mBorder;
        }
        String getPhoneForSms() {
            return mPhoneForSms;
        }
    }

    static class RefreshCompetitorInfoTask extends TraceableAsyncTask<String, String, RefreshCompetitorInfoResult>
    {
        private final static String TAG = "RefreshCompetitorInfo";
        private final String mServerUrl;
        private final int mCompetitorId;
        private final String mCompetitorSecret;

        /**
         * The resources and the loading-message string go to the base task, which uses them for
         * its progress text.
         */
        RefreshCompetitorInfoTask(String serverUrl, int competitorId, String competitorSecret, Resources resources) {
            super(resources, resources.getString(R.string.settings_loading_competitor_info));
            mServerUrl = serverUrl;
            mCompetitorId = competitorId;
            mCompetitorSecret = competitorSecret;
        }

        @Override
        protected RefreshCompetitorInfoResult doInBackground(String... params) {
            String lastName;
            String firstName;
            String startTime;
            EventInfo eventInfo;
            String border;
            String phoneForSms;

            // Connection attempts give up after 30 seconds and reads stall out after 90 seconds;
            // either ends up in the IOException branch.
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
            HttpConnectionParams.setSoTimeout(httpParameters, 90000);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("secret", mCompetitorSecret));
                String url = String.format("%1$srefresh-competitor/%2$d?%3$s", mServerUrl, mCompetitorId, URLEncodedUtils.format(nameValuePairs, "UTF-8"));
                HttpGet request = new HttpGet(url);
                // the query carries the competitor secret, so only the path is logged
                Log.d(TAG, "Connecting to " + mServerUrl + "refresh-competitor/" + mCompetitorId);

                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();

                // Without a body the text stays empty, so the split yields one empty line and the
                // response counts as incorrect.
                String responseText = "";
                if(entity != null) {
                    responseText = EntityUtils.toString(entity, "UTF-8");
                }

                int responseStatusCode = response.getStatusLine().getStatusCode();
                String responseReasonPhrase = response.getStatusLine().getReasonPhrase();
                // The status line is published as progress text, so the user sees the server's
                // answer even when it is not 200.
                this.publishProgress(String.format(getResources().getString(R.string.response_status_code), responseStatusCode, responseReasonPhrase));

                if(responseStatusCode == HttpStatus.SC_OK) {
                    String[] responseLines = responseText.split("\\n");
                    if (responseLines.length > 5 && "OK".equals(responseLines[0].trim())) {
                        lastName = responseLines[2];
                        firstName = responseLines[3];
                        startTime = responseLines[4];
                        eventInfo = EventInfo.fromString(responseLines[5]);
                        border = (responseLines.length > 6) ? responseLines[6] : null;
                        phoneForSms = (responseLines.length > 7) ? responseLines[7] : null;
                        return new RefreshCompetitorInfoResult(true, lastName, firstName, startTime, eventInfo, border, phoneForSms);
                    }
                    else if(responseLines.length == 1 && "DECLINE".equals(responseLines[0].trim())) {
                        this.publishProgress(getResources().getString(R.string.register_incorrect_competitor_password));
                    }
                    else {
                        this.publishProgress(getResources().getString(R.string.incorrect_server_response));
                    }
                } else {
                    Log.d(TAG, String.format("Get response %1$d %2$s", responseStatusCode, responseReasonPhrase));
                }

            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "UnsupportedEncodingException during registration!", ex);
            } catch (ClientProtocolException ex) {
                Log.e(TAG, "ClientProtocolException during registration!", ex);
            } catch (IOException ex) {
                Log.e(TAG, "IOException during registration!", ex);
            } finally {
                // Runs on every path, including the successful return, so the client's connections
                // are always released.
                httpClient.getConnectionManager().shutdown();
            }

            // Every path that did not return a successful result pauses three seconds here before
            // reporting failure.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
                Log.e(TAG, "InterruptedException registration!", ex);
            }

            return new RefreshCompetitorInfoResult(false, null, null, null, null, null, null);
        }

        @Override
        protected String prepareProgressMessage(String... values) {
            if(values.length > 0) {
                return values[0];
            } else {
                return "";
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The custom layout must hold refreshCompetitorButton, because updateButtonState at the
        // end of onCreate looks it up.
        setContentView(R.layout.settings);

        mPreferences = getPreferenceManager().getSharedPreferences();
        // Unregistered in onDestroy; until then every write to these preferences, including those
        // from onTaskComplete, lands in onSharedPreferenceChanged.
        mPreferences.registerOnSharedPreferenceChangeListener(this);

        mAsyncTaskManager = new AsyncTaskManager<RefreshCompetitorInfoTask, String, String,  RefreshCompetitorInfoResult>(this, this);

        // After a rotation the task started by the previous instance comes back here and is
        // reattached, so its result still reaches this activity.
        Object retained = getLastNonConfigurationInstance();
        if(retained instanceof RefreshCompetitorInfoTask) {
            mAsyncTaskManager.handleRetainedTask(this, (RefreshCompetitorInfoTask) retained);
        }

        EditTextPreference serverNamePreference = (EditTextPreference) getPreferenceScreen().findPreference("serverName");
        serverNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String url = (String) newValue;
                boolean isValid = true;
                try {
                    URL serverUrl = new URL(url);
                    String protocol = serverUrl.getProtocol();
                    // Accepts only http or https addresses with no spaces and no query string,
                    // ending with a slash, because the task appends its own path and query to
                    // this value. Returning false keeps the old value.
                    isValid = (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))
                            && !url.contains(" ")
                            && serverUrl.getQuery() == null
                            && url.endsWith("/");

                }catch (MalformedURLException ex) {
                    isValid = false;
                }

                if(!isValid) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
                    builder.setTitle(R.string.dialog_invalid_url_title);
                    builder.setMessage(R.string.dialog_invalid_url_message);

                    builder.setPositiveButton(android.R.string.ok, null);

                    builder.show();

                    return false;
                }

                return true;
            }
        });

        updateButtonState();
    }

    /**
     * Re-reads identity and server settings; the competitor counts as registered only when both id
     * and secret are non-empty after trimming, so a secret made of spaces leaves the button
     * disabled.
     */
    private void updateButtonState() {
        mCompetitorId = mPreferences.getString("competitorId", "");
        if(mCompetitorId != null) {
            mCompetitorId = mCompetitorId.trim();

        }

        mCompetitorSecret = mPreferences.getString("competitorSecret", "");
        if(mCompetitorSecret != null) {
            mCompetitorSecret = mCompetitorSecret.trim();
        }

        // No default here, so a task started before any server is set gets a null address.
        mServerUrl = mPreferences.getString("serverName", null);
        mIsRegistered = !"".equals(mCompetitorId) && !"".equals(mCompetitorSecret);

        View refreshButton = findViewById(R.id.refreshCompetitorButton);
        refreshButton.setEnabled(mIsRegistered);
    }

    /**
     * Sets the summary of every text preference that has a stored value to that value; rows with
     * nothing stored keep the summary from the XML.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final PreferenceManager pm = getPreferenceManager();
        for(Map.Entry<String, ?> pEntry : pm.getSharedPreferences().getAll().entrySet()) {
            final Preference pref = pm.findPreference(pEntry.getKey());
            if(pref == null || !(pref instanceof EditTextPreference)) {
                continue;
            }

            EditTextPreference etPref = (EditTextPreference) pref;
            pref.setSummary(etPref.getText());
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Preference pref = getPreferenceManager().findPreference(key);
        if(pref instanceof  EditTextPreference) {
            // The value may have been written by code, such as a refresh, so the field takes it too
            ((EditTextPreference) pref).setText(sharedPreferences.getString(key, null));
            pref.setSummary(((EditTextPreference) pref).getText());
        }
        // Only the first two keys change whether the competitor counts as registered; the server
        // address is re-read too, so a refresh goes to the address just entered.
        if(key.equals("competitorId") || key.equals("competitorSecret") || key.equals("serverName")) {
            updateButtonState();
        }
    }

    @Override
    protected void onDestroy() {
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * The returned task is what onCreate receives from getLastNonConfigurationInstance in the next
     * instance.
     */
    public Object onRetainNonConfigurationInstance() {
        return(mAsyncTaskManager.retainTask());
    }

    /**
     * Does nothing unless updateButtonState found both id and secret; a non-numeric id shows a
     * toast and starts no task.
     */
    public void onRefreshInfoClick(View view) {
        if(!mIsRegistered) {
            return;
        }

        try {
            int competitorId = Integer.parseInt(mCompetitorId);
            mAsyncTaskManager.setupTask(new RefreshCompetitorInfoTask(mServerUrl, competitorId, mCompetitorSecret, getResources()));
        } catch (NumberFormatException ex) {
            Toast.makeText(this, R.string.progress_operation_canceled, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTaskComplete(RefreshCompetitorInfoTask task) {
        Log.d(TAG, "onTaskComplete");
        if (task.isCancelled()) {
            Toast.makeText(this, R.string.progress_operation_canceled, Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            try {
                RefreshCompetitorInfoResult result = task.get();

                if (result.isOk()) {
                    final SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString("competitorLastName", result.getLastName());
                    editor.putString("competitorFirstName", result.getFirstName());
                    editor.putString("startTime", result.getStartTime());

                    // The event id is stored as text so it fits the eventId text preference, while
                    // the time zone offset is stored as an int.
                    String eventId = Integer.toString(result.getEventInfo().getId());
                    editor.putString("eventId", eventId);
                    editor.putString("eventName", result.getEventInfo().getName());
                    editor.putString("eventDate", result.getEventInfo().getEventDateString());
                    editor.putInt("eventTimeZone", result.getEventInfo().getTimeZoneOffset());

                    editor.putString("eventPhoneForSms", result.getPhoneForSms());

                    editor.putString("border", result.getBorder());
                    // apply updates the in-memory values at once and writes to disk later, so the
                    // listener callbacks for these keys fire right away.
                    editor.apply();

                    // The event id row is updated directly in addition to the listener path.
                    final EditTextPreference editPref = (EditTextPreference) super.findPreference("eventId");
                    editPref.setText(eventId);
                    editPref.setSummary(eventId);

                    // The other preferences written above reach their rows through
                    // onSharedPreferenceChanged; the list adapter is told its data changed.
                    BaseAdapter adapter = (BaseAdapter) getPreferenceScreen().getRootAdapter();
                    adapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(this, R.string.register_failed, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Cannot get result of RegisterDeviceTask!", ex);
            }
        }
    }
}
