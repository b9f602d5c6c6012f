/*
 * Static helpers that build the track and punch upload addresses from preferences, post batches of
 * location points to the server and check network state. A single lazily created HttpClient is
 * shared by all uploads. uploadPoints turns the point list into one form field, and on HTTP 200
 * passes the response body to the caller's IResponseProcessor, whose answer becomes the result.
 */
package ru.privirio.ogpstracker.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class UploadUtil {
    private static final String TAG = "OGPS.UploadUtil";

    /**
     * Created on the first upload and reused afterwards, with a 10 second connect timeout and a 60
     * second read timeout.
     */
    private static HttpClient mHttpClient;

    private static HttpClient getHttpClient() {
        if (mHttpClient == null) {
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
            HttpConnectionParams.setSoTimeout(params, 60 * 1000);
            mHttpClient = new DefaultHttpClient(params);
        }
        return mHttpClient;
    }

    /**
     * Decides whether an upload counts as successful from the body of an HTTP 200 response.
     */
    public interface IResponseProcessor {
        public boolean processResponse(String response);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both give false.
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        return (ni != null && ni.isConnected());
    }

    public static String getCurrentUploadUrl(SharedPreferences preferences) {
        String serverName = preferences.getString("serverName", null);
        String competitorIdString = preferences.getString("competitorId", null);
        // competitorId must be a decimal integer string; other text makes Integer.valueOf throw
        // NumberFormatException.
        Integer competitorId = (competitorIdString == null) ? null : Integer.valueOf(competitorIdString);
        String secret = preferences.getString("competitorSecret", null);

        return (serverName != null && competitorId != null && secret != null)
                ? buildUploadUrl(serverName, competitorId, secret) : null;
    }

    public static String getUploadUrl(SharedPreferences preferences, Integer competitorId, String secret) {
        String serverName = preferences.getString("serverName", null);
        return (serverName != null)
                ? buildUploadUrl(serverName, competitorId, secret) : null;
    }

    private static String buildUploadUrl(String serverName, Integer competitorId, String secret) {
        // The server name is joined as is, so it must end with '/': "S/", 42 and "abc" give
        // "S/update-track/42?secret=abc".
        return String.format("%1$supdate-track/%2$s?secret=%3$s", serverName, competitorId, secret);
    }

    public static String getPunchesUploadUrl(SharedPreferences preferences) {
        String serverName = preferences.getString("serverName", null);
        String competitorIdString = preferences.getString("competitorId", null);
        Integer competitorId = (competitorIdString == null) ? null : Integer.valueOf(competitorIdString);
        String secret = preferences.getString("competitorSecret", null);

        // Same rules as getCurrentUploadUrl; only the path differs.
        return (serverName != null && competitorId != null && secret != null) ?
                String.format("%1$sleg-results/competitor/%2$s?secret=%3$s",
                        serverName, competitorId, secret) : null;
    }

    /**
     * Returns false if the URL is null, the status is not 200, or anything throws; otherwise it
     * returns the processor's result.
     */
    public static boolean uploadPoints(List<LocationData> locations, String uploadUrl, IResponseProcessor responseProcessor) {
        try {
            if (uploadUrl == null) {
                Log.e(TAG, "Upload url is not set");
                return false;
            }
            HttpPost post = new HttpPost(uploadUrl);
            long start = System.currentTimeMillis();
            List<NameValuePair> pointsNV = new ArrayList<>(1);
            StringBuilder sb = new StringBuilder();
            for (LocationData point : locations) {
                // Each point takes one line with a trailing newline; an empty list still posts an
                // empty "points" field.
                sb.append(point.toUploadString()).append("\n");
            }
            pointsNV.add(new BasicNameValuePair("points", sb.toString()));
            post.setEntity(new UrlEncodedFormEntity(pointsNV, "UTF-8"));
            post.setHeader("Connection", "keep-alive");
            HttpResponse resp = getHttpClient().execute(post);
            HttpEntity respEnt = resp.getEntity();
            // The body is read in full before the status check, so the entity is consumed for
            // every response on the shared client.
            String respStr = (respEnt != null) ? EntityUtils.toString(respEnt, "UTF-8") : "";
            int statusCode = resp.getStatusLine().getStatusCode();
            long time = System.currentTimeMillis() - start;
            Log.i(TAG, locations.size() + " point(s) were uploaded in " + time + " ms, status code = " + statusCode);
            if (statusCode == HttpStatus.SC_OK) {
                return responseProcessor.processResponse(respStr);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException in uploadPoints", e);
        } catch (ClientProtocolException e) {
            Log.e(TAG, "UnsupportedEncodingException in uploadPoints", e);
        } catch (IOException e) {
            Log.e(TAG, "UnsupportedEncodingException in uploadPoints", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception in uploadPoints", e);
        }
        return false;
    }

    /**
     * Returns an empty string when the package cannot be found.
     */
    public static String getVersionName(ContextWrapper mainActivity) {
        String versionName;
        try {
            versionName = mainActivity.getPackageManager().getPackageInfo(
                    mainActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
            Log.w(TAG, "Cannot detect version name!");
        }
        return versionName;
    }
}
