/*
 * Each test prepares the saved preferences, the network type or the router's state, launches
 * WelcomeActivity through the package's launch intent and reads the screen it started, if any. The
 * guide and wizard tests then build each next screen from the intent the previous one started,
 * fill its fields and tap its button. The wizard test ends by checking the router itself through
 * RouterConfigHelper.
 */
package com.galdarix.homecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.homecloud.router.RouterAdminPwdModifyActivity;
import com.galdarix.homecloud.router.RouterWanSettingsActivity;
import com.galdarix.homecloud.router.RouterWifiSettingsActivity;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.utils.Constants;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The start from the launcher: WelcomeActivity finds the router, logs in with the saved
 * credentials or sends the user to the guide or the login screen; the guide; the first-use set-up
 * of a router that is not set up yet.
 */
public class WelcomeActivityTest extends RouterTestCase {

	private static final String INITIAL = Constants.IntentKey.IS_ROUTER_INITIAL;

	private SharedPreferences sp() {
		return app().getSharedPreferences("com.galdarix.homecloud", Context.MODE_PRIVATE);
	}

	/** Starts WelcomeActivity as the launcher does and waits until it closes. */
	protected Activity launch() throws Exception {
		// Resolving the launcher intent first checks that WelcomeActivity is the package's
		// launcher entry.
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
		// Declared final so the condition passed to waitFor can read it.
		final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return welcome.isFinishing();
			}
		});
		// what it posted before closing
		shadowOf(Looper.getMainLooper()).idle();
		return welcome;
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type sets the network info to null, which is the no-network case.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void savedCredentialsLogInAndOpenHome() throws Exception {
		sp().edit().putString("username", "admin").putString("password", "admin").commit();
		// With saved credentials, the welcome screen logs in by itself and goes straight to
		// HomeActivity, skipping the guide and the login screen.
		Intent next = shadowOf(launch()).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://127.0.0.1", app().getHost());
		assertFalse(app().getToken().isEmpty());
		// the disk state, the firmware version and the router's id are kept
		assertEquals(1, sp().getInt("disk_status", -1));
		assertEquals("1.0.0", sp().getString("firmware_cur_version", null));
		assertEquals("1.1.0", sp().getString("firmware_version", null));
		// the stand-in offers 1.1.0 over 1.0.0
		assertTrue(sp().getBoolean("firmware_update", false));
		assertEquals("hc0001", sp().getString("deviceID", null));
	}

	@Test
	public void guideIsShownOnceAndLeadsToLogin() throws Exception {
		// With nothing saved, the first launch opens the guide without the set-up extra.
		Intent next = shadowOf(launch()).getNextStartedActivity();
		assertEquals(GuideViewActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.hasExtra(INITIAL));
		Activity guide = Robolectric.buildActivity(GuideViewActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_view);
		// The pager has four pages, so index 3, the page start() moves to, is the last one.
		assertEquals(4, pager.getAdapter().getCount());
		next = start(guide);
		assertTrue(guide.isFinishing());
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra(INITIAL, true));
		// first_time is set to false when the guide hands over to login.
		assertFalse(sp().getBoolean("first_time", true));

		// the next start skips the guide
		next = shadowOf(launch()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/** Goes to the guide's last page and taps its start button. */
	private Intent start(Activity guide) {
		((ViewPager) guide.findViewById(R.id.guide_view)).setCurrentItem(3, false);
		// Lets the page change settle before the start button on that page is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		guide.findViewById(R.id.start).performClick();
		// Reading the started intent also removes it from the guide's queue.
		return shadowOf(guide).getNextStartedActivity();
	}

	/** Waits until the screen closes and builds the screen it opened. */
	private <T extends Activity> T follow(final Activity from, Class<T> to) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return from.isFinishing();
			}
		});
		// Takes the started intent, asserts its class and builds that screen with the same intent,
		// so extras such as IS_ROUTER_INITIAL reach it.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(to, next).setup().get();
	}

	@Test
	public void uninitialisedRouterIsSetUpThroughTheWizard() throws Exception {
		// A stale device id is saved and the router reports that it is not set up, so the launch
		// must take the first-use path.
		sp().edit().putString("deviceID", "old").commit();
		mRouter.setInitial(false);
		Intent next = shadowOf(launch()).getNextStartedActivity();
		assertEquals(GuideViewActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(INITIAL, false));
		// The stale id leaves the preferences, while the app keeps the router's id in memory until
		// the wizard saves it at the end.
		assertFalse(sp().contains("deviceID"));
		assertEquals("hc0001", app().getRouterDeviceId());
		Activity guide = Robolectric.buildActivity(GuideViewActivity.class, next).setup().get();
		next = start(guide);
		// The set-up extra is passed on through the guide, so login runs in wizard mode.
		assertTrue(next.getBooleanExtra(INITIAL, false));

		// Login says Next and leads to the admin password
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		Button button = (Button) login.findViewById(R.id.login);
		assertEquals(app().getString(R.string.next), button.getText().toString());
		((EditText) login.findViewById(R.id.username)).setText("admin");
		((EditText) login.findViewById(R.id.password)).setText("admin");
		button.performClick();
		RouterAdminPwdModifyActivity pwd = follow(login, RouterAdminPwdModifyActivity.class);
		// In wizard mode the old password field is hidden.
		assertEquals(View.GONE, pwd.findViewById(R.id.old_admin_password).getVisibility());
		((EditText) pwd.findViewById(R.id.new_admin_password)).setText("secret88");
		((EditText) pwd.findViewById(R.id.confirm_admin_password)).setText("secret88");
		pwd.findViewById(R.id.next).performClick();

		// then the WAN, DHCP as it comes
		RouterWanSettingsActivity wan = follow(pwd, RouterWanSettingsActivity.class);
		// The new password replaces the saved one before the WAN step opens.
		assertEquals("secret88", sp().getString("password", null));
		// the wizard's own title, not the screen's label
		assertEquals(wan.getString(R.string.title_initial), wan.getTitle().toString());
		wan.findViewById(R.id.ok).performClick();

		// then the Wi-Fi, once both bands are read
		final RouterWifiSettingsActivity wifi = follow(wan, RouterWifiSettingsActivity.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polled because the screen fills its fields only after the read completes; the 2G
				// SSID is the value checked.
				return "HomeCloud_2G".equals(((TextView) wifi.findViewById(R.id.wifi_2g_ssid)).getText()
						.toString());
			}
		});
		((EditText) wifi.findViewById(R.id.ssid)).setText("MyHome");
		// Only one SSID is entered, and the router later reports MyHome_5G for the 5G band, so the
		// 5G name gets a _5G suffix.
		wifi.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return wifi.isFinishing();
			}
		});
		// When it finishes, the wizard opens the system Wi-Fi settings and saves the router's id
		// as deviceID.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(wifi).getNextStartedActivity().getAction());
		assertEquals("hc0001", sp().getString("deviceID", null));

		// the router is set up with the new password and Wi-Fi
		RouterConfigHelper helper = RouterConfigHelper.newInstance(app());
		// The flag that was false before the wizard now reads true.
		assertTrue(helper.isRouterInitial().isinitial);
		app().setToken(helper.login("admin", "secret88"));
		assertEquals("MyHome_5G", helper.getWiFiInfo("5G").ssid);
	}

	@Test
	public void refusedSavedLoginOpensLogin() throws Exception {
		// A saved password that the router refuses sends the user to the login screen instead of
		// home.
		sp().edit().putString("username", "admin").putString("password", "changed").commit();
		Intent next = shadowOf(launch()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void noNetworkOrNeitherWifiNorMobileShowsToastAndCloses() throws Exception {
		// -1 gives no network at all, and ethernet is connected but neither Wi-Fi nor mobile. Both
		// cases end with router_connect_error and no next screen.
		for (int type : new int[] { -1, ConnectivityManager.TYPE_ETHERNET }) {
			network(type);
			Activity welcome = launch();
			assertNull(shadowOf(welcome).getNextStartedActivity());
			assertEquals(app().getString(R.string.router_connect_error), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void mobileDataWithoutDeviceIdShowsToastAndCloses() throws Exception {
		// On mobile data without a saved device id, the screen shows unknown_device_id and closes.
		network(ConnectivityManager.TYPE_MOBILE);
		Activity welcome = launch();
		assertNull(shadowOf(welcome).getNextStartedActivity());
		assertEquals(app().getString(R.string.unknown_device_id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mobileDataWithDeviceIdUsesTunnelHost() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		sp().edit().putString("deviceID", "hc0001").putString("username", "admin")
				.putString("password", "admin").commit();
		launch();
		// The host is built around the saved id hc0001 even though the login over it fails.
		assertEquals("http://hc0001.tunnel.example:10001/app", app().getHost());
		// the tunnel is not reachable from here
		assertEquals(app().getString(R.string.router_connect_error), ShadowToast.getTextOfLatestToast());
	}
}
