package com.galdarix.homecloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stub.router.RouterStandIn;

/**
 * Starts the app (not a test; surefire runs it only when named, see README "Start"): the router
 * stand-in on 127.0.0.1:80 with its disk in target/start-disk, the phone on its Wi-Fi with the
 * saved login admin/admin, WelcomeActivity from the launcher, then every screen the app opens
 * until one stays; prints that screen's title and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// The folder is never emptied here, so files left by an earlier run are still on the
		// router's disk.
		File disk = new File("target/start-disk");
		disk.mkdirs();
		RouterStandIn router = new RouterStandIn(disk);
		router.start();
		try {
			Context app = RuntimeEnvironment.getApplication();
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Only Wi-Fi or mobile data lets WelcomeActivity go on; Wi-Fi makes it take the
			// router's address from the DHCP gateway.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			DhcpInfo dhcp = new DhcpInfo();
			dhcp.gateway = 0x0100007f;
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
			// commit() writes before returning, so the login is saved before WelcomeActivity reads
			// it.
			app.getSharedPreferences("com.galdarix.homecloud", Context.MODE_PRIVATE).edit()
					.putString("username", "admin").putString("password", "admin").commit();

			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity screen = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
			// a screen that closes by itself within five seconds hands over to the one it opens
			while (closes(screen)) {
				// A screen that finished without starting another leaves null here, and its last
				// toast says why.
				intent = shadowOf(screen).getNextStartedActivity();
				if (intent == null) {
					System.out.println("The app closed: " + ShadowToast.getTextOfLatestToast());
					return;
				}
				// asSubclass throws if the started component is not an Activity.
				Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				screen = Robolectric.buildActivity(next, intent).setup().get();
			}

			View decor = screen.getWindow().getDecorView();
			// createBitmap throws on a width or height of 0, so the window must already be laid
			// out by setup().
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen: " + screen.getClass().getSimpleName() + ", title: " + screen.getTitle());
			System.out.println("Picture: " + png.getAbsolutePath());
		} finally {
			// Runs even when a screen throws, so port 80 is freed for the next run.
			router.stop();
		}
	}

	/**
	 * Polls for up to 5000 ms in 20 ms steps, running the main looper each time; false means the
	 * screen was still open after that.
	 */
	private static boolean closes(Activity screen) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!screen.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Real time passes here, so threads other than the main looper can post their results.
			Thread.sleep(20);
		}
		// Runs whatever the screen posted just before it finished.
		shadowOf(Looper.getMainLooper()).idle();
		return screen.isFinishing();
	}
}
