/*
 * Offers static entry points that each build a fresh JNIAsyncTask for one mode, set the inputs
 * that mode reads, and execute it. Every call returns at once, and its result arrives later
 * through the given Handler or a broadcast.
 */
package br.com.jalvimex.core.handlers;

import android.content.Context;
import android.os.Handler;

import br.com.jalvimex.core.objects.JalviMex;
import br.com.jalvimex.core.objects.Sinalizador;
import br.com.jalvimex.file.Configuration;
import br.com.jalvimex.file.PontoData;

public class JNICaller {
	/**
	 * The modes that JNIAsyncTask.doInBackground switches on.
	 */
	static final int START = 1;
	static final int BEEP = 3;
	static final int STOP = 2;
	static final int GPS = 4;
	static final int APAGAR = 5;
	static final int NOVO = 6; 

	/**
	 * The outcome arrives on activityHandler as WHAT_START_LINCE or WHAT_START_LINCE_ERRO.
	 */
	public static void startLince(Handler activityHandler) {
		JNIAsyncTask jniAsyncTask = new JNIAsyncTask(START);
		jniAsyncTask.setHandler(activityHandler);
		jniAsyncTask.execute();
	}

	public static void stopLince() {
		Configuration config = Configuration.getInstance();
		// The stored state is skipped when no Configuration exists, but the native stop runs
		// either way.
		if (null != config) {
			config.jalviMex.state = PontoData.STATE_STOPPED;
		}
		// STOP and BEEP tasks get no handler, since their actions send no message.
		JNIAsyncTask jniAsyncTask = new JNIAsyncTask(STOP);
		jniAsyncTask.execute();
	}

	public static void updateBeepTime() {
		JNIAsyncTask jniAsyncTask = new JNIAsyncTask(BEEP);
		jniAsyncTask.execute();
	}

	public static void CoreProcessaPonto(int lat, int lon, int vel, int az,
			int alt, int time, Context context) {
		// No handler is set; the result goes out as an INTENT_PROCESS_POINT broadcast through
		// context.
		JNIAsyncTask jniAsyncTask = new JNIAsyncTask(GPS);
		jniAsyncTask.setGPSData(lat, lon, vel, az, alt, time);
		jniAsyncTask.setContext(context);
		jniAsyncTask.execute();
	}

	public static void apagaPonto(Sinalizador sinalizador, Handler activityHandler) {
		JNIAsyncTask jniAsyncTask = new JNIAsyncTask(APAGAR);
		jniAsyncTask.setHandler(activityHandler);
		jniAsyncTask.setPonto(sinalizador);
		jniAsyncTask.execute();
	}

	public static void adicionaPonto(Handler activityHandler, JalviMex newPonto, int maxspeed) {
		JNIAsyncTask jniAsyncTask = new JNIAsyncTask(NOVO);
		jniAsyncTask.setHandler(activityHandler);
		jniAsyncTask.setPonto(newPonto);
		jniAsyncTask.setMaxSpeed(maxspeed);
		jniAsyncTask.execute();
	}
}
