/*
 * Tests the fluent builders ObjectEquals, ObjectHash, ObjectCompare and ObjectToString, each of
 * which takes values one call at a time and combines them into a single result.
 */
package si.elmevo.common.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectBuildersTest {

	static class Bean {
		int id = 7;
		String name = "Ann";
		List<String> tags = List.of("a", "b");

		@Override
		public String toString() {
			return new ObjectToString(Bean.class).addProperty("id", id).addProperty("name", name)
					.addProperty("tags", tags).generateString();
		}
	}

	@Test
	void equalsStopsAtFirstDifference() {
		assertTrue(new ObjectEquals().addValue(1, 1).addValue("a", "a").addValue(List.of(1), List.of(1)).calculateEquals());
		// One unequal pair makes the whole result false, whatever pairs follow it.
		assertFalse(new ObjectEquals().addValue(1, 2).addValue("a", "a").calculateEquals());
	}

	@Test
	void hashFoldsValuesInOrder() {
		// (31 * 1 + 2) * 31 + 3
		assertEquals(1026, new ObjectHash().addValue(2).addValue(3).calculateHash());
		// A list argument hashes the same as adding its elements one by one.
		assertEquals(1026, new ObjectHash().addValue(List.of(2, 3)).calculateHash());
	}

	@Test
	void compareFirstDifferenceWinsAndNullsOrder() {
		// Only the first differing pair decides: 1 < 2 makes the result negative even though "b" >
		// "a".
		assertTrue(new ObjectCompare().addValue(1, 2).addValue("b", "a").calculateCompare() < 0);
		assertTrue(new ObjectCompare().addValue(1, 1).addValue("b", "a").calculateCompare() > 0);
		// By default a null orders before a non-null value, giving -1. Passing false reverses this
		// and gives 1.
		assertEquals(-1, new ObjectCompare().addValue((String) null, "a").calculateCompare());
		assertEquals(1, new ObjectCompare(false).addValue((String) null, "a").calculateCompare());
	}

	@Test
	void toStringOfBean() {
		// The expected text shows string values in single quotes and lists in brackets.
		assertEquals("Bean{id=7, name='Ann', tags=[a, b]}", new Bean().toString());
	}
}
