/*
 * Builds a full-screen dialog that shows the card dump currently held in KeyTypes, in a layout
 * picked by the _TYPE_DIALOG argument. A MIFARE sector gets three block fields, two key fields and
 * an access-bits field; the other types get a memory panel, which is filled only for Ultralight,
 * with one hex row per eight dump bytes. newInstance stores the type, and onCreateDialog then
 * inflates and binds the views, registers the hex fields with an IKeyHexKeyboard and fills them.
 * onStart and onResume size the window, hook the back key and apply font sizes derived from
 * base_size. When the dialog's view is destroyed, the keys held in KeyTypes are cleared.
 */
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

public class ViewDumpFragment extends DialogFragment
{

    /**
     * Holds a single entry, the number of the current MIFARE sector, set up in onCreateDialog.
     */
    @BindView(R.id.SectorNumber)Spinner uiSKTSectorNumSpinner;

    /**
     * Hex fields for blocks 0 to 2 of the sector; setMFControls fills all three with the sector's
     * block mask.
     */
    @BindView(R.id.BlockCode0)ColorMaskEditText uiSKTCode0ET;
    @BindView(R.id.BlockCode1)ColorMaskEditText uiSKTCode1ET;
    @BindView(R.id.BlockCode2)ColorMaskEditText uiSKTCode2ET;
    /**
     * Crypto keys 0 and 1 of the sector, sharing the crypto key mask.
     */
    @BindView(R.id.KeyCodeA)ColorMaskEditText uiSKTCodeAET;
    @BindView(R.id.KeyCodeB)ColorMaskEditText uiSKTCodeBET;
    @BindView(R.id.AccessCondition)ColorMaskEditText uiSKTAccessET;
    /**
     * Hidden in the MIFARE layout.
     */
    @BindView(R.id.KeyMode) Switch uiSKTKeyModeSwitch;

    /**
     * Shown only for _MIFARE_SECTOR; uiMemoryKeyLL is shown for every other type.
     */
    @BindView(R.id.EditSMKeyLayout)LinearLayout uiEditSMKeyLL;

    @BindView(R.id.MemoryKeyLayout)LinearLayout uiMemoryKeyLL;
    /**
     * Receives one memory_rowitem per eight dump bytes; each row's change listener walks its
     * children again.
     */
    @BindView(R.id.MemoryKeyCodePanel)LinearLayout uiMemCodePanelLL;

    /**
     * Relabelled to close in onCreateDialog, where it is also set to dismiss the dialog.
     */
    @BindView(R.id.vdf_positive)Button uiYesBtn;

    /**
     * Picks the layout in onCreateDialog; _ICODE gets the memory layout, but no rows are filled
     * for it.
     */
    public enum _TYPE_DIALOG {

        _MIFARE_SECTOR,
        _ULTRALIGHT,
        _ICODE

    }

    /**
     * Each dialog's own type, kept in its arguments so a recreated dialog shows the same view.
     */
    private _TYPE_DIALOG typeDialog = _TYPE_DIALOG._MIFARE_SECTOR;

    /**
     * Created by initHKB in onCreateDialog; the back-key handler and setUltralightControl both
     * check it for null before use.
     */
    protected IKeyHexKeyboard iKeyHexKeyboard = null;

    /**
     * Root view inflated from viewdump_fragment; bindings, findViewById lookups and Ultralight
     * rows all live inside it.
     */
    private RelativeLayout mainPanel = null;

    private DeviceFragment parent = null;

    /**
     * init HexKeyboard
     */
    void initHKB (Activity activity, View container) {
        // Both the keyboard view and its container are looked up in container, so this can only
        // run after mainPanel is inflated.
        iKeyHexKeyboard = new IKeyHexKeyboard.Builder().withHost(activity)
                .withKeyboardView(container.findViewById(R.id.vdf_ikey_main_hex_kb))
                .withContainerView(container.findViewById(R.id.vdf_ikey_main_hex_kb_container))
                .build();
    }

    /**
     * Sets the dialog type in the fragment's arguments before it is shown, which onCreateDialog
     * then reads.
     */
    public static ViewDumpFragment newInstance( _TYPE_DIALOG type ) {

        ViewDumpFragment f = new ViewDumpFragment();
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        f.setArguments(args);
        return f;

    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {

        // Read first, because every later branch depends on the type.
        typeDialog = (_TYPE_DIALOG) getArguments().getSerializable("type");
        mainPanel = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.viewdump_fragment, null);

        // Must be set before any size is derived from it; for example, a value of 28 would give
        // the filler mask below a length of 70.
        base_size = Options._DIALOG_SIZE;
        ButterKnife.bind( this, mainPanel);

        initHKB(getActivity(), mainPanel);

        // All six sector fields are registered for hex input, and the keyboard is disabled right
        // after.
        iKeyHexKeyboard.registerInputs(
                uiSKTAccessET,
                uiSKTCode0ET,
                uiSKTCode1ET,
                uiSKTCode2ET,
                uiSKTCodeAET,
                uiSKTCodeBET);
        iKeyHexKeyboard.disable();

        if (typeDialog == _TYPE_DIALOG._MIFARE_SECTOR) {

            uiEditSMKeyLL.setVisibility(View.VISIBLE);
            uiSKTKeyModeSwitch.setVisibility(View.GONE);
            mainPanel.findViewById(R.id.SectorLayoutAdditional).setVisibility(View.VISIBLE);

        } else {

            uiMemoryKeyLL.setVisibility(View.VISIBLE);
            // The filler length is 2.5 times base_size, truncated to int.
            TextView tv = mainPanel.findViewById(R.id.MemorySpaceFiller);
            tv.setText( Utils.getMask(((int)(2.5*base_size))) );

        }

        // The only spinner item, taken from the MIFARE sector whatever the dialog type.
        String[] data = { Integer.toString(KeyTypes.getMFSector().getSector()) };

        SpinnerAdapter adapter = new SpinnerAdapter( this.getActivity(), R.layout.spinner_layout, data);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_layout);
        // Apply the adapter to the spinner
        uiSKTSectorNumSpinner.setAdapter(adapter);

        // Fills the fields after the adapter is set; _ICODE has no fill step.
        if (typeDialog == _TYPE_DIALOG._MIFARE_SECTOR)
            setMFControls();
        else if (typeDialog == _TYPE_DIALOG._ULTRALIGHT)
            setUltralightControl();

        // Use the Builder class for convenient dialog construction
        AlertDialog dlg = new AlertDialog.Builder( getActivity(), R.style.full_screen_dialog )
                .setTitle( R.string.view_dump )
                .setView( mainPanel )
                .create();

        uiYesBtn.setText(R.string.close);
        // The close button only dismisses; nothing shown in the fields is saved here.
        uiYesBtn.setOnClickListener( (v) ->
        {

            dismiss();

        });

        // Applied again in onStart, once the window is showing.
        dlg.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT );

        return dlg;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Font sizes are applied again on every resume, when mainPanel and the bound views already
        // exist.
        setFontSize();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog can be null, so the window and key setup are skipped in that case.
        final AlertDialog dlg = (AlertDialog) getDialog();

        if (dlg != null) {

            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            dlg.setOnKeyListener((dialog, keyCode, event) -> {
                // Only the release of an uncanceled press counts, so each press acts once; the hex
                // keyboard gets the back key first, and the dialog is cancelled only if the
                // keyboard does not take it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {

                    if (iKeyHexKeyboard != null && iKeyHexKeyboard.onBackPressed())
                        return true;

                    dialog.cancel();
                    return true;
                }
                // Other keys keep their default handling.
                return false;
            });

        }

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clears the dump the dialog was showing once its view is gone.
        KeyTypes.clearKeys();
    }


    /**
     * Default text base; onCreateDialog replaces it with Options._DIALOG_SIZE, and every other
     * size is an offset from it.
     */
    private float base_size = 28f;

    /**
     * With base_size 28, the sector label gets 18 and the six hex fields get 14.
     */
    private void setFontSize() {

        ((TextView) mainPanel.findViewById(R.id.SectorNumberText)).setTextSize( base_size - 10f );

        Utils.setTextSize( base_size - 14f, uiSKTCode0ET, uiSKTCode1ET, uiSKTCode2ET, uiSKTCodeAET,
                uiSKTCodeBET, uiSKTAccessET);

    }

    /**
     * Draws both the closed spinner and its drop-down as spinner_layout TextViews sized base_size
     * - 8, which is 20 when base_size is 28.
     */
    public class SpinnerAdapter extends ArrayAdapter< String > {

        /**
         * Own copy of the items, which both view methods index by position.
         */
        private ArrayList<String> data = new ArrayList< String >();

        SpinnerAdapter( Context context, int resource, String[] objects) {

            super(context, resource, objects);
            // we need adapter from array to ArrayList
            Collections.addAll( data, objects );

        }

        @Override
        public View getDropDownView( int position, View convertView, ViewGroup parent ) {

            TextView view = (TextView) convertView;

            // Reuses convertView when given; otherwise it inflates a new view without attaching it
            // to the parent.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (TextView) inflater.inflate(R.layout.spinner_layout, parent, false);

            }

            view.setTextSize( base_size - 8f );

            view.setText( data.get( position ) );

            return view;

        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            TextView v = (TextView) view;

            // Same reuse rule as getDropDownView, so both lists look alike.
            if (view == null) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = (TextView) inflater.inflate(R.layout.spinner_layout, parent, false);

            }

            v.setTextSize( base_size - 8f );

            v.setText( data.get( position ) );

            return v;

        }

    }

    /**
     * Does nothing if no sector is held; the blocks share one mask, both keys share another, and
     * the access bits have a third.
     */
    private void setMFControls()
    {

        KeyTypes.MFSector sector = KeyTypes.getMFSector();
        if(sector == null)
            return;

        uiSKTCode0ET.setTextSilently( Utils.getCode( sector.getBlock(0)), sector.getBlockMask());
        uiSKTCode1ET.setTextSilently( Utils.getCode( sector.getBlock(1)), sector.getBlockMask());
        uiSKTCode2ET.setTextSilently( Utils.getCode( sector.getBlock(2)), sector.getBlockMask());

        uiSKTCodeAET.setTextSilently( Utils.getCode( sector.getCryptoKey(0)), sector.getCryptoKeyMask());
        uiSKTCodeBET.setTextSilently( Utils.getCode( sector.getCryptoKey(1)), sector.getCryptoKeyMask());

        uiSKTAccessET.setTextSilently( Utils.getCode( sector.getAccessBits()), sector.getAccessBitsMask());

    }

    private void setUltralightControl()
    {

        KeyTypes.Ultralight ul = KeyTypes.getUltralight();
        // Without an Ultralight dump, the memory panel is left as inflated.
        if (ul == null)
            return;

        LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Removes rows from any earlier fill so they are not added twice.
        uiMemCodePanelLL.removeAllViews();
        int page = 0;

        // Row count is (dump.length-1)/8 with integer division; for example, a 65-byte dump gives
        // 8 rows, and the last byte is never copied.
        for( int i = 0; i < ( ul.dump.length-1 ) / 8; i++) {

            LinearLayout v = (LinearLayout) inflater.inflate( R.layout.memory_rowitem, mainPanel, false);

            TextInputLayout titl = v.findViewById( R.id.RowTextTIL );

            ColorMaskEditText cmet = v.findViewById( R.id.RowCode );

            byte[] item = new byte[8];
            // Row i starts at byte i*8; the copy stops at 8 bytes or at dump.length-1, leaving any
            // remaining bytes of item as zero.
            int off = i * 8;
            // code iterator
            for( int m = 0; m < item.length && off < ul.dump.length-1; m++, off++)
                item[m] = ul.dump[off];
            // The mask is the code of eight zero bytes, made with the same 4 argument as the text.
            cmet.setTextSilently( Utils.getCode( item, 4 ), Utils.getCode( new byte[8], 4 ));
            cmet.setTag( i );
            // The tag keeps the row index, and the id gives each row field its own value, 0xAA00
            // plus the index.
            cmet.setId(0xAA00 + i);
            // On any change, every row field is rewritten from the dump now in KeyTypes, with row
            // r taken from byte r*8; the new text itself is not read here.
            cmet.setOnTextExtraChangedListener( (v1, text) -> {

                KeyTypes.Ultralight ul2 = KeyTypes.getUltralight();

                int count = uiMemCodePanelLL.getChildCount();

                byte[] item2 = new byte[8];

                for( int r = 0; r < count; r++ ) {

                    View rowView = uiMemCodePanelLL.getChildAt(r);

                    if( rowView instanceof LinearLayout ) {

                        LinearLayout rl = (LinearLayout) rowView;

                        int cCount = rl.getChildCount();

                        for( int c = 0; c < cCount; c++ ) {

                            View child = rl.getChildAt( c );

                            if( child instanceof ColorMaskEditText ) {

                                ColorMaskEditText cc = ( (ColorMaskEditText) child );

                                int off2 = r*8;

                                for( int m = 0; m < item2.length && off2 < ul2.dump.length; m++, off2++)
                                    item2[m] = ul2.dump[off2];

                                cc.setTextSilently( Utils.getCode( item2, 4 ));

                            }

                        }

                    }

                }


            });

            // Same size as the sector fields in setFontSize, which does not reach these rows.
            cmet.setTextSize( base_size - 14f );
            if ( iKeyHexKeyboard != null ) {
                // Rows join the same hex keyboard as the sector fields whenever it has been
                // created.
                iKeyHexKeyboard.registerInput(cmet);
            }

            // Each eight-byte row counts as two pages, so the hints read 00-01, 02-03 and so on.
            titl.setHint( String.format( getString(R.string.addaddress_text_pages) + " %02d-%02d",
                    page, page + 1 ));

            uiMemCodePanelLL.addView( v );

            page += 2;

        }

    }


}
