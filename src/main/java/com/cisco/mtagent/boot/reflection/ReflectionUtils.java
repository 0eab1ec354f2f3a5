/*
 * Invokes declared methods and sets declared fields by name after setAccessible(true), so private
 * members are reachable. The getDeclared lookups find only members declared in the given class,
 * not inherited ones.
 */
package com.cisco.mtagent.boot.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {

	public Object executeMethod(String methodName, Class<?> clazz, Object target, Class<?>[] parameterTypes,
			Object[] args) throws Exception {
		Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
		method.setAccessible(true);
		return method.invoke(target, args);
	}

	public void setFieldValue(String fieldName, Class<?> clazz, Object target, Object value) throws Exception {
		Field field = clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(target, value);
	}
}
