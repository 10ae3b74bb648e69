/*
 * Turns the end icon into a show/hide toggle for the EditText's text. The text counts as masked
 * when its transformation method is a PasswordTransformationMethod, and the icon's checked state
 * is kept as the opposite of that: on attach, before every text change, and through the click
 * handler that swaps the method. setUp installs the icon drawable, its description and the click
 * handler, and registers the attach and end-icon-mode listeners; leaving the toggle mode puts
 * masking back.
 */
package app.ui.textinput;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.textfield.TextInputLayout;
import com.smart.smartbmsEN.R;

public class PasswordToggleEndIconDelegate extends EndIconDelegate {
    public final TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // Resyncing before each edit means a transformation changed by other code shows up in
            // the icon on the next keystroke.
            PasswordToggleEndIconDelegate.this.endIconView.setChecked(!PasswordToggleEndIconDelegate.isPasswordMasked(PasswordToggleEndIconDelegate.this));
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }
    };
    public final TextInputLayout.OnEditTextAttachedListener layoutStateListener = new TextInputLayout.OnEditTextAttachedListener() {

        @Override // com.google.android.material.textfield.TextInputLayout.OnEditTextAttachedListener
        public void onEditTextAttached(TextInputLayout textInputLayout) {
            EditText editText = textInputLayout.getEditText();
            textInputLayout.setEndIconVisible(true);
            PasswordToggleEndIconDelegate.this.endIconView.setChecked(!PasswordToggleEndIconDelegate.isPasswordMasked(PasswordToggleEndIconDelegate.this));
            // Removing the watcher before adding it keeps a single copy registered when the same
            // EditText is attached more than once.
            editText.removeTextChangedListener(PasswordToggleEndIconDelegate.this.passwordWatcher);
            editText.addTextChangedListener(PasswordToggleEndIconDelegate.this.passwordWatcher);
        }
    };
    public final TextInputLayout.OnEndIconChangedListener endIconModeListener = new TextInputLayout.OnEndIconChangedListener() {

        @Override // com.google.android.material.textfield.TextInputLayout.OnEndIconChangedListener
        public void onEndIconChanged(TextInputLayout textInputLayout, int previousIcon) {
            EditText editText = textInputLayout.getEditText();
            // Leaving the password toggle mode puts the field back to masked text.
            if (editText != null && previousIcon == TextInputLayout.END_ICON_PASSWORD_TOGGLE) {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    };

    /**
     * False when no EditText is attached, so the icon is then set to checked, the unmasked look.
     */
    public static boolean isPasswordMasked(PasswordToggleEndIconDelegate passwordToggleEndIconDelegate) {
        EditText editText = passwordToggleEndIconDelegate.textInputLayout.getEditText();
        return editText != null && (editText.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    public PasswordToggleEndIconDelegate(TextInputLayout textInputLayout) {
        super(textInputLayout);
    }

    @Override
    public void setUp() {
        this.textInputLayout.setEndIconDrawable(AppCompatResources.getDrawable(this.context, R.drawable.design_password_eye));
        this.textInputLayout.setEndIconContentDescription(this.textInputLayout.getResources().getText(R.string.password_toggle_content_description));
        this.textInputLayout.setEndIconOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EditText editText = PasswordToggleEndIconDelegate.this.textInputLayout.getEditText();
                if (editText != null) {
                    // The cursor position is saved before the method is swapped and restored
                    // after; getSelectionEnd gives -1 when there is none, and that case is
                    // skipped.
                    int selectionEnd = editText.getSelectionEnd();
                    // Masked text becomes plain through a null method; plain text becomes masked
                    // through the shared PasswordTransformationMethod instance.
                    editText.setTransformationMethod(PasswordToggleEndIconDelegate.isPasswordMasked(PasswordToggleEndIconDelegate.this) ? null : PasswordTransformationMethod.getInstance());
                    if (selectionEnd >= 0) {
                        editText.setSelection(selectionEnd);
                    }
                }
            }
        });
        // Icon syncing and the text watcher are set up in the attach listener rather than here, so
        // they take effect only once an EditText is attached.
        this.textInputLayout.addOnEditTextAttachedListener(this.layoutStateListener);
        this.textInputLayout.addOnEndIconChangedListener(this.endIconModeListener);
    }
}
