/*
 * Fetches a data file from a remote service and validates the stored token. checkForUpdates builds
 * a query URL from the configured id and the current month; startDownload reads a JSON reply
 * naming the file's location, downloadFile fetches its bytes and saveFile writes them to
 * internal.lp. Each outcome of this chain ends in onPostExecute, which broadcasts the result and
 * stops and possibly restarts JNICaller. updateToken separately checks the id and token, then
 * either marks the token checked in Configuration or broadcasts a token error. initParams and
 * Configuration's initialisation must both happen before any request is made.
 */
package br.com.jalvimex.file;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import br.com.jalvimex.core.handlers.JNICaller;
import br.com.jalvimex.core.objects.PontoConst;
import br.com.jalvimex.log.LogManager;
import br.com.jalvimex.tools.ByteVolleyRequest;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadFile
{
    private File			basePath;
    private Handler         mHandler;
    private Context         mCtx;

    /**
     * 120 s timeout for the two JSON requests; the file download uses 25 s.
     */
    private final int MY_SOCKET_TIMEOUT_MS = 120000;

    /**
     * SERIALNUMBER and DATE are placeholders that execute fills in.
     */
    String url = "http://www.gps-service.example/Remoto/GetD3http.php?NSE=SERIALNUMBER&NSI=SERIALNUMBER&MA=DATE&Cids=500&f=JSON";

    /**
     * Supplies the context used for the queues and broadcasts, and the files directory saveFile
     * writes to.
     */
    public void initParams(Handler handler, Context context)
    {
        this.mHandler = handler;
        basePath = context.getFilesDir();
        mCtx = context;
    }

    public void checkForUpdates()
    {
        execute();
    }

    /**
     * Uses the given context for its queue, but the error broadcast and onPostExecute use the
     * context from initParams.
     */
    public void updateToken(Context context) {

        RequestQueue queue = Volley.newRequestQueue(context);

        final Configuration config = Configuration.getInstance();

        LogManager.getInstance().addLog("DownloadFile - hasToUpdateToken - hasToUpdateToken TRUE");
        String urlString = "https://www.gps-service.example/Remoto/pg_ValidaToken/?nserie=" + config.id + "&token=" + config.token;
        System.out.println("VALIDA TOKEN CHAMADA nserie=" + config.id);
        LogManager.getInstance().addLog("DownloadFile - updateToken");

        StringRequest strRequest = new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Text may come before the JSON, so the reply is cut at the first '{'. With no
                // brace, it is handled like a network failure.
                int i = response.indexOf('{');
                if (i < 0) {
                    onPostExecute(false);
                    return;
                }
                response = response.substring(i);

                Gson converterJson = new Gson();
                GetNumberResponse getNumber = converterJson.fromJson(response, GetNumberResponse.class);

                // Only the exact status "OK" counts; it also stamps the check time, so
                // hasToUpdateToken stays false for a day.
                if (getNumber.STATUS.equals("OK")) {

                    Configuration.getInstance().setTokenChecked(true);
                    Configuration.getInstance().updateTokenRequest();

                    LogManager.getInstance().addLog("DownloadFile updateToken - Token OK ");
                } else {

                    LogManager.getInstance().addLog("DownloadFile updateToken - Token not OK ");
                    // Token state is left as it was, so hasToUpdateToken keeps returning true and
                    // the check will run again.
                    sendTokenErrorMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                onPostExecute(false);
            }
        });

        strRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue, whose threads end with it.
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(strRequest);
    }

    protected void execute()
    {
        final Configuration config = Configuration.getInstance();

        Locale locale = new Locale("pt", "br");
        Date date = new Date();
        // Month abbreviation and four-digit year, formatted for pt-BR and then upper-cased.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMyyyy", locale);
        String dateString = sdf.format(date);
        dateString = dateString.toUpperCase();

        // Both id parameters in the query receive the configured id.
        String urlString = url.replaceAll("SERIALNUMBER", config.id);
        urlString = urlString.replace("DATE", dateString);

        startDownload(urlString);
    }

    private void startDownload(String urlString) {

        RequestQueue queue = Volley.newRequestQueue(mCtx);

        LogManager.getInstance().addLog("DownloadFile - request - " + urlString);

        Log.d("URL", urlString);

        StringRequest strRequest = new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                LogManager.getInstance().addLog("DownloadFile - response - " + response);

                try {
                    // Without a '{', indexOf returns -1 and substring throws; the catch below
                    // reports this as a failure.
                    int i = response.indexOf('{');
                    response = response.substring(i);

                    Gson converterJson = new Gson();
                    DownloadFileJsonData downloadFileData = converterJson.fromJson(response, DownloadFileJsonData.class);

                    // An empty erro means success, and the file address is url + filename +
                    // ".txt". A missing erro stays null, so isEmpty throws and the catch reports a
                    // failure.
                    if (downloadFileData.erro.isEmpty()) {
                        downloadFile(downloadFileData.url + downloadFileData.filename + ".txt");
                    } else {

                        onPostExecute(false);
                    }
                } catch (Exception e) {

                    onPostExecute(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                onPostExecute(false);
            }
        });

        strRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue, whose threads end with it.
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(strRequest);
    }

    private void downloadFile (String urlString) {

        LogManager.getInstance().addLog("DownloadFile - request - " + urlString);
        RequestQueue queue = Volley.newRequestQueue(mCtx);

        Log.d("URL", urlString);

        ByteVolleyRequest byteRequest = new ByteVolleyRequest(Request.Method.GET, urlString, new Response.Listener<byte[]>(){
            @Override
            public void onResponse(byte[] response) {

                LogManager.getInstance().addLog("DownloadFile - response - " + response);

                try {

                    // A write failure is reported as false.
                    saveFile(response);

                    onPostExecute(true);
                } catch (Exception e) {

                    onPostExecute(false);
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                onPostExecute(false);
            }
        });

        // Shorter 25 s timeout for the file fetch.
        byteRequest.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(byteRequest);
    }

    private void sendTokenErrorMessage() {

        LogManager.getInstance().addLog("DownloadFile - sendTokenErrorMessage");

        Intent intent = new Intent();
        intent.setAction(PontoConst.INTENT_TOKEN_ERROR);
        mCtx.sendBroadcast(intent);
    }

    /**
     * lastUpdate is changed only in memory here; Configuration.save must run for it to persist.
     */
    protected void onPostExecute(boolean isUpdated)
    {
        LogManager.getInstance().addLog("DownloadFile - onPostExecute - " + (isUpdated ? "TRUE" : "FALSE"));

        if (isUpdated)
        {
            LogManager.getInstance().addLog("DownloadFile - onPostExecute - Updating lastUpdate");
            Configuration.getInstance().jalviMex.lastUpdate = new Date();
        }

        Intent intent = new Intent();
        intent.setAction(PontoConst.INTENT_CHECK_FOR_UPDATES);
        intent.putExtra(PontoConst.INTENT_CHECK_FOR_UPDATES_DATA, isUpdated);
        // Receivers get the outcome as a boolean extra.
        mCtx.sendBroadcast(intent);

        // recarrega o arquivo se foi baixado
        JNICaller.stopLince();
        // The default date means no file was ever obtained, whether in this run or in the saved
        // configuration.
        if (Configuration.getInstance().jalviMex.lastUpdate.compareTo(PontoData.getDefaultDate()) != 0) {

            JNICaller.startLince(mHandler);
        }
    }

    private void saveFile(byte[] content) throws IOException, InterruptedException
    {
        // Replaces any earlier internal.lp in the files directory given to initParams.
        File file = new File(basePath.getAbsolutePath() + "/internal.lp");

        if (file.exists())
        {
            file.delete();
        }

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(content);
            fos.flush();
        }

        Configuration.getInstance().jalviMex.lastUpdate = new Date();

        LogManager.getInstance().addLog("DownloadFile - LinceJava.DownloadFile - File: " + file.getAbsolutePath() + " size: " + file.length());

        Log.d("LinceJava.DownloadFile", "File: " + file.getAbsolutePath() + " size: " + file.length());
    }
}
