package beldetia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
	public void failSafeSizesTheGraphOrFallsBackToTheRoot() {
		ObjectSizeInfo<SelfSizeInfo> failSafe = factory.getFailSafe();
		assertEquals(24 + 416, failSafe.deepSizeOf(new Root(new int[100])));
		// java.lang is closed to reflection, so the String cannot be walked
		assertEquals(7, failSafe.deepSizeOf(new Root("text")));
	}

	@Test
	public void humanReadableUnits() {
		assertEquals("1024 B", CalculatedSize.humanReadable(1024));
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
		assertEquals(16, factory.getCalculatedOnly().deepSizeOf(new WithNoSize()));
	}

	@Test
	public void staticFieldIsLeftOut() {
		assertEquals(16, factory.getCalculatedOnly().deepSizeOf(new WithStatic()));
	}

	@Test
	public void arraysCountHeaderPlusElements() {
		ObjectSizeInfo<Object> sizer = factory.getCalculatedOnly();
		assertEquals(416, sizer.deepSizeOf(new int[100]));
		// 16 header + 2 references, and the shared node once
		Node node = new Node();
		assertEquals(24 + 24, sizer.deepSizeOf(new Object[] { node, node }));
	}

	@Test
	public void objectInACycleIsCountedOnce() {
		Node a = new Node();
		Node b = new Node();
		a.next = b;
		b.next = a;
		assertEquals(48, factory.getCalculatedOnly().deepSizeOf(a));
	}
}
