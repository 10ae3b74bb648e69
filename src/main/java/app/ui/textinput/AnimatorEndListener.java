/*
 * When the watched animation ends, applies the controller's endIconChecked flag to the end icon
 * and then starts the controller's dropdown animator, so the two animations run one after the
 * other.
 */
package app.ui.textinput;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class AnimatorEndListener extends AnimatorListenerAdapter {
    public final DropdownController helper;

    public AnimatorEndListener(DropdownController dropdownController) {
        this.helper = dropdownController;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animator) {
        this.helper.endIconView.setChecked(this.helper.endIconChecked);
        this.helper.dropdownAnimator.start();
    }
}
