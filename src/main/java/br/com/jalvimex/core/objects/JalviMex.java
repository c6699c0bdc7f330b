/*
 * Holds plain GPS point fields that are filled directly or by Gson through Sinalizador. toString
 * prints them as a tab-indented block, which Sinalizador.toString nests inside its own output.
 */
package br.com.jalvimex.core.objects;

public class JalviMex {
	public int lat;
	public int longt;
	public int veloc;
	public int decveloc;
	public int azimute;
	public int alt;
	public String dh;
	public int recepcao;
	public int fix;
	public int numSat;
	
	@Override
	public String toString() {
		return "\tJalviMex = {\n" +
				"\t\tlat=" + lat + ",\n" +
				"\t\tlongt=" + longt + ",\n" +
				"\t\tveloc=" + veloc + ",\n" +
				"\t\tdecveloc=" + decveloc + ",\n" +
				"\t\tazimute=" + azimute + ",\n" +
				"\t\talt=" + alt + ",\n" +
				"\t\tdh='" + dh + "',\n" +
				"\t\trecepcao=" + recepcao + ",\n" +
				"\t\tfix=" + fix + ",\n" +
				"\t\tnumSat=" + numSat + "\t}\n";
	}
}
