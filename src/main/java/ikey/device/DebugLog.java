/*
 * Collects key:value lines in one static string shared by every caller, until clear empties it.
 */
package ikey.device;

public class DebugLog {

    private static String DEBUG_LOG = "";

    public static void clear(){

        DEBUG_LOG = "";

    }

    /** The whole log, oldest line first. */
    public static String getLog() {
        return DEBUG_LOG;
    }

    public static void add(String key, String value){
        DEBUG_LOG += key + ":" + value + "\n";

    }

}
