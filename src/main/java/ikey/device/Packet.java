package ikey.device;

/**
 * One command for the device, as the link sends it.
 */
public class Packet {

    public final byte[] data;

    public Packet(byte[] data) {
        this.data = data;
    }
}
