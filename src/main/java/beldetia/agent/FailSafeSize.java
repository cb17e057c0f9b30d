package beldetia.agent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fail safe size reports the size of an object graph but let the returned quantity value rest for
 * the size of the root object (the given object) for abnormal execution. This means that this
 * implementation should always be used, because with such class the <tt>unchecked</tt> exceptions are
 * ignored and the size of the root object is returned in worst case.
 * 
 */
public class FailSafeSize implements ObjectSizeInfo<SelfSizeInfo> {

    private static final Log LOG = LogFactory.getLog(FailSafeSize.class);
	
	private final ObjectSizeInfo<Object> sizer;

	public FailSafeSize(ObjectSizeInfo<Object> sizer) {
		this.sizer = sizer;
	}
	
	/* (non-Javadoc)
	 * @see beldetia.agent.ObjectSizeInfo#deepSizeOf(java.lang.Object)
	 */
	@Override
	public long deepSizeOf(SelfSizeInfo o) {
	    // Any exception from the wrapped sizer, checked or unchecked, is swallowed and replaced by
	    // the root's own getSize value.
	    try {
	        return sizer.deepSizeOf(o);
	    } catch (Exception e) {
	        if (LOG.isInfoEnabled()) {
	            LOG.info(e);
	        }
	        // The fallback counts only the root's reported size, not the rest of the graph.
	        return o.getSize();
	    }
	}
}
