/*
 * Checks a user id and password as a JAAS LoginModule: login asks the callback handler given at
 * initialize for both, looks the user up with Finder and compares the encoded password with the
 * stored hash. commit only reports whether login succeeded; abort and logout reset that flag.
 */
package com.elronor.cachet.security.jaas;

import com.elronor.cachet.administration.Password;
import com.elronor.cachet.administration.User;
import com.elronor.cachet.util.Finder;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The login module of the "cachet" JAAS configuration (conf/jaas.config, which bin/start.sh names
 * in java.security.auth.login.config): the user id and password that AuthenticationService hands
 * in must name a stored user whose password hash matches.
 */
public class CachetLoginModule implements LoginModule {

	/**
	 * Set in initialize; login uses it, so initialize must run first.
	 */
	private CallbackHandler callbackHandler;
	private boolean succeeded;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
			Map<String, ?> options) {
		this.callbackHandler = callbackHandler;
	}

	public boolean login() throws LoginException {
		NameCallback name = new NameCallback("user id: ");
		// false: the password is not to be echoed if the handler prompts for it.
		PasswordCallback password = new PasswordCallback("password: ", false);
		try {
			callbackHandler.handle(new Callback[] {name, password});
		} catch (IOException e) {
			throw new LoginException(e.toString());
		} catch (UnsupportedCallbackException e) {
			throw new LoginException(e.toString());
		}
		// getPassword hands back a copy, so the callback's own array can be cleared at once while
		// the copy is checked.
		char[] clear = password.getPassword();
		password.clearPassword();
		User user = Finder.findUser(name.getName());
		// An unknown user, a user without a password, a null password and a wrong password all
		// raise the same FailedLoginException, so the caller cannot tell them apart.
		if (user == null || user.getPassword() == null || clear == null
				|| !Password.encode(new String(clear)).equals(user.getPassword().getContent())) {
			throw new FailedLoginException("Invalid user id or password");
		}
		succeeded = true;
		return true;
	}

	public boolean commit() {
		return succeeded;
	}

	public boolean abort() {
		succeeded = false;
		return true;
	}

	public boolean logout() {
		succeeded = false;
		return true;
	}
}
