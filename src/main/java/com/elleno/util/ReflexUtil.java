/*
 * Follows a dotted path through an object by reflection, reading one declared field per recursive
 * eval call. The path ends by reading a field or by calling a method that may take an argument, a
 * literal parsed from parentheses and a trailing string. text2Type gives that literal a type, and
 * toPrimitive lets the method lookup match primitive parameters. Every failure is logged and
 * returns null.
 */
package com.elleno.util;

import java.lang.reflect.Field;

public class ReflexUtil {
    /**
     * Empty text gives null, JSON gives a JsonModal, quoted text gives the text without its
     * quotes, and true/false gives a Boolean. Text matching the numeric pattern gives a Float or
     * an Integer.decode result, depending on LangUtil.contains(text, ".e"). Any other text stays a
     * String. A failed decode throws into eval's catch.
     */
    private static Object text2Type(String text) {
        if (!LangUtil.hasLength(text)) return null;
        Object result = text;
        if (LangUtil.hasJson(text)) {
            result = new JsonModal(text);
        } else if (text.matches("^[\"'].*[\"']$")) {
            result = text.substring(1, text.length() - 1);
        } else if (text.matches("(true)|(false)")) {
            result = Boolean.valueOf(text);
        } else if (text.matches("[\\-\\+0]*x*\\d*(\\.\\d+)*(e[\\-\\+]*\\d+)*")) {
            if (LangUtil.contains(text, ".e"))
                result = Float.parseFloat(text);
            else
                result = Integer.decode(text);
        }
        return result;
    }
    /**
     * Lets getDeclaredMethod match primitive parameters, so an Integer literal finds getData(int,
     * String) rather than getData(Integer, String); other classes pass through unchanged.
     */
    private static Class<?> toPrimitive(Class<?> clazz) {
        if (clazz == Integer.class) return Integer.TYPE;
        else if (clazz == Long.class) return Long.TYPE;
        else if (clazz == Float.class) return Float.TYPE;
        else if (clazz == Double.class) return Double.TYPE;
        else if (clazz == Boolean.class) return Boolean.TYPE;
        else return clazz;
    }
    /**
     * evaluate, invoke method with reflex
     * @param currVal current val
     * @param method method name(full), delimiter is dot(.)
     * @param targ param arg value
     * return null when exception or result is null
     * support a.b.c(d)
     */
    public static Object eval(Object currVal, Class<?> argClass, Object argVal, String method, String targ) {
        try {
            // With no method, targ is the path to follow. When targ is also empty, a String argVal
            // becomes the method path and is evaluated without an argument, and any other argVal
            // gives null.
            if (LangUtil.isEmpty(method)) {
                if (LangUtil.isEmpty(targ)) {
                    if (argVal instanceof String) {
                        return eval(currVal, null, null, (String) argVal, null);
                    }
                } else {
                    int ati = targ.indexOf('.');
                    // With no dot past the first character, targ is called on currVal with argVal
                    // typed as argClass, or as argVal's runtime class when argClass is null; a
                    // null argVal calls a no-argument method.
                    if (ati <= 0) {
                        if (argVal != null) {
                            return currVal.getClass().getDeclaredMethod(targ,
                                    argClass == null ? argVal.getClass() : argClass
                            ).invoke(currVal, argVal);
                        } else {
                            return currVal.getClass().getDeclaredMethod(targ).invoke(currVal);
                        }
                    }
                    //a.b.getData, one level for getting each call
                    Field field = currVal.getClass().getDeclaredField(targ.substring(0, ati));
                    field.setAccessible(true);
                    Object child = field.get(currVal);
                    if (child != null) return eval(child, argClass, argVal, null, targ.substring(ati + 1));
                }
            } else {
                //a.b.getData
                int sti = LangUtil.indexOf(method, '.', '(');
                // In this mode targ is not a path but the trailing String passed to the method.
                if (sti <= 0) {
                    sti = method.indexOf('(');//getData(.name)*
                    if (sti > 0) {
                        // For "getData(5)" with a null argVal and targ "name", data is Integer 5
                        // and getData(int, String) is called with (5, "name"). "getData()" gives
                        // null data and calls getData(String). Without a ')', lastIndexOf gives
                        // -1, the substring throws and the result is null.
                        Object data = text2Type(method.substring(sti + 1, method.lastIndexOf(')')));
                        if (data != null) {
                            if (argVal != null) {
                                return currVal.getClass().getDeclaredMethod(method.substring(0, sti),
                                        argClass == null ? argVal.getClass() : argClass, toPrimitive(data.getClass()), String.class
                                ).invoke(currVal, argVal, data, targ);
                            } else {
                                return currVal.getClass().getDeclaredMethod(method.substring(0, sti),
                                        toPrimitive(data.getClass()), String.class
                                ).invoke(currVal, data, targ);
                            }
                        } else {
                            if (argVal != null) {
                                return currVal.getClass().getDeclaredMethod(method.substring(0, sti),
                                        argClass == null ? argVal.getClass() : argClass, String.class
                                ).invoke(currVal, argVal, targ);
                            } else {
                                return currVal.getClass().getDeclaredMethod(method.substring(0, sti), String.class
                                ).invoke(currVal, targ);
                            }
                        }
                    }
                    //a.b... one level for getting each call
                    Field field = currVal.getClass().getDeclaredField(method);
                    field.setAccessible(true);
                    return field.get(currVal);

                } else {//sti>0
                    // The field before sti is read, and the rest of the method path is evaluated
                    // on its value, one level per call.
                    Field field = currVal.getClass().getDeclaredField(method.substring(0, sti));
                    field.setAccessible(true);
                    Object child = field.get(currVal);
                    if (child != null) return eval(child, argClass, argVal, method.substring(sti + 1), targ);
                }
            }
        } catch (NoSuchMethodException e) {
            // Lookup misses fall through to the shared null return, so a missing member looks the
            // same as a null result.
            Logger.t("ReflexUtil", "method not found: " + e.getMessage(), Logger.LEVEL_WARN);
        } catch (NoSuchFieldException e) {
            Logger.t("ReflexUtil", "field not found: " + e.getMessage(), Logger.LEVEL_WARN);
        } catch (Exception e) {
            Logger.t("ReflexUtil", "invoke method error", e);
        }
        return null;
    }

}
