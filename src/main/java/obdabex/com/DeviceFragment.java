/*
 * Binds the device screen, fills its spinners and wires each control to a command on the current
 * TMDNull model, whose answers come back through listeners and are drawn on the UI thread by ui().
 * onResume calls attach(), which removes this screen's listeners from the model shown so far,
 * takes Devices.LIST[Devices.getCurrent()], shows only the panels that model supports, registers
 * new listeners and asks for the version; onPause stops the log refresh and detaches. The key type
 * spinner, the code field and the CRC switch share the byte array code, and every change to any of
 * them goes through setKeyControls, which reshapes the code and redraws the field. A plain write
 * remembers writeType and writeCode; when the model reports the same key in its write-mode answer,
 * nextCode steps or randomizes the code for the next key. The memory and smart key panels edit
 * buffers held by KeyTypes, which the memory writes and the dumps then read.
 */
package obdabex.com;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import ikey.device.DebugLog;
import ikey.device.Devices;
import ikey.device.KeyTypes;
import ikey.device.TMDNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import utils.Utils;

/**
 * The device screen. It drives the current device, Devices.LIST[Devices.getCurrent()], through
 * the commands and listeners of TMDNull and shows what comes back: read and write a key, the
 * write modes, password, TM-01, RW-15, memory keys and smart keys, and the traffic log. Panels
 * show only for a model that has them. SendDumpFragment sends its dumps through WriteDump.
 */
public class DeviceFragment extends Fragment {
    /**
     * The view fields are usable only between onCreateView and onDestroyView; unbinder being
     * non-null marks that window, and ui(), showDebug and refreshDevice test it before touching
     * any view.
     */
    Spinner uiKeyTypeSpinner;
    TextView uiKeyTypeSTV;
    Switch uiCRCSwitch;
    ColorMaskEditText uiCodeET;
    Switch uiIncrementSwitch;
    Switch uiRandomSwitch;
    TextView uiKeyTypeTV;
    TextView uiCodeTV;
    TextView uiReadModeTV;
    Button uiReadFromMemBTN;
    TextView uiWriteModeTV;
    RadioButton uiSourceRB;
    RadioButton uiSaveRB;
    RadioButton uiConv1RB;
    RadioButton uiConv2RB;
    RadioButton uiConv3RB;
    RadioButton uiKC07RB;
    RadioButton uiRW15RB;
    RadioButton uiRW15PRB;
    CheckBox uiWriteFinalizationCB;
    ColorMaskEditText uiPwdET;
    Button uiSetPWDBTN;
    Button uiUnsetPWDBTN;
    TextView uiExtraWindowTextTV;
    TextView uiTmCleanTextTV;
    TextView uiTmSettingTextTV;
    TextView uiTmLevelTextTV;
    Spinner uiTmLevelSpinner;
    TextView uiTmDurationTextTV;
    Spinner uiTmDurationSpinner;
    CheckBox uiFinalFinalizationCB;
    TextView uiRW15SettingsWindowTextTV;
    TextView uiRW15FlowSpeedTextTV;
    Spinner uiRW15FlowSpeedSpinner;
    Switch uiRW15ResistorSwitch;
    Button uiRW15WriteButton;
    Spinner uiSKTSectorNumSpinner;
    TextView uiSKTSectorNumTV;
    TextInputLayout uiSKTBlock0TIL;
    TextInputLayout uiSKTBlock1TIL;
    TextInputLayout uiSKTBlock2TIL;
    ColorMaskEditText uiSKTCode0ET;
    ColorMaskEditText uiSKTCode1ET;
    ColorMaskEditText uiSKTCode2ET;
    ColorMaskEditText uiSKTCodeAET;
    ColorMaskEditText uiSKTCodeBET;
    ColorMaskEditText uiSKTAccessET;
    Switch uiSKTKeyModeSwitch;
    Button uiSendCryptoKeyBTN;
    TextView uiMFSectorNumTV;
    TextInputLayout uiMFBlock0TIL;
    TextInputLayout uiMFBlock1TIL;
    TextInputLayout uiMFBlock2TIL;
    CheckBox uiMFValidCB;
    ColorMaskEditText uiMFCode0ET;
    ColorMaskEditText uiMFCode1ET;
    ColorMaskEditText uiMFCode2ET;
    ColorMaskEditText uiMFCodeAET;
    ColorMaskEditText uiMFCodeBET;
    ColorMaskEditText uiMFAccessET;
    Switch uiMemCodeSwitch;
    TextView uiMemoryAddrRangeTV;
    Spinner uiAddressRangeSpinner;
    LinearLayout uiTmSettingClickLL;
    LinearLayout uiTmCleanClickLL;
    LinearLayout uiWriteModeClickLL;
    LinearLayout uiReadModeClickLL;
    FloatingActionButton uiExtraFAB;
    FloatingActionButton uiRW15SettingsFAB;
    LinearLayout uiReadModeLL;
    LinearLayout uiWriteModeLL;
    LinearLayout uiExtraWindowLL;
    LinearLayout uiExtraWindowSepLL;
    LinearLayout uiEditSMKeyLL;
    LinearLayout uiMemoryKeyLL;
    LinearLayout uiKeyToolsLL;
    LinearLayout uiMifare1kLL;
    HorizontalScrollView uiMifare1KIndexHSV;
    LinearLayout uiCodePanelLL;
    LinearLayout uiAddrRangeLL;
    LinearLayout uiTMSettingsLL;
    FloatingActionButton uiTmSettingsFab;
    FloatingActionButton uiTmCleanFab;
    LinearLayout uiPwdLL;
    LinearLayout uiKeyLL;
    LinearLayout uiKeyConversionLL;
    FloatingActionButton uiWriteModeFab;
    FloatingActionButton uiReadModeFab;
    LinearLayout uiRW15SettingsWindowLL;
    LinearLayout uiRW15CommandWindowLL;
    ScrollView uiDebugPanelSV;
    TextView uiDebugTextTV;
    LinearLayout uiTMPrefsLL;

    /** The write modes of the radio buttons, in the order of modeButtons(). */
    private static final TMDNull.WriteModeOptions[] MODES = {
            TMDNull.WriteModeOptions.SOURCE, TMDNull.WriteModeOptions.SAVE,
            TMDNull.WriteModeOptions.CONVERSION1, TMDNull.WriteModeOptions.CONVERSION2,
            TMDNull.WriteModeOptions.CONVERSION3, TMDNull.WriteModeOptions.KC07,
            TMDNull.WriteModeOptions.RW15, TMDNull.WriteModeOptions.RW15P};

    /**
     * Root of the inflated layout; set to null in onDestroyView together with unbinder.
     */
    private View mainPanel = null;
    /**
     * Non-null exactly while the views are bound, so it is the flag that queued UI work checks
     * before it runs.
     */
    private Unbinder unbinder = null;
    /**
     * Starts at LIST[0] so that the detach() inside the first attach() has a model to remove
     * listeners from.
     */
    private TMDNull device = Devices.LIST[0];
    /** The spinner's items: the current model's key types that its getKeys() names, in order. */
    private final List<KeyTypes.KeyType> types = new ArrayList<>();
    /** The code to write, as the code field shows it. */
    private byte[] code = new byte[0];
    /** The last key read, for the address database. */
    private int readType = 0;
    /**
     * Null until the first key is read, so saveReadKey does nothing before then.
     */
    private byte[] readCode = null;
    /** The key sent to be written, until the device reports it back. */
    private int writeType = 0;
    /**
     * Null when no write is pending; cleared once the device confirms, so a repeated report of the
     * same key does not advance the code twice.
     */
    private byte[] writeCode = null;
    /**
     * The index tile of the Mifare 1k sector on screen; its tag holds the sector number 0 to 15,
     * and it starts at the first tile.
     */
    private View currentMF1kSectorView = null;
    private final Random random = new Random();
    /**
     * Bound to the main looper, so the posted debugRefresh always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The link records the traffic on its own; the panel shows it each second. */
    private final Runnable debugRefresh = new Runnable() {
        // Reposts itself every 1000 ms until onPause removes it; showDebug returns at once when
        // the views are unbound.
        @Override
        public void run() {
            showDebug();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The false leaves attaching the view to the container to the fragment machinery.
        mainPanel = inflater.inflate(R.layout.device_fragment, container, false);
        unbinder = ButterKnife.bind(this, mainPanel);

        // Positions equal values: "0", "1", "2" for the level, and the chosen position is what
        // CommandSettingTM01 receives.
        uiTmLevelSpinner.setAdapter(adapter(numbers(3, "%d")));
        // Seven durations, 0 to 6, sent as the spinner position.
        uiTmDurationSpinner.setAdapter(adapter(numbers(7, "%d")));
        // Four flow speeds, 0 to 3; the RW-15 listener selects a reported speed only inside this
        // range.
        uiRW15FlowSpeedSpinner.setAdapter(adapter(numbers(4, "%d")));
        // Sixteen sectors; position p names blocks 4p, 4p+1 and 4p+2 in the block hints.
        uiSKTSectorNumSpinner.setAdapter(adapter(numbers(16, "%d")));
        // DS1996 memory in pages of 256 bytes: "0000 (0)" … "1F00 (7936)"
        List<String> ranges = new ArrayList<>();
        // The spinner position times 256 is the start offset that setMemoryRows reads, so page 2
        // shows 0x200 to 0x2FF.
        for (int page = 0; page < 32; page++) ranges.add(String.format("%04X (%d)", page * 256, page * 256));
        uiAddressRangeSpinner.setAdapter(adapter(ranges));

        // A new type resizes the code to that type and leaves memory mode, since the memory panel
        // belongs to one memory key type.
        uiKeyTypeSpinner.setOnItemSelectedListener(onSelected(position -> {
            KeyTypes.KeyType type = selectedType();
            if (type != null) code = type.setLength(code);
            if (uiMemCodeSwitch.isChecked()) {
                uiMemCodeSwitch.setChecked(false);
                device.setMemoryKeyMode(TMDNull.MemoryKeyMode.MAIN);
            }
            setKeyControls();
        }));
        // The typed hex is parsed into code and setKeyControls redraws the field with
        // setTextSilently, which keeps this listener from firing again on its own output.
        uiCodeET.setOnTextChangedListener(text -> {
            code = Utils.getCode(text);
            setKeyControls();
        });
        uiCRCSwitch.setOnCheckedChangeListener((button, checked) -> setKeyControls());
        // Increment and random exclude each other: a click on one clears the other, and with both
        // off nextCode leaves the code as it is.
        uiIncrementSwitch.setOnClickListener(v -> uiRandomSwitch.setChecked(false));
        uiRandomSwitch.setOnClickListener(v -> uiIncrementSwitch.setChecked(false));

        // The floating button and its row share one listener through onClick.
        onClick(v -> readMode(), uiReadModeFab, uiReadModeClickLL);
        onClick(v -> writeKey(), uiWriteModeFab, uiWriteModeClickLL);
        uiReadFromMemBTN.setOnClickListener(v -> device.CommandKeyFromMemory());
        mainPanel.findViewById(R.id.SaveReadKey).setOnClickListener(v -> saveReadKey());
        // Any click on a mode button or on the finalization box sends the whole mode again,
        // checked button and flag together.
        for (RadioButton button : modeButtons()) button.setOnClickListener(v -> sendMode());
        uiWriteFinalizationCB.setOnClickListener(v -> sendMode());

        uiExtraFAB.setOnClickListener(v -> toggle(uiTMPrefsLL));
        uiSetPWDBTN.setOnClickListener(v -> device.CommandSetPassword(password()));
        uiUnsetPWDBTN.setOnClickListener(v -> device.CommandUnsetPassword(password()));
        // password() reads this field and cuts or pads it to 4 bytes before each command.
        uiPwdET.setTextSilently("", Utils.getMask(4));
        onClick(v -> device.CommandCleanTM01(), uiTmCleanFab, uiTmCleanClickLL);
        // The two spinner positions and the checkbox are read at click time, not when they change.
        onClick(v -> device.CommandSettingTM01(uiTmLevelSpinner.getSelectedItemPosition(),
                uiTmDurationSpinner.getSelectedItemPosition(), uiFinalFinalizationCB.isChecked()),
                uiTmSettingsFab, uiTmSettingClickLL);

        // toggle returns true only when the panel opens, so closing it sends nothing.
        uiRW15SettingsFAB.setOnClickListener(v -> {
            // Opening the panel asks the device for its current setting
            if (toggle(uiRW15CommandWindowLL)) device.CommandRW15Status();
        });
        uiRW15WriteButton.setOnClickListener(v -> device.CommandRW15Setting(uiRW15ResistorSwitch.isChecked(),
                uiRW15FlowSpeedSpinner.getSelectedItemPosition()));

        // Memory and smart key listeners are set once per view; their data lives in KeyTypes, not
        // in this screen.
        setMemoryHandlers();
        setSmartKeyHandlers();
        return mainPanel;
    }

    /**
     * The CRC switch is read again from Options on each resume, then the model is attached before
     * the log refresh starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Checking the switch fires its listener, which calls setKeyControls; that returns early
        // while no type is selected.
        uiCRCSwitch.setChecked(Options._CRC_CHECK);
        attach();
        handler.post(debugRefresh);
    }

    /**
     * The refresh stops before detaching, so no log redraw runs once the listeners are gone.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(debugRefresh);
        detach();
    }

    /**
     * With unbinder null, UI work still queued for this screen and the log refresh skip their
     * bodies instead of touching released views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        unbinder = null;
        mainPanel = null;
    }

    /** Shows the current device again; the activity calls it when the link changes. */
    public void refreshDevice() {
        // Called while the screen is not both bound and resumed, it does nothing, and the next
        // onResume attaches anyway.
        if (unbinder != null && isResumed()) attach();
    }

    /** Sends a smart key's dump to the current device (SendDumpFragment and the Mifare 1k panel). */
    public void WriteDump(int type, byte[] dump) {
        // Reads the model from Devices at call time rather than the device field; the cast
        // requires the host activity to be MainActivity.
        if (Devices.isConnected() && Devices.isValidKey(type)) {
            Devices.LIST[Devices.getCurrent()].CommandSetDump(type, dump);
            ((MainActivity) getActivity()).toastMessage(getString(R.string.device_dump_sent));
        } else {
            ((MainActivity) getActivity()).toastMessage(getString(R.string.nodevice_message));
        }
    }

    /** Takes the current model: its key types, the panels it supports and the listeners. */
    private void attach() {
        // Listeners leave the old model before device is replaced; otherwise the old model would
        // keep calling into this screen.
        detach();
        device = Devices.LIST[Devices.getCurrent()];
        boolean connected = Devices.isConnected();
        TextView name = mainPanel.findViewById(R.id.DeviceNameText);
        // The name shows "connected" at once and is replaced by the version when the version
        // listener answers.
        name.setText(connected ? getString(R.string.device_connected, device.getName()) : getString(R.string.nodevice_message));
        show(mainPanel.findViewById(R.id.DevicePanels), connected);
        show(uiDebugPanelSV, connected);
        // With no link the panels and the log stay hidden and no listener is registered; the key
        // type list keeps whatever it held.
        if (!connected) return;

        // selectedType maps spinner positions onto types, so getKeys() must name the same
        // visibleSpecial types in the same order.
        types.clear();
        for (KeyTypes.KeyType type : device.keyTypes) if (type.visibleSpecial) types.add(type);
        uiKeyTypeSpinner.setAdapter(adapter(device.getKeys()));

        // The memory read button, key conversion, separator and extra window appear only with the
        // extra command set.
        boolean extra = device.hasExtraCommandSet();
        show(uiReadFromMemBTN, extra);
        show(uiKeyConversionLL, extra);
        show(uiExtraWindowSepLL, extra);
        show(uiExtraWindowLL, extra);
        show(uiRW15SettingsWindowLL, device.hasRW15CommandSet());
        RadioButton[] buttons = modeButtons();
        // A write mode that the model maps to 0 has no button; for example, if getWriteMode(KC07)
        // is 0, uiKC07RB is hidden.
        for (int i = 0; i < buttons.length; i++) show(buttons[i], device.getWriteMode(MODES[i]) != 0);

        // The model calls its listeners off the UI thread, so every listener here hands its view
        // changes to ui().
        device.setKeyInputListener((id, key) -> ui(() -> showReadKey(id, key)));
        device.setModeListener(modeListener);
        device.setCleanTM01Listener(cleanListener);
        device.setRW15SettingListener((resistor, flowSpeed, newMode) -> ui(() -> {
            uiRW15ResistorSwitch.setChecked(resistor);
            // A flow speed outside 0 to 3 is still printed but does not move the spinner.
            if (flowSpeed >= 0 && flowSpeed < 4) uiRW15FlowSpeedSpinner.setSelection(flowSpeed);
            uiRW15SettingsWindowTextTV.setText(getString(newMode ? R.string.device_rw15_set : R.string.device_rw15_state,
                    flowSpeed, getString(resistor ? R.string.device_on : R.string.device_off)));
        }));
        device.setMemoryKeyListener(memoryListener);
        device.setVersionListener(version -> ui(() -> name.setText(getString(R.string.device_connected, version))));
        // A new model starts in plain key mode with the memory panel switch off.
        uiMemCodeSwitch.setChecked(false);
        setKeyControls();
        // The answer names the model's version and its current mode
        device.CommandVersion();
    }

    /** Takes this screen's listeners off the model it was showing. */
    private void detach() {
        device.removeKeyInputListener();
        device.removeModeListener();
        device.removeCleanTM01Listener();
        device.removeRW15SettingListener();
        device.removeMemoryKeyListener();
        device.removeVersionListener();
    }

    /**
     * Only the callbacks that carry a version, a write state or a password state change the
     * screen; the others are left empty.
     */
    private final TMDNull.ModeListener modeListener = new TMDNull.ModeListener() {
        @Override
        public void onCaptureMode() { }

        @Override
        public void onWriteMode(int id) { }

        @Override
        public void onReadMode(int id) { }

        @Override
        public void onReadMode(int id, byte[] code) { }

        // version() turns the first three bytes of the answer into a text such as "1.23".
        @Override
        public void onReadMode(byte[] answer) {
            ui(() -> uiReadModeTV.setText(getString(R.string.device_read_mode_on, version(answer))));
        }

        // The version argument is not shown; id, key, finalization and mode drive showWriteMode,
        // which also confirms a pending write.
        @Override
        public void onWriteMode(byte[] version, int id, byte[] key, boolean finalization, byte mode) {
            ui(() -> showWriteMode(id, key, finalization, mode));
        }

        @Override
        public void onPasswordEnabled(boolean state) {
            ui(() -> uiExtraWindowTextTV.setText(state ? R.string.device_password_on : R.string.device_password_off));
        }

        @Override
        public void onPasswordKey(byte[] code) { }
    };

    /**
     * Answers to the TM-01 clean and setting commands, shown as text and reflected back into the
     * controls.
     */
    private final TMDNull.CleanTM01Listener cleanListener = new TMDNull.CleanTM01Listener() {
        @Override
        public void onClean(byte[] answer) {
            ui(() -> uiTmCleanTextTV.setText(getString(R.string.device_tm_cleaned, version(answer))));
        }

        @Override
        public void onSetting(byte[] answer, int level, int duration, boolean finalization) {
            ui(() -> {
                // A level or duration outside the spinner's items keeps the current selection, but
                // the reported numbers are still printed.
                if (level >= 0 && level < uiTmLevelSpinner.getCount()) uiTmLevelSpinner.setSelection(level);
                if (duration >= 0 && duration < uiTmDurationSpinner.getCount()) uiTmDurationSpinner.setSelection(duration);
                uiFinalFinalizationCB.setChecked(finalization);
                uiTmSettingTextTV.setText(getString(R.string.device_tm_set, level, duration,
                        getString(finalization ? R.string.device_on : R.string.device_off)));
            });
        }
    };

    /**
     * Drives the memory key exchange: reading fills the buffer chunk by chunk, and writing sends
     * one block per acknowledged block.
     */
    private final TMDNull.MemoryKeyListener memoryListener = new TMDNull.MemoryKeyListener() {
        @Override
        public void onKeyInput(int keyID, byte[] code) {
            ui(() -> showReadKey(keyID, code));
        }

        @Override
        public void onDataInput(int offset, int size, byte[] code) {
            // Shows the bytes received so far: a chunk of 16 bytes at offset 240 gives 256.
            ui(() -> uiReadModeTV.setText(getString(R.string.device_memory_reading, offset + code.length)));
        }

        // Once input ends, the rows are drawn again from the type's memoryBuffer.
        @Override
        public void onFinishInput(byte[] code) {
            ui(() -> {
                uiReadModeTV.setText(R.string.device_memory_read);
                setMemoryRows();
            });
        }

        // Runs on the model's thread; the next block command goes out directly and only the
        // progress text waits for the UI thread.
        @Override
        public void onKeyWrite(int block) {
            // The device took a block (-1: the write began): send the next one
            if (device.getMemoryKeyMode() == TMDNull.MemoryKeyMode.TM2004) device.CommandWriteBlockTM2004(block + 1);
            else device.CommandWriteBlockDS1996(block + 1);
            // For block -1 the text shows 0, the block just requested.
            ui(() -> uiWriteModeTV.setText(getString(R.string.device_memory_writing, block + 1)));
        }

        @Override
        public void onFinishWrite() {
            ui(() -> uiWriteModeTV.setText(R.string.device_memory_written));
        }

        // The model left memory mode on its own, so its default memory mode is restored and the
        // switch and panel follow.
        @Override
        public void onQuitFromMode() {
            device.setMemoryKeyModeDefault();
            ui(() -> {
                uiMemCodeSwitch.setChecked(false);
                show(uiMemoryKeyLL, false);
            });
        }
    };

    /**
     * Starts read mode with argument 0; the text changes again when the model sends its read-mode
     * answer.
     */
    private void readMode() {
        device.CommandReadMode(0);
        uiReadModeTV.setText(R.string.device_read_mode);
    }

    /** Writes the key of the key panel; a memory key in memory mode writes its memory, a smart key its dump. */
    private void writeKey() {
        // Chooses the write by type: a memory key in memory mode writes its memory, types 102, 14
        // and 17 open a dump dialog, type 16 sends the whole Mifare 1k dump, and any other type is
        // written as a plain code.
        KeyTypes.KeyType type = selectedType();
        if (type == null) return;
        // The switch must also be visible, so a check left over from a memory key type does not
        // count for another type.
        if (uiMemCodeSwitch.isChecked() && uiMemCodeSwitch.getVisibility() == View.VISIBLE) {
            // Type 105 writes as TM2004, any other memory key as DS1996.
            if (type.id == 105) device.CommandWriteTM2004();
            else device.CommandWriteDS1996();
        } else if (type.id == 102) {
            // The sector fields are stored into the shared MFSector first, so the dialog sends
            // what is on screen.
            setMFData();
            openDump(SendDumpFragment._TYPE_DIALOG._MIFARE_SECTOR);
        } else if (type.id == 14) {
            openDump(SendDumpFragment._TYPE_DIALOG._ULTRALIGHT);
        } else if (type.id == 17) {
            openDump(SendDumpFragment._TYPE_DIALOG._ICODE);
        } else if (type.id == 16) {
            // The open sector's fields are saved before the full dump is taken.
            setMF1kData();
            WriteDump(16, KeyTypes.getMifare1K().getDump());
        } else {
            // Kept so showWriteMode can match the device's report; the clone keeps later edits to
            // code out of the comparison.
            writeType = type.id;
            writeCode = code.clone();
            device.CommandWriteKey(type.id, writeCode);
            uiWriteModeTV.setText(getString(R.string.device_writing, type.name, Utils.getCode(writeCode)));
        }
    }

    /**
     * setParent lets the dialog send its dump back through WriteDump.
     */
    private void openDump(SendDumpFragment._TYPE_DIALOG dialog) {
        SendDumpFragment.newInstance(dialog).setParent(this).show(getFragmentManager(), "SendDumpFragment");
    }

    /**
     * Sends one mode command for each checked button, paired through MODES by index, with the
     * current finalization flag.
     */
    private void sendMode() {
        RadioButton[] buttons = modeButtons();
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isChecked()) device.CommandSetMode(uiWriteFinalizationCB.isChecked(), MODES[i]);
        }
    }

    /**
     * Stores the key for the database and shows it; the model's name for the type is used unless
     * it is empty.
     */
    private void showReadKey(int id, byte[] key) {
        readType = id;
        readCode = key;
        String name = device.getKeyName(id);
        uiKeyTypeTV.setText(name.isEmpty() ? KeyTypes.getKeyName(id) : name);
        uiCodeTV.setText(Utils.getCode(key));
        KeyTypes.KeyType type = KeyTypes.getKey(id);
        if (type != null && type.hasCRC) {
            // Green when the key's check matches, red when it does not; types without a check are
            // shown in dark gray.
            uiCodeTV.setTextColor(device.isValidKeyCRC(id, key) ? Color.rgb(65, 128, 95) : Color.rgb(200, 50, 50));
        } else {
            uiCodeTV.setTextColor(Color.DKGRAY);
        }
        // Saving is possible only after a key has been read.
        mainPanel.findViewById(R.id.SaveReadKey).setEnabled(true);
    }

    /**
     * Hands the last read key to the database fragment in the same fragment manager; nothing
     * happens if there is none or nothing was read.
     */
    private void saveReadKey() {
        DatabaseFragment database = (DatabaseFragment) getFragmentManager().findFragmentById(R.id.DatabaseFragment);
        if (database != null && readCode != null) database.AddEditRecord(readType, readCode);
    }

    /** The device's write mode and key; a key that matches the one sent confirms the write. */
    private void showWriteMode(int id, byte[] key, boolean finalization, byte mode) {
        // The reported mode byte is turned into a write mode option and matched against MODES to
        // check its button.
        TMDNull.WriteModeOptions option = device.getWriteMode(mode);
        RadioButton[] buttons = modeButtons();
        String modeName = "";
        ((RadioGroup) uiSourceRB.getParent()).clearCheck();
        for (int i = 0; i < buttons.length; i++) {
            if (MODES[i] == option) {
                buttons[i].setChecked(true);
                modeName = buttons[i].getText().toString();
            }
        }
        uiWriteFinalizationCB.setChecked(finalization);
        uiWriteModeTV.setText(getString(R.string.device_write_mode_on, modeName, device.getKeyName(id), Utils.getCode(key)));
        // Confirmed only when type and every byte match the pending write; then the next code is
        // prepared.
        if (writeCode != null && id == writeType && Arrays.equals(key, writeCode)) {
            writeCode = null;
            nextCode();
        }
    }

    /** After a confirmed write: the code goes up by one, or takes a random serial. */
    private void nextCode() {
        // If the user switched to another type meanwhile, the code is left alone.
        KeyTypes.KeyType type = selectedType();
        if (type == null || type.id != writeType) return;
        code = type.setLength(code);
        int first = firstSerialByte(type);
        // Plain keys step by one from the last serial byte with carry: 0x41 becomes 0x42 and
        // stops, while 0xFF becomes 0x00 and carries into the byte before.
        if (uiIncrementSwitch.isChecked()) {
            // Metakom keeps a parity bit in bit 0 of each byte: count in bits 7..1
            int step = type.id == 3 ? 2 : 1;
            for (int i = lastSerialByte(type); i >= first; i--) {
                // For Metakom the mask 0xFE clears the parity bit before adding 2, so 0xFF gives
                // 0x100, stored as 0x00 with a carry, and 0x10 gives 0x12 and stops.
                int value = (code[i] & (0x100 - step)) + step;
                code[i] = (byte) value;
                // A carry past the first serial byte is dropped, so all serial bytes at 0xFF wrap
                // to zero.
                if (value <= 0xFF) break;
            }
        } else if (uiRandomSwitch.isChecked()) {
            // Each serial byte gets a random value from 0 to 255; the bytes outside the serial
            // part are kept.
            for (int i = first; i <= lastSerialByte(type); i++) code[i] = (byte) random.nextInt(256);
        } else {
            return;
        }
        // setKeyControls recomputes the check bytes of the new code and redraws it.
        setKeyControls();
    }

    /** The serial part of a code begins after its check byte (Urmet: after its fixed head). */
    private static int firstSerialByte(KeyTypes.KeyType type) {
        // Urmet keeps three fixed bytes; a type with a check keeps it in code[0], which
        // setKeyControls manages, so its serial starts at byte 1.
        if (type.id == 15) return 3;
        return type.hasCRC ? 1 : 0;
    }

    /** The serial part ends before a 1-Wire family code or Urmet's check byte; Texkom uses four bytes. */
    private static int lastSerialByte(KeyTypes.KeyType type) {
        // For an 8-byte Dallas key the serial ends at byte 6; Texkom ends at byte 4, so with its
        // check in byte 0 it counts bytes 1 to 4.
        if (type instanceof KeyTypes.Dallas || type.id == 15) return type.length - 2;
        if (type.id == 8) return 4;
        return type.length - 1;
    }

    private KeyTypes.KeyType selectedType() {
        // Returns null when nothing is selected or the position lies beyond the filtered types.
        int position = uiKeyTypeSpinner.getSelectedItemPosition();
        return position >= 0 && position < types.size() ? types.get(position) : null;
    }

    /**
     * Shows the panel of the chosen type. A plain key's code gets the type's mask and its check
     * marked as the address dialog marks it; with the CRC switch on the check byte is computed.
     */
    private void setKeyControls() {
        // Shows the panels of the selected type; for plain keys it then sizes the code, computes
        // its fixed or checked bytes, marks them and writes the code back into the type.
        KeyTypes.KeyType type = selectedType();
        if (type == null) return;
        int id = type.id;
        // The memory switch needs both a memory key type and the model's support for that memory
        // key.
        boolean memory = (id == 13 && device.hasMemoryKeyDS1996()) || (id == 105 && device.hasMemoryKeyTM2004());
        // Types 102, 16, 14 and 17 have their own panels or dialogs instead of the code field.
        boolean plain = id != 102 && id != 16 && id != 14 && id != 17;
        show(uiEditSMKeyLL, id == 102);
        show(uiMifare1kLL, id == 16);
        show(uiMemCodeSwitch, memory);
        show(uiMemoryKeyLL, memory && uiMemCodeSwitch.isChecked());
        show(uiCodeET, plain);
        show(uiKeyToolsLL, plain);
        if (id == 102) setMFControls();
        if (id == 16) setMF1kControls();
        if (!plain) return;

        // Resized here too, as the code may come from another type or from typed text of another
        // length.
        code = type.setLength(code);
        uiCodeET.clearSpans();
        if (id == 8) {
            // With the CRC switch on, the type fills its computed part into code and that part is
            // shown gray.
            if (uiCRCSwitch.isChecked()) {
                uiCodeET.addSpan("TEXKOM", 15, 23, new int[]{Color.GRAY});
                type.getCode(code);
            }
        } else if (id == 15) {
            uiCodeET.addSpan("URMET", 0, 8, new int[]{Color.GRAY});
            uiCodeET.addSpan("CRC", 21, 23, new int[]{Color.rgb(65, 128, 95)});
            // The Urmet check in code[7] is always computed, so its CRC switch is hidden below.
            code[7] = (byte) type.getCRC(code);
        } else if (id == 3) {
            // Metakom parity bits are set into the code on every redraw.
            type.getBitParityCode(code);
        } else if (id == 7) {
            uiCodeET.addSpan("HID37", 0, 1, new int[]{Color.GRAY});
            // HID37 always computes code[0] and marks it gray.
            code[0] = (byte) type.getCRC(code);
        }
        show(uiCRCSwitch, type.hasCRC && id != 15);
        if (type.hasCRC && id != 15) {
            // The CRC span has two colors: index 0 red for a wrong check, index 1 green for a
            // right one.
            uiCodeET.addSpan("CRC", 0, 2, new int[]{Color.rgb(200, 50, 50), Color.rgb(65, 128, 95)});
            // With the switch off, a typed check byte is kept and only colored, so a wrong check
            // can still be written.
            if (uiCRCSwitch.isChecked()) code[0] = (byte) type.getCRC(code);
            uiCodeET.setSpanColor("CRC", code[0] == (byte) type.getCRC(code) ? 1 : 0);
        }
        // Silent so the field's own change listener does not run setKeyControls again.
        uiCodeET.setTextSilently(Utils.getCode(code), type.getMask());
        uiCodeET.invalidateView();
        // The finished code is handed back to the type.
        type.setCode(code);
    }

    private void setMemoryHandlers() {
        uiMemCodeSwitch.setOnClickListener(v -> {
            KeyTypes.KeyType type = selectedType();
            boolean on = uiMemCodeSwitch.isChecked();
            // Off returns to the main mode; on picks TM2004 for type 105 and DS1996 for any other
            // memory key.
            device.setMemoryKeyMode(!on ? TMDNull.MemoryKeyMode.MAIN
                    : type.id == 105 ? TMDNull.MemoryKeyMode.TM2004 : TMDNull.MemoryKeyMode.DS1996);
            show(uiMemoryKeyLL, on);
            // Only DS1996, type 13, has pages, so only it gets the address range spinner.
            show(uiAddrRangeLL, type.id == 13);
            if (on) setMemoryRows();
        });
        uiAddressRangeSpinner.setOnItemSelectedListener(onSelected(position -> setMemoryRows()));
    }

    /** Rows of 16 bytes of the memory key's memory (DS1996: the chosen page of 256 bytes); an edit goes into it. */
    private void setMemoryRows() {
        KeyTypes.KeyType type = selectedType();
        if (type == null || !type.hasMemory) return;
        uiCodePanelLL.removeAllViews();
        // Page p of a DS1996 key starts at p times 256, so page 2 shows 0x200 to 0x2FF in sixteen
        // rows; other types start at 0.
        int start = type.id == 13 ? uiAddressRangeSpinner.getSelectedItemPosition() * 256 : 0;
        // Only whole rows of 16 are drawn, so a buffer shorter than 16 bytes shows no rows.
        int end = Math.min(start + 256, type.memoryBuffer.length);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int offset = start; offset + 16 <= end; offset += 16) {
            View row = inflater.inflate(R.layout.memory_rowitem, uiCodePanelLL, false);
            ((TextInputLayout) row.findViewById(R.id.RowTextTIL)).setHint(String.format("%04X", offset));
            ColorMaskEditText rowCode = row.findViewById(R.id.RowCode);
            rowCode.setTextSilently(Utils.getCode(Arrays.copyOfRange(type.memoryBuffer, offset, offset + 16)), Utils.getMask(16));
            // The tag holds the row's offset, which the edit listener reads to know where its
            // bytes go.
            rowCode.setTag(offset);
            rowCode.setOnTextExtraChangedListener((view, text) -> {
                byte[] bytes = Utils.getCode(text);
                int at = (int) view.getTag();
                // Writes at most 16 parsed bytes and stops at the buffer's end; a shorter text
                // changes only the bytes it holds.
                for (int i = 0; i < bytes.length && i < 16 && at + i < type.memoryBuffer.length; i++) {
                    type.memoryBuffer[at + i] = bytes[i];
                }
            });
            uiCodePanelLL.addView(row);
        }
    }

    private void setSmartKeyHandlers() {
        // Sector p names blocks 4p, 4p+1 and 4p+2; for sector 3 that is blocks 12, 13 and 14.
        uiSKTSectorNumSpinner.setOnItemSelectedListener(onSelected(position -> {
            uiSKTBlock0TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (position * 4) + ":");
            uiSKTBlock1TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (position * 4 + 1) + ":");
            uiSKTBlock2TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (position * 4 + 2) + ":");
            // The sector number is stored into MFSector only while the sector panel is shown.
            if (uiEditSMKeyLL.getVisibility() == View.VISIBLE) setMFData();
        }));
        for (ColorMaskEditText field : new ColorMaskEditText[]{uiSKTCode0ET, uiSKTCode1ET, uiSKTCode2ET,
                uiSKTCodeAET, uiSKTCodeBET, uiSKTAccessET}) {
            // Every edit writes all six fields and the sector number into MFSector at once.
            field.setOnTextChangedListener(text -> setMFData());
        }
        uiSKTKeyModeSwitch.setOnClickListener(v -> {
            KeyTypes.MFSector sector = KeyTypes.getMFSector();
            // The next key mode is passed on to MFSector; setMFControls labels mode 1 as A, mode 2
            // as B and any other as auto.
            sector.setKeyMode(sector.getKeyMode() + 1);
            setMFControls();
        });
        // The sector's key, by the key mode, for the device to open the sector with
        uiSendCryptoKeyBTN.setOnClickListener(v -> {
            // The fields are saved first, so the key sent is the one now on screen.
            setMFData();
            device.CommandWriteKey(102, KeyTypes.getMFSector().getCryptoKeyByMode());
        });

        LinearLayout index = uiMifare1KIndexHSV.findViewById(R.id.Mifare1kSideLayout);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Sixteen tiles labelled 0 to F, each tagged with its sector number, which setMF1kControls
        // and setMF1kData read.
        for (int i = 0; i < 16; i++) {
            TextView sectorView = (TextView) inflater.inflate(R.layout.mifare1k_indexitem, index, false);
            sectorView.setText("" + "0123456789ABCDEF".charAt(i));
            sectorView.setTag(i);
            // The fields on screen go to the sector shown so far, then the chosen one is shown
            sectorView.setOnClickListener(v -> {
                setMF1kData();
                currentMF1kSectorView = v;
                setMF1kControls();
            });
            index.addView(sectorView);
        }
        // The first sector is shown until a tile is clicked.
        currentMF1kSectorView = index.getChildAt(0);
        uiMFValidCB.setOnClickListener(v -> setMF1kData());
        for (ColorMaskEditText field : new ColorMaskEditText[]{uiMFCode0ET, uiMFCode1ET, uiMFCode2ET,
                uiMFCodeAET, uiMFCodeBET, uiMFAccessET}) {
            field.setOnTextChangedListener(text -> setMF1kData());
        }
    }

    /**
     * Fills the sector fields from the shared MFSector without firing their change listeners.
     */
    private void setMFControls() {
        KeyTypes.MFSector sector = KeyTypes.getMFSector();
        uiSKTCode0ET.setTextSilently(Utils.getCode(sector.getBlock(0)), sector.getBlockMask());
        uiSKTCode1ET.setTextSilently(Utils.getCode(sector.getBlock(1)), sector.getBlockMask());
        uiSKTCode2ET.setTextSilently(Utils.getCode(sector.getBlock(2)), sector.getBlockMask());
        uiSKTCodeAET.setTextSilently(Utils.getCode(sector.getCryptoKey(0)), sector.getCryptoKeyMask());
        uiSKTCodeBET.setTextSilently(Utils.getCode(sector.getCryptoKey(1)), sector.getCryptoKeyMask());
        uiSKTAccessET.setTextSilently(Utils.getCode(sector.getAccessBits()), sector.getAccessBitsMask());
        int mode = sector.getKeyMode();
        uiSKTKeyModeSwitch.setText(mode == 1 ? R.string.addaddress_smkey_modeA
                : mode == 2 ? R.string.addaddress_smkey_modeB : R.string.addaddress_smkey_modeAuto);
        // The switch is always left checked; its text carries the key mode.
        uiSKTKeyModeSwitch.setChecked(true);
    }

    private void setMFData() {
        KeyTypes.MFSector sector = KeyTypes.getMFSector();
        // Arguments are block 0, block 1, block 2, key A, access bits, key B and sector number,
        // which is not the order of the fields on screen.
        sector.setDump(Utils.getCode(Utils.strv(uiSKTCode0ET)), Utils.getCode(Utils.strv(uiSKTCode1ET)),
                Utils.getCode(Utils.strv(uiSKTCode2ET)), Utils.getCode(Utils.strv(uiSKTCodeAET)),
                Utils.getCode(Utils.strv(uiSKTAccessET)), Utils.getCode(Utils.strv(uiSKTCodeBET)),
                (byte) uiSKTSectorNumSpinner.getSelectedItemPosition());
        // The sector's check is computed after every change of its data.
        sector.setCRC();
    }

    private void setMF1kControls() {
        // The sector number comes from the selected tile's tag.
        int sector = (int) currentMF1kSectorView.getTag();
        KeyTypes.Mifare1K mifare1K = KeyTypes.getMifare1K();
        uiMFBlock0TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (sector * 4) + ":");
        uiMFBlock1TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (sector * 4 + 1) + ":");
        uiMFBlock2TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (sector * 4 + 2) + ":");
        uiMFSectorNumTV.setText(getString(R.string._sector) + " " + sector);
        uiMFValidCB.setChecked(mifare1K.getValid(sector));
        uiMFCode0ET.setTextSilently(Utils.getCode(mifare1K.getBlock(sector, 0)), mifare1K.getBlockMask());
        uiMFCode1ET.setTextSilently(Utils.getCode(mifare1K.getBlock(sector, 1)), mifare1K.getBlockMask());
        uiMFCode2ET.setTextSilently(Utils.getCode(mifare1K.getBlock(sector, 2)), mifare1K.getBlockMask());
        uiMFCodeAET.setTextSilently(Utils.getCode(mifare1K.getCryptoKey(sector, 0)), mifare1K.getCryptoKeyMask());
        uiMFCodeBET.setTextSilently(Utils.getCode(mifare1K.getCryptoKey(sector, 1)), mifare1K.getCryptoKeyMask());
        uiMFAccessET.setTextSilently(Utils.getCode(mifare1K.getAccessBits(sector)), mifare1K.getAccessBitsMask());
        LinearLayout index = uiMifare1KIndexHSV.findViewById(R.id.Mifare1kSideLayout);
        // The selected tile gets the select shape; tiles of valid sectors are black and the others
        // light gray.
        for (int i = 0; i < index.getChildCount(); i++) {
            TextView view = (TextView) index.getChildAt(i);
            view.setBackgroundResource(view == currentMF1kSectorView ? R.drawable.index_shape_select : R.drawable.index_mifare_shape);
            view.setTextColor(mifare1K.getValid(i) ? Color.BLACK : Color.LTGRAY);
        }
    }

    private void setMF1kData() {
        KeyTypes.Mifare1K mifare1K = KeyTypes.getMifare1K();
        // Saves into the sector of the selected tile, so it must run before that tile changes, as
        // the tile click does.
        mifare1K.setDump((int) currentMF1kSectorView.getTag(), Utils.getCode(Utils.strv(uiMFCode0ET)),
                Utils.getCode(Utils.strv(uiMFCode1ET)), Utils.getCode(Utils.strv(uiMFCode2ET)),
                Utils.getCode(Utils.strv(uiMFCodeAET)), Utils.getCode(Utils.strv(uiMFAccessET)),
                Utils.getCode(Utils.strv(uiMFCodeBET)), uiMFValidCB.isChecked());
        // The dump's check is computed after each sector change.
        mifare1K.setCRC();
    }

    private void showDebug() {
        if (unbinder == null) return;
        uiDebugTextTV.setText(DebugLog.getLog());
        // The scroll is posted to run after the new text is laid out and its height is known;
        // unbinder is checked again in case the views went away meanwhile.
        uiDebugPanelSV.post(() -> {
            if (unbinder != null) uiDebugPanelSV.scrollTo(0, uiDebugTextTV.getHeight());
        });
    }

    /** Runs a device answer's display on the UI thread, while the views are there. */
    private void ui(Runnable action) {
        // Nothing is queued when the fragment is no longer attached to an activity.
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // The views can be unbound between posting and running, so the check is made on the UI
            // thread.
            if (unbinder == null) return;
            action.run();
            // Each device answer also redraws the log at once instead of waiting for the next
            // one-second refresh.
            showDebug();
        });
    }

    private byte[] password() {
        // The field is parsed and cut or padded to 4 bytes before it is sent.
        return Utils.setLength(Utils.getCode(Utils.strv(uiPwdET)), 4);
    }

    private RadioButton[] modeButtons() {
        // Order must match MODES, since both are paired by index in attach, sendMode and
        // showWriteMode.
        return new RadioButton[]{uiSourceRB, uiSaveRB, uiConv1RB, uiConv2RB, uiConv3RB, uiKC07RB, uiRW15RB, uiRW15PRB};
    }

    /** The three characters of a version as "1.23". */
    private static String version(byte[] answer) {
        // The first three bytes become characters: bytes '1', '2', '3' give "1.23", and an answer
        // shorter than three bytes gives "".
        return answer.length < 3 ? "" : String.format("%c.%c%c", (char) answer[0], (char) answer[1], (char) answer[2]);
    }

    private static List<String> numbers(int count, String format) {
        List<String> items = new ArrayList<>();
        // For count 3 and "%d" the list is "0", "1", "2", so a position always equals its value.
        for (int i = 0; i < count; i++) items.add(String.format(format, i));
        return items;
    }

    private ArrayAdapter<String> adapter(List<String> items) {
        // The same layout is used for the selected item and the drop-down rows.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_layout, items);
        adapter.setDropDownViewResource(R.layout.spinner_layout);
        return adapter;
    }

    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows a hidden view or hides a shown one; true when it is shown now. */
    private static boolean toggle(View view) {
        boolean visible = view.getVisibility() != View.VISIBLE;
        show(view, visible);
        return visible;
    }

    /**
     * One listener is shared by every view given, such as a floating button and its clickable row.
     */
    private static void onClick(View.OnClickListener listener, View... views) {
        for (View view : views) view.setOnClickListener(listener);
    }

    private interface PositionListener {
        void onPosition(int position);
    }

    /**
     * Passes only the position on; losing the selection is ignored, so the screen keeps its last
     * state.
     */
    private static AdapterView.OnItemSelectedListener onSelected(PositionListener listener) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        };
    }
}
