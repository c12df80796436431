/*
 * Exercises LoginActivity's form and its login call, where admin/admin is accepted. open() looks
 * up the fields once per test. The asynchronous login is awaited through waitFor, either on the
 * button becoming enabled or on the activity finishing.
 */
package com.galdarix.homecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Logging in on the login screen, as the guide or WelcomeActivity opens it.
 */
public class LoginActivityTest extends RouterTestCase {

	private LoginActivity mLogin;
	private EditText mUsername;
	private EditText mPassword;
	private Button mButton;

	private void open() {
		// Built with an empty intent, so no IS_ROUTER_INITIAL extra reaches the screen.
		mLogin = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		mUsername = (EditText) mLogin.findViewById(R.id.username);
		mPassword = (EditText) mLogin.findViewById(R.id.password);
		mButton = (Button) mLogin.findViewById(R.id.login);
	}

	@Test
	public void loginStaysDisabledUntilBothFieldsHaveText() {
		open();
		assertFalse(mButton.isEnabled());
		mUsername.setText("admin");
		assertFalse(mButton.isEnabled());
		mPassword.setText("admin");
		assertTrue(mButton.isEnabled());
		// Clearing the username disables the button again, so the check runs on every text change
		// and not only once.
		mUsername.setText("");
		assertFalse(mButton.isEnabled());
	}

	@Test
	public void wrongPasswordShowsLoginFailedAndEnablesLoginAgain() throws Exception {
		open();
		mUsername.setText("admin");
		mPassword.setText("wrong");
		mButton.performClick();
		// The label changes at once while the request runs off the main thread, which is why the
		// result has to be awaited.
		assertEquals(app().getString(R.string.logining), mButton.getText().toString());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mButton.isEnabled();
			}
		});
		assertEquals(app().getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(app().getString(R.string.login), mButton.getText().toString());
		assertFalse(mLogin.isFinishing());
		// A failed login starts no other screen.
		assertNull(shadowOf(mLogin).getNextStartedActivity());
	}

	@Test
	public void rightPasswordIsStoredAndOpensHome() throws Exception {
		open();
		mUsername.setText("admin");
		mPassword.setText("admin");
		mButton.performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mLogin.isFinishing();
			}
		});
		Intent next = shadowOf(mLogin).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		SharedPreferences sp = app().getSharedPreferences("com.galdarix.homecloud", Context.MODE_PRIVATE);
		assertEquals("admin", sp.getString("username", null));
		assertEquals("admin", sp.getString("password", null));
		// A successful login also stores the disk state and the firmware-update flag read from the
		// router, not only the credentials.
		assertEquals(1, sp.getInt("disk_status", -1));
		assertTrue(sp.getBoolean("firmware_update", false));
		assertFalse(app().getToken().isEmpty());
	}
}
