/*
 * Shows the open events fetched from a configured server and lets the user pick one. onCreate
 * reads the "serverName" preference. It then either starts an EventsListTask through an
 * AsyncTaskManager or reattaches the task that the previous instance retained across a
 * configuration change. Without a URL it shows a message and finishes. onTaskComplete turns each
 * returned line into an EventInfo for the adapter. Picking an item opens RegisterDeviceActivity
 * with that event and closes this screen.
 */
package ru.privirio.ogpstracker.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import org.apache.http.util.EntityUtils;

import ru.privirio.ogpstracker.R;
import ru.privirio.ogpstracker.service.UploadUtil;

public class EventsListActivity extends ListActivity 
implements ITaskCompletionListener<EventsListActivity.EventsListTask, String, String, EventsListActivity.EventsListResult> 
{

	private final static String TAG = "EventsListActivity";
	
	private ArrayAdapter<EventInfo> mAdapter;
	private AsyncTaskManager<EventsListTask, String, String, EventsListResult> mAsyncTaskManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.eventslist);
        
        // super.getView fills text1 with the item's toString, and both lines are then overwritten,
        // e.g. "City Marathon" and "[ 17 ] 2012-05-20 10:00:00 +0400".
        mAdapter = new ArrayAdapter<EventInfo>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View v = super.getView(position, convertView, parent);
        		TextView text1 = (TextView) v.findViewById(android.R.id.text1);
        		TextView text2 = (TextView) v.findViewById(android.R.id.text2);

        		EventInfo ei = getItem(position);    
        		
        		if (ei != null) {
	        		text1.setText(ei.getName());
	        		text2.setText(String.format("[ %d ] %s", ei.getId(), ei.getEventDateString()));
        		}
        		return v;
        	}
		}; 
        
        setListAdapter(mAdapter);
        
		Log.d(TAG, "ELA.onCreate() " + (getLastNonConfigurationInstance() instanceof EventsListActivity.EventsListTask) + " " + this.hashCode());
        
		mAsyncTaskManager = new AsyncTaskManager<EventsListTask, String, String, EventsListResult>(this, this);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String serverUrl = prefs.getString("serverName", null);
		if (serverUrl != null) {
			// A task is here only if the previous instance returned one from
			// onRetainNonConfigurationInstance. Reattaching it avoids sending a second request.
			if (getLastNonConfigurationInstance() instanceof EventsListActivity.EventsListTask) {
				Log.d(TAG, "ELA.onCreate() restore " + this.hashCode());
				mAsyncTaskManager.handleRetainedTask(this, (EventsListTask) getLastNonConfigurationInstance());
			} else {
				Log.d(TAG, "ELA.onCreate() start " + this.hashCode() + " serverURL=" + serverUrl);
				mAsyncTaskManager.setupTask(new EventsListTask(serverUrl, UploadUtil.getVersionName(this), getResources()));
			}
		} else {
			Toast.makeText(this, R.string.events_list_server_url_nit_set, Toast.LENGTH_LONG).show();
			finish();
		}
			
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.d(TAG, "ELA.onRetainNonConfigurationInstance() " + this.hashCode());
		// Passes the running task, or null if none is running, to the next instance. The manager
		// first dismisses its dialog and detaches the task.
		return mAsyncTaskManager.retainTask();
	}

	static class EventsListTask extends TraceableAsyncTask<String, String, EventsListResult> {
		private final static String TAG = "EventsListTask";
		
		private final String mServerUrl;
		private final String mVersionName;

		EventsListTask(String serverUrl, String versionName, Resources res) {
			super(res, res.getString(R.string.events_list_loading_events_list));
			this.mServerUrl = serverUrl;
			this.mVersionName = versionName;
		}

		@Override
		protected String prepareProgressMessage(String... progress) {
			// The first published string becomes the dialog message, so each publishProgress call
			// below replaces the shown text.
			return (progress.length > 0) ? progress[0] : "";
		}

		@Override
		protected EventsListResult doInBackground(String... params) {
			
			BasicHttpParams httpParams = new BasicHttpParams();
			// The connect timeout is 30 s and the read timeout is 90 s.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 90000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			List<String> events = new ArrayList<String>();

			try {
		        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		        qparams.add(new BasicNameValuePair("version", mVersionName));
		        
				String paramString = URLEncodedUtils.format(qparams, "UTF-8");
		        // The request is the server URL with one encoded query parameter, version set to
		        // the app's version name.
		        String url = String.format("%1$s?%2$s", mServerUrl, paramString);
                HttpGet httpGet = new HttpGet(url);
				
				Log.d(TAG, "Connecting to " + url);

				HttpResponse response = httpclient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				String text = "";
				if (entity != null) {
					text = EntityUtils.toString(entity, "UTF-8");
				}
				
				int statusCode = response.getStatusLine().getStatusCode();
				String status = response.getStatusLine().getReasonPhrase();
				
				// The status line is published before the body is judged, so the user sees the
				// HTTP result even when the request fails.
				publishProgress(String.format(getResources().getString(R.string.response_status_code), statusCode, status));
				
				if (statusCode == HttpStatus.SC_OK) {
					// An OK body must start with a line "EVENTS" followed by one event per
					// non-empty line. A lone "NO-EVENTS" line, or anything else, only updates the
					// message and falls through to the failure result below, which closes the
					// screen.
					String[] lines = text.split("\\n");
					if (lines.length < 1) {
						publishProgress(getResources().getString(R.string.incorrect_server_response));
					} else if ("EVENTS".equals(lines[0].trim())) {
						for (int i = 1; i < lines.length; i++) {
							String event = lines[i].trim();
							if (event.length() > 0) {
								events.add(event);
							}
						}
						return new EventsListResult(true, events);
					} else if (lines.length == 1 && "NO-EVENTS".equals(lines[0].trim())) {
						publishProgress(getResources().getString(R.string.events_list_no_open_events));
					} else {
						publishProgress(getResources().getString(R.string.incorrect_server_response));
					}
				} else {
					Log.d(TAG, String.format("Get response %1$d %2$s", statusCode, status));
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "UnsupportedEncodingException during registration!", e);
			} catch (ClientProtocolException e) {
				Log.e(TAG, "ClientProtocolException during registration!", e);
			} catch (IOException e) {
				Log.e(TAG, "IOException during registration!", e);
			} finally {
				// The connection manager is shut down on every path, including exceptions.
				httpclient.getConnectionManager().shutdown();
			}

			// Pause before reporting the failure
			try {
				// The pause keeps the last progress message readable for three seconds before the
				// failure result finishes the activity.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e(TAG, "InterruptedException registration!", e);
			}
			
			return new EventsListResult(false, events);
		}
	}
	
	/**
	 * Pairs a success flag with the raw event lines. On failure the list is empty, because lines
	 * are only added on the success path.
	 */
	static class EventsListResult {
		private final boolean mIsOk;
		private final List<String> mEvents;
		
		EventsListResult(boolean isOk, List<String> events) {
			mIsOk = isOk;
			mEvents = events;
		}

		boolean isOk() {
			return mIsOk;
		}

		List<String> getEvents() {
			return mEvents;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		EventInfo ei = mAdapter.getItem(position);
		
		if (ei != null) {
			Intent regDevIntent = new Intent(this, RegisterDeviceActivity.class);

			// The receiving activity reads the EventInfo back by this key, as a Serializable.
			regDevIntent.putExtra("ru.privirio.ogpstracker.EXTRA_EVENT_INFO", ei);
			startActivity(regDevIntent);
			// Finishing takes this list off the back stack.
			finish();
		}
	}

	@Override
	public void onTaskComplete(EventsListTask task) {
		Log.d(TAG, "ELA.onTaskComplete() " + this.hashCode());
		// The manager calls this both on normal completion and after the dialog is cancelled, so
		// cancellation is checked first.
		if (task.isCancelled()) {
			Toast.makeText(this, R.string.progress_operation_canceled, Toast.LENGTH_LONG).show();
			finish();
		} else {
			try {
				// Any exception from get() is only logged and leaves the list empty.
				EventsListResult result = task.get();
				if (result.isOk()) {
					for (String s : result.getEvents()) {
						// Lines that fromString rejects are skipped, leaving only its log entry.
						EventInfo ei = EventInfo.fromString(s);
						if (ei != null) {
							mAdapter.add(ei);
						}
					}
				} else {
					Toast.makeText(this, R.string.events_list_cannot_load_list_of_events, Toast.LENGTH_LONG).show();
					finish();
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot get result of EventsListTask!", e);
			}		
		}
	}
	
}
