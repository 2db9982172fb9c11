/*
 * Keeps at most one device current, over USB or Bluetooth LE, and moves packets between it and the
 * matching entry of LIST. start registers the USB receiver and tries attached devices, while
 * connectBle starts a GATT connection. Both paths end in setCurrent, which starts the tick that
 * drains the model's writeBuffer through send; the USB reader thread and GATT notifications feed
 * receive. current, linkId, main and the link fields are shared static state, and linkId together
 * with the gatt identity check lets late bytes and callbacks from a closed link be dropped. stop
 * undoes what start and connectBle set up, so init must run again before a new link.
 */
package ikey.device;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

import utils.Utils;

/**
 * The device models and the link to the one device in use: a USB device whose vendor and product
 * ids match a model, or a TMD6 over Bluetooth LE. Everything runs on the main thread: while a
 * device is connected, a tick every TICK_MS sends the packets the current model queued; bytes
 * received are posted to the main thread, gathered in the model's heap buffer and pushed to the
 * model once BufferSize bytes are there. Model listeners are therefore called on the main thread.
 */
public class Devices {

    /** LIST[0] stands for no device. */
    public static final TMDNull[] LIST = {new TMDNull(), new TMD5(), new TMD5R(), new TMD3R(), new RFD4(), new TMD_RW15(), new TMD6()};
    /**
     * Index of TMD6 in LIST; send, receive and the GATT callbacks tell BLE from USB by comparing
     * current with it, so it must follow LIST's order.
     */
    static final int BLE_MODEL = 6;

    /** The GATT service of the Bluetooth device and its one characteristic: commands are written to it, answers notified. */
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the device to notify answers.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Broadcast that returns the USB permission answer; the receiver treats a granted one like an
     * attach.
     */
    static final String ACTION_USB_PERMISSION = "ikey.device.USB_PERMISSION";
    static final int TICK_MS = 10;
    /**
     * Timeout in ms of each bulkTransfer, both ways; the reader loop rechecks linkId at least this
     * often.
     */
    static final int USB_TIMEOUT = 200;

    public interface LinkListener {
        void onLinkChanged();
    }

    public interface BleScanListener {
        void onScanResult(String name, String address, int rssi);
    }

    /**
     * Index into LIST, 0 for no device; only setCurrent and stop change it.
     */
    private static int current = 0;
    private static Context context = null;
    /**
     * Null before init and after stop; the gatt callbacks drop their work while it is null.
     */
    private static Handler main = null;
    private static LinkListener linkListener = null;
    /** Changes with every link opened or closed, so a reader of an old link stops and its bytes are dropped. */
    private static volatile int linkId = 0;

    /**
     * The three USB fields are set together by openUsb and cleared together by closeUsb.
     */
    private static UsbDevice usbDevice = null;
    private static UsbDeviceConnection usbConnection = null;
    private static UsbEndpoint usbOut = null;

    /**
     * Non-null from connectBle until disconnectBle; callbacks carrying any other gatt are ignored.
     */
    private static BluetoothGatt gatt = null;
    private static BluetoothGattCharacteristic bleCharacteristic = null;
    /**
     * True while a characteristic write is outstanding; send starts no other until
     * onCharacteristicWrite clears it.
     */
    private static boolean bleWriting = false;
    private static BluetoothLeScanner scanner = null;
    private static ScanCallback scanCallback = null;

    public static int getCurrent() {
        return current;
    }

    public static boolean isConnected() {
        return current != 0;
    }

    /**
     * With no device this asks LIST[0].
     */
    public static boolean isValidKey(int keyType) {
        return LIST[current].isValidKey(keyType);
    }

    public static void setLinkListener(LinkListener listener) {
        linkListener = listener;
    }

    private static void init(Context c) {
        // Both are set only once until stop nulls them; the application context is kept, not the
        // caller's.
        if (context == null) context = c.getApplicationContext();
        if (main == null) main = new Handler(Looper.getMainLooper());
    }

    /** Listens for USB devices and takes one already attached. */
    public static void start(Context c) {
        init(c);
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // From Android 13 an export flag is given explicitly; earlier versions take none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(usbReceiver, filter);
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Each attached device is tried, but openUsb opens only the first matching one, since
        // current is no longer 0 afterwards.
        if (usb != null) for (UsbDevice device : usb.getDeviceList().values()) openUsb(device);
    }

    /** Ends every link and scan and resets the models, as at the first start. */
    public static void stop(Context c) {
        // Cleared first so the setCurrent(0) inside disconnectBle calls no listener during
        // teardown.
        linkListener = null;
        stopBleScan();
        disconnectBle();
        closeUsb();
        if (context != null) {
            try {
                context.unregisterReceiver(usbReceiver);
            } catch (IllegalArgumentException notRegistered) {
                // start was not called
            }
        }
        // Drops the pending tick and any posted chunks or GATT work.
        if (main != null) main.removeCallbacksAndMessages(null);
        for (TMDNull model : LIST) {
            model.removeAllListeners();
            model.removeWriteQueueListener();
            model.removeBootWatcher();
            model.clearAll();
            model.clearKeys();
            model.setMemoryKeyModeDefault();
        }
        // Set directly; context and main are nulled so the next start or connectBle makes new ones
        // through init.
        current = 0;
        context = null;
        main = null;
        DebugLog.clear();
    }

    private static final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                // Only the open device's detach matters, matched by device name.
                if (usbDevice != null && usbDevice.getDeviceName().equals(device.getDeviceName())) {
                    closeUsb();
                    setCurrent(0);
                }
            } else if (!ACTION_USB_PERMISSION.equals(intent.getAction()) || intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                openUsb(device);
            }
        }
    };

    /** The model with these USB ids; 0 for none. */
    private static int modelOf(UsbDevice device) {
        // Starts at 1 to skip LIST[0]; a model with vendorID 0 is never matched over USB.
        for (int i = 1; i < LIST.length; i++)
            if (LIST[i].vendorID != 0 && LIST[i].vendorID == device.getVendorId() && LIST[i].productID == device.getProductId()) return i;
        return 0;
    }

    private static void openUsb(UsbDevice device) {
        int model = modelOf(device);
        // Nothing is opened for an unknown device, while any model is current, or while a BLE
        // connection exists, even one still pending.
        if (model == 0 || current != 0 || gatt != null) return;
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Without permission the request's answer comes back as ACTION_USB_PERMISSION, and the
        // receiver calls openUsb again.
        if (!usb.hasPermission(device)) {
            Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            // FLAG_MUTABLE lets the system add the device and the grant extras to the intent.
            usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, permission, PendingIntent.FLAG_MUTABLE));
            return;
        }
        UsbDeviceConnection connection = usb.openDevice(device);
        if (connection == null) return;
        // Only interface 0 is used; if it has several endpoints per direction, the last IN and the
        // last other one win.
        UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
            else out = endpoint;
        }
        // On any failure the connection is closed and no field has changed yet.
        if (in == null || out == null || !connection.claimInterface(usbInterface, true)) {
            connection.close();
            return;
        }
        usbDevice = device;
        usbConnection = connection;
        usbOut = out;
        // setCurrent bumps linkId first, so the reader is started with the new link's id.
        setCurrent(model);
        startReader(connection, in, linkId);
    }

    /** Reads the device on its own thread and posts what it gets to the main thread. */
    private static void startReader(final UsbDeviceConnection connection, final UsbEndpoint in, final int link) {
        // The handler is captured once; each posted chunk checks linkId again on the main thread,
        // so chunks read just before a close are dropped.
        final Handler handler = main;
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[in.getMaxPacketSize()];
            while (link == linkId) {
                int count = connection.bulkTransfer(in, buffer, buffer.length, USB_TIMEOUT);
                // Timeouts and errors give a count of 0 or less and the loop just reads again.
                if (count <= 0) continue;
                final byte[] chunk = Arrays.copyOf(buffer, count);
                handler.post(() -> {
                    if (link == linkId) receive(chunk);
                });
            }
        }, "usb-link");
        reader.setDaemon(true);
        reader.start();
    }

    private static void closeUsb() {
        if (usbConnection == null) return;
        // Bumping linkId ends the reader and voids its posted chunks; current is left to the
        // caller.
        linkId++;
        usbConnection.close();
        usbConnection = null;
        usbDevice = null;
        usbOut = null;
    }

    /** Makes a model current: its old packets and bytes are dropped, and the tick runs while it is connected. */
    private static void setCurrent(int model) {
        // Both the old and new model lose buffered bytes, and the new one loses queued packets, so
        // nothing from a former link is sent or parsed.
        linkId++;
        LIST[current].clearHeapBuffer();
        current = model;
        LIST[current].clearHeapBuffer();
        LIST[current].writeBuffer.clear();
        // Removed before posting so only one tick chain runs.
        main.removeCallbacks(tick);
        if (current != 0) main.postDelayed(tick, TICK_MS);
        if (linkListener != null) linkListener.onLinkChanged();
    }

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            send();
            // The tick re-posts itself only while a device is current.
            if (current != 0) main.postDelayed(this, TICK_MS);
        }
    };

    /** Sends the queued packets; over BLE one at a time, the next after the write callback. */
    private static void send() {
        TMDNull model = LIST[current];
        if (current == BLE_MODEL) {
            // Over BLE only one packet is in flight; onCharacteristicWrite sends the next at once
            // instead of waiting for the tick.
            if (gatt == null || bleWriting) return;
            Packet packet = model.writeBuffer.poll();
            if (packet == null) return;
            DebugLog.add("OUT", Utils.getCode(packet.data));
            bleCharacteristic.setValue(packet.data);
            // Takes writeCharacteristic's result, so a write that was not started blocks nothing.
            bleWriting = gatt.writeCharacteristic(bleCharacteristic);
        } else if (usbConnection != null) {
            Packet packet;
            // USB drains the whole queue in one tick, each transfer waiting up to USB_TIMEOUT on
            // the main thread.
            while ((packet = model.writeBuffer.poll()) != null) {
                DebugLog.add("OUT", Utils.getCode(packet.data));
                usbConnection.bulkTransfer(usbOut, packet.data, packet.data.length, USB_TIMEOUT);
            }
        }
    }

    /** Bytes from the device: whole answers of BufferSize bytes go to the model, the rest waits in its heap buffer. */
    static void receive(byte[] chunk) {
        TMDNull model = LIST[current];
        byte[] bytes;
        synchronized (model.heapBuffer) {
            model.heapBuffer.write(chunk, 0, chunk.length);
            // Fewer than BufferSize bytes stay in the buffer for the next chunk.
            if (model.heapBuffer.size() < model.BufferSize) return;
            bytes = model.heapBuffer.toByteArray();
            model.heapBuffer.reset();
        }
        int at = 0;
        // Example with a BufferSize of 64: four 20-byte chunks make 80 bytes, one answer of bytes
        // 0-63 is pushed and the last 16 go back to the buffer.
        for (; bytes.length - at >= model.BufferSize; at += model.BufferSize) {
            byte[] answer = Arrays.copyOfRange(bytes, at, at + model.BufferSize);
            // The log gets the trimmed answer, the model the full BufferSize bytes.
            DebugLog.add("IN", Utils.getCode(Utils.trim(answer)));
            model.push(answer);
        }
        // The remainder is written back ahead of the next chunk; all of this runs on the main
        // thread, so no chunk comes in between.
        synchronized (model.heapBuffer) {
            model.heapBuffer.write(bytes, at, bytes.length - at);
        }
    }

    private static BluetoothAdapter adapter(Context c) {
        BluetoothManager manager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** Scans for all LE devices; each result goes to the listener. */
    public static void startBleScan(Context c, final BleScanListener listener) {
        init(c);
        // Any earlier scan is stopped so only one callback is registered.
        stopBleScan();
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null) return;
        // null while Bluetooth is off
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A device without a name is reported with an empty string.
                String name = result.getDevice().getName();
                listener.onScanResult(name == null ? "" : name, result.getDevice().getAddress(), result.getRssi());
            }
        };
        // No filters: every advertising LE device is reported.
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    public static void stopBleScan() {
        // The fields are cleared even when no scan was running.
        if (scanner != null && scanCallback != null) scanner.stopScan(scanCallback);
        scanner = null;
        scanCallback = null;
    }

    /** Connects the device at that address; once its answers are notified, TMD6 is current. */
    public static void connectBle(Context c, String address) {
        init(c);
        // An earlier connection is closed first; its late callbacks then fail the gatt check in
        // post.
        disconnectBle();
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null) return;
        // Direct connection, not auto-connect; current changes only once notifications are
        // enabled.
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
    }

    public static void disconnectBle() {
        if (gatt == null) return;
        // gatt is nulled before disconnecting, so the old gatt's disconnected callback does not
        // enter this method again.
        BluetoothGatt old = gatt;
        gatt = null;
        bleCharacteristic = null;
        bleWriting = false;
        old.disconnect();
        old.close();
        // A pending BLE connection is dropped without touching a USB device that is current.
        if (current == BLE_MODEL) setCurrent(0);
    }

    /** GATT calls come on a binder thread: each is handed to the main thread, for the link in use only. */
    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        private void post(BluetoothGatt g, Runnable work) {
            Handler handler = main;
            if (handler != null) handler.post(() -> {
                // Checked on the main thread when the work runs, not when the callback came.
                if (g == gatt) work.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(g, () -> {
                // The status argument is not looked at; any other state changes nothing.
                if (newState == BluetoothProfile.STATE_CONNECTED) g.discoverServices();
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) disconnectBle();
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(g, () -> {
                BluetoothGattService service = g.getService(SERVICE);
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC);
                BluetoothGattDescriptor config = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
                // The service, its characteristic and the configuration descriptor must all exist,
                // and local notification must be enabled, or the link is dropped.
                if (config == null || !g.setCharacteristicNotification(characteristic, true)) {
                    disconnectBle();
                    return;
                }
                bleCharacteristic = characteristic;
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Its completion comes back as onDescriptorWrite.
                g.writeDescriptor(config);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            post(g, () -> {
                // The write's status is not checked; if a USB device became current meanwhile, the
                // BLE link is dropped instead.
                if (current == 0) setCurrent(BLE_MODEL);
                else if (current != BLE_MODEL) disconnectBle();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            post(g, () -> {
                // Frees the single write slot and sends the next queued packet.
                bleWriting = false;
                send();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Two callbacks: this one reads the characteristic's value, the other gets the value
            // passed in; each copies the bytes before posting so the posted work keeps them as
            // received.
            final byte[] value = characteristic.getValue().clone();
            post(g, () -> {
                if (current == BLE_MODEL) receive(value);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            final byte[] copy = value.clone();
            post(g, () -> {
                if (current == BLE_MODEL) receive(copy);
            });
        }
    };
}
