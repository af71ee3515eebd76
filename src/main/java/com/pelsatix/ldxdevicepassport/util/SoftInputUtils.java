package com.pelsatix.ldxdevicepassport.util;

import android.app.Activity;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

public final class SoftInputUtils {

    /**
     * @param fragment {@code Fragment} which has an {@code Activity}.
     */
    public static void hideSoftInput(Fragment fragment) {
        // getActivity() is null once the fragment is detached, which makes the Activity overload
        // throw NullPointerException.
        hideSoftInput(fragment.getActivity());
    }

    /**
     * @param fragment {@code Fragment} which has an {@code Activity}.
     */
    public static void showSoftInput(Fragment fragment) {
        showSoftInput(fragment.getActivity());
    }

    /**
     * @param activity {@code Activity}
     */
    public static void hideSoftInput(Activity activity) {
        IBinder windowToken = activity.getWindow().getDecorView().getWindowToken();
        // HIDE_NOT_ALWAYS leaves a keyboard shown with SHOW_FORCED on screen.
        ContextUtils.getInputMethodManager(activity)
                .hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * @param activity {@code Activity}
     */
    public static void showSoftInput(Activity activity) {
        // Shows the keyboard for the focused view; a keyboard already on screen stays shown.
        ContextUtils.getInputMethodManager(activity)
                .showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
    }
}
