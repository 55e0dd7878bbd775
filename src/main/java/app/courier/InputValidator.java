/*
 * Checks a form field and, on failure, puts an error message on the field. Each method returns
 * whether the field passed. A passing field's existing error is not cleared here.
 */
package app.courier;

import android.content.res.Resources;
import android.widget.EditText;

import java.util.List;

import net.ralnelix.rajaongkir.R;

public class InputValidator {

    /**
     * Empty text gives the empty-field warning. Any text that Integer.parseInt rejects gives the
     * integer warning. For example, "1.5", "abc" and "3000000000" (outside the int range) all
     * fail, while "-3" and "0" pass.
     */
    public static boolean validateWeight(EditText input, Resources resources) {
        int errorMessage = R.string.inputWeightIntegerWarning;

        if(input.length() == 0) {
            errorMessage = R.string.inputEmptyWarning;
        }else {
            String inputString = input.getText().toString();

            try {
                Integer.parseInt(inputString);

                return true;
            }catch(NumberFormatException e) {
            }
        }

        input.setError(resources.getString(errorMessage));

        return false;
    }

    public static boolean validateCity(EditText input, Resources resources, List<String> validCities) {
        String errorMessage;

        if(input.length() == 0) {
            errorMessage = resources.getString(R.string.inputEmptyWarning);
        }else {
            // The match is exact and case-sensitive against the whole list, so "jakarta" fails if
            // the list holds "Jakarta".
            if(!validCities.contains(input.getText().toString())) {
                // The error repeats the entered text before the warning, so the user can see which
                // value was rejected.
                errorMessage = input.getText().toString() + " " + resources.getString(R.string.inputInvalidWarning);
            }else {
                return true;
            }
        }

        input.setError(errorMessage);

        return false;
    }

}
