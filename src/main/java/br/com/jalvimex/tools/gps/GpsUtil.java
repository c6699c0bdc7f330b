package br.com.jalvimex.tools.gps;

/**
 * Leitura de sentencas NMEA
 */
public class GpsUtil {

    /**
     * Altitude above mean sea level, in meters, of a GGA sentence ($GPGGA, $GNGGA...): its tenth
     * field. Null for any other sentence, or a GGA sentence without a readable altitude.
     */
    public static Double getAltitudeMeanSeaLevel(String nmea) {
        if (nmea == null) {
            return null;
        }
        String[] fields = nmea.trim().split(",");
        if (fields.length < 10 || !fields[0].startsWith("$") || !fields[0].endsWith("GGA")) {
            return null;
        }
        try {
            return Double.parseDouble(fields[9]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
