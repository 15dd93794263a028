/*
 * Reads and writes fields by name through reflection, finding the first class from the object's
 * own class upward that declares the name and making that field accessible. Access failures are
 * printed and reported as null or false instead of thrown.
 */
package org.norvevik.runtime.loader;

import java.lang.reflect.Field;

public class ReflectionUtils {
    public static <T> T getFieldValueAs(Class<T> retType, Object parent, String varName) {
        Field f = findField(parent.getClass(), varName);
        try {
            return (T) f.get(parent);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Object getFieldValue(Object parent, String varName) {
        Field f = findField(parent.getClass(), varName);
        try {
            return f.get(parent);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Field findField(Class<?> cls, String name) {
        Field f = null;
        while (cls != null) {
            try {
                f = cls.getDeclaredField(name);
                break;
            } catch (NoSuchFieldException e) {
                // Climbing until getSuperclass yields null means a subclass field hides a
                // same-named superclass field.
                cls = cls.getSuperclass();
            }
        }
        if (f != null)
            f.setAccessible(true);
        // Null when no class in the chain declares the name.
        return f;
    }

    public static boolean setFieldValue(Field field, Object value, Object newValue) {
        try {
            // For a static field the target object is ignored.
            field.set(value, newValue);
            return true;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean setFieldValueByName(Object parent, String varName, Object newValue) {
        Field f = findField(parent.getClass(), varName);
        return setFieldValue(f, parent, newValue);
    }
}
