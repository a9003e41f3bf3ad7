/*
 * Both lookups resolve the class by name and use getDeclared*, so only members declared on that
 * exact class are found, not inherited ones. setAccessible lets private members be reached.
 */
package com.yy.gamesdk.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Calls methods and reads fields by reflection; returns null on failure.
 */
public class RefInvoke {

	public static Object invokeStaticMethod(String className, String methodName, Class[] paramTypes, Object[] paramValues) {
		// Passes a null target, which Method.invoke accepts only for a static method; an instance
		// method ends in the caught exception and null.
		return invokeMethod(className, methodName, null, paramTypes, paramValues);
	}

	public static Object invokeMethod(String className, String methodName, Object obj, Class[] paramTypes, Object[] paramValues) {
		try {
			// Null type or value arrays are treated as a call with no arguments.
			Method method = Class.forName(className).getDeclaredMethod(methodName, paramTypes == null ? new Class[0] : paramTypes);
			method.setAccessible(true);
			// A void method also yields null, the same as a failure.
			return method.invoke(obj, paramValues == null ? new Object[0] : paramValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Object getFieldOjbect(String className, Object obj, String fieldName) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			// For a static field, obj may be null.
			return field.get(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
