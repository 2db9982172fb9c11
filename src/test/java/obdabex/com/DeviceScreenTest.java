package obdabex.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import host.DeviceStandIn;

import ikey.device.Devices;
import ikey.device.KeyTypes;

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
        Options._CRC_CHECK = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void stop() {
        Devices.stop(activity);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void openScreen() {
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_device));
        idle();
    }

    DeviceStandIn plug(int model) {
        DeviceStandIn device = DeviceStandIn.plugUsb(model);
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
        return view(id).isShown();
    }

    @Test
    public void panelsFollowTheConnectedModel() {
        openScreen();
        assertEquals(activity.getString(R.string.nodevice_message), text(R.id.DeviceNameText));
        assertEquals(View.GONE, view(R.id.DevicePanels).getVisibility());
        assertEquals(View.GONE, view(R.id.Debug).getVisibility());

        DeviceStandIn device = plug(5);
        assertTrue(shown(R.id.KeyLayout));
        assertTrue(shown(R.id.RW15SettingsWindow));
        assertEquals(View.GONE, view(R.id.ExtraWindowLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.ReadFomMemory).getVisibility());

        device.unplug();
        DeviceStandIn.settle();
        assertEquals(View.GONE, view(R.id.DevicePanels).getVisibility());
    }

    @Test
    public void readKeyIsShownAndSavedToTheDatabase() {
        DeviceStandIn device = plug(1);
        openScreen();
        click(R.id.ReadMode);
        assertEquals("Read mode, version 1.05", text(R.id.ReadModeText));
        assertTrue(text(R.id.DebugText).contains("IN:55 01"));

        byte[] code = Utils.getCode(DatabaseScreenTest.dallas("00 12 34 56 78 9A BC 01"));
        device.touchKey(1, code);
        DeviceStandIn.settle();
        assertEquals("DALLAS", text(R.id.KeyTypeText));
        assertEquals(Utils.getCode(code), text(R.id.CodeText));
        assertEquals(DatabaseScreenTest.GREEN, ((TextView) view(R.id.CodeText)).getCurrentTextColor());

        click(R.id.SaveReadKey);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AddEditFragment");
        ((EditText) dialog.getDialog().findViewById(R.id.Street)).setText("Harbour");
        dialog.getDialog().findViewById(R.id.addaddress_positive).performClick();
        idle();
        DatabaseScreenTest database = new DatabaseScreenTest();
        database.activity = activity;
        assertEquals(List.of("Harbour house ", "DALLAS  " + Utils.getCode(code)), database.rows());
    }

    @Test
    public void writtenKeyReachesTheDeviceAndItsModeIsShown() {
        DeviceStandIn device = plug(1);
        openScreen();
        type(R.id.KeyCode, "00 11 22 33 44 55 66 01");
        String code = DatabaseScreenTest.dallas("00 11 22 33 44 55 66 01");
        assertEquals(code, text(R.id.KeyCode));

        click(R.id.WriteMode);
        byte[] crc = Utils.getCode(code.substring(0, 2));
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x02, 0x01, 0x01, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, crc[0]},
                device.last(0x02));
        assertEquals("Write mode: Source, key DALLAS " + code, text(R.id.WriteModeText));

        // the device reported finalization on; the box follows it
        click(R.id.Conversion2);
        click(R.id.WriteFinalization);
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
        assertEquals(DatabaseScreenTest.dallas("00 11 22 33 44 56 00 01"), text(R.id.KeyCode));

        click(R.id.Random);
        assertFalse(((CompoundButton) view(R.id.Increment)).isChecked());
        click(R.id.WriteMode);
        byte[] random = Utils.getCode(text(R.id.KeyCode));
        assertEquals(1, random[7]);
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
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x15, 1, 3}, device.last(0x15));
        assertEquals("RW-15 set: flow speed 3, resistor on", text(R.id.RW15SettingsWindowText));
    }
}
