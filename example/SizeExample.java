/*
 * Builds a list holding a string and a 1000-element int array, then sizes that whole graph with
 * two sizers from one factory: the best one it can offer and the reflection-only calculated one.
 * Each line printed gives the sizer's class name, the byte count and its human-readable form.
 */
import java.util.ArrayList;
import java.util.List;

import beldetia.agent.CalculatedSize;
import beldetia.agent.ObjectSizeInfo;
import beldetia.agent.SizeInfoFactory;

/**
 * Sizes a small object graph through the factory's sizers and prints the sizes.
 */
public class SizeExample {

	public static void main(String[] args) {
		List<Object> graph = new ArrayList<>();
		graph.add("hello");
		graph.add(new int[1000]);

		SizeInfoFactory factory = new SizeInfoFactory();
		// Without an attached agent this falls back to the calculated sizer, so both printed lines
		// can match.
		ObjectSizeInfo<Object> best = factory.getBestImplementationUCanget();
		ObjectSizeInfo<Object> calculated = factory.getCalculatedOnly();
		print(best, graph);
		print(calculated, graph);
	}

	private static void print(ObjectSizeInfo<Object> sizer, Object graph) {
		long size = sizer.deepSizeOf(graph);
		System.out.println(sizer.getClass().getSimpleName() + ": " + size + " bytes = "
				+ CalculatedSize.humanReadable(size));
	}
}
