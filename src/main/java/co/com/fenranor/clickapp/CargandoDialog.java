/*
 * Builds a "Cargando..." progress dialog inside a DialogFragment. Both the dialog and the fragment
 * are set not cancelable, so back presses and outside touches leave it up until code dismisses it.
 */
package co.com.fenranor.clickapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public class CargandoDialog  extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("cargandodialog", "pasa");
        ProgressDialog dialog = new ProgressDialog(getActivity());
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        dialog.setMessage("Cargando...");
        dialog.setCancelable(false);
        setCancelable(false);
        return dialog;
    }

}
