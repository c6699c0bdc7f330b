/*
 * Shared player for the single beep sound. It keeps the default non-looping mode, so stop releases
 * it after each beep.
 */
package br.com.jalvimex.tools.beep;

import br.com.jalvimex.R;

/**
 * Class to play a single beep
 */

public class SingleBeepSingleton extends BeepSingleton {

    private static SingleBeepSingleton mInstance;

    public static SingleBeepSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new SingleBeepSingleton();
        }
        return mInstance;
    }

    private SingleBeepSingleton() {
        super(R.raw.singlebeep);
    }


}
