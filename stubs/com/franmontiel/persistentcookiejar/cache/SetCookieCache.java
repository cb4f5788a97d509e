package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

/**
 * Stand-in for the PersistentCookieJar library's cache: one cookie per name, domain and path.
 */
public class SetCookieCache implements Iterable<Cookie> {
	private final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();

	/**
	 * A new cookie replaces the one with the same name, domain and path.
	 */
	public void addAll(Collection<Cookie> newCookies) {
		for (Cookie cookie : newCookies) {
			cookies.put(cookie.domain() + "|" + cookie.path() + "|" + cookie.name(), cookie);
		}
	}

	@Override
	public Iterator<Cookie> iterator() {
		return cookies.values().iterator();
	}
}
