/* Stand-in for the platform's ResManager: no translations here, so a resource string is its default text. */
package kd.bos.dataentity.resource;

public class ResManager {

    /** Returns the default text; with arguments given it is formatted by String.format. */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
