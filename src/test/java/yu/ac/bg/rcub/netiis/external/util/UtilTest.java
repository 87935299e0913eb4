/*
 * Tests Util's ISO 8601 formatting, XML serialising and printing, whole-file reading, and
 * elapsed-time helpers. Calendars are pinned to time zero so that the expected strings depend only
 * on the zone.
 */
package yu.ac.bg.rcub.netiis.external.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

public class UtilTest {

	@Test
	public void formatISO8601UsesTheCalendarsZone() {
		// Time zero is shown in each calendar's own zone. Belgrade at +01:00 gives 01:00 on the
		// same day, and St John's at -03:30 gives 20:30 on the day before, so the half-hour offset
		// is written out in full.
		assertEquals("1970-01-01T01:00:00+01:00", Util.formatISO8601(calendar("Europe/Belgrade")));
		assertEquals("1969-12-31T20:30:00-03:30", Util.formatISO8601(calendar("America/St_Johns")));
	}

	@Test
	public void xmlToStringAndPrintXML() throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		document.appendChild(document.createElement("alarms")).appendChild(document.createElement("alarm")).setTextContent("down");
		assertTrue(Util.xmlToString(document).contains("<alarms>"));
		// System.out is swapped to capture the printing and restored in finally, so a failure
		// cannot leave the capture in place for other tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Util.printXML(document);
		} finally {
			System.setOut(out);
		}
		// (?s) lets .* cross line breaks. The output must open with the start marker, contain the
		// element, and end with the end marker plus optional whitespace.
		assertTrue(printed.toString().matches("(?s)XML OUTPUT:.*<alarm>down</alarm>.*END OF XML OUTPUT\\s*"));
	}

	@Test
	public void readEntireFileToString() throws Exception {
		File file = File.createTempFile("util", ".txt");
		try {
			// The text has no trailing newline, so the exact match shows the reader neither drops
			// the inner \n nor adds one at the end.
			Files.write(file.toPath(), "first\nsecond".getBytes());
			assertEquals("first\nsecond", Util.readEntireFileToString(file));
		} finally {
			file.delete();
		}
	}

	@Test
	public void elapsedTime() {
		// The start point is five seconds back. Upper bounds of 65 seconds leave room for a slow
		// run.
		long since = System.currentTimeMillis() - 5000;
		int milis = Util.elapsedTimeMilis(since);
		assertTrue(milis >= 5000 && milis < 65000, "elapsed " + milis);
		int secs = Util.elapsedTimeSecs(since);
		assertTrue(secs >= 5 && secs < 65, "elapsed " + secs);
	}

	private static Calendar calendar(String zone) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zone));
		calendar.setTimeInMillis(0);
		return calendar;
	}
}
