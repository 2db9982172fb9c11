// Part of the stand-in for the key device (see DeviceStandIn) under Robolectric: not the device.
package host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Part of the key device stand-in (see DeviceStandIn), not a device: a Robolectric shadow of a USB
 * connection whose other end is the stand-in. Packets written to an OUT endpoint reach the
 * stand-in at once; reads of an IN endpoint wait for its answers. Registered for all tests in
 * robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class UsbDeviceEnd extends ShadowUsbDeviceConnection {

    private DeviceStandIn device = null;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // the connection belongs to the stand-in plugged in when it was first used
        if (device == null && DeviceStandIn.usb != null && DeviceStandIn.usb.app == RuntimeEnvironment.getApplication())
            device = DeviceStandIn.usb;
        if (device == null) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return device.write(buffer, offset, length);
        return device.read(buffer, offset, length, timeout);
    }
}
