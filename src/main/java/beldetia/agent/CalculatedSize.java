package beldetia.agent;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Calculate the memory size of a given object. It is a quasi deterministic algorithm (since the
 * base size of fields and garbage collector can vary) but its output is close to the real memory
 * consumption of a java object.
 * 
 */
public class CalculatedSize extends ObjectGraphTraverser implements CalculatedObjectSizeInfo {

    /**
     * Each constant below is a size in bytes that sizeOf adds per field or array element; a
     * reference always counts 4 bytes, even on a 64-bit VM.
     */
    private static final Log LOG = LogFactory.getLog(CalculatedSize.class);

    public static final int BYTE = 1;
    public static final int BOOLEAN = BYTE;
    public static final int CHAR = 2;
    public static final int SHORT = CHAR;
    public static final int INT = 4;

    /**
     * sizeof(float) in java
     */
    public static final int FLOAT = INT;

    public static final int LONG = 8;
    /**
     * sizeof(double) in java
     */
    public static final int DOUBLE = LONG;

    public static final int REFERENCE_TO_OBJECT = INT;

    /**
     * Many VM's communicate word-wise. As such, most VM's round field allocations up to eight byte
     * boundaries.
     */
    public static final int GRANULARITY = 8;

    /**
     * Object header size in bytes, depending on the java bit representation.
     */
    private final int objectHeader;
    private final int arrayHeader;

    /**
     * Reads the data model once; a missing property makes parseInt throw, so construction fails
     * instead of guessing a header size.
     */
    public CalculatedSize() {
        int jvmBit = Integer.parseInt(System.getProperty("sun.arch.data.model"));
        if (LOG.isDebugEnabled()) {
            LOG.debug("Java VM bit representation: " + System.getProperty("sun.arch.data.model"));
        }
        if (jvmBit == 32) {
            objectHeader = 2 * REFERENCE_TO_OBJECT;
        }
        else if (jvmBit == 64) {
            // On 64 bits the header is 2 * 4 + 4 = 12 bytes, and on 32 bits it is 2 * 4 = 8.
            objectHeader = 2 * REFERENCE_TO_OBJECT + INT;
        } else {
            throw new IllegalStateException("java bit representation cannot be determined");
        }
        // An array header carries one int more than an object header for the length: 16 bytes on
        // 64 bits, 12 on 32 bits.
        arrayHeader = objectHeader + INT;
    }

    /**
     * the object header size can be queried for java bit representation 32 bit: 8 byte 64bit: 12
     * byte
     * 
     * @return the object header size in bytes
     */
    int getObjectHeader() {
        return objectHeader;
    }

    /**
     * Rounds up to the next multiple of GRANULARITY: 12 gives 16, 16 stays 16, and 0 stays 0.
     */
    static long roundUp(long size) {
        return (long) Math.ceil(size / (double) GRANULARITY) * GRANULARITY;
    }

    /**
     * Returns the memory foot print of a primitive type. The boolean type is counted as one byte.
     * 
     * @param c
     * @return memory foot print of a primitive type in bytes
     */
    private int memoryFootPrintOfAPrimitiveField(Class c) {
        if (!c.isPrimitive()) {
            throw new IllegalArgumentException("primitive field is expected but found: " + c.getName());
        }
        if (c.equals(Byte.TYPE)) {
            return BYTE;
        }
        if (c.equals(Boolean.TYPE)) {
            return BOOLEAN;
        }
        if (c.equals(Character.TYPE)) {
            return CHAR;
        }
        if (c.equals(Short.TYPE)) {
            return SHORT;
        }
        if (c.equals(Integer.TYPE)) {
            return INT;
        }
        if (c.equals(Float.TYPE)) {
            return FLOAT;
        }
        if (c.equals(Long.TYPE)) {
            return LONG;
        }
        if (c.equals(Double.TYPE)) {
            return DOUBLE;
        }
        throw new IllegalStateException("Field could not be parsed: " + c.getName());
    }

    /**
     * it adds the primitive field varieties
     * 
     * @param o
     * @return the size of the array object
     */
    private long arrayObjectSize(Object o) {
        Class t = o.getClass();
        if (!t.isArray()) {
            throw new IllegalArgumentException(t.getName() + " is expected to be an array.");
        }
        long size = 0;
        if (t.getComponentType().isPrimitive()) {
            size += memoryFootPrintOfAPrimitiveField(t.getComponentType());
        } else {
            size += REFERENCE_TO_OBJECT;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("array header: " + arrayHeader + " mem footprint:" + size + " * length: "
                    + Array.getLength(o));
        }
        return arrayHeader + size * Array.getLength(o);
    }

    private static boolean isComputable(Field field) {
        if (field.getAnnotation(NoSize.class) != null) {
            return false;
        }
        if (Modifier.isStatic(field.getModifiers())) {
            return false;
        }
        return true;
    }

    @Override
    public long sizeOf(Object object) {
        long size;
        if (object.getClass().isArray()) {
            size = arrayObjectSize(object);
        } else {
            // E.g. on 64 bits an object with one int and one reference field is 12 + 4 + 4 = 20,
            // rounded up to 24.
            size = objectHeader;
            List<Field> f = getAllFields(new ArrayList<>(), object.getClass());
            if (LOG.isDebugEnabled()) {
                LOG.debug("object header: " + size + " field count: " + f.size());
            }
            for (Field field : f) {
                Class t = field.getType();
                if (isComputable(field)) {
                    if (t.isPrimitive()) {
                        size += memoryFootPrintOfAPrimitiveField(t);
                    } else {
                        size += REFERENCE_TO_OBJECT;
                    }
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("field found: " + field.getName() + " size so far: " + size);
                }
            }
        }
        return roundUp(size);
    }

}
