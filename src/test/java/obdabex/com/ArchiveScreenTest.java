package obdabex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static obdabex.com.DatabaseScreenTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import host.DeviceStandIn;

import ikey.device.Devices;
import ikey.device.KeyTypes;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import utils.Utils;

/** The archive and notebook screen, the BLE device list and the dump viewer, through MainActivity and a TMD6 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveScreenTest {

    static final String ADDRESS = "00:11:22:33:44:55";
    static final byte[] KEY_A = dallas("00 23 45 67 89 AB CD 01");
    static final byte[] KEY_B = dallas("00 10 20 30 40 50 60 01");

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        // KeyTypes and RunTime hold static state that outlives the activity, so each test resets
        // them before the activity is built.
        KeyTypes.clearKeys();
        RunTime.KeyType = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stop() {
        Devices.stop(activity);
    }

    /** A Dallas code with its CRC in front, as the app orders it. */
    static byte[] dallas(String code) {
        byte[] bytes = Utils.getCode(code);
        // The CRC is computed from the bytes as parsed, whatever sits at index 0, and is then
        // written over index 0.
        bytes[0] = (byte) KeyTypes.AllTypes[0].getCRC(bytes);
        return bytes;
    }

    DeviceStandIn connect() {
        DeviceStandIn device = DeviceStandIn.advertiseBle("TMD-6", ADDRESS, -60);
        activity.setBleFilter(new DeviceDescription("TMD-6", ADDRESS, -60, true));
        DeviceStandIn.settle();
        // The filter must match the advertised name and address. The assertion confirms the link
        // picked slot 6 of Devices, which lateEmptyCellGivesTheNextCellItsOwnTimeout reaches
        // directly through Devices.LIST[6].
        assertEquals(6, Devices.getCurrent());
        return device;
    }

    void open(int navId) {
        activity.onNavigationItemSelected(new RoboMenuItem(navId));
        idle();
    }

    /** ReadCells, then the range dialog that the device's size opens. */
    AlertDialog rangeDialog() {
        shadowOf(activity).clickMenuItem(R.id.ReadCells);
        DeviceStandIn.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The positive button starts the read, and its answers come back only through settle().
        DeviceStandIn.settle();
    }

    ListView list() {
        return activity.findViewById(R.id.ArchivView);
    }

    /** Each row as shown: time or cell and label | key type | code. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // Rows are built from the adapter with no recycled view, so they can be read whether
            // or not the list has been laid out; contextAction needs real child views and idles
            // first instead.
            View row = list().getAdapter().getView(i, null, list());
            rows.add(text(row, R.id.TimeText) + "|" + text(row, R.id.KeyTypeText) + "|" + text(row, R.id.KeyCodeText));
        }
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses a row of the list and chooses the item at index in its context menu. */
    void contextAction(int position, int index) {
        idle();
        // getChildAt counts only laid-out children, so position must be a row that is on screen.
        list().showContextMenuForChild(list().getChildAt(position));
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        DeviceStandIn.settle();
    }

    @Test
    public void archiveRangeIsReadAndTheDateFilterKeepsOneDay() {
        DeviceStandIn device = connect();
        // the filter starts at today's date
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2023, Calendar.MARCH, 5, 12, 0).getTimeInMillis());
        String today = "05.03.23";
        open(R.id.nav_archive);
        device.addArchiveRecord(1, KEY_A, false, "09:30 01.02.21");
        device.addArchiveRecord(1, KEY_B, true, "10:05 " + today);
        device.addArchiveRecord(1, KEY_A, false, "11:45 01.02.21");

        AlertDialog range = rangeDialog();
        assertEquals("3", text(range.getWindow().getDecorView(), R.id.TotalRecords));
        // a last record past the device's size is refused
        type(range, R.id.LastRecord, "5");
        // With 3 records, a last record of 5 is not kept and the field shows 1.
        assertEquals("1", ((EditText) range.findViewById(R.id.LastRecord)).getText().toString());
        type(range, R.id.LastRecord, "3");
        click(range, AlertDialog.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("09:30 01.02.21|DALLAS|" + Utils.getCode(KEY_A),
                "10:05 " + today + "|DALLAS|" + Utils.getCode(KEY_B),
                "11:45 01.02.21|DALLAS|" + Utils.getCode(KEY_A)), rows());
        // Only the second record was added with its flag set to true, and only its code is drawn
        // in red.
        assertEquals(activity.getColor(R.color.colorRed),
                ((TextView) list().getAdapter().getView(1, null, list()).findViewById(R.id.KeyCodeText)).getCurrentTextColor());

        ((Switch) activity.findViewById(R.id.CalendarSwitch)).performClick();
        idle();
        // With the switch on, only the record dated on the day SystemClock was set to remains, and
        // the date filter becomes visible.
        assertEquals(Arrays.asList("10:05 " + today + "|DALLAS|" + Utils.getCode(KEY_B)), rows());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.CalendarFilter).getVisibility());
    }

    @Test
    public void archiveKeyIsSentToTheDeviceAndAddedToTheDatabase() {
        DeviceStandIn device = connect();
        device.addArchiveRecord(1, KEY_A, false, "09:30 01.02.21");
        open(R.id.nav_archive);
        click(rangeDialog(), AlertDialog.BUTTON_POSITIVE);

        contextAction(0, 1);
        assertNotNull(device.last(0x02));

        contextAction(0, 0);
        // Context item 0 opens the add dialog with the archived code filled in.
        DialogFragment add = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AddEditFragment");
        assertEquals(Utils.getCode(KEY_A), text(add.getDialog().getWindow().getDecorView(), R.id.CodeText));
        type(add.getDialog(), R.id.Street, "baker street");
        type(add.getDialog(), R.id.House, "5");
        add.getDialog().findViewById(R.id.addaddress_positive).performClick();
        open(R.id.nav_database);
        ListView records = activity.findViewById(R.id.RecordsView);
        // Row 0 is the new address and row 1 its key, shown as the type, two spaces and the code.
        assertEquals("DALLAS  " + Utils.getCode(KEY_A), text(records.getAdapter().getView(1, null, records), R.id.ItemText));
    }

    @Test
    public void notebookCellsAreReadWrittenAfterConfirmingAndDeleted() {
        DeviceStandIn device = connect();
        device.setCell(0, "Flat 1", 1, KEY_A);
        device.setCell(1, "Flat 2", 1, KEY_A);
        device.setCell(2, "Flat 3", 1, KEY_A);
        shadowOf(activity).clickMenuItem(R.id.database_add_record);
        idle();
        DialogFragment add = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AddEditFragment");
        type(add.getDialog(), R.id.Street, "baker street");
        type(add.getDialog(), R.id.House, "5");
        type(add.getDialog(), R.id.KeyCode, Utils.getCode(KEY_B));
        add.getDialog().findViewById(R.id.addaddress_positive).performClick();
        idle();

        open(R.id.nav_notebook);
        AlertDialog range = rangeDialog();
        type(range, R.id.LastRecord, "3");
        click(range, AlertDialog.BUTTON_POSITIVE);
        // Cells are numbered from one on screen, so cell 0 appears as 1.
        assertEquals("1: Flat 1|DALLAS|" + Utils.getCode(KEY_A), rows().get(0));
        assertEquals(3, rows().size());

        // the key's menu in the database writes it to cell 2, which holds a key: asked first
        open(R.id.nav_database);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        ((ListView) activity.findViewById(R.id.RecordsView)).performItemClick(null, 1, 1);
        idle();
        // Item 2 of the database key's menu opens the write dialog, with its label filled from the
        // address and the street capitalised.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        AlertDialog write = ShadowAlertDialog.getLatestAlertDialog();
        String label = ((EditText) write.findViewById(R.id.NameRecord)).getText().toString();
        assertTrue(label.startsWith("Baker Street"));
        type(write, R.id.NumberRecord, "2");
        click(write, AlertDialog.BUTTON_POSITIVE);
        // Cell index 1 already holds a key, so the first Save only asks for confirmation and the
        // cell is unchanged.
        assertEquals("Flat 2", device.getCell(1).label);
        // Confirming the second dialog overwrites the cell with the record's label and code.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(label, device.getCell(1).label);
        assertEquals(Utils.getCode(KEY_B), Utils.getCode(device.getCell(1).code));
        assertEquals("Recorded", ShadowToast.getTextOfLatestToast());

        // Deletes the first notebook row; the list keeps the other two, with cell 2 showing the
        // label just written.
        contextAction(0, 2);
        assertNull(device.getCell(0));
        assertEquals(Arrays.asList("2: " + label + "|DALLAS|" + Utils.getCode(KEY_B),
                "3: Flat 3|DALLAS|" + Utils.getCode(KEY_A)), rows());
    }

    @Test
    public void cellThatNeverAnswersIsPassedOverAfterTheTimeout() {
        DeviceStandIn device = connect();
        device.addArchiveRecord(1, KEY_A, false, "09:30 01.02.21");
        device.addArchiveRecord(1, KEY_B, false, "10:05 01.02.21");
        device.silence(0);
        open(R.id.nav_archive);
        click(rangeDialog(), AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(0, rows().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        DeviceStandIn.settle();
        assertEquals(Arrays.asList("10:05 01.02.21|DALLAS|" + Utils.getCode(KEY_B)), rows());
        // After the last record the progress dialog is gone, so the skipped record does not leave
        // the read hanging.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void lateEmptyCellGivesTheNextCellItsOwnTimeout() {
        DeviceStandIn device = connect();
        device.silence(0);
        device.silence(1);
        device.setCell(2, "Flat 3", 1, KEY_A);
        open(R.id.nav_notebook);
        AlertDialog range = rangeDialog();
        type(range, R.id.LastRecord, "3");
        click(range, AlertDialog.BUTTON_POSITIVE);
        // cell 1 answers empty 4 s after it was asked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        Devices.LIST[6].push(Utils.setLength(Utils.getCode("55 23 00 00 00 00"), 64));
        DeviceStandIn.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        DeviceStandIn.settle();
        // the silent cell 2 has its own 5 s: cell 3 is not asked yet
        assertEquals(1, device.last(0x23)[2]);
        // 1.1 s more brings cell index 1 to 5.1 s, so it is passed over and index 2 answers with
        // its key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        DeviceStandIn.settle();
        assertEquals(Arrays.asList("3: Flat 3|DALLAS|" + Utils.getCode(KEY_A)), rows());
    }

    @Test
    public void leavingTheAppDuringAReadEndsIt() {
        DeviceStandIn device = connect();
        device.addArchiveRecord(1, KEY_A, false, "09:30 01.02.21");
        device.silence(0);
        open(R.id.nav_archive);
        click(rangeDialog(), AlertDialog.BUTTON_POSITIVE);
        controller.pause().stop().destroy();
        // There is no assertion: the test passes if the timeout firing after destroy() throws
        // nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
    }

    @Test
    public void scannedDevicesAreListedAndTheChosenOneConnects() throws Exception {
        DeviceStandIn.advertiseBle("TMD-6", ADDRESS, -60);
        DeviceStandIn.advertiseBle("Phone", "66:77:88:99:AA:BB", -85);
        open(R.id.nav_ble);
        Dialog dialog = BleDevicesFragment.getInstance().getDialog();
        ListView devices = dialog.findViewById(R.id.DevicesView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            View row = devices.getAdapter().getView(i, null, devices);
            rows.add(text(row, R.id.DeviceName) + " " + text(row, R.id.DeviceAddress) + " " + text(row, R.id.DeviceRssi));
        }
        // Each row shows the name, the address and the signal strength with dBm appended; both the
        // matching device and the other one are listed.
        assertTrue(rows.contains("TMD-6 " + ADDRESS + " -60dBm"));
        assertTrue(rows.contains("Phone 66:77:88:99:AA:BB -85dBm"));

        int chosen = rows.indexOf("TMD-6 " + ADDRESS + " -60dBm");
        // Clicking the row connects, makes that device current and stores its address as the BLE
        // filter.
        devices.performItemClick(null, chosen, chosen);
        DeviceStandIn.settle();
        assertEquals(6, Devices.getCurrent());
        assertEquals(ADDRESS, activity.getBleFilter().Address);
        assertEquals(View.VISIBLE, devices.getAdapter().getView(chosen, null, devices).findViewById(R.id.DeviceSelect).getVisibility());

        // Close ends the list's scan; the chosen device stays connected
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        BluetoothManager bluetooth = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Once the list is closed, no scan callbacks remain registered on the shadow scanner.
        assertTrue(shadowOf(bluetooth.getAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertNull(BleDevicesFragment.getInstance());
        assertEquals(6, Devices.getCurrent());

        // a refresh posted from the scan's thread finds the list closed
        open(R.id.nav_ble);
        BleDevicesFragment list = BleDevicesFragment.getInstance();
        // updateData runs off the main thread and is joined before the dialog closes, so anything
        // it posts can run only after the close below.
        Thread scan = new Thread(() -> list.updateData(new ArrayList<>(Arrays.asList(
                new DeviceDescription("Watch", "66:77:88:99:AA:CC", -90, false)))));
        scan.start();
        scan.join();
        ((AlertDialog) list.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Pending fragment transactions run before idling, so the fragment is already removed when
        // the posted refresh runs.
        activity.getFragmentManager().executePendingTransactions();
        idle();
        assertNull(BleDevicesFragment.getInstance());
    }

    @Test
    public void mifareSectorRecordOpensTheDumpViewerWithItsBlocks() {
        DeviceStandIn device = connect();
        byte[] dump = new byte[65];
        // The bytes hold the values 1 to 65, so each slice checked below can be recognised by its
        // values.
        for (int i = 0; i < dump.length; i++) dump[i] = (byte) (i + 1);
        device.addArchiveRecord(102, dump, false, "09:30 01.02.21");
        open(R.id.nav_archive);
        click(rangeDialog(), AlertDialog.BUTTON_POSITIVE);

        idle();
        TextView code = list().getChildAt(0).findViewById(R.id.KeyCodeText);
        // A record of type 102 shows the text Big data instead of a code, and clicking that text
        // opens the viewer.
        assertEquals("Big data", code.getText().toString());
        code.performClick();
        idle();
        Dialog viewer = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("ViewDumpFragment")).getDialog();
        // Byte 0 of the dump is skipped: block 0 is bytes 1 to 16 and block 2 is bytes 33 to 48,
        // 16 bytes each.
        assertEquals(Utils.getCode(Arrays.copyOfRange(dump, 1, 17)), text(viewer.getWindow().getDecorView(), R.id.BlockCode0));
        assertEquals(Utils.getCode(Arrays.copyOfRange(dump, 33, 49)), text(viewer.getWindow().getDecorView(), R.id.BlockCode2));
        // After those three blocks, key A takes 6 bytes from index 49 and the access condition
        // takes 4 bytes from index 55.
        assertEquals(Utils.getCode(Arrays.copyOfRange(dump, 49, 55)), text(viewer.getWindow().getDecorView(), R.id.KeyCodeA));
        assertEquals(Utils.getCode(Arrays.copyOfRange(dump, 55, 59)), text(viewer.getWindow().getDecorView(), R.id.AccessCondition));
    }
}
