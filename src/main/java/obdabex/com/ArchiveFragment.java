/*
 * Shows key records read from a connected device in two modes, an archive log and a notebook of
 * numbered cells, in one list with a calendar filter drawer. Reading is a chain: startRead
 * installs a listener and asks for the record count, onSize opens a range dialog, and its Load
 * button fills loadQueue with zero-based cell numbers and sends the first request. Each reply,
 * empty cell or timeout then pops and requests the next cell until endRead sorts the list and
 * refreshes. RefreshData copies the archive or notebook list, filtered by date when the switch is
 * on, into data_view, which the adapter draws. A context menu adds a row to the database, sends it
 * to the device or deletes a notebook cell, and WriteCellDialog writes a key into a chosen cell
 * after an overwrite check.
 */
package obdabex.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import ikey.device.Devices;
import ikey.device.KeyTypes;
import ikey.device.TMDNull;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class ArchiveFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enable the menu
        setHasOptionsMenu(true);
    }
    /**
     * Chooses which list replies go into, which device commands a read uses, and how rows are
     * drawn; setTypeView is what changes it.
     */
    private _TYPE_VIEW typeView = _TYPE_VIEW.ARCHIVE;
    /**
     * Inflated once and reused on later onCreateView calls, so the list, adapter and listeners
     * survive view recreation.
     */
    private DrawerLayout mainPanel = null;
    private LinearLayout filterPanel = null;
    private DataAdapter dataAdapter = null;
    /**
     * Stays null when no read progress is shown, which every progress update checks before
     * touching it.
     */
    private ProgressDialog dataProgress = null;
    /**
     * At most one reply timer exists, because setTimeout cancels the old one before starting
     * another.
     */
    private CountDownTimer timeout = null;
    /**
     * Holds the read listener so the timer's onFinish can feed it a no-reply error; the listener
     * writeCell installs on the device is not stored here.
     */
    TMDNull.CellDataListener cellDataListener = null;

    /**
     * Copied from Options._BASE_SIZE on each refresh; row text sizes derive from it, e.g. 28 gives
     * 16 for the time and 14 for type and code.
     */
    private float base_size = 28;
    /**
     * True from the moment RefreshData schedules its UI work until that work finishes; calls made
     * in that window are dropped, not queued.
     */
    private boolean _lockRefresh = false;
    /**
     * Rows the adapter shows, rebuilt by RefreshData from archive or notebook.
     */
    private ArrayList<Data> data_view = new ArrayList<Data>();
    private ArrayList<Data> archive = new ArrayList<Data>();
    private ArrayList<Data> notebook = new ArrayList<Data>();
    /**
     * Zero-based cell numbers still to request; one is popped per reply, and endRead or a new
     * range clears it.
     */
    private ArrayDeque<Integer> loadQueue = new ArrayDeque<Integer>();
    /**
     * Two-digit day, one-based month and year minus 2000, dot separated, compared with the date
     * part of an archive record's Time.
     */
    private String  dateFilter = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout, adapter and listeners are built only on the first call.
        if(mainPanel == null) {
            mainPanel = (DrawerLayout) inflater.inflate(R.layout.archiv_fragment, container, false);

            filterPanel = mainPanel.findViewById(R.id.FilterPanel);


            ListView listView = mainPanel.findViewById(R.id.ArchivView);
            dataAdapter = new DataAdapter();
            listView.setAdapter(dataAdapter);

            CalendarView calendarView = filterPanel.findViewById(R.id.CalendarFilter);

            calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
                // CalendarView months are zero-based, hence the +1; subtracting 2000 keeps two
                // digits for years 2000 to 2099.
                dateFilter = String.format("%02d.%02d.%02d", dayOfMonth, month+1, year-2000);
                RefreshData();
            });

            // Seeds dateFilter from the calendar's current date so the filter matches something
            // before the user picks a day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(calendarView.getDate());
            dateFilter = String.format("%02d.%02d.%02d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.YEAR)-2000);

            Switch calendarSwitch = filterPanel.findViewById(R.id.CalendarSwitch);
            // Toggling the switch refilters the rows and, through UpdateUI, shows or hides the
            // calendar.
            calendarSwitch.setOnClickListener(v -> {
                RefreshData();
            });

            // A long press on a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(listView);
        }else {
            // detach the panel from its previous parent
            ((ViewGroup)mainPanel.getParent()).removeView(mainPanel);
        }
        // The same cached panel is returned every time, detached from its old container when
        // reused, since a view can have only one parent.
        return mainPanel;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause () {
        super.onPause ();
        SharedPreferences settings = getActivity().getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.commit(); // Don't forget to commit your edits!!!
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy ()
    {
        // With the queue emptied, a late reply handler finds no further cell to request.
        archive.clear();
        loadQueue.clear();
        // A read in progress ends here: its reply timer and the device's listener would outlive
        // the screen.
        setTimeout(false);
        // Loops over every entry of Devices.LIST, so a listener left on a device that is no longer
        // current is removed too.
        for (TMDNull device : Devices.LIST)
            device.removeCellDataListener();

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.archive_menu, menu);

        super.onCreateOptionsMenu(menu, menuInflater);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The drawer only filters archive records, so its button is hidden in notebook mode;
        // RefreshData calls invalidateOptionsMenu so this runs again after a mode change.
        if(typeView == _TYPE_VIEW.ARCHIVE)
            menu.findItem(R.id.Filter).setVisible(true);
        else
            menu.findItem(R.id.Filter).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.Filter:
                // In notebook mode the click is still consumed but the drawer does not move.
                if(typeView == _TYPE_VIEW.ARCHIVE) {
                    if (mainPanel.isDrawerOpen(filterPanel)) {
                        mainPanel.closeDrawer(filterPanel);
                    } else {
                        mainPanel.openDrawer(filterPanel);
                    }
                }
                return true;
            case R.id.ReadCells:
                // Starts the read chain: listener, size request, range dialog, then cell-by-cell
                // requests.
                startRead();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // An empty list gets no menu, since the position lookup below would have no row to read.
        if (data_view.size() <= 0)
            return;

        // get the selected item
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info == null)
            return;

        // info.position indexes data_view, which lines up with adapter rows because getCount
        // returns its size.
        int keyType = data_view.get(info.position).KeyType;

        // The ids 1, 2 and 999 given here are the ones onContextItemSelected switches on.
        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.archiv_add_base));

        if(Devices.isConnected()) {
            // Sending is offered only when connected and the device accepts this key type; the
            // label ends with the current device's name.
            if (Devices.isValidKey(keyType))
                menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.archiv_send_device) + " " + Devices.LIST[Devices.getCurrent()].getName());

            // Delete appears only when connected and in notebook mode, since it targets a device
            // cell by its Number.
            if (typeView == _TYPE_VIEW.NOTEBOOK) {
                menu.add(Menu.NONE, 999, Menu.NONE, getString(R.string.archiv_delete));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position in this info indexes data_view, the list drawn when the menu opened.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == 1) {
            // add to base key
            if (data_view.size() > 0) {

                DatabaseFragment df = (DatabaseFragment) getFragmentManager().findFragmentById(R.id.DatabaseFragment);

                // set data
                int keyType = data_view.get(info.position).KeyType;
                // The Key is created on every pass but filled only in the dump branch.
                SqlContent.Key key = ((MainActivity) getActivity()).getSqlContent().new Key();

                // 102 and 14 are the dump-based key types (Mifare sector / Ultralight)
                if (keyType != 102 && keyType != 14) {

                    // Plain keys open the database editor with just type and code.
                    df.AddEditRecord(keyType, data_view.get(info.position).Code);
                } else {

                    key.KeyType = keyType;
                    key.Dump = data_view.get(info.position).Code;

                    // Dump keys carry the whole byte dump, so they go through a Key object and the
                    // special full add dialog.
                    df.AddEditRecord(null, key, AddEditFragment._TYPE_DIALOGS._ADD_FULL_SPECIAL);
                }
            }
        }else if (item.getItemId() == 2) {
            // Send to reader
            if(data_view.size() > 0){
                if(Devices.isConnected()) {
                    int keyType = data_view.get(info.position).KeyType;
                    if (keyType != 102 && keyType != 14) {
                        // Plain codes are written as a key; dump types are sent whole with
                        // CommandSetDump.
                        Devices.LIST[Devices.getCurrent()].CommandWriteKey(keyType, data_view.get(info.position).Code);
                    } else {
                        Devices.LIST[Devices.getCurrent()].CommandSetDump(keyType, data_view.get(info.position).Code);
                    }
                }
            }
        }else if (item.getItemId() == 999) {
            // delete cell
            if (data_view.size() > 0) {
                // A positive cell count from CommandSizeCell(false) is required; the listener is
                // set before deleting so the onDeleteCell reply can remove the row from notebook.
                if (Devices.isConnected() && Devices.LIST[Devices.getCurrent()].CommandSizeCell(false) > 0) {

                    setListener();
                    Devices.LIST[Devices.getCurrent()].CommandDeleteCell(data_view.get(info.position).Number);
                }
            }
        }

        // Every id, handled or not, still returns the result of the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * One record for either mode: archive rows use Time and WriteMode, notebook rows use Number
     * and Label. Code is kept by reference, so the copies RefreshData makes share the byte array
     * with the originals.
     */
    static private class Data implements Comparable<Data>
    {
        public String   Label       = "";       // label for record
        public int      Number      = 0;        // index of record
        public String   Time        = "00:00 01.01.17";         // time record
        public int      KeyType     = 1;        // type of key
        /**
         * Eight zero bytes by default; dump types carry a longer array from the device.
         */
        public byte[]   Code        = new byte[8];     // byte code
        public boolean  WriteMode   = false;    // mode record
        Data (){}

        // for notebook
        Data( int number, String label, int keyType, byte[] code) {
            Number = number;
            Label = label;
            KeyType = keyType;
            Code = code;
        }
        Data( String time, int keyType, byte[] code, boolean writeMode){
            Time = time;
            KeyType = keyType;
            Code = code;
            WriteMode = writeMode;
        }

        /**
         * Sorts by Number ascending: cells 3 and 1 give 3 - 1 = 2, so cell 1 comes first. Archive
         * records all keep Number 0, and Collections.sort is stable, so sorting the archive leaves
         * arrival order as it was.
         */
        @Override
        public int compareTo(Data other) {
            //ascending order
            return this.Number - other.Number;
        }
    }

    public enum _TYPE_VIEW
    {
        ARCHIVE,
        NOTEBOOK
    }

    /**
     * Maps a navigation item id to a mode; any other id leaves the mode unchanged. It neither
     * reloads nor redraws the list itself.
     */
    public void setTypeView( int id_type ){

        if(id_type == R.id.nav_notebook) {
            typeView = _TYPE_VIEW.NOTEBOOK;
            // Leaving the drawer open would strand it in notebook mode, where its menu button is
            // hidden.
            if (mainPanel.isDrawerOpen(filterPanel)) {
                mainPanel.closeDrawer(filterPanel);
            }

        } else if(id_type == R.id.nav_archive) {
            typeView = _TYPE_VIEW.ARCHIVE;
        }
    }

    /**
     * Draws data_view rows; getItem returns null, so code that needs a row indexes data_view
     * directly, as the context menu does.
     */
    private class DataAdapter extends BaseAdapter {

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Recycled rows keep their previous state, so clickability and colors are set again
            // below on every call.
            if (view == null) {
                view = ((LayoutInflater)getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.archiv_item, parent, false);
            }

            TextView timeText = view.findViewById(R.id.TimeText);
            TextView keyTypeText = view.findViewById(R.id.KeyTypeText);
            TextView keyCodeText = view.findViewById(R.id.KeyCodeText);

            timeText.setTextSize(base_size-12);
            keyTypeText.setTextSize(base_size-14);
            keyCodeText.setTextSize(base_size-14);

            // Reset for recycled rows; only dump rows are made clickable again further down.
            keyCodeText.setClickable(false);

            // Archive rows show the time and color the code red for write records, green
            // otherwise; notebook rows show a one-based cell number and the label.
            if(typeView == _TYPE_VIEW.ARCHIVE) {
                timeText.setText(data_view.get(position).Time);
                if (data_view.get(position).WriteMode)
                    keyCodeText.setTextColor(getResources().getColor(R.color.colorRed));
                else
                    keyCodeText.setTextColor(getResources().getColor(R.color.colorGreen));
            }else{
                // Number is zero-based, so cell 0 shows as "1: " followed by its label.
                timeText.setText((data_view.get(position).Number + 1) + ": " + data_view.get(position).Label);
                keyCodeText.setTextColor(Color.BLACK);
            }

            keyTypeText.setText(KeyTypes.getKeyName(data_view.get(position).KeyType));
            // Plain key types print their code; dump types show an underlined link that opens a
            // dump viewer.
            if(data_view.get(position).KeyType != 14 && data_view.get(position).KeyType != 102)
                keyCodeText.setText(utils.Utils.getCode(data_view.get(position).Code));
            else {
                keyCodeText.setText(Html.fromHtml("<u>Big data</u>"));

                keyCodeText.setClickable(true);
                keyCodeText.setTextColor(Color.BLUE);
                // The position goes into the tag so the handler reads the row this view was last
                // bound to, not the one it was first created for.
                keyCodeText.setTag(position);
                keyCodeText.setOnClickListener(v->{
                    int pos = (int)v.getTag();
                    ViewDumpFragment dumpFragment;
                    Log.i("TMD", "position " + pos);
                    // The dump is loaded into a shared MFSector or Ultralight instance, cleared
                    // first so nothing from an earlier dump remains, before the viewer dialog
                    // opens.
                    if(data_view.get(pos).KeyType == 102){
                        dumpFragment = ViewDumpFragment.newInstance(ViewDumpFragment._TYPE_DIALOG._MIFARE_SECTOR);
                        KeyTypes.MFSector mfInstance = KeyTypes.getMFSector();
                        mfInstance.clear();
                        mfInstance.setDump(data_view.get(pos).Code);
                        dumpFragment.show(getFragmentManager(), "ViewDumpFragment");
                    }else if(data_view.get(pos).KeyType == 14){
                        dumpFragment = ViewDumpFragment.newInstance(ViewDumpFragment._TYPE_DIALOG._ULTRALIGHT);
                        KeyTypes.Ultralight ultraInstance = KeyTypes.getUltralight();
                        ultraInstance.clear();
                        ultraInstance.setDump(data_view.get(pos).Code);
                        dumpFragment.show(getFragmentManager(), "ViewDumpFragment");
                    }
                });
            }

            return view;
        }

        @Override
        public int getCount() {
            return data_view.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Rebuilds data_view on the UI thread from the list for the current mode, then updates the
     * title, calendar and list through UpdateUI.
     */
    public void RefreshData() {
        if (_lockRefresh == false) {

            // Set before posting, so a second call made before the runnable has run is ignored.
            _lockRefresh = true;

            // Picks up a size changed in Options so the next drawn rows use it.
            base_size = Options._BASE_SIZE;

            getActivity().runOnUiThread(() -> {


                data_view.clear();
                if (typeView == _TYPE_VIEW.ARCHIVE) {
                    Switch calendarSwitch = filterPanel.findViewById(R.id.CalendarSwitch);

                    for (int i = 0; i < archive.size(); i++){
                        // With the switch on, Time is split at spaces and its second part must
                        // equal dateFilter exactly; a Time without exactly one space never
                        // matches.
                        if(calendarSwitch.isChecked()){
                            String [] d = archive.get(i).Time.split(" ");

                            if(d.length == 2 && d[1].equals(dateFilter))
                                data_view.add(new Data(archive.get(i).Time, archive.get(i).KeyType, archive.get(i).Code, archive.get(i).WriteMode));
                        }else {
                            data_view.add(new Data(archive.get(i).Time, archive.get(i).KeyType, archive.get(i).Code, archive.get(i).WriteMode));
                        }
                    }
                } else {
                    // Notebook rows are copied without any date filter.
                    for (int i = 0; i < notebook.size(); i++){
                        data_view.add(new Data(notebook.get(i).Number, notebook.get(i).Label, notebook.get(i).KeyType, notebook.get(i).Code));
                    }
                }
                getActivity().invalidateOptionsMenu();
                UpdateUI(); //<- use and update UI on Android thread

                // Cleared at the end of the runnable, so the lock covers the whole rebuild.
                _lockRefresh = false;
            });
        }
    }

    /**
     * Can be called from any thread; all view work is posted to the UI thread.
     */
    public void  UpdateUI() {
        getActivity().runOnUiThread(() -> {

            CalendarView calendarView = filterPanel.findViewById(R.id.CalendarFilter);
            Switch calendarSwitch = filterPanel.findViewById(R.id.CalendarSwitch);
            if( typeView == _TYPE_VIEW.ARCHIVE ) {
                getActivity().setTitle(getString(R.string.archiv_text));
                // The calendar is visible only with the switch on; on API 19 and lower its height
                // is set to 500 pixels.
                if (calendarSwitch.isChecked()) {

                    calendarView.setVisibility(View.VISIBLE);
                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT){
                        ViewGroup.LayoutParams params = calendarView.getLayoutParams();
                        params.height = 500;
                        calendarView.setLayoutParams(params);
                    }

                }else {

                    calendarView.setVisibility(View.GONE);
                }
            }else{
                getActivity().setTitle(getString(R.string.archiv_notebook_text));
            }

            // The adapter is null until onCreateView has built the list.
            if(dataAdapter != null)
                dataAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Installs the read listener only when connected; otherwise cellDataListener keeps whatever it
     * held before.
     */
    private void setListener() {
        if(Devices.isConnected()) {
            // data listener
            cellDataListener = new TMDNull.CellDataListener() {
                @Override
                public void onGetCellData(int i, String s, int keyType, byte[] bytes) {
                    // A reply arrived, so the pending timer stops; the next request below starts a
                    // fresh one.
                    setTimeout(false);
                    if (typeView == _TYPE_VIEW.ARCHIVE) {
                        // In archive mode the first argument marks a write record when it equals
                        // 1; in notebook mode it is stored as the cell Number.
                        archive.add(new Data(s, keyType, bytes, i==1));
                    }else if(typeView == _TYPE_VIEW.NOTEBOOK) {

                        notebook.add(new Data(i, s, keyType, bytes));
                    }

                    getActivity().runOnUiThread( () -> {
                        if(Devices.isConnected()) {
                            if (dataProgress != null)
                                dataProgress.setProgress(dataProgress.getProgress() + 1);

                            // Advances the chain: the next queued cell is requested with a fresh 5
                            // second timer, or the read ends once the queue is empty or the device
                            // is gone.
                            if( !loadQueue.isEmpty() ) {

                                int num = loadQueue.pop();
                                Log.i("TMD6", "N  " + num);
                                setTimeout(true);
                                if (typeView == _TYPE_VIEW.ARCHIVE) {
                                    Devices.LIST[Devices.getCurrent()].CommandGetCellArch(num);
                                }else if(typeView == _TYPE_VIEW.NOTEBOOK) {
                                    Devices.LIST[Devices.getCurrent()].CommandGetCell(num);
                                }
                            }else{
                                endRead ();
                            }
                        }else {
                            endRead ();
                        }
                    });
                }

                @Override
                public void onWriteCell(int cell) {
                }

                @Override
                public void onEmptyCell(int status) {
                    // An empty cell adds no record but still counts toward progress and moves on
                    // to the next cell.
                    getActivity().runOnUiThread( () -> {

                        if(Devices.isConnected()) {
                            if (dataProgress != null)
                                dataProgress.setProgress(dataProgress.getProgress() + 1);

                            if( !loadQueue.isEmpty() ) {
                                int num = loadQueue.pop();
                                setTimeout(true);
                                if (typeView == _TYPE_VIEW.ARCHIVE) {
                                    Devices.LIST[Devices.getCurrent()].CommandGetCellArch(num);
                                }else if (typeView == _TYPE_VIEW.NOTEBOOK) {
                                    Devices.LIST[Devices.getCurrent()].CommandGetCell(num);
                                }
                            }else{
                                endRead ();
                            }
                        }else{
                            endRead ();
                        }

                    });
                }

                @Override
                public void onDeleteCell(int num) {
                    // Only the first notebook entry with the deleted number is removed before
                    // refreshing; archive mode and a disconnected device change nothing.
                    getActivity().runOnUiThread(() -> {
                        if(Devices.isConnected() && typeView == _TYPE_VIEW.NOTEBOOK) {
                            for (int i = 0; i < notebook.size(); i++){
                                if(notebook.get(i).Number == num){
                                    notebook.remove(i);
                                    RefreshData();
                                    return;
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(int error) {
                    // Error 0 ends the read, with a toast only in archive mode; error 1, which the
                    // reply timer also raises, skips the cell and continues; any other code ends
                    // the read.
                    setTimeout(false);

                    Log.i("TMD6", "error event");

                    if (error == 0) {   // out of data
                        if (typeView == _TYPE_VIEW.ARCHIVE) {
                            ((MainActivity) getActivity()).toastMessage("Out of data");
                        }
                        endRead ();
                    } else
                    if (error == 1) {   // device is not respond
                        if(Devices.isConnected()) {
                            if(dataProgress != null)
                                dataProgress.setProgress(dataProgress.getProgress() + 1);

                            if( !loadQueue.isEmpty() ) {

                                int num = loadQueue.pop();
                                Log.i("TMD6", "N  " + num);
                                setTimeout(true);
                                if (typeView == _TYPE_VIEW.ARCHIVE) {
                                    Devices.LIST[Devices.getCurrent()].CommandGetCellArch(num);
                                }else if(typeView == _TYPE_VIEW.NOTEBOOK) {
                                    Devices.LIST[Devices.getCurrent()].CommandGetCell(num);
                                }
                            }else{

                                endRead ();
                            }
                        }else{
                            endRead ();
                        }

                    }else{
                        ((MainActivity) getActivity()).toastMessage("Uknown Error");

                        endRead ();
                    }
                }

                @Override
                public void onReadBlock(int block, int size) {
                    // A disconnect during a block transfer ends the read.
                    if (Devices.isConnected() == false)
                        endRead ();
                }

                @Override
                public void onSize(int count) {
                    // A count of zero or less only shows a toast; no range dialog opens and
                    // nothing is queued.
                    if(count > 0) {
                        // open Dialog for enter count of needed read cells
                        setRangeDialog(count);
                    }else{
                        ((MainActivity) getActivity()).toastMessage(getString(R.string.archiv_empty_text));
                    }
                }
            };
            // Set on the current device only, and replaced there by writeCell's listener until
            // setListener runs again.
            Devices.LIST[Devices.getCurrent()].setCellDataListener( cellDataListener );
        }
    }
    /**
     * The listener is installed before the size request so its onSize handler can catch the reply.
     */
    private void startRead() {
        if(Devices.isConnected()) {

            setListener ();

            if (typeView == _TYPE_VIEW.ARCHIVE) {
                Devices.LIST[Devices.getCurrent()].CommandSizeArch();
            }else if(typeView == _TYPE_VIEW.NOTEBOOK) {
                Devices.LIST[Devices.getCurrent()].CommandSizeCell();
            }
        } else {
            ((MainActivity) getActivity()).toastMessage(getString(R.string.nodevice_message));
        }
    }
    /**
     * Stops the timer at once, then on the UI thread empties the queue so a late reply has nothing
     * left to request, closes the progress dialog, sorts the list for the mode and refreshes.
     */
    private void endRead () {

        setTimeout(false);
        getActivity().runOnUiThread(() -> {

            loadQueue.clear();

            if (dataProgress != null)
                dataProgress.dismiss();

            dataProgress = null;

            if (typeView == _TYPE_VIEW.ARCHIVE) {

                Collections.sort(archive);

            }else if(typeView == _TYPE_VIEW.NOTEBOOK) {

                // Sorting by Number keeps notebook rows in cell order whatever order the replies
                // came in.
                Collections.sort(notebook);
            }

            RefreshData();
        });
    }
    /**
     * Asks for a one-based first and last record, where size is the count passed from onSize.
     */
    private void setRangeDialog( int size ){

        getActivity().runOnUiThread(() -> {
            LinearLayout rangePanel = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.archiv_dialog, null);

            LinearLayout rangeLayout = rangePanel.findViewById(R.id.RangeLayout);
            TextView totalRecords = rangePanel.findViewById(R.id.TotalRecords);
            LinearLayout totalRecordsLayout = rangePanel.findViewById(R.id.TotalRecordsLayout);
            TextView firstRecordLabel = rangePanel.findViewById(R.id.FirstRecordText);
            final EditText first = rangePanel.findViewById(R.id.FirstRecord);

            rangeLayout.setVisibility(View.VISIBLE);

            first.setSelection(0, first.getText().toString().length());
            // Keeps first within size and not above last; an invalid entry is replaced by the last
            // valid value, which starts at 1. With size 50 and last 50, typing 60 brings the old
            // value back.
            first.addTextChangedListener(new TextWatcher() {
                int old_value = 1;

                boolean formatting = false;
                @Override
                public void beforeTextChanged(CharSequence s, int arg1,int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence s, int arg1,int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // s.replace fires afterTextChanged again, and formatting blocks that nested
                    // call.
                    if (!formatting ) {
                        formatting = true;

                        EditText last = rangePanel.findViewById(R.id.LastRecord);
                        int value_first = 1;
                        int value_last = 1;
                        try {
                            // Text that does not parse, such as an empty field, counts as 1.
                            value_first = Integer.valueOf(s.toString());
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                        try {
                            value_last = Integer.valueOf(last.getText().toString());
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                        if (value_first > size || value_first > value_last) {
                            s.replace(0, s.length(), "" + old_value);
                        }else{
                            old_value = value_first;
                        }

                        formatting = false;
                    }
                }
            });

            final EditText last = rangePanel.findViewById(R.id.LastRecord);
            if( typeView == _TYPE_VIEW.ARCHIVE ) {
                // Archive reads default to every record; notebook reads default last to 100 and
                // hide the total.
                last.setText("" + size);
            }else if(typeView == _TYPE_VIEW.NOTEBOOK) {
                last.setText("100");
                totalRecordsLayout.setVisibility(View.GONE);
                firstRecordLabel.setText(getString(R.string.archiv_first2_text));
            }

            // Mirror rule for last: it may not exceed size nor drop below first.
            last.addTextChangedListener(new TextWatcher() {
                int old_value = 1;

                boolean formatting = false;
                @Override
                public void beforeTextChanged(CharSequence s, int arg1,int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence s, int arg1,int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!formatting ) {
                        formatting = true;

                        EditText fr = rangePanel.findViewById(R.id.FirstRecord);
                        int value_first = 1;
                        int value_last = 1;
                        try {
                            value_first = Integer.valueOf(fr.getText().toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            value_last = Integer.valueOf(s.toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (value_last > size || value_first > value_last) {
                            s.replace(0, s.length(), "" + old_value);
                        }else{
                            old_value = value_last;
                        }

                        formatting = false;
                    }
                }
            });

            totalRecords.setText("" + size);

            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            if( typeView == _TYPE_VIEW.ARCHIVE )
                dialog.setTitle(getString(R.string.archiv_text));
            else
                dialog.setTitle(getString(R.string.archiv_notebook_text));

            dialog.setView(rangePanel);

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.load), (d, whichButton) -> {

                EditText fr = rangePanel.findViewById(R.id.FirstRecord);
                EditText lr = rangePanel.findViewById(R.id.LastRecord);

                // A field that fails to parse falls back to 1.
                int f = 1;
                int l = 1;
                try {
                    f = Integer.valueOf(fr.getText().toString());
                }catch (Exception ex){
                }
                try {
                    l = Integer.valueOf(lr.getText().toString());
                }catch (Exception ex){
                }

                // Converts to zero-based cell numbers: first 3 and last 5 queue 2, 3 and 4, while
                // a last below first queues nothing.
                f--;
                l--;

                // Only the list for the current mode is emptied, so the new range replaces its
                // earlier results.
                if(typeView == _TYPE_VIEW.NOTEBOOK)
                    notebook.clear();
                else if(typeView == _TYPE_VIEW.ARCHIVE)
                    archive.clear();
                loadQueue.clear();

                Log.i("TMD6", "first  " + f + " -> " + l);

                while (f <= l) {
                    loadQueue.add(f++);
                }

                // start read cells
                if(Devices.isConnected()) {
                    // use Dialog
                    if (dataProgress == null && loadQueue.size() > 1) {
                        // Shown only when none is open and more than one cell is queued, with one
                        // step per cell; its Close button ends the read early through endRead.
                        dataProgress = new ProgressDialog(getActivity());
                        dataProgress.setMessage(getString(R.string.database_wait_message));
                        dataProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        dataProgress.setCancelable(false);

                        dataProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.close), (progress, which) -> {
                            endRead ();
                        });

                        dataProgress.setMax(loadQueue.size());
                        dataProgress.setProgress(1);
                        dataProgress.show();
                    }

                    if( !loadQueue.isEmpty() ) {

                        // Only the first cell is requested here; the listener sends each later one
                        // after the previous reply.
                        int num = loadQueue.pop();
                        Log.i("TMD6", "N  " + num);
                        setTimeout(true);
                        if (typeView == _TYPE_VIEW.ARCHIVE) {
                            Devices.LIST[Devices.getCurrent()].CommandGetCellArch(num);
                        }else if(typeView == _TYPE_VIEW.NOTEBOOK) {
                            Devices.LIST[Devices.getCurrent()].CommandGetCell(num);
                        }
                    }
                } else {
                    // Without a device nothing is sent and the queue is emptied.
                    loadQueue.clear();
                     ((MainActivity) getActivity()).toastMessage(getString(R.string.nodevice_message));
                }
                d.dismiss();
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.close), (d, whichButton) -> d.dismiss());

            dialog.show();
        });
    }

    /**
     * Writes a notebook cell in two steps: the cell is read first, then written directly if empty
     * or after an overwrite prompt if it holds data. Its listener replaces the read listener on
     * the device.
     */
    private void writeCell(int number, String label, int keyType, byte[] code)
    {
        if(Devices.isConnected()) {

            Devices.LIST[Devices.getCurrent()].setCellDataListener(new TMDNull.CellDataListener() {
                @Override
                public void onGetCellData(int cell, String name, int type, byte[] bytes) {

                    // Data coming back means the cell is occupied, so the user must confirm before
                    // CommandWriteCell.
                    getActivity().runOnUiThread(() -> {
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        dialog.setTitle(getString(R.string.archiv_cell_notempty));
                        dialog.setMessage(getString(R.string.overwrite) + "?");
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), (d, whichButton) -> {

                            if (Devices.isConnected()) {

                                Devices.LIST[Devices.getCurrent()].CommandWriteCell(number, label, keyType, code);
                            }
                        });
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), (d, whichButton) -> d.dismiss());

                        dialog.show();
                    });
                }

                @Override
                public void onWriteCell(int cell) {
                    ((MainActivity) getActivity()).toastMessage(getString(R.string.recorded));

                    // The old entry with the written cell number is dropped and the new record
                    // added and sorted, so notebook stays one entry per cell in order.
                    for(int j=0; j<notebook.size(); j++) {
                        if(notebook.get(j).Number == cell){
                            notebook.remove(j);
                            break;
                        }
                    }

                    notebook.add(new Data(number, label, keyType, code));
                    Collections.sort(notebook);
                }

                @Override
                public void onEmptyCell(int status) {
                    // An empty cell is written without asking.
                    if (Devices.isConnected()) {

                        Devices.LIST[Devices.getCurrent()].CommandWriteCell(number, label, keyType, code);
                    }
                }

                @Override
                public void onDeleteCell(int cell) {
                }

                @Override
                public void onError(int error) {
                    Log.i("TMD6", "error event");
                }

                @Override
                public void onReadBlock(int block, int size) {
                }

                @Override
                public void onSize(int count) {
                }
            });
            // This read is what triggers one of the handlers above.
            Devices.LIST[Devices.getCurrent()].CommandGetCell(number);
        }
    }
    /**
     * Asks for a one-based cell number and a label, prefilled with label, then hands the
     * zero-based number to writeCell.
     */
    public void WriteCellDialog(String label, int keyType, byte[] code){
        final int size = Devices.LIST[Devices.getCurrent()].CommandSizeCell(false);

        // The dialog opens only when connected and the cell count from CommandSizeCell(false) is
        // positive.
        if(Devices.isConnected() && size > 0) {
            getActivity().runOnUiThread(() -> {

                LinearLayout scrollPanel;

                scrollPanel = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.archiv_dialog, null);
                LinearLayout cellPanel = scrollPanel.findViewById(R.id.CellLayout);
                final EditText number_txt = scrollPanel.findViewById(R.id.NumberRecord);
                final EditText label_txt = scrollPanel.findViewById(R.id.NameRecord);

                cellPanel.setVisibility(View.VISIBLE);

                label_txt.setText(label);

                number_txt.setSelection(0, number_txt.getText().toString().length());
                number_txt.addTextChangedListener(new TextWatcher() {
                    int old_value = 1;
                    boolean formatting = false;

                    @Override
                    public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!formatting) {
                            formatting = true;
                            int value = 1;
                            try {
                                value = Integer.valueOf(s.toString());
                            } catch (Exception ex) {
                            }

                            // Accepts 1 to size + 1, e.g. size 20 allows 1 to 21; any other value
                            // reverts to the last valid one, which starts at 1.
                            if (value > (size + 1) || value <= 0) {
                                s.replace(0, s.length(), "" + old_value);
                            } else {
                                old_value = value;
                            }

                            formatting = false;
                        }
                    }
                });

                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

                dialog.setView(scrollPanel);

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.write), (d, whichButton) -> {
                    int num = 1;
                    try {
                        num = Integer.valueOf(number_txt.getText().toString());
                    } catch (Exception ex) {
                    }
                    String lbl = label_txt.getText().toString();

                    // The one-based entry becomes the zero-based cell number, so 1 writes cell 0.
                    num--;

                    writeCell(num, lbl, keyType, code);
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.close), (d, whichButton) -> d.dismiss());

                dialog.show();
            });
        }else{
            ((MainActivity) getActivity()).toastMessage(getString(R.string.nodevice_message));
        }
    }

    /**
     * true restarts a 5 second reply timer and false stops it; both run on the UI thread, so the
     * timeout field is only changed there.
     */
    private void setTimeout(boolean flag){
        getActivity().runOnUiThread( () -> {

            if (flag) {

                if (timeout != null) {
                    timeout.cancel();
                    timeout = null;
                }

                // The 200 ms ticks do nothing; onFinish reports error 1 to the read listener, so a
                // silent device skips that cell instead of stalling the chain.
                timeout = new CountDownTimer(5000, 200) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        cellDataListener.onError(1);
                    }
                };
                timeout.start();
            } else {

                if (timeout != null)
                    timeout.cancel();
                timeout = null;
            }
        });
    }
}
