/*
 * Sends the contents of external.lp to a remote logging endpoint as GET requests, one for each
 * 28-byte chunk, encoded as lowercase hex and appended to a query URL that carries the id, the
 * current time and the code. upload does nothing when the last download is less than a week old,
 * judged by Configuration's lastUpdate. Each chunk gets its own Volley queue, which stops after
 * its request, and replies and errors are only logged.
 */
package br.com.jalvimex.file;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import br.com.jalvimex.log.LogManager;
import br.com.jalvimex.tools.ByteVolleyRequest;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class UploadFile
{
    private File          basePath;
    private Handler       handler;
    /**
     * String.format fills the three %s values; "%%20" comes out as a literal "%20".
     */
    private String        url = "http://www.gps-service.example/Remoto/log.php?ns=%s&dh=%s&nsi=%s&ind=0&vel=0&azim=0&lat=0&lon=0&obs1=PontosGPS%%20Android&obs2=&obs3=";
    private Context       context;

    public UploadFile(File basePath, Handler handler, Context activity)
    {
        this.basePath = basePath;
        this.handler = handler;
        this.context = activity;
    }

    public void upload()
    {
        LogManager.getInstance().addLog("UploadFile - request - www.gps-service.example");

        // A full chunk becomes 56 hex characters in the URL.
        byte[] buf = new byte[28];
        int read;
        File file;
        Date lastUpdate = Configuration.getInstance().jalviMex.lastUpdate;

        // 604,800,000 ms, which still fits in an int.
        long week = 7*24*3600*1000;
        Date now = new Date();
        long timeSinceLastUpdate = now.getTime() - lastUpdate.getTime();

        // With the default lastUpdate the gap is decades long, so the upload goes ahead.
        if (timeSinceLastUpdate < week)
        {
            return;
        }

        file = new File(basePath.getAbsolutePath() + "/external.lp");

        // A missing file or read error is only printed; chunks already queued are still sent.
        try (FileInputStream fstream = new FileInputStream(file))
        {
            // a last record shorter than 28 bytes is sent as it is, without the previous one's rest
            while((read = fstream.read(buf, 0, buf.length)) != -1)
            {
                // A 60-byte file reads as 28, 28 and 4 bytes, giving three requests with 56, 56
                // and 8 hex characters.
                send(getUrl() + toHex(Arrays.copyOf(buf, read)));
            }
        }
        catch (Exception e)
        {
            System.out.println("Erro ao ler o arquivo:" + e.getMessage());
        }
    }

    /**
     * Each call has its own queue, so the order in which chunks arrive is not fixed.
     */
    private void send(String urlString) {

        RequestQueue queue = Volley.newRequestQueue(context);
        // the queue's threads end with its one request
        queue.addRequestFinishedListener(request -> queue.stop());

        final ByteVolleyRequest byteRequest = new ByteVolleyRequest(Request.Method.GET, urlString, new Response.Listener<byte[]>(){
            @Override
            public void onResponse(byte[] response) {

               System.out.println(new String(response));

                LogManager.getInstance().addLog("UploadFile - response - " + new String(response));
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                LogManager.getInstance().addLog("UploadFile - response - " + error.getMessage());
            }
        });

        byteRequest.setRetryPolicy(new DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(byteRequest);
    }

    public String getUrl()
    {
        // Unpadded hour and minute in the default time zone; Uri.encode escapes the slashes,
        // spaces and colons.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd H:m:ss");

        Configuration config = Configuration.getInstance();

        return String.format(url, Uri.encode(config.id), Uri.encode(sdf.format(new Date())), Uri.encode(config.code));
    }

    public String toHex(byte [] buf)
    {
        StringBuffer sbuf = new StringBuffer();

        for (int i = 0; i < buf.length; i++) {
            // A Byte formats as unsigned, so {0x0A, -1} gives "0aff".
            sbuf = sbuf.append(String.format("%02x", buf[i]));
        }

        return sbuf.toString();
    }
}
