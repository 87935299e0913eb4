/*
 * Builds a CSV report of alarms. It loads alarm nodes through SqlUtil and keeps the countable
 * ones. It groups them under their parent node, then drops every alarm whose absolute level occurs
 * more than once under the same parent. Each SqlUtil phase runs between startRequest and
 * endRequest, and all lookups of one instance share the kešNodova map.
 */
package yu.ac.bg.rcub.netiis.external.beotel;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import yu.ac.bg.rcub.netiis.external.model.Alarm;
import yu.ac.bg.rcub.netiis.external.model.Node;
import yu.ac.bg.rcub.netiis.external.sql.SqlUtil;

public class AlarmReport {
	private static final String SHOW_URL = "http://monitor.example/netiis/NetIIS?service=main&action=show&ID=";
	private static final String EXCEL_HYPERLINK = "=HYPERLINK(";

	/**
	 * Passed to every deepCheck, findParent and makeQualificationPath call; same-package code can
	 * swap it through setKešNodova.
	 */
	private Map<Integer, Node> kešNodova = new HashMap<Integer, Node>();

	public List<Alarm> findAllValidAlarms() {
		List<Alarm> result = new ArrayList<Alarm>();
		SqlUtil.getInstance().startRequest();
		List<Node> allAlarms = SqlUtil.getInstance().getAllNodesByType("alarm");
		for (Node node : allAlarms) {
			// Must run before isCountable, whose result depends on the node's checked flag as well
			// as its status flags.
			SqlUtil.getInstance().deepCheck(node, kešNodova);
			if (node.isCountable()) {
				Alarm alarm = SqlUtil.getInstance().getAlarmInfo(node);
				result.add(alarm);
			}
		}
		SqlUtil.getInstance().endRequest();
		return result;
	}

	/**
	 * Alarms share a key only when findParent returns the same Node instance, since Node keeps
	 * identity equality.
	 */
	public Multimap<Node, Alarm> findAllValidAlarmsWithParents() {
		Multimap<Node, Alarm> result = HashMultimap.create();
		List<Alarm> allValidAlarms = findAllValidAlarms();
		SqlUtil.getInstance().startRequest();
		for (Alarm alarm : allValidAlarms) {
			Node parent = SqlUtil.getInstance().findParent(alarm, kešNodova);
			result.put(parent, alarm);
		}
		SqlUtil.getInstance().endRequest();
		return result;
	}

	public void removePairedAlarms(Multimap<Node, Alarm> multimap) {
		// Copied first because replaceValues with an empty set removes the key from the live
		// keySet, which would break this loop.
		Set<Node> parents = new HashSet<Node>(multimap.keySet());
		for (Node parentNode : parents) {
			Collection<Alarm> allAlarms = multimap.get(parentNode);
			Set<Alarm> unpairedAlarms = findUnpaired(allAlarms);
			multimap.replaceValues(parentNode, unpairedAlarms);
		}
	}

	/**
	 * Levels 3, -3 and 5 group by absolute level as {3: two alarms, 5: one alarm}, so only the
	 * level-5 alarm is returned. Absolute levels of 0 or above 10 are never returned, and empty
	 * input gives an empty set.
	 */
	public Set<Alarm> findUnpaired(Collection<Alarm> allAlarms) {
		Set<Alarm> unpairedAlarms = new HashSet<Alarm>(allAlarms.size());
		Multimap<Integer, Alarm> allAlarmsWithLevels = HashMultimap.create();
		for (Alarm candidateAlarm : allAlarms) {
			allAlarmsWithLevels.put(Math.abs(candidateAlarm.getLevel()), candidateAlarm);
		}
		for (int level = 1; level <= 10; level++) {
			Collection<Alarm> alarmsWithCurrentLevel = allAlarmsWithLevels.get(level);
			if (alarmsWithCurrentLevel.size() == 1) {
				Alarm singularElement = (Alarm) alarmsWithCurrentLevel.toArray()[0];
				unpairedAlarms.add(singularElement);
			}
		}
		return unpairedAlarms;
	}

	public String generateCSV(Multimap<Node, Alarm> multimap) {
		StringBuilder sb = new StringBuilder();

		Collection<Alarm> allAlarms = multimap.values();
		SqlUtil.getInstance().startRequest();
		for (Alarm alarm : allAlarms) {
			String qualificationPath = SqlUtil.getInstance().makeQualificationPath(alarm, kešNodova);
			appendField(sb, qualificationPath);
			appendField(sb, alarm.getLevel());
			appendField(sb, alarm.getId());

			Node parentMonitor = SqlUtil.getInstance().findParent(alarm, kešNodova);
			String parentMonitorTag = parentMonitor.getTag();
			// The row ends as =HYPERLINK("<SHOW_URL><tag>.<parentId>") plus CRLF; for example, tag
			// mon and parent 42 end the link in mon.42.
			sb.append(EXCEL_HYPERLINK);
			appendField(sb, SHOW_URL + parentMonitorTag + "." + Integer.toString(alarm.getParentId()));

			// poslednji karakter je zarez - moramo ga ukloniti
			sb.setLength(sb.length() - 1);
			sb.append(')');
			sb.append('\r').append('\n');
		}
		SqlUtil.getInstance().endRequest();

		return sb.toString();
	}

	private void appendField(StringBuilder sb, int number) {
		appendField(sb, Integer.toString(number));
	}

	/**
	 * Quotes the field and doubles inner quotes, so a"b becomes "a""b"; the trailing comma
	 * separates it from the next field.
	 */
	private void appendField(StringBuilder sb, String field) {
		sb.append('"').append(field.replace("\"", "\"\"")).append('"').append(',');
	}

	void setKešNodova(Map<Integer, Node> kešNodova) {
		this.kešNodova = kešNodova;
	}

}
