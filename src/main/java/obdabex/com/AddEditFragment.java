/*
 * Builds a full-screen dialog for adding or editing an address record and its key, and picks which
 * panels to show from a mode stored by newInstance. onCreateDialog loads the key's stored dump
 * into shared per-type objects obtained from KeyTypes, fills the controls from them, and wires
 * listeners so edits write back into those objects and into the key. setKeyControls re-lays out
 * the key panel whenever the type, the code, the CRC switch or a sector changes. The yes button,
 * wired in onStart, runs saveRecord, which copies the fields into the record or key and inserts or
 * updates through the activity's SqlContent; the dialog closes only when that write succeeds.
 * Callers pass the record, key, slot, street list and owning DatabaseFragment through setters
 * before the dialog is created.
 */
package obdabex.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;

import ikey.device.KeyTypes;

import java.util.ArrayList;

import net.akaish.ikey.hkb.IKeyHexKeyboard;

import utils.Utils;

/**
 * Hosts one add or edit dialog. The caller gets an instance from newInstance, hands in data with
 * setData, setKey, setSlot, setStreets and setParent, and then shows it. The record, key and slot
 * may each be left unset; in that case onCreateDialog builds a fresh record and key.
 */
public class AddEditFragment extends DialogFragment {

    /**
     * Dialog modes. _EDIT_ADDRESS hides the key section. _EDIT_KEY, _ADD_KEY and _ADD_KEY_SPECIAL
     * hide the address section. _ADD_FIXEDKEY shows the key read-only beside editable address
     * fields, and _ADD_FULL and _ADD_FULL_SPECIAL show both sections as editable. The mode also
     * picks the save path in saveRecord: insert a whole record, update a record, insert a key, or
     * update a key.
     */
    public enum _TYPE_DIALOGS {
        _ADD_FIXEDKEY, _ADD_FULL, _ADD_KEY, _EDIT_ADDRESS, _EDIT_KEY, _ADD_FULL_SPECIAL, _ADD_KEY_SPECIAL
    }

    /**
     * Static, so every instance shares it. newInstance overwrites it, and onCreateDialog, the
     * listeners and saveRecord all read whatever the most recent newInstance call stored. Nothing
     * puts it into the fragment's arguments, so a recreated dialog reads the current static value.
     */
    private static _TYPE_DIALOGS typeDialog = _TYPE_DIALOGS._ADD_FULL;

    private RelativeLayout mainPanel = null;
    /**
     * Base text size. onCreateDialog replaces it with Options._DIALOG_SIZE, and every text size in
     * the dialog is this value minus a fixed offset of 8, 10, 12 or 14.
     */
    private float base_size = 28.0F;

    /**
     * Suggestion list for the street field. The adapter built in onCreateDialog wraps this same
     * list, and setStreets adds to it before the dialog is created. onDestroyView empties it, so a
     * reused instance needs setStreets again.
     */
    private ArrayList<String> streets = new ArrayList<String>();
    /**
     * Record being edited or created. When it is still null at dialog creation, a new one is made
     * and the key is added to its keys list.
     */
    private SqlContent.RecordData rec = null;
    /**
     * Optional slot whose Id becomes the SlotId of a record created here. It is ignored when a
     * record was passed in.
     */
    private SqlContent.Slot slot = null;
    /**
     * Key being edited or created. Listeners write the code, dump and extra flag into this object
     * while the user edits, so a passed-in key is already changed before saveRecord runs, even if
     * the dialog is then cancelled.
     */
    private SqlContent.Key key = null;

    /**
     * Labels for the sector spinner. The position equals the sector number 0 to 15, which
     * setMFData reads back with getSelectedItemPosition.
     */
    private String[] sectors = new String[] {"0", "1", "2",  "3", "4",  "5", "6",  "7",
            "8", "9", "10", "11", "12", "13", "14",  "15" };

    /**
     * Index label of the sector shown in the 1K editor; its tag holds the sector number as an
     * Integer. It is null until the index panel is built. Until then setMF1kControlsWithoutFields
     * falls back to sector 0 and setMF1kData does nothing.
     */
    private View currentMF1kSectorView = null;

    @BindView(R.id.Street)
    AutoCompleteTextView uiStreetACTV;
    @BindView(R.id.House)
    EditText uiHouseET;
    @BindView(R.id.address_street_comment)
    EditText uiAddressCommentET;
    @BindView(R.id.Comment)
    EditText uiCommentET;
    @BindView(R.id.Housing)
    EditText uiHousingET;
    @BindView(R.id.Porch)
    EditText uiPorchET;
    @BindView(R.id.Room)
    EditText uiRoomET;
    @BindView(R.id.AddressText)
    TextView uiAddressTV;

    @BindView(R.id.KeyCode)
    ColorMaskEditText uiKeyCodeET;
    @BindView(R.id.CRCCode)
    Switch uiCrcSwitch;
    @BindView(R.id.CodeText)
    TextView uiCodeTextTv;
    @BindView(R.id.KeyTypeText)
    TextView uiKeyTypeTextTV;
    @BindView(R.id.KeyTypeTextSpinner)
    TextView uiKeyTypeTextSpinnerTV;

    @BindView(R.id.BlockCode0)
    ColorMaskEditText uiMFSSectorB0CMET;
    @BindView(R.id.BlockCode1)
    ColorMaskEditText uiMFSSectorB1CMET;
    @BindView(R.id.BlockCode2)
    ColorMaskEditText uiMFSSectorB2CMET;
    @BindView(R.id.BlockText0TIL)
    TextInputLayout uiMFSSectorB0TIL;
    @BindView(R.id.BlockText1TIL)
    TextInputLayout uiMFSSectorB1TIL;
    @BindView(R.id.BlockText2TIL)
    TextInputLayout uiMFSSectorB2TIL;
    @BindView(R.id.SectorNumber)
    Spinner uiSectorNumber;
    @BindView(R.id.SectorNumberText)
    TextView uiMFSSectorNumberTV;
    @BindView(R.id.KeyCodeA)
    ColorMaskEditText uiMFSSectorKeyACMET;
    @BindView(R.id.KeyCodeB)
    ColorMaskEditText uiMFSSectorKeyBCMET;
    @BindView(R.id.AccessCondition)
    ColorMaskEditText uiMFSSectorAccessBitsCMET;
    @BindView(R.id.KeyMode)
    Switch uiMFSectorKeyModeSwitch;

    @BindView(R.id.MemoryKeyCodeButton)
    Switch uiMemCodeBtnSwitch;
    @BindView(R.id.MemoryKeyCodePanel)
    LinearLayout uiMemCodePanelLayout;
    @BindView(R.id.AddressRangeLayout)
    LinearLayout uiAddressRangeLayout;
    @BindView(R.id.AddressRangeStart)
    Spinner uiAddressRangeSpinner;
    @BindView(R.id.AddressRangeStartText)
    TextView uiMemAddressStartRange;
    @BindView(R.id.MemoryKeyLayout)
    LinearLayout uiMemoryKeyLayout;
    @BindView(R.id.EditSMKeyLayout)
    LinearLayout uiEditSMKeyLayout;
    @BindView(R.id.Mifare1kIndex)
    HorizontalScrollView uiMF1kIndexPanel;
    @BindView(R.id.Mifare1kLayout)
    LinearLayout uiMifare1kLayout;

    @BindView(R.id.Mifare1k_BlockCode0)
    ColorMaskEditText uiMF1KB0CMET;
    @BindView(R.id.Mifare1k_BlockCode1)
    ColorMaskEditText uiMF1KB1CMET;
    @BindView(R.id.Mifare1k_BlockCode2)
    ColorMaskEditText uiMF1KB2CMET;
    @BindView(R.id.Mifare1k_BlockText0TIL)
    TextInputLayout uiMF1KB0TIL;
    @BindView(R.id.Mifare1k_BlockText1TIL)
    TextInputLayout uiMF1KB1TIL;
    @BindView(R.id.Mifare1k_BlockText2TIL)
    TextInputLayout uiMF1KB2TIL;
    @BindView(R.id.Mifare1k_Sector)
    TextView uiMF1KSectorTV;
    @BindView(R.id.Mifare1k_KeyCodeA)
    ColorMaskEditText uiMF1KKeyACMET;
    @BindView(R.id.Mifare1k_KeyCodeB)
    ColorMaskEditText uiMF1KKeyBCMET;
    @BindView(R.id.Mifare1k_AccessCondition)
    ColorMaskEditText uiMF1KAccessBitsCMET;
    @BindView(R.id.Mifare1k_Valid)
    CheckBox uiMF1KValidCheckBox;

    @BindView(R.id.KeyType)
    Spinner uiKeyTypeSpinner;

    /**
     * Hex keyboard bound to the layout in initHKB. The code fields listed in onCreateDialog and
     * each memory row built later are registered with it.
     */
    protected IKeyHexKeyboard iKeyHexKeyboard = null;
    @BindView(R.id.addaddress_positive)
    Button uiYesBtn;
    @BindView(R.id.addaddress_negative)
    Button uiNoBtn;

    /**
     * Owning list screen. After a successful save, saveRecord calls SelectIndex or RefreshData on
     * it, so setParent must be called before the yes button is used.
     */
    private DatabaseFragment parent = null;

    /**
     * Looks up the keyboard view and its container inside the given panel, so it has to run after
     * the layout is inflated and before registerInputs.
     */
    void initHKB(Activity act, View mainPanel) {
        iKeyHexKeyboard = new IKeyHexKeyboard.Builder()
                .withHost(act)
                .withKeyboardView(mainPanel.findViewById(R.id.addaddress_ikey_main_hex_kb))
                .withContainerView(mainPanel.findViewById(R.id.addaddress_ikey_main_hex_kb_container))
                .build();
    }

    /**
     * Stores the mode in the static typeDialog before returning, so the mode is fixed before
     * onCreateDialog runs on this instance.
     */
    public static AddEditFragment newInstance(_TYPE_DIALOGS _typeDialog) {
        AddEditFragment fragment = new AddEditFragment();
        typeDialog = _typeDialog;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog built below takes it as its view.
        // ButterKnife then binds every annotated field from this panel, so no bound field can be
        // used before this point.
        mainPanel = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.addaddress_fragment, null);
        ButterKnife.bind(this, mainPanel);
        // Read before any adapter is created, because SpinnerAdapter takes its default font size
        // from base_size when it is constructed.
        base_size = Options._DIALOG_SIZE;

        initHKB(getActivity(), mainPanel);
        // Thirteen fixed inputs share the hex keyboard. Memory rows register themselves when the
        // memory panels build them.
        iKeyHexKeyboard.registerInputs(new EditText[] {
                uiKeyCodeET,
                uiMFSSectorB0CMET, uiMFSSectorB1CMET, uiMFSSectorB2CMET,
                uiMFSSectorKeyACMET, uiMFSSectorKeyBCMET, uiMFSSectorAccessBitsCMET,
                uiMF1KB0CMET, uiMF1KB1CMET, uiMF1KB2CMET,
                uiMF1KKeyACMET, uiMF1KKeyBCMET, uiMF1KAccessBitsCMET});

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, streets);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        uiStreetACTV.setThreshold(0);
        // setDropDownHeight takes pixels, so the suggestion list height does not scale with screen
        // density.
        uiStreetACTV.setDropDownHeight(120);
        uiStreetACTV.setAdapter(arrayAdapter);

        // Later code indexes KeyTypes.AllTypes with this spinner's position, so the list from
        // getKeys is taken to follow the same order as that array.
        SpinnerAdapter spinnerArrayAdapter = new SpinnerAdapter(getActivity(),
                R.layout.spinner_layout, KeyTypes.getKeys());
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_layout);
        uiKeyTypeSpinner.setAdapter(spinnerArrayAdapter);

        spinnerArrayAdapter = new SpinnerAdapter(getActivity(),
                R.layout.spinner_layout, sectors);
        spinnerArrayAdapter.setTextSize(this.base_size - 10);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_layout);
        uiSectorNumber.setAdapter(spinnerArrayAdapter);

        // Thirty-two start addresses 256 bytes apart, each shown as hex and decimal. For example,
        // i = 31 gives addr 7936 and the label "1F00 (7936)". setDS1996Control multiplies the
        // selected position by 256 to get the same address back.
        ArrayList<String> addressRange = new ArrayList<String>();
        int addr = 0;
        for(int i = 0; i < 32; i++) {
            addressRange.add(String.format("%04X (%d)", addr, addr));
            addr += 256;
        }
        spinnerArrayAdapter = new SpinnerAdapter(getActivity(),
                R.layout.spinner_layout, addressRange);
        spinnerArrayAdapter.setTextSize(this.base_size - 12);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_layout);
        uiAddressRangeSpinner.setAdapter(spinnerArrayAdapter);

        LinearLayout addressLayout = mainPanel.findViewById(R.id.Address);
        LinearLayout keyLayout = mainPanel.findViewById(R.id.Key);
        // With no key passed in, a new one starts as the type used last and takes that type's
        // default code from KeyTypes.getKeyCode. The type used last is RunTime.KeyType, which
        // setKeyControls updates.
        if(key == null) {
            key = ((MainActivity)getActivity()).getSqlContent().new Key();
            if(KeyTypes.KeyTypeId.isValidType(RunTime.KeyType)) {
                key.KeyType = RunTime.KeyType;
                key.Code = KeyTypes.getKeyCode(key.KeyType);
            }
        }
        // With no record passed in, a new one is created, tied to the slot if one was given, and
        // takes the key as its only entry.
        if(rec == null) {
            rec = ((MainActivity)getActivity()).getSqlContent().new RecordData();
            if(slot != null) {
                rec.SlotId = slot.Id;
            }
            rec.keys.add(key);
        }
        // Loads the stored dump into the shared object for the key's type, but only when its
        // length matches what that object expects; otherwise the object keeps whatever it held
        // before. For id 102, the key's extraFlag restores the key mode, and the code becomes the
        // crypto key selected by that mode.
        if(key.KeyType == 102) {
            KeyTypes.MFSector sect = KeyTypes.getMFSector();
            if(key.Dump.length == sect.getDumpLength()) {
                sect.setDump(key.Dump);
                sect.setKeyMode(key.extraFlag);
                key.Code = sect.getCryptoKeyByMode();
            }
        } else if(key.KeyType == 16) {
            // For id 16, the code is taken from the UID in the dump.
            KeyTypes.Mifare1K mf1k = KeyTypes.getMifare1K();
            if(key.Dump.length == mf1k.getDumpLength()) {
                mf1k.setDump(key.Dump);
                key.Code = mf1k.getUid();
            }
        } else if(key.KeyType == 105) {
            // For ids 105 and 13, the dump is the memory image and the code is stored separately,
            // so both are pushed into the object rather than derived from each other.
            KeyTypes.TM2004 tm2004 = KeyTypes.getTM2004();
            if(key.Dump.length == tm2004.getMemoryLength()) {
                tm2004.setMemoryCode(key.Dump);
                tm2004.setCode(key.Code);
            }
        } else if(key.KeyType == 13) {
            KeyTypes.DS1996 ds1996 = KeyTypes.getDS1996();
            if(key.Dump.length == ds1996.getMemoryLength()) {
                ds1996.setMemoryCode(key.Dump);
                ds1996.setCode(key.Code);
            }
        } else if(key.KeyType == 14) {
            // For ids 14 and 17, the code is derived from the dump, as with id 16.
            KeyTypes.Ultralight ulight = KeyTypes.getUltralight();
            if(key.Dump.length == ulight.getDumpLength()) {
                ulight.setDump(key.Dump);
                key.Code = ulight.getCode();
            }
        } else if(key.KeyType == 17) {
            KeyTypes.iCode icode = KeyTypes.getiCode();
            if(key.Dump.length == icode.getDumpLength()) {
                icode.setDump(key.Dump);
                key.Code = icode.getCode();
            }
        }
        // Fixed-key mode shows the key as read-only text and keeps only the comment editable. No
        // key listeners are installed further down for this mode.
        if(typeDialog == _TYPE_DIALOGS._ADD_FIXEDKEY) {
            LinearLayout fixedKeyLayout = mainPanel.findViewById(R.id.FixedKeyLayout);
            LinearLayout editKeyLayout = mainPanel.findViewById(R.id.EditKeyLayout);
            fixedKeyLayout.setVisibility(LinearLayout.VISIBLE);
            editKeyLayout.setVisibility(LinearLayout.GONE);
            uiEditSMKeyLayout.setVisibility(LinearLayout.GONE);

            // Scans AllTypes for the key's id to get its name. The code text is dark gray when the
            // type has no CRC. For a CRC type it is green when the first code byte equals getCRC
            // of the code, and red otherwise, including when the code is empty.
            boolean found = false;
            for(int t = 0; t < KeyTypes.AllTypes.length; t++) {
                if(key.KeyType == KeyTypes.AllTypes[t].id) {
                    uiKeyTypeTextTV.setText(KeyTypes.AllTypes[t].name);
                    uiCodeTextTv.setText(Utils.getCode(key.Code));
                    uiCodeTextTv.setTextColor(Color.DKGRAY);

                    found = true;
                    if(KeyTypes.AllTypes[t].hasCRC) {
                        // Compared as a byte, so the cast keeps only the low 8 bits of the int
                        // that getCRC returns.
                        byte crc = (byte) KeyTypes.AllTypes[t].getCRC(key.Code);
                        if(key.Code.length > 0 && key.Code[0] == crc) {
                            uiCodeTextTv.setTextColor(Color.rgb(65, 128, 95));
                        } else {
                            uiCodeTextTv.setTextColor(Color.rgb(200, 50, 50));
                        }
                    }
                }

                if(found) {
                    break;
                }
            }

            if(!found) {
                // A key id missing from AllTypes leaves the code text empty and shows this label
                // instead of a name.
                uiKeyTypeTextTV.setText("UNSUPPORTED TYPE");
            }
        } else if(typeDialog == _TYPE_DIALOGS._EDIT_ADDRESS) {
            // Porch and room are shown empty, rather than as 0, when they are not positive. This
            // matches saveRecord, which stores 0 for a field that does not parse.
            uiStreetACTV.setText(rec.Street);
            uiHouseET.setText(rec.House);
            uiAddressCommentET.setText(rec.Comment);
            uiHousingET.setText(rec.Housing);

            if(rec.Porch > 0) {
                uiPorchET.setText("" + rec.Porch);
            }
            if(rec.Room > 0) {
                uiRoomET.setText("" + rec.Room);
            }
            keyLayout.setVisibility(LinearLayout.GONE);
        } else if((typeDialog == _TYPE_DIALOGS._EDIT_KEY) || (typeDialog == _TYPE_DIALOGS._ADD_FULL_SPECIAL) ||
                (typeDialog == _TYPE_DIALOGS._ADD_FULL) || (typeDialog == _TYPE_DIALOGS._ADD_KEY)) {
            // Selects the spinner position of the key's type. If the id is absent from AllTypes,
            // the spinner stays at its default position.
            for(int i = 0; i < KeyTypes.AllTypes.length; i++) {
                if(key.KeyType == KeyTypes.AllTypes[i].id) {
                    uiKeyTypeSpinner.setSelection(i);
                    break;
                }
            }
            // The sector number comes from the shared MFSector loaded above, so the spinner shows
            // the sector stored in the dump.
            if(key.KeyType == 102) {
                KeyTypes.MFSector mfsect = KeyTypes.getMFSector();
                uiSectorNumber.setSelection(mfsect.getSector());
                setMFControls();
            } else if(key.KeyType == 16) {
                setMF1kControls();
            } else if((key.KeyType == 14) ||  (key.KeyType == 17) ||
                    (key.KeyType == 13) || (key.KeyType == 105)) {

                setMemoryControl();
            }
            uiCommentET.setText(key.Comment);
            if(typeDialog == _TYPE_DIALOGS._EDIT_KEY) {
                addressLayout.setVisibility(LinearLayout.GONE);
            } else if(typeDialog == _TYPE_DIALOGS._ADD_KEY) {
                // A key added to an existing record takes the record's ID as its Idx.
                key.Idx = rec.ID;
                addressLayout.setVisibility(LinearLayout.GONE);
            }
        } else if(typeDialog == _TYPE_DIALOGS._ADD_KEY_SPECIAL) {
            // Same setup as the editable modes above, except the address section is always hidden
            // and Idx is taken from the record.
            key.Idx = rec.ID;
            addressLayout.setVisibility(LinearLayout.GONE);
            for (int i = 0; i < KeyTypes.AllTypes.length; i++) {
                if (key.KeyType == KeyTypes.AllTypes[i].id) {
                    uiKeyTypeSpinner.setSelection(i);
                    break;
                }
            }
            if (key.KeyType == 102) {
                KeyTypes.MFSector mfsect = KeyTypes.getMFSector();
                uiSectorNumber.setSelection(mfsect.getSector());
                setMFControls();
            } else if(key.KeyType == 16) {
                setMF1kControls();
            } else if((key.KeyType == 14) ||  (key.KeyType == 17) ||
                    (key.KeyType == 13) || (key.KeyType == 105)) {
                setMemoryControl();
            }
            uiCommentET.setText(key.Comment);
        }

        // When Options._FIX_WRITING is on, a lower-case first letter is upper-cased, so "main"
        // becomes "Main". The setText call fires this method again, but the first letter is then
        // upper case, so the second pass changes nothing. setSelection puts the cursor back at the
        // end.
        uiStreetACTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!Options._FIX_WRITING) {
                    return;
                }
                if(s.length() > 0) {
                    if(Character.isLowerCase(s.charAt(0))) {
                        String temp = "" + s;
                        if(temp.length() == 1) {
                            uiStreetACTV.setText(temp.toUpperCase());
                        } else if(temp.length() > 1) {
                            uiStreetACTV.setText(temp.substring(0, 1).toUpperCase() + temp.substring(1));
                        }
                        uiStreetACTV.setSelection(temp.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // After spaces are removed, a house number must start with a digit; otherwise the whole
        // field is cleared. Characters other than letters, digits and '/' are then removed, so
        // "12a/3" stays as typed.
        uiHouseET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString().replaceAll(" ", "");
                if(temp.length() > 0) {
                    if(!Character.isDigit(temp.charAt(0))) {
                        s.replace(0, s.length(), "");
                        return;
                    }
                }
                for (int pos = 0; pos < temp.length(); pos++) {
                    if (!(Character.isLetterOrDigit(temp.charAt(pos)) || (temp.charAt(pos) == '/'))) {
                        s.replace(pos, pos + 1, "");
                    }
                }
            }
        });

        // Same filter as the house field, except the first character may be a letter as well as a
        // digit.
        uiHousingET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString().replaceAll(" ", "");
                if(temp.length() > 0) {
                    if(!Character.isLetterOrDigit(temp.charAt(0))) {
                        s.replace(0, s.length(), "");
                        return;
                    }
                }
                for (int pos = 0; pos < temp.length(); pos++) {
                    if (!(Character.isLetterOrDigit(temp.charAt(pos)) || (temp.charAt(pos) == '/'))) {
                        s.replace(pos, pos + 1, "");
                    }
                }
            }
        });

        if(typeDialog != _TYPE_DIALOGS._ADD_FIXEDKEY) {
            // Fits the current code to the length of the selected type before any listener runs.
            // It then hands the code to that type's object, so the first setKeyControls pass works
            // on a code of the right size.
            key.Code = KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].setLength(key.Code);
            KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].setCode(key.Code);
            // Toggling CRC re-runs setKeyControls, which starts or stops recomputing the CRC byte.
            // The setChecked call in onResume also lands here.
            uiCrcSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setKeyControls());
            setKeyControls();

            // Each typed change is parsed into key.Code, pushed into the type object and laid out
            // again. setKeyControls may then overwrite a byte with a computed CRC.
            uiKeyCodeET.setOnTextChangedListener(code -> {
                key.Code = Utils.getCode(code);
                KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].setCode(key.Code);
                setKeyControls();
            });
            uiKeyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // On a type change, the existing code is resized to the new type and
                    // redisplayed with that type's mask. For id 16, a click on the current index
                    // label saves and reloads the sector fields, just as a user click would.
                    key.Code = KeyTypes.AllTypes[position].setLength(key.Code);
                    KeyTypes.AllTypes[position].getCode(key.Code);
                    uiKeyCodeET.setTextSilently(Utils.getCode(key.Code), KeyTypes.AllTypes[position].getMask());
                    if(KeyTypes.AllTypes[position].id == 16) {
                        currentMF1kSectorView.performClick();
                    }
                    setKeyControls();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            uiSectorNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Relabels the three block hints for the chosen sector; sector 3, for example,
                    // shows blocks 12, 13 and 14. setMFData then stores the current field contents
                    // under the new sector number before the controls are refreshed.
                    uiMFSSectorB0TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (position * 4 + 0) + ":");
                    uiMFSSectorB1TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (position * 4 + 1) + ":");
                    uiMFSSectorB2TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (position * 4 + 2) + ":");

                    setMFData();
                    setKeyControls();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Edits to the sector fields only refresh the key-mode switch. The typed values reach
            // the key when setMFData runs, on save or on a sector or mode change.
            uiMFSSectorB0CMET.setOnTextChangedListener(text -> setMFControlsWithoutFields());
            uiMFSSectorB1CMET.setOnTextChangedListener(text -> setMFControlsWithoutFields());
            uiMFSSectorB2CMET.setOnTextChangedListener(text -> setMFControlsWithoutFields());
            uiMFSSectorKeyACMET.setOnTextChangedListener(text -> setMFControlsWithoutFields());
            uiMFSSectorKeyBCMET.setOnTextChangedListener(text -> setMFControlsWithoutFields());
            uiMFSSectorAccessBitsCMET.setOnTextChangedListener(text -> setMFControlsWithoutFields());

            // Each click moves the key mode one step forward through setKeyMode. setMFData then
            // recomputes the code for the new mode, and setKeyControls updates the switch label.
            uiMFSectorKeyModeSwitch.setOnClickListener(v -> {
                KeyTypes.MFSector sect = KeyTypes.getMFSector();
                sect.setKeyMode(sect.getKeyMode() + 1);
                setMFData();
                setKeyControls();
            });

            // Shows or hides the memory rows without rebuilding them.
            uiMemCodeBtnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(isChecked) {
                    uiMemoryKeyLayout.setVisibility(LinearLayout.VISIBLE);
                } else {
                    uiMemoryKeyLayout.setVisibility(LinearLayout.GONE);
                }
            });
            // Choosing a different 256-byte window rebuilds the memory rows for that window.
            uiAddressRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setDS1996Control();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The index labels go into the side layout inside the horizontal scroll panel.
            LinearLayout mf1kLayout = uiMF1kIndexPanel.findViewById(R.id.Mifare1kSideLayout);
            LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // There are 16 index labels, 0 to F. Each view's tag holds its sector number as an
            // Integer, which setMF1kData and setMF1kControlsWithoutFields read back. Sector 0
            // starts as current.
            for(int i = 0; i < 16; i++) {
                TextView sectorView = (TextView) inflater.inflate(R.layout.mifare1k_indexitem, mf1kLayout, false);
                sectorView.setTextSize(base_size - 8);
                sectorView.setText("" + "0123456789ABCDEF".charAt(i));
                // Order matters here. setMF1kData runs while currentMF1kSectorView still points at
                // the old label, so the fields are saved into the sector being left. Only then
                // does the new label become current, and setKeyControls loads the new sector's
                // values into the fields.
                sectorView.setOnClickListener(v -> {
                    // resetIndexPanel first returns every label to the unselected look. This label
                    // is then highlighted, with 10 dp padding against the 8 dp of the others.
                    resetIndexPanel();
                    v.setBackgroundResource(R.drawable.index_shape_select);
                    v.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
                    ((TextView) v).setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                    setMF1kData();
                    currentMF1kSectorView = v;
                    setKeyControls();
                });
                sectorView.setTag(i);
                mf1kLayout.addView(sectorView);
                if(i == 0) {
                    currentMF1kSectorView = sectorView;
                }
            }

            // Saves the current sector, including the new valid flag. It then colors the sector's
            // label black when valid and light gray when not, matching resetIndexPanel.
            uiMF1KValidCheckBox.setOnClickListener(v -> {
                setMF1kData();
                setKeyControls();
                if(((CheckBox)v).isChecked()) {
                    ((TextView)currentMF1kSectorView).setTextColor(Color.BLACK);
                } else {
                    ((TextView)currentMF1kSectorView).setTextColor(getResources().getColor(R.color.colorLightGray));
                }
            });
            // Edits to these fields only refresh the hints, the valid box and the sector label.
            // The typed bytes reach the Mifare1K object when setMF1kData runs.
            uiMF1KB0CMET.setOnTextChangedListener(text -> setMF1kControlsWithoutFields());
            uiMF1KB1CMET.setOnTextChangedListener(text -> setMF1kControlsWithoutFields());
            uiMF1KB2CMET.setOnTextChangedListener(text -> setMF1kControlsWithoutFields());
            uiMF1KKeyACMET.setOnTextChangedListener(text -> setMF1kControlsWithoutFields());
            uiMF1KKeyBCMET.setOnTextChangedListener(text -> setMF1kControlsWithoutFields());
            uiMF1KAccessBitsCMET.setOnTextChangedListener(text -> setMF1kControlsWithoutFields());

        }

        String text = getString(R.string.addaddress_add_info);
        String button_yes = getString(R.string.addaddress_add);
        // Edit modes use the edit title and OK; all add modes use the add title and add button.
        if((typeDialog == _TYPE_DIALOGS._EDIT_ADDRESS) || (typeDialog == _TYPE_DIALOGS._EDIT_KEY)) {
            button_yes = getString(R.string.ok);
            text = getString(R.string.addaddress_edit_info);
        }


        // The panel supplies its own yes and no buttons instead of dialog buttons, which lets
        // onStart decide when the dialog is dismissed.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.full_screen_dialog)
                .setTitle(text)
                .setView(mainPanel)
                .create();
        uiYesBtn.setText(button_yes);
        uiNoBtn.setText(R.string.cancel);
        uiNoBtn.setOnClickListener(v -> dismiss());
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Font sizes are applied here rather than in onCreateDialog. Restoring the CRC switch from
        // Options._CRC_CHECK fires its listener, which re-runs setKeyControls in the editable
        // modes.
        setFontSize();
        uiCrcSwitch.setChecked(Options._CRC_CHECK);
    }

    @Override
    public void onPause() {
        // Hands the CRC switch state to the activity each time the fragment pauses.
        super.onPause();
        ((MainActivity)getActivity()).SaveCrcPreference(uiCrcSwitch.isChecked());
    }

    @Override
    public void onStart() {
        super.onStart();

        //safety check
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }

        // setCancelable(false) stops the dialog from cancelling on back, so the key listener below
        // handles back itself.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A back-key release goes to the hex keyboard first. When the keyboard's onBackPressed
        // returns true, the event is left unconsumed and the dialog stays open; otherwise the
        // dialog is cancelled here and the event is consumed. Other keys pass through.
        dialog.setOnKeyListener((di, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                if(iKeyHexKeyboard != null) {
                    if(iKeyHexKeyboard.onBackPressed()) {
                        return false;
                    }
                }
                di.cancel();
                return true;
            }
            return false;
        });
        // The yes button closes the dialog only when saveRecord returns true, so a missing street
        // or a failed database call keeps the user's input on screen.
        uiYesBtn.setOnClickListener(v -> {
            if(saveRecord()) {
                dismiss();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the street list so a reused instance does not carry old suggestions; setStreets
        // has to be called again before reuse.
        streets.clear();
    }

    /**
     * Appends each street not already present, comparing with equals and keeping first-seen order.
     * Duplicates inside the argument are also dropped, because each name added is checked against
     * the later ones.
     */
    public void setStreets(ArrayList<String> streets) {
        for(int i = 0; i < streets.size(); i++) {
            boolean add = true;
            for(int s = 0; s < this.streets.size(); s++) {
                if(this.streets.get(s).equals(streets.get(i))) {
                    add = false;
                    break;
                }
            }
            if(add) {
                this.streets.add(streets.get(i));
            }
        }
    }

    public void setParent(DatabaseFragment parent) {
        this.parent = parent;
    }

    /**
     * Record to edit or to attach a key to. If left null, a new record is built in onCreateDialog.
     */
    public void setData(SqlContent.RecordData rec) {
        this.rec = rec;
    }
    public void setSlot(SqlContent.Slot slot) {
        this.slot = slot;
    }
    /**
     * Key to edit. If left null, onCreateDialog creates one.
     */
    public void setKey(SqlContent.Key key) { this.key = key; }

    /**
     * Every size is an offset from base_size, so changing Options._DIALOG_SIZE scales the whole
     * dialog together.
     */
    private void setFontSize() {
        Utils.setTextSize(base_size - 12, uiStreetACTV, uiHouseET, uiCrcSwitch, uiCodeTextTv, uiAddressCommentET);
        Utils.setTextSize(base_size - 14, uiHousingET, uiPorchET, uiRoomET, uiCommentET, uiAddressTV, uiKeyTypeTextSpinnerTV);
        Utils.setTextSize(base_size - 10, uiKeyCodeET, uiKeyTypeTextTV);
        Utils.setTextSize(base_size - 14, uiMFSSectorB0CMET, uiMFSSectorB1CMET, uiMFSSectorB2CMET, uiMFSSectorKeyACMET,
                uiMFSSectorKeyBCMET, uiMFSSectorAccessBitsCMET);
        Utils.setTextSize(base_size - 10, uiMFSSectorNumberTV);
        Utils.setTextSize(base_size - 12, uiMFSectorKeyModeSwitch);
        Utils.setTextSize(base_size - 14, uiMF1KValidCheckBox, uiMF1KB0CMET, uiMF1KB1CMET, uiMF1KB2CMET, uiMF1KKeyACMET,
                uiMF1KKeyBCMET, uiMF1KAccessBitsCMET);
        uiMF1KSectorTV.setTextSize(base_size - 10);
        Utils.setTextSize(base_size - 14, uiMemCodeBtnSwitch, uiMemAddressStartRange);
    }


    /**
     * Copies the visible fields into rec and key according to the mode, then writes them through
     * SqlContent. It returns false, leaving the dialog open, when the street is empty, when the
     * insert or update fails, or when the mode reaches no write.
     */
    private boolean saveRecord() {
        if((typeDialog == _TYPE_DIALOGS._ADD_FULL) || (typeDialog == _TYPE_DIALOGS._ADD_FULL_SPECIAL) ||
                (typeDialog == _TYPE_DIALOGS._ADD_FIXEDKEY) || (typeDialog == _TYPE_DIALOGS._EDIT_ADDRESS)) {
            rec.Street = uiStreetACTV.getEditableText().toString().trim();
            rec.House = uiHouseET.getEditableText().toString().trim();
            rec.Comment = uiAddressCommentET.getEditableText().toString().trim();
            rec.Housing = uiHousingET.getEditableText().toString().trim();

            // An empty or non-numeric entry makes parseInt throw and leaves the value at 0, which
            // onCreateDialog later shows as an empty field.
            String porchStr = uiPorchET.getEditableText().toString().trim();
            rec.Porch = 0;
            try {
                rec.Porch = Integer.parseInt(porchStr);
            } catch(Exception e) {
                e.printStackTrace();
            }

            // Room falls back to 0 the same way.
            String roomStr = uiRoomET.getEditableText().toString().trim();
            rec.Room = 0;
            try {
                rec.Room = Integer.parseInt(roomStr);
            } catch(Exception e) {
                e.printStackTrace();
            }
            // Checked only in modes that show the address section, after the fields are copied.
            if(rec.Street.isEmpty()) {
                Toast.makeText(getActivity().getBaseContext(), getString(R.string.addaddress_fill_info), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        if((typeDialog == _TYPE_DIALOGS._ADD_FULL) || (typeDialog == _TYPE_DIALOGS._ADD_KEY) || (typeDialog == _TYPE_DIALOGS._EDIT_KEY) ||
                (typeDialog == _TYPE_DIALOGS._ADD_KEY_SPECIAL) || (typeDialog == _TYPE_DIALOGS._ADD_FULL_SPECIAL)) {
            // Modes with an editable key copy the comment and the selected type, then gather the
            // code and dump from whichever editor the type uses.
            key.Comment = uiCommentET.getEditableText().toString().trim();
            if(uiKeyTypeSpinner.getSelectedItemPosition() < KeyTypes.AllTypes.length) {
                key.KeyType = KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id;
            }
            // Types with their own editors re-read them. setMFData and setMF1kData rebuild the
            // dump and code from the visible fields. setMemoryData(null) only copies the shared
            // object's dump and code into the key, without reading a row.
            if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 102) {
                setMFData();
            } else if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 16) {
                setMF1kData();
            } else if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 14) {
                setMemoryData(null);
                key.extraFlag = 0;
            } else if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 17) {
                setMemoryData(null);
                key.extraFlag = 0;
            } else if((KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 105) ||
                    (KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 13)) {
                // For ids 105 and 13, the code comes from the code field, resized to the type. The
                // dump comes from the type's memory buffer, which the row listeners have been
                // updating.
                key.Code = KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].setLength(
                        Utils.getCode(uiKeyCodeET.getEditableText().toString().trim()));
                key.Dump = KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].getMemoryCode();
                key.extraFlag = 0;
            } else {
                // Other types store only the code from the text field, resized to the type's
                // length; key.Dump stays as it was.
                key.Code = KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].setLength(
                        Utils.getCode(uiKeyCodeET.getEditableText().toString().trim()));
            }
        } else if(typeDialog == _TYPE_DIALOGS._ADD_FIXEDKEY) {
            // Fixed-key mode changes nothing on the key but its comment.
            key.Comment = uiCommentET.getEditableText().toString().trim();
        }

        switch(typeDialog) {
            case _ADD_FULL:
            case _ADD_FIXEDKEY:
            case _ADD_FULL_SPECIAL:
                // The street is non-empty here, because the first block returns false for an empty
                // street in all three of these modes. The new key is marked checked before the
                // insert.
                if(rec.Street.length() > 0) {
                    key.Checked = true;
                    // A new record gets a point at the location, when one is known.
                    SqlContent sql = ((MainActivity) getActivity()).getSqlContent();
                    // A location of exactly 0, 0 counts as unknown, and the record is then
                    // inserted without a point.
                    if (sql.insert(rec, (RunTime.latitude != 0 || RunTime.longitude != 0) ? sql.makeGpsPoint(rec, null) : null)) {
                        Toast.makeText(getActivity().getBaseContext(), getString(R.string.addaddress_record_added), Toast.LENGTH_LONG).show();
                        // After the insert, the list jumps to the index of the street's first
                        // character.
                        parent.SelectIndex(rec.Street.charAt(0));

                        return true;
                    }
                }
                break;
            case _EDIT_ADDRESS:
                if(((MainActivity)getActivity()).getSqlContent().update(rec)) {
                    Toast.makeText(getActivity().getBaseContext(), getString(R.string.addaddress_record_updated), Toast.LENGTH_LONG).show();
                    parent.RefreshData();
                    return true;
                }
                break;
            case _ADD_KEY:
            case _ADD_KEY_SPECIAL:
                // Added keys are marked checked, like the key of a new record.
                key.Checked = true;
                if(((MainActivity)getActivity()).getSqlContent().insert(key)) {
                    Toast.makeText(getActivity().getBaseContext(), getString(R.string.addaddress_key_inserted), Toast.LENGTH_LONG).show();
                    parent.RefreshData();

                    return true;
                }
                break;
            case _EDIT_KEY:
                if(((MainActivity)getActivity()).getSqlContent().update(key)) {
                    Toast.makeText(getActivity().getBaseContext(), getString(R.string.addaddress_key_updated), Toast.LENGTH_LONG).show();
                    parent.RefreshData();

                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Lays out the key panel for the selected type and brings the code field in line with it. It
     * also records the type in RunTime.KeyType, which onCreateDialog uses as the default for the
     * next new key.
     */
    private void setKeyControls() {
        RunTime.KeyType = KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id;

        // id 102 uses the sector editor, id 16 the 1K editor, id 14 only the memory rows, and id
        // 17 the code field plus memory rows. Every other type gets the code field and CRC switch,
        // plus the memory rows when hasMemory is set.
        if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 102) {
            uiKeyCodeET.setVisibility(ColorMaskEditText.GONE);
            uiMemoryKeyLayout.setVisibility(LinearLayout.GONE);
            uiCrcSwitch.setVisibility(Switch.GONE);
            uiMemCodeBtnSwitch.setVisibility(Switch.GONE);
            uiMifare1kLayout.setVisibility(LinearLayout.GONE);
            uiEditSMKeyLayout.setVisibility(LinearLayout.VISIBLE);
            setMFControls();
        } else if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 16) {
            uiKeyCodeET.setVisibility(ColorMaskEditText.GONE);
            uiMemoryKeyLayout.setVisibility(LinearLayout.GONE);
            uiCrcSwitch.setVisibility(Switch.GONE);
            uiMemCodeBtnSwitch.setVisibility(Switch.GONE);
            uiEditSMKeyLayout.setVisibility(LinearLayout.GONE);
            uiMifare1kLayout.setVisibility(LinearLayout.VISIBLE);
            setMF1kControls();
        } else if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 14) {
            uiEditSMKeyLayout.setVisibility(LinearLayout.GONE);
            uiKeyCodeET.setVisibility(ColorMaskEditText.GONE);
            uiCrcSwitch.setVisibility(Switch.GONE);
            uiMifare1kLayout.setVisibility(LinearLayout.GONE);
            uiMemoryKeyLayout.setVisibility(LinearLayout.VISIBLE);
            uiMemCodeBtnSwitch.setVisibility(Switch.VISIBLE);
            uiMemCodeBtnSwitch.setChecked(true);
            setMemoryControl();
        } else if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 17) {
            uiEditSMKeyLayout.setVisibility(LinearLayout.GONE);
            uiCrcSwitch.setVisibility(Switch.GONE);
            uiMifare1kLayout.setVisibility(LinearLayout.GONE);
            uiKeyCodeET.setVisibility(ColorMaskEditText.VISIBLE);
            uiMemoryKeyLayout.setVisibility(LinearLayout.VISIBLE);
            uiMemCodeBtnSwitch.setVisibility(Switch.VISIBLE);
            uiMemCodeBtnSwitch.setChecked(true);
            setMemoryControl();
            // For id 17, the code field carries no spans, and the current code is pushed to the
            // iCode object without CRC handling.
            uiKeyCodeET.clearSpans();
            uiKeyCodeET.invalidateView();
            KeyTypes.getiCode().setCode(key.Code);
        } else {
            uiEditSMKeyLayout.setVisibility(LinearLayout.GONE);
            uiMifare1kLayout.setVisibility(LinearLayout.GONE);
            uiKeyCodeET.setVisibility(ColorMaskEditText.VISIBLE);
            uiCrcSwitch.setVisibility(Switch.VISIBLE);
            if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].hasMemory) {
                uiMemoryKeyLayout.setVisibility(LinearLayout.VISIBLE);
                uiMemCodeBtnSwitch.setVisibility(Switch.VISIBLE);
                uiMemCodeBtnSwitch.setChecked(true);
                setMemoryControl();
            } else {
                uiMemoryKeyLayout.setVisibility(LinearLayout.GONE);
                uiMemCodeBtnSwitch.setVisibility(Switch.GONE);
            }
            // id 101 hides the code field and the CRC switch entirely.
            if (KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 101) {
                uiKeyCodeET.setVisibility(ColorMaskEditText.GONE);
                uiCrcSwitch.setVisibility(Switch.GONE);
            } else {
                uiKeyCodeET.setVisibility(ColorMaskEditText.VISIBLE);
                // Spans are rebuilt from scratch on each pass, so colored ranges set up for a
                // previously selected type are removed.
                uiKeyCodeET.clearSpans();
                // Type-specific spans and computed bytes: id 8 acts only with the CRC switch on;
                // id 15 always writes getCRC into byte 7 and marks a fixed green CRC range; id 3
                // applies getBitParityCode; id 7 writes getCRC into byte 0. Each case redisplays
                // the code so the field shows the computed bytes.
                if (KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 8) {
                    if (uiCrcSwitch.isChecked()) {
                        uiKeyCodeET.addSpan("TEXKOM", 15, 23, new int[]{Color.GRAY});
                        KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].getCRC(key.Code);
                        KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].getCode(key.Code);
                        uiKeyCodeET.setTextSilently(Utils.getCode(key.Code));
                    }
                } else if (KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 15) {
                    uiKeyCodeET.addSpan("URMET", 0, 8, new int[]{Color.GRAY});
                    uiKeyCodeET.addSpan("CRC", 21, 23, new int[]{Color.rgb(65, 128, 95)});
                    key.Code[7] = (byte) KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].getCRC(key.Code);
                    uiKeyCodeET.setTextSilently(Utils.getCode(key.Code));
                } else if (KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 3) {
                    KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].getBitParityCode(key.Code);
                    uiKeyCodeET.setTextSilently(Utils.getCode(key.Code));
                } else if (KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 7) {
                    uiKeyCodeET.addSpan("HID37", 0, 1, new int[]{Color.GRAY});
                    key.Code[0] = (byte) KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].getCRC(key.Code);
                    uiKeyCodeET.setTextSilently(Utils.getCode(key.Code));
                }

                // Other CRC types get a two-color span over characters 0 to 2. With the switch on,
                // it shows green and byte 0 is overwritten with getCRC. With the switch off, it
                // shows red and the typed byte is kept. id 15 is excluded because its CRC sits in
                // byte 7, handled above.
                if (KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].hasCRC &&
                        (KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id != 15)) {
                    uiCrcSwitch.setVisibility(Switch.VISIBLE);
                    uiKeyCodeET.addSpan("CRC", 0, 2, new int[]{Color.rgb(200, 50, 50), Color.rgb(65, 128, 95)});
                    if (uiCrcSwitch.isChecked()) {
                        uiKeyCodeET.setSpanColor("CRC", 1);
                        key.Code[0] = (byte) KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].getCRC(key.Code);
                        uiKeyCodeET.setTextSilently(Utils.getCode(key.Code));
                    } else {
                        uiKeyCodeET.setSpanColor("CRC", 0);
                    }
                } else {
                    uiCrcSwitch.setVisibility(Switch.GONE);
                }
                uiKeyCodeET.invalidateView();
                // The final code goes back to the type object, so the next getCRC or setLength
                // call on that type sees it.
                KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].setCode(key.Code);
            }
        }
    }

    /**
     * Only the key-mode switch depends on the sector object here. Modes 1 and 2 get their own
     * labels, any other value gets the automatic label, and the switch stays checked in every
     * case.
     */
    private void setMFControlsWithoutFields() {
        KeyTypes.MFSector mfSect = KeyTypes.getMFSector();
        if(mfSect.getKeyMode() == 1) {
            uiMFSectorKeyModeSwitch.setText(R.string.addaddress_smkey_modeA);
            uiMFSectorKeyModeSwitch.setChecked(true);
        } else if(mfSect.getKeyMode() == 2) {
            uiMFSectorKeyModeSwitch.setText(R.string.addaddress_smkey_modeB);
            uiMFSectorKeyModeSwitch.setChecked(true);
        } else {
            uiMFSectorKeyModeSwitch.setText(R.string.addaddress_smkey_modeAuto);
            uiMFSectorKeyModeSwitch.setChecked(true);
        }
    }

    /**
     * Writes each sector field from the shared MFSector, using setTextSilently and the masks from
     * the same object, then updates the mode switch.
     */
    private void setMFControls() {
        KeyTypes.MFSector mfSect = KeyTypes.getMFSector();

        uiMFSSectorB0CMET.setTextSilently(Utils.getCode(mfSect.getBlock(0)), mfSect.getBlockMask());
        uiMFSSectorB1CMET.setTextSilently(Utils.getCode(mfSect.getBlock(1)), mfSect.getBlockMask());
        uiMFSSectorB2CMET.setTextSilently(Utils.getCode(mfSect.getBlock(2)), mfSect.getBlockMask());
        uiMFSSectorKeyACMET.setTextSilently(Utils.getCode(mfSect.getCryptoKey(0)), mfSect.getCryptoKeyMask());
        uiMFSSectorKeyBCMET.setTextSilently(Utils.getCode(mfSect.getCryptoKey(1)), mfSect.getCryptoKeyMask());
        uiMFSSectorAccessBitsCMET.setTextSilently(Utils.getCode(mfSect.getAccessBits()), mfSect.getAccessBitsMask());
        setMFControlsWithoutFields();
    }

    /**
     * Rebuilds the sector dump from the six text fields and the spinner's sector; in the setDump
     * call, the access bits come before key B. After setCRC, the key takes the dump, the crypto
     * key chosen by the current mode as its code, and the mode as extraFlag. onCreateDialog reads
     * extraFlag back to restore the mode.
     */
    private void setMFData() {
        // The cast to byte is exact, because the spinner only has positions 0 to 15.
        byte sector = (byte)uiSectorNumber.getSelectedItemPosition();
        KeyTypes.MFSector mfSect = KeyTypes.getMFSector();
        String b0 = uiMFSSectorB0CMET.getText().toString();
        String b1 = uiMFSSectorB1CMET.getText().toString();
        String b2 = uiMFSSectorB2CMET.getText().toString();
        String keyA = uiMFSSectorKeyACMET.getText().toString();
        String keyB = uiMFSSectorKeyBCMET.getText().toString();
        String access = uiMFSSectorAccessBitsCMET.getText().toString();

        mfSect.setDump(Utils.getCode(b0), Utils.getCode(b1), Utils.getCode(b2), Utils.getCode(keyA), Utils.getCode(access), Utils.getCode(keyB), sector);
        mfSect.setCRC();
        key.Dump = mfSect.getDump();
        key.Code = mfSect.getCryptoKeyByMode();
        key.extraFlag = mfSect.getKeyMode();
    }

    /**
     * Returns the sector of the current index label, or 0 when none is set yet, after updating the
     * block hints, valid box and sector title. Sector 5, for example, gives hints for blocks 20,
     * 21 and 22.
     */
    private int setMF1kControlsWithoutFields() {
        int sectorPosition = 0;
        if (currentMF1kSectorView != null) {
            sectorPosition = (Integer) currentMF1kSectorView.getTag();
        }
        uiMF1KB0TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (sectorPosition * 4 + 0) + ":");
        uiMF1KB1TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (sectorPosition * 4 + 1) + ":");
        uiMF1KB2TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (sectorPosition * 4 + 2) + ":");

        KeyTypes.Mifare1K mifare1K = KeyTypes.getMifare1K();
        uiMF1KValidCheckBox.setChecked(mifare1K.getValid(sectorPosition));
        uiMF1KSectorTV.setText(getString(R.string._sector) + " " + sectorPosition);

        return sectorPosition;
    }

    /**
     * Fills the six 1K fields from the shared Mifare1K for the current sector, after
     * setMF1kControlsWithoutFields has set the hints.
     */
    private void setMF1kControls() {
        int sectorPosition = setMF1kControlsWithoutFields();

        KeyTypes.Mifare1K mifare1K = KeyTypes.getMifare1K();
        uiMF1KB0CMET.setTextSilently(Utils.getCode(mifare1K.getBlock(sectorPosition, 0)), mifare1K.getBlockMask());
        uiMF1KB1CMET.setTextSilently(Utils.getCode(mifare1K.getBlock(sectorPosition, 1)), mifare1K.getBlockMask());
        uiMF1KB2CMET.setTextSilently(Utils.getCode(mifare1K.getBlock(sectorPosition, 2)), mifare1K.getBlockMask());
        uiMF1KKeyACMET.setTextSilently(Utils.getCode(mifare1K.getCryptoKey(sectorPosition, 0)), mifare1K.getCryptoKeyMask());
        uiMF1KKeyBCMET.setTextSilently(Utils.getCode(mifare1K.getCryptoKey(sectorPosition, 1)), mifare1K.getCryptoKeyMask());
        uiMF1KAccessBitsCMET.setTextSilently(Utils.getCode(mifare1K.getAccessBits(sectorPosition)), mifare1K.getAccessBitsMask());
    }

    /**
     * Saves the visible fields and valid flag into the current sector of the shared Mifare1K and
     * recomputes its CRC. It then copies the whole dump and the UID into the key. It does nothing
     * before the index panel exists.
     */
    private void setMF1kData() {
        if(currentMF1kSectorView != null) {
            int sectorPosition = (int)currentMF1kSectorView.getTag();
            KeyTypes.Mifare1K mifare1K = KeyTypes.getMifare1K();
            String b0 = uiMF1KB0CMET.getText().toString();
            String b1 = uiMF1KB1CMET.getText().toString();
            String b2 = uiMF1KB2CMET.getText().toString();
            String KeyA = uiMF1KKeyACMET.getText().toString();
            String KeyB = uiMF1KKeyBCMET.getText().toString();
            String AccessBits = uiMF1KAccessBitsCMET.getText().toString();

            mifare1K.setDump(sectorPosition, Utils.getCode(b0), Utils.getCode(b1), Utils.getCode(b2), Utils.getCode(KeyA), Utils.getCode(AccessBits), Utils.getCode(KeyB), uiMF1KValidCheckBox.isChecked());
            mifare1K.setCRC();
            key.Dump = mifare1K.getDump();
            key.Code = mifare1K.getUid();
        }
    }

    /**
     * Builds the memory rows for the selected type. The switch label shows the total size, read
     * from getMemoryLength for ids 105 and 13 and from dump.length for ids 14 and 17. Only id 13
     * shows the 256-byte window spinner, and any other type leaves the rows unchanged.
     */
    private void setMemoryControl() {
        if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 105) {
            uiAddressRangeLayout.setVisibility(LinearLayout.GONE);
            uiMemCodeBtnSwitch.setText(getString(R.string.addaddress_text_total) + " (" + KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].getMemoryLength() + " " + getString(R.string.addaddress_text_bytes) +")");
            setTM2004Control();
        } else if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 14) {
            uiAddressRangeLayout.setVisibility(LinearLayout.GONE);
            uiMemCodeBtnSwitch.setText(getString(R.string.addaddress_text_total) + " ("  + KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].dump.length + " " + getString(R.string.addaddress_text_bytes)+ ")");
            setUltralightControl();
        } else if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 17) {
            uiAddressRangeLayout.setVisibility(LinearLayout.GONE);
            uiMemCodeBtnSwitch.setText(getString(R.string.addaddress_text_total) + " ("  + KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].dump.length + " " + getString(R.string.addaddress_text_bytes)+ ")");
            setiCodeControl();
        } else if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 13) {
            uiAddressRangeLayout.setVisibility(LinearLayout.VISIBLE);
            uiMemCodeBtnSwitch.setText(getString(R.string.addaddress_text_total) + " ("  + KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].getMemoryLength() + " " + getString(R.string.addaddress_text_bytes)+ ")");
            setDS1996Control();
        }
    }

    private void setTM2004Control() {
        KeyTypes.TM2004 tm2004 = KeyTypes.getTM2004();
        LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Old rows are removed first, so a rebuild replaces the panel contents.
        uiMemCodePanelLayout.removeAllViews();

        // Builds one row per 16 bytes of memory; a 128-byte memory, for example, gives 8 rows
        // headed 0000 to 0070. A row's tag is its row number, which setMemoryData multiplies by 16
        // to find where edits go.
        for(int row = 0; row < tm2004.getMemoryLength() / 16; row++) {
            LinearLayout rowView = (LinearLayout)inflater.inflate(R.layout.memory_rowitem, mainPanel, false);
            TextInputLayout rowHeader = rowView.findViewById(R.id.RowTextTIL);
            ColorMaskEditText rowEditText = rowView.findViewById(R.id.RowCode);

            byte[] code = new byte[16];
            int startM = row * code.length;
            int pos = startM;
            for(int i = 0; i < code.length; i++) {
                if(pos >= tm2004.getMemoryLength()) {
                    break;
                }
                code[i] = tm2004.memoryBuffer[pos];
                pos++;
            }
            rowEditText.setTextSilently(Utils.getCode(code), Utils.getCode(new byte[16]));
            rowEditText.setTag(row);
            // Each memory layout uses its own id base, so rows of different layouts get distinct
            // ids.
            rowEditText.setId(0xAA00 + row);
            rowEditText.setOnTextExtraChangedListener((v,a) -> {
                setMemoryData((ColorMaskEditText)v);
            });
            Utils.setTextSize(base_size - 14, rowEditText);
            rowHeader.setHint(String.format("%04X", startM));
            uiMemCodePanelLayout.addView(rowView);
            iKeyHexKeyboard.registerInput(rowEditText);
        }
    }

    private void setUltralightControl() {
        KeyTypes.Ultralight ulight = KeyTypes.getUltralight();
        LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        uiMemCodePanelLayout.removeAllViews();
        int block = 0;

        // Rows are 8 bytes each and cover dump.length - 1 bytes; a 65-byte dump, for example,
        // gives (65 - 1) / 8 = 8 rows. Each row's tag is its index, which setMemoryData multiplies
        // by 8.
        for(int i = 0; i < (ulight.dump.length - 1) / 8; i++) {
            LinearLayout rowView = (LinearLayout)inflater.inflate(R.layout.memory_rowitem, mainPanel, false);
            TextInputLayout rowHeader = rowView.findViewById(R.id.RowTextTIL);
            ColorMaskEditText rowEditText = rowView.findViewById(R.id.RowCode);

            byte[] code = new byte[8];
            int pos = i * code.length;
            for(int z = 0; z < code.length; z++) {
                if(pos >= ulight.dump.length - 1) {
                    break;
                }
                code[z] = ulight.dump[pos];
                pos++;
            }
            rowEditText.setTextSilently(Utils.getCode(code,4), Utils.getCode(new byte[8], 4));
            rowEditText.setId(0xBB00 + i);
            rowEditText.setTag(i);
            // An edit to row 0 or 1 makes setMemoryData recompute the CRC into the dump, so both
            // first rows are rewritten from key.Dump to show the updated bytes. Bytes 0 to 7 go to
            // row 0 and bytes 8 to 15 to row 1.
            rowEditText.setOnTextExtraChangedListener((v,a) -> {
                setMemoryData((ColorMaskEditText)v);
                int row = (int)v.getTag();
                // the first two rows are redrawn from the key dump after the CRC update
                if((row == 0) || (row == 1)) {
                    int count = uiMemCodePanelLayout.getChildCount();
                    final byte[] tmpCode = new byte[8];
                    for(int k = 0; (k < count) && (k < 2); k++) {
                        View view = uiMemCodePanelLayout.getChildAt(k);
                        if(view instanceof LinearLayout) {
                            LinearLayout ll = (LinearLayout)view;
                            int count2 = ll.getChildCount();
                            for(int j = 0; j < count2; j++) {
                                View cView = ll.getChildAt(j);
                                if(cView instanceof ColorMaskEditText) {
                                    ColorMaskEditText text = (ColorMaskEditText)cView;
                                    int pos2 = k * tmpCode.length;
                                    for(int c = 0; c < tmpCode.length; c++) {
                                        if(pos2 >= key.Dump.length) {
                                            break;
                                        }
                                        tmpCode[c] = key.Dump[pos2];
                                        pos2++;
                                    }
                                    text.setTextSilently(Utils.getCode(tmpCode,4));
                                }
                            }
                        }
                    }
                }
            });
            Utils.setTextSize(base_size - 14, rowEditText);
            // Each row spans two pages: row 0 is headed 00-01, row 1 is headed 02-03, and so on.
            rowHeader.setHint(String.format(getString(R.string.addaddress_text_pages) + " %02d-%02d", block, block+1));
            block+=2;
            uiMemCodePanelLayout.addView(rowView);
            iKeyHexKeyboard.registerInput(rowEditText);
        }
    }

    /**
     * Same row layout as the Ultralight panel, with block headers instead of page headers, but
     * edits trigger no CRC refresh or row redraw.
     */
    private void setiCodeControl() {
        KeyTypes.iCode icode = KeyTypes.getiCode();
        LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        uiMemCodePanelLayout.removeAllViews();
        int block = 0;

        for(int i = 0; i < (icode.dump.length - 1) / 8; i++) {
            LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.memory_rowitem, mainPanel, false);
            TextInputLayout rowHeader = rowView.findViewById(R.id.RowTextTIL);
            ColorMaskEditText rowEditText = rowView.findViewById(R.id.RowCode);

            byte[] code = new byte[8];
            int pos = i * code.length;
            for (int z = 0; z < code.length; z++) {
                if (pos >= icode.dump.length - 1) {
                    break;
                }
                code[z] = icode.dump[pos];
                pos++;
            }
            rowEditText.setTextSilently(Utils.getCode(code, 4), Utils.getCode(new byte[8], 4));
            rowEditText.setTag(i);
            rowEditText.setId(0xCC00 + i);
            rowEditText.setOnTextExtraChangedListener((v,a) -> {
                setMemoryData((ColorMaskEditText)v);
            });
            Utils.setTextSize(base_size - 14, rowEditText);
            rowHeader.setHint(String.format(getString(R.string.addaddress_text_block) + " %02d-%02d", block, block + 1));
            block += 2;
            uiMemCodePanelLayout.addView(rowView);
            iKeyHexKeyboard.registerInput(rowEditText);
        }
    }

    /**
     * Shows one 256-byte window of the DS1996 memory, chosen by the address spinner, as 16 rows of
     * 16 bytes. The copy reads memoryBuffer from position * 256 to position * 256 + 255, so the
     * memory has to be at least that long for the chosen window.
     */
    private void setDS1996Control() {
        KeyTypes.DS1996 ds1996 = KeyTypes.getDS1996();
        LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        uiMemCodePanelLayout.removeAllViews();

        // Position p gives start address p * 256; position 3, for example, starts at 768 (0300
        // hex).
        int addressRange = uiAddressRangeSpinner.getSelectedItemPosition() * 256;
        byte[] buffer = new byte[256];
        for(int i = 0; i < buffer.length; i++) {
            buffer[i] = ds1996.memoryBuffer[i + addressRange];
        }

        for(int row = 0; row < buffer.length / 16; row++) {
            LinearLayout rowView = (LinearLayout)inflater.inflate(R.layout.memory_rowitem, mainPanel, false);
            TextInputLayout rowHeader = rowView.findViewById(R.id.RowTextTIL);
            ColorMaskEditText rowEditText = rowView.findViewById(R.id.RowCode);

            byte[] code = new byte[16];
            int startM = row * code.length;
            int pos = startM;
            for(int i = 0; i < code.length; i++) {
                if(pos >= buffer.length) {
                    break;
                }
                code[i] = buffer[pos];
                pos++;
            }
            rowEditText.setTextSilently(Utils.getCode(code), Utils.getCode(new byte[16]));
            // The tag counts 16-byte rows from the start of memory, not from the window. Window 2,
            // row 3 gives tag 35, so setMemoryData writes to 35 * 16 = 560 (0230 hex), the same
            // address shown in the header.
            rowEditText.setTag(uiAddressRangeSpinner.getSelectedItemPosition() * 16 + row);
            rowEditText.setId(0xDD00 + row);
            rowEditText.setOnTextExtraChangedListener((v,a) -> {
                setMemoryData((ColorMaskEditText)v);
            });
            Utils.setTextSize(base_size - 14, rowEditText);
            rowHeader.setHint(String.format("%04X", (startM + addressRange)));
            uiMemCodePanelLayout.addView(rowView);
            iKeyHexKeyboard.registerInput(rowEditText);
        }
    }

    /**
     * Copies an edited row back into the selected type's shared object at the tag times the row
     * size: 16 for ids 105 and 13, 8 for ids 14 and 17. For ids 14 and 17, the key's dump and code
     * are refreshed afterwards, even when view is null, which is how saveRecord uses it. Ids 105
     * and 13 leave the key alone.
     */
    private void setMemoryData(ColorMaskEditText view) {
        if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 105) {
            KeyTypes.TM2004 tm2004 = KeyTypes.getTM2004();
            if(view != null) {
                byte[] codePart = Utils.getCode(view.getText().toString());
                int i = 0;
                int pos = (int)view.getTag() * 16;
                // Stops at whichever ends first, the parsed row or the buffer, so a short or
                // partly typed row only overwrites its first bytes.
                while((i < codePart.length) && (pos < tm2004.memoryBuffer.length)) {
                    tm2004.memoryBuffer[pos] = codePart[i];
                    i++;
                    pos++;
                }
            }
        } else if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 13) {
            KeyTypes.DS1996 ds1996 = KeyTypes.getDS1996();
            if(view != null) {
                byte[] codePart = Utils.getCode(view.getText().toString());
                int i = 0;
                int pos = (int)view.getTag() * 16;
                while((i < codePart.length) && (pos < ds1996.memoryBuffer.length)) {
                    ds1996.memoryBuffer[pos] = codePart[i];
                    i++;
                    pos++;
                }
            }
        } else if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 14) {
            KeyTypes.Ultralight ulight = KeyTypes.getUltralight();
            if(view != null) {
                int i = 0;
                byte[] codePart = Utils.getCode(view.getText().toString());
                int block = (int)view.getTag();
                int pos = block * 8;
                while((i < codePart.length) && (pos < ulight.dump.length)) {
                    ulight.dump[pos] = codePart[i];
                    i++;
                    pos++;
                }
                // Only edits to rows 0 and 1 recompute the CRC with setCRC.
                if((block == 0) || (block == 1)) {
                    ulight.setCRC();
                }
            }
            key.Dump = ulight.getDump();
            key.Code = ulight.getCode();
        } else if(KeyTypes.AllTypes[uiKeyTypeSpinner.getSelectedItemPosition()].id == 17) {
            KeyTypes.iCode icode = KeyTypes.getiCode();
            if(view != null) {
                int i = 0;
                byte[] codePart = Utils.getCode(view.getText().toString());
                int block = (int)view.getTag();
                int pos = block * 8;
                while((i < codePart.length) && (pos < icode.dump.length)) {
                    icode.dump[pos] = codePart[i];
                    i++;
                    pos++;
                }
            }
            key.Dump = icode.getDump();
            key.Code = icode.getCode();
        }
    }

    /**
     * Rounds to the nearest pixel; 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    private int dpToPx(int value) {
        float scale = getResources().getDisplayMetrics().density;
        return (int)((value * scale) + 0.5f);
    }

    /**
     * Returns every index label to the unselected shape with 8 dp padding and colors it by the
     * sector's valid flag in the shared Mifare1K. The caller then highlights the chosen label.
     */
    private void resetIndexPanel() {
        LinearLayout mf1kLayout = uiMF1kIndexPanel.findViewById(R.id.Mifare1kSideLayout);
        KeyTypes.Mifare1K mifare1K = KeyTypes.getMifare1K();
        for(int i = 0; i < mf1kLayout.getChildCount(); i++) {
            TextView tv = (TextView)mf1kLayout.getChildAt(i);
            tv.setBackgroundResource(R.drawable.index_mifare_shape);
            tv.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
            tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            if(mifare1K.getValid(i)) {
                tv.setTextColor(Color.BLACK);
            } else {
                tv.setTextColor(getResources().getColor(R.color.colorLightGray));
            }
        }
    }


    /**
     * Spinner adapter that inflates spinner_layout for both the closed view and the drop-down view
     * and applies its own font size. As an inner class, it reads its default size from base_size
     * when the adapter is built.
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {
        private ArrayList<String> data;
        private float fontSize = base_size - 8;

        public SpinnerAdapter(Context c, int textViewResourceId, ArrayList<String> data) {
            super(c, textViewResourceId, data);
            this.data = data;
        }

        public SpinnerAdapter(Context c, int textViewResourceId, String[] data) {
            super(c, textViewResourceId, data);
            // The array form copies the labels into a list, which getView and getDropDownView use
            // for position lookups.
            this.data = new ArrayList<>();
            for(int i = 0; i < data.length; i++) {
                this.data.add(data[i]);
            }
        }

        public void setTextSize(float size) {
            this.fontSize = size;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) convertView;

            // convertView is reused when one is handed back and inflated otherwise. Size and text
            // are set on every call, because a recycled row may still hold another position's
            // text.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = (TextView) inflater.inflate(R.layout.spinner_layout, parent, false);
            }
            row.setTextSize(fontSize);
            row.setText(data.get(position));

            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) convertView;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = (TextView) inflater.inflate(R.layout.spinner_layout, parent, false);
            }
            row.setTextSize(fontSize);
            row.setText(data.get(position));

            return row;
        }
    }

}
