package yu.ac.bg.rcub.netiis.external.model;

public class Alarm extends Node {

	private final Integer level;
	private final String message;

	/**
	 * The properties map and children set are shared with the given node. The level is null when
	 * the alarm has no row of its own.
	 */
	public Alarm(Integer level, String message, Node node) {
		super(node);
		this.level = level;
		this.message = message;
	}

	public Integer getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

}
