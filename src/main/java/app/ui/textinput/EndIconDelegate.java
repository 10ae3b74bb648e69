package app.ui.textinput;

import android.content.Context;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;
import com.smart.smartbmsEN.R;

/**
 * Base of the end icon behaviours: holds the layout, its context and its end icon view.
 */
public abstract class EndIconDelegate {
    public TextInputLayout textInputLayout;
    public Context context;
    public CheckableImageButton endIconView;

    public EndIconDelegate(TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
        this.context = textInputLayout.getContext();
        this.endIconView = textInputLayout.findViewById(R.id.text_input_end_icon);
    }

    public abstract void setUp();
}
