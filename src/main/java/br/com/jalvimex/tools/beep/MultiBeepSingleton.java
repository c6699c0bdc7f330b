package br.com.jalvimex.tools.beep;

import br.com.jalvimex.R;

/**
 * Class to play the fixed radar beep in a loop
 */

public class MultiBeepSingleton extends BeepSingleton {

    private static BeepSingleton mInstance;

    /**
     * Created once and set to loop, so stop() pauses rather than discarding the player.
     */
    public static BeepSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new MultiBeepSingleton();
            mInstance.setLooping(true);
        }

        return mInstance;
    }

    private MultiBeepSingleton() {
        super(R.raw.radarfixo);
    }

}
