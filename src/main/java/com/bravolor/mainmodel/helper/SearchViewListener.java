/*
 * Re-declares the three TextWatcher callbacks unchanged, so an implementer receives text changes
 * before, during and after each edit.
 */
package com.bravolor.mainmodel.helper;

import android.text.Editable;
import android.text.TextWatcher;

public interface SearchViewListener extends TextWatcher{
    @Override
    void beforeTextChanged(CharSequence s, int start, int count, int after);

    @Override
    void onTextChanged(CharSequence s, int start, int before, int count);

    @Override
    void afterTextChanged(Editable s);
}
