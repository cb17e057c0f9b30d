/*
 * Computes the deep size of an object graph: deepSizeOf starts at the root and reaches objects
 * through array elements and through non-static, non-primitive fields not marked @NoSize, adding
 * the shallow size that the subclass's sizeOf gives for each. An identity map marks visited
 * objects, so shared or cyclic references are counted once. Primitive field values are counted
 * only inside their owner's shallow size. getAllFields is also used by CalculatedSize to list
 * inherited fields.
 */
package beldetia.agent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Walks the object graph by reflection and sums up the size of each object reached once.
 * 
 */
abstract class ObjectGraphTraverser implements CalculatedObjectSizeInfo {

    private static final Log LOG = LogFactory.getLog(ObjectGraphTraverser.class);

    /**
     * Returns the shallow size of one object without following its references.
     */
    abstract long sizeOf(Object object);

    static final boolean SKIP_STATIC_FIELD = true;

    static final boolean SKIP_FINAL_FIELD = false;

    static final boolean SKIP_FLYWEIGHT_FIELD = false;

    /**
     * @param size
     * @throws IllegalArgumentException
     *             if <tt>size</tt> is a negative value
     * @return the size with a unit from B to GB
     */
    public static String humanReadable(long size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative value not accepted: " + size);
        }
        String[] unit = { "B", "kB", "MB", "GB" };
        double kilo = 1024.;
        double retSize = size;

        int i = 0;
        // Divides by 1024 while the value is above 1024 and a larger unit remains; for example
        // 3,500,000 becomes 3417.97 then 3.34 and prints "3 MB", while exactly 1024 stays "1024 B"
        // because the test is strict.
        for (; i < unit.length - 1 && retSize > kilo; i++) {
            retSize /= kilo;
        }
        return new DecimalFormat("0").format(retSize) + " " + unit[i];
    }

    @Override
    public long deepSizeOf(Object object) {
        // Identity comparison counts two equal but distinct objects separately and never calls
        // their equals or hashCode.
        Map<Object, Object> doneObj = new IdentityHashMap<Object, Object>();
        // Objects still to be counted, with their depth: a stack instead of recursion, so a long
        // chain such as a linked list does not overflow the call stack.
        Deque<Map.Entry<Object, Integer>> toDo = new ArrayDeque<Map.Entry<Object, Integer>>();
        // Children are pushed and popped last-in first-out, so the walk goes depth-first.
        long size = this.deepSizeOf(object, doneObj, 0, toDo);
        while (!toDo.isEmpty()) {
            Map.Entry<Object, Integer> next = toDo.pop();
            size += this.deepSizeOf(next.getKey(), doneObj, next.getValue(), toDo);
        }
        return size;
    }

    private long deepSizeOf(Object o, Map<Object, Object> doneObj, int depth,
            Deque<Map.Entry<Object, Integer>> toDo) {
        // Null fields and elements are pushed like any other value and add nothing here.
        if (o == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("null object found");
            }
            return 0;
        }
        long size = 0;
        if (doneObj.containsKey(o)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Already counted: " + o.getClass().getName());
            }
            return 0;
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("counting: " + o.getClass().getName());
            }
            // The object is marked before its children are queued, so a reference back to itself
            // is seen as already counted.
            doneObj.put(o, null);
        }

        size = sizeOf(o);
        if (LOG.isDebugEnabled()) {
            LOG.debug("SIZEOF " + size + " name: " + o.getClass().getName());
        }
        // Matches arrays of any reference type, such as String[]; a primitive array goes to the
        // field branch, finds no declared fields and queues nothing, its elements already being in
        // sizeOf.
        if (o instanceof Object[]) {
            Object[] array = (Object[]) o;
            for (Object obj : array) {
                toDo.push(new SimpleEntry<Object, Integer>(obj, depth + 1));
            }
        } else {
            List<Field> fields = getAllFields(new ArrayList<Field>(), o.getClass());
            for (Field field : fields) {
                field.setAccessible(true);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("declared field name: " + field.getName());
                }
                Object obj;
                try {
                    // Every field is read, including those that isComputable then skips.
                    obj = field.get(o);
                } catch (IllegalArgumentException e) {
                    // Reflection failures become unchecked, which FailSafeSize catches to fall
                    // back to the root's own size.
                    throw new IllegalStateException(e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (isComputable(field)) {
                    toDo.push(new SimpleEntry<Object, Integer>(obj, depth + 1));
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Not computable: At depth: " + depth + " Field: " + field.getName());
                    }
                }
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Human readable: " + humanReadable(size));
        }
        return size;
    }

    static List<Field> getAllFields(List<Field> fields, Class<?> type) {
        // Appends the declared fields of the type and then of each superclass up to Object into
        // the same list; a field hidden by a subclass appears once for each declaring class.
        fields.addAll(Arrays.asList(type.getDeclaredFields()));

        if (type.getSuperclass() != null) {
            fields = getAllFields(fields, type.getSuperclass());
        }

        return fields;
    }

    private boolean isComputable(Field field) {
        if (field.getAnnotation(NoSize.class) != null) {
            return false;
        }
        // A primitive value is already part of its owner's shallow size and is not an object to
        // visit.
        if (field.getType().isPrimitive()) {
            return false;
        }
        if (Modifier.isStatic(field.getModifiers())) {
            return false;
        }
        return true;
    }

    /**
     * True for a canonical shared instance: an enum constant, an interned String, Boolean.TRUE or
     * FALSE, or a box identical to what valueOf returns, as for cached small values such as
     * Integer 100.
     */
    private boolean isSharedFlyweight(Object obj) {
        if (obj instanceof Comparable) {
            if (obj instanceof Enum) {
                return true;
            } else if (obj instanceof String) {
                // intern returns the pool's canonical instance, so identity with it means this
                // string is the pooled one.
                return (obj == ((String) obj).intern());
            } else if (obj instanceof Boolean) {
                return (obj == Boolean.TRUE || obj == Boolean.FALSE);
            } else if (obj instanceof Integer) {
                return (obj == Integer.valueOf(((Integer) obj).intValue()));
            } else if (obj instanceof Short) {
                return (obj == Short.valueOf(((Short) obj).shortValue()));
            } else if (obj instanceof Byte) {
                return (obj == Byte.valueOf(((Byte) obj).byteValue()));
            } else if (obj instanceof Long) {
                return (obj == Long.valueOf(((Long) obj).longValue()));
            } else if (obj instanceof Character) {
                return (obj == Character.valueOf(((Character) obj).charValue()));
            }
        }
        return false;
    }

}
