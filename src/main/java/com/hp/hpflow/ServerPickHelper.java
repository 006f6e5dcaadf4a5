/*
 * Asks the user once which production server region to use and stores the answer in the app's
 * preferences. showServerChoice opens a dialog that cannot be cancelled, with a UK and a US
 * button; each button opens a confirmation alert, and Continue saves the choice on a background
 * thread and then closes the chooser. Saving sets a choice-made flag and the server id, then asks
 * the app context to switch to production servers. hasAcceptedServerSelection reads that flag, so
 * callers can skip the dialog once a choice exists.
 */
package com.hp.hpflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hp.hpflow.util.AndroidCompat;

/**
 * helper class for popping the "pick a server" dialog.
 *
 */
public class ServerPickHelper {
    private static SharedPreferences getFlowPreferences(){
        return AppContext.getAppContext().getPreferencesManager();
    }

    /**
     * Gives false until a server has been confirmed, including on a first run with no stored
     * preference.
     */
    public static boolean hasAcceptedServerSelection(Context context){
        SharedPreferences sp = getFlowPreferences();
        return sp.getBoolean(AppContext.SERVER_CHOICE_MADE,false);
    }

    /**
     * The flag and the server id are committed together before setProductionServers runs, so the
     * switch happens only after the choice is stored.
     */
    private static void saveSettingsInPreferenceAndSetServer(final int gotServer){
        SharedPreferences sp = getFlowPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(AppContext.SERVER_CHOICE_MADE,true);
        editor.putInt(AppContext.SERVER_CHOSEN,gotServer);
        AndroidCompat.sharedPrefsCommitEdit(editor);
        AppContext.getAppContext().setProductionServers();
    }


    /**
     * Returns at once and does the preference write on an AsyncTask worker thread, so the caller
     * may continue before the save has finished.
     */
    private static void setAcceptedServerAsUS(Context context){
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                saveSettingsInPreferenceAndSetServer(AppContext.SERVER_US);
                return null;
            }
        }.execute();

    }

    private static void setAcceptedServerAsUK(Context context){
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                saveSettingsInPreferenceAndSetServer(AppContext.SERVER_UK);
                return null;
            }
        }.execute();
    }

    public static void showServerChoice(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.server_choice_dialog);
        dialog.setTitle(activity.getString(R.string.flow_server_connection_text));
        // The chooser cannot be dismissed with back or outside taps, so it stays open until one
        // server is confirmed.
        dialog.setCancelable(false);

        Button ukButton = (Button) dialog.findViewById(R.id.dialogButtonUK);
        ukButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                // The confirmation string is formatted with the UK host name and rendered as HTML,
                // so its markup is shown styled.
                String strWithServerFilled = String.format(activity.getString(R.string.confirmation_server_message),"www.uk-server.example");
                alertDialogBuilder.setMessage(Html.fromHtml(strWithServerFilled));
                alertDialogBuilder.setPositiveButton(activity.getString(R.string.flow_text_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        setAcceptedServerAsUK(activity);
                        // The chooser closes right away, while the save started just above may
                        // still be running.
                        dialog.dismiss();
                    }
                });

                // No closes only the confirmation alert, which leaves the chooser open so another
                // server can be picked.
                alertDialogBuilder.setNegativeButton(activity.getString(R.string.flow_common_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                // The message view is looked up after show() because the alert only builds its
                // views then; before that the lookup would return null.
                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
            }
        });

        // Same flow as the UK button, but with the US host in the message and SERVER_US saved.
        Button usButton = (Button) dialog.findViewById(R.id.dialogButtonUS);
        usButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                String strWithServerFilled = String.format(activity.getString(R.string.confirmation_server_message),"www.us-server.example");
                alertDialogBuilder.setMessage(Html.fromHtml(strWithServerFilled));
                alertDialogBuilder.setPositiveButton(activity.getString(R.string.flow_text_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        setAcceptedServerAsUS(activity);
                        dialog.dismiss();
                    }
                });

                alertDialogBuilder.setNegativeButton(activity.getString(R.string.flow_common_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
            }
        });

        dialog.show();
    }
}
