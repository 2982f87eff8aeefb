/*
 * Checks that an OffsetVector's iterators edit the vector in place, and that contains finds an
 * element even with a negative offset.
 */
package monitor.misc;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ListIterator;

import org.junit.Test;

/**
 * The offset vector that the trace's repeating-sequence search keeps its block information in.
 */
public class OffsetVectorTest {
	@Test
	public void iteratorsChangeTheElementTheyReturned() {
		OffsetVector<String> vector = new OffsetVector<String>(1, Arrays.asList("a", "b", "c", "d"));
		Iterator<String> it = vector.iterator();
		it.next();
		// Removes "a", the element the first next call returned, leaving three elements.
		it.remove();
		assertEquals(Arrays.asList("b", "c", "d"), vector);

		ListIterator<String> listIt = vector.listIterator();
		listIt.next();
		listIt.set("B");
		// Set replaces "b" and add then inserts after it, so "x" sits between "B" and "c".
		listIt.add("x");
		assertEquals(Arrays.asList("B", "x", "c", "d"), vector);
	}

	@Test
	public void containsSearchesEveryElement() {
		assertTrue(new OffsetVector<String>(-1, Arrays.asList("a", "b")).contains("a"));
	}
}
