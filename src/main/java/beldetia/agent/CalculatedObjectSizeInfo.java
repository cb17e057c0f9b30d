package beldetia.agent;

/**
 * A tag interface for object sizers; {@link SizeInfoFactory} looks up its implementation through
 * the {@link java.util.ServiceLoader}.
 */
public interface CalculatedObjectSizeInfo extends ObjectSizeInfo<Object> {
}
