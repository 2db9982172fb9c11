/*
 * Tests the device link under Robolectric against DeviceStandIn, a simulated USB or BLE device.
 * Plugging in or advertising a device makes its model current; touched keys and link changes reach
 * the listeners; received bytes gather into 64-byte answers; and the TMD6 archive, notebook and
 * dump commands report back through listeners. Each test drives a step, then calls
 * DeviceStandIn.settle before it checks anything. stop ends the link after every test so the
 * static state in Devices does not carry over. Events are stored as strings, so a whole sequence
 * is checked with one assert.
 */
package ikey.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.DeviceStandIn;
import utils.CodePageUtils;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    /**
     * The same address is advertised and then connected, so connectBle finds the advertised
     * device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * An eight-byte key code reused as the touched key, the archive record and the notebook cell;
     * it is compared through Arrays.toString.
     */
    private static final byte[] DALLAS = {0x3D, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x01};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listeners append strings here, and each test compares the whole list in order.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void stop() {
        // Devices keeps static state, so stopping after every test keeps one test's link out of
        // the next.
        Devices.stop(context);
    }

    private void listenKeys(int model) {
        // Registers on a single entry of Devices.LIST, so keys reported under any other model are
        // not recorded.
        Devices.LIST[model].setKeyInputListener((id, code) -> events.add("key " + id + " " + Arrays.toString(code)));
    }

    private DeviceStandIn connectBle() {
        // The device must advertise before connectBle can find its address; settle lets the
        // connection finish before the device is returned.
        DeviceStandIn device = DeviceStandIn.advertiseBle("TMD-6", ADDRESS, -60);
        Devices.connectBle(context, ADDRESS);
        DeviceStandIn.settle();
        return device;
    }

    /** Records what the TMD6 reports about its cells. */
    private final TMDNull.CellDataListener cells = new TMDNull.CellDataListener() {
        public void onSize(int count) { events.add("size " + count); }
        public void onGetCellData(int status, String time, int type, byte[] code) {
            events.add("cell " + status + " " + time + " " + type + " " + Arrays.toString(code));
        }
        public void onEmptyCell(int status) { events.add("empty"); }
        public void onDeleteCell(int cell) { events.add("deleted " + cell); }
        public void onWriteCell(int cell) { events.add("written " + cell); }
        public void onError(int error) { events.add("error " + error); }
        // Read progress is not recorded, so events hold only outcomes.
        public void onReadBlock(int offset, int size) { }
    };

    @Test
    public void usbDeviceBecomesItsModelAndATouchedKeyReachesTheListener() {
        Devices.start(context);
        DeviceStandIn device = DeviceStandIn.plugUsb(2);
        DeviceStandIn.settle();
        // getCurrent reports the model index of the plugged device, here the 2 that was given to
        // plugUsb.
        assertEquals(2, Devices.getCurrent());

        listenKeys(2);
        device.touchKey(1, DALLAS);
        DeviceStandIn.settle();
        assertEquals(Arrays.asList("key 1 " + Arrays.toString(DALLAS)), events);
    }

    @Test
    public void scannedBleDeviceConnectsAsTMD6AndItsNotifiedPiecesGatherToOneAnswer() {
        Devices.start(context);
        Devices.startBleScan(context, (name, address, rssi) -> events.add(name + " " + address + " " + rssi));
        DeviceStandIn device = DeviceStandIn.advertiseBle("TMD-6", ADDRESS, -60);
        // The scan result is already recorded without a settle, so the advertisement reaches the
        // callback during the call.
        assertEquals(Arrays.asList("TMD-6 " + ADDRESS + " -60"), events);

        Devices.connectBle(context, ADDRESS);
        DeviceStandIn.settle();
        assertEquals(Devices.BLE_MODEL, Devices.getCurrent());

        // Cleared so the scan line does not come before the key event.
        events.clear();
        listenKeys(Devices.BLE_MODEL);
        device.touchKey(1, DALLAS);
        DeviceStandIn.settle();
        assertEquals(Arrays.asList("key 1 " + Arrays.toString(DALLAS)), events);
    }

    @Test
    public void lostLinkMakesNoDeviceCurrent() {
        Devices.start(context);
        Devices.setLinkListener(() -> events.add("link " + Devices.getCurrent()));
        DeviceStandIn usb = DeviceStandIn.plugUsb(1);
        DeviceStandIn.settle();
        usb.unplug();
        DeviceStandIn.settle();
        assertEquals(0, Devices.getCurrent());

        DeviceStandIn ble = connectBle();
        ble.unplug();
        DeviceStandIn.settle();
        // The link listener fires on each change with the current model: 1 when USB is plugged, 0
        // after unplugging, 6 for the BLE connection and 0 again after it is lost.
        assertEquals(Arrays.asList("link 1", "link 0", "link 6", "link 0"), events);
        assertEquals(false, Devices.isConnected());
    }

    @Test
    public void bytesGatherUntilAWholeAnswerAndTheRestWaitsForTheNext() {
        List<byte[]> answers = new ArrayList<>();
        // No start is needed: receive feeds bytes straight to model 0's watcher.
        Devices.LIST[0].setAnswerWatcher(answers::add);
        byte[] first = new byte[64];
        byte[] second = new byte[64];
        Arrays.fill(first, (byte) 1);
        Arrays.fill(second, (byte) 2);
        byte[] both = new byte[128];
        System.arraycopy(first, 0, both, 0, 64);
        System.arraycopy(second, 0, both, 64, 64);

        // 30 bytes are short of one answer, so nothing arrives. Adding 40 makes 70, which
        // completes the first 64 and leaves 6; those 6 plus the last 58 make the second answer.
        Devices.receive(Arrays.copyOfRange(both, 0, 30));
        assertEquals(0, answers.size());
        Devices.receive(Arrays.copyOfRange(both, 30, 70));
        Devices.receive(Arrays.copyOfRange(both, 70, 128));
        assertEquals(2, answers.size());
        assertArrayEquals(first, answers.get(0));
        assertArrayEquals(second, answers.get(1));
    }

    @Test
    public void archiveSizeThenAKeyRecordAndASectorDumpInTwoParts() {
        Devices.start(context);
        DeviceStandIn device = connectBle();
        // 65 bytes, the length of a sector dump.
        byte[] sector = new byte[65];
        for (int i = 0; i < sector.length; i++) sector[i] = (byte) i;
        // The flag of each record comes back as the status in its cell event: 1 for true, 0 for
        // false.
        device.addArchiveRecord(1, DALLAS, true, "09:05 21.03.24");
        device.addArchiveRecord(102, sector, false, "23:59 01.12.23");
        TMDNull tmd6 = Devices.LIST[Devices.BLE_MODEL];
        tmd6.setCellDataListener(cells);

        tmd6.CommandSizeArch();
        DeviceStandIn.settle();
        tmd6.CommandGetCellArch(0);
        DeviceStandIn.settle();
        tmd6.CommandGetCellArch(1);
        DeviceStandIn.settle();
        // Asking for index 2 past the two records produces "error 0".
        tmd6.CommandGetCellArch(2);
        DeviceStandIn.settle();

        assertEquals(Arrays.asList("size 2",
                "cell 1 09:05 21.03.24 1 " + Arrays.toString(DALLAS),
                "cell 0 23:59 01.12.23 102 " + Arrays.toString(sector),
                "error 0"), events);
        // Checks the exact bytes of the last request with command 0x03 that the device received.
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x03, 0x00, 0x01, 0x00}, device.last(0x03));
    }

    @Test
    public void notebookWriteReadDeleteAndEmptyCell() {
        Devices.start(context);
        DeviceStandIn device = connectBle();
        device.setCell(0, "first", 3, new byte[] {1, 2, 3, 4});
        TMDNull tmd6 = Devices.LIST[Devices.BLE_MODEL];
        tmd6.setCellDataListener(cells);

        tmd6.CommandWriteCell(2, "Дом 5", 1, DALLAS);
        DeviceStandIn.settle();
        // A label with Cyrillic letters survives the code-page conversion to the device and back.
        assertEquals("Дом 5", device.getCell(2).label);
        // a letter outside Cyrillic is not moved by the Cyrillic offset
        assertEquals('é', CodePageUtils.UTF8toCP1251('é'));
        tmd6.CommandSizeCell();
        DeviceStandIn.settle();
        // The overload taking false returns 3, the count the device reported.
        assertEquals(3, tmd6.CommandSizeCell(false));
        tmd6.CommandGetCell(0);
        DeviceStandIn.settle();
        tmd6.CommandGetCell(2);
        DeviceStandIn.settle();
        tmd6.CommandDeleteCell(2);
        DeviceStandIn.settle();
        tmd6.CommandGetCell(2);
        DeviceStandIn.settle();
        // A cell index far out of range produces "error 2", while the deleted cell 2 reports as
        // empty.
        tmd6.CommandGetCell(100);
        DeviceStandIn.settle();

        assertEquals(Arrays.asList("written 2", "size 3",
                "cell 0 first 3 [1, 2, 3, 4]",
                "cell 2 Дом 5 1 " + Arrays.toString(DALLAS),
                "deleted 2", "empty", "error 2"), events);
        // The delete also removes the cell on the device, not only in the reported events.
        assertNull(device.getCell(2));
    }

    @Test
    public void dumpGoesInPiecesAndTheDeviceConfirmsTheWhole() {
        Devices.start(context);
        DeviceStandIn device = connectBle();
        TMDNull tmd6 = Devices.LIST[Devices.BLE_MODEL];
        tmd6.setDumpEndListener(() -> events.add("end"));
        // 16 sectors of 65 bytes each; the 16 passed to CommandSetDump comes back from dumpType.
        byte[] dump = new byte[16 * 65];
        for (int i = 0; i < dump.length; i++) dump[i] = (byte) (i * 7);

        // The dump goes out in pieces, yet the end listener fires once, after the device holds the
        // whole image.
        tmd6.CommandSetDump(16, dump);
        DeviceStandIn.settle();
        assertArrayEquals(dump, device.dump());
        assertEquals(16, device.dumpType());
        assertEquals(Arrays.asList("end"), events);
    }
}
