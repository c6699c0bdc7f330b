/*
 * Keeps the app's settings as one lazily built instance: a PontoData record stored as JSON in a
 * private file, plus an id and token kept in SharedPreferences. getInstance(Context) must run
 * first to build and load it, because the no-argument getInstance returns null until then. load
 * and save keep the id and beep in JNIHandler's static fields in step with this object.
 * Token-check state lives only in memory; DownloadFile sets it after validating the token, and
 * hasToUpdateToken reads it.
 */
package br.com.jalvimex.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.jalvimex.R;
import br.com.jalvimex.core.handlers.JNIHandler;
import br.com.jalvimex.log.LogManager;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

public class Configuration
{
    public String id;
    public String code;
    public String token;
    public boolean expired = false;
    /**
     * Instance constants used as defaults when the preference keys are missing, and written back
     * by resetIdAndToken.
     */
    public final String INVALID_ID = "INVALID_ID";
    public final String INVALID_TOKEN = "INVALID_TOKEN";

    private boolean tokenChecked = false;
    /**
     * Zero means no check has been recorded since this instance was built.
     */
    private long lastTokenCheck = 0;
    /**
     * 86,400,000 ms, which fits in an int.
     */
    private int ONE_DAY = 24 * 60 * 60 * 1000;

    private static final String filename = "config.cfg";
    private static Configuration m_instance = null;

    public PontoData jalviMex;

    /**
     * True when the token was never confirmed, no check time is stored, or more than a day has
     * passed; a check stamped at t makes this true again from t + 86,400,001 ms.
     */
    public boolean hasToUpdateToken() {
        LogManager.getInstance().addLog("Configuration hasToUpdateToken - tokenChecked = " + tokenChecked);
        LogManager.getInstance().addLog("Configuration hasToUpdateToken - lastTokenCheck == 0 = " + (lastTokenCheck == 0));
        LogManager.getInstance().addLog("Configuration hasToUpdateToken - ((System.currentTimeMillis() - lastTokenCheck) > ONE_DAY) = " + ((System.currentTimeMillis() - lastTokenCheck) > ONE_DAY));

        return !tokenChecked || lastTokenCheck == 0 || ((System.currentTimeMillis() - lastTokenCheck) > ONE_DAY);
    }

    public void updateTokenRequest() {

        lastTokenCheck = System.currentTimeMillis();
    }

    public void setTokenChecked(boolean checked) {

        tokenChecked = checked;
    }

    /**
     * reset runs before load so the default record starts with zeroed counters, even though load
     * may replace it with the saved one.
     */
    private Configuration(Context activity)
    {
        jalviMex = new PontoData();
        jalviMex.reset();

        load(activity);
    }

    private void load(Context activity)
    {
        File path = new File(activity.getFilesDir(), filename);

        Gson gson = new Gson();

        // Any failure here, such as a missing file or malformed JSON, is caught below and the
        // defaults are kept.
        try (FileReader reader = new FileReader(path))
        {
            // Abre o arquivo e lê o conteúdo; um arquivo vazio mantém os valores padrão
            PontoData saved = gson.fromJson(reader, PontoData.class);
            if (saved != null)
                jalviMex = saved;
        }
        catch (Exception e)
        {
            Log.i("LinceJava.Configuration", "Config file not found, using default settings");
        }

        // Overwritten on every load, so it holds the time this instance was built, not any saved
        // value.
        jalviMex.startTime = System.currentTimeMillis();

        // configura o ID para enviar para o Java
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // The id and token come only from preferences, never from the JSON file.
        this.id = sharedPref.getString(activity.getString(R.string.preference_key_id), INVALID_ID);
        this.token = sharedPref.getString(activity.getString(R.string.preference_key_token), INVALID_TOKEN);

        JNIHandler.userId = this.id;
        JNIHandler.beep = jalviMex.beep;

        LogManager.getInstance().addLog("Configuration - " + toString());
        LogManager.getInstance().addLog("Ponto - " + jalviMex.toString());
    }

    @Override
    public String toString()
    {
        Gson gson = new Gson();
        // Serializes the whole object, token and nested record included, for the log.
        return gson.toJson(this, this.getClass());
    }

    /**
     * Only beep is pushed to JNIHandler; beepTime reaches storage only when save runs.
     */
    public void setBeep(int beep, int beep_time)
    {
        jalviMex.beep = beep;
        jalviMex.beepTime = beep_time;

        JNIHandler.beep = jalviMex.beep;
    }

    public static Configuration getInstance()
    {
        return m_instance;
    }

    /**
     * Not synchronized; only the context of the first call is used, and later ones are ignored.
     */
    public static Configuration getInstance(Context activity)
    {
        if (m_instance == null)
        {
            m_instance = new Configuration(activity);
        }

        return m_instance;
    }

    public void save(Context activity)
    {
        File path = new File(activity.getFilesDir(), filename);

        Gson gson = new Gson();

        String json = gson.toJson(jalviMex);

        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor sp = sharedPref.edit();
        sp.putString(activity.getString(R.string.preference_key_id), id);
        sp.putString(activity.getString(R.string.preference_key_token), token);

        JNIHandler.userId = id;

        // commit writes the preferences synchronously, before the file write below, so they
        // persist even if that write fails.
        sp.commit();

        // Cria o arquivo, e o fecha mesmo se a gravação falhar
        try (FileOutputStream fos = new FileOutputStream(path))
        {
            // Grava o conteúdo em texto
            fos.write(json.getBytes());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears only the run counters; settings, id and token stay, and nothing is saved.
     */
    public void clear()
    {
        jalviMex.reset();
    }

    // D = soma dos caracteres do ID, cada um multiplicado pelo XOR de todos eles
    public int CalculaD()
    {
        int i = 0;
        int xorValue = 0;
        int d = 0;

        // For id "AB": 'A'=65 and 'B'=66, XOR = 3, d = 65·3 + 66·3 = 393. An empty id gives 0.
        for(i = 0; i < id.length(); ++i) {
            xorValue = xorValue ^ id.charAt(i);
        }

        for(i = 0; i < id.length(); ++i){
            d = d + id.charAt(i) * xorValue;
        }

        return d;
    }

    /**
     * save persists the invalid markers to preferences and the firstAccess flag to the file.
     */
    public void resetIdAndToken(Context activity) {
        id = INVALID_ID;
        token = INVALID_TOKEN;
        jalviMex.firstAccess = true;

        save(activity);
    }
}
