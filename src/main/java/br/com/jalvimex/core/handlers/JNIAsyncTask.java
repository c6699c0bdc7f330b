/*
 * Runs one native core operation per task on a background thread, choosing it by the mode that
 * JNICaller passes in. JNICaller builds each task, sets only the inputs that mode reads, and then
 * executes it. doInBackground dispatches to a private action, which calls a native method. Start,
 * delete and new-point results return as messages to the caller's Handler, while processed GPS
 * points go out as a broadcast carrying the core's JSON. The static isRunning flag is shared by
 * all tasks: a successful START sets it, STOP clears it, and BEEP, NOVO, APAGAR and GPS do nothing
 * while it is false.
 */
package br.com.jalvimex.core.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import br.com.jalvimex.core.objects.PontoConst;
import br.com.jalvimex.core.objects.JalviMex;
import br.com.jalvimex.core.objects.PontoState;
import br.com.jalvimex.core.objects.Sinalizador;
import br.com.jalvimex.log.LogManager;
import br.com.jalvimex.tools.beep.MultiBeepSingleton;

import com.google.gson.Gson;

class JNIAsyncTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Holds one of JNICaller's mode constants; the private no-arg constructor leaves it 0, which
	 * matches no case, so such a task does nothing.
	 */
	private int mMode;
	/**
	 * Raw GPS values handed unchanged to coreProcessaPonto; only GPS mode reads them.
	 */
	private int mLat;
	private int mLon;
	private int mVel;
	private int mAz;
	private int mAlt;
	private int mTime;
	private Sinalizador mSinalizador;
	private Handler mHandler;
	/**
	 * Static so the core's running state carries over from one task to the next.
	 */
	private static boolean isRunning = false;
	private Context mContext;
	/**
	 * Read only in NOVO mode, as is mMaxSpeed.
	 */
	private JalviMex mPonto;
	private int mMaxSpeed;

	public JNIAsyncTask(int mode) {
		super();
		mMode = mode;
	}

	private JNIAsyncTask() {
	}

	public void setGPSData(int lat, int lon, int vel, int az, int alt, int time) {
		mLat = lat;
		mLon = lon;
		mVel = vel;
		mAz = az;
		mAlt = alt;
		mTime = time;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// No null checks here; each action dereferences the fields that its mode's JNICaller entry
		// point sets before execute.
		switch (mMode) {
		case JNICaller.BEEP:
			// When the core is not running, BEEP, NOVO, APAGAR and GPS are skipped silently, so no
			// message or broadcast follows.
			if (isRunning) {
				actionUpdateBeepTime();
			}
			break;
		case JNICaller.START:
			actionStartLince();
			break;
		// STOP calls the native stop even when isRunning is already false.
		case JNICaller.STOP:
			actionStopLince();
			break;
		case JNICaller.NOVO:
			if (isRunning) {
				actionNovoPonto();
			}
			break;
		case JNICaller.APAGAR:
			if (isRunning) {
				actionApagaPonto();
			}
			break;
		case JNICaller.GPS:
			if (isRunning) {
				actionCoreProcessaPonto();
			}
			break;
		default:
			break;
		}
		return null;
	}

	private void actionNovoPonto() {
		Log.d("CoreGravaPonto", "Saving new point entry");
		// Seconds, as in actionStartLince: milliseconds overflow an int.
		int time = (int) (System.currentTimeMillis() / 1000L);
		// The native argument order puts alt and azimute before lat and longt.
		int resposta = coreNovoPonto(mPonto.alt, mPonto.azimute, mPonto.lat, mPonto.longt, mMaxSpeed, time);
		Log.d("CoreGravaPonto", "New entry saved");
		// The int result arrives boxed as an Integer in msg.obj.
		Message msg = mHandler.obtainMessage(PontoConst.WHAT_LINCE_GRAVA_PONTO);
		msg.obj = resposta;
		mHandler.sendMessage(msg);
	}

	private void actionApagaPonto() {
		LogManager.getInstance().addLog("CoreApagaPonto: idtab: " + mSinalizador.idTab + ", index: " + mSinalizador.indice);
		int resposta = coreApagaPonto(mSinalizador.idTab, mSinalizador.indice);
		LogManager.getInstance().addLog("CoreApagaPonto: result: " + resposta);
		// mSinalizador and mHandler must be set before execute.
		Message msg = mHandler.obtainMessage(PontoConst.WHAT_LINCE_APAGA_PONTO);
		msg.obj = resposta;
		mHandler.sendMessage(msg); 
	}

	private void actionStartLince() {
		// A START while already running returns without sending the handler any message.
		if (!isRunning) {
			int response = startLinceGPS();
			// Zero from the core means the start failed. The handler then gets
			// WHAT_START_LINCE_ERRO and isRunning stays false.
			if (response != 0) {
				int time = (int) (System.currentTimeMillis() / 1000L);
				String json = verifyLinceState(time);
				Gson gson = new Gson();
				PontoState pontoState;
				try {
					// Gson gives null for a null reply, so reading result then throws, and the
					// catch reports it as WHAT_START_LINCE_ERRO.
					pontoState = gson.fromJson(json, PontoState.class);
					// Set before checkError, which stops the core again for code 5 and unknown codes.
					isRunning = pontoState != null;
					// checkError may stop the core, yet the handler still gets WHAT_START_LINCE;
					// for example, result 5 leaves isRunning false and msg set to
					// MSG_ERROR_LINCE_TABLE.
					pontoState.msg = checkError(pontoState.result);
					Message msg = mHandler.obtainMessage(PontoConst.WHAT_START_LINCE);
					msg.obj = pontoState;
					mHandler.sendMessage(msg); 
				} catch (Exception e) {
					mHandler.sendEmptyMessage(PontoConst.WHAT_START_LINCE_ERRO);
					e.printStackTrace();
				}
			} else {
				mHandler.sendEmptyMessage(PontoConst.WHAT_START_LINCE_ERRO);
			}
		}
	}

	private void actionUpdateBeepTime() {
		updateBeepTime();
	}

	private void actionStopLince() {
		stopLinceGPS();
		isRunning = false;
	}

	private void actionCoreProcessaPonto() {
		Sinalizador sinalizador;
		// mContext is set only by CoreProcessaPonto, which this mode relies on for the broadcast
		// below.
		String json = coreProcessaPonto(mLat, mLon, mVel, mAz, mAlt, mTime);
		Gson gson = new Gson();
		sinalizador = gson.fromJson(json, Sinalizador.class);
		if (sinalizador != null) {
			// Beeping stops only when the speed is strictly below the limit, so vel_gps 80 against
			// vel_limite 90 stops it, while 90 against 90 leaves it sounding.
			if (sinalizador.vel_gps < sinalizador.vel_limite) {
				MultiBeepSingleton.getInstance().stop();
			} 
		}

		// The broadcast goes out even when the JSON parsed to null, carrying the raw string either
		// way.
		Intent processPointBroadcastIntent = new Intent(PontoConst.INTENT_PROCESS_POINT);
		processPointBroadcastIntent.putExtra(PontoConst.INTENT_PROCESS_POINT_DATA, json);
		mContext.sendBroadcast(processPointBroadcastIntent);

	}

	/**
	 * Results 1 to 4 keep the core running; 5, and any other value such as 0 or a negative one,
	 * stop it first.
	 */
	private String checkError(int result) {
		switch (result) {
		case 1:
			return PontoConst.MSG_INFO_LINCE_START_OK;
		case 2:
			return PontoConst.MSG_WARNING_LINCE_TABLE_UPDATE;
		case 3:
			return PontoConst.MSG_WARNING_LINCE_LICENSE_UPDATE;
		case 4:
			return PontoConst.MSG_ERROR_LINCE_TABLE_EXPIRED;
		case 5:
			actionStopLince();
			return PontoConst.MSG_ERROR_LINCE_TABLE;
		default:
			actionStopLince();
			return PontoConst.MSG_ERROR_START_LINCE;
		}
	}

	/**
	 * These native methods are called only from the actions above, so each runs on the task's
	 * background thread.
	 */
	private native void updateBeepTime();

	private native String coreProcessaPonto(int lat, int lon, int vel, int az,
			int alt, int time);

	private native int startLinceGPS();

	private native void stopLinceGPS();

	private native String verifyLinceState(int time);

	private native int coreApagaPonto(int id, int i);

	private native int coreNovoPonto(int alt, int azimute, int lat, int longt,
			int maxspeed, int timein_s);

	/**
	 * The Sinalizador overload feeds APAGAR, and the JalviMex overload below feeds NOVO.
	 */
	public void setPonto(Sinalizador sinalizador) {
		mSinalizador = sinalizador;
	}

	public void setPonto(JalviMex ponto) {
		mPonto = ponto;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setMaxSpeed(int maxSpeed) {
		mMaxSpeed = maxSpeed;
	}

}
