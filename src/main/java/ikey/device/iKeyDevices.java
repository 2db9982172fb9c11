/*
 * Declares one enum naming three connection types.
 */
package ikey.device;

public interface iKeyDevices {
    enum ConnectType
    {
        USB,
        BLE,
        WIFI
    }
}
