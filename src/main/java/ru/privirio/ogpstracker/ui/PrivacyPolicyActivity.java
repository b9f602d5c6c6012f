/*
 * Shows a privacy policy read from an HTML asset in a WebView and stores the user's choice as
 * privacyPolicyAccepted in the default shared preferences. Accepting stores true and closes the
 * screen; rejecting stores false and starts OGPSTrackerActivity with CLEAR_TOP and an Exit extra
 * set to true.
 */
package ru.privirio.ogpstracker.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.privirio.ogpstracker.R;

public class PrivacyPolicyActivity extends Activity {

    private final static String TAG = "PrivacyPolicyActivity";
    WebView policyView;
    String policyFileName = "PrivacyPolicy.html";
    String policyHtmlText = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The text is loaded before the layout, and the stored string is what the WebView
        // displays.
        policyHtmlText = loadFromAssets();

        setContentView(R.layout.privacy_policy);

        loadFromAssets();

        policyView = (WebView) findViewById(R.id.policyView);
        policyView.loadDataWithBaseURL(null, policyHtmlText, "text/html", "utf-8", null);

    }

    /**
     * readLine drops the line breaks, so the lines are joined with no separator; a failed read
     * returns a short HTML error message instead, so the view still shows something.
     */
    private String loadFromAssets() {
        try {
            StringBuilder buf = new StringBuilder();
            InputStream policyStream = getAssets().open(policyFileName);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(policyStream, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();

            return buf.toString();

        }
        catch (IOException ex) {
            Log.e(TAG, "Cannot load privacy policy text");
            return "<b>ERROR! Cannot load privacy policy text</b>";
        }
    }

    public void onPrivacyPolicyRejected(View v) {
        savePolicyChoice(false);
        Intent intent = new Intent(this, OGPSTrackerActivity.class);
        // CLEAR_TOP brings an existing OGPSTrackerActivity to the front and closes the activities
        // above it, this one included.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Exit", true);
        startActivity(intent);
    }

    public void onPrivacyPolicyAccepted(View v) {
        savePolicyChoice(true);
        finish();
    }

    private void savePolicyChoice(boolean accepted) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("privacyPolicyAccepted",accepted);
        // commit writes synchronously, so the choice is on disk before the screen finishes or the
        // next activity starts.
        ed.commit();
    }
}
