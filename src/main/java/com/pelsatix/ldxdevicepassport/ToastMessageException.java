/*
 * Unchecked wrapper carrying a string resource id that the catching code shows as a long toast.
 */
package com.pelsatix.ldxdevicepassport;

public final class ToastMessageException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private int resId;

    public ToastMessageException(Exception e, int resId) {
        super(e);
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
