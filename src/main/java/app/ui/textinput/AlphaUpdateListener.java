/*
 * On every animation frame, copies the animator's current value into the alpha of the controller's
 * end icon; the cast requires an animator that produces Float values.
 */
package app.ui.textinput;

import android.animation.ValueAnimator;

public class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final DropdownController helper;

    public AlphaUpdateListener(DropdownController dropdownController) {
        this.helper = dropdownController;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float floatValue = (Float) valueAnimator.getAnimatedValue();
        this.helper.endIconView.setAlpha(floatValue);
    }
}
