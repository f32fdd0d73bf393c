/*
 * Writes named instance fields through reflection, including private and final ones;
 * Session.readObject depends on this to restore its final fields.
 */
package com.meldelix.sdk.economy.core;

import java.lang.reflect.Field;

class ReflectionUtils {
	private static Field getAccessibleField(Object object, String fieldName)
            throws NoSuchFieldException {
        // getDeclaredField searches only the runtime class of object and not its superclasses, so
        // a field inherited from a parent throws NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }

    public static void setObjectField(Object object, String fieldName, Object fieldValue)
            throws NoSuchFieldException, IllegalAccessException {
    	getAccessibleField(object, fieldName).set(object, fieldValue);
    }

    public static void setLongField(Object object, String fieldName, long fieldValue)
            throws NoSuchFieldException, IllegalAccessException {
    	getAccessibleField(object, fieldName).setLong(object, fieldValue);
    }

    public static void setIntField(Object object, String fieldName, int fieldValue)
            throws NoSuchFieldException, IllegalAccessException {
    	getAccessibleField(object, fieldName).setInt(object, fieldValue);
    }
}
