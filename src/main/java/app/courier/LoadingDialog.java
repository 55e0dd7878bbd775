/*
 * Wraps a progress dialog that shows a fixed message from resources and cannot be cancelled by the
 * user. dismiss checks isShowing first, so calling it while the dialog is hidden does nothing.
 */
package app.courier;

import android.app.ProgressDialog;
import android.content.Context;

import net.ralnelix.rajaongkir.R;

public class LoadingDialog {
    private ProgressDialog dialog;

    public LoadingDialog(Context context) {
        dialog = new ProgressDialog(context, 0);
        dialog.setMessage(context.getResources().getString(R.string.progress_dialog_message));
        dialog.setCancelable(false);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }
}
