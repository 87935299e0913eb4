/*
 * Tests Node's countable rule and the ordering of its children. One helper builds every node with
 * a fixed name and tag and varies only the four flags and the id.
 */
package yu.ac.bg.rcub.netiis.external.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class NodeTest {

	@Test
	public void countableOnlyWhenCheckedActiveAndNotDeletedRecycledOrInRepository() {
		// Without setChecked(true), a node with otherwise good flags is not countable.
		assertFalse(node(false, false, true, false, 1).isCountable());
		// Once checked, a node counts only when it is not deleted, not recycled, active and
		// outside the repository. Each following line flips exactly one of these four flags.
		assertTrue(countable(false, false, true, false));
		assertFalse(countable(true, false, true, false));
		assertFalse(countable(false, true, true, false));
		assertFalse(countable(false, false, false, false));
		assertFalse(countable(false, false, true, true));
	}

	@Test
	public void childrenAreKeptInIdOrder() {
		Node parent = node(false, false, true, false, 1);
		// Children are added as 30, 4, 12, and getChildren is expected to return them sorted by
		// id.
		for (int id : new int[] {30, 4, 12}) {
			parent.addChild(node(false, false, true, false, id));
		}
		List<Integer> ids = new ArrayList<Integer>();
		for (Node child : parent.getChildren()) {
			ids.add(child.getId());
		}
		assertEquals(Arrays.asList(4, 12, 30), ids);
	}

	private static boolean countable(boolean deleted, boolean recycle, boolean active, boolean inRepository) {
		Node node = node(deleted, recycle, active, inRepository, 1);
		node.setChecked(true);
		return node.isCountable();
	}

	private static Node node(boolean deleted, boolean recycle, boolean active, boolean inRepository, int id) {
		return new Node(id, "n", "device", null, deleted, recycle, active, inRepository, 0);
	}
}
