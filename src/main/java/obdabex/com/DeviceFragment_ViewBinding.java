/*
 * Looks up the views of a fragment's inflated layout by resource id and stores each one in a field
 * of that fragment, then sets those fields back to null on request. The constructor does all the
 * lookups in one pass over a given root view, and unbind clears the same fields. The two methods
 * share only the target reference. The constructor must run first. unbind may succeed once per
 * binding, because it uses the nulled target as a marker that clearing already happened.
 */
package obdabex.com;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Implements the ButterKnife Unbinder contract, so a holder of this object only needs its unbind
 * method to release the view references it wrote into the fragment.
 */
public class DeviceFragment_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled by unbind. A null value is how unbind tells that the
     * bindings were already cleared.
     */
    private DeviceFragment target;

    /**
     * source is the root of the inflated layout, and each lookup searches its view hierarchy by
     * id. The fragment's view fields must be reachable from this class, since they are assigned
     * directly.
     */
    public DeviceFragment_ViewBinding(DeviceFragment target, View source) {
        // Stored before any lookup. If a later lookup throws, the constructor exits with the
        // fields before it already assigned on the fragment, because nothing undoes them.
        this.target = target;

        // findRequiredViewAsType throws IllegalStateException when the id is absent under source
        // or the view is not of the given class. The quoted string only names the field in that
        // error message. For example, if KeyType were a TextView in the layout, binding would fail
        // and report field 'uiKeyTypeSpinner'.
        target.uiKeyTypeSpinner = Utils.findRequiredViewAsType(source, R.id.KeyType, "field 'uiKeyTypeSpinner'", Spinner.class);
        target.uiKeyTypeSTV = Utils.findRequiredViewAsType(source, R.id.KeyTypeTextSpinner, "field 'uiKeyTypeSTV'", TextView.class);
        target.uiCRCSwitch = Utils.findRequiredViewAsType(source, R.id.CRCCode, "field 'uiCRCSwitch'", Switch.class);
        // ColorMaskEditText is a view class from this package. The class argument makes the type
        // check happen at runtime against the view actually inflated.
        target.uiCodeET = Utils.findRequiredViewAsType(source, R.id.KeyCode, "field 'uiCodeET'", ColorMaskEditText.class);
        target.uiIncrementSwitch = Utils.findRequiredViewAsType(source, R.id.Increment, "field 'uiIncrementSwitch'", Switch.class);
        target.uiRandomSwitch = Utils.findRequiredViewAsType(source, R.id.Random, "field 'uiRandomSwitch'", Switch.class);
        target.uiKeyTypeTV = Utils.findRequiredViewAsType(source, R.id.KeyTypeText, "field 'uiKeyTypeTV'", TextView.class);
        target.uiCodeTV = Utils.findRequiredViewAsType(source, R.id.CodeText, "field 'uiCodeTV'", TextView.class);
        target.uiReadModeTV = Utils.findRequiredViewAsType(source, R.id.ReadModeText, "field 'uiReadModeTV'", TextView.class);
        // Field names and resource ids do not follow one pattern, so a layout id rename must be
        // matched by editing the id in the matching line here. Searching by field name alone will
        // not find it.
        target.uiReadFromMemBTN = Utils.findRequiredViewAsType(source, R.id.ReadFomMemory, "field 'uiReadFromMemBTN'", Button.class);
        target.uiWriteModeTV = Utils.findRequiredViewAsType(source, R.id.WriteModeText, "field 'uiWriteModeTV'", TextView.class);
        // Each radio button is bound on its own. Whatever makes them exclusive of one another
        // comes from the layout, not from this code.
        target.uiSourceRB = Utils.findRequiredViewAsType(source, R.id.Source, "field 'uiSourceRB'", RadioButton.class);
        target.uiSaveRB = Utils.findRequiredViewAsType(source, R.id.Save, "field 'uiSaveRB'", RadioButton.class);
        target.uiConv1RB = Utils.findRequiredViewAsType(source, R.id.Conversion1, "field 'uiConv1RB'", RadioButton.class);
        target.uiConv2RB = Utils.findRequiredViewAsType(source, R.id.Conversion2, "field 'uiConv2RB'", RadioButton.class);
        target.uiConv3RB = Utils.findRequiredViewAsType(source, R.id.Conversion3, "field 'uiConv3RB'", RadioButton.class);
        target.uiKC07RB = Utils.findRequiredViewAsType(source, R.id.KC_07, "field 'uiKC07RB'", RadioButton.class);
        target.uiRW15RB = Utils.findRequiredViewAsType(source, R.id.RW15, "field 'uiRW15RB'", RadioButton.class);
        target.uiRW15PRB = Utils.findRequiredViewAsType(source, R.id.RW15P, "field 'uiRW15PRB'", RadioButton.class);
        // Only the references are stored. Checked state, listeners and spinner adapters are not
        // touched here, so they must be set elsewhere after binding.
        target.uiWriteFinalizationCB = Utils.findRequiredViewAsType(source, R.id.WriteFinalization, "field 'uiWriteFinalizationCB'", CheckBox.class);
        target.uiPwdET = Utils.findRequiredViewAsType(source, R.id.Password, "field 'uiPwdET'", ColorMaskEditText.class);
        target.uiSetPWDBTN = Utils.findRequiredViewAsType(source, R.id.SetPassword, "field 'uiSetPWDBTN'", Button.class);
        target.uiUnsetPWDBTN = Utils.findRequiredViewAsType(source, R.id.UnsetPassword, "field 'uiUnsetPWDBTN'", Button.class);
        target.uiExtraWindowTextTV = Utils.findRequiredViewAsType(source, R.id.ExtraWindowText, "field 'uiExtraWindowTextTV'", TextView.class);
        target.uiTmCleanTextTV = Utils.findRequiredViewAsType(source, R.id.TmCleanText, "field 'uiTmCleanTextTV'", TextView.class);
        target.uiTmSettingTextTV = Utils.findRequiredViewAsType(source, R.id.TmSettingText, "field 'uiTmSettingTextTV'", TextView.class);
        target.uiTmLevelTextTV = Utils.findRequiredViewAsType(source, R.id.TmLevelText, "field 'uiTmLevelTextTV'", TextView.class);
        // A Spinner has no items until an adapter is attached. Reading its selection straight
        // after binding therefore depends on code outside this class.
        target.uiTmLevelSpinner = Utils.findRequiredViewAsType(source, R.id.TmLevel, "field 'uiTmLevelSpinner'", Spinner.class);
        target.uiTmDurationTextTV = Utils.findRequiredViewAsType(source, R.id.TmDurationText, "field 'uiTmDurationTextTV'", TextView.class);
        target.uiTmDurationSpinner = Utils.findRequiredViewAsType(source, R.id.TmDuration, "field 'uiTmDurationSpinner'", Spinner.class);
        target.uiFinalFinalizationCB = Utils.findRequiredViewAsType(source, R.id.FinalFinalization, "field 'uiFinalFinalizationCB'", CheckBox.class);
        // The RW15 views from here to the write button are plain references like the rest. Binding
        // them does not show or hide the settings window they sit in.
        target.uiRW15SettingsWindowTextTV = Utils.findRequiredViewAsType(source, R.id.RW15SettingsWindowText, "field 'uiRW15SettingsWindowTextTV'", TextView.class);
        target.uiRW15FlowSpeedTextTV = Utils.findRequiredViewAsType(source, R.id.RW15FlowSpeedText, "field 'uiRW15FlowSpeedTextTV'", TextView.class);
        target.uiRW15FlowSpeedSpinner = Utils.findRequiredViewAsType(source, R.id.RW15FlowSpeed, "field 'uiRW15FlowSpeedSpinner'", Spinner.class);
        target.uiRW15ResistorSwitch = Utils.findRequiredViewAsType(source, R.id.RW15Resistor, "field 'uiRW15ResistorSwitch'", Switch.class);
        target.uiRW15WriteButton = Utils.findRequiredViewAsType(source, R.id.RW15Write, "field 'uiRW15WriteButton'", Button.class);
        // The SKT group uses a Spinner for its sector number. The MF group below uses a TextView
        // for the same role, so code handling both groups cannot treat the two sector fields
        // alike.
        target.uiSKTSectorNumSpinner = Utils.findRequiredViewAsType(source, R.id.SectorNumber, "field 'uiSKTSectorNumSpinner'", Spinner.class);
        target.uiSKTSectorNumTV = Utils.findRequiredViewAsType(source, R.id.SectorNumberText, "field 'uiSKTSectorNumTV'", TextView.class);
        // These three fields hold TextInputLayout containers; their text is in the layout's edit
        // field.
        target.uiSKTBlock0TIL = Utils.findRequiredViewAsType(source, R.id.BlockText0TIL, "field 'uiSKTBlock0TIL'", TextInputLayout.class);
        target.uiSKTBlock1TIL = Utils.findRequiredViewAsType(source, R.id.BlockText1TIL, "field 'uiSKTBlock1TIL'", TextInputLayout.class);
        target.uiSKTBlock2TIL = Utils.findRequiredViewAsType(source, R.id.BlockText2TIL, "field 'uiSKTBlock2TIL'", TextInputLayout.class);
        // Code edit fields for blocks 0 to 2 pair by index with the block containers above them.
        // The A, B and access fields that follow have no container bound.
        target.uiSKTCode0ET = Utils.findRequiredViewAsType(source, R.id.BlockCode0, "field 'uiSKTCode0ET'", ColorMaskEditText.class);
        target.uiSKTCode1ET = Utils.findRequiredViewAsType(source, R.id.BlockCode1, "field 'uiSKTCode1ET'", ColorMaskEditText.class);
        target.uiSKTCode2ET = Utils.findRequiredViewAsType(source, R.id.BlockCode2, "field 'uiSKTCode2ET'", ColorMaskEditText.class);
        target.uiSKTCodeAET = Utils.findRequiredViewAsType(source, R.id.KeyCodeA, "field 'uiSKTCodeAET'", ColorMaskEditText.class);
        target.uiSKTCodeBET = Utils.findRequiredViewAsType(source, R.id.KeyCodeB, "field 'uiSKTCodeBET'", ColorMaskEditText.class);
        target.uiSKTAccessET = Utils.findRequiredViewAsType(source, R.id.AccessCondition, "field 'uiSKTAccessET'", ColorMaskEditText.class);
        target.uiSKTKeyModeSwitch = Utils.findRequiredViewAsType(source, R.id.KeyMode, "field 'uiSKTKeyModeSwitch'", Switch.class);
        target.uiSendCryptoKeyBTN = Utils.findRequiredViewAsType(source, R.id.SendCryptoKey, "field 'uiSendCryptoKeyBTN'", Button.class);
        // Typed as TextView, so this sector value can only be displayed or set as text. There is
        // no selection to read, unlike uiSKTSectorNumSpinner.
        target.uiMFSectorNumTV = Utils.findRequiredViewAsType(source, R.id.Mifare1k_Sector, "field 'uiMFSectorNumTV'", TextView.class);
        // As with the sector fields above, these three are TextInputLayout containers.
        target.uiMFBlock0TIL = Utils.findRequiredViewAsType(source, R.id.Mifare1k_BlockText0TIL, "field 'uiMFBlock0TIL'", TextInputLayout.class);
        target.uiMFBlock1TIL = Utils.findRequiredViewAsType(source, R.id.Mifare1k_BlockText1TIL, "field 'uiMFBlock1TIL'", TextInputLayout.class);
        target.uiMFBlock2TIL = Utils.findRequiredViewAsType(source, R.id.Mifare1k_BlockText2TIL, "field 'uiMFBlock2TIL'", TextInputLayout.class);
        // The CheckBox has no SKT counterpart, so any logic shared between the two sector groups
        // must allow for this extra field.
        target.uiMFValidCB = Utils.findRequiredViewAsType(source, R.id.Mifare1k_Valid, "field 'uiMFValidCB'", CheckBox.class);
        target.uiMFCode0ET = Utils.findRequiredViewAsType(source, R.id.Mifare1k_BlockCode0, "field 'uiMFCode0ET'", ColorMaskEditText.class);
        target.uiMFCode1ET = Utils.findRequiredViewAsType(source, R.id.Mifare1k_BlockCode1, "field 'uiMFCode1ET'", ColorMaskEditText.class);
        target.uiMFCode2ET = Utils.findRequiredViewAsType(source, R.id.Mifare1k_BlockCode2, "field 'uiMFCode2ET'", ColorMaskEditText.class);
        target.uiMFCodeAET = Utils.findRequiredViewAsType(source, R.id.Mifare1k_KeyCodeA, "field 'uiMFCodeAET'", ColorMaskEditText.class);
        target.uiMFCodeBET = Utils.findRequiredViewAsType(source, R.id.Mifare1k_KeyCodeB, "field 'uiMFCodeBET'", ColorMaskEditText.class);
        target.uiMFAccessET = Utils.findRequiredViewAsType(source, R.id.Mifare1k_AccessCondition, "field 'uiMFAccessET'", ColorMaskEditText.class);
        // The id reads like a button, but the required class is Switch, so the layout element
        // there must be a Switch or a subclass of it. Otherwise binding throws.
        target.uiMemCodeSwitch = Utils.findRequiredViewAsType(source, R.id.MemoryKeyCodeButton, "field 'uiMemCodeSwitch'", Switch.class);
        // The text label uses id AddressRangeStartText and the spinner uses AddressRangeStart. The
        // container for both is bound further down as uiAddrRangeLL.
        target.uiMemoryAddrRangeTV = Utils.findRequiredViewAsType(source, R.id.AddressRangeStartText, "field 'uiMemoryAddrRangeTV'", TextView.class);
        target.uiAddressRangeSpinner = Utils.findRequiredViewAsType(source, R.id.AddressRangeStart, "field 'uiAddressRangeSpinner'", Spinner.class);
        // uiTmSettingClickLL is the clickable row TmSettingClick; uiTMSettingsLL (below) is the
        // panel TmSettingLayout.
        target.uiTmSettingClickLL = Utils.findRequiredViewAsType(source, R.id.TmSettingClick, "field 'uiTmSettingClickLL'", LinearLayout.class);
        target.uiTmCleanClickLL = Utils.findRequiredViewAsType(source, R.id.TmCleanClick, "field 'uiTmCleanClickLL'", LinearLayout.class);
        target.uiWriteModeClickLL = Utils.findRequiredViewAsType(source, R.id.WriteModeClick, "field 'uiWriteModeClickLL'", LinearLayout.class);
        target.uiReadModeClickLL = Utils.findRequiredViewAsType(source, R.id.ReadModeClick, "field 'uiReadModeClickLL'", LinearLayout.class);
        // FloatingActionButton comes from the Material Components library. The layout must use
        // that class or a subclass for this cast check to pass.
        target.uiExtraFAB = Utils.findRequiredViewAsType(source, R.id.ExtraWindowButton, "field 'uiExtraFAB'", FloatingActionButton.class);
        target.uiRW15SettingsFAB = Utils.findRequiredViewAsType(source, R.id.RW15SettingsButton, "field 'uiRW15SettingsFAB'", FloatingActionButton.class);
        // From here the fields are container LinearLayouts. Holding them lets the fragment change
        // visibility of whole sections, and their child views stay bound separately above.
        target.uiReadModeLL = Utils.findRequiredViewAsType(source, R.id.ReadModeLayout, "field 'uiReadModeLL'", LinearLayout.class);
        target.uiWriteModeLL = Utils.findRequiredViewAsType(source, R.id.WriteModeLayout, "field 'uiWriteModeLL'", LinearLayout.class);
        target.uiExtraWindowLL = Utils.findRequiredViewAsType(source, R.id.ExtraWindowLayout, "field 'uiExtraWindowLL'", LinearLayout.class);
        target.uiExtraWindowSepLL = Utils.findRequiredViewAsType(source, R.id.ExtraWindowSeparator, "field 'uiExtraWindowSepLL'", LinearLayout.class);
        target.uiEditSMKeyLL = Utils.findRequiredViewAsType(source, R.id.EditSMKeyLayout, "field 'uiEditSMKeyLL'", LinearLayout.class);
        target.uiMemoryKeyLL = Utils.findRequiredViewAsType(source, R.id.MemoryKeyLayout, "field 'uiMemoryKeyLL'", LinearLayout.class);
        target.uiKeyToolsLL = Utils.findRequiredViewAsType(source, R.id.KeyToolsLayout, "field 'uiKeyToolsLL'", LinearLayout.class);
        target.uiMifare1kLL = Utils.findRequiredViewAsType(source, R.id.Mifare1kLayout, "field 'uiMifare1kLL'", LinearLayout.class);
        // The only HorizontalScrollView bound, holding a scrollable index row for the MF group.
        target.uiMifare1KIndexHSV = Utils.findRequiredViewAsType(source, R.id.Mifare1kIndex, "field 'uiMifare1KIndexHSV'", HorizontalScrollView.class);
        target.uiCodePanelLL = Utils.findRequiredViewAsType(source, R.id.MemoryKeyCodePanel, "field 'uiCodePanelLL'", LinearLayout.class);
        target.uiAddrRangeLL = Utils.findRequiredViewAsType(source, R.id.AddressRangeLayout, "field 'uiAddrRangeLL'", LinearLayout.class);
        // Bound to TmSettingLayout; compare uiTmSettingClickLL above, which is the clickable row
        // TmSettingClick.
        target.uiTMSettingsLL = Utils.findRequiredViewAsType(source, R.id.TmSettingLayout, "field 'uiTMSettingsLL'", LinearLayout.class);
        // These floating buttons sit beside the click rows bound above. The click row and the
        // button for the same feature are separate fields and need their own listeners.
        target.uiTmSettingsFab = Utils.findRequiredViewAsType(source, R.id.TmSetting, "field 'uiTmSettingsFab'", FloatingActionButton.class);
        target.uiTmCleanFab = Utils.findRequiredViewAsType(source, R.id.TmClean, "field 'uiTmCleanFab'", FloatingActionButton.class);
        target.uiPwdLL = Utils.findRequiredViewAsType(source, R.id.PasswordLayout, "field 'uiPwdLL'", LinearLayout.class);
        target.uiKeyLL = Utils.findRequiredViewAsType(source, R.id.KeyLayout, "field 'uiKeyLL'", LinearLayout.class);
        target.uiKeyConversionLL = Utils.findRequiredViewAsType(source, R.id.KeyLayoutConversion, "field 'uiKeyConversionLL'", LinearLayout.class);
        target.uiWriteModeFab = Utils.findRequiredViewAsType(source, R.id.WriteMode, "field 'uiWriteModeFab'", FloatingActionButton.class);
        target.uiReadModeFab = Utils.findRequiredViewAsType(source, R.id.ReadMode, "field 'uiReadModeFab'", FloatingActionButton.class);
        // Two RW15 containers with similar names come from different ids. uiRW15SettingsWindowLL
        // maps to RW15SettingsWindow, and uiRW15CommandWindowLL maps to RW15SettingsLayout.
        target.uiRW15SettingsWindowLL = Utils.findRequiredViewAsType(source, R.id.RW15SettingsWindow, "field 'uiRW15SettingsWindowLL'", LinearLayout.class);
        target.uiRW15CommandWindowLL = Utils.findRequiredViewAsType(source, R.id.RW15SettingsLayout, "field 'uiRW15CommandWindowLL'", LinearLayout.class);
        // The debug ScrollView and the TextView inside it are bound separately. Scrolling has to
        // go through uiDebugPanelSV, while text goes into uiDebugTextTV.
        target.uiDebugPanelSV = Utils.findRequiredViewAsType(source, R.id.Debug, "field 'uiDebugPanelSV'", ScrollView.class);
        target.uiDebugTextTV = Utils.findRequiredViewAsType(source, R.id.DebugText, "field 'uiDebugTextTV'", TextView.class);
        // A third Tm settings container, taken from TmSettingsWindow. It is distinct from both
        // TmSettingClick and TmSettingLayout bound earlier.
        target.uiTMPrefsLL = Utils.findRequiredViewAsType(source, R.id.TmSettingsWindow, "field 'uiTMPrefsLL'", LinearLayout.class);
    }

    /**
     * Must be called only after the constructor finished. A second call on the same instance
     * throws instead of clearing again.
     */
    @Override
    public void unbind() {
        // Copied to a local so the field can be nulled first while the fragment's fields are still
        // cleared through this copy.
        DeviceFragment target = this.target;
        // This check is what makes repeat calls fail. The message states that the bindings were
        // already cleared, which helps trace a double call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulled before the field clearing, so even a partial run of the lines below still leaves
        // this binding marked as cleared.
        this.target = null;

        // Each field set in the constructor is nulled here so the fragment drops its hold on the
        // old view hierarchy. A field added to the constructor without a matching line here stays
        // pointing at stale views after unbind.
        target.uiKeyTypeSpinner = null;
        target.uiKeyTypeSTV = null;
        target.uiCRCSwitch = null;
        target.uiCodeET = null;
        target.uiIncrementSwitch = null;
        target.uiRandomSwitch = null;
        target.uiKeyTypeTV = null;
        target.uiCodeTV = null;
        target.uiReadModeTV = null;
        target.uiReadFromMemBTN = null;
        target.uiWriteModeTV = null;
        target.uiSourceRB = null;
        target.uiSaveRB = null;
        target.uiConv1RB = null;
        target.uiConv2RB = null;
        target.uiConv3RB = null;
        target.uiKC07RB = null;
        target.uiRW15RB = null;
        target.uiRW15PRB = null;
        target.uiWriteFinalizationCB = null;
        target.uiPwdET = null;
        target.uiSetPWDBTN = null;
        target.uiUnsetPWDBTN = null;
        target.uiExtraWindowTextTV = null;
        target.uiTmCleanTextTV = null;
        target.uiTmSettingTextTV = null;
        target.uiTmLevelTextTV = null;
        target.uiTmLevelSpinner = null;
        target.uiTmDurationTextTV = null;
        target.uiTmDurationSpinner = null;
        target.uiFinalFinalizationCB = null;
        target.uiRW15SettingsWindowTextTV = null;
        target.uiRW15FlowSpeedTextTV = null;
        target.uiRW15FlowSpeedSpinner = null;
        target.uiRW15ResistorSwitch = null;
        target.uiRW15WriteButton = null;
        target.uiSKTSectorNumSpinner = null;
        target.uiSKTSectorNumTV = null;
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
        target.uiSendCryptoKeyBTN = null;
        target.uiMFSectorNumTV = null;
        target.uiMFBlock0TIL = null;
        target.uiMFBlock1TIL = null;
        target.uiMFBlock2TIL = null;
        target.uiMFValidCB = null;
        target.uiMFCode0ET = null;
        target.uiMFCode1ET = null;
        target.uiMFCode2ET = null;
        target.uiMFCodeAET = null;
        target.uiMFCodeBET = null;
        target.uiMFAccessET = null;
        target.uiMemCodeSwitch = null;
        target.uiMemoryAddrRangeTV = null;
        target.uiAddressRangeSpinner = null;
        target.uiTmSettingClickLL = null;
        target.uiTmCleanClickLL = null;
        target.uiWriteModeClickLL = null;
        // Click rows and floating buttons are cleared like all other fields. Listeners set on
        // these views are not removed by this method, only the fragment's references to them.
        target.uiReadModeClickLL = null;
        target.uiExtraFAB = null;
        target.uiRW15SettingsFAB = null;
        target.uiReadModeLL = null;
        target.uiWriteModeLL = null;
        target.uiExtraWindowLL = null;
        target.uiExtraWindowSepLL = null;
        target.uiEditSMKeyLL = null;
        target.uiMemoryKeyLL = null;
        target.uiKeyToolsLL = null;
        target.uiMifare1kLL = null;
        target.uiMifare1KIndexHSV = null;
        target.uiCodePanelLL = null;
        target.uiAddrRangeLL = null;
        target.uiTMSettingsLL = null;
        target.uiTmSettingsFab = null;
        target.uiTmCleanFab = null;
        target.uiPwdLL = null;
        target.uiKeyLL = null;
        target.uiKeyConversionLL = null;
        target.uiWriteModeFab = null;
        target.uiReadModeFab = null;
        target.uiRW15SettingsWindowLL = null;
        target.uiRW15CommandWindowLL = null;
        target.uiDebugPanelSV = null;
        target.uiDebugTextTV = null;
        // The last field cleared matches the last one bound, which makes it easier to compare the
        // two lists when adding or removing a view.
        target.uiTMPrefsLL = null;
    }
}
