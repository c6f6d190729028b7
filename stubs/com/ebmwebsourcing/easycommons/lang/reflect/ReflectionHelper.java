/*
 * A stand-in for the outside helper ReflectionHelper: only the member that the tests call, written from its
 * caller.
 */
package com.ebmwebsourcing.easycommons.lang.reflect;

import java.lang.reflect.Field;

/**
 * Stand-in for a reflection helper.
 */
public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    /**
     * Returns the value of a private field of a class on an object.
     *
     * @param clazz the class that declares the field
     * @param object the object whose field is read
     * @param fieldName the name of the field
     * @return the value of the field
     */
    public static Object getPrivateFieldValue(final Class<?> clazz, final Object object, final String fieldName) {
        try {
            final Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (final NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot read the field " + fieldName + " of " + clazz.getName(), e);
        }
    }
}
