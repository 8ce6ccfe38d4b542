/*
 * Tests a string set that matches elements ignoring case, keeps the first spelling added and
 * iterates in insertion order, and whose equality and hash code also ignore case.
 */
package si.elmevo.common.set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CaseInsensitiveLinkedHashSetTest {

	@Test
	void keepsFirstSpellingInInsertionOrder() {
		CaseInsensitiveLinkedHashSet set = new CaseInsensitiveLinkedHashSet();
		assertTrue(set.add("Zed"));
		assertTrue(set.add("Abc"));
		// aBC matches the stored Abc, so add returns false and Abc keeps its spelling.
		assertFalse(set.add("aBC"));
		assertTrue(set.add("mid"));
		assertEquals(3, set.size());
		assertTrue(set.contains("ABC"));
		assertEquals(List.of("Zed", "Abc", "mid"), new ArrayList<>(set));
		assertArrayEquals(new String[] { "Zed", "Abc", "mid" }, set.toArray(new String[0]));
		assertTrue(set.remove("ZED"));
		// MID matches mid ignoring case, so mid survives and Abc is removed.
		set.retainAll(List.of("MID"));
		assertEquals(List.of("mid"), new ArrayList<>(set));
	}

	@Test
	void equalsAndHashCodeIgnoreCase() {
		CaseInsensitiveLinkedHashSet set = new CaseInsensitiveLinkedHashSet(List.of("Abc", "mid"));
		CaseInsensitiveLinkedHashSet other = new CaseInsensitiveLinkedHashSet(List.of("MID", "aBC"));
		assertEquals(set, other);
		assertEquals(set.hashCode(), other.hashCode());
		// Equality also holds against a plain Set that contains the same spellings.
		assertEquals(set, java.util.Set.of("Abc", "mid"));
	}
}
