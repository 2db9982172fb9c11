package obdabex.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static obdabex.com.DatabaseScreenTest.idle;

import android.app.DialogFragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import host.DeviceStandIn;

import ikey.device.Devices;
import ikey.device.KeyTypes;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import utils.Utils;

/** The device screen, driven through MainActivity, with the device stand-in at the other end. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {

    MainActivity activity;

    @Before
    public void start() {
        KeyTypes.clearKeys();
        // Static state outlives a single test in the same JVM, so each test starts with CRC
        // checking on regardless of what an earlier one left.
        Options._CRC_CHECK = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void stop() {
        // Stopping the devices here lets the next test's plug start without a connection left from
        // this one.
        Devices.stop(activity);
    }

    void openScreen() {
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_device));
        idle();
    }

    DeviceStandIn plug(int model) {
        DeviceStandIn device = DeviceStandIn.plugUsb(model);
        // The connection completes asynchronously; settle lets it finish so the caller can assert
        // on the screen at once.
        DeviceStandIn.settle();
        return device;
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        DeviceStandIn.settle();
    }

    void select(int spinnerId, int position) {
        ((Spinner) view(spinnerId)).setSelection(position);
        idle();
    }

    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        idle();
    }

    boolean shown(int id) {
        // isShown is true only when the view and every ancestor are visible, unlike the
        // getVisibility checks on GONE views.
        return view(id).isShown();
    }

    @Test
    public void panelsFollowTheConnectedModel() {
        openScreen();
        assertEquals(activity.getString(R.string.nodevice_message), text(R.id.DeviceNameText));
        assertEquals(View.GONE, view(R.id.DevicePanels).getVisibility());
        assertEquals(View.GONE, view(R.id.Debug).getVisibility());

        DeviceStandIn device = plug(5);
        assertEquals("Device: TMD-RW15 Version 1.05", text(R.id.DeviceNameText));
        assertTrue(shown(R.id.KeyLayout));
        assertTrue(shown(R.id.RW15SettingsWindow));
        assertEquals(View.GONE, view(R.id.ExtraWindowLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.ReadFomMemory).getVisibility());

        device.unplug();
        DeviceStandIn.settle();
        // Unplugging must hide the panels again without reopening the screen.
        assertEquals(View.GONE, view(R.id.DevicePanels).getVisibility());
    }

    @Test
    public void readKeyIsShownAndSavedToTheDatabase() {
        // Plugged before the screen opens, so the screen has to pick up a device that is already
        // connected.
        DeviceStandIn device = plug(1);
        openScreen();
        click(R.id.ReadMode);
        assertEquals("Read mode, version 1.05", text(R.id.ReadModeText));
        // The debug log records incoming bytes, here the reply to the read-mode command.
        assertTrue(text(R.id.DebugText).contains("IN:55 01"));

        byte[] code = Utils.getCode(DatabaseScreenTest.dallas("00 12 34 56 78 9A BC 01"));
        device.touchKey(1, code);
        DeviceStandIn.settle();
        assertEquals("DALLAS", text(R.id.KeyTypeText));
        // getCode turns the bytes back into the hex text the field shows, so this checks a round
        // trip of the touched key.
        assertEquals(Utils.getCode(code), text(R.id.CodeText));
        assertEquals(DatabaseScreenTest.GREEN, ((TextView) view(R.id.CodeText)).getCurrentTextColor());

        click(R.id.SaveReadKey);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AddEditFragment");
        ((EditText) dialog.getDialog().findViewById(R.id.Street)).setText("Harbour");
        dialog.getDialog().findViewById(R.id.addaddress_positive).performClick();
        idle();
        DatabaseScreenTest database = new DatabaseScreenTest();
        database.activity = activity;
        // Reusing DatabaseScreenTest's row reader on this activity checks that saving wrote one
        // address row and one key row holding the read code.
        assertEquals(List.of("Harbour house ", "DALLAS  " + Utils.getCode(code)), database.rows());
    }

    @Test
    public void writtenKeyReachesTheDeviceAndItsModeIsShown() {
        DeviceStandIn device = plug(1);
        openScreen();
        click(R.id.CRCCode);
        type(R.id.KeyCode, "00 11 22 33 44 55 66 01");
        // The typed first byte is not the check byte of the rest, so the field is coloured red;
        // the next CRCCode click replaces it with the computed one and the field turns green.
        assertEquals(DatabaseScreenTest.RED, DatabaseScreenTest.crcColor(view(R.id.KeyCode)));
        click(R.id.CRCCode);
        String code = DatabaseScreenTest.dallas("00 11 22 33 44 55 66 01");
        assertEquals(code, text(R.id.KeyCode));
        assertEquals(DatabaseScreenTest.GREEN, DatabaseScreenTest.crcColor(view(R.id.KeyCode)));

        click(R.id.WriteMode);
        byte[] crc = Utils.getCode(code.substring(0, 2));
        // After 0xAA, 0x02 and 0x01, the eight code bytes go in reverse order: the field's last
        // byte 01 first, then 66 down to 11, and the check byte last.
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x02, 0x01, 0x01, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, crc[0]},
                device.last(0x02));
        assertEquals("Write mode: Source, key DALLAS " + code, text(R.id.WriteModeText));

        // the device reported finalization on; the box follows it
        click(R.id.Conversion2);
        click(R.id.WriteFinalization);
        // The click turns the box off, and the 0x0B command carries 0x00 for it.
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x0B, 0x00, 0x33}, device.last(0x0B));
        assertTrue(text(R.id.WriteModeText).startsWith("Write mode: Conversion 2, key DALLAS"));
        assertFalse(((CompoundButton) view(R.id.WriteFinalization)).isChecked());
    }

    @Test
    public void confirmedWriteGivesTheNextOrARandomCode() {
        DeviceStandIn device = plug(1);
        openScreen();
        type(R.id.KeyCode, "00 11 22 33 44 55 FF 01");
        click(R.id.Increment);
        click(R.id.WriteMode);
        // With Increment on, a confirmed write steps the code by one with carry: 55 FF becomes 56
        // 00, and the check byte is computed anew.
        assertEquals(DatabaseScreenTest.dallas("00 11 22 33 44 56 00 01"), text(R.id.KeyCode));

        click(R.id.Random);
        // Choosing Random unchecks Increment, so the two modes exclude each other.
        assertFalse(((CompoundButton) view(R.id.Increment)).isChecked());
        click(R.id.WriteMode);
        byte[] random = Utils.getCode(text(R.id.KeyCode));
        assertEquals(1, random[7]);
        // The random code keeps 01 as its last byte and a first byte that is the check byte of the
        // rest, as computed by the first key type.
        assertEquals((byte) KeyTypes.AllTypes[0].getCRC(random), random[0]);

        // a device that reports another key leaves the code as it is
        device.unplug();
        DeviceStandIn.settle();
        plug(1);
        type(R.id.KeyCode, "00 11 22 33 44 55 66 01");
        device.touchKey(1, new byte[8]);
        DeviceStandIn.settle();
        assertEquals(DatabaseScreenTest.dallas("00 11 22 33 44 55 66 01"), text(R.id.KeyCode));
    }

    @Test
    public void passwordIsSetAndRemoved() {
        DeviceStandIn device = plug(1);
        openScreen();
        click(R.id.ExtraWindowButton);
        type(R.id.Password, "12 34 56 78");
        click(R.id.SetPassword);
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, device.password());
        assertEquals("Password set", text(R.id.ExtraWindowText));

        click(R.id.UnsetPassword);
        assertNull(device.password());
        assertEquals("Password removed", text(R.id.ExtraWindowText));
    }

    @Test
    public void tm01IsCleanedAndSet() {
        DeviceStandIn device = plug(1);
        openScreen();
        click(R.id.ExtraWindowButton);
        click(R.id.TmClean);
        assertEquals("TM-01 cleaned (version 1.05)", text(R.id.TmCleanText));

        select(R.id.TmLevel, 2);
        select(R.id.TmDuration, 5);
        ((CompoundButton) view(R.id.FinalFinalization)).setChecked(true);
        click(R.id.TmSetting);
        // The spinner positions and the checkbox go into the 0x11 command as level 2, duration 5
        // and 1 for finalization on.
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x11, 2, 5, 1}, device.last(0x11));
        assertEquals("TM-01: level 2, duration 5, finalization on", text(R.id.TmSettingText));
    }

    @Test
    public void rw15SettingIsReadAndWritten() {
        DeviceStandIn device = plug(5);
        openScreen();
        click(R.id.RW15SettingsButton);
        assertEquals("RW-15: flow speed 0, resistor off", text(R.id.RW15SettingsWindowText));

        select(R.id.RW15FlowSpeed, 3);
        ((CompoundButton) view(R.id.RW15Resistor)).setChecked(true);
        click(R.id.RW15Write);
        // In the 0x15 command the resistor flag 1 comes before the flow speed 3, the reverse of
        // the order the text shows them in.
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x15, 1, 3}, device.last(0x15));
        assertEquals("RW-15 set: flow speed 3, resistor on", text(R.id.RW15SettingsWindowText));
    }

    @Test
    public void ds1996MemoryIsReadEditedAndWrittenBack() {
        DeviceStandIn device = plug(1);
        byte[] memory = new byte[8192];
        // Each offset gets the low byte of i times 7, so a row read from the wrong address would
        // not match.
        for (int i = 0; i < memory.length; i++) memory[i] = (byte) (i * 7);
        device.setMemory(13, memory);
        openScreen();
        select(R.id.KeyType, 9);
        // Position 9 of the key type list is DS1996 for this model; the BLE test below shows that
        // the same position brings up another layout there.
        assertEquals("DS1996", ((Spinner) view(R.id.KeyType)).getSelectedItem());
        click(R.id.MemoryKeyCodeButton);
        device.touchKey(13, Utils.getCode(DatabaseScreenTest.dallas("00 01 02 03 04 05 06 0C")));
        DeviceStandIn.settle();
        assertEquals("Memory read", text(R.id.ReadModeText));
        assertEquals("DS1996", text(R.id.KeyTypeText));

        // page 2 of the address range: rows 0x200 to 0x2F0
        select(R.id.AddressRangeStart, 2);
        LinearLayout rows = view(R.id.MemoryKeyCodePanel);
        // Sixteen rows of 16 bytes each cover one 0x100 page, so row 1 holds 0x210 to 0x21F.
        assertEquals(16, rows.getChildCount());
        ColorMaskEditText row = rows.getChildAt(1).findViewById(R.id.RowCode);
        assertEquals(Utils.getCode(Arrays.copyOfRange(memory, 0x210, 0x220)), row.getText().toString());
        // The shorter text replaces only the first three bytes of the row; the expected memory
        // keeps the rest unchanged.
        row.setText("AA BB CC");
        idle();

        click(R.id.WriteMode);
        memory[0x210] = (byte) 0xAA;
        memory[0x211] = (byte) 0xBB;
        memory[0x212] = (byte) 0xCC;
        // All 8192 bytes are compared, so a write that touched any other offset would fail.
        assertArrayEquals(memory, device.getMemory(13));
        assertEquals("Memory written", text(R.id.WriteModeText));
    }

    @Test
    public void smartKeyDumpsAreSent() {
        DeviceStandIn device = DeviceStandIn.advertiseBle("TMD-6", "00:11:22:33:44:55", -60);
        Devices.connectBle(activity, "00:11:22:33:44:55");
        DeviceStandIn.settle();
        openScreen();
        select(R.id.KeyType, 9);
        assertTrue(shown(R.id.EditSMKeyLayout));
        assertFalse(shown(R.id.KeyCode));
        type(R.id.KeyCodeA, "A0 A1 A2 A3 A4 A5");
        click(R.id.SendCryptoKey);
        // After 0xAA, 0x02 and 0x66, the six key bytes go in reverse order, followed by two zero
        // bytes.
        assertArrayEquals(Utils.getCode("AA 02 66 A5 A4 A3 A2 A1 A0 00 00"), device.last(0x02));

        // the sector's dump, entered in SendDumpFragment
        click(R.id.WriteMode);
        android.app.Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("SendDumpFragment")).getDialog();
        // with the keyboard hidden the fields get the room above the buttons
        assertTrue(dialog.findViewById(R.id.BlockCode0).getGlobalVisibleRect(new android.graphics.Rect()));
        ((EditText) dialog.findViewById(R.id.BlockCode0)).setText("01 02 03 04");
        ((EditText) dialog.findViewById(R.id.KeyCodeB)).setText("B0 B1 B2 B3 B4 B5");
        idle();
        dialog.findViewById(R.id.sdf_positive).performClick();
        DeviceStandIn.settle();
        KeyTypes.MFSector sector = new KeyTypes.MFSector();
        sector.setDump(Utils.getCode("01 02 03 04"), new byte[0], new byte[0], new byte[0], new byte[0],
                Utils.getCode("B0 B1 B2 B3 B4 B5"), (byte) 0);
        // The expected dump is built with empty blocks and key B only, with its CRC set, and must
        // equal what the dialog sent.
        sector.setCRC();
        // Dump type 102 marks a single-sector dump, as against 16 for the Mifare 1k dump below.
        assertEquals(102, device.dumpType());
        assertArrayEquals(sector.getDump(), device.dump());

        // Mifare 1k: the fields of sector 0, then of sector 1, go into one dump
        select(R.id.KeyType, 10);
        LinearLayout index = view(R.id.Mifare1kSideLayout);
        type(R.id.Mifare1k_BlockCode0, "C0 C1 C2 C3");
        // The second entry of the side index switches the shared fields to sector 1, so the key A
        // typed next and the Valid click belong to sector 1 only.
        index.getChildAt(1).performClick();
        type(R.id.Mifare1k_KeyCodeA, "D0 D1 D2 D3 D4 D5");
        click(R.id.Mifare1k_Valid);
        click(R.id.WriteMode);
        KeyTypes.Mifare1K mifare1K = new KeyTypes.Mifare1K();
        mifare1K.setDump(0, Utils.getCode("C0 C1 C2 C3"), null, null, null, null, null, false);
        mifare1K.setDump(1, null, null, null, Utils.getCode("D0 D1 D2 D3 D4 D5"), null, null, true);
        mifare1K.setCRC();
        assertEquals(16, device.dumpType());
        // Both sectors go out in one dump, built here with sector 0 not valid and sector 1 valid.
        assertArrayEquals(mifare1K.getDump(), device.dump());
    }
}
