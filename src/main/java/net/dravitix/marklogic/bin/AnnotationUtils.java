package net.dravitix.marklogic.bin;

import com.xqj2.proxy.XQCastAs;
import com.xqj2.proxy.XQFunctionName;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.w3c.dom.Node;

/**
 * Class: AnnotationUtils
 * <p>
 * Reads the proxy annotations and maps a proxy method's Java types to the
 * conversions of {@link ItemValues}.
 * </p>
 */
public final class AnnotationUtils {
    private AnnotationUtils() {
    }

    public static boolean isCastAs(Annotation a) {
        return a instanceof XQCastAs;
    }

    /**
     * The method's XQFunctionName annotation, or null when it has none.
     */
    public static XQFunctionName getFunctionName(Method m) {
        return m.getAnnotation(XQFunctionName.class);
    }

    /**
     * The Java type to ask {@link ItemValues#getValueAs} for: primitives give
     * their box, arrays their component type, and Object (any value) null,
     * the default conversion.
     */
    public static Class<?> xdmTypeFor(Class<?> type) {
        if (type.isArray())
            return xdmTypeFor(type.getComponentType());
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        if (type == char.class) return Character.class;
        return type == Object.class ? null : type;
    }

    /**
     * Whether the type is an array of DOM nodes.
     */
    public static boolean isNodeArray(Class<?> type) {
        return type.isArray() && Node.class.isAssignableFrom(type.getComponentType());
    }
}
