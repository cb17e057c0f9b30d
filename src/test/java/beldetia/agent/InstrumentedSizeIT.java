package beldetia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The agent job, run by failsafe against the packaged jar with self attaching allowed.
 */
public class InstrumentedSizeIT {

	@Test
	public void agentSizerGivesTheJvmSizes() throws InstrumentationException {
		SizeInfoFactory factory = new SizeInfoFactory();
		ObjectSizeInfo<Object> agent = factory.getAgentOnly();
		// 16 header plus 100 ints of 4 bytes is 416, the same as the calculated sizer gives.
		assertEquals(416, agent.deepSizeOf(new int[100]));
		// the @NoSize array is not followed: only the object's own 24 bytes count
		assertEquals(24, agent.deepSizeOf(new SizeInfoFactoryTest.WithNoSize()));
		// Here the agent attaches, so the factory prefers it.
		assertTrue(factory.getBestImplementationUCanget() instanceof InstrumentedSize);
	}
}
