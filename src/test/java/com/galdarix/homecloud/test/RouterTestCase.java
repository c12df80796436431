package com.galdarix.homecloud.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galdarix.homecloud.HomeCloudApp;
import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.photo.helper.PhotoIndexHelper;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.router.RouterStandIn;

/**
 * The app as Robolectric starts it from the manifest, on a Wi-Fi whose gateway is 127.0.0.1,
 * where the router stand-in listens on port 80 with a fresh disk folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowExternalStorage.class)
public abstract class RouterTestCase {

	/**
	 * Each test gets its own disk folder, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	protected RouterStandIn mRouter;
	protected File mDisk;
	// answers in the stand-in's place, for a reply the stand-in never gives
	private HttpServer mAnswer;

	@Before
	public void startRouter() throws Exception {
		// the helpers keep the app of the first call, and each test has a new app
		for (Class<?> helper : new Class<?>[] { RouterConfigHelper.class, FileActionHelper.class,
				PhotoIndexHelper.class }) {
			// The field is static and is cleared so the next newInstance builds a helper for this
			// test's app. Renaming it in a helper makes getDeclaredField throw.
			Field instance = helper.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		mDisk = mFolder.newFolder("disk");
		// A new RouterStandIn per test, serving the fresh disk folder.
		mRouter = new RouterStandIn(mDisk);
		mRouter.start();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reported as connected Wi-Fi so the app's network checks pass and it looks for the
		// gateway.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		DhcpInfo dhcp = new DhcpInfo();
		// DhcpInfo keeps the first octet in the lowest byte: 7f, 00, 00, 01 read from the low end
		// give 127.0.0.1.
		dhcp.gateway = 0x0100007f;
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		app().setHost("http://127.0.0.1");
	}

	@After
	public void stopRouter() {
		// Only one server holds port 80 at a time. answer() already stopped the router, so only
		// its replacement needs stopping.
		if (mAnswer != null) {
			mAnswer.stop(0);
		} else {
			mRouter.stop();
		}
	}

	/**
	 * Stops the stand-in; in its place the area's calls get this result, once hold is released.
	 */
	protected void answer(String area, final String result, final CountDownLatch hold) throws IOException {
		// The router must release port 80 before this server binds it, or create throws.
		mRouter.stop();
		mAnswer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		// Only paths under /api/v1/ plus area are answered. Other calls get the server's 404.
		mAnswer.createContext("/api/v1/" + area, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					// After ten seconds the reply goes out even if hold was never released,
					// because the await result is ignored.
					hold.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				// The result is wrapped in a JSON-RPC 2.0 envelope with id 1.
				byte[] body = ("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":" + result + "}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		mAnswer.start();
	}

	protected HomeCloudApp app() {
		return (HomeCloudApp) RuntimeEnvironment.getApplication();
	}

	/** Builds and starts each of these services that the app asked to start, as Android does. */
	@SafeVarargs
	protected final void startServices(Class<? extends Service>... services) {
		// Intents for classes not listed are consumed and ignored. Each start gets flags 0 and
		// start id 1.
		int started = 0;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			for (Class<? extends Service> service : services) {
				if (service.getName().equals(intent.getComponent().getClassName())) {
					Robolectric.buildService(service, intent).create().startCommand(0, 1);
					started++;
				}
			}
		}
		// The count must equal the list length, so a service that was never started fails, and so
		// does one started twice.
		assertEquals("services the app started", services.length, started);
	}

	/** Lets the main looper run until the condition holds, for at most ten seconds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// idle runs only the tasks already due and never moves the clock. The sleep gives
		// background threads time to post.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
