/*
 * Checks how the app object reacts to connectivity broadcasts when a session is logged in and
 * device id hc0001 is saved. A network change is simulated by setting the active network, sending
 * CONNECTIVITY_ACTION and idling the main looper. The tests then wait on the app host, the rows of
 * the download and upload providers, or the activity and broadcasts the app sent.
 */
package com.galdarix.homecloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.settings.GeneralSettingsActivity;
import com.galdarix.homecloud.support.utils.Constants;
import com.galdarix.homecloud.test.RouterTestCase;
import com.galdarix.homecloud.transmission.download.DownloadService;
import com.galdarix.homecloud.transmission.download.Downloads;
import com.galdarix.homecloud.transmission.upload.UploadService;
import com.galdarix.homecloud.transmission.upload.Uploads;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The app object on a network change: the host follows the network, and so do the transfers.
 */
public class HomeCloudAppTest extends RouterTestCase {

	/**
	 * Host expected on mobile data. It embeds the saved device id hc0001, and both transfer rows
	 * start with it until Wi-Fi comes.
	 */
	private static final String TUNNEL = "http://hc0001.tunnel.example:10001/app";

	private SharedPreferences mSp;

	@Before
	public void login() throws Exception {
		mSp = app().getSharedPreferences("com.galdarix.homecloud", Context.MODE_PRIVATE);
		// Saved before login, so the app has a device id for the mobile host and for the
		// comparison with the router's id on Wi-Fi.
		mSp.edit().putString("deviceID", "hc0001").commit();
		app().setToken(RouterConfigHelper.newInstance(app()).login("admin", "admin"));
	}

	private void networkChangesTo(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Delivers the broadcast to receivers registered on the main looper before the caller goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Status and address of the only download and the only upload. */
	private String transfers() {
		Cursor d = app().getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI,
				new String[] { "status", "uri" }, null, null, null);
		Cursor u = app().getContentResolver().query(Uploads.CONTENT_URI,
				new String[] { "status", "host" }, null, null, null);
		// Reads only the first row of each cursor, so each table must hold a row; on an empty
		// cursor the getters throw.
		try {
			d.moveToFirst();
			u.moveToFirst();
			// Joins the fields with single spaces, for example 196, then the download uri, then
			// 196, then the upload host. The patterns given to waitForTransfers match this whole
			// string.
			return d.getInt(0) + " " + d.getString(1) + " " + u.getInt(0) + " " + u.getString(1);
		} finally {
			d.close();
			u.close();
		}
	}

	private void waitForTransfers(final String state) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return transfers().matches(state);
			}
		});
	}

	@Test
	public void wlanOnlyTransfersWaitOnMobileAndGoThroughTheGatewayOnWifi() throws Exception {
		byte[] report = new byte[100000];
		Arrays.fill(report, (byte) 7);
		new File(mDisk, "docs").mkdirs();
		Files.write(new File(mDisk, "docs/report.pdf").toPath(), report);
		File photo = mFolder.newFile("photo.jpg");
		byte[] picture = new byte[80000];
		Arrays.fill(picture, (byte) 9);
		Files.write(photo.toPath(), picture);
		// Taps the Wi-Fi-only option; the checks that follow expect it to hold both transfers
		// while the phone is on mobile data.
		Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get()
				.findViewById(R.id.only_wlan_down_and_uploade).performClick();

		networkChangesTo(ConnectivityManager.TYPE_MOBILE);
		assertEquals(TUNNEL, app().getHost());
		startServices(DownloadService.class, UploadService.class);
		FileActionHelper.newInstance(app()).downloadFile("/docs/report.pdf");
		FileActionHelper.newInstance(app()).uploadFile(Arrays.asList(photo.getPath()), "/docs");
		String token = app().getToken();
		// \Q and \E quote the URLs, so their dots, colon and question mark are taken literally.
		// The .* lets the download uri go on after the token. 196 is
		// Uploads.STATUS_QUEUED_FOR_WIFI, expected in both rows.
		waitForTransfers("196 \\Q" + TUNNEL + "/api/v1/download?token=" + token + "\\E.* 196 \\Q"
				+ TUNNEL + "/api/v1/upload?token=" + token + "\\E");
		// the services see the held rows while still on mobile, as when Wi-Fi comes later
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);

		networkChangesTo(ConnectivityManager.TYPE_WIFI);
		// After the switch to Wi-Fi, both rows must reach 200 with their addresses moved from the
		// tunnel host to the loopback host.
		waitForTransfers("200 \\Qhttp://127.0.0.1/api/v1/download?token=" + token
				+ "\\E.* 200 \\Qhttp://127.0.0.1/api/v1/upload?token=" + token + "\\E");
		assertEquals("http://127.0.0.1", app().getHost());
		// Byte-for-byte checks: the download lands under HomeCloud/downloads on external storage,
		// and the upload lands in the docs folder of the router disk.
		assertArrayEquals(report, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"HomeCloud/downloads/report.pdf").toPath()));
		assertArrayEquals(picture, Files.readAllBytes(new File(mDisk, "docs/photo.jpg").toPath()));
	}

	@Test
	public void anotherRouterOnWifiClosesTheScreensAndOpensLogin() throws Exception {
		mRouter.setDeviceId("hc0002");
		networkChangesTo(ConnectivityManager.TYPE_WIFI);
		// A one-element array lets the anonymous Callable hand back the intent. This is needed
		// because getNextStartedActivity removes the intent from the queue, so it cannot be read a
		// second time.
		final Intent[] login = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				login[0] = shadowOf(app()).getNextStartedActivity();
				return login[0] != null;
			}
		});
		assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
		// The default is true, so this passes only when the extra is present and set to false.
		assertFalse(login[0].getBooleanExtra(Constants.IntentKey.IS_ROUTER_INITIAL, true));
		boolean exit = false;
		for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
			exit |= "com.galdarix.homecloud.exitapp".equals(sent.getAction());
		}
		assertTrue(exit);
		assertEquals("hc0002", mSp.getString("deviceID", ""));
	}

	@Test
	public void unreachableRouterOnWifiFallsBackToTheTunnel() throws Exception {
		// With the router stopped, being on Wi-Fi is not enough, and the host must go back to
		// TUNNEL.
		mRouter.stop();
		networkChangesTo(ConnectivityManager.TYPE_WIFI);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TUNNEL.equals(app().getHost());
			}
		});
	}
}
