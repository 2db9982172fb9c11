package obdabex.com;

/**
 * A Bluetooth LE device seen by a scan, as the device list shows it.
 */
public class DeviceDescription {

    public String Name;
    public String Address;
    public int rssi;
    public boolean checked;
    /** not seen by the latest scan */
    public boolean noVisible = false;

    public DeviceDescription(String name, String address, int rssi, boolean checked) {
        Name = name;
        Address = address;
        this.rssi = rssi;
        this.checked = checked;
    }

    public DeviceDescription(DeviceDescription d) {
        this(d.Name, d.Address, d.rssi, d.checked);
        noVisible = d.noVisible;
    }

    public DeviceDescription(DeviceDescription d, boolean noVisible) {
        this(d);
        this.noVisible = noVisible;
    }
}
