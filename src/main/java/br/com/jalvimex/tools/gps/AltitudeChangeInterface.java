package br.com.jalvimex.tools.gps;

/**
 * Interface para ser implementada pelas classes que querem ser acionadas pelo metodo onAltitudeChange
 */
public interface AltitudeChangeInterface {

    /**
     * Called only with altitudes greater than zero above mean sea level.
     */
    void onAltitudeChange(double altitude);

}
