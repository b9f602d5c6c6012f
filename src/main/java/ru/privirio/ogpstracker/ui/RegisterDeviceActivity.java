/*
 * Registers the device as a competitor for an event and stores the outcome in the default shared
 * preferences. The form collects last name, first name, password and start time, and the register
 * button stays enabled only while all three text fields hold non-blank text. A click saves the
 * names and start time, then hands a RegisterDeviceTask to the AsyncTaskManager. That task sends a
 * register request and, if it gets an OK, an update-competitor request, then returns a
 * RegisterDeviceResult. onTaskComplete uses that result to save event and competitor data or to
 * show a failure message, and the task is passed back to the manager after a configuration change.
 */
package ru.privirio.ogpstracker.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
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
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import ru.privirio.ogpstracker.R;
import ru.privirio.ogpstracker.service.UploadUtil;

/**
 * Receives the finished RegisterDeviceTask through onTaskComplete; the generic arguments tie the
 * manager and listener to the task's String parameters, String progress and RegisterDeviceResult.
 */
public class RegisterDeviceActivity extends Activity
		implements
		ITaskCompletionListener< RegisterDeviceActivity.RegisterDeviceTask,
								 String, String,
								 RegisterDeviceActivity.RegisterDeviceResult> {

	private static final String TAG = "RegisterDeviceActivity";

	/**
	 * Default shared preferences, which hold serverName as input and the competitor, event, border
	 * and trackId values as output.
	 */
	SharedPreferences mPreferences;

	/**
	 * Read from the launching intent's extras, so the intent must carry EXTRA_EVENT_INFO;
	 * getExtras() returns null when there are no extras.
	 */
	private EventInfo mEventInfo;
	/**
	 * Used as a raw prefix directly followed by "register/" or "update-competitor/", so the stored
	 * value is expected to end with a slash.
	 */
	private String mServerUrl;
	private AsyncTaskManager<RegisterDeviceTask, String, String, RegisterDeviceResult> mAsyncTaskManager;

	// Кнопка регистрации доступна только при заполненных фамилии, имени и пароле
	private final TextWatcher mRegisterTextWatcher = new TextWatcher() {
		// The same watcher is attached to all three fields, so every edit rechecks all of them;
		// trimming means a password of only spaces still keeps the button disabled.
		@Override
		public void afterTextChanged(Editable s) {
			EditText lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
			EditText firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
			EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
			boolean isEmpty = "".equals(lastNameEditText.getText().toString().trim())
					|| "".equals(firstNameEditText.getText().toString().trim())
					|| "".equals(passwordEditText.getText().toString().trim());
			findViewById(R.id.registerButton).setEnabled(!isEmpty);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		mEventInfo = (EventInfo)getIntent().getExtras().getSerializable("ru.privirio.ogpstracker.EXTRA_EVENT_INFO");
		mServerUrl = mPreferences.getString("serverName", null);

		mAsyncTaskManager = new AsyncTaskManager<RegisterDeviceTask, String, String, RegisterDeviceResult>(this, this);

		// Holds the object returned by onRetainNonConfigurationInstance before a restart; on a
		// fresh start it is null, the instanceof test fails and nothing is reattached.
		if (getLastNonConfigurationInstance() instanceof RegisterDeviceTask) {
			mAsyncTaskManager.handleRetainedTask(this, (RegisterDeviceTask) getLastNonConfigurationInstance());
		}

		// Runs after the manager exists, so a reattached task is already connected when the views
		// are filled.
		loadViews();
	}

	public Object onRetainNonConfigurationInstance() {
		// Whatever the manager hands back here is what onCreate receives from
		// getLastNonConfigurationInstance after the configuration change.
		return(mAsyncTaskManager.retainTask());
	}

	private void loadViews() {

		TextView eventNameTextView = (TextView) findViewById(R.id.eventNameTextView);
		eventNameTextView.setText(mEventInfo.getName());

		// The watchers are added only after each setText call below, so restoring saved names does
		// not trigger them; the password always starts empty, so the button stays off until the
		// user types.
		findViewById(R.id.registerButton).setEnabled(false);

		EditText lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
		lastNameEditText.setText(mPreferences.getString("competitorLastName", ""));
		lastNameEditText.addTextChangedListener(mRegisterTextWatcher);

		EditText firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
		firstNameEditText.setText(mPreferences.getString("competitorFirstName", ""));
		firstNameEditText.addTextChangedListener(mRegisterTextWatcher);

		((EditText) findViewById(R.id.passwordEditText)).addTextChangedListener(mRegisterTextWatcher);

		// The 10:00 default is applied only when the picker is not already in 24-hour mode, so a
		// picker already in that mode keeps its current time.
		TimePicker startTimePicker = (TimePicker) findViewById(R.id.startTimePicker);
		if (!startTimePicker.is24HourView()) {
			startTimePicker.setIs24HourView(true);
			startTimePicker.setCurrentHour(10);
			startTimePicker.setCurrentMinute(0);
		}
	}

	public void onRegisterButtonClick(View view) {

		// Taken untrimmed and sent as typed, although the watcher checks the trimmed text.
		String secret = ((EditText)findViewById(R.id.passwordEditText)).getText().toString();

		String lastName = ((EditText)findViewById(R.id.lastNameEditText)).getText().toString();
		String firstName = ((EditText)findViewById(R.id.firstNameEditText)).getText().toString();
		TimePicker startTimePicker = (TimePicker) findViewById(R.id.startTimePicker);
		int startTimeHour = startTimePicker.getCurrentHour();
		int startTimeMinute = startTimePicker.getCurrentMinute();
		// Hours and minutes are zero-padded with seconds fixed at zero, e.g. 9 and 5 give
		// "09:05:00".
		String startTime = String.format("%02d:%02d:00", startTimeHour, startTimeMinute);
		String versionName = UploadUtil.getVersionName(this);


		// Сохраняем имя, фамилию и время старта в настройках сразу в любом случае
		SharedPreferences.Editor editor = mPreferences.edit();
		// Written and committed before the request starts, so these values persist even when
		// registration later fails or is cancelled.
		editor.putString("competitorFirstName", firstName);
		editor.putString("competitorLastName", lastName);
		editor.putString("startTime", startTime);
		editor.commit();

		// The task gets copies of every input plus Resources for its progress texts, so it never
		// reads the views while it runs.
		mAsyncTaskManager.setupTask(
				new RegisterDeviceTask(mServerUrl,
						mEventInfo.getId(),
						secret,
						firstName,
						lastName,
						startTime,
						versionName,
						getResources()));
	}

	@Override
	public void onTaskComplete(RegisterDeviceTask task) {

		Log.d(TAG, "onTaskComplete");

		// Cancelled tasks only show a toast and close the screen; nothing is written to the
		// preferences.
		if (task.isCancelled()) {
			Toast.makeText(this, R.string.progress_operation_canceled, Toast.LENGTH_LONG).show();
			finish();
		} else {
			try {
				// An exception from get() is only logged below, and the activity then stays open
				// with no message.
				RegisterDeviceResult result = task.get();

				if (result.isOk()) {

					((EditText)findViewById(R.id.passwordEditText)).setText("");

					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putString("eventId", Integer.toString(mEventInfo.getId()));
					editor.putString("eventName", mEventInfo.getName());
					editor.putString("eventDate", mEventInfo.getEventDateString());
					editor.putInt("eventTimeZone", mEventInfo.getTimeZoneOffset());
					editor.putString("competitorId", Integer.toString(result.getCompetitorId()));
					editor.putString("competitorSecret", result.getCompetitorSecret());
					// Border and SMS phone are stored only as a pair; if either is missing, both
					// are set to null, which removes those keys from the preferences.
					if (result.getBorderString() != null && result.getPhoneForSmsString() != null) {
						editor.putString("border", result.getBorderString());
						editor.putString("eventPhoneForSms", result.getPhoneForSmsString());
					} else {
						editor.putString("border", null);
						editor.putString("eventPhoneForSms", null);
					}
					// A successful registration always resets trackId to an empty string.
					editor.putString("trackId", "");
					editor.commit();

					finish();

				} else {
					// Any result that is not OK, such as a declined password or a bad response,
					// ends the screen after this toast.
					Toast.makeText(this, R.string.register_failed, Toast.LENGTH_LONG).show();
					finish();
				}

			} catch (Exception e) {
				Log.e(TAG, "Cannot get result of RegisterDeviceTask!", e);
			}
		}
	}

	/**
	 * Immutable value passed from the background thread to onTaskComplete; only isOk decides what
	 * the activity does.
	 */
	static class RegisterDeviceResult {
		private final boolean mIsOk;
		private final int mCompetitorId;
		private final String mCompetitorSecret;
		private final String mBorderString;
		private final String mPhoneForSmsString;

		RegisterDeviceResult(boolean isOk, int competitorId, String competitorSecret, String borderString, String phoneForSmsString) {
			mIsOk = isOk;
			mCompetitorId = competitorId;
			mCompetitorSecret = competitorSecret;
			mBorderString = borderString;
			mPhoneForSmsString = phoneForSmsString;
		}

		boolean isOk() {
			return mIsOk;
		}

		public int getCompetitorId() {
			return mCompetitorId;
		}

		String getCompetitorSecret() {
			return mCompetitorSecret;
		}

		String getBorderString() {
			return mBorderString;
		}

		String getPhoneForSmsString() {
			return mPhoneForSmsString;
		}
	}

	/**
	 * Static nested class that gets all its inputs through the constructor, so it holds no
	 * reference to the activity while running.
	 */
	static class RegisterDeviceTask extends TraceableAsyncTask<String, String, RegisterDeviceResult> {
		private static final String TAG = "RegisterDeviceTask";

		private final String mServerUrl;
		private final int mEventId;
		private final String mPassword;
		private final String mFirstName;
		private final String mLastName;
		private final String mStartTime;
		private final String mVersionName;

		RegisterDeviceTask(String serverUrl, int eventId, String password, String firstName, String lastName, String startTime, String versionName, Resources resources) {
			// This message is the task's initial progress text, which a tracker receives as soon
			// as it is attached.
			super(resources, resources.getString(R.string.register_process_message));
			mServerUrl = serverUrl;
			mEventId = eventId;
			mPassword = password;
			mFirstName = firstName;
			mLastName = lastName;
			mStartTime = startTime;
			mVersionName = versionName;
		}

		@Override
		protected RegisterDeviceResult doInBackground(String... params) {
			// The varargs params are never read; all inputs come from the fields.
			int responseStatusCode;
			String responseStatusReasonPhrase;
			String responseString;
			String[] responseStringArray;
			String[] responseString2Array;

			// These defaults go into the failure result when the response cannot be parsed: an
			// empty secret and id -1.
			String secret = "";
			int competitorId = -1;

			//Устанавливаем таймаут соединения и таймаут на получение данных в 30 сек. и 1,5 мин.
			HttpParams httpParameters = new BasicHttpParams();
			// A 30 s connect timeout and a 90 s read timeout, both in milliseconds.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 90000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			//Создаём новый экземпляр backend
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			try {
				List<NameValuePair> qparams = new ArrayList<NameValuePair>();
				qparams.add(new BasicNameValuePair("secret", mPassword));
				// Sent as manufacturer and model joined by a dot.
				qparams.add(new BasicNameValuePair("model", Build.MANUFACTURER + "." + Build.MODEL));
				qparams.add(new BasicNameValuePair("version", mVersionName));

				// With server prefix "S/" and event 12 this becomes
				// "S/register/12?secret=…&model=…&version=…", with each value URL-encoded as
				// UTF-8.
				String url = String.format("%1$sregister/%2$d?%3$s", mServerUrl, mEventId, URLEncodedUtils.format(qparams, "UTF-8"));
				HttpGet httpget = new HttpGet(url);
				// Параметры запроса содержат пароль, поэтому в лог пишем адрес без них
				Log.d(TAG, "Connecting to " + String.format("%1$sregister/%2$d", mServerUrl, mEventId));
				HttpResponse response = httpclient.execute(httpget);

				HttpEntity entity = response.getEntity();

				// Read the content stream
				if (entity != null) {
					responseString = EntityUtils.toString(entity, "UTF-8");
				} else {
					responseString = "";
				}

				// The status is read after the body has been consumed, so the body is fully read
				// on every path.
				responseStatusCode = response.getStatusLine().getStatusCode();
				responseStatusReasonPhrase = response.getStatusLine().getReasonPhrase();

				publishProgress(String.format(
						getResources().getString(R.string.response_status_code),
						responseStatusCode, responseStatusReasonPhrase));

				if (responseStatusCode == HttpStatus.SC_OK) {
					// Parsing response string by lines
					responseStringArray = responseString.split("\\n");
					if (responseStringArray.length < 1) {
						//Нам вернули что-то не то
						publishProgress(
								getResources().getString(R.string.incorrect_server_response));
					} else if ("DECLINE".equals(responseStringArray[0].trim())) {
						//Возвращены не данные участника, а сообщение об ошибке
						publishProgress(
								getResources().getString(R.string.register_incorrect_competitor_password));
					} else if (responseStringArray.length > 2 && "OK".equals(responseStringArray[0].trim())) {

						// Первая строка - код возврата метода
						// Вторая строка - идентификатор участника
						// Третья строка - код доступа участника (для доступа к данным участника и его треку)
						// Четвёртая строка (в формате JSON) - данные границы (не обязательная)
						// Пятая строка - номер телефона для SMS-трекинга
						try {

							// A non-numeric id throws NumberFormatException, which is caught below
							// and leads to the failure result.
							competitorId = Integer.parseInt(responseStringArray[1].trim());
							secret = responseStringArray[2].trim();
							// Lines four and five are optional; a response with exactly three
							// lines yields null for both.
							String borderString = responseStringArray.length > 3 ? responseStringArray[3].trim() : null;
							String phoneForSmsString = responseStringArray.length > 4 ? responseStringArray[4].trim() : null;

							// Передаём имя, фамилию и время старта на сервер
							publishProgress(getResources().getString(R.string.register_competitor_info_update_process));

							List<NameValuePair> qparams2 = new ArrayList<NameValuePair>();
							// Names are sent only when non-blank; start is always sent, because
							// the activity always builds it with String.format.
							if (mFirstName != null && mFirstName.trim().length() > 0) {
								qparams2.add(new BasicNameValuePair("firstname", mFirstName));
							}
							if (mLastName != null && mLastName.trim().length() > 0) {
								qparams2.add(new BasicNameValuePair("lastname", mLastName));
							}
							if (mStartTime != null) {
								qparams2.add(new BasicNameValuePair("start", mStartTime));
							}
							// The second request authenticates with the secret the server
							// returned, not the password the user typed.
							qparams2.add(new BasicNameValuePair("secret", secret));

							String url2 = String.format("%1$supdate-competitor/%2$d?%3$s",
									mServerUrl, competitorId, URLEncodedUtils.format(qparams2, "UTF-8"));
							HttpGet httpget2 = new HttpGet(url2);
							// The same client is reused; the first entity was fully consumed by
							// EntityUtils.toString, which frees its connection for this request.
							HttpResponse response2 = httpclient.execute(httpget2);

							HttpEntity entity2 = response2.getEntity();

							// Read the content stream
							if (entity2 != null) {
								responseString = EntityUtils.toString(entity2, "UTF-8");
							} else {
								responseString = "";
							}

							responseStatusCode = response2.getStatusLine().getStatusCode();
							responseStatusReasonPhrase = response2.getStatusLine().getReasonPhrase();

							publishProgress(String.format(
									getResources().getString(R.string.response_status_code),
									responseStatusCode, responseStatusReasonPhrase));

							// A non-200 status here produces no message and falls through to the
							// failure result.
							if (responseStatusCode == HttpStatus.SC_OK) {
								// Parsing response string by lines
								responseString2Array = responseString.split("\\n");
								if (responseString2Array.length > 0) {
									// The only path that returns success: both requests answered
									// 200 with "OK" on their first line.
									if ("OK".equals(responseString2Array[0].trim())) {

										publishProgress(
												getResources().getString(R.string.register_complete));

										return(new RegisterDeviceResult(true, competitorId, secret, borderString, phoneForSmsString));

									} else if ("DECLINE".equals(responseString2Array[0].trim())) {
										publishProgress(
												getResources().getString(R.string.register_incorrect_competitor_password));
									}

								} else {
									//Нам вернули что-то не то
									publishProgress(
											getResources().getString(R.string.incorrect_server_response));
								}

							}

						} catch (NumberFormatException e) {
							Log.d(TAG, "NumberFormatException during parsing registration response!", e);
						}


					} else {
						//Нам вернули что-то не то
						publishProgress(
								getResources().getString(R.string.incorrect_server_response));
					}

				} else {
					// There was a HTTP problem with the response
					Log.d(TAG, String.format("Get response %1$d %2$s", responseStatusCode, responseStatusReasonPhrase));
				}

			} catch (UnsupportedEncodingException uee) {
				// These exceptions are only logged. Both UnsupportedEncodingException and
				// ClientProtocolException are subclasses of IOException, so they must be caught
				// before it to reach their own branches.
				Log.e(TAG, "UnsupportedEncodingException during registration!", uee);
			} catch (ClientProtocolException cpe) {
				Log.e(TAG, "ClientProtocolException during registration!", cpe);
			} catch (IOException ioe) {
				Log.e(TAG, "IOException during registration!", ioe);
			} finally {
				// Runs on every path, including the success return inside the try, and releases
				// the connections from both requests.
				httpclient.getConnectionManager().shutdown();
			}

			try {
				// Reached only on failure; it delays completion by three seconds while the last
				// published progress message is shown.
				Thread.sleep(3000);
			} catch (InterruptedException ie) {
				// Почему-то не удалось просто подождать 3 сек.
				Log.e(TAG, "InterruptedException registration!", ie);
			}

			// May still carry a parsed id and secret, but border and phone are always null here,
			// and the activity ignores all fields when isOk is false.
			return(new RegisterDeviceResult(false, competitorId, secret, null, null));
		}

		@Override
		protected String prepareProgressMessage(String... values) {
			// Only the first published value is used; an empty call yields an empty message.
			if (values.length > 0)
				return values[0];
			else
				return "";
		}
	}
}
