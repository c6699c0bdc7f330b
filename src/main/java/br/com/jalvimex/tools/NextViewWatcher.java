package br.com.jalvimex.tools;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Moves the focus to the next view once the watched field holds the given number of characters.
 */
public class NextViewWatcher implements TextWatcher {

    private int mLength;
    private View mNext;

    public NextViewWatcher(int length, View next) {
        this.mLength = length;
        this.mNext = next;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() >= mLength) {
            mNext.requestFocus();
        }
    }
}
