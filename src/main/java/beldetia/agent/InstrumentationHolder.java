package beldetia.agent;

import java.lang.instrument.Instrumentation;

/**
 * The java agent class of this jar: the JVM hands the {@link Instrumentation} to
 * {@link #agentmain(String, Instrumentation)} when {@link InstrumentedSize} loads the agent.
 */
public class InstrumentationHolder {

	/**
	 * Volatile, so threads other than the one running agentmain see the value once it is set.
	 */
	private static volatile Instrumentation inst;

	/**
	 * Called by the JVM when the agent is loaded into the running vm.
	 * 
	 * @param agentArgs
	 *            the agent options, not used
	 * @param instrumentation
	 *            the instrumentation of the running vm
	 */
	public static void agentmain(String agentArgs, Instrumentation instrumentation) {
		inst = instrumentation;
	}

	/**
	 * @return the instrumentation, or null until the agent is loaded
	 */
	static Instrumentation getInst() {
		// Callers must handle null, since agentmain may never have run.
		return inst;
	}
}
