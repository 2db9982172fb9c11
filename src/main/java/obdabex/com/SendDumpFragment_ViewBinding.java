package obdabex.com;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Binds each annotated field of SendDumpFragment to its view in source.
 */
public class SendDumpFragment_ViewBinding implements Unbinder {
  private SendDumpFragment target;

  public SendDumpFragment_ViewBinding(SendDumpFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing from the layout or the view has another
    // type. The quoted field name is used in that failure message.
    target.uiSKTSectorNumSpinner = Utils.findRequiredViewAsType(source, R.id.SectorNumber, "field 'uiSKTSectorNumSpinner'", Spinner.class);
    target.uiSKTBlock0TIL = Utils.findRequiredViewAsType(source, R.id.BlockText0TIL, "field 'uiSKTBlock0TIL'", TextInputLayout.class);
    target.uiSKTBlock1TIL = Utils.findRequiredViewAsType(source, R.id.BlockText1TIL, "field 'uiSKTBlock1TIL'", TextInputLayout.class);
    target.uiSKTBlock2TIL = Utils.findRequiredViewAsType(source, R.id.BlockText2TIL, "field 'uiSKTBlock2TIL'", TextInputLayout.class);
    target.uiSKTCode0ET = Utils.findRequiredViewAsType(source, R.id.BlockCode0, "field 'uiSKTCode0ET'", ColorMaskEditText.class);
    target.uiSKTCode1ET = Utils.findRequiredViewAsType(source, R.id.BlockCode1, "field 'uiSKTCode1ET'", ColorMaskEditText.class);
    target.uiSKTCode2ET = Utils.findRequiredViewAsType(source, R.id.BlockCode2, "field 'uiSKTCode2ET'", ColorMaskEditText.class);
    target.uiSKTCodeAET = Utils.findRequiredViewAsType(source, R.id.KeyCodeA, "field 'uiSKTCodeAET'", ColorMaskEditText.class);
    target.uiSKTCodeBET = Utils.findRequiredViewAsType(source, R.id.KeyCodeB, "field 'uiSKTCodeBET'", ColorMaskEditText.class);
    target.uiSKTAccessET = Utils.findRequiredViewAsType(source, R.id.AccessCondition, "field 'uiSKTAccessET'", ColorMaskEditText.class);
    target.uiSKTKeyModeSwitch = Utils.findRequiredViewAsType(source, R.id.KeyMode, "field 'uiSKTKeyModeSwitch'", Switch.class);
    target.uiEditSMKeyLL = Utils.findRequiredViewAsType(source, R.id.EditSMKeyLayout, "field 'uiEditSMKeyLL'", LinearLayout.class);
    target.uiMemoryKeyLL = Utils.findRequiredViewAsType(source, R.id.MemoryKeyLayout, "field 'uiMemoryKeyLL'", LinearLayout.class);
    target.uiCodeET = Utils.findRequiredViewAsType(source, R.id.KeyCode, "field 'uiCodeET'", ColorMaskEditText.class);
    target.uiMemCodePanelLL = Utils.findRequiredViewAsType(source, R.id.MemoryKeyCodePanel, "field 'uiMemCodePanelLL'", LinearLayout.class);
    target.uiMemSpaceFiller = Utils.findRequiredViewAsType(source, R.id.MemorySpaceFiller, "field 'uiMemSpaceFiller'", TextView.class);
    target.uiNoBtn = Utils.findRequiredViewAsType(source, R.id.sdf_negative, "field 'uiNoBtn'", Button.class);
    target.uiYesBtn = Utils.findRequiredViewAsType(source, R.id.sdf_positive, "field 'uiYesBtn'", Button.class);
  }

  @Override
  public void unbind() {
    SendDumpFragment target = this.target;
    // A second unbind throws, because target is set to null by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Sets every bound field of the fragment to null, so none of them can be used after unbinding.
    target.uiSKTSectorNumSpinner = null;
    target.uiSKTBlock0TIL = null;
    target.uiSKTBlock1TIL = null;
    target.uiSKTBlock2TIL = null;
    target.uiSKTCode0ET = null;
    target.uiSKTCode1ET = null;
    target.uiSKTCode2ET = null;
    target.uiSKTCodeAET = null;
    target.uiSKTCodeBET = null;
    target.uiSKTAccessET = null;
    target.uiSKTKeyModeSwitch = null;
    target.uiEditSMKeyLL = null;
    target.uiMemoryKeyLL = null;
    target.uiCodeET = null;
    target.uiMemCodePanelLL = null;
    target.uiMemSpaceFiller = null;
    target.uiNoBtn = null;
    target.uiYesBtn = null;
  }
}
