/*
 * Stand-in for the Parse SDK's ParseUser: a ParseObject of class "_User" whose sign-up, log-in,
 * password reset and current-user session are served by the application's in-memory store
 * (ParseStore) instead of the hosted Parse service.
 */
package com.parse;

public class ParseUser extends ParseObject {

	/** Set by setPassword; handed to the store on sign-up or save and never read back. */
	String password;

	public ParseUser() {
		super(ParseStore.USER_CLASS);
	}

	public static ParseUser getCurrentUser() {
		return Parse.store().getCurrentUser();
	}

	public static void logOut() {
		Parse.store().logOut();
	}

	public static void logInInBackground(String username, String password, final LogInCallback callback) {
		ParseUser user = null;
		ParseException error = null;
		try {
			user = Parse.store().logIn(username, password);
		} catch (ParseException e) {
			error = e;
		}
		final ParseUser resultUser = user;
		final ParseException result = error;
		Parse.post(new Runnable() {
			@Override
			public void run() {
				callback.done(resultUser, result);
			}
		});
	}

	public static void requestPasswordResetInBackground(String email, final RequestPasswordResetCallback callback) {
		ParseException error = null;
		try {
			Parse.store().requestPasswordReset(email);
		} catch (ParseException e) {
			error = e;
		}
		final ParseException result = error;
		Parse.post(new Runnable() {
			@Override
			public void run() {
				callback.done(result);
			}
		});
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public String getUsername() {
		return getString("username");
	}

	public void setEmail(String email) {
		put("email", email);
	}

	public String getEmail() {
		return getString("email");
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** True while this user is the store's logged-in (current) user. */
	public boolean isAuthenticated() {
		return Parse.store().getCurrentUser() == this;
	}

	public void signUpInBackground(final SignUpCallback callback) {
		ParseException error = null;
		try {
			Parse.store().signUp(this);
		} catch (ParseException e) {
			error = e;
		}
		final ParseException result = error;
		Parse.post(new Runnable() {
			@Override
			public void run() {
				callback.done(result);
			}
		});
	}

	@Override
	public void save() throws ParseException {
		Parse.store().saveUser(this);
	}
}
