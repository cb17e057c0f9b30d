package beldetia.agent;

/**
 * Thrown when the java agent cannot be attached to the running vm, so no instrumentation is
 * available for {@link InstrumentedSize}.
 */
public class InstrumentationException extends Exception {

	/**
	 * Exception is Serializable, so this id must stay fixed for serialized instances to still read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the reason why the agent is not available
	 */
	public InstrumentationException(String message) {
		super(message);
	}

	/**
	 * @param message
	 *            the reason why the agent is not available
	 * @param cause
	 *            the error raised while attaching the agent
	 */
	public InstrumentationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 *            the error raised while attaching the agent
	 */
	public InstrumentationException(Throwable cause) {
		// With only a cause, the message becomes the cause's toString.
		super(cause);
	}
}
