/*
 * Lists the address records of one slot that SqlContent loads, each as an address row followed by
 * one row per key, and lets the user search, check, edit, delete and back up those records. The
 * street field, key field and index buttons all call RefreshData, which asks SqlContent to fill
 * records; the list is rebuilt only in showRecords, which runs from onDataLoad on the UI thread.
 * Backup, export, import and recovery run on the thread held in job. Loads reported from that
 * thread are ignored, errors from it set jobFailed, and runJob reloads the list itself once the
 * job ends.
 */
package obdabex.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ikey.device.Devices;
import ikey.device.KeyTypes;
import ikey.device.TMD6;

import java.util.ArrayList;
import java.util.Objects;

import utils.Utils;

/**
 * The address database screen: the records of the current slot with their keys, found by the
 * alphabet index, by street or by key code; menus open the add/edit dialogs.
 */
public class DatabaseFragment extends Fragment implements SqlContent.DataLoadListener {

    /**
     * The buttons appear in this order. showRecords highlights a button when its text equals
     * index, which works because '#' is labelled "0-9" and SelectIndex stores "0-9" for a digit.
     */
    private static final String INDEX = "*#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Filled by SqlContent. The int pairs in rows point into this list, so rows must be rebuilt
     * after every load or the adapter would index stale positions.
     */
    private final ArrayList<SqlContent.RecordData> records = new ArrayList<>();
    /** one row per address and per key: {record index, key index or -1 for the address} */
    private final ArrayList<int[]> rows = new ArrayList<>();
    /**
     * Refilled on every RefreshData; its order is also the order of the switch-slot dialog.
     */
    private final ArrayList<SqlContent.Slot> slots = new ArrayList<>();
    /**
     * Stays null until the first RefreshData. After that it is the slot whose Id equals
     * currentSlotId, or a fallback.
     */
    private SqlContent.Slot currentSlot = null;
    /**
     * Kept across reloads so that the chosen slot survives them; RefreshData replaces it when no
     * slot has this id any more.
     */
    private int currentSlotId = 0;
    /**
     * Holds "*", one upper-case letter, or "0-9", as set by SelectIndex.
     */
    private String index = "*";
    private boolean checkedOnly = false;
    /** the backup, export, import or recovery running, with its progress dialog */
    private Thread job = null;
    /**
     * Non-null only while a job runs; onDataLoading updates it only then.
     */
    private ProgressDialog progress = null;
    /**
     * Written by onError on the job thread and read on the UI thread when the job ends, to hold
     * back the success toast.
     */
    private boolean jobFailed = false;

    private EditText uiStreetFind;
    private ColorMaskEditText uiKeyFind;
    private LinearLayout uiIndexLayout;
    private TextView uiEmpty;
    private final RowsAdapter adapter = new RowsAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call Android would not call onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.database_fragment, container, false);
        uiStreetFind = view.findViewById(R.id.StreetFind);
        uiKeyFind = view.findViewById(R.id.KeyFind);
        uiIndexLayout = view.findViewById(R.id.IndexLayout);
        uiEmpty = view.findViewById(R.id.RecordsEmpty);
        ListView list = view.findViewById(R.id.RecordsView);
        list.setAdapter(adapter);
        // The list position is an index into rows, so a tap maps to one address or one key.
        list.setOnItemClickListener((parent, v, position, id) -> showRowMenu(rows.get(position)));

        uiStreetFind.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                RefreshData();
            }
        });
        // The key field calls its listener only after the user's text has been masked. Its
        // setTextSilently calls do not trigger a reload.
        uiKeyFind.setOnTextChangedListener(text -> RefreshData());

        // "*" lists every street, "#" those that begin with a digit
        for (int i = 0; i < INDEX.length(); i++) {
            TextView item = (TextView) inflater.inflate(R.layout.mifare1k_indexitem, uiIndexLayout, false);
            char c = INDEX.charAt(i);
            item.setText(c == '#' ? "0-9" : String.valueOf(c));
            // Each button captures its own c. The '#' button passes '0' so that SelectIndex takes
            // the digit branch.
            item.setOnClickListener(v -> SelectIndex(c == '#' ? '0' : c));
            uiIndexLayout.addView(item);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on every resume, so SqlContent's load callbacks reach this fragment.
        sql().setDataLoadListener(this);
        RefreshData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.database_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.database_checked_only).setChecked(checkedOnly);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        SqlContent sql = sql();
        Activity activity = getActivity();
        if (id == R.id.database_add_record) {
            AddEditRecord(null, null, AddEditFragment._TYPE_DIALOGS._ADD_FULL);
        } else if (id == R.id.database_add_slot || id == R.id.database_edit_slot) {
            AddSlotFragment dialog = AddSlotFragment.newInstance();
            dialog.setParent(this);
            if (id == R.id.database_edit_slot) {
                // Only the edit item fills the dialog with the current slot; the add item opens it
                // empty.
                dialog.setData(currentSlot);
            }
            dialog.show(getFragmentManager(), "AddSlotFragment");
        } else if (id == R.id.database_switch_slot) {
            String[] labels = new String[slots.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = slots.get(i).Label;
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.database_switch_slot)
                    .setItems(labels, (d, which) -> {
                        // Only the id is stored here. SelectIndex clears the searches and calls
                        // RefreshData, which looks up the matching Slot from this id.
                        currentSlotId = slots.get(which).Id;
                        SelectIndex('*');
                    })
                    .show();
        } else if (id == R.id.database_delete_slot) {
            confirm(currentSlot.Label, () -> sql().delete(currentSlot));
        } else if (id == R.id.database_checked_only) {
            checkedOnly = !checkedOnly;
            RefreshData();
        } else if (id == R.id.database_check_all) {
            // If every listed record is checked, all of them are unchecked; otherwise all are
            // checked. With three records, one of them unchecked, all ends false and true is
            // passed. The test covers only the records currently listed, while the call gets the
            // slot id.
            boolean all = true;
            for (SqlContent.RecordData rec : records) {
                all &= rec.Checked;
            }
            sql.selectAddressCheck(!all, currentSlotId);
            RefreshData();
        } else if (id == R.id.database_duplicates) {
            showDuplicates();
        } else if (id == R.id.database_backup) {
            // The activity is captured before the job starts because the work runs on another
            // thread, and getActivity may return null by the time it runs.
            runJob(() -> sql.copyDB(activity, SqlContent.CopyMethod._BACKUP, currentSlotId), true);
        } else if (id == R.id.database_export) {
            runJob(() -> sql.copyDB(activity, SqlContent.CopyMethod._EXPORT, currentSlotId), true);
        } else if (id == R.id.database_export_checked) {
            runJob(() -> sql.copyDB(activity, SqlContent.CopyMethod._EXPORT_SELECTED, currentSlotId), true);
        } else if (id == R.id.database_import || id == R.id.database_recover) {
            askFile(id);
        } else {
            // Returning false leaves items not handled here to other handlers.
            return false;
        }
        return true;
    }

    /** Shows the streets that begin with c: a letter, a digit for "0-9", or '*' for all. */
    public void SelectIndex(char c) {
        // '7' and '0' become "0-9", 'b' becomes "B", and '*' stays "*".
        index = Character.isDigit(c) ? "0-9" : String.valueOf(Character.toUpperCase(c));
        // setText fires the street watcher, which reloads, so the field is cleared only when it
        // has text. RefreshData runs once more below in either case.
        if (uiStreetFind != null && uiStreetFind.length() > 0) {
            uiStreetFind.setText("");
        }
        if (uiKeyFind != null) {
            uiKeyFind.setTextSilently("");
        }
        RefreshData();
    }

    /** Opens the add dialog with a key read by the device. */
    public void AddEditRecord(int keyType, byte[] code) {
        // Key is an inner class of SqlContent, so it is created through an SqlContent instance.
        SqlContent.Key key = sql().new Key();
        key.KeyType = keyType;
        key.Code = code;
        AddEditRecord(null, key, AddEditFragment._TYPE_DIALOGS._ADD_FIXEDKEY);
    }

    /** Opens the add/edit dialog in that mode on a copy of the record and its key. */
    public void AddEditRecord(SqlContent.RecordData rec, SqlContent.Key key, AddEditFragment._TYPE_DIALOGS mode) {
        if (rec != null) {
            // The key's position is found in the original record, and the key at that position is
            // taken from the copy. The dialog then works on the copy, and records keeps its data
            // until the next load. A null key or one not in the record is passed on as it is.
            int k = rec.keys.indexOf(key);
            rec = sql().cloneRecordData(rec);
            if (k >= 0) {
                key = rec.keys.get(k);
            }
        }
        AddEditFragment dialog = AddEditFragment.newInstance(mode);
        dialog.setParent(this);
        dialog.setSlot(currentSlot);
        dialog.setStreets(sql().getStreets(currentSlotId));
        dialog.setData(rec);
        dialog.setKey(key);
        dialog.show(getFragmentManager(), "AddEditFragment");
    }

    /** Reloads the slots and the records the search or the index asks for. */
    public void RefreshData() {
        // Nothing can be loaded before onCreateView has set the fields, or while the fragment has
        // no activity.
        if (getActivity() == null || uiStreetFind == null) {
            return;
        }
        SqlContent sql = sql();
        sql.setSlotData(slots);
        // When there are no slots, a new Slot is used and its Id becomes currentSlotId.
        currentSlot = slots.isEmpty() ? sql.new Slot() : slots.get(0);
        for (SqlContent.Slot slot : slots) {
            if (slot.Id == currentSlotId) {
                currentSlot = slot;
            }
        }
        currentSlotId = currentSlot.Id;
        String street = uiStreetFind.getText().toString().trim();
        String key = uiKeyFind.getText().toString().trim();
        // The key code takes priority, then the street, then the checked-only list for "*", and
        // then the index letter. For example, with "AB 12" in the key field and a street typed as
        // well, only the key is searched. The fourth argument to setData is 0 for both searches
        // and 2 for the index.
        if (!key.isEmpty()) {
            sql.setData(records, "", key, 0, checkedOnly, currentSlotId);
        } else if (!street.isEmpty()) {
            sql.setData(records, street, "", 0, checkedOnly, currentSlotId);
        } else if (checkedOnly && index.equals("*")) {
            sql.setCheckedData(records, currentSlotId);
        } else {
            sql.setData(records, index, "", 2, checkedOnly, currentSlotId);
        }
    }

    /** A list load ends; the end of a job is handled by runJob. */
    @Override
    public void onDataLoad(boolean success) {
        // Loads reported from the job thread are skipped, because runJob calls RefreshData on the
        // UI thread once the job ends.
        if (getActivity() != null && Thread.currentThread() != job) {
            getActivity().runOnUiThread(this::showRecords);
        }
    }

    @Override
    public void onDataLoading(int done, int total) {
        if (getActivity() != null) {
            // Progress is posted to the UI thread and dropped when no job dialog is open.
            getActivity().runOnUiThread(() -> {
                if (progress != null) {
                    progress.setMax(total);
                    progress.setProgress(done);
                }
            });
        }
    }

    @Override
    public void onError(int errCode) {
        if (getActivity() == null) {
            return;
        }
        // A failure inside a job suppresses the saved or loaded toast that runJob would show.
        if (Thread.currentThread() == job) {
            jobFailed = true;
        }
        // Codes 1, 2 and 50 have their own messages; any other code reports a file error.
        int message = R.string.database_error_file;
        if (errCode == 1) {
            message = R.string.database_error_addresses;
        } else if (errCode == 2) {
            message = R.string.database_error_keys;
        } else if (errCode == 50) {
            message = R.string.database_error_not_export;
        }
        ((MainActivity) getActivity()).toastMessage(getString(message));
    }

    /** Runs work off the main thread behind a progress dialog, then says where the file is or that it loaded. */
    private void runJob(Runnable work, boolean writesFile) {
        Activity activity = getActivity();
        progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMessage(getString(R.string.database_wait_message));
        // The dialog cannot be dismissed by the user, so it stays until the job's finally block
        // closes it.
        progress.setCancelable(false);
        progress.show();
        jobFailed = false;
        job = new Thread(() -> {
            try {
                work.run();
            } finally {
                activity.runOnUiThread(() -> {
                    // Cleared on the UI thread before RefreshData, so loads after the job are
                    // shown again.
                    job = null;
                    progress.dismiss();
                    progress = null;
                    // writesFile chooses the toast: the file path from getFullPath for backup and
                    // export, or a loaded message for import and recovery.
                    if (!jobFailed) {
                        ((MainActivity) activity).toastMessage(writesFile ? activity.getString(R.string.database_saved,
                                ((MainActivity) activity).getSqlContent().getFullPath()) : activity.getString(R.string.database_loaded));
                    }
                    RefreshData();
                });
            }
        });
        job.start();
    }

    /** Asks for the file to import (and whether to add to the slot's records) or to recover from. */
    private void askFile(int id) {
        SqlContent sql = sql();
        LinearLayout panel = new LinearLayout(getActivity());
        panel.setOrientation(LinearLayout.VERTICAL);
        EditText file = new EditText(getActivity());
        file.setHint(R.string.database_file);
        // Falls back to the app's cache directory when SqlContent has no path yet.
        file.setText(sql.getFullPath().isEmpty() ? getActivity().getCacheDir().getPath() : sql.getFullPath());
        panel.addView(file);
        CheckBox add = new CheckBox(getActivity());
        add.setText(R.string.database_import_add);
        // The add-to-slot choice applies only to import; recovery never shows it.
        if (id == R.id.database_import) {
            panel.addView(add);
        }
        // a file that is no database is reported, never deleted as the default handler would
        new AlertDialog.Builder(getActivity())
                .setTitle(id == R.id.database_import ? R.string.database_import : R.string.database_recover)
                .setView(panel)
                .setPositiveButton(R.string.ok, (d, which) -> {
                    String path = file.getText().toString().trim();
                    // The path is read when OK is pressed. The checkbox is read only when the job
                    // runs.
                    runJob(id == R.id.database_import
                            ? () -> sql.importDB(add.isChecked(), path, currentSlotId, db -> { })
                            : () -> sql.recoverDB(path, db -> { }), false);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Lists the keys whose code more than one key of the slot has, with their addresses. */
    private void showDuplicates() {
        ArrayList<SqlContent.DuplicateRecordData> keys = new ArrayList<>();
        sql().setDuplicateData(keys, currentSlotId);
        ArrayList<String> lines = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            String code = keys.get(i).CodeString;
            // Only neighbours are compared, so a code is listed only where equal codes sit next to
            // each other in the order setDuplicateData gives. For codes A, A, B, both A entries
            // are listed (one matches the next, the other the previous) and B is dropped.
            if ((i > 0 && Objects.equals(code, keys.get(i - 1).CodeString))
                    || (i + 1 < keys.size() && Objects.equals(code, keys.get(i + 1).CodeString))) {
                lines.add(code + "  " + keys.get(i).Street + " " + keys.get(i).House);
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.database_duplicates);
        if (lines.isEmpty()) {
            dialog.setMessage(R.string.database_no_duplicates);
        } else {
            dialog.setItems(lines.toArray(new String[0]), null);
        }
        dialog.setPositiveButton(R.string.close, null).show();
    }

    private void showRecords() {
        // This method is posted to the UI thread and may run before onCreateView has set the
        // views.
        if (uiStreetFind == null) {
            return;
        }
        // With two records, the first holding two keys and the second none, rows becomes {0,-1},
        // {0,0}, {0,1}, {1,-1}.
        rows.clear();
        for (int r = 0; r < records.size(); r++) {
            rows.add(new int[]{r, -1});
            for (int k = 0; k < records.get(r).keys.size(); k++) {
                rows.add(new int[]{r, k});
            }
        }
        adapter.notifyDataSetChanged();
        uiEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        // Buttons are matched by their label text against index, so the '#' button's "0-9" label
        // lines up with a digit index.
        for (int i = 0; i < uiIndexLayout.getChildCount(); i++) {
            TextView item = (TextView) uiIndexLayout.getChildAt(i);
            boolean selected = item.getText().toString().equals(index);
            item.setBackgroundResource(selected ? R.drawable.index_shape_select : R.drawable.index_mifare_shape);
        }
        // The action bar subtitle shows the current slot's label when an action bar exists.
        if (currentSlot != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(currentSlot.Label);
        }
    }

    /** The actions of an address or of a key, as a list to choose from. */
    private void showRowMenu(int[] row) {
        SqlContent.RecordData rec = records.get(row[0]);
        // A second value of -1 marks the address row itself.
        SqlContent.Key key = row[1] < 0 ? null : rec.keys.get(row[1]);
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if (key == null) {
            titles.add(getString(R.string.database_edit_address));
            actions.add(() -> AddEditRecord(rec, null, AddEditFragment._TYPE_DIALOGS._EDIT_ADDRESS));
            titles.add(getString(R.string.database_add_key));
            actions.add(() -> AddEditRecord(rec, null, AddEditFragment._TYPE_DIALOGS._ADD_KEY));
            titles.add(getString(R.string.database_delete_record));
            actions.add(() -> confirm(sql().makeGpsLabel(rec), () -> sql().delete(rec)));
        } else {
            titles.add(getString(R.string.database_edit_key));
            actions.add(() -> AddEditRecord(rec, key, AddEditFragment._TYPE_DIALOGS._EDIT_KEY));
            titles.add(getString(R.string.database_delete_key));
            actions.add(() -> confirm(Utils.getCode(key.Code), () -> sql().delete(key)));
            // Writing to a notebook cell is offered only when the current device is a TMD6. It
            // opens the archive screen in notebook view with the write dialog filled with the
            // address label, key type and code.
            if (Devices.LIST[Devices.getCurrent()] instanceof TMD6) {
                titles.add(getString(R.string.database_write_cell));
                actions.add(() -> {
                    ArchiveFragment notebook = (ArchiveFragment) ((MainActivity) getActivity()).showScreen("ArchiveFragment", ArchiveFragment.class);
                    notebook.setTypeView(R.id.nav_notebook);
                    notebook.RefreshData();
                    notebook.WriteCellDialog(sql().makeGpsLabel(rec), key.KeyType, key.Code);
                });
            }
        }
        new AlertDialog.Builder(getActivity())
                .setItems(titles.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .show();
    }

    /** Asks before a deletion, then reloads. */
    private void confirm(String what, Runnable delete) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.database_delete_question, what))
                .setPositiveButton(R.string.yes, (d, which) -> {
                    // The deletion runs on the UI thread and is followed by a reload, so rows
                    // never point at the removed item.
                    delete.run();
                    RefreshData();
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private SqlContent sql() {
        // Assumes the host is MainActivity and the fragment is attached; otherwise the cast or the
        // call fails.
        return ((MainActivity) getActivity()).getSqlContent();
    }

    private class RowsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no id of their own; the position serves as one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused, so every field set below is set again for both row kinds.
            View view = convertView;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.database_item, parent, false);
            }
            int[] row = rows.get(position);
            SqlContent.RecordData rec = records.get(row[0]);
            TextView text = view.findViewById(R.id.ItemText);
            CheckBox check = view.findViewById(R.id.ItemCheck);
            // Address rows use a larger text size with no indent. Key rows are 2 units smaller and
            // indented 48 pixels, which puts them visually under their address.
            if (row[1] < 0) {
                String comment = rec.Comment == null || rec.Comment.isEmpty() ? "" : "\n" + rec.Comment;
                text.setText(sql().makeGpsLabel(rec) + comment);
                text.setTextSize(Options._BASE_SIZE - 10);
                view.setPadding(0, 0, 0, 0);
            } else {
                SqlContent.Key key = rec.keys.get(row[1]);
                text.setText(KeyTypes.getKeyName(key.KeyType) + "  " + Utils.getCode(key.Code)
                        + (key.Comment == null || key.Comment.isEmpty() ? "" : "  " + key.Comment));
                text.setTextSize(Options._BASE_SIZE - 12);
                view.setPadding(48, 0, 0, 0);
            }
            if (row[1] < 0) {
                check.setChecked(rec.Checked);
                // The listener is replaced on every bind so that a recycled view writes to its
                // current item. A click listener is used because setChecked above does not fire
                // it, so binding never writes to the database.
                check.setOnClickListener(v -> {
                    // The in-memory record and the database are updated together without a reload,
                    // so the list keeps its position.
                    rec.Checked = check.isChecked();
                    sql().updateAddressCheck(rec.Checked, rec.ID);
                });
            } else {
                SqlContent.Key key = rec.keys.get(row[1]);
                check.setChecked(key.Checked);
                check.setOnClickListener(v -> {
                    key.Checked = check.isChecked();
                    sql().updateKeyCheck(key.Checked, key.ID);
                });
            }
            return view;
        }
    }
}
