/*
 * Runs the end icon delegates and IndicatorController on a real TextInputLayout shown in an
 * AppCompatActivity under Robolectric. layoutWith wraps an EditText in a new layout, makes it the
 * activity's content and runs pending main-looper work before any delegate is built. idle moves
 * the paused main looper's clock forward, which is how the fade animations and the caption
 * animator run to their end. Each test sets up one part, drives it by clicks, edits or field
 * changes, and checks the views it touches.
 */
package app.ui.textinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.smart.smartbmsEN.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The text-input parts on a real TextInputLayout, shown in an activity as a layout would. */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    /**
     * A new activity is built for each test, so layouts from one test never reach another.
     */
    AppCompatActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * setContentView replaces the content, so a second call in the same test detaches the previous
     * layout.
     */
    TextInputLayout layoutWith(EditText editText) {
        TextInputLayout layout = new TextInputLayout(activity);
        layout.addView(editText);
        activity.setContentView(layout);
        idle(0);
        return layout;
    }

    /**
     * idleFor advances the looper clock and runs every task that falls due, animation frames
     * included. idle(0) runs only what is already due.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void passwordToggleMasksAndUnmasks() {
        EditText editText = new EditText(activity);
        TextInputLayout layout = layoutWith(editText);
        // The delegate is built after the layout is attached because EndIconDelegate looks up the
        // end icon view in its constructor.
        PasswordToggleEndIconDelegate delegate = new PasswordToggleEndIconDelegate(layout);
        delegate.setUp();
        assertNotNull(layout.getEndIconDrawable());
        assertEquals(activity.getText(R.string.password_toggle_content_description), layout.getEndIconContentDescription());
        assertTrue(layout.isEndIconVisible());

        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.setText("secret");
        // The caret at 3 checks that toggling the mask keeps the selection where it was.
        editText.setSelection(3);
        assertFalse(delegate.endIconView.isChecked());
        delegate.endIconView.performClick();
        assertNull(editText.getTransformationMethod());
        assertEquals(3, editText.getSelectionEnd());
        // Editing between the click and the check shows the checked state survives a text change:
        // checked while the text is plain, unchecked while it is masked.
        editText.getText().insert(3, "x");
        assertTrue(delegate.endIconView.isChecked());
        delegate.endIconView.performClick();
        assertTrue(editText.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The insert of "x" at 3 moved the caret to 4, and masking again keeps it there.
        assertEquals(4, editText.getSelectionEnd());
        editText.getText().insert(4, "y");
        assertFalse(delegate.endIconView.isChecked());

        // leaving mode 1: material's own listener is cleared so that the delegate's does the masking
        EditText other = new EditText(activity);
        TextInputLayout otherLayout = layoutWith(other);
        otherLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        // The other layout is put in password-toggle mode first, and its listeners are cleared
        // before the delegate's setUp.
        otherLayout.clearOnEndIconChangedListeners();
        new PasswordToggleEndIconDelegate(otherLayout).setUp();
        // The mask is removed by hand, so a masked field after the mode change can only come from
        // the delegate's own handling.
        other.setTransformationMethod(null);
        otherLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
        assertTrue(other.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void clearTextLeavesNoWorkingEndIcon() {
        EditText editText = new EditText(activity);
        TextInputLayout layout = layoutWith(editText);
        // setUp runs on a layout that is already in clear-text mode and has text. The checks cover
        // what setUp leaves behind: no drawable, no description, and a click that keeps "abc".
        layout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        editText.setText("abc");
        ClearTextEndIconDelegate delegate = new ClearTextEndIconDelegate(layout);
        delegate.setUp();
        assertNull(layout.getEndIconDrawable());
        assertNull(layout.getEndIconContentDescription());
        delegate.endIconView.performClick();
        assertEquals("abc", editText.getText().toString());
    }

    @Test
    public void indicatorRowAddsRemovesAndSwitchesCaptions() {
        TextInputLayout layout = layoutWith(new EditText(activity));
        IndicatorController indicator = new IndicatorController(layout);
        TextView error = new TextView(activity);
        TextView helper = new TextView(activity);
        TextView counter = new TextView(activity);
        // Before any error view is set, the reported error colour is -1.
        assertEquals(-1, indicator.getErrorTextColor());
        // Indices 0 and 1 go into errorFrame and index 2 goes straight into indicatorLayout.
        // Adding them makes the row visible.
        indicator.addIndicatorView(error, 0);
        indicator.addIndicatorView(helper, 1);
        indicator.addIndicatorView(counter, 2);
        assertSame(indicator.errorFrame, error.getParent());
        assertSame(indicator.errorFrame, helper.getParent());
        assertSame(indicator.indicatorLayout, counter.getParent());
        assertEquals(View.VISIBLE, indicator.indicatorLayout.getVisibility());

        // The fields are set directly to a state where the error caption is shown: errorView holds
        // "bad" in red and captionState and visibleState are both 1.
        indicator.errorEnabled = true;
        indicator.errorView = error;
        indicator.helperTextEnabled = true;
        indicator.helperTextView = helper;
        indicator.helperText = "help";
        error.setText("bad");
        error.setTextColor(0xffff0000);
        indicator.errorText = "bad";
        indicator.captionState = 1;
        indicator.visibleState = 1;
        assertTrue(indicator.hasErrorText());
        assertEquals(0xffff0000, indicator.getErrorTextColor());
        // With the layout disabled, updateCaptionState moves to the helper caption, state 2. The
        // error view is hidden and emptied, so hasErrorText turns false.
        layout.setEnabled(false);
        indicator.updateCaptionState();
        // not animated: at once
        assertEquals(2, indicator.visibleState);
        assertEquals(View.VISIBLE, helper.getVisibility());
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertEquals("", error.getText().toString());
        assertFalse(indicator.hasErrorText());

        layout.setEnabled(true);
        error.setText("bad again");
        // With helperText empty the target is state 0. captionState takes that value at once while
        // runningAnimator is still running, and visibleState only reaches 0 when the animator
        // finishes and clears itself.
        indicator.helperText = "";
        indicator.captionState = 1;
        indicator.visibleState = 1;
        indicator.updateCaptionState();
        assertEquals(0, indicator.captionState);
        assertNotNull(indicator.runningAnimator);
        idle(500);
        assertNull(indicator.runningAnimator);
        assertEquals(0, indicator.visibleState);
        assertEquals("", error.getText().toString());

        // Removing indices 0 and 1 empties errorFrame, which goes GONE, while the counter keeps
        // the row visible. Removing the counter hides the row as well.
        indicator.removeCaptionView(error, 0);
        indicator.removeCaptionView(helper, 1);
        assertEquals(View.GONE, indicator.errorFrame.getVisibility());
        assertEquals(View.VISIBLE, indicator.indicatorLayout.getVisibility());
        indicator.removeCaptionView(counter, 2);
        assertEquals(View.GONE, indicator.indicatorLayout.getVisibility());
    }

    @Test
    public void dropdownOpensAndTheIconFollowsItsDismissal() {
        AutoCompleteTextView autoComplete = new AutoCompleteTextView(activity);
        autoComplete.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"A", "B"}));
        TextInputLayout layout = layoutWith(autoComplete);
        DropdownController controller = new DropdownController(layout);
        controller.setUp();
        // One click opens the popup. After 500 ms the 50 ms fade-out, the state flip and the 67 ms
        // fade-in have all finished, so the icon is checked at full alpha.
        controller.endIconView.performClick();
        assertTrue(autoComplete.isPopupShowing());
        idle(500);
        assertTrue(controller.endIconView.isChecked());
        assertEquals(1.0f, controller.endIconView.getAlpha(), 0.0f);

        List<Float> fadingOut = new ArrayList<>();
        // Records the icon's alpha on each fade-out frame, so the test can confirm the fade
        // reached 0 before the icon faded back in.
        controller.fadeOutAnimator.addUpdateListener(animator -> fadingOut.add(controller.endIconView.getAlpha()));
        // Dismissing the popup without a click goes through DropdownDismissListener. The
        // wall-clock dismiss time it records is what onClick compares against its 300 ms window.
        autoComplete.dismissDropDown();
        assertTrue(controller.popupDismissed);
        assertTrue(controller.lastDismissTime > 0);
        idle(500);
        assertEquals(0.0f, fadingOut.get(fadingOut.size() - 1), 0.0f);
        assertFalse(controller.endIconView.isChecked());
        assertEquals(1.0f, controller.endIconView.getAlpha(), 0.0f);
    }
}
