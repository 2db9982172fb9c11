package obdabex.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;

import ikey.device.KeyTypes;

import java.util.ArrayList;
import java.util.Collections;

import net.akaish.ikey.hkb.IKeyHexKeyboard;

import utils.Utils;

/** DialogFragment allows to set sector/cell dump bytes via specialized HKB layout */
public class SendDumpFragment extends DialogFragment {
    @BindView(R.id.SectorNumber)
    Spinner                 uiSKTSectorNumSpinner;
    @BindView(R.id.BlockText0TIL)
    TextInputLayout         uiSKTBlock0TIL;
    @BindView(R.id.BlockText1TIL)
    TextInputLayout         uiSKTBlock1TIL;
    @BindView(R.id.BlockText2TIL)
    TextInputLayout         uiSKTBlock2TIL;
    @BindView(R.id.BlockCode0)
    ColorMaskEditText       uiSKTCode0ET;
    @BindView(R.id.BlockCode1)
    ColorMaskEditText       uiSKTCode1ET;
    @BindView(R.id.BlockCode2)
    ColorMaskEditText       uiSKTCode2ET;
    @BindView(R.id.KeyCodeA)
    ColorMaskEditText       uiSKTCodeAET;
    @BindView(R.id.KeyCodeB)
    ColorMaskEditText       uiSKTCodeBET;
    @BindView(R.id.AccessCondition)
    ColorMaskEditText       uiSKTAccessET;
    @BindView(R.id.KeyMode)
    Switch                  uiSKTKeyModeSwitch;

    @BindView(R.id.EditSMKeyLayout)
    LinearLayout            uiEditSMKeyLL;
    @BindView(R.id.MemoryKeyLayout)
    LinearLayout            uiMemoryKeyLL;
    @BindView(R.id.KeyCode)
    ColorMaskEditText       uiCodeET;
    @BindView(R.id.MemoryKeyCodePanel)
    LinearLayout            uiMemCodePanelLL;
    @BindView(R.id.MemorySpaceFiller)
    TextView                uiMemSpaceFiller;

    @BindView(R.id.sdf_negative)
    Button                  uiNoBtn;
    @BindView(R.id.sdf_positive)
    Button                  uiYesBtn;

    protected               IKeyHexKeyboard iKeyHexKeyboard        = null;

    private RelativeLayout  mainPanel                       = null;
    private DeviceFragment  parent                          = null;
    /** Base text size, replaced by Options._DIALOG_SIZE when the dialog is created */
    private float           base_size                       = 28;

    public enum _TYPE_DIALOG {
        _MIFARE_SECTOR,
        _ULTRALIGHT,
        _ICODE
    }

    /** To know which Dialog attached */
    private static _TYPE_DIALOG typeDialog = _TYPE_DIALOG._MIFARE_SECTOR;

    // Sector numbers shown in the sector spinner
    private String[] sectors = new String[] {"0", "1", "2", "3", "4", "5", "6", "7",
            "8", "9", "10", "11", "12", "13", "14", "15"};

    /** This code uses HKB to provide key codes filling and navigating */
    void initHKB(Activity activity, View parentView) {
        // Needs both the keyboard view and its container in parentView. onCreateDialog calls this
        // before registerInputs, which would fail on a null iKeyHexKeyboard.
        iKeyHexKeyboard = new IKeyHexKeyboard.Builder().
                withHost(activity).
                withKeyboardView(parentView.findViewById(R.id.sdf_ikey_main_hex_kb)).
                withContainerView(parentView.findViewById(R.id.sdf_ikey_main_hex_kb_container)).
                build();
    }

    /** Creates the dialog and sets which dump type it edits */
    public static SendDumpFragment newInstance(_TYPE_DIALOG type) {
        SendDumpFragment sendDumpFragment = new SendDumpFragment();

        // The type is kept in a static field, not in the fragment, so every instance shares it.
        // The most recent newInstance call decides the layout and the Send target of any dialog
        // created or started afterwards.
        typeDialog = type;

        return sendDumpFragment;
    }

    /** We need to redirect calls to outer parent - DeviceFragment instance */
    public SendDumpFragment setParent(DeviceFragment aParent) {
        this.parent = aParent;

        return this;
    }

    /** Fast way to bind color codes updates to field instances */
    private void setOnTextChangedListener(ColorMaskEditText.OnTextChangedListener listener,
                                          ColorMaskEditText ... items) {
        for (ColorMaskEditText item : items) {
            item.setOnTextChangedListener(listener);
        }
    }


    /** Set control texts from Mifare sector key */
    private void setMFControls() {
        KeyTypes.MFSector key = KeyTypes.getMFSector();

        // With no Mifare sector key, the fields keep their current text.
        if (key == null)
            return;

        uiSKTCode0ET.setTextSilently(Utils.getCode(key.getBlock(0)), key.getBlockMask());
        uiSKTCode1ET.setTextSilently(Utils.getCode(key.getBlock(1)), key.getBlockMask());
        uiSKTCode2ET.setTextSilently(Utils.getCode(key.getBlock(2)), key.getBlockMask());

        // Index 0 is key A and index 1 is key B, matching the two key fields.
        uiSKTCodeAET.setTextSilently(Utils.getCode(key.getCryptoKey(0)), key.getCryptoKeyMask());
        uiSKTCodeBET.setTextSilently(Utils.getCode(key.getCryptoKey(1)), key.getCryptoKeyMask());

        uiSKTAccessET.setTextSilently(Utils.getCode(key.getAccessBits()), key.getAccessBitsMask());
    }

    /** Set Mifare sector key data from control texts */
    private void setMFData() {
        // Spinner position 0..15 is used directly as the sector number, so it fits in a byte.
        byte sector = (byte)uiSKTSectorNumSpinner.getSelectedItemPosition();

        String block0 = Utils.strv(uiSKTCode0ET);
        String block1 = Utils.strv(uiSKTCode1ET);
        String block2 = Utils.strv(uiSKTCode2ET);

        String keyA = Utils.strv(uiSKTCodeAET);
        String keyB = Utils.strv(uiSKTCodeBET);

        String access = Utils.strv(uiSKTAccessET);

        // setDump takes the access bits between key A and key B, unlike the order of the fields on
        // screen.
        KeyTypes.getMFSector().setDump(
                Utils.getCode(block0),
                Utils.getCode(block1),
                Utils.getCode(block2),
                Utils.getCode(keyA),
                Utils.getCode(access),
                Utils.getCode(keyB),
                sector);

        // Runs after setDump so the CRC covers the values just stored.
        KeyTypes.getMFSector().setCRC();
    }

    /**
     * Creates dynamic UI elements for Mifare Ultralight memory cells,
     * one row per 8 bytes of the dump
     */
    private void setUltralightControl() {
        KeyTypes.Ultralight key = KeyTypes.getUltralight();

        if (key == null)
            return;

        LayoutInflater inflater = (LayoutInflater)getActivity().getBaseContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        uiMemCodePanelLL.removeAllViews();

        int pageStart = 0;

        // Builds one row per full 8 bytes, excluding the final byte. For example, a 65-byte dump
        // gives 64 / 8 = 8 rows covering bytes 0..63, and a 64-byte dump gives 63 / 8 = 7 rows
        // covering bytes 0..55.
        for (int i = 0; i < (key.dump.length - 1) / 8; i++) {
            LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.memory_rowitem, mainPanel, false);

            TextInputLayout layoutTV = layout.findViewById(R.id.RowTextTIL);
            ColorMaskEditText keyET = layout.findViewById(R.id.RowCode);

            byte [] codes = new byte[8];
            int start = i * 8;

            for (int j = 0; j < codes.length && start < key.dump.length - 1; j++, start++)
                codes[j] = key.dump[start];

            // Shows the 8 bytes as two groups of 4, with an all-zero mask of the same shape.
            keyET.setTextSilently(Utils.getCode(codes, 4), Utils.getCode(new byte[8], 4));
            // The tag is the row index. setUltralightData reads it back to find the dump offset
            // index * 8.
            keyET.setTag(i);
            // Row ids start at 0xaa00, so they stay apart from iCode rows, which start at 0xbb00.
            keyET.setId(0xaa00 + i);

            // Changing one of the first two rows refreshes both of them from the dump
            keyET.setOnTextExtraChangedListener((v, m) -> {
                ColorMaskEditText cv = (ColorMaskEditText)v;

                // Stores the edited row first. For rows 0 and 1 this also recomputes the CRC,
                // which the refresh below then shows.
                setUltralightData(cv);

                int codeIndex = (int)cv.getTag();

                if (codeIndex != 0 && codeIndex != 1) {
                    return;
                }

                KeyTypes.Ultralight ul = KeyTypes.getUltralight();
                int count = uiMemCodePanelLL.getChildCount();
                byte[] buf = new byte[8];

                // Only the first two rows are refreshed, since only they trigger setCRC.
                for (int k = 0; k < count && k < 2; k++) {
                    View view = uiMemCodePanelLL.getChildAt(k);

                    if (!(view instanceof LinearLayout))
                        continue;

                    LinearLayout ll = (LinearLayout)view;
                    int childs = ll.getChildCount();

                    for (int l = 0; l < childs; l++) {
                        View textControl = ll.getChildAt(l);

                        if (!(textControl instanceof ColorMaskEditText))
                            continue;

                        ColorMaskEditText colorMaskEditText = (ColorMaskEditText)textControl;
                        // Row k shows dump bytes k * 8 to k * 8 + 7.
                        int offset = k * 8;

                        for (int n = 0; n < buf.length && offset < ul.dump.length; n++, offset++)
                            buf[n] = ul.dump[offset];

                        colorMaskEditText.setTextSilently(Utils.getCode(buf, 4));
                    }
                }

            });

            if (iKeyHexKeyboard != null)
                iKeyHexKeyboard.registerInput(keyET);

            // Each row holds two 4-byte groups labelled as pages. Row 3, for example, is "pages
            // 06-07" and covers bytes 24..31.
            layoutTV.setHint(String.format(getString(R.string.addaddress_text_pages) + " %02d-%02d",
                    pageStart, pageStart + 1));
            uiMemCodePanelLL.addView(layout);

            pageStart += 2;
        }
    }

    /** Stores row codes into the dump; the first two rows also update the CRC */
    private void setUltralightData(ColorMaskEditText keyET) {
        KeyTypes.Ultralight key = KeyTypes.getUltralight();

        if (key == null)
            return;

        if (keyET == null)
            return;

        String line = Utils.strv(keyET);
        byte [] codes = Utils.getCode(line);
        int index = (int)keyET.getTag();

        int start = index * 8;

        for (int i = 0; i < codes.length && start < key.dump.length; i++, start++)
            key.dump[start] = codes[i];

        // Only rows 0 and 1 change the CRC. Edits in other rows leave it as it is.
        if (index == 0 || index == 1)
            key.setCRC();
    }

    /** Creates similar as Ultralight layout for iCode memory blocks */
    private void setiCodeControl() {
        KeyTypes.iCode key = KeyTypes.getiCode();

        if (key == null)
            return;

        LayoutInflater inflater = (LayoutInflater)getActivity().getBaseContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        uiMemCodePanelLL.removeAllViews();

        int pageStart = 0;

        for (int i = 0; i < (key.dump.length - 1) / 8; i++) {
            LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.memory_rowitem, mainPanel, false);

            TextInputLayout layoutTV = layout.findViewById(R.id.RowTextTIL);
            ColorMaskEditText keyET = layout.findViewById(R.id.RowCode);

            byte [] codes = new byte[8];
            int start = i * 8;

            for (int j = 0; j < codes.length && start < key.dump.length - 1; j++, start++)
                codes[j] = key.dump[start];

            keyET.setTextSilently(Utils.getCode(codes, 4), Utils.getCode(new byte[8], 4));
            keyET.setId(0xbb00 + i);
            keyET.setTag(i);

            keyET.setOnTextExtraChangedListener((v, m) -> {
                setiCodeData((ColorMaskEditText) v);
            });

            // Row text is 14 smaller than base_size, so base_size must be set before these rows
            // are built.
            keyET.setTextSize(base_size - 14);

            layoutTV.setHint(String.format(getString(R.string.addaddress_text_block) + " %02d-%02d",
                    pageStart, pageStart + 1));

            if (iKeyHexKeyboard != null)
                iKeyHexKeyboard.registerInput(keyET);

            uiMemCodePanelLL.addView(layout);

            pageStart += 2;
        }
    }

    /**
     * Same offset rule as setUltralightData, but no CRC is updated for iCode.
     */
    private void setiCodeData(ColorMaskEditText keyET) {
        KeyTypes.iCode key = KeyTypes.getiCode();

        if (key == null)
            return;

        if (keyET == null)
            return;

        String line = Utils.strv(keyET);
        byte [] codes = Utils.getCode(line);
        int index = (int)keyET.getTag();

        int start = index * 8;

        for (int i = 0; i < codes.length && start < key.dump.length; i++, start++)
            key.dump[start] = codes[i];
    }

    /**
     * @param savedInstanceState Not used
     * @return Dialog instance of AlertDialog with custom layout. Event handler set with onStart event
     * */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater dialogInflater = getActivity().getLayoutInflater();

        mainPanel = (RelativeLayout)dialogInflater.inflate(R.layout.senddump_fragment, null);

        ButterKnife.bind(this, mainPanel);

        // Form HKB before AlertDialog creation
        initHKB(getActivity(), mainPanel);

        // initHKB must run first, or iKeyHexKeyboard is still null here.
        iKeyHexKeyboard.registerInputs(uiCodeET, uiSKTAccessET, uiSKTCode0ET, uiSKTCode1ET, uiSKTCode2ET, uiSKTCodeAET, uiSKTCodeBET);

        // Set before any size is derived from it. With 28, for example, fields get text size 14
        // and the filler gets getMask(70).
        base_size = Options._DIALOG_SIZE;

        if (typeDialog == _TYPE_DIALOG._MIFARE_SECTOR) {
            uiMemoryKeyLL.setVisibility(View.GONE);
            uiCodeET.setVisibility(View.GONE);

            uiEditSMKeyLL.setVisibility(View.VISIBLE);
            uiSKTKeyModeSwitch.setVisibility(View.GONE);

            mainPanel.findViewById(R.id.SectorLayoutAdditional).setVisibility(View.VISIBLE);
        } else if (typeDialog == _TYPE_DIALOG._ULTRALIGHT) {
            uiEditSMKeyLL.setVisibility(View.GONE);
            uiCodeET.setVisibility(View.GONE);

            uiMemoryKeyLL.setVisibility(View.VISIBLE);
            uiMemSpaceFiller.setText(Utils.getMask((int)(base_size * 2.5)));
        } else if (typeDialog == _TYPE_DIALOG._ICODE) {
            uiEditSMKeyLL.setVisibility(View.GONE);
            uiCodeET.setVisibility(View.VISIBLE);

            uiMemoryKeyLL.setVisibility(View.VISIBLE);
            uiMemSpaceFiller.setText(Utils.getMask((int)(base_size * 2.5)));

            // Clears the iCode key before the code field is filled from it, so the dialog starts
            // from the cleared state.
            KeyTypes.getiCode().clear();

            uiCodeET.setTextSilently(Utils.getCode(KeyTypes.getiCode().getCode()), KeyTypes.getiCode().getMask());

            uiCodeET.setOnTextChangedListener(s -> {
                // A new code can change the dump, so all rows are rebuilt. setiCodeControl first
                // removes the old rows.
                KeyTypes.getiCode().setCode(Utils.getCode(s));

                setiCodeControl();
            });
        }

        // Every dialog type gets the adapter, but only the Mifare type listens to selections.
        SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_layout, sectors);
        adapter.setDropDownViewResource(R.layout.spinner_layout);

        uiSKTSectorNumSpinner.setAdapter(adapter);

        // Event handler of spinner item choose
        if (typeDialog == _TYPE_DIALOG._MIFARE_SECTOR) {
            uiSKTSectorNumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Sector s labels its first three blocks 4s, 4s+1 and 4s+2. Sector 3, for
                    // example, shows blocks 12, 13 and 14.
                    uiSKTBlock0TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (position * 4 + 0) + ":");
                    uiSKTBlock1TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (position * 4 + 1) + ":");
                    uiSKTBlock2TIL.setHint(getString(R.string.addaddress_smkey_block) + " " + (position * 4 + 2) + ":");

                    // The current fields are stored under the newly selected sector before they
                    // are reloaded from the key. The spinner also reports its initial selection
                    // once laid out, which first fills the Mifare fields.
                    setMFData();
                    setMFControls();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });

            // Any edit in a Mifare field rewrites the whole sector dump and its CRC.
            setOnTextChangedListener(s -> setMFData(), uiSKTCode0ET, uiSKTCode1ET,
                    uiSKTCode2ET, uiSKTCodeAET, uiSKTCodeBET, uiSKTAccessET);

            Utils.setTextSize(base_size - 14, uiSKTCode0ET, uiSKTCode1ET, uiSKTCode2ET,
                    uiSKTCodeAET, uiSKTCodeBET, uiSKTAccessET);
        } else if (typeDialog == _TYPE_DIALOG._ULTRALIGHT) {
            setUltralightControl();
        } else if (typeDialog == _TYPE_DIALOG._ICODE) {
            setiCodeControl();
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.full_screen_dialog)
                .setTitle(R.string.smkey_write_dump)
                .setView(mainPanel)
                .create();

        uiYesBtn.setText(R.string.send);
        uiNoBtn.setText(R.string.close);

        // Only the close button dismisses. Send leaves the dialog open.
        uiNoBtn.setOnClickListener(v -> dismiss());

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    // Simple method to set modality of the Dialog
    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the key and click handlers are set again each time.
        AlertDialog dlg = (AlertDialog)getDialog();

        if (dlg != null) {
            // Turns off the default cancel on back and outside touch. Back is handled by the key
            // listener below.
            dlg.setCancelable(false);
            // Applies the full-screen size again now that the dialog is showing.
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dlg.setOnKeyListener((dialog, keyCode, event) -> {
                // Only a completed back press counts: key up, and not cancelled.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    if (iKeyHexKeyboard != null) {
                        boolean isHandledBackEvent = iKeyHexKeyboard.onBackPressed();

                        if (isHandledBackEvent) {
                            // Back was used by the hex keyboard, so the dialog stays open. Because
                            // it is not cancelable, returning false does not close it.
                            return false;
                        }
                    }

                    dialog.cancel();

                    return true;
                }

                return false;
            });

            uiYesBtn.setOnClickListener(v -> {
                // Does nothing until setParent has been called.
                if (parent != null) {
                    if (typeDialog == _TYPE_DIALOG._MIFARE_SECTOR) {
                        parent.WriteDump(102, KeyTypes.getMFSector().getDump());
                    } else if (typeDialog == _TYPE_DIALOG._ULTRALIGHT) {
                        parent.WriteDump(14, KeyTypes.getUltralight().getDump());
                    } else if (typeDialog == _TYPE_DIALOG._ICODE) {
                        parent.WriteDump(17, KeyTypes.getiCode().getDump());
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the key data edited here together with the view, so it does not outlive the
        // dialog.
        KeyTypes.clearKeys();
    }

    /** SpinnerAdapter to sync view layout with app style */
    public class SpinnerAdapter extends ArrayAdapter<String> {
        /**
         * Copy of the items shown by getView and getDropDownView.
         */
        private ArrayList<String> data = new ArrayList<>();

        SpinnerAdapter(Context context, int textViewResId, String[] objects) {
            super(context, textViewResId, objects);

            Collections.addAll(data, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            // Reuses the recycled view when given. spinner_layout must have a TextView as its root
            // for these casts.
            TextView textView = (TextView)cnvtView;

            if (cnvtView == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getBaseContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflate the custom layout
                textView = (TextView)inflater.inflate(R.layout.spinner_layout, prnt, false);
            }

            textView.setText(data.get(position));

            return textView;
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            TextView textView = (TextView)cnvtView;

            if (cnvtView == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getBaseContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflate the custom layout
                textView = (TextView)inflater.inflate(R.layout.spinner_layout, prnt, false);
            }

            textView.setText(data.get(pos));

            return textView;
        }
    }


}
