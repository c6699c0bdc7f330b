/*
 * Holds one processed-point reply that Gson parses from coreProcessaPonto's JSON, so the field
 * names must match the JSON keys. JNIAsyncTask compares vel_gps with vel_limite to stop beeping,
 * and passes idTab and indice to coreApagaPonto when a point is deleted.
 */
package br.com.jalvimex.core.objects;

public class Sinalizador {

	public int tempo_ao_ponto;
	public int tempo_ao_pontoX10;
	public int distancia_ao_ponto;
	public int distancia_perpend;
	public int vel_gps;
	public int indice;
	public int vel_limite;
	// azimute
	public int azimute;
	public int azimuteGPS; // azimute do gps
	// controle
	public int idTab;
	public int tipo;
	public int origem;
	public int led;
	public int beep;
	public int tecla_on;
	public int ponto_marcado;
	public int ponto_apagado;
	public int aproximando;
	public int vPontoMarcado;
	// ponto GPS
	public JalviMex jalviMex;

	@Override
	public String toString() {
		// Throws NullPointerException when jalviMex is null, as when the JSON lacks it.
		return "Sinalizador = {\n" +
				"\ttempo_ao_ponto=" + tempo_ao_ponto + ",\n" +
				"\ttempo_ao_pontoX10=" + tempo_ao_pontoX10 + ",\n" +
				"\tdistancia_ao_ponto=" + distancia_ao_ponto + ",\n" +
				"\tdistancia_perpend=" + distancia_perpend + ",\n" +
				"\tvel_gps=" + vel_gps + ",\n" +
				"\tindice=" + indice + ",\n" +
				"\tvel_limite=" + vel_limite + ",\n" +
				"\tazimute=" + azimute + ",\n" +
				"\tazimuteGPS=" + azimuteGPS + ",\n" +
				"\tidTab=" + idTab + ",\n" +
				"\ttipo=" + tipo + ",\n" +
				"\torigem=" + origem + ",\n" +
				"\tled=" + led + ",\n" +
				"\tbeep=" + beep + ",\n" +
				"\ttecla_on=" + tecla_on + ",\n" +
				"\tponto_marcado=" + ponto_marcado + ",\n" +
				"\tponto_apagado=" + ponto_apagado + ",\n" + 
				"\taproximando=" + aproximando + ",\n" +
				"\tvPontoMarcado=" + vPontoMarcado + ",\n" +
				jalviMex.toString() + 
				"}\n";
	}
	
}
