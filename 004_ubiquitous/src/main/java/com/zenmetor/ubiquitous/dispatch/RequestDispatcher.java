/*
 * Implements Handler by passing each dispatch call unchanged to a wrapped Transport, which builds
 * the Authenticator; all instances share one static string array, read during construction.
 */
package com.zenmetor.ubiquitous.dispatch;

import com.zenmetor.ubiquitous.model.AuthContext;
import com.zenmetor.ubiquitous.model.AuthSettings;
import com.zenmetor.ubiquitous.model.Directory;
import com.zenmetor.ubiquitous.auth.Authenticator;
import com.zenmetor.ubiquitous.auth.Handler;
import com.zenmetor.ubiquitous.radius.AuthOutcome;
import com.zenmetor.ubiquitous.radius.Transport;

public class RequestDispatcher implements Handler {
	private final Transport delegate;
	private static String[] cache;
	
	static {
		// Runs once when the class loads, so the shared array stays non-null until setCache is
		// passed null.
		if (getCache() == null) {
			setCache(new String[1]);
		}
	}
	
	public RequestDispatcher(Transport delegate) {
		String[] current = getCache();
		this.delegate = delegate;
		
		// Increments the AuthOutcome count only if the shared array was null when this constructor
		// ran, for example after setCache(null).
		if (current == null) {
			int count = AuthOutcome.getCount();
			count++;
			AuthOutcome.setCount(count);
		}
	}

	@Override
	public Authenticator dispatch(final Directory directory, final AuthSettings settings) {
		return delegate.createAuthenticator(directory, settings);
	}
	
	@Override
	public Authenticator dispatch(final Directory directory, final AuthContext context) {
		return this.delegate.createAuthenticator(directory, context);
	}

	public static void setCache(String[] cache) {
		RequestDispatcher.cache = cache;
	}

	public static String[] getCache() {
		return cache;
	}
}
