/*
 * Runs the alarm report end to end. It gathers alarms grouped by parent, removes paired ones in
 * place and renders the CSV. The result goes to alarms_report.csv in the working directory,
 * replacing any earlier file. removePairedAlarms must come before generateCSV because both use the
 * same multimap.
 */
package yu.ac.bg.rcub.netiis.external.beotel;

import com.google.common.collect.Multimap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import yu.ac.bg.rcub.netiis.external.model.Alarm;
import yu.ac.bg.rcub.netiis.external.model.Node;

public class AlarmReportMain {
	private static final Log log = LogFactory.getLog(AlarmReportMain.class);

	public static void main(String[] args) throws IOException {
		log.info("Generating Alarms Report");
		AlarmReport reportInstance = new AlarmReport();
		Multimap<Node, Alarm> all = reportInstance.findAllValidAlarmsWithParents();
		reportInstance.removePairedAlarms(all);

		String csvReport = reportInstance.generateCSV(all);
		File csvFile = new File("alarms_report.csv");
		FileWriter fw = new FileWriter(csvFile);
		fw.append(csvReport);
		fw.close();
		log.info("Report generated to " + csvFile.getAbsolutePath());
	}
}
