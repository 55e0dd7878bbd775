/*
 * Shows the settings screen from an XML preference resource and adds one action to it: clearing
 * the waybill history. Tapping that preference opens a yes/no dialog. Yes starts a background task
 * that deletes every stored waybill, then shows a success or failure toast. No just closes the
 * dialog.
 */
package app.courier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import net.ralnelix.rajaongkir.R;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before findPreference, because the preference with the key "clearHistory" comes
        // from this resource.
        addPreferencesFromResource(R.xml.preferences);

        // This key has to exist in the XML, because the listener is set without a null check.
        findPreference("clearHistory").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.clear_waybills_history_dialog_confirm_title));
                builder.setMessage(getResources().getString(R.string.clear_waybills_history_dialog_confirm_message));
                builder.setPositiveButton(getResources().getString(R.string.dialog_yes_label),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The task runs off the UI thread, so the dialog can be dismissed at once
                        // while deletion goes on.
                        new ClearHistoryTask().execute((Void) null);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.dialog_no_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    /**
     * Deletes the history in the background and reports the outcome with a toast.
     */
    private class ClearHistoryTask extends AsyncTask<Void, Void, Boolean> {
        // Taken while the fragment is attached, so the toast can still be shown after it is not.
        private final Context appContext = getActivity().getApplicationContext();

        protected Boolean doInBackground(Void... none) {
            // Checks that the fragment is still attached when the task runs. If the user has left,
            // nothing is deleted and the failure toast is shown.
            Activity activity = getActivity();

            if(activity != null && isAdded()) {
                WaybillDatabase db = new WaybillDatabase(activity);
                db.deleteAll();
                return true;
            }else{
                return false;
            }
        }

        /**
         * Runs on the UI thread and uses the application context captured earlier, so the toast
         * does not depend on the fragment still being attached.
         */
        protected void onPostExecute(Boolean result) {
            if(result) {
                Toast.makeText(appContext, appContext.getString(R.string.clear_history_toast_success_message), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(appContext, appContext.getString(R.string.clear_history_toast_failed_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
