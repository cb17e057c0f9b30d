package beldetia.agent;

/**
 * Fail-safe sized / Approximative size of a java object.
 * Approximative descendants must implement this interface in
 * order to calculate the size of the object graph from the root.
 * <p>
 * There is a lot of utility classes and interfaces which provides sizes from different sources.
 * These classes extend this interface mostly.
 * The job of these classes is to calculate the memory used by certain object
 * variance in a elegant and generic way. These utility classes provide alternatives
 * to the concrete <code>getSize()</code> implementations.
 * </p>
 *
 */
public interface SelfSizeInfo {

    /**
     * It returns the approximate memory size of the root object. This usually differs from the
     * accessible memory of the inner object.
     * 
     * @return Approximate memory size of the root object.
     */
    long getSize();
}
