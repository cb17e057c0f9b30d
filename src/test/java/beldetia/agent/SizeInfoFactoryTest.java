/*
 * Checks the sizers that SizeInfoFactory hands out against fixed byte counts on small fixture
 * classes. The expected counts assume a 12-byte object header, a 16-byte array header, 4-byte ints
 * and references, and rounding up to 8 bytes. The tests also cover which sizer is chosen when the
 * agent is missing, the fail-safe fallback to a root's own size, shared and cyclic objects counted
 * once, a deep chain, and humanReadable formatting.
 */
package beldetia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * The reflection, factory, fail-safe, {@link NoSize} and humanReadable jobs, through
 * {@link SizeInfoFactory} as a caller uses it. Classes come from target/classes here, so no agent
 * can be attached.
 */
public class SizeInfoFactoryTest {

	static class Node {
		int value;
		Node next;
	}

	static class WithStatic {
		static int[] shared = new int[100];
		int value;
	}

	static class WithNoSize {
		int value;
		@NoSize
		int[] skipped = new int[100];
	}

	/**
	 * getSize's 7 is what the fail-safe sizer returns when the graph below a Root cannot be
	 * walked.
	 */
	static class Root implements SelfSizeInfo {
		int value;
		Object ref;

		Root(Object ref) {
			this.ref = ref;
		}

		@Override
		public long getSize() {
			return 7;
		}
	}

	private final SizeInfoFactory factory = new SizeInfoFactory();

	@Test
	public void calculatedSizeRoundsHeaderAndFieldsUp() {
		// 12 header + 4 int + 4 reference = 20, rounded up to 24
		assertEquals(24, factory.getCalculatedOnly().deepSizeOf(new Node()));
	}

	@Test
	public void bestImplementationFallsBackToCalculatedWithoutJar() {
		assertTrue(factory.getBestImplementationUCanget() instanceof CalculatedSize);
	}

	@Test
	public void bestImplementationFallsBackWhenTheAgentClassIsMissing() throws Exception {
		// loads this library anew, without InstrumentationHolder, as if the agent were left out
		URL classes = SizeInfoFactory.class.getProtectionDomain().getCodeSource().getLocation();
		// Loads beldetia.agent classes child-first from the library's own location, so this
		// SizeInfoFactory is a fresh copy that cannot see InstrumentationHolder, while every other
		// class comes from the parent.
		ClassLoader withoutAgent = new URLClassLoader(new URL[] { classes }, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.equals(InstrumentationHolder.class.getName())) {
					throw new ClassNotFoundException(name);
				}
				if (!name.startsWith("beldetia.agent.")) {
					return super.loadClass(name, resolve);
				}
				// findLoadedClass stops a class from being defined twice by this loader, which
				// would raise a LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}
		};
		Thread thread = Thread.currentThread();
		ClassLoader contextLoader = thread.getContextClassLoader();
		// The factory may resolve classes through the context loader, so it is swapped here and
		// restored in finally for the tests that follow.
		thread.setContextClassLoader(withoutAgent);
		try {
			Class<?> factoryClass = withoutAgent.loadClass(SizeInfoFactory.class.getName());
			Object best = factoryClass.getMethod("getBestImplementationUCanget")
					.invoke(factoryClass.getConstructor().newInstance());
			// Names are compared because a class from the other loader is a distinct Class, so
			// instanceof would fail.
			assertEquals(CalculatedSize.class.getName(), best.getClass().getName());
		} finally {
			thread.setContextClassLoader(contextLoader);
		}
	}

	@Test
	public void failSafeSizesTheGraphOrFallsBackToTheRoot() {
		ObjectSizeInfo<SelfSizeInfo> failSafe = factory.getFailSafe();
		// Root is 12 + 4 + 4 = 20, rounded to 24, and the array is 16 + 400 = 416.
		assertEquals(24 + 416, failSafe.deepSizeOf(new Root(new int[100])));
		// java.lang is closed to reflection, so the String cannot be walked
		assertEquals(7, failSafe.deepSizeOf(new Root("text")));
	}

	@Test
	public void humanReadableUnits() {
		assertEquals("1024 B", CalculatedSize.humanReadable(1024));
		// 1536 bytes is 1.5 kB, which is shown rounded to 2 kB.
		assertEquals("2 kB", CalculatedSize.humanReadable(1536));
		// stops at GB: 2048 GB is not turned into a larger unit
		assertEquals("2048 GB", CalculatedSize.humanReadable(2048L * 1024 * 1024 * 1024));
	}

	@Test(expected = IllegalArgumentException.class)
	public void humanReadableRejectsNegativeSize() {
		CalculatedSize.humanReadable(-1);
	}

	@Test
	public void noSizeFieldIsLeftOut() {
		// Only the header and the int count: 12 + 4 = 16. The skipped array is left out.
		assertEquals(16, factory.getCalculatedOnly().deepSizeOf(new WithNoSize()));
	}

	@Test
	public void staticFieldIsLeftOut() {
		assertEquals(16, factory.getCalculatedOnly().deepSizeOf(new WithStatic()));
	}

	@Test
	public void arraysCountHeaderPlusElements() {
		ObjectSizeInfo<Object> sizer = factory.getCalculatedOnly();
		// 16-byte header plus 100 ints of 4 bytes each.
		assertEquals(416, sizer.deepSizeOf(new int[100]));
		// 16 header + 2 references, and the shared node once
		Node node = new Node();
		assertEquals(24 + 24, sizer.deepSizeOf(new Object[] { node, node }));
	}

	@Test
	public void longChainIsSizedWithoutOverflowingTheStack() {
		Node head = null;
		// A 100000-node chain would overflow the stack if the walk recursed once per reference.
		for (int i = 0; i < 100000; i++) {
			Node node = new Node();
			node.next = head;
			head = node;
		}
		assertEquals(24L * 100000, factory.getCalculatedOnly().deepSizeOf(head));
	}

	@Test
	public void objectInACycleIsCountedOnce() {
		Node a = new Node();
		Node b = new Node();
		a.next = b;
		b.next = a;
		// Two 24-byte nodes. The back reference from b to a adds nothing.
		assertEquals(48, factory.getCalculatedOnly().deepSizeOf(a));
	}
}
