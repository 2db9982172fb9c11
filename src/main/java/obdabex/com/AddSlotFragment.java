/*
 * Shows a dialog that adds a new database slot or edits an existing one, using Label and Comment
 * fields. onCreateDialog picks add or edit mode from whether a slot is already present. onStart
 * wires the save button, which inserts or updates the slot through the activity's SqlContent and
 * then asks the parent DatabaseFragment to reload. onSaveInstanceState keeps the slot Id, so a
 * recreated dialog returns in the same mode.
 */
package obdabex.com;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class AddSlotFragment extends android.app.DialogFragment {

    private LinearLayout mainPanel=null;
    private DatabaseFragment parent = null;
    /**
     * Null until setData() or onCreateDialog fills it; Id -1 marks a slot that is not yet in the
     * database.
     */
    private SqlContent.Slot slot = null;
    private float base_size = 28;

    public static AddSlotFragment newInstance()
    {
        return new AddSlotFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        mainPanel = (LinearLayout)inflater.inflate(R.layout.addslot_fragment,null);

        base_size=Options._DIALOG_SIZE;

        String dialog_title = getString(R.string.addslot_edit_info);
        String ok_button = getString(R.string.save);

        // A recreated dialog (after a rotation) finds the database screen again and edits the slot
        // whose Id onSaveInstanceState kept; the fields bring back their own text.
        if (savedInstanceState!=null){
            parent=(DatabaseFragment)getFragmentManager().findFragmentById(R.id.DatabaseFragment);
            // getInt returns -1 both when no Id was saved and when an add-mode slot saved its -1.
            // In either case slot stays null, and the block below reopens the dialog in add mode.
            if (savedInstanceState.getInt("slot_id",-1)!=-1){
                slot=((MainActivity)getActivity()).getSqlContent().new Slot();
                slot.Id=savedInstanceState.getInt("slot_id");
            }
        }
        // Reached when setData() was never called and nothing was restored. For example, a fresh
        // newInstance() shown without setData() gets Id -1 and the Add title and button.
        if (slot==null){
            slot = ((MainActivity)getActivity()).getSqlContent().new Slot();
            slot.Id=-1;
            dialog_title = getString(R.string.addslot_add_info);
            ok_button = getString(R.string.add);
        }
        EditText uiLabel=mainPanel.findViewById(R.id.Label);
        EditText uiComment=mainPanel.findViewById(R.id.Comment);
        uiLabel.setText(slot.Label);
        uiComment.setText(slot.Comment);

        return new android.app.AlertDialog.Builder(getActivity())
                .setTitle(dialog_title)
                .setView(mainPanel)
                .setPositiveButton(ok_button, new DialogInterface.OnClickListener(){
                    // This onClick does nothing; the button's working handler is attached in
                    // onStart.
                    @Override
                    public void onClick(DialogInterface dialog,int which){

                    }
                })
                .setNegativeButton(R.string.close,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,int which){
                        dismiss();
                    }
                }).create();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        //we have to do it here instead of .setPositiveButton(...) because we don't want auto dismiss dialog when button is clicked
        final android.app.AlertDialog dialog = (android.app.AlertDialog)getDialog();
        if(dialog != null)
        {
            // Back presses and taps outside the dialog are ignored, so it closes only through its
            // buttons.
            dialog.setCancelable(false);
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                EditText label=mainPanel.findViewById(R.id.Label);
                EditText comment=mainPanel.findViewById(R.id.Comment);
                //TODO: need check about slot name duplications
                slot.Label = label.getText().toString();
                slot.Comment = comment.getText().toString();
                // Id -1 means add mode, so the slot is inserted; any other Id updates the existing
                // row.
                if(slot.Id==-1)
                    ((MainActivity)getActivity()).getSqlContent().insert(slot,false);
                else
                    ((MainActivity)getActivity()).getSqlContent().update(slot);
                // parent must be non-null here; it comes from setParent() or, after recreation,
                // from the fragment manager lookup.
                parent.RefreshData();
                dismiss();
                }
            });
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving -1 in add mode lets the restored dialog reopen in add mode, as checked in
        // onCreateDialog.
        outState.putInt("slot_id",slot.Id);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setParent(DatabaseFragment parent) {
        this.parent = parent;
    }

    public void setData(SqlContent.Slot data) {
        this.slot = data;
    }
}
