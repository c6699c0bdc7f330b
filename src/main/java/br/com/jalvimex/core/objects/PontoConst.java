/*
 * Groups the shared constants: the user messages chosen for the core's start result codes, the
 * broadcast intent actions with their extra keys, and the Handler message codes that JNIAsyncTask
 * sends back to the activity.
 */
package br.com.jalvimex.core.objects;

public class PontoConst {
	public static final String domain = "www.vendor-site.example";
	public static final int LED_PONTO_COM_PARDAL = 3;
	/**
	 * checkError maps result 1 to the start-ok text, 2 to the table-update warning, 3 to the
	 * license warning, 4 to the expired text, 5 to MSG_ERROR_LINCE_TABLE, and any other value to
	 * MSG_ERROR_START_LINCE.
	 */
	public static final String MSG_INFO_LINCE_START_OK = "Ponto GPS iniciado com sucesso.";
	public static final String MSG_WARNING_LINCE_TABLE_UPDATE = "A tabela de pontos atual não é atualizada a algum tempo. Sugere-se conectar à internet e clicar no botão atualizar.";
	public static final String MSG_WARNING_LINCE_LICENSE_UPDATE = "Sua Assinatura de Pontos está para vencer.";
	public static final String MSG_ERROR_LINCE_TABLE_EXPIRED = "Sua licença JalviMex venceu, seu uso será limitado.";
	public static final String MSG_ERROR_LINCE_TABLE = "A tabela de pontos está com problemas. Sugere-se conectar à internet e clicar no botão atualizar. ";
	public static final String MSG_ERROR_START_LINCE = "Não foi possível iniciar o LinceCore. Atualize os pontos.";
	
	/**
	 * These are intent actions for broadcasts, each paired where needed with the extra key that
	 * carries its payload; JNIAsyncTask sends INTENT_PROCESS_POINT with the core's JSON under
	 * INTENT_PROCESS_POINT_DATA.
	 */
	public static final String INTENT_LOCATION_CHANGE = "br.com.appcriativo.lincegps.intent.locationchange";
	public static final String INTENT_LOCATION_CHANGE_DATA = "INTENT_LOCATION_CHANGE_DATA";
	public static final String INTENT_PROCESS_POINT = "br.com.appcriativo.lincegps.intent.processpoint";
	public static final String INTENT_PROCESS_POINT_DATA = "INTENT_LOCATION_CHANGE_DATA";
	public static final String INTENT_GPS_ON = "br.com.appcriativo.lincegps.intent.gpson";
	public static final String INTENT_GPS_OFF = "br.com.appcriativo.lincegps.intent.gpsoff";
	public static final String INTENT_TOKEN_ERROR = "br.com.appcriativo.lincegps.intent.tokenerror";
	public static final String INTENT_CHECK_FOR_UPDATES = "br.com.appcriativo.lincegps.intent.checkforupdates";
	public static final String INTENT_CHECK_FOR_UPDATES_DATA = "INTENT_CHECK_FOR_UPDATES_DATA";
	public static final String INTENT_CHECK_FOR_UPDATES_ERROR = "br.com.appcriativo.lincegps.intent.checkforupdates.error";
	public static final String INTENT_WEBFORMS = "br.com.appcriativo.lincegps.intent.webforms";
	public static final String INTENT_MESSAGE_CTR = "br.com.appcriativo.lincegps.intent.message.ctr";
	public static final String INTENT_MESSAGE_CTR_DATA = "br.com.appcriativo.lincegps.intent.message.ctr.data";
	
	/**
	 * Handler message codes: the clock tick, and JNIAsyncTask's start ok, start error, delete and
	 * new point results.
	 */
	public static final int WHAT_UPDATE_TIM_TV = 0;
	/**
	 * START_LINCE carries a PontoState in msg.obj, START_LINCE_ERRO carries nothing, and
	 * APAGA_PONTO and GRAVA_PONTO each carry the core's int result boxed as an Integer.
	 */
	public static final int WHAT_START_LINCE = 1;
	public static final int WHAT_START_LINCE_ERRO = 2;
	public static final int WHAT_LINCE_APAGA_PONTO = 3;
	public static final int WHAT_LINCE_GRAVA_PONTO = 4;
	
	public static final int INTENT_WEBFORMS_FIRSTACCESS = 0;
	public static final int INTENT_WEBFORMS_UPDATE = 1;
	
}
