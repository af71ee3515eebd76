/*
 * Fetches the input method service from a Context, passing it through a generic helper that casts
 * the untyped system service lookup.
 */
package com.pelsatix.ldxdevicepassport.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class ContextUtils {

    public static InputMethodManager getInputMethodManager(Context context) {
        return getSystemService(context, Context.INPUT_METHOD_SERVICE);
    }

    @SuppressWarnings("unchecked")
    private static <T> T getSystemService(Context context, String name) {
        // The cast is unchecked; a service name not matching T fails with ClassCastException at
        // the caller's assignment.
        return (T) context.getSystemService(name);
    }
}
