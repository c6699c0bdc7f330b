/*
 * Gson target for verifyLinceState's reply; JNIAsyncTask fills msg afterward.
 */
package br.com.jalvimex.core.objects;

public class PontoState {
	public int result;
	public String msg;
	public DATETIME_ end;

	public class DATETIME_ {
		public int dia;
		public int mes;
		public int ano;
	}
}
