/*
 * Holds the server addresses and one lazily built OkHttp client that all activities share. Whether
 * that client exists is what the app treats as online mode. The client's cookies are kept in
 * shared preferences, so they last across app restarts.
 */
package ch.selretia.apps.scan;

import android.app.Application;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

public class MyApp extends Application {

	// The system property ticket.server points the app at another server, such as the stand-in.
	private final String server = System.getProperty("ticket.server", "https://tickets.example");

	public final String URL_LOGIN = server + "/users/authenticated";
	public final String URL_SCAN  = server + "/tickets/used";

	public OkHttpClient getHttpClient() {
		if (client == null) {
			client = createHttpClient();
		}
		return client;
	}

	private OkHttpClient client;

	private OkHttpClient createHttpClient() {
		// This stores cookies between app sessions
		final CookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getApplicationContext()));
		return new OkHttpClient.Builder().cookieJar(cookieJar).build();
	}

	private boolean isClientSet() {
		return client != null;
	}

	/**
	 * Reports only whether a client exists, not the network state; deleteClient makes it false
	 * until the next getHttpClient call.
	 */
	public boolean isOnline() {
		return isClientSet();
	}

	public void deleteClient() {
		client = null;
	}

}
