/*
 * Sizes objects with the JVM's Instrumentation instance held by InstrumentationHolder.
 * Construction attaches to this same JVM through the Attach API and loads, as an agent, the jar
 * that contains InstrumentationHolder; afterwards the holder must return a non-null instance or
 * construction fails. ObjectGraphTraverser.deepSizeOf then calls sizeOf once per reachable object.
 */
package beldetia.agent;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstrumentedSize extends ObjectGraphTraverser {
	
	private static final Log LOG = LogFactory.getLog(InstrumentedSize.class);
	
	public InstrumentedSize() throws InstrumentationException{
		loadAgent();
	}
	
	@Override
	public long sizeOf(Object object) {
		if (InstrumentationHolder.getInst() == null) {
			throw new IllegalStateException("Instrumentation is null");
		}
		// getObjectSize gives the shallow size of this one object; referenced objects are added by
		// the traversal, not here.
		return InstrumentationHolder.getInst().getObjectSize(object);
	}
	
	 private static String locateInstrumentationHolderJarPath() throws InstrumentationException {

	    // url is now the code source (jar file) of InstrumentationHolder
	    URL url = InstrumentationHolder.class.getProtectionDomain().getCodeSource().getLocation();
	    if (url == null) {
	    	throw new InstrumentationException("cannot locate jar file");
	    }
	    File file;
	    try {
	    	file = new File(url.toURI());
	    } catch (URISyntaxException e) {
	    	throw new InstrumentationException(e);
	    }
	    if (!file.exists()) {
	    	throw new InstrumentationException("cannot locate jar file");
	    }
	    // Only a regular file is accepted, so a directory of loose classes is rejected, because
	    // loadAgent needs a jar path.
	    if (file.isFile()) {
	    	if (LOG.isDebugEnabled()) {
			  LOG.debug("Jar file is used for agent: " + file.getAbsolutePath());
			}
	    	return file.getAbsolutePath();
	    }
	    throw new InstrumentationException("cannot locate jar file");
	}

	/**
	 * Attaches to the running vm and loads the jar file located by
	 * {@link #locateInstrumentationHolderJarPath()} as a java agent.
	 */
	private synchronized static void loadAgent() throws InstrumentationException {
		// Once the instrumentation is set, later constructions skip attaching; being static and
		// synchronized keeps two threads from attaching at once.
		if (InstrumentationHolder.getInst() != null) {
			return;
		}
		String jarFilePath = locateInstrumentationHolderJarPath();
		String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
		// The runtime name is taken as "pid@host", so the text before '@' is used as the process
		// id.
		int atIndex = nameOfRunningVM.indexOf('@');
		String pid = nameOfRunningVM.substring(0, atIndex);
		if (pid == null) {
			throw new InstrumentationException("Cannot determine process id: " + atIndex);
		}
		if (LOG.isDebugEnabled()) {
			  LOG.debug("nameOfRunningVM: " + nameOfRunningVM + " PID of the running JVM: " + pid);
		}
		try {
			VirtualMachine vm = VirtualMachine.attach(pid);
			try {
			  vm.loadAgent(jarFilePath, "");
			} finally {
				// Detaching in finally releases the attach connection even when loading the agent
				// fails.
				vm.detach();
			}
		}
		catch (NoClassDefFoundError err) {
			// A missing Attach API class is turned into an InstrumentationException, which
			// SizeInfoFactory catches to fall back to the calculated sizer.
			throw new InstrumentationException("tools.jar from sdk is not found in classpath", err);
		}
		catch (Exception e) {
		  throw new InstrumentationException(e);
		}
		// The agent can load without setting the holder, so this is checked separately.
		if (InstrumentationHolder.getInst() == null) {
			throw new InstrumentationException("Instrumentation is null");
		}
	}
}
