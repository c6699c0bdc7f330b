/*
 * Shared looping player for the double beep sound. The instance is created lazily and set to loop
 * before its first start.
 */
package br.com.jalvimex.tools.beep;

import br.com.jalvimex.R;

/**
 * Class to play the double beep in a loop
 */

public class DoubleBeepSingleton extends BeepSingleton {

    private static BeepSingleton mInstance;

    public static BeepSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new DoubleBeepSingleton();
            mInstance.setLooping(true);
        }
        return mInstance;
    }

    private DoubleBeepSingleton() {
        super(R.raw.doublebeep2);
    }


}
