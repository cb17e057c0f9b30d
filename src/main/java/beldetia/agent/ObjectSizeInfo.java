package beldetia.agent;

/**
 * General purpose object sizer.
 * 
 * @param <S>
 *            input object type of the implementing class
 */
public interface ObjectSizeInfo<S> {

    /**
     * It calculates the non accessible memory size of an object deeply. It accepts a self sized
     * object as the <tt>root</tt> of the object graph, so inner classed can queried for
     * approximative size, furthermore the sub class implementations are always able to return size
     * even after abnormal internal execution.
     * <p>
     * The returned quantity value represents the size of the full object graph, including the added
     * size of the root object.
     * </p>
     * 
     * @return the memory size of the object, in octets
     */
    long deepSizeOf(S root);

}
