/*
 * Manages the caption row under a TextInputLayout: error and helper text views are added into a
 * row built on first use, and caption changes switch which one shows, with or without a fade and
 * slide. Caption states are ints mapped by getCaptionView, where 1 is the error view, 2 the helper
 * view and any other value no view. visibleState is what is on screen and captionState the target;
 * switchCaptionState moves from one to the other and, when animated, updates visibleState only
 * once the animation ends. removeCaptionView expects a view earlier added by addIndicatorView,
 * since only that call raises the child counters.
 */
package app.ui.textinput;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.animation.AnimatorSetCompat;
import com.google.android.material.textfield.TextInputLayout;
import com.smart.smartbmsEN.R;

import java.util.ArrayList;
import java.util.List;

public final class IndicatorController {
    /**
     * Distance in pixels that an incoming caption slides down from, read once from a dimension
     * resource.
     */
    public final float captionTranslationY;
    public final Context context;
    /**
     * Number of views inside errorFrame; when it drops to zero the frame is hidden.
     */
    public int errorFrameChildCount;
    public LinearLayout indicatorLayout;
    public Typeface typeface;
    /**
     * Number of views added through addIndicatorView, those in errorFrame included; when it drops
     * to zero the whole row is hidden.
     */
    public int childCount;
    public FrameLayout errorFrame;
    /**
     * The caption AnimatorSet in flight, or null; its own end listener clears it.
     */
    public Animator runningAnimator;
    public int visibleState;
    public int captionState;
    public CharSequence errorText;
    public boolean errorEnabled;
    public TextView errorView;
    public int errorTextAppearance;
    public ColorStateList errorTextColor;
    public CharSequence helperText;
    public boolean helperTextEnabled;
    public TextView helperTextView;
    public int helperTextAppearance;
    public ColorStateList helperTextColor;
    public final TextInputLayout textInputLayout;

    /**
     * Copies the EditText's start and end padding onto the row, with zero top and bottom, so
     * captions line up with the typed text; does nothing until both the row and the EditText
     * exist.
     */
    public void alignPaddingWithEditText() {
        boolean z = true;
        if (this.indicatorLayout == null || this.textInputLayout.getEditText() == null) {
            z = false;
        }
        if (z) {
            LinearLayout linearLayout = this.indicatorLayout;
            EditText editText = this.textInputLayout.getEditText();
            linearLayout.setPaddingRelative(editText.getPaddingStart(), 0, this.textInputLayout.getEditText().getPaddingEnd(), 0);
        }
    }

    public final void addCaptionAnimators(List<Animator> captionAnimatorList, boolean captionVisible, TextView captionTextView, int captionIdentifier, int previousCaptionState, int currentCaptionState) {
        // Adds animators only for a caption that is enabled, has a view, and is either leaving or
        // arriving. An arriving caption fades to 1 over 167 ms and slides from
        // -captionTranslationY to 0 over 217 ms; a leaving one only fades to 0. Example: going
        // from error (1) to helper (2), the helper view gets the fade-in and slide and the error
        // view gets the fade-out.
        if (captionTextView != null && captionVisible && (captionIdentifier == currentCaptionState || captionIdentifier == previousCaptionState)) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(captionTextView, View.ALPHA, (currentCaptionState == captionIdentifier) ? 1.0f : 0.0f);
            objectAnimator.setDuration(167L);
            objectAnimator.setInterpolator(AnimationUtils.LINEAR_INTERPOLATOR);
            captionAnimatorList.add(objectAnimator);
            if (currentCaptionState == captionIdentifier) {
                ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(captionTextView, View.TRANSLATION_Y, -this.captionTranslationY, 0.0f);
                objectAnimator2.setDuration(217L);
                objectAnimator2.setInterpolator(AnimationUtils.LINEAR_OUT_SLOW_IN_INTERPOLATOR);
                captionAnimatorList.add(objectAnimator2);
            }
        }
    }

    public boolean hasErrorText() {
        // True only while the target state is error, the error view exists and errorText is
        // non-empty; updateCaptionState sets errorText to null, so this is false after it runs.
        return this.captionState == 1 && this.errorView != null && !TextUtils.isEmpty(this.errorText);
    }

    public void removeCaptionView(TextView textView, int n) {
        LinearLayout linearLayout = this.indicatorLayout;
        if (linearLayout == null) {
            return;
        }
        // indexes 0 and 1 live inside the error frame
        boolean inErrorFrame = n == 0 || n == 1;
        // When errorFrame is null the view is removed from the row directly, even for indexes 0
        // and 1.
        if (inErrorFrame && this.errorFrame != null) {
            int remaining = this.errorFrameChildCount - 1;
            this.errorFrameChildCount = remaining;
            FrameLayout frameLayout = this.errorFrame;
            if (remaining == 0) {
                frameLayout.setVisibility(View.GONE);
            }
            this.errorFrame.removeView((View)textView);
        } else {
            linearLayout.removeView((View)textView);
        }
        // The row counter drops on every removal, whichever container held the view.
        n = this.childCount - 1;
        this.childCount = n;
        LinearLayout linearLayout2 = this.indicatorLayout;
        if (n == 0) {
            linearLayout2.setVisibility(View.GONE);
        }
    }

    public final boolean shouldAnimateCaptionChange(TextView textView, CharSequence charSequence) {
        TextInputLayout textInputLayout = this.textInputLayout;
        // Animates only when the layout has been laid out and is enabled, and the change would be
        // seen: the target state differs from the shown one, there is no view to compare, or the
        // view's text differs from the new text.
        return textInputLayout.isLaidOut() && this.textInputLayout.isEnabled() && (this.captionState != this.visibleState || textView == null || !TextUtils.equals((CharSequence)textView.getText(), (CharSequence)charSequence));
    }

    public final void switchCaptionState(final int previousState, final int currentState, boolean animate) {
        // The animated path runs even when both states are equal; its end listener then only
        // settles the views in place.
        if (animate) {
            AnimatorSet animatorSet = new AnimatorSet();
            this.runningAnimator = animatorSet;
            ArrayList<Animator> arrayList = new ArrayList<>();
            this.addCaptionAnimators(arrayList, this.helperTextEnabled, this.helperTextView, 2, previousState, currentState);
            this.addCaptionAnimators(arrayList, this.errorEnabled, this.errorView, 1, previousState, currentState);
            AnimatorSetCompat.playTogether(animatorSet, arrayList);
            final TextView previousCaptionView = this.getCaptionView(previousState);
            final TextView currentCaptionView = this.getCaptionView(currentState);
            animatorSet.addListener((Animator.AnimatorListener)new AnimatorListenerAdapter(){

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Committing the state here rather than at start keeps visibleState at the old
                    // value while the animation runs. The outgoing caption becomes INVISIBLE, so
                    // it keeps its space, and error text is cleared only after it has faded out.
                    IndicatorController.this.visibleState = currentState;
                    IndicatorController.this.runningAnimator = null;
                    if (previousCaptionView != null) {
                        previousCaptionView.setVisibility(View.INVISIBLE);
                        if (previousState == 1) {
                            TextView errorTextView = IndicatorController.this.errorView;
                            if (errorTextView != null) {
                                errorTextView.setText(null);
                            }
                        }
                    }
                    // The incoming caption settles whole even when there was no caption before.
                    if (currentCaptionView != null) {
                        currentCaptionView.setTranslationY(0.0f);
                        currentCaptionView.setAlpha(1.0f);
                    }
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    // The incoming view has to be made visible at start, or its fade-in would not
                    // be seen.
                    if (currentCaptionView != null) {
                        currentCaptionView.setVisibility(View.VISIBLE);
                    }
                }
            });
            animatorSet.start();
        } else if (currentState != previousState) {
            if (currentState != 0) {
                TextView captionView = this.getCaptionView(currentState);
                if (captionView != null) {
                    captionView.setVisibility(View.VISIBLE);
                    captionView.setAlpha(1.0f);
                }
            }
            if (previousState != 0) {
                TextView captionView = this.getCaptionView(previousState);
                if (captionView != null) {
                    captionView.setVisibility(View.INVISIBLE);
                    if (previousState == 1) {
                        captionView.setText(null);
                    }
                }
            }
            this.visibleState = currentState;
        }
        // Runs on both paths so the layout re-queries its drawable state after the switch.
        this.textInputLayout.refreshDrawableState();
    }

    public IndicatorController(TextInputLayout textInputLayout) {
        this.context = textInputLayout.getContext();
        this.textInputLayout = textInputLayout;
        this.captionTranslationY = this.context.getResources().getDimensionPixelSize(R.dimen.design_textinput_caption_translate_y);
    }

    public void addIndicatorView(TextView textView, int n) {
        // The row is built once, on the first added view: a horizontal LinearLayout appended to
        // the text input layout, errorFrame as its first child, then a Space with weight 1 that
        // takes the leftover width and pushes views added after it to the far end.
        if (this.indicatorLayout == null && this.errorFrame == null) {
            this.indicatorLayout = new LinearLayout(this.context);
            this.indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
            this.textInputLayout.addView((View)this.indicatorLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.errorFrame = new FrameLayout(this.context);
            this.indicatorLayout.addView((View)this.errorFrame, -1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Space space = new Space(this.context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0, 1.0f);
            this.indicatorLayout.addView((View)space, (ViewGroup.LayoutParams)layoutParams);
            if (this.textInputLayout.getEditText() != null) {
                this.alignPaddingWithEditText();
            }
        }
        // indexes 0 and 1 live inside the error frame
        boolean inErrorFrame = n == 0 || n == 1;
        // Views at indexes 0 and 1 stack inside errorFrame; any other view goes into the row at
        // index n, a position among the row's children, where the frame sits at 0 and the Space at
        // 1 when the row is first built.
        if (inErrorFrame) {
            this.errorFrame.setVisibility(View.VISIBLE);
            this.errorFrame.addView((View)textView);
            ++this.errorFrameChildCount;
        } else {
            this.indicatorLayout.addView((View)textView, n);
        }
        this.indicatorLayout.setVisibility(View.VISIBLE);
        ++this.childCount;
    }

    public void cancelRunningAnimator() {
        // Cancelling an Android animator also delivers onAnimationEnd, so the end listener in
        // switchCaptionState still commits visibleState and resets the views.
        Animator animator = this.runningAnimator;
        if (animator != null) {
            animator.cancel();
        }
    }

    public final TextView getCaptionView(int capText) {
        // Maps state 1 to errorView and 2 to helperTextView; any other state, 0 included, gives
        // null.
        return capText != 1 ? (capText != 2 ? null : this.helperTextView) : this.errorView;
    }

    public int getErrorTextColor() {
        TextView textView = errorView;
        // Returns -1 when there is no error view.
        int n = textView != null ? textView.getCurrentTextColor() : -1;
        return n;
    }

    public void updateCaptionState() {
        this.errorText = null;
        this.cancelRunningAnimator();
        // Only while the error is shown does this choose a new target: 2 if helper text is enabled
        // and non-empty, otherwise 0; in any other shown state captionState is kept. Example:
        // error shown and helper enabled with text "Hint" gives target 2, so the helper replaces
        // the error.
        int visibState = this.visibleState;
        boolean capTextEnabled = this.helperTextEnabled;
        CharSequence charSequence = this.helperText;
        if (visibState == 1) {
            capTextEnabled = capTextEnabled && !TextUtils.isEmpty((CharSequence)charSequence);
            visibState = capTextEnabled ? 2 : 0;
            this.captionState = visibState;
        }
        // Whether to animate is decided by comparing the error view's text against null as the new
        // text.
        this.switchCaptionState(this.visibleState, this.captionState, this.shouldAnimateCaptionChange(this.errorView, null));
    }
}
