package com.galdarix.homecloud.router.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdarix.homecloud.HomeCloudApp;
import com.galdarix.homecloud.entity.InitialStatus;
import com.galdarix.homecloud.entity.RPCError;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCErrorException;
import com.galdarix.homecloud.support.lib.jsonrpc.JSONRPCException;
import com.galdarix.homecloud.support.utils.JsonHelper;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Test;

/**
 * Logging in to the router through the app's helper, as the app started from its manifest does it.
 */
public class RouterConfigHelperTest extends RouterTestCase {

	@Test
	public void rightPasswordGivesTokenThatLaterCallsCarry() throws Exception {
		HomeCloudApp app = app();
		RouterConfigHelper helper = RouterConfigHelper.newInstance(app);
		String token = helper.login("admin", "admin");
		assertFalse(token.isEmpty());

		// without the token the router refuses the call, with it the call goes through
		assertNull(helper.checkFirmwareVersion());
		app.setToken(token);
		assertEquals("1.0.0", helper.checkFirmwareVersion().curversion);
	}

	@Test
	public void wrongPasswordIsRefusedWithCode2003() throws Exception {
		try {
			RouterConfigHelper.newInstance(app()).login("admin", "wrong");
			fail("login with a wrong password went through");
		} catch (JSONRPCErrorException e) {
			RPCError error = JsonHelper.Mapper.getInstance().readValue(e.getMessage(), RPCError.class);
			assertEquals(2003, error.code);
		}
	}

	@Test(expected = JSONRPCException.class)
	public void noRouterGivesTransportError() throws Exception {
		mRouter.stop();
		RouterConfigHelper.newInstance(app()).login("admin", "admin");
	}

	@Test
	public void initialStatusIsRead() throws Exception {
		mRouter.setDeviceId("router-42");
		mRouter.setInitial(false);
		InitialStatus status = RouterConfigHelper.newInstance(app()).isRouterInitial();
		assertEquals("router-42", status.deviceid);
		assertFalse(status.isinitial);
		mRouter.setInitial(true);
		assertTrue(RouterConfigHelper.newInstance(app()).isRouterInitial().isinitial);
	}
}
