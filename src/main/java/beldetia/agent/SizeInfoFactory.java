package beldetia.agent;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SizeInfoFactory {

	/**
	 * Cached after the first successful service lookup; guarded by getCalculatedOnly's lock.
	 */
	private ObjectSizeInfo<Object> calculatedInfo = null;
	private static final Log LOG = LogFactory.getLog(SizeInfoFactory.class);
	/**
	 * Calculates the best object sizer which the current jvm classpath accomodates.
	 * This means <tt>instrumented agent</tt> if present, 
	 * and falls back to the ultimate calculated sizer.
	 * 
	 * @return the best object sizer implementation
	 */
	public ObjectSizeInfo<Object> getBestImplementationUCanget() {
		// Any failure to attach the agent, including a missing jar or attach API, falls back to
		// the reflection sizer.
		try {
			return getAgentOnly();
		} catch (Exception | LinkageError e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(e);
			}
			return getCalculatedOnly();
		}
	}

	/**
	 * Because the {@link #getBestImplementationUCanget()} returns an agent when it is present
	 * on the classpath this method returns only the object sizer {@link InstrumentedSize}.
	 * 
	 * @return the agent based object sizer
	 */
	public ObjectSizeInfo<Object> getAgentOnly() throws InstrumentationException {
		// Creates a new sizer each call, but the agent itself is attached at most once.
		return new InstrumentedSize();
	}

	/**
	 * Because the {@link #getBestImplementationUCanget()} only returns the agent based size
	 * if present this method always returns the reflection based ultimated size.
     * <p>It loads the sizer service synchronously at the first call and caches it.
	 * 
	 * @return the calculated object sizer
	 */
	public synchronized ObjectSizeInfo<Object> getCalculatedOnly() {
	    if (calculatedInfo != null) {
	        return calculatedInfo;
	    }
	    // The first registered service provider wins; with none registered this throws an error,
	    // not an exception, so getBestImplementationUCanget does not catch it.
	    Iterator<CalculatedObjectSizeInfo> it = ServiceLoader.load(CalculatedObjectSizeInfo.class).iterator();
	    if (it.hasNext()) {
	        calculatedInfo = it.next();
	    } else {
	        throw new ServiceConfigurationError("Cannot load service for " + 
	                CalculatedObjectSizeInfo.class.getName());
	    }
		return calculatedInfo;
	}

	/**
	 * Fail safe size reports the size of an object graph but let the returned quantity value rest for
	 * the size of the root object (the given object) for abnormal execution. This means that this
	 * implementation should always be used, because with such class the <tt>unchecked</tt> exceptions are
	 * ignored and the size of the root object is returned in worst case.
	 *
	 * @return the fail safe object sizer
	 */
	public ObjectSizeInfo<SelfSizeInfo> getFailSafe() {
		// Choosing the sizer may already attach the agent, so this call can be slow the first
		// time.
		return new FailSafeSize(getBestImplementationUCanget());
	}
}
