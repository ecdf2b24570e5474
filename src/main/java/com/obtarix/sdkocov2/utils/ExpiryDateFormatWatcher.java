/*
 * TextWatcher that formats an expiry field as MM/ while the user types. Two digits that form a
 * month from 1 to 12 get a slash appended. A single digit above 1 becomes a zero-padded month with
 * a slash. A two-digit value outside 1 to 12 sets an error on the field, and any other input
 * clears it.
 */
package com.obtarix.sdkocov2.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class ExpiryDateFormatWatcher implements TextWatcher {


    EditText validValue;

    public ExpiryDateFormatWatcher(EditText validValue) {
        this.validValue = validValue;
    }

    private static final char separator = '/';

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean valid = true;

        // The before == 0 check limits this branch to insertions, so deleting "12/" back to "12"
        // does not re-add the slash. Typing "1" then "2" gives "12/"; "13" sets the error.
        if (s.length() == 2 && before == 0) {
            if(Integer.parseInt(s.toString()) >= 1 && Integer.parseInt(s.toString()) <= 12)
            {
               String str = s.toString()+"/";
                validValue.setText(str);
                validValue.setSelection(str.length());
            }else
            {
                valid = false;
            }
        } else if(s.length() == 1){
            // A first digit from 2 to 9 cannot start a two-digit month, so "5" becomes "05/" and
            // the cursor moves to the end.
            if(Integer.parseInt(s.toString()) > 1)
            {

               String str = "0"+s.toString() +"/";
                validValue.setText(str);
                validValue.setSelection(str.length());

            }
        }

        if(!valid)
        {
            validValue.setError("Enter a valid date: MM/YY");
        }
        else
        {
            validValue.setError(null);
        }

    }
}
