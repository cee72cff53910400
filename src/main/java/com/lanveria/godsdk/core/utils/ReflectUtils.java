package com.lanveria.godsdk.core.utils;

import java.lang.reflect.Method;

/**
 * 反射工具; 只找 public 成员 (包括接口声明的), 异常交给调用者
 */
public class ReflectUtils {
    private static final Class<?>[] NO_TYPES = new Class<?>[0];
    private static final Object[] NO_ARGS = new Object[0];

    public static Class<?> getClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    /** null types and args mean the no-argument constructor. */
    public static Object constructObject(Class<?> clazz, Class<?>[] types, Object[] args) throws Exception {
        return clazz.getConstructor(types == null ? NO_TYPES : types).newInstance(args == null ? NO_ARGS : args);
    }

    /** null types and args mean a method without arguments. */
    public static Object invokeMethod(Class<?> clazz, String methodName, Class<?>[] types, Object target, Object[] args)
            throws Exception {
        return clazz.getMethod(methodName, types == null ? NO_TYPES : types).invoke(target, args == null ? NO_ARGS : args);
    }

    public static Object invokeMethod(String className, String methodName, Class<?>[] types, Object target, Object[] args)
            throws Exception {
        return invokeMethod(getClass(className), methodName, types, target, args);
    }

    public static Method getMethod(String className, String methodName, Class<?>[] types) throws Exception {
        return getClass(className).getMethod(methodName, types == null ? NO_TYPES : types);
    }
}
