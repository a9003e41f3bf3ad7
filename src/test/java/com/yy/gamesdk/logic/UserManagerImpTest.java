/*
 * Checks UserManagerImp's persistence in one sequence: saving two YY users, removing one, saving a
 * guest as the last user, and writing a retrieve code image. Counts and order are read through
 * fresh UserManagerImp instances, so those checks see what a new instance loads. Setup marks
 * external storage as mounted because the retrieve code goes under PathUtil's storage path.
 */
package com.yy.gamesdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.yy.gamesdk.StandInRun;
import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.data.UserInfo;
import com.yy.gamesdk.data.YYUserInfo;
import com.yy.gamesdk.utils.PathUtil;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserManagerImpTest {

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInRun.start();
	}

	private static YYUserInfo user(long yyuid, String passport, long time) {
		YYUserInfo info = new YYUserInfo();
		info.yyuid = yyuid;
		info.passport = passport;
		info.time = time;
		return info;
	}

	@Test
	public void keepsUsersNewestFirstTheLastAccountAndTheRecoveryImage() {
		UserManagerImp users = new UserManagerImp();
		users.saveUser(user(11, "alice", 100));
		users.saveUser(user(12, "bob", 200));
		// Saving finishes asynchronously, so the test polls a fresh instance until both users are
		// stored.
		StandInRun.until(() -> new UserManagerImp().getUsers().size() == 2);

		List<UserInfo> stored = new UserManagerImp().getUsers();
		// bob, saved second and carrying the later time 200, comes first, ahead of alice at 100.
		assertEquals("bob", UserManagerImp.getDisplayName(stored.get(0)));
		assertEquals("alice", UserManagerImp.getDisplayName(stored.get(1)));
		assertEquals(12, ((YYUserInfo) users.getLastUserInfo()).yyuid);
		assertNull(users.getGuestInfo());

		// Removal matches on yyuid 12 alone; the passport and time given here are blank.
		users.removeUser(user(12, "", 0));
		assertEquals(1, new UserManagerImp().getUsers().size());

		GuestInfo guest = new GuestInfo();
		guest.userId = "50000001";
		guest.pwd = "secret";
		users.saveUserToLast(guest);
		// Saving a guest as the last user makes getGuestInfo return it with its password.
		assertEquals("secret", users.getGuestInfo().pwd);

		users.saveRetrieveCode("50000001", "r3c0de");
		// The image must exist with some content under the available storage path.
		assertTrue(new File(PathUtil.getAvailableStoragePath() + "retrievecode.png").length() > 0);
		assertNotNull(users.getRetrieveCode());
	}
}
