/*
 * Shows a password prompt as an AlertDialog and reports OK and Cancel presses to a fragment that
 * implements the nested listener interface. newInstance stores that fragment as the target
 * fragment. Each button press looks the fragment up again through getListener, so the callbacks
 * reach whatever instance the fragment manager holds at click time. Cancel goes through
 * AlertDialog's own button handling, while OK gets a plain view click listener so that pressing it
 * does not close the dialog.
 */
package com.pelsatix.ldxdevicepassport;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class EnterPasswordDialogFragment extends DialogFragment {

    public interface EnterPasswordDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * @param listener the fragment that listens; kept as target fragment so that it is found again after recreation.
     */
    public static EnterPasswordDialogFragment newInstance(Fragment listener) {
        EnterPasswordDialogFragment dialogFragment = new EnterPasswordDialogFragment();
        // No code here reads the request code; results go through the listener interface instead.
        dialogFragment.setTargetFragment(listener, 0);
        return dialogFragment;
    }

    /**
     * The target fragment must implement EnterPasswordDialogListener, or this cast throws
     * ClassCastException at the first button press.
     */
    private EnterPasswordDialogListener getListener() {
        return (EnterPasswordDialogListener) getTargetFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_enter_password_title)
                .setView(R.layout.dialog_enter_password)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        getListener().onDialogNegativeClick(EnterPasswordDialogFragment.this);
                    }
                })
                .create();

        // The listener decides whether the dialog closes, so OK is hooked once the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button once the dialog is shown. Setting the view's
                // own listener replaces AlertDialog's handler, which is why OK does not dismiss
                // the dialog by itself.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getListener().onDialogPositiveClick(EnterPasswordDialogFragment.this);
                    }
                });
            }
        });
        return dialog;
    }
}
