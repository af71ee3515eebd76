/*
 * Unchecked wrapper that callers catch without showing any toast.
 */
package com.pelsatix.ldxdevicepassport;

public final class RedirectException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RedirectException(Exception e) {
        super(e);
    }
}
