/*
 * Tests SqlUtil's lookups against a seeded database. Each test runs inside a request that
 * startRequest opens after TestDb.reset and that endRequest closes afterwards. Queries made
 * outside a request are expected to throw NetIISSqlException. A request opened on another thread
 * must not disturb this thread's request.
 */
package yu.ac.bg.rcub.netiis.external.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import yu.ac.bg.rcub.netiis.external.model.Alarm;
import yu.ac.bg.rcub.netiis.external.model.Device;
import yu.ac.bg.rcub.netiis.external.model.Node;
import yu.ac.bg.rcub.netiis.external.model.User;

public class SqlUtilTest {

	/**
	 * The single shared instance. The last test shows that request state is kept per thread.
	 */
	private final SqlUtil sql = SqlUtil.getInstance();

	@BeforeEach
	public void startRequest() throws Exception {
		// Parent columns hold the parent's tag and id joined by a dot, with 'root' at the top.
		// Node 23 has two operator rows. One property name is padded with spaces, and one property
		// belongs to device 12, which does not exist.
		TestDb.reset("INSERT INTO node (nodeKey, name, tag, parentID) VALUES (1, 'core', 'network', 'root'),"
				+ " (2, 'sw1', 'device', 'network.1'), (7, 'p7', 'port', 'device.2'), (9, 'a9', 'alarm', 'device.2'),"
				+ " (17, 'mon17', 'ping.monitor', 'network.1'), (8, 'p8', 'port', 'ping.monitor.17'),"
				+ " (20, 'ops', 'usergroup', 'network.1'), (21, 'ana', 'operator', 'usergroup.20'),"
				+ " (22, 'bob', 'operator', 'usergroup.20'), (23, 'dup', 'operator', 'network.1')",
				"INSERT INTO operator VALUES (21, 'ana@example.com', '1'), (22, 'bob@example.com', '2'),"
				+ " (23, 'a@example.com', '3'), (23, 'b@example.com', '4')",
				"INSERT INTO usergroupmember VALUES (20, 'operator.21'), (20, 'operator.22')",
				"INSERT INTO property VALUES ('device.2', ' community ', 'public'), ('device.12', 'other', 'x'), ('root', 'site', 'bg')",
				"INSERT INTO address VALUES ('device.2', '10.0.0.2')",
				"INSERT INTO device VALUES (2, 'SN1', 'M1')",
				"INSERT INTO alarm VALUES (9, 'down', 4)");
		// Opened before any query, since queries outside a request are refused.
		sql.startRequest();
	}

	@AfterEach
	public void endRequest() {
		sql.endRequest();
	}

	@Test
	public void nodeLookUps() {
		// The type "monitor" is expected to find only node 17, which is tagged ping.monitor. The
		// name "w1" finds sw1. Both lookups therefore match on part of the value.
		assertEquals(ids(17), ids(sql.getAllNodesByType("monitor")));
		assertEquals(ids(2), ids(sql.getAllNodesByNameAndType("w1", "device")));
		Node device = sql.getNodeById(2);
		assertEquals("sw1", device.getName());
		// Expected to be 1, taken from the number after the dot in 'network.1'.
		assertEquals(1, device.getParentId());
		// Device 2 has a port and an alarm as children. Port 7 has none, which gives an empty set.
		assertEquals(ids(7, 9), ids(sql.getNodeChildren(device)));
		assertEquals(ids(), ids(sql.getNodeChildren(sql.getNodeById(7))));
	}

	@Test
	public void properties() {
		// The padded key ' community ' is expected back trimmed, and device 12's row does not
		// appear.
		assertEquals(Collections.singletonMap("community", "public"), sql.getNodeProperties(sql.getNodeById(2)));
		assertEquals(Collections.singletonMap("site", "bg"), sql.getPropertiesForRoot());
	}

	@Test
	public void usersAndUsergroupMembers() {
		User user = sql.getUserFromNode(sql.getNodeById(21));
		assertEquals("ana@example.com", user.getEmail());
		assertEquals("1", user.getPhone());
		Set<String> emails = new HashSet<String>();
		for (User member : sql.getUsergroupMembers(sql.getNodeById(20))) {
			emails.add(member.getEmail());
		}
		assertEquals(new HashSet<String>(Arrays.asList("ana@example.com", "bob@example.com")), emails);
		// Node 23 has two operator rows, so building a single user from it is expected to fail.
		assertThrows(NetIISSqlException.class, () -> sql.getUserFromNode(sql.getNodeById(23)));
	}

	@Test
	public void deviceInfo() {
		Device device = sql.getDeviceInfo(sql.getNodeById(2));
		assertEquals("SN1", device.getSerialNo());
		assertEquals("M1", device.getModel());
		assertEquals("10.0.0.2", device.getIpAddress());
		// Port 7 has no device row, so null is expected rather than an empty Device.
		assertNull(sql.getDeviceInfo(sql.getNodeById(7)));
	}

	@Test
	public void alarmInfo() {
		Alarm alarm = sql.getAlarmInfo(sql.getNodeById(9));
		assertEquals(4, alarm.getLevel());
		assertEquals("down", alarm.getMessage());
		// Device 2 has no alarm row, so the result is null.
		assertNull(sql.getAlarmInfo(sql.getNodeById(2)));
	}

	@Test
	public void qualificationPathOfPortUnderDevice() {
		// Names are joined from the network down to the port, and the map is passed in empty.
		assertEquals("core.sw1.p7", sql.makeQualificationPath(sql.getNodeById(7), new HashMap<Integer, Node>()));
	}

	@Test
	public void queriesOutsideRequestAreRefused() {
		sql.endRequest();
		assertThrows(NetIISSqlException.class, () -> sql.getNodeById(2));
		assertThrows(NetIISSqlException.class, () -> sql.endRequest());
		sql.startRequest();
	}

	@Test
	public void requestOnAnotherThreadKeepsItsOwnConnection() throws Exception {
		// The other thread opens and closes its own request. Afterwards this thread's request
		// still answers queries.
		Thread other = new Thread(() -> {
			sql.startRequest();
			sql.endRequest();
		});
		other.start();
		other.join();
		assertEquals("sw1", sql.getNodeById(2).getName());
	}

	/**
	 * These helpers turn ids or nodes into sets, so comparisons ignore order.
	 */
	private static Set<Integer> ids(Integer... ids) {
		return new HashSet<Integer>(Arrays.asList(ids));
	}

	private static Set<Integer> ids(Collection<Node> nodes) {
		Set<Integer> ids = new HashSet<Integer>();
		for (Node node : nodes) {
			ids.add(node.getId());
		}
		return ids;
	}
}
