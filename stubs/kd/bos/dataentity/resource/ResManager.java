/*
 * Stand-in for the ERP platform (kd.bos): multilingual texts; this stand-in has one language and
 * returns the text as given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
