/*
 * Thin helpers over java.lang.reflect for building instances through any declared constructor and
 * for finding and invoking public static methods.
 */
package com.syronor.knowction;

import android.support.annotation.NonNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class Reflections {

    /**
     * 获取指定类，指定参数的构造器
     */
    private static <T> Constructor<T> getConstructor(@NonNull Class<T> clazz, Class<?>... types) throws Exception{
        return clazz.getDeclaredConstructor(types);
    }

    /**
     * 取构造函数用newInstance()来得到所对应的类的实例
     */
    public static <T> T newInstance(@NonNull Class<T> clazz, Class[] types, Object... args) throws Exception{
        // getDeclaredConstructor also finds non-public constructors, and setAccessible lets them
        // run; types must match the declared parameters exactly, and an empty array, as ApiClient
        // passes, selects the no-argument constructor.
        Constructor<T> constructor = getConstructor(clazz, types);
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    /**
     * 获取指定类中指定名称和参数类型的公有静态方法，非静态方法返回 null
     */
    public static Method getStaticMethod(@NonNull Class<?> clazz, @NonNull String method, Class<?>... types) throws Exception{
        Method m = clazz.getMethod(method, types);

        // getMethod throws NoSuchMethodException when no public method matches; a match that is
        // not static yields null.
        if (!Modifier.isStatic(m.getModifiers()))
            return null;
        else
            return m;
    }

    /**
     * 调用方法
     */
    public static Object invokeMethod(@NonNull Method m, Object obj, Object... args) throws Exception{
        boolean wasAccessible = m.isAccessible();
        if (!wasAccessible) m.setAccessible(true);

        Object retVal = m.invoke(obj, args);
        if (!wasAccessible) m.setAccessible(false);

        return retVal;
    }
}
