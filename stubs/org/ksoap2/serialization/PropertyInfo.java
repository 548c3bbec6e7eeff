/*
 * Stand-in for ksoap2's org.ksoap2.serialization.PropertyInfo (ksoap2 is not served by any
 * reachable registry): the name and type of one serializable property, with the type constants
 * that RemoteFile uses.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
    public static final Class<?> OBJECT_CLASS = Object.class;
    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;
    public static final Class<?> LONG_CLASS = Long.class;
    public static final Class<?> BOOLEAN_CLASS = Boolean.class;

    public String name;
    public Object type = OBJECT_CLASS;
}
