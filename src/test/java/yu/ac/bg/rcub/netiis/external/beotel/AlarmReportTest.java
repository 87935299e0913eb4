/*
 * Tests for the alarm report. One test runs the main entry point against a seeded database and
 * compares the CSV rows it writes. One checks which alarms survive the validity filter over their
 * ancestors. One checks the unpaired filter on alarms built in memory. The two database tests
 * begin with TestDb.reset, so they need the database that the test properties name.
 */
package yu.ac.bg.rcub.netiis.external.beotel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import yu.ac.bg.rcub.netiis.external.model.Alarm;
import yu.ac.bg.rcub.netiis.external.model.Node;
import yu.ac.bg.rcub.netiis.external.sql.TestDb;

public class AlarmReportTest {

	private static final String LINK = "=HYPERLINK(\"http://monitor.example/netiis/NetIIS?service=main&action=show&ID=ping.monitor.";

	@Test
	public void mainWritesUnpairedValidAlarms() throws Exception {
		// Alarms 10 and 11 sit on the same monitor with levels 3 and -3, and the expected output
		// leaves both out. Alarm 12 with level 5 stays. Alarm 13 also has level 3 but sits on
		// another monitor, and it stays.
		TestDb.reset("INSERT INTO node (nodeKey, name, tag, parentID) VALUES (1, 'core', 'network', 'root'),"
				+ " (2, 'sw1', 'device', 'network.1'), (3, 'mon', 'ping.monitor', 'device.2'), (4, 'mon2', 'ping.monitor', 'device.2'),"
				+ " (10, 'a10', 'alarm', 'ping.monitor.3'), (11, 'a11', 'alarm', 'ping.monitor.3'),"
				+ " (12, 'a12', 'alarm', 'ping.monitor.3'), (13, 'a13', 'alarm', 'ping.monitor.4')",
				"INSERT INTO alarm VALUES (10, 'up', 3), (11, 'down', -3), (12, 'slow', 5), (13, 'up', 3)");
		// The report file is read from the working directory under this name. It is deleted in
		// finally so that a failed assertion does not leave it behind for the next run.
		File csv = new File("alarms_report.csv");
		try {
			AlarmReportMain.main(new String[0]);
			String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
			// Rows are compared as sets because their order is not asserted. Splitting with -1
			// keeps the empty string after the last CRLF, so the expected "" means the file ends
			// with a line break. Each row holds the quoted dotted path, the level, the alarm id,
			// and a spreadsheet HYPERLINK formula that ends in the parent monitor's id.
			assertEquals(new HashSet<String>(Arrays.asList(
					"\"core.sw1.mon.a12\",\"5\",\"12\"," + LINK + "3\")",
					"\"core.sw1.mon2.a13\",\"3\",\"13\"," + LINK + "4\")", "")),
					new HashSet<String>(Arrays.asList(text.split("\r\n", -1))));
		} finally {
			csv.delete();
		}
	}

	@Test
	public void alarmsUnderInvalidAncestorsAreLeftOut() throws Exception {
		// Alarm 10 hangs under a monitor whose device is inactive. Alarms 11 and 12 hang under a
		// deleted device and a recycled device. Alarm 13's parent is 'repository'. Only alarm 14,
		// under an active, undeleted and unrecycled device, is expected.
		TestDb.reset("INSERT INTO node (nodeKey, name, tag, parentID, active, deleted, recycle) VALUES"
				+ " (1, 'core', 'network', 'root', 1, 0, 0), (2, 'off', 'device', 'network.1', 0, 0, 0),"
				+ " (3, 'mon', 'ping.monitor', 'device.2', 1, 0, 0), (4, 'gone', 'device', 'network.1', 1, 1, 0),"
				+ " (5, 'bin', 'device', 'network.1', 1, 0, 1), (6, 'sw', 'device', 'network.1', 1, 0, 0),"
				+ " (10, 'a10', 'alarm', 'ping.monitor.3', 1, 0, 0), (11, 'a11', 'alarm', 'device.4', 1, 0, 0),"
				+ " (12, 'a12', 'alarm', 'device.5', 1, 0, 0), (13, 'a13', 'alarm', 'repository', 1, 0, 0),"
				+ " (14, 'a14', 'alarm', 'device.6', 1, 0, 0)",
				"INSERT INTO alarm VALUES (10, 'm', 1), (11, 'm', 2), (12, 'm', 3), (13, 'm', 4), (14, 'm', 5)");
		Set<Integer> ids = new HashSet<Integer>();
		for (Alarm alarm : new AlarmReport().findAllValidAlarms()) {
			ids.add(alarm.getId());
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(14)), ids);
	}

	@Test
	public void findUnpairedKeepsLoneLevelsFromOneToTen() {
		Set<Alarm> alarms = new HashSet<Alarm>();
		Alarm lone = alarm(5);
		for (int level : new int[] {3, -3, 0, 11, -11}) {
			alarms.add(alarm(level));
		}
		alarms.add(lone);
		assertEquals(new HashSet<Alarm>(Arrays.asList(lone)), new AlarmReport().findUnpaired(alarms));
	}

	/**
	 * The node id equals the level, so each level gives a distinct alarm. The flags are not
	 * deleted, not recycled, active and not in the repository.
	 */
	private static Alarm alarm(int level) {
		return new Alarm(level, "m", new Node(level, "a", "alarm", null, false, false, true, false, 1));
	}
}
