package com.galdarix.homecloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.test.RouterTestCase;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * The black list: loaded on open, rows picked by a long press and clicks, then removed.
 */
public class RouterBlackListActivityTest extends RouterTestCase {

	@Test
	public void pickedDevicesAreRemovedFromTheBlackList() throws Exception {
		RouterConfigHelper helper = RouterConfigHelper.newInstance(app());
		app().setToken(helper.login("admin", "admin"));
		helper.addToBlackList("aa:bb:cc:00:00:01");
		helper.addToBlackList("aa:bb:cc:00:00:02");
		helper.addToBlackList("aa:bb:cc:00:00:03");

		// Only create() is run, so the pull durations can be set before the screen starts and
		// loads the list.
		ActivityController<RouterBlackListActivity> controller = Robolectric.buildActivity(RouterBlackListActivity.class).create();
		RouterBlackListActivity activity = controller.get();
		// Robolectric's clock stands still while the looper runs, so the pull header's scroll
		// would never end; it is made instant
		PtrFrameLayout ptr = (PtrFrameLayout) activity.findViewById(R.id.ptr_frame);
		ptr.setDurationToClose(0);
		ptr.setDurationToCloseHeader(0);
		controller.start().resume().visible();
		assertEquals(activity.getString(R.string.blacklist), activity.getTitle().toString());
		final ListView list = (ListView) activity.findViewById(R.id.router_black_list);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});

		// a long press starts the selection, a click adds a row to it
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Rows 0 and 2 are picked, so only the middle device, 02, may remain.
		list.performItemClick(null, 2, 2);
		assertTrue(activity.findViewById(R.id.delete).isEnabled());
		activity.findViewById(R.id.delete).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		assertEquals("aa:bb:cc:00:00:02", helper.getBlackList("").get(0).mac);
		assertEquals(1, helper.getBlackList("").size());
	}
}
