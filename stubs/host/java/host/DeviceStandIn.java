// Stand-in for the key device, used by tests and the start example under Robolectric: not the device.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import ikey.device.Devices;
import ikey.device.KeyTypes;
import ikey.device.TMDNull;
import utils.CodePageUtils;

/**
 * Stand-in for the key device (a key reader/writer of the TMD family), for tests and the start
 * example under Robolectric; it is not the device. It plays the device's end of the USB link (a
 * UsbDevice with a model's ids in ShadowUsbManager, answering through UsbDeviceEnd) and of the
 * Bluetooth LE link (a scan result whose GATT connection it answers, as a TMD6), and answers each
 * command the way the models' parsers in ikey.device read them.
 * Answers are 64 bytes; over BLE they are notified in pieces of 20.
 */
public class DeviceStandIn {

    /** The plugged USB stand-in, for UsbDeviceEnd. */
    static DeviceStandIn usb = null;
    private static int traffic = 0;

    private static final byte[] VERSION = {'1', '0', '5'};
    private static final int ANSWER = 64;
    private static final int NOTIFY = 20;
    private static final int CELLS = 100;
    private static final byte OK = (byte) 0x88;

    final Application app = RuntimeEnvironment.getApplication();
    private final String address;

    // USB end: answers wait in incoming until the link's reader takes them
    private UsbDevice usbDevice = null;
    private final Object lock = new Object();
    private final ArrayDeque<byte[]> incoming = new ArrayDeque<>();
    private boolean plugged = false;
    /** The reader took an answer and has not come back for the next: it is on its way to the link. */
    private boolean inTransit = false;

    // BLE end
    private BluetoothGatt gatt = null;
    private BluetoothGattCallback appCallback = null;
    private BluetoothGattCharacteristic characteristic = null;

    // the device
    private final List<byte[]> received = new ArrayList<>();
    private boolean writeMode = false;
    /** Key type and code bytes as the last write command carried them. */
    private byte[] writeKey = new byte[9];
    private boolean isMain = true;
    private byte mode = 0x31;
    private byte[] password = null;
    private byte[] tm01 = {1, 4, 0};
    private byte[] rw15 = {0, 0};
    private int lastType = 0;
    private byte[] lastCode = null;
    private final byte[] ds1996 = new byte[8192];
    private final byte[] tm2004 = new byte[64];
    private byte[] tm2004Rom = new byte[8];
    private boolean tm2004Mode = false;
    private int ds1996Block = -1;
    private int tm2004Block = -1;
    private final List<byte[]> archive = new ArrayList<>();
    private final Cell[] cells = new Cell[CELLS];
    private final List<Integer> silent = new ArrayList<>();
    private byte[] dumpPieces = null;
    private byte[] dump = null;
    private int dumpType = 0;

    /** A notebook cell. */
    public static class Cell {
        public final String label;
        public final int type;
        public final byte[] code;

        Cell(String label, int type, byte[] code) {
            this.label = label;
            this.type = type;
            this.code = code.clone();
        }
    }

    private DeviceStandIn(String address) {
        this.address = address;
    }

    /** A USB device with the ids of Devices.LIST[model] is attached (permission granted). */
    public static DeviceStandIn plugUsb(int model) {
        DeviceStandIn device = new DeviceStandIn(null);
        TMDNull target = Devices.LIST[model];
        UsbInterface usbInterface = new UsbInterface(0, 0, "", UsbConstants.USB_CLASS_HID, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, ANSWER, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, ANSWER, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        device.usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/00" + model, target.vendorID, target.productID, 0, 0, 0,
                "", "", "1.0", new UsbConfiguration[] {configuration}, "", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        device.plugged = true;
        usb = device;
        shadowOf((UsbManager) device.app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device.usbDevice, true);
        device.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice));
        return device;
    }

    /** A TMD6 advertising over Bluetooth LE: seen by running and later scans, connected through GATT. */
    public static DeviceStandIn advertiseBle(String name, String address, int rssi) {
        DeviceStandIn device = new DeviceStandIn(address);
        BluetoothAdapter adapter = ((BluetoothManager) device.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(address);
        shadowOf(bluetoothDevice).setName(name);
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(device::connected);
        ScanResult result = new ScanResult(bluetoothDevice, null, rssi, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        return device;
    }

    /** The app opened GATT: the stand-in offers its service and sits between the app and its callback. */
    private void connected(BluetoothGatt bluetoothGatt) {
        gatt = bluetoothGatt;
        ShadowBluetoothGatt shadow = shadowOf(bluetoothGatt);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new GattEnd());
        BluetoothGattService service = new BluetoothGattService(Devices.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(Devices.CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.notifyConnection(address);
    }

    private class GattEnd extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
            byte[] command = written.getValue().clone();
            appCallback.onCharacteristicWrite(g, written, status);
            command(command);
        }
    }

    /** The device is unplugged (USB) or out of reach (BLE). */
    public void unplug() {
        if (usbDevice != null) {
            synchronized (lock) {
                plugged = false;
                lock.notifyAll();
            }
            shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usbDevice);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        } else if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
            gatt = null;
        }
    }

    /** A key touched to the device; code in the app's order. */
    public void touchKey(int type, byte[] code) {
        if (type == 105 && tm2004Mode) {
            tm2004Rom = Arrays.copyOf(code, 8);
            tm2004Block = 0;
            nextBlock();
            return;
        }
        lastType = type;
        lastCode = code.clone();
        keyAnswer(type, code);
        if (type == 13) {
            ds1996Block = 0;
            nextBlock();
        }
    }

    /** Every command received, in order. */
    public List<byte[]> received() {
        synchronized (lock) {
            return new ArrayList<>(received);
        }
    }

    /** The last command received with that command byte, or null. */
    public byte[] last(int command) {
        List<byte[]> all = received();
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).length > 1 && (all.get(i)[1] & 0xFF) == command) return all.get(i);
        return null;
    }

    public void clearReceived() {
        synchronized (lock) {
            received.clear();
        }
    }

    /** Memory of the DS1996 (13) or TM2004 (105) that is touched next. */
    public void setMemory(int type, byte[] memory) {
        byte[] target = type == 13 ? ds1996 : tm2004;
        System.arraycopy(memory, 0, target, 0, Math.min(memory.length, target.length));
    }

    public byte[] getMemory(int type) {
        return (type == 13 ? ds1996 : tm2004).clone();
    }

    /** An archive record; time as "HH:mm dd.MM.yy". */
    public void addArchiveRecord(int type, byte[] code, boolean written, String time) {
        String[] t = time.split("[:. ]");
        byte[] record = new byte[2 + code.length + 5];
        record[0] = (byte) (written ? 1 : 0);
        // the device keeps a Mifare sector as type 0x0C
        record[1] = (byte) (type == 102 ? 0x0C : type);
        System.arraycopy(code, 0, record, 2, code.length);
        for (int i = 0; i < 5; i++) record[2 + code.length + i] = (byte) Integer.parseInt(t[i]);
        archive.add(record);
    }

    public void setCell(int number, String label, int type, byte[] code) {
        cells[number] = new Cell(label, type, code);
    }

    /** Reads of that archive record or notebook cell get no answer. */
    public void silence(int number) {
        silent.add(number);
    }

    /** The cell, or null when it is empty. */
    public Cell getCell(int number) {
        return cells[number];
    }

    /** The last dump received whole, or null. */
    public byte[] dump() {
        return dump;
    }

    public int dumpType() {
        return dumpType;
    }

    /** The password set, or null. */
    public byte[] password() {
        return password;
    }

    /**
     * Runs the main looper in 10 ms steps (the link's tick) until no packet has moved in a step
     * and the current model has nothing left to send; answers read over USB are waited for.
     */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int step = 0; step < 5000; step++) {
            int before = traffic;
            main.idle();
            awaitReader();
            main.idle();
            main.idleFor(Duration.ofMillis(10));
            awaitReader();
            main.idle();
            if (before == traffic && Devices.LIST[Devices.getCurrent()].writeBuffer.isEmpty()) return;
        }
        throw new AssertionError("the device link never settled");
    }

    /** Until the link's USB reader has taken every answer and handed it to the main looper. */
    private static void awaitReader() {
        DeviceStandIn device = usb;
        if (device == null || device.app != RuntimeEnvironment.getApplication()) return;
        long end = System.currentTimeMillis() + 5000;
        synchronized (device.lock) {
            while (device.plugged && (!device.incoming.isEmpty() || device.inTransit)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return;
                try {
                    device.lock.wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** A packet from the app over USB. */
    int write(byte[] buffer, int offset, int length) {
        if (!plugged) return -1;
        command(Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
    }

    /** The app's USB reader: the next answer bytes, or -1 after timeout ms. */
    int read(byte[] buffer, int offset, int length, int timeout) {
        synchronized (lock) {
            inTransit = false;
            lock.notifyAll();
            long end = System.currentTimeMillis() + timeout;
            while (incoming.isEmpty() || !plugged) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return -1;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            byte[] chunk = incoming.poll();
            int count = Math.min(length, chunk.length);
            System.arraycopy(chunk, 0, buffer, offset, count);
            if (count < chunk.length) incoming.addFirst(Arrays.copyOfRange(chunk, count, chunk.length));
            inTransit = true;
            return count;
        }
    }

    private void send(byte[] answer) {
        traffic++;
        if (usbDevice != null) {
            synchronized (lock) {
                incoming.add(answer);
                lock.notifyAll();
            }
        } else if (gatt != null) {
            for (int at = 0; at < answer.length; at += NOTIFY)
                appCallback.onCharacteristicChanged(gatt, characteristic, Arrays.copyOfRange(answer, at, Math.min(answer.length, at + NOTIFY)));
        }
    }

    /** 0x55, the answer code, then the bytes given. */
    private void answer(int code, byte... data) {
        byte[] answer = new byte[ANSWER];
        answer[0] = 0x55;
        answer[1] = (byte) code;
        System.arraycopy(data, 0, answer, 2, data.length);
        send(answer);
    }

    private void ok() {
        answer(0x00, OK);
    }

    /** Read mode: 55 01 version; write mode: 55 02 version, the key to write, main flag, mode. */
    private void report() {
        if (!writeMode) {
            answer(0x01, VERSION);
            return;
        }
        byte[] data = new byte[14];
        System.arraycopy(VERSION, 0, data, 0, 3);
        System.arraycopy(writeKey, 0, data, 3, 9);
        data[12] = (byte) (isMain ? 1 : 0);
        data[13] = mode;
        answer(0x02, data);
    }

    /** 55 01 type, then the code last byte first (after a marker byte for a shifted type); FACTORIAL as it is. */
    private void keyAnswer(int type, byte[] code) {
        byte[] data = new byte[1 + 1 + code.length];
        data[0] = (byte) type;
        KeyTypes.KeyType keyType = KeyTypes.getKey(type);
        int shift = type == 11 || keyType == null ? 0 : keyType.shiftPosition;
        if (shift == 1) data[1] = 1;
        for (int i = 0; i < code.length; i++)
            data[1 + shift + i] = type == 11 ? code[i] : code[code.length - 1 - i];
        answer(0x01, Arrays.copyOf(data, 1 + shift + code.length));
    }

    /** The next memory block of a DS1996 or TM2004 being read. */
    private void nextBlock() {
        if (ds1996Block >= 0 && ds1996Block < ds1996.length / 32) {
            int at = ds1996Block++ * 32;
            byte[] data = new byte[34];
            data[0] = (byte) (at >> 8);
            data[1] = (byte) at;
            System.arraycopy(ds1996, at, data, 2, 32);
            answer(0x96, data);
        } else if (tm2004Block >= 0 && tm2004Block < tm2004.length / 32) {
            byte[] data = new byte[42];
            System.arraycopy(tm2004Rom, 0, data, 0, 8);
            data[9] = (byte) tm2004Block;
            System.arraycopy(tm2004, tm2004Block++ * 32, data, 10, 32);
            answer(0x90, data);
        }
    }

    private static int number(byte[] command) {
        return (command[2] & 0xFF) | (command[3] & 0xFF) << 8;
    }

    /** A command from the app: the device's work and its answer. */
    private void command(byte[] command) {
        synchronized (lock) {
            received.add(command);
        }
        traffic++;
        // an empty packet asks for the next memory block
        if (command.length == 0) {
            nextBlock();
            return;
        }
        ds1996Block = -1;
        tm2004Block = -1;
        if (command.length < 2 || command[0] != (byte) 0xAA) return;
        switch (command[1] & 0xFF) {
            case 0x03:
                // longer: an archive record received
                if (command.length > 2) return;
                writeMode = false;
                tm2004Mode = false;
                answer(0x01, VERSION);
                break;
            case 0x07:
                report();
                break;
            case 0x02:
                writeKey = Arrays.copyOfRange(command, 2, 11);
                writeMode = true;
                report();
                break;
            case 0x0B:
                isMain = command[2] != 0;
                mode = command[3];
                byte[] data = Arrays.copyOf(writeKey, 12);
                data[10] = (byte) (isMain ? 1 : 0);
                data[11] = mode;
                answer(0x0A, data);
                break;
            case 0x0C:
                password = Arrays.copyOfRange(command, 2, 6);
                ok();
                break;
            case 0x0D:
                if (password != null && !Arrays.equals(password, Arrays.copyOfRange(command, 2, 6))) {
                    answer(0x00, (byte) 0xFF);
                    return;
                }
                password = null;
                ok();
                break;
            case 0x0F:
                if (lastCode != null) keyAnswer(lastType, lastCode);
                break;
            case 0x10:
                answer(0x03, VERSION);
                break;
            case 0x11:
                tm01 = Arrays.copyOfRange(command, 2, 5);
                answer(0x06, VERSION[0], VERSION[1], VERSION[2], tm01[0], tm01[1], tm01[2]);
                break;
            case 0x13:
                tm2004Mode = true;
                break;
            case 0x12:
            case 0x14:
                ok();
                break;
            case 0x96:
                System.arraycopy(command, 4, ds1996, (command[2] & 0xFF) << 8 | command[3] & 0xFF, 32);
                ok();
                break;
            case 0x90:
                System.arraycopy(command, 4, tm2004, command[3] * 32, 32);
                ok();
                break;
            case 0x15:
                rw15 = Arrays.copyOfRange(command, 2, 4);
                ok();
                break;
            case 0x16:
                answer(0x16, rw15);
                break;
            case 0x20:
                answer(0x20, (byte) 0, (byte) 0, (byte) archive.size(), (byte) (archive.size() >> 8));
                break;
            case 0x21:
                if (!silent.contains(number(command))) archiveRecord(number(command));
                break;
            case 0x22:
                int used = 0;
                for (int i = 0; i < CELLS; i++) if (cells[i] != null) used = i + 1;
                answer(0x22, (byte) 0, (byte) 0, (byte) used, (byte) (used >> 8));
                break;
            case 0x23:
                if (!silent.contains(number(command))) cell(command);
                break;
            case 0x24:
            case 0x25:
                cell(command);
                break;
            case 0x30:
                dumpPiece(command);
                break;
        }
    }

    /** 55 03 part 00 n(2) count(2) size data; a record too long for one answer goes in two parts. */
    private void archiveRecord(int n) {
        byte[] head = {0, 0, (byte) n, (byte) (n >> 8), (byte) archive.size(), (byte) (archive.size() >> 8), 0};
        if (n >= archive.size()) {
            answer(0x03, Arrays.copyOf(head, 6));
            return;
        }
        byte[] record = archive.get(n);
        int first = record.length <= ANSWER - 9 ? record.length : ANSWER - 9;
        head[0] = (byte) (first == record.length ? 1 : 2);
        head[6] = (byte) first;
        answer(0x03, join(head, Arrays.copyOf(record, first)));
        if (first == record.length) return;
        head[0] = 3;
        head[6] = (byte) (record.length - first);
        answer(0x03, join(head, Arrays.copyOfRange(record, first, record.length)));
    }

    /** Notebook: 0x23 read, 0x24 delete, 0x25 write cell n; status 2 for a cell past the last. */
    private void cell(byte[] command) {
        int n = number(command);
        byte[] head = {0, 0, (byte) n, (byte) (n >> 8)};
        if (n >= CELLS) {
            head[0] = 2;
            answer(command[1], head);
            return;
        }
        if (command[1] == 0x24) {
            cells[n] = null;
        } else if (command[1] == 0x25) {
            int length = command[5] & 0xFF;
            byte[] label = Arrays.copyOfRange(command, 7 + length, 7 + length + (command[6 + length] & 0xFF));
            cells[n] = new Cell(CodePageUtils.getString(label, CodePageUtils.CodePage.CP1251, true).toString(),
                    command[4] & 0xFF, Arrays.copyOfRange(command, 6, 6 + length));
        } else if (cells[n] != null) {
            Cell cell = cells[n];
            head[0] = 1;
            byte[] label = new byte[cell.label.length()];
            for (int i = 0; i < label.length; i++) label[i] = (byte) CodePageUtils.UTF8toCP1251(cell.label.charAt(i));
            answer(0x23, join(head, new byte[] {(byte) cell.type, (byte) cell.code.length}, cell.code, new byte[] {(byte) label.length}, label));
            return;
        }
        answer(command[1], head);
    }

    /** AA 30 type offset(2) total(2) length data; the whole dump is answered 55 30 00 00 type. */
    private void dumpPiece(byte[] command) {
        int offset = (command[3] & 0xFF) | (command[4] & 0xFF) << 8;
        int total = (command[5] & 0xFF) | (command[6] & 0xFF) << 8;
        int length = command[7] & 0xFF;
        if (offset == 0 || dumpPieces == null) dumpPieces = new byte[total];
        System.arraycopy(command, 8, dumpPieces, offset, length);
        if (offset + length < total) return;
        dump = dumpPieces;
        dumpType = command[2] & 0xFF;
        answer(0x30, (byte) 0, (byte) 0, command[2]);
    }

    private static byte[] join(byte[]... parts) {
        int size = 0;
        for (byte[] part : parts) size += part.length;
        byte[] all = new byte[size];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }
}
