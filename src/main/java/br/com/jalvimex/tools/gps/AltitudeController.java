/*
 * Turns raw NMEA sentences into altitude updates for one listener. Two adapters feed the same
 * parser: one for the OnNmeaMessageListener API from Android N, and one for the older
 * GpsStatus.NmeaListener. Callers register whichever one their API level supports.
 */
package br.com.jalvimex.tools.gps;

import android.location.GpsStatus;
import android.location.OnNmeaMessageListener;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * Classe para trabalhar a altitude media do mar pegada da NMEA
 */

public class AltitudeController {

    private AltitudeChangeInterface mListener = null;

    public AltitudeController(@NonNull AltitudeChangeInterface listener) {
        this.mListener = listener;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public OnNmeaMessageListener getOnNmeaMessageListener() {
        return new OnNmeaMessageListener() {
            @Override
            public void onNmeaMessage(String nmea, long timestamp) {
                getAltitudeFromNmeaMessage(nmea);
            }
        };
    }

    public GpsStatus.NmeaListener getGPSStatusNmeaListener() {
        return new GpsStatus.NmeaListener() {
            @Override
            public void onNmeaReceived(long timestamp, String nmea) {
                getAltitudeFromNmeaMessage(nmea);
            }
        };
    }

    public void getAltitudeFromNmeaMessage(String message) {
        Double altitudeMSL = GpsUtil.getAltitudeMeanSeaLevel(message);

        // A null result, zero and negative values are all dropped, so the listener only hears
        // heights above sea level.
        if (altitudeMSL != null && altitudeMSL > 0) {
            mListener.onAltitudeChange(altitudeMSL);
        }
    }
}
