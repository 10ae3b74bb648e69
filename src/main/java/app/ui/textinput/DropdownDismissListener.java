/*
 * When the dropdown popup closes, records that it was dismissed and the time in milliseconds, then
 * has the controller update its dropdown state to false.
 */
package app.ui.textinput;

import android.widget.AutoCompleteTextView;

public class DropdownDismissListener implements AutoCompleteTextView.OnDismissListener {
    public final DropdownController helper;

    public DropdownDismissListener(DropdownController dropdownController) {
        this.helper = dropdownController;
    }

    @Override // android.widget.AutoCompleteTextView.OnDismissListener
    public void onDismiss() {
        this.helper.popupDismissed = true;
        this.helper.lastDismissTime = System.currentTimeMillis();
        DropdownController.updateDropdownState(this.helper, false);
    }
}
