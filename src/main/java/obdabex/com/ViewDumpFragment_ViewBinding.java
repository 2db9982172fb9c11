/*
 * Connects ViewDumpFragment's annotated fields to views inside a given root view. The constructor
 * looks up each view by id, checks its type and stores it in the fragment, and unbind sets every
 * one of those fields back to null. unbind works once per binding and then refuses further calls.
 */
package obdabex.com;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ViewDumpFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are set; it becomes null once unbind has run, which is how a
   * repeated unbind is detected.
   */
  private ViewDumpFragment target;

  public ViewDumpFragment_ViewBinding(ViewDumpFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the field, if the id is missing from source or the
    // view has another type, so a bad layout fails right here.
    target.uiSKTSectorNumSpinner = Utils.findRequiredViewAsType(source, R.id.SectorNumber, "field 'uiSKTSectorNumSpinner'", Spinner.class);
    target.uiSKTCode0ET = Utils.findRequiredViewAsType(source, R.id.BlockCode0, "field 'uiSKTCode0ET'", ColorMaskEditText.class);
    target.uiSKTCode1ET = Utils.findRequiredViewAsType(source, R.id.BlockCode1, "field 'uiSKTCode1ET'", ColorMaskEditText.class);
    target.uiSKTCode2ET = Utils.findRequiredViewAsType(source, R.id.BlockCode2, "field 'uiSKTCode2ET'", ColorMaskEditText.class);
    target.uiSKTCodeAET = Utils.findRequiredViewAsType(source, R.id.KeyCodeA, "field 'uiSKTCodeAET'", ColorMaskEditText.class);
    target.uiSKTCodeBET = Utils.findRequiredViewAsType(source, R.id.KeyCodeB, "field 'uiSKTCodeBET'", ColorMaskEditText.class);
    target.uiSKTAccessET = Utils.findRequiredViewAsType(source, R.id.AccessCondition, "field 'uiSKTAccessET'", ColorMaskEditText.class);
    target.uiSKTKeyModeSwitch = Utils.findRequiredViewAsType(source, R.id.KeyMode, "field 'uiSKTKeyModeSwitch'", Switch.class);
    target.uiEditSMKeyLL = Utils.findRequiredViewAsType(source, R.id.EditSMKeyLayout, "field 'uiEditSMKeyLL'", LinearLayout.class);
    target.uiMemoryKeyLL = Utils.findRequiredViewAsType(source, R.id.MemoryKeyLayout, "field 'uiMemoryKeyLL'", LinearLayout.class);
    target.uiMemCodePanelLL = Utils.findRequiredViewAsType(source, R.id.MemoryKeyCodePanel, "field 'uiMemCodePanelLL'", LinearLayout.class);
    target.uiYesBtn = Utils.findRequiredViewAsType(source, R.id.vdf_positive, "field 'uiYesBtn'", Button.class);
  }

  @Override
  public void unbind() {
    ViewDumpFragment target = this.target;
    // A second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping these references keeps the fragment from holding views after unbinding.
    target.uiSKTSectorNumSpinner = null;
    target.uiSKTCode0ET = null;
    target.uiSKTCode1ET = null;
    target.uiSKTCode2ET = null;
    target.uiSKTCodeAET = null;
    target.uiSKTCodeBET = null;
    target.uiSKTAccessET = null;
    target.uiSKTKeyModeSwitch = null;
    target.uiEditSMKeyLL = null;
    target.uiMemoryKeyLL = null;
    target.uiMemCodePanelLL = null;
    target.uiYesBtn = null;
  }
}
