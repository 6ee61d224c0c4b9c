/*
 * Answers a LoginModule's callbacks with a fixed user id and password; CachetLoginModule's login
 * hands it one name callback and one password callback.
 */
package com.elronor.cachet.security.jaas;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a JAAS login module's name and password callbacks with a given user id and password.
 */
public class UserIdPasswordCallbackHandler implements CallbackHandler {

	private final String userId;
	private final String password;

	/**
	 * A null password is passed on as a null char array.
	 */
	public UserIdPasswordCallbackHandler(String userId, String password) {
		this.userId = userId;
		this.password = password;
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			// Callbacks are answered in array order; any other callback type aborts with
			// UnsupportedCallbackException, leaving the callbacks after it unanswered.
			if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(userId);
			} else if (callback instanceof PasswordCallback) {
				((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
			} else {
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
