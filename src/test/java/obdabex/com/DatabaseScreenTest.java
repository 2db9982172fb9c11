/*
 * Drives the address database screen of MainActivity through its menus, list rows and dialog
 * fragments, and checks what the list and toasts show. Dialogs are found by fragment tag, so
 * field(), type(), select() and save() work only while AddEditFragment is showing. rows() rebuilds
 * every row from the adapter to read its text. Addresses and keys share one list: each address row
 * is followed by a row for each of its keys, so one record usually gives two rows. start() resets
 * the static key, position and CRC settings before the activity is built, and each step ends with
 * idle() so posted work has run before the next assertion.
 */
package obdabex.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import ikey.device.Devices;
import ikey.device.KeyTypes;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import utils.Utils;

/** The address database screen and its dialogs, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseScreenTest {

    /**
     * The two colours a code's CRC byte is drawn in: RED when it does not match the code, GREEN
     * when it does.
     */
    static final int RED = Color.rgb(200, 50, 50);
    static final int GREEN = Color.rgb(65, 128, 95);

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        KeyTypes.clearKeys();
        RunTime.KeyType = 0;
        // The position is static and would otherwise keep a fix from an earlier test, such as the
        // one recordAddedAtALocationIsFoundNearIt delivers.
        RunTime.latitude = 0;
        RunTime.longitude = 0;
        // The CRC option is static, so it is set on before each test rather than left as an
        // earlier test set it.
        Options._CRC_CHECK = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stop() {
        Devices.stop(activity);
    }

    static void idle() {
        // Static so ArchiveScreenTest can import it. It runs only the tasks already due on the
        // main looper and does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    Dialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Returns null when the fragment is not attached, so callers can tell whether a dialog was
        // closed.
        return fragment == null ? null : fragment.getDialog();
    }

    <T extends View> T field(int id) {
        // Fails with a NullPointerException when the add-edit dialog is not open.
        return dialog("AddEditFragment").findViewById(id);
    }

    void type(int id, String text) {
        ((EditText) field(id)).setText(text);
        idle();
    }

    void select(int spinnerId, int position) {
        ((Spinner) field(spinnerId)).setSelection(position);
        idle();
    }

    void save() {
        field(R.id.addaddress_positive).performClick();
        idle();
    }

    void addRecord(String street, String house, String code) {
        menu(R.id.database_add_record);
        type(R.id.Street, street);
        type(R.id.House, house);
        type(R.id.KeyCode, code);
        save();
    }

    /** The rows of the records list, as shown. */
    List<String> rows() {
        ListView list = activity.findViewById(R.id.RecordsView);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.ItemText)).getText().toString());
        }
        return rows;
    }

    int position(String text) {
        List<String> rows = rows();
        int position = 0;
        // If no row holds text, rows.get ends in an IndexOutOfBoundsException, which fails the
        // test.
        while (!rows.get(position).contains(text)) {
            position++;
        }
        return position;
    }

    /** Clicks the row that holds text and chooses the action at index in its menu. */
    void rowAction(String text, int index) {
        int position = position(text);
        ListView list = activity.findViewById(R.id.RecordsView);
        // Clicking a row opens a menu of actions, and index picks from that menu.
        list.performItemClick(null, position, position);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String dallas(String code) {
        byte[] bytes = Utils.getCode(code);
        // The CRC replaces the first byte, and the result is a spaced hex string, the form the
        // list shows.
        bytes[0] = (byte) KeyTypes.AllTypes[0].getCRC(bytes);
        return Utils.getCode(bytes);
    }

    static int crcColor(ColorMaskEditText field) {
        ForegroundColorSpan[] spans = field.getText().getSpans(0, 2, ForegroundColorSpan.class);
        // Spans 0 to 2 cover the first byte's two hex digits, and the last span found decides the
        // colour.
        return spans[spans.length - 1].getForegroundColor();
    }

    void addSlotOrEdit(int menuId, String label) {
        menu(menuId);
        // The same AddSlotFragment, with its single Label field, serves both adding and renaming.
        AlertDialog slotDialog = (AlertDialog) dialog("AddSlotFragment");
        ((EditText) slotDialog.findViewById(R.id.Label)).setText(label);
        slotDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    void switchSlot(int index) {
        menu(R.id.database_switch_slot);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    String subtitle() {
        return activity.getSupportActionBar().getSubtitle().toString();
    }

    @Test
    public void addedDallasRecordIsListedAndFoundByKeyCode() {
        addRecord("baker street", "5", "00 23 45 67 89 AB CD 01");

        String code = dallas("00 23 45 67 89 AB CD 01");
        // The key row shows the type, two spaces and the code with the CRC written in front.
        assertEquals(List.of("Baker Street house 5", "DALLAS  " + code), rows());
        assertEquals("Record added", ShadowToast.getTextOfLatestToast());

        ColorMaskEditText keyFind = activity.findViewById(R.id.KeyFind);
        keyFind.setText("abcd01");
        idle();
        // The search field upper-cases the input and groups it in bytes, and the match keeps both
        // the address and its key.
        assertEquals("AB CD 01", keyFind.getText().toString());
        assertEquals(2, rows().size());
        keyFind.setText("FFFF");
        idle();
        // A search with no match hides the address too, leaving no rows.
        assertEquals(List.of(), rows());
    }

    @Test
    public void wrongCrcShowsRedAndTheCrcSwitchMendsIt() {
        menu(R.id.database_add_record);
        Switch crc = field(R.id.CRCCode);
        crc.setChecked(false);
        type(R.id.KeyCode, "00 23 45 67 89 AB CD 01");
        ColorMaskEditText code = field(R.id.KeyCode);
        // With the switch off, the typed code is kept as is, and its first byte is red because 00
        // is not its CRC.
        assertEquals("00 23 45 67 89 AB CD 01", code.getText().toString());
        assertEquals(RED, crcColor(code));

        crc.setChecked(true);
        idle();
        // Turning the switch on writes the computed CRC over the first byte, which then turns
        // green.
        assertEquals(dallas("00 23 45 67 89 AB CD 01"), code.getText().toString());
        assertEquals(GREEN, crcColor(code));
        field(R.id.addaddress_negative).performClick();
        idle();

        // a key read by the device: its code is shown red or green, not mended
        DatabaseFragment database = (DatabaseFragment) activity.getFragmentManager().findFragmentById(R.id.DatabaseFragment);
        // A code passed in as read by a device is shown in the CodeText label, red or green by its
        // CRC, but is never changed.
        database.AddEditRecord(1, Utils.getCode("00 23 45 67 89 AB CD 01"));
        idle();
        assertEquals(RED, ((TextView) field(R.id.CodeText)).getCurrentTextColor());
        field(R.id.addaddress_negative).performClick();
        idle();
        database.AddEditRecord(1, Utils.getCode(dallas("00 23 45 67 89 AB CD 01")));
        idle();
        assertEquals(GREEN, ((TextView) field(R.id.CodeText)).getCurrentTextColor());
        // Id 1 is shown by its type name.
        assertEquals("DALLAS", ((TextView) field(R.id.KeyTypeText)).getText().toString());
        type(R.id.Street, "Mill Lane");
        save();
        // Saving with only a street places the key at row 1, under the new address.
        assertEquals("DALLAS  " + dallas("00 23 45 67 89 AB CD 01"), rows().get(1));
    }

    @Test
    public void emptyStreetIsRefusedAndTheDialogStays() {
        menu(R.id.database_add_record);
        // a character that may not begin the field clears it
        type(R.id.House, "-");
        type(R.id.Housing, "-");
        // A leading hyphen leaves both fields empty again.
        assertEquals("", ((EditText) field(R.id.House)).getText().toString());
        assertEquals("", ((EditText) field(R.id.Housing)).getText().toString());
        type(R.id.House, "12");
        save();
        // A house alone is not enough: save refuses without a street, the dialog stays up and
        // nothing is stored.
        assertEquals("Fill in the street", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog("AddEditFragment").isShowing());
        assertEquals(List.of(), rows());
    }

    @Test
    public void editAddressKeepsItsKeys() {
        addRecord("Mill Lane", "3", "01");
        rowAction("Mill Lane", 0);
        assertEquals("Mill Lane", ((TextView) field(R.id.Street)).getText().toString());
        // Row action 0 on an address edits only the address, so the key panel is hidden.
        assertEquals(View.GONE, field(R.id.Key).getVisibility());
        type(R.id.House, "7a");
        type(R.id.Porch, "2");
        type(R.id.Room, "40");
        save();
        // Each non-empty part is appended with its word: house, entrance, flat. The record keeps
        // its one key, so there are still 2 rows.
        assertEquals("Mill Lane house 7a entrance 2 flat 40", rows().get(0));
        assertEquals(2, rows().size());
        // an emptied flat is saved empty
        rowAction("Mill Lane", 0);
        type(R.id.Room, "");
        save();
        assertEquals("Mill Lane house 7a entrance 2", rows().get(0));
    }

    @Test
    public void addEditAndDeleteAKey() {
        addRecord("Mill Lane", "3", "00 23 45 67 89 AB CD 01");
        rowAction("Mill Lane", 1);
        // Row action 1 on an address adds a key to it, so the address panel is hidden.
        assertEquals(View.GONE, field(R.id.Address).getVisibility());
        // Position 1 of the type spinner takes a 5-byte code.
        select(R.id.KeyType, 1);
        type(R.id.KeyCode, "1122334455");
        type(R.id.Comment, "back door");
        save();
        assertTrue(rows().contains("EM MARIN  11 22 33 44 55  back door"));

        rowAction("EM MARIN", 0);
        type(R.id.KeyCode, "66");
        save();
        // A code shorter than the type's 5 bytes is zero-filled on the right, so 66 becomes 66 00
        // 00 00 00; the comment is kept.
        assertTrue(rows().contains("EM MARIN  66 00 00 00 00  back door"));

        rowAction("EM MARIN", 1);
        // Row action 1 on a key deletes it after the confirmation that yes() answers.
        yes();
        assertEquals(2, rows().size());
        // Row action 2 on an address deletes it together with its keys.
        rowAction("Mill Lane", 2);
        yes();
        assertEquals(List.of(), rows());
    }

    @Test
    public void dumpKeyAddedOnItsOwnKeepsItsDump() {
        addRecord("Mill Lane", "3", "01");
        SqlContent sql = activity.getSqlContent();
        ArrayList<SqlContent.RecordData> records = new ArrayList<>();
        sql.setData(records, "", "", 0, false, 0);
        // The key is inserted through SqlContent directly, with only an owner Idx, a type and a
        // Dump, bypassing the dialog.
        SqlContent.Key key = sql.new Key();
        key.Idx = records.get(0).ID;
        key.KeyType = 21;
        key.Dump = new byte[] {1, 2, 3};
        assertTrue(sql.insert(key));
        sql.setData(records, "", "", 0, false, 0);
        // keys.get(1) is used because index 0 is the key from addRecord and index 1 the one
        // inserted here.
        assertArrayEquals(key.Dump, records.get(0).keys.get(1).Dump);
    }

    @Test
    public void ds1996KeyKeepsItsMemoryRows() {
        menu(R.id.database_add_record);
        type(R.id.Street, "Mill Lane");
        // Spinner position 10 is a memory key type, shown as 16 editable rows.
        select(R.id.KeyType, 10);
        LinearLayout rows = field(R.id.MemoryKeyCodePanel);
        assertEquals(View.VISIBLE, field(R.id.MemoryKeyLayout).getVisibility());
        assertEquals(16, rows.getChildCount());
        select(R.id.AddressRangeStart, 2);
        // Child 1 of row 3 is the row's hex field. With 16 rows of 16 bytes, a range holds 256
        // bytes, so in range 2 this row starts at 2 × 256 + 3 × 16 = 560, which is 0x230.
        ColorMaskEditText row = (ColorMaskEditText) ((LinearLayout) rows.getChildAt(3)).getChildAt(1);
        row.setText("0102030405060708090A0B0C0D0E0F10");
        save();

        // Clears the cached memory before reopening, so the buffer holds only what loading the
        // record writes back.
        KeyTypes.clearKeys();
        rowAction("DS1996", 0);
        select(R.id.AddressRangeStart, 2);
        rows = field(R.id.MemoryKeyCodePanel);
        row = (ColorMaskEditText) ((LinearLayout) rows.getChildAt(3)).getChildAt(1);
        assertEquals("01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10", row.getText().toString());
        // The row's last byte, 0x10, lands at 0x230 + 15 = 0x23F in the memory buffer.
        assertEquals(0x10, KeyTypes.getDS1996().memoryBuffer[0x23F]);
    }

    @Test
    public void mifareSectorKeyThroughItsFields() {
        menu(R.id.database_add_record);
        type(R.id.Street, "Mill Lane");
        // Spinner position 12 shows the sector fields and hides the plain code field; the saved
        // record is listed under the name of type 102.
        select(R.id.KeyType, 12);
        assertEquals(View.VISIBLE, field(R.id.EditSMKeyLayout).getVisibility());
        assertEquals(View.GONE, field(R.id.KeyCode).getVisibility());
        select(R.id.SectorNumber, 3);
        type(R.id.BlockCode1, "00112233445566778899AABBCCDDEEFF");
        type(R.id.KeyCodeA, "A0A1A2A3A4A5");
        type(R.id.KeyCodeB, "B0B1B2B3B4B5");
        save();
        assertTrue(rows().get(1), rows().get(1).startsWith(KeyTypes.getKeyName(102)));

        KeyTypes.clearKeys();
        rowAction(KeyTypes.getKeyName(102), 0);
        // The sector number and each block and key field are restored from the stored record,
        // spaced in bytes.
        assertEquals(3, ((Spinner) field(R.id.SectorNumber)).getSelectedItemPosition());
        assertEquals("00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF",
                ((TextView) field(R.id.BlockCode1)).getText().toString());
        assertEquals("A0 A1 A2 A3 A4 A5", ((TextView) field(R.id.KeyCodeA)).getText().toString());
        assertEquals("B0 B1 B2 B3 B4 B5", ((TextView) field(R.id.KeyCodeB)).getText().toString());
    }

    @Test
    public void recordsFollowTheCurrentSlot() {
        addRecord("Mill Lane", "1", "01");
        addSlotOrEdit(R.id.database_add_slot, "Work");
        // Adding a slot does not switch to it, so the subtitle still names Default.
        assertEquals("Default", subtitle());

        switchSlot(1);
        assertEquals("Work", subtitle());
        // A new slot starts with no records, and records added now belong to it only.
        assertEquals(List.of(), rows());
        addRecord("Baker Street", "2", "02");
        assertTrue(rows().get(0).startsWith("Baker Street"));

        addSlotOrEdit(R.id.database_edit_slot, "Office");
        // Editing renames the current slot, here slot 1.
        assertEquals("Office", subtitle());

        // the slot dialog outlives a rotation: Save still renames the slot it was opened for
        menu(R.id.database_edit_slot);
        ((EditText) dialog("AddSlotFragment").findViewById(R.id.Label)).setText("Depot");
        activity = controller.recreate().get();
        idle();
        ((AlertDialog) dialog("AddSlotFragment")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        switchSlot(1);
        assertEquals("Depot", subtitle());

        switchSlot(0);
        // Slot 0 still holds only Mill Lane and its key.
        assertTrue(rows().get(0).startsWith("Mill Lane"));
        assertEquals(2, rows().size());

        switchSlot(1);
        menu(R.id.database_delete_slot);
        yes();
        // Deleting the current slot falls back to Default and its records.
        assertEquals("Default", subtitle());
        assertTrue(rows().get(0).startsWith("Mill Lane"));
    }

    @Test
    public void alphabetIndexSelectsStreets() {
        addRecord("Apple Road", "1", "01");
        addRecord("5th Avenue", "2", "02");
        addRecord("Baker Street", "3", "03");
        // the dialog shows the new record's letter
        assertEquals(List.of("Baker Street house 3"), rows().subList(0, 1));
        assertEquals(2, rows().size());

        LinearLayout index = activity.findViewById(R.id.IndexLayout);
        // Index child 1 selects the streets that start with a digit.
        index.getChildAt(1).performClick();
        idle();
        assertTrue(rows().get(0).startsWith("5th Avenue"));
        assertEquals(2, rows().size());
        // the digit streets too keep to the checked ones when asked
        menu(R.id.database_checked_only);
        // No record has been checked, so the checked-only view is empty; the second menu call
        // turns the view off again.
        assertEquals(List.of(), rows());
        menu(R.id.database_checked_only);

        index.getChildAt(0).performClick();
        idle();
        // Child 0 shows every street: three addresses and three keys.
        assertEquals(6, rows().size());
        EditText street = activity.findViewById(R.id.StreetFind);
        street.setText("KER");
        idle();
        // The street search ignores case, since KER finds Baker, and it drops Apple Road.
        assertTrue(rows().get(0).startsWith("Baker Street"));
        assertEquals(2, rows().size());
        assertFalse(rows().toString().contains("Apple"));
    }

    /** Clicks the check box of the row that holds text. */
    void check(String text) {
        ListView list = activity.findViewById(R.id.RecordsView);
        // The row is rebuilt from the adapter and its check box is clicked.
        list.getAdapter().getView(position(text), null, list).findViewById(R.id.ItemCheck).performClick();
        idle();
    }

    boolean checked(int position) {
        ListView list = activity.findViewById(R.id.RecordsView);
        return ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.ItemCheck)).isChecked();
    }

    /**
     * Runs a file job from the menu; import and recovery take the file their dialog offers, or
     * path; an import adds to the slot's records or replaces them.
     */
    void job(int menuId, String path, boolean add) throws InterruptedException {
        menu(menuId);
        // Only import and recover ask for a file; export and backup start at once.
        if (menuId == R.id.database_import || menuId == R.id.database_recover) {
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            // The ask dialog's custom view is a panel whose child 0 is the path field and whose
            // child 1 is the add check box.
            LinearLayout panel = (LinearLayout) shadowOf(ask).getView();
            if (path != null) {
                ((EditText) panel.getChildAt(0)).setText(path);
            }
            if (add) {
                ((CheckBox) panel.getChildAt(1)).setChecked(true);
            }
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits up to 1000 × 10 ms, that is 10 s, for the progress dialog to close. It sleeps so
        // the background job can run and idles so what the job posts reaches the main thread. If
        // the job is already done at the first check, the loop does not run.
        for (int i = 0; i < 1000 && progress.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    void selectAll() {
        ((LinearLayout) activity.findViewById(R.id.IndexLayout)).getChildAt(0).performClick();
        idle();
    }

    @Test
    public void checkedOnlyViewListsTheCheckedAddresses() {
        addRecord("Apple Road", "1", "00 23 45 67 89 AB CD 01");
        addRecord("Baker Street", "2", "00 23 45 67 89 AB CD 02");
        addRecord("Mill Lane", "3", "00 23 45 67 89 AB CD 03");
        selectAll();
        // A new key row starts checked and address rows do not, so checking Apple Road and Mill
        // Lane below sets them, while checking Mill Lane's key clears it.
        assertTrue(checked(1));
        check("Apple Road");
        check("Mill Lane");
        check(dallas("00 23 45 67 89 AB CD 03"));

        menu(R.id.database_checked_only);
        // The view keeps the checked addresses, Apple Road and Mill Lane, each with its key,
        // including Mill Lane's unchecked key at row 3; Baker Street is left out.
        assertEquals(4, rows().size());
        assertTrue(rows().get(0).startsWith("Apple Road"));
        assertTrue(rows().get(2).startsWith("Mill Lane"));
        assertTrue(checked(0));
        assertFalse(checked(3));

        menu(R.id.database_checked_only);
        assertEquals(6, rows().size());
        // The first check-all sets every box and the second clears them all.
        menu(R.id.database_check_all);
        assertTrue(checked(0) && checked(2) && checked(4));
        menu(R.id.database_check_all);
        assertFalse(checked(0) || checked(2) || checked(4));
    }

    @Test
    public void keysSharingACodeAreListedAsDuplicates() {
        addRecord("Apple Road", "1", "00 23 45 67 89 AB CD 01");
        addRecord("Baker Street", "2", "00 23 45 67 89 AB CD 02");
        addRecord("Mill Lane", "3", "00 23 45 67 89 AB CD 01");
        menu(R.id.database_duplicates);
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        String code = dallas("00 23 45 67 89 AB CD 01");
        // Only the code shared by two records is listed, once per address, as the code, two
        // spaces, the street and the house.
        assertEquals(2, items.length);
        assertEquals(code + "  Apple Road 1", items[0].toString());
        assertEquals(code + "  Mill Lane 3", items[1].toString());
    }

    @Test
    public void exportThenImportGivesTheSameRecordsAndKeys() throws Exception {
        addRecord("Apple Road", "1", "01");
        rowAction("Apple Road", 1);
        select(R.id.KeyType, 1);
        type(R.id.KeyCode, "1122334455");
        save();
        addRecord("Baker Street", "2b", "02");
        selectAll();
        check("Baker Street");
        // Five rows: Apple Road with its two keys, then Baker Street with one. Baker Street is the
        // only checked address.
        List<String> before = rows();

        job(R.id.database_export_checked, null, false);
        // getFullPath after each job gives the file that job wrote, which keeps the two exports
        // apart.
        String checkedExport = activity.getSqlContent().getFullPath();
        job(R.id.database_export, null, false);
        String export = activity.getSqlContent().getFullPath();
        assertEquals("Saved to " + export, ShadowToast.getTextOfLatestToast());
        rowAction("Apple Road", 2);
        yes();
        rowAction("Baker Street", 2);
        yes();
        assertEquals(List.of(), rows());
        // With no path given, the dialog offers the last file written, the full export, and
        // replacing the records restores every row.
        job(R.id.database_import, null, false);
        assertEquals("Loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows());

        job(R.id.database_import, checkedExport, false);
        // Importing the checked-only export in place of the records leaves just Baker Street and
        // its key, rows 3 and 4 of before.
        assertEquals(before.subList(3, 5), rows());
        // added to the slot's records: an address already there takes the new keys only
        job(R.id.database_import, export, true);
        assertEquals(before, rows());
    }

    @Test
    public void backupThenRecover() throws Exception {
        addRecord("Apple Road", "1", "00 23 45 67 89 AB CD 01");
        addSlotOrEdit(R.id.database_add_slot, "Work");
        job(R.id.database_backup, null, false);
        // The backup path ends in .iba, and this is the file the later recovery is offered.
        assertTrue(activity.getSqlContent().getFullPath().endsWith(".iba"));
        addRecord("Baker Street", "2", "02");
        switchSlot(1);
        menu(R.id.database_delete_slot);
        yes();

        job(R.id.database_recover, null, false);
        assertEquals("Loaded", ShadowToast.getTextOfLatestToast());
        // Recovery restores the records and slots as they were at the backup: Baker Street, added
        // later, is gone, and the deleted Work slot is back.
        assertEquals(List.of("Apple Road house 1", "DALLAS  " + dallas("00 23 45 67 89 AB CD 01")), rows());
        switchSlot(1);
        assertEquals("Work", subtitle());
    }

    @Test
    public void importOfAFileThatIsNoExportReportsItsError() throws Exception {
        addRecord("Apple Road", "1", "01");
        job(R.id.database_backup, null, false);
        job(R.id.database_import, null, false);
        // The offered file is the backup just written, which import refuses with this message.
        assertEquals("Not an export file: recover it from a backup", ShadowToast.getTextOfLatestToast());

        File text = new File(activity.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "no database".getBytes());
        // A text file given as the path cannot be opened as a database.
        job(R.id.database_import, text.getPath(), false);
        assertEquals("The file cannot be read", ShadowToast.getTextOfLatestToast());
        // Neither failed import removes the file or changes the records, so Apple Road and its key
        // remain.
        assertTrue(text.exists());
        assertEquals(2, rows().size());
    }

    @Test
    public void databaseOfAVersionBefore21IsUpgraded() {
        // Closes the app's connection so the database file can be replaced by one built as at
        // version 20.
        activity.getSqlContent().Close();
        activity.deleteDatabase("IKEYDB");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("IKEYDB"), null);
        // The version-20 address table has no Housing column.
        old.execSQL("create table addresses (ID integer primary key autoincrement, StreetString text, Street text,"
                + " HouseInteger integer, HouseString text, House text, Body integer, Porch integer, Room integer,"
                + " Checked integer DEFAULT 0)");
        old.execSQL("create table keys (ID integer primary key autoincrement, Idx integer not null,"
                + " Checked integer DEFAULT 0, Code blob, KeyType integer not null, Comment text, Dump blob, CodeString text)");
        old.setVersion(20);
        old.close();

        SqlContent sql = new SqlContent(activity);
        SqlContent.RecordData record = sql.new RecordData();
        record.Street = "Mill Lane";
        record.House = "3";
        record.Housing = "2b";
        // Opening the database through SqlContent upgrades the schema, so a record with a Housing
        // value can be stored and read back.
        assertTrue(sql.insert(record));
        ArrayList<SqlContent.RecordData> records = new ArrayList<>();
        sql.setData(records, "", "", 0, false, 0);
        assertEquals("2b", records.get(0).Housing);
        sql.Close();
    }

    @Test
    public void recordAddedAtALocationIsFoundNearIt() throws Exception {
        // The permissions are granted and the result callback is delivered by hand, so the
        // activity starts taking location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        LocationManager locations = activity.getSystemService(LocationManager.class);
        // This record is added before any fix is delivered.
        addRecord("Apple Road", "1", "01");
        moveTo(locations, 55.7512, 37.6184);
        addRecord("Baker Street", "2", "00 23 45 67 89 AB CD 02");
        moveTo(locations, 59.9386, 30.3141);
        addRecord("Mill Lane", "3", "03");

        ArrayList<SqlContent.GpsPoint> points = new ArrayList<>();
        // Only Baker Street lies within the 0.01 passed around the query point, about 0.0012 and
        // 0.0016 off; Mill Lane's point is several degrees away.
        activity.getSqlContent().setGpsData(points, 55.75, 37.62, 0.01, 0.01);
        assertEquals(1, points.size());
        assertEquals("Baker Street house 2", points.get(0).Label);
        assertEquals(KeyTypes.AllTypes[0].id, points.get(0).KeyType);
        assertEquals(dallas("00 23 45 67 89 AB CD 02"), Utils.getCode(points.get(0).Code));

        // an export added back onto the same records keeps the key's point
        job(R.id.database_export, null, false);
        // The export added back onto the same records must still leave one point, neither losing
        // it nor doubling it.
        job(R.id.database_import, activity.getSqlContent().getFullPath(), true);
        points.clear();
        activity.getSqlContent().setGpsData(points, 55.75, 37.62, 0.01, 0.01);
        assertEquals(1, points.size());
        assertEquals(dallas("00 23 45 67 89 AB CD 02"), Utils.getCode(points.get(0).Code));
    }

    static void moveTo(LocationManager locations, double latitude, double longitude) {
        // past the app's 10 s between updates
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix carries the current wall-clock and elapsed times so it counts as a fresh
        // reading.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());

        // The shadow location manager hands the fix to the registered listeners, and idle() runs
        // what they post.
        shadowOf(locations).simulateLocation(location);
        idle();
    }
}
