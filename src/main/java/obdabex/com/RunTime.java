package obdabex.com;

/**
 * State kept while the app runs: the key type last chosen in a dialog and the last known
 * location (0 while none is known).
 */
public class RunTime {

    public static int KeyType = 0;
    public static double latitude = 0;
    public static double longitude = 0;
}
