package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Stand-in for the PersistentCookieJar library's persistor: each cookie is saved in shared
 * preferences as its Set-Cookie text, under its domain, path and name.
 */
public class SharedPrefsCookiePersistor {
	private final SharedPreferences prefs;

	public SharedPrefsCookiePersistor(Context context) {
		prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
	}

	public List<Cookie> loadAll() {
		List<Cookie> cookies = new ArrayList<Cookie>();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			String domain = entry.getKey().substring(0, entry.getKey().indexOf('|'));
			Cookie cookie = Cookie.parse(HttpUrl.parse("http://" + domain + "/"), (String) entry.getValue());
			if (cookie != null) {
				cookies.add(cookie);
			}
		}
		return cookies;
	}

	public void saveAll(Collection<Cookie> cookies) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Cookie cookie : cookies) {
			// Stores the Set-Cookie text, whereas the library stores an encoded serialized cookie.
			editor.putString(key(cookie), cookie.toString());
		}
		editor.apply();
	}

	public void removeAll(Collection<Cookie> cookies) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Cookie cookie : cookies) {
			editor.remove(key(cookie));
		}
		editor.apply();
	}

	private static String key(Cookie cookie) {
		return cookie.domain() + "|" + cookie.path() + "|" + cookie.name();
	}
}
