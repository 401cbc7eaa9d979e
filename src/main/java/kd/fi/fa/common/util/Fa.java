/*
 * Builds field and property strings for queries and dynamic objects by joining names with commas
 * or dots, or by appending _id.
 */
package kd.fi.fa.common.util;

/**
 * 字段名拼接
 */
public class Fa {

    /**
     * 以逗号连接字段，如 "id,number"
     */
    public static String comma(String... fields) {
        return String.join(",", fields);
    }

    /**
     * 以点连接属性路径，如 "depreuse.id"
     */
    public static String dot(String... properties) {
        return String.join(".", properties);
    }

    /**
     * 引用属性的id，如 "org_id"
     */
    public static String id(String property) {
        return property + "_id";
    }
}
