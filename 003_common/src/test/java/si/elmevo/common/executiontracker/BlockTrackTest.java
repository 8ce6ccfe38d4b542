/*
 * Checks execution tracking. BlockTrack nests calls into a tree of CodeExecution records, passes
 * only the outermost finished block to the storage callback, and records a time mark on the block
 * that is running. LogBlockTrack's static calls return the callee's result and pass its checked
 * exception on unchanged.
 */
package si.elmevo.common.executiontracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BlockTrackTest {

	@Test
	void storesOuterBlockWithItsChildAndTimeMark() {
		List<CodeExecution> stored = new ArrayList<>();
		BlockTrack blockTrack = new BlockTrack();
		// A method reference works here, so the storage is a functional interface that takes each
		// stored CodeExecution.
		blockTrack.setCodeExecutionStorage(stored::add);

		int result = blockTrack.call("outer", () -> blockTrack.call("inner", () -> {
			blockTrack.markTime("half", "h1");
			return 7;
		}));

		assertEquals(7, result);
		// Only one entry is stored: the inner block arrives as the outer block's child, not as an
		// entry of its own.
		assertEquals(1, stored.size());
		CodeExecution outer = stored.get(0);
		assertEquals("outer", outer.getName());
		CodeExecution inner = outer.getChildren().get(0);
		assertEquals("inner", inner.getName());
		assertEquals("h1", inner.getTimeMarks().get(0).getId());
		assertEquals("half", inner.getTimeMarks().get(0).getName());
		// the mark lies inside the inner block
		assertTrue(inner.getTimeMarks().get(0).getTime() >= inner.getStartTime());
		// Both bounds are inclusive because clock readings taken close together can be equal.
		assertTrue(inner.getTimeMarks().get(0).getTime() <= inner.getEndTime());
	}

	@Test
	void logBlockTrackReturnsResultAndPassesErrorOn() {
		assertEquals(7, (int) LogBlockTrack.call("outer", () -> LogBlockTrack.call("inner", () -> 7)));

		IOException error = new IOException("disk");
		// assertSame proves the very exception object comes out, not a wrapper or a copy.
		assertSame(error, assertThrows(IOException.class, () -> LogBlockTrack.executeWithError("failing", () -> {
			throw error;
		})));
	}
}
