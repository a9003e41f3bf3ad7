package com.yy.gamesdk.logic;

import static org.junit.Assert.assertEquals;

import com.yy.gamesdk.StandInRun;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameSdkServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	@Test
	public void roleReportsReachTheStatsServerEncrypted() throws Exception {
		final GameSdkServerStandIn server = StandInRun.start();
		Report.init("6001");
		Report.onRoleCreatedReport("6001", "3", "alice", "Knight \"7\"", null, "11", "50000001", "FROM_PH_DESKLINK");
		Report.onRoleLevelChangedReport("6001", "3", "alice", "Knight \"7\"", 12, null, "11", "50000001", "FROM_PH_DESKLINK");
		StandInRun.until(() -> server.roleReports().stream().filter(r -> "6001".equals(r.get(RoleReportDef.GAMEID))).count() == 2);
		Map<String, Map<String, String>> byEvent = new HashMap<String, Map<String, String>>();
		for (Map<String, String> report : server.roleReports()) {
			if ("6001".equals(report.get(RoleReportDef.GAMEID))) {
				byEvent.put(new JSONObject(report.get(RoleReportDef.JSON_DATA)).getString("game_event"), report);
			}
		}

		Map<String, String> created = byEvent.get("new_role");
		assertEquals(RoleReportDef.ACTION_ROLE_CREATED, created.get(RoleReportDef.ACTION));
		assertEquals("3", created.get(RoleReportDef.SERVERID));
		assertEquals("alice", created.get(RoleReportDef.PASSPORT));
		assertEquals(RoleReportDef.FROM_OTHER, created.get(RoleReportDef.REF));
		assertEquals("Knight \"7\"", new JSONObject(created.get(RoleReportDef.JSON_DATA)).getString("role_name"));
		assertEquals("12", new JSONObject(byEvent.get("level_change").get(RoleReportDef.JSON_DATA)).getString("role_level"));
	}
}
