/*
 * Checks that SoftInputUtils shows the keyboard through a fragment, keeps it shown when asked
 * twice, and hides it again.
 */
package com.pelsatix.ldxdevicepassport.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class SoftInputUtilsTest {

    @Test
    public void showThroughAFragmentKeepsTheKeyboardShownUntilHidden() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        EditText editText = new EditText(activity);
        activity.setContentView(editText);
        editText.requestFocus();
        Fragment fragment = new Fragment();
        // The fragment has no view of its own; the focused EditText belongs to the activity it is
        // attached to.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        ShadowInputMethodManager inputMethodManager = shadowOf(ContextUtils.getInputMethodManager(activity));

        SoftInputUtils.showSoftInput(fragment);
        assertTrue(inputMethodManager.isSoftInputVisible());

        // A second show must not toggle the keyboard off.
        SoftInputUtils.showSoftInput(fragment);
        assertTrue(inputMethodManager.isSoftInputVisible());

        SoftInputUtils.hideSoftInput(fragment);
        assertFalse(inputMethodManager.isSoftInputVisible());
    }
}
