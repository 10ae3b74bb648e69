package app.ui.textinput;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.smart.smartbmsEN.R;

/**
 * End icon that opens and closes the dropdown of the layout's AutoCompleteTextView. The icon is
 * checked while the dropdown is open; a change fades it out, flips it and fades it back in.
 */
public class DropdownController extends EndIconDelegate {
    public boolean endIconChecked;
    public boolean popupDismissed;
    public long lastDismissTime;
    public ValueAnimator fadeOutAnimator;
    public ValueAnimator dropdownAnimator;

    public DropdownController(TextInputLayout textInputLayout) {
        super(textInputLayout);
    }

    public static void updateDropdownState(DropdownController dropdownController, boolean checked) {
        if (dropdownController.endIconChecked != checked) {
            dropdownController.endIconChecked = checked;
            dropdownController.dropdownAnimator.cancel();
            // AnimatorEndListener applies the checked state and starts dropdownAnimator.
            dropdownController.fadeOutAnimator.start();
        }
    }

    public ValueAnimator createAlphaAnimator(long duration, float... values) {
        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.setInterpolator(AnimationUtils.LINEAR_INTERPOLATOR);
        animator.setDuration(duration);
        animator.addUpdateListener(new AlphaUpdateListener(this));
        return animator;
    }

    @Override
    public void setUp() {
        this.dropdownAnimator = createAlphaAnimator(67L, 0.0f, 1.0f);
        this.fadeOutAnimator = createAlphaAnimator(50L, 1.0f, 0.0f);
        this.fadeOutAnimator.addListener(new AnimatorEndListener(this));
        this.textInputLayout.setEndIconDrawable(AppCompatResources.getDrawable(this.context, R.drawable.mtrl_dropdown_arrow));
        this.textInputLayout.setEndIconVisible(true);
        final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) this.textInputLayout.getEditText();
        autoCompleteTextView.setOnDismissListener(new DropdownDismissListener(this));
        this.textInputLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the icon first dismisses an open popup; that same tap must not reopen it.
                boolean justDismissed = popupDismissed && System.currentTimeMillis() - lastDismissTime < 300L;
                popupDismissed = false;
                if (justDismissed) {
                    return;
                }
                updateDropdownState(DropdownController.this, !endIconChecked);
                if (endIconChecked) {
                    autoCompleteTextView.requestFocus();
                    autoCompleteTextView.showDropDown();
                } else {
                    autoCompleteTextView.dismissDropDown();
                }
            }
        });
    }
}
