/*
 * Holds one tree node: its id, parent id, name, tag, description, status flags, a string property
 * map and a child set ordered by id. A node counts only when it is active and checked and is not
 * deleted, recycled or in the repository. The protected copy constructor lets subclasses such as
 * Device reuse an existing node's data.
 */
package yu.ac.bg.rcub.netiis.external.model;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Node does not override equals or hashCode, so map and set keys match only the same instance.
 * Nodes are ordered by id, so children are kept in id order.
 */
public class Node implements Comparable<Node> {
	private int id;
	private String name;
	private String tag;
	private String description;
	private boolean deleted;
	private boolean recycle;
	private boolean active;
	private boolean inRepository;
	private boolean checked;
	private int parentId;
	private Map<String, String> properties;
	private Set<Node> children;

	public Node(int id, String name, String tag, String description, boolean deleted, boolean recycle, boolean active, boolean inRepository, int parentId) {
		this.active = active;
		this.recycle = recycle;
		this.deleted = deleted;
		this.inRepository = inRepository;
		this.tag = tag;
		this.description = description;
		this.name = name;
		this.id = id;
		this.parentId = parentId;
		this.checked = false;
		// Hashtable rejects null keys and values, so addProperty with a null name or value throws
		// NullPointerException.
		this.properties = new Hashtable<String, String>(10);
		this.children = new TreeSet<Node>();
	}

	/**
	 * Copies the flags and names but shares the same properties map and children set, so a change
	 * made through either node shows in both.
	 */
	protected Node(Node node) {
		this.active = node.active;
		this.recycle = node.recycle;
		this.deleted = node.deleted;
		this.inRepository = node.inRepository;
		this.tag = node.tag;
		this.description = node.description;
		this.name = node.name;
		this.id = node.id;
		this.parentId = node.parentId;
		this.checked = node.checked;
		this.properties = node.properties;
		this.children = node.children;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isRecycle() {
		return recycle;
	}

	public void setRecycle(boolean recycle) {
		this.recycle = recycle;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isInRepository() {
		return inRepository;
	}

	public void setInRepository(boolean inRepository) {
		this.inRepository = inRepository;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * A node built by the public constructor starts with checked false, so it is never countable
	 * until setChecked(true) is called.
	 */
	public boolean isCountable() {
		if (!isDeleted() && !isRecycle() && !isInRepository() && isActive() && isChecked()) {
			return true;
		}
		return false;
	}

	public int getParentId() {
		return parentId;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public void addProperty(String name, String value) {
		this.properties.put(name, value);
	}

	public Set<Node> getChildren() {
		return children;
	}

	public void addChild(Node node) {
		this.children.add(node);
	}

	@Override
	public int compareTo(Node node) {
		// Integer.compare avoids the overflow that subtracting ids could cause. The children
		// TreeSet also orders by this, so a second child with an id already present is not added.
		return Integer.compare(getId(), node.getId());
	}

	@Override
	public String toString() {
		// String.valueOf prints null for a missing tag; tag mon, id 5, active, in recycle, parent
		// 2 gives mon[id:5][active:in_recycle][parent_id:2].
		return new StringBuilder(String.valueOf(getTag()))
				.append("[id:").append(getId()).append("]")
				.append("[").append(isActive() ? "active" : "inactive").append(isDeleted() ? ":deleted" : "").append(isRecycle() ? ":in_recycle]" : "]")
				.append("[parent_id:").append(getParentId()).append("]")
				.toString();
		
	}
}
