/*
 * Connects the fields of an AddEditFragment to the views of its inflated layout, and later
 * releases them. The constructor finds each view by its resource id inside the given root view and
 * stores it, cast to the field's declared type, directly into the fragment's package-visible
 * fields. unbind() later sets each of those fields back to null. Both methods share the target
 * reference, which also records whether the bindings are still live. So the constructor runs
 * first, and unbind() can succeed only once.
 */
package obdabex.com;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Implements ButterKnife's Unbinder, so whoever keeps this object as an Unbinder can release all
 * the fragment's views through a single call.
 */
public class AddEditFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind(); a null value is how unbind() detects a
   * repeated call.
   */
  private AddEditFragment target;

  /**
   * source is the root view that is searched. Each findRequiredViewAsType call finds the id under
   * source and casts the view to the given class. ButterKnife throws IllegalStateException when
   * the id is absent or the view has another type, and quotes the 'field ...' text in the message.
   * Because assignment runs top to bottom, a failure leaves the earlier fields set and the later
   * ones untouched.
   */
  public AddEditFragment_ViewBinding(AddEditFragment target, View source) {
    this.target = target;

    target.uiStreetACTV = Utils.findRequiredViewAsType(source, R.id.Street, "field 'uiStreetACTV'", AutoCompleteTextView.class);
    target.uiHouseET = Utils.findRequiredViewAsType(source, R.id.House, "field 'uiHouseET'", EditText.class);
    target.uiHousingET = Utils.findRequiredViewAsType(source, R.id.Housing, "field 'uiHousingET'", EditText.class);
    target.uiPorchET = Utils.findRequiredViewAsType(source, R.id.Porch, "field 'uiPorchET'", EditText.class);
    target.uiRoomET = Utils.findRequiredViewAsType(source, R.id.Room, "field 'uiRoomET'", EditText.class);
    target.uiAddressCommentET = Utils.findRequiredViewAsType(source, R.id.address_street_comment, "field 'uiAddressCommentET'", EditText.class);
    target.uiCommentET = Utils.findRequiredViewAsType(source, R.id.Comment, "field 'uiCommentET'", EditText.class);
    target.uiCrcSwitch = Utils.findRequiredViewAsType(source, R.id.CRCCode, "field 'uiCrcSwitch'", Switch.class);
    // ColorMaskEditText is the project's own view class, so the layout must declare a
    // ColorMaskEditText, or a subclass, under this id for the cast to succeed.
    target.uiKeyCodeET = Utils.findRequiredViewAsType(source, R.id.KeyCode, "field 'uiKeyCodeET'", ColorMaskEditText.class);
    target.uiAddressTV = Utils.findRequiredViewAsType(source, R.id.AddressText, "field 'uiAddressTV'", TextView.class);
    target.uiKeyTypeTextSpinnerTV = Utils.findRequiredViewAsType(source, R.id.KeyTypeTextSpinner, "field 'uiKeyTypeTextSpinnerTV'", TextView.class);
    target.uiKeyTypeTextTV = Utils.findRequiredViewAsType(source, R.id.KeyTypeText, "field 'uiKeyTypeTextTV'", TextView.class);
    target.uiCodeTextTv = Utils.findRequiredViewAsType(source, R.id.CodeText, "field 'uiCodeTextTv'", TextView.class);
    target.uiKeyTypeSpinner = Utils.findRequiredViewAsType(source, R.id.KeyType, "field 'uiKeyTypeSpinner'", Spinner.class);
    target.uiMFSSectorNumberTV = Utils.findRequiredViewAsType(source, R.id.SectorNumberText, "field 'uiMFSSectorNumberTV'", TextView.class);
    // These three fields hold the TextInputLayout wrappers. The editable text sits in the
    // BlockCode fields bound below.
    target.uiMFSSectorB0TIL = Utils.findRequiredViewAsType(source, R.id.BlockText0TIL, "field 'uiMFSSectorB0TIL'", TextInputLayout.class);
    target.uiMFSSectorB1TIL = Utils.findRequiredViewAsType(source, R.id.BlockText1TIL, "field 'uiMFSSectorB1TIL'", TextInputLayout.class);
    target.uiMFSSectorB2TIL = Utils.findRequiredViewAsType(source, R.id.BlockText2TIL, "field 'uiMFSSectorB2TIL'", TextInputLayout.class);
    // This sector group is bound from plain ids (SectorNumberText, BlockText*, BlockCode*,
    // KeyCodeA/B, AccessCondition, KeyMode). The Mifare1k_ group further down has the same shape
    // under prefixed ids plus a Valid check box, so matching fields exist in both groups.
    target.uiMFSSectorB0CMET = Utils.findRequiredViewAsType(source, R.id.BlockCode0, "field 'uiMFSSectorB0CMET'", ColorMaskEditText.class);
    target.uiMFSSectorB1CMET = Utils.findRequiredViewAsType(source, R.id.BlockCode1, "field 'uiMFSSectorB1CMET'", ColorMaskEditText.class);
    target.uiMFSSectorB2CMET = Utils.findRequiredViewAsType(source, R.id.BlockCode2, "field 'uiMFSSectorB2CMET'", ColorMaskEditText.class);
    target.uiMFSSectorKeyACMET = Utils.findRequiredViewAsType(source, R.id.KeyCodeA, "field 'uiMFSSectorKeyACMET'", ColorMaskEditText.class);
    target.uiMFSSectorKeyBCMET = Utils.findRequiredViewAsType(source, R.id.KeyCodeB, "field 'uiMFSSectorKeyBCMET'", ColorMaskEditText.class);
    target.uiMFSSectorAccessBitsCMET = Utils.findRequiredViewAsType(source, R.id.AccessCondition, "field 'uiMFSSectorAccessBitsCMET'", ColorMaskEditText.class);
    target.uiMFSectorKeyModeSwitch = Utils.findRequiredViewAsType(source, R.id.KeyMode, "field 'uiMFSectorKeyModeSwitch'", Switch.class);
    // Start of the Mifare1k_ group: a sector label, three TextInputLayout wrappers, a Valid check
    // box, then three block fields, two key fields and one access field, all as ColorMaskEditText.
    target.uiMF1KSectorTV = Utils.findRequiredViewAsType(source, R.id.Mifare1k_Sector, "field 'uiMF1KSectorTV'", TextView.class);
    target.uiMF1KB0TIL = Utils.findRequiredViewAsType(source, R.id.Mifare1k_BlockText0TIL, "field 'uiMF1KB0TIL'", TextInputLayout.class);
    target.uiMF1KB1TIL = Utils.findRequiredViewAsType(source, R.id.Mifare1k_BlockText1TIL, "field 'uiMF1KB1TIL'", TextInputLayout.class);
    target.uiMF1KB2TIL = Utils.findRequiredViewAsType(source, R.id.Mifare1k_BlockText2TIL, "field 'uiMF1KB2TIL'", TextInputLayout.class);
    target.uiMF1KValidCheckBox = Utils.findRequiredViewAsType(source, R.id.Mifare1k_Valid, "field 'uiMF1KValidCheckBox'", CheckBox.class);
    target.uiMF1KB0CMET = Utils.findRequiredViewAsType(source, R.id.Mifare1k_BlockCode0, "field 'uiMF1KB0CMET'", ColorMaskEditText.class);
    target.uiMF1KB1CMET = Utils.findRequiredViewAsType(source, R.id.Mifare1k_BlockCode1, "field 'uiMF1KB1CMET'", ColorMaskEditText.class);
    target.uiMF1KB2CMET = Utils.findRequiredViewAsType(source, R.id.Mifare1k_BlockCode2, "field 'uiMF1KB2CMET'", ColorMaskEditText.class);
    target.uiMF1KKeyACMET = Utils.findRequiredViewAsType(source, R.id.Mifare1k_KeyCodeA, "field 'uiMF1KKeyACMET'", ColorMaskEditText.class);
    target.uiMF1KKeyBCMET = Utils.findRequiredViewAsType(source, R.id.Mifare1k_KeyCodeB, "field 'uiMF1KKeyBCMET'", ColorMaskEditText.class);
    target.uiMF1KAccessBitsCMET = Utils.findRequiredViewAsType(source, R.id.Mifare1k_AccessCondition, "field 'uiMF1KAccessBitsCMET'", ColorMaskEditText.class);
    // Memory-key controls: a Switch and the AddressRangeStartText label, with the
    // AddressRangeStart spinner and the MemoryKeyCodePanel container bound further down.
    target.uiMemCodeBtnSwitch = Utils.findRequiredViewAsType(source, R.id.MemoryKeyCodeButton, "field 'uiMemCodeBtnSwitch'", Switch.class);
    target.uiMemAddressStartRange = Utils.findRequiredViewAsType(source, R.id.AddressRangeStartText, "field 'uiMemAddressStartRange'", TextView.class);
    // Containers are bound as LinearLayout, so EditSMKeyLayout, MemoryKeyLayout, Mifare1kLayout,
    // AddressRangeLayout and MemoryKeyCodePanel must be LinearLayouts or subclasses in the layout.
    target.uiEditSMKeyLayout = Utils.findRequiredViewAsType(source, R.id.EditSMKeyLayout, "field 'uiEditSMKeyLayout'", LinearLayout.class);
    target.uiMemoryKeyLayout = Utils.findRequiredViewAsType(source, R.id.MemoryKeyLayout, "field 'uiMemoryKeyLayout'", LinearLayout.class);
    target.uiMifare1kLayout = Utils.findRequiredViewAsType(source, R.id.Mifare1kLayout, "field 'uiMifare1kLayout'", LinearLayout.class);
    target.uiSectorNumber = Utils.findRequiredViewAsType(source, R.id.SectorNumber, "field 'uiSectorNumber'", Spinner.class);
    target.uiAddressRangeLayout = Utils.findRequiredViewAsType(source, R.id.AddressRangeLayout, "field 'uiAddressRangeLayout'", LinearLayout.class);
    target.uiMemCodePanelLayout = Utils.findRequiredViewAsType(source, R.id.MemoryKeyCodePanel, "field 'uiMemCodePanelLayout'", LinearLayout.class);
    target.uiAddressRangeSpinner = Utils.findRequiredViewAsType(source, R.id.AddressRangeStart, "field 'uiAddressRangeSpinner'", Spinner.class);
    // Mifare1kIndex is bound as the HorizontalScrollView itself, not as a layout inside it.
    target.uiMF1kIndexPanel = Utils.findRequiredViewAsType(source, R.id.Mifare1kIndex, "field 'uiMF1kIndexPanel'", HorizontalScrollView.class);
    // The buttons are bound last, so a missing button id fails only after every other field has
    // been set.
    target.uiNoBtn = Utils.findRequiredViewAsType(source, R.id.addaddress_negative, "field 'uiNoBtn'", Button.class);
    target.uiYesBtn = Utils.findRequiredViewAsType(source, R.id.addaddress_positive, "field 'uiYesBtn'", Button.class);
  }

  @Override
  public void unbind() {
    // Reads target into a local first, so the field can be cleared before the views are released.
    AddEditFragment target = this.target;
    // A repeated call finds target null and throws IllegalStateException instead of touching the
    // fragment again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target drops this binding's hold on the fragment and arms the check above for any
    // later call.
    this.target = null;

    // Nulls the same 48 fields the constructor assigned, in the same order, so the fragment keeps
    // no reference to the old view tree. A field added to the constructor needs a matching line
    // here.
    target.uiStreetACTV = null;
    target.uiHouseET = null;
    target.uiHousingET = null;
    target.uiPorchET = null;
    target.uiRoomET = null;
    target.uiAddressCommentET = null;
    target.uiCommentET = null;
    target.uiCrcSwitch = null;
    target.uiKeyCodeET = null;
    target.uiAddressTV = null;
    target.uiKeyTypeTextSpinnerTV = null;
    target.uiKeyTypeTextTV = null;
    target.uiCodeTextTv = null;
    target.uiKeyTypeSpinner = null;
    target.uiMFSSectorNumberTV = null;
    target.uiMFSSectorB0TIL = null;
    target.uiMFSSectorB1TIL = null;
    target.uiMFSSectorB2TIL = null;
    target.uiMFSSectorB0CMET = null;
    target.uiMFSSectorB1CMET = null;
    target.uiMFSSectorB2CMET = null;
    target.uiMFSSectorKeyACMET = null;
    target.uiMFSSectorKeyBCMET = null;
    target.uiMFSSectorAccessBitsCMET = null;
    target.uiMFSectorKeyModeSwitch = null;
    target.uiMF1KSectorTV = null;
    target.uiMF1KB0TIL = null;
    target.uiMF1KB1TIL = null;
    target.uiMF1KB2TIL = null;
    target.uiMF1KValidCheckBox = null;
    target.uiMF1KB0CMET = null;
    target.uiMF1KB1CMET = null;
    target.uiMF1KB2CMET = null;
    target.uiMF1KKeyACMET = null;
    target.uiMF1KKeyBCMET = null;
    target.uiMF1KAccessBitsCMET = null;
    target.uiMemCodeBtnSwitch = null;
    target.uiMemAddressStartRange = null;
    target.uiEditSMKeyLayout = null;
    target.uiMemoryKeyLayout = null;
    target.uiMifare1kLayout = null;
    target.uiSectorNumber = null;
    target.uiAddressRangeLayout = null;
    target.uiMemCodePanelLayout = null;
    target.uiAddressRangeSpinner = null;
    target.uiMF1kIndexPanel = null;
    target.uiNoBtn = null;
    target.uiYesBtn = null;
  }
}
