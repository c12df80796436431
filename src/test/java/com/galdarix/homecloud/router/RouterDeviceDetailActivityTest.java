package com.galdarix.homecloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.DeviceInfo;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * A device's detail screen, started with the extras the router tab gives: rename and shield.
 */
public class RouterDeviceDetailActivityTest extends RouterTestCase {

	/**
	 * The same address is used for the added station, for the phone's own Wi-Fi address in
	 * ownDeviceCannotBeShielded and for the black-list check.
	 */
	private static final String MAC = "aa:bb:cc:00:00:01";

	private RouterConfigHelper mHelper;

	@Before
	public void login() throws Exception {
		// The station must exist before open(), which takes getStationList().get(0); it is the
		// only station, so index 0 is this one. Its rates 54 and 27 become the rxrate and txrate
		// extras, and the receive rate 54 is shown as "54Mb/s".
		mRouter.addStation(MAC, "laptop", "192.168.1.10", "2G", 54, 27);
		mHelper = RouterConfigHelper.newInstance(app());
		app().setToken(mHelper.login("admin", "admin"));
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so its views are laid
	 * out and filled when it returns.
	 */
	private RouterDeviceDetailActivity open() {
		DeviceInfo info = mHelper.getStationList().get(0);
		Intent intent = new Intent(app(), RouterDeviceDetailActivity.class);
		intent.putExtra("mac", info.mac);
		intent.putExtra("host", info.host);
		intent.putExtra("ip_addr", info.ip_addr);
		intent.putExtra("band", info.band);
		intent.putExtra("connected_time", info.connected_time);
		intent.putExtra("rxrate", info.rxrate);
		intent.putExtra("txrate", info.txrate);
		return Robolectric.buildActivity(RouterDeviceDetailActivity.class, intent).setup().get();
	}

	/**
	 * The save and shield requests finish the activity only after the router answers, so the test
	 * polls isFinishing() instead of checking right away.
	 */
	private void waitFinishing(final RouterDeviceDetailActivity detail) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		// the toast is posted from the worker thread, the finish is not
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void renameGivesTheRouterTheRemark() throws Exception {
		RouterDeviceDetailActivity detail = open();
		EditText remark = (EditText) detail.findViewById(R.id.et_remark);
		assertEquals("laptop", remark.getText().toString());
		assertEquals("54Mb/s", ((TextView) detail.findViewById(R.id.tv_recieve_rate)).getText().toString());

		// An empty remark is refused before any request is sent: only the none_remark toast is
		// shown and the screen stays open.
		remark.setText("");
		detail.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(detail.getString(R.string.none_remark), ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());

		remark.setText("Study PC");
		detail.findViewById(R.id.ok).performClick();
		waitFinishing(detail);
		assertEquals(detail.getString(R.string.router_message_save_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Study PC", mHelper.getStationList().get(0).host);
	}

	@Test
	public void shieldPutsTheDeviceOnTheBlackList() throws Exception {
		RouterDeviceDetailActivity detail = open();
		// Shield first asks for confirmation; only the positive button sends the request.
		detail.findViewById(R.id.shield).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFinishing(detail);
		assertEquals(detail.getString(R.string.add_to_blackList_success), ShadowToast.getTextOfLatestToast());
		// A shielded device leaves the station list and shows up on the black list.
		assertTrue(mHelper.getStationList().isEmpty());
		List<DeviceInfo> black = mHelper.getBlackList("");
		assertEquals(MAC, black.get(0).mac);
	}

	@Test
	public void ownDeviceCannotBeShielded() throws Exception {
		// Setting the phone's own Wi-Fi address to the station's address makes the screen treat it
		// as this phone, so both the shield row and its checkbox are made unclickable.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress(MAC);
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		RouterDeviceDetailActivity detail = open();
		assertFalse(detail.findViewById(R.id.shield).isClickable());
		assertFalse(detail.findViewById(R.id.cb_shield).isClickable());
	}
}
