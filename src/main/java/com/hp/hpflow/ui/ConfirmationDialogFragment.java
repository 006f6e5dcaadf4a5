/*
 * Builds an AlertDialog from resource ids and format arguments kept in the fragment's arguments
 * bundle, so the dialog can be rebuilt from them when the fragment is recreated. newInstance fills
 * the bundle, the caller then sets a listener, and onCreateDialog reads the bundle back and wires
 * each button to that listener. The listener must be set before any button is pressed or the
 * dialog is cancelled, since every callback calls it directly.
 */
package com.hp.hpflow.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * A message with up to three buttons. Each button reports to the listener with the tag the dialog
 * was shown under; back counts as the negative button.
 */
public class ConfirmationDialogFragment extends SherlockDialogFragment {

    public interface ConfirmationDialogFragmentListener {
        public void onConfirmation(String callerTag);
        public void onNeutral(String callerTag);
        public void onCancel(String callerTag);
    }

    /**
     * Bundle keys written by newInstance and read back in onCreateDialog; both sides must use
     * these same constants for the dialog to survive recreation.
     */
    private static final String ARG_MESSAGE_RESOURCE_ID = "message_resource_id";
    private static final String ARG_MESSAGE_ARGUMENTS = "message_arguments";
    private static final String ARG_POSITIVE_BTN_RES = "positive_btn_res";
    private static final String ARG_NEUTRAL_BTN_RES = "neutral_btn_res";
    private static final String ARG_NEGATIVE_BTN_RES = "negative_btn_res";

    /**
     * Not stored in the arguments bundle, so after the fragment is recreated it stays null until
     * setOnConfirmationListener is called again.
     */
    private ConfirmationDialogFragmentListener mListener;

    /**
     * The message is getString(messageResId, messageArgs). A neutral id of -1 leaves that button
     * out.
     */
    public static ConfirmationDialogFragment newInstance(int messageResId, String[] messageArgs,
            int positiveResId, int neutralResId, int negativeResId) {
        ConfirmationDialogFragment frag = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_RESOURCE_ID, messageResId);
        args.putStringArray(ARG_MESSAGE_ARGUMENTS, messageArgs);
        args.putInt(ARG_POSITIVE_BTN_RES, positiveResId);
        args.putInt(ARG_NEUTRAL_BTN_RES, neutralResId);
        args.putInt(ARG_NEGATIVE_BTN_RES, negativeResId);
        frag.setArguments(args);
        return frag;
    }

    public void setOnConfirmationListener(ConfirmationDialogFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The Object[] cast passes the strings as the varargs array itself, so each element fills
        // one format specifier in order; for example, the array {"a.txt"} fills %1$s.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(getString(args.getInt(ARG_MESSAGE_RESOURCE_ID),
                        (Object[]) args.getStringArray(ARG_MESSAGE_ARGUMENTS)));

        int positiveResId = args.getInt(ARG_POSITIVE_BTN_RES);
        int neutralResId = args.getInt(ARG_NEUTRAL_BTN_RES);
        int negativeResId = args.getInt(ARG_NEGATIVE_BTN_RES);

        builder.setPositiveButton(positiveResId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mListener.onConfirmation(getTag());
            }
        });
        // -1 is the only value that leaves the button out; any other value, 0 included, is taken
        // as a string resource id.
        if (neutralResId != -1) {
            builder.setNeutralButton(neutralResId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mListener.onNeutral(getTag());
                }
            });
        }
        builder.setNegativeButton(negativeResId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mListener.onCancel(getTag());
            }
        });
        return builder.create();
    }

    /**
     * Cancelling the dialog does not run the negative button's click listener, so onCancel is
     * forwarded here to give both paths the same callback.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onCancel(getTag());
    }
}
