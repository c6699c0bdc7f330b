package br.com.jalvimex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import br.com.jalvimex.core.handlers.JNIHandler;
import br.com.jalvimex.core.objects.PontoConst;
import br.com.jalvimex.file.Configuration;
import br.com.jalvimex.file.PontoData;
import br.com.jalvimex.tools.MessageCtrl;
import br.com.jalvimex.tools.beep.SingleBeepSingleton;
import br.com.jalvimex.ui.activity.MapsActivity;
import br.com.jalvimex.ui.activity.StartActivity;
import br.com.jalvimex.ui.activity.WebFormsActivity;

import com.android.volley.NetworkDispatcher;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

public class MapsTest extends AppTestBase {

    private static final String WEBFORMS = "br.com.appcriativo.lincegps.intent.webforms";

    private String status(MapsActivity maps) {
        return ((TextView) maps.findViewById(R.id.tvGPSSearch)).getText().toString();
    }

    private AlertDialog waitForDialog(String message) throws Exception {
        idleUntil(() -> dialogSaying(message) != null);
        return dialogSaying(message);
    }

    private String loadedUrl(Intent form) {
        WebFormsActivity web = Robolectric.buildActivity(WebFormsActivity.class, form).setup().get();
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void firstAccessOpensTheRegistrationFormUntilItIsFinished() throws Exception {
        Configuration config = registered();
        config.jalviMex.firstAccess = true;
        startMaps();
        Intent form = nextStarted();
        assertEquals(0, form.getIntExtra(WEBFORMS, -1));
        WebFormsActivity web = Robolectric.buildActivity(WebFormsActivity.class, form).setup().get();
        WebView view = web.findViewById(R.id.webView);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.contains("nr_serie=" + config.id + "&") && url.contains("&criar_cad=S&criar_ass=S&")
                && url.contains("&d=" + config.CalculaD() + "&")
                && url.endsWith("&w=" + (web.getResources().getDisplayMetrics().widthPixels - 10)));

        shadowOf(view).getWebViewClient().onPageFinished(view, "https://www.cadastro-remoto.example/Remoto/cadastroFinalizado");
        assertEquals(MapsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "config.cfg").toPath())).contains("\"firstAccess\":false"));

        MapsActivity maps = startMaps();
        click(maps.findViewById(R.id.update_data));
        Intent update = nextStarted();
        assertEquals(1, update.getIntExtra(WEBFORMS, -1));
        assertTrue(loadedUrl(update).contains("&criar_cad=N&criar_ass=N&"));
    }

    @Test
    public void updateButtonDownloadsTheTableAndRestartsTheCore() throws Exception {
        registered().jalviMex.lastUpdate = new Date(System.currentTimeMillis() - 3600_000);
        MapsActivity maps = startMaps();
        waitForDialog(maps.getString(R.string.jalvimex_error));
        click(maps.findViewById(R.id.bt_points_update));
        waitForDialog(maps.getString(R.string.update_success));
        assertArrayEquals(Files.readAllBytes(new File(StubServer.TABLE).toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), "internal.lp").toPath()));
        assertTrue(System.currentTimeMillis() - Configuration.getInstance().jalviMex.lastUpdate.getTime() < 60_000);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()),
                ((TextView) maps.findViewById(R.id.points_last_update_data)).getText().toString());
        // the core restarted on the new table: its licence state arrives
        waitForDialog(maps.getString(R.string.renewText));
    }

    @Test
    public void failedUpdateShowsTheFirstLoadErrorThenAToast() throws Exception {
        Configuration config = registered();
        config.id = "5511900000000";
        MapsActivity maps = startMaps();
        waitForDialog(maps.getString(R.string.first_load_error));
        idleUntil(() -> status(maps).equals(maps.getString(R.string.update_error)));
        assertEquals(maps.getString(R.string.update_error), status(maps));

        config.jalviMex.lastUpdate = new Date();
        click(maps.findViewById(R.id.bt_points_update));
        idleUntil(() -> maps.getString(R.string.update_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(maps.getString(R.string.update_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getFilesDir(), "internal.lp").exists());
    }

    @Test
    public void refusedTokenResetsTheSignUp() throws Exception {
        registered().token = "forged";
        MapsActivity maps = startMaps();
        AlertDialog dialog = waitForDialog(maps.getString(R.string.token_message));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(maps.isFinishing());
        assertEquals("INVALID_TOKEN", app.getSharedPreferences(app.getString(R.string.preference_file_key), 0)
                .getString(app.getString(R.string.preference_key_token), null));
        assertEquals("INVALID_ID", Configuration.getInstance().id);
        assertTrue(Configuration.getInstance().jalviMex.firstAccess);
    }

    @Test
    public void coreStartReportsTheExpiredLicence() throws Exception {
        Configuration config = registeredWithTable();
        MapsActivity maps = startMaps();
        AlertDialog dialog = waitForDialog(maps.getString(R.string.renewText));
        assertEquals("Vencida", ((TextView) maps.findViewById(R.id.points_valid_data)).getText().toString());
        idleUntil(() -> status(maps).equals(maps.getString(R.string.license_expired)));
        assertEquals(maps.getString(R.string.license_expired), status(maps));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("http://www.gpsvendor.example/Remoto/pg_assina/?nr_serie=" + config.id + "&d=" + config.CalculaD(),
                nextStarted().getDataString());
    }

    @Test
    public void renewButtonOpensTheSubscriptionPage() throws Exception {
        Configuration config = registered();
        MapsActivity maps = startMaps();
        click(maps.findViewById(R.id.bt_renew));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.gpsvendor.example/Remoto/pg_assina/?nr_serie=" + config.id + "&d=" + config.CalculaD(),
                browser.getDataString());
    }

    @Test
    public void markedPointsAWeekOldAreUploaded() throws Exception {
        Configuration config = registered();
        // two records and a short rest
        byte[] records = new byte[58];
        for (int i = 0; i < records.length; i++) {
            records[i] = (byte) (i * 9);
        }
        Files.write(new File(app.getFilesDir(), "external.lp").toPath(), records);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        startMaps();
        idleUntil(() -> server.uploads.size() >= 3);
        List<String> uploads = server.uploads;
        assertEquals(3, uploads.size());
        List<String> sent = new ArrayList<>();
        for (String upload : uploads) {
            assertTrue(upload, upload.matches("ns=" + config.id + " dh=\\S+ \\S+ nsi=" + config.code + " obs3=\\p{XDigit}+"));
            sent.add(upload.substring(upload.indexOf("obs3=") + 5));
        }
        // each request has its queue: they may arrive in any order
        sent.sort(null);
        assertEquals(List.of("0009121b242d363f48515a636c757e879099a2abb4bdc6cfd8e1eaf3", "f801",
                "fc050e172029323b444d565f68717a838c959ea7b0b9c2cbd4dde6ef"), sent);
        uploads.clear();
        // each request's queue stops with it
        BooleanSupplier queuesStopped = () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof NetworkDispatcher && !before.contains(t));
        idleUntil(queuesStopped);
        assertTrue(queuesStopped.getAsBoolean());
    }

    @Test
    public void settingsAreSavedAndReadBack() throws Exception {
        registered().jalviMex.lastUpdate = new Date();
        MapsActivity maps = startMaps();
        click(maps.findViewById(R.id.sound));
        assertFalse(Configuration.getInstance().jalviMex.makeSound);
        click(maps.findViewById(R.id.sound));

        SeekBar volume = maps.findViewById(R.id.config_volume_data);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 700, true);
        MediaPlayer beep = ReflectionHelpers.getField(SingleBeepSingleton.getInstance(), "mMediaPlayer");
        assertTrue(beep.isPlaying());
        SingleBeepSingleton.getInstance().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beep).getState());
        ((SeekBar) maps.findViewById(R.id.config_time_data)).setProgress(0);
        assertEquals(5, JNIHandler.getBeep());

        Switch single = maps.findViewById(R.id.switch_single);
        single.setChecked(false);
        Switch vibrate = maps.findViewById(R.id.switch_vibrar);
        vibrate.setChecked(true);
        assertEquals(800, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertNotNull(waitForDialog(maps.getString(R.string.vibrate_warning)));

        Switch map = maps.findViewById(R.id.switch_mapa);
        map.setChecked(true);
        AlertDialog usage = waitForDialog(maps.getString(R.string.data_usage));
        click(usage.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(map.isChecked());
        map.setChecked(true);
        click(usage.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Configuration.getInstance().jalviMex.showMap);

        ReflectionHelpers.setStaticField(Configuration.class, "m_instance", null);
        MapsActivity again = startMaps();
        PontoData saved = Configuration.getInstance().jalviMex;
        assertEquals(700, saved.volume);
        assertEquals(5, saved.beep);
        assertTrue(saved.makeSound);
        assertFalse(((Switch) again.findViewById(R.id.switch_single)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch_vibrar)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch_mapa)).isChecked());
        assertEquals(700, ((SeekBar) again.findViewById(R.id.config_volume_data)).getProgress());
        assertEquals(0, ((SeekBar) again.findViewById(R.id.config_time_data)).getProgress());

        // a save cut short leaves the file empty: the next start takes the defaults
        Files.write(new File(app.getFilesDir(), "config.cfg").toPath(), new byte[0]);
        ReflectionHelpers.setStaticField(Configuration.class, "m_instance", null);
        assertTrue(Configuration.getInstance(app).jalviMex.makeSound);
    }

    @Test
    public void statusLineFollowsTheGps() throws Exception {
        registered().jalviMex.lastUpdate = new Date();
        MapsActivity maps = startMaps();
        String searching = maps.getString(R.string.gps);
        idleUntil(() -> status(maps).equals(searching));
        assertEquals(searching, status(maps));
        app.sendBroadcast(new Intent("br.com.appcriativo.lincegps.intent.gpson"));
        idleUntil(() -> status(maps).isEmpty());
        assertEquals("", status(maps));
        app.sendBroadcast(new Intent("br.com.appcriativo.lincegps.intent.gpsoff"));
        idleUntil(() -> status(maps).equals(searching));
        assertEquals(searching, status(maps));
        assertEquals(View.INVISIBLE, maps.findViewById(R.id.btPonto).getVisibility());
    }

    @Test
    public void closeAppAndBackTwiceEndTheTask() throws Exception {
        registered();
        MapsActivity maps = startMaps();
        click(maps.findViewById(R.id.closeApp));
        assertTrue(maps.isFinishing());

        maps = startMaps();
        maps.onBackPressed();
        assertEquals(maps.getString(R.string.close_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(maps.isFinishing());
        maps.onBackPressed();
        assertTrue(maps.isFinishing());
    }

    @Test
    public void mapSwitchShowsTheMapAndATouchPausesFollowing() throws Exception {
        registered();
        MapsActivity maps = startMaps();
        View map = maps.getFragmentManager().findFragmentById(R.id.map).getView();
        assertEquals(View.INVISIBLE, map.getVisibility());
        ((Switch) maps.findViewById(R.id.switch_mapa)).setChecked(true);
        click(waitForDialog(maps.getString(R.string.data_usage)).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, map.getVisibility());

        long now = SystemClock.uptimeMillis();
        ((View) map.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(ReflectionHelpers.getField(maps, "isMovingMap"));
        click(maps.findViewById(R.id.backtome));
        assertFalse(ReflectionHelpers.getField(maps, "isMovingMap"));
    }

    /** Runs the frames of the drawer's slide, which the host draws. */
    private static void settle(DrawerLayout drawers, int gravity) {
        for (int i = 0; i < 100 && !drawers.isDrawerOpen(gravity); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawers.computeScroll();
        }
    }

    @Test
    public void menuButtonsOpenTheDrawersThatSlideTheContent() throws Exception {
        registered();
        MapsActivity maps = startMaps();
        DrawerLayout drawers = maps.findViewById(R.id.drawer_layout);
        click(maps.findViewById(R.id.menu_left));
        settle(drawers, GravityCompat.START);
        assertTrue(drawers.isDrawerOpen(GravityCompat.START));
        View content = maps.findViewById(R.id.main_layout);
        View right = maps.findViewById(R.id.navigation_right);
        List<DrawerLayout.DrawerListener> listeners = ReflectionHelpers.getField(drawers, "mListeners");
        listeners.get(0).onDrawerSlide(right, 0.5f);
        assertEquals(-right.getWidth() / 2f, content.getTranslationX(), 0.01);
        assertTrue(right.getWidth() > 0);
        click(maps.findViewById(R.id.menu_right));
        settle(drawers, GravityCompat.END);
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void rules() {
        MapsActivity maps = new MapsActivity();
        assertEquals("Norte", maps.getDirection(0));
        assertEquals("Nordeste", maps.getDirection(22.5f));
        assertEquals("Noroeste", maps.getDirection(337.4f));
        assertEquals("Norte", maps.getDirection(360));
        assertEquals("-", maps.getDirection(-1));
        Configuration config = Configuration.getInstance(app);
        config.id = "AB";
        config.save(app);
        assertEquals((65 + 66) * (65 ^ 66), config.CalculaD());
        assertTrue(config.hasToUpdateToken());
        config.setTokenChecked(true);
        config.updateTokenRequest();
        assertFalse(config.hasToUpdateToken());
        assertEquals("\u0002AB", JNIHandler.getUserId());
    }

    private void expectLast(List<String> seen, int message) throws Exception {
        String expected = app.getString(message);
        idleUntil(() -> seen.contains(expected));
        assertEquals(expected, seen.get(seen.size() - 1));
    }

    @Test
    public void statusMessagesFollowTheirPriority() throws Exception {
        List<String> seen = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getStringExtra(PontoConst.INTENT_MESSAGE_CTR_DATA));
            }
        }, new IntentFilter(PontoConst.INTENT_MESSAGE_CTR), Context.RECEIVER_NOT_EXPORTED);
        MessageCtrl ctrl = new MessageCtrl(app);
        ctrl.setGpsSearch(true);
        ctrl.setExpired(true);
        ctrl.setUpdateError(true);
        ctrl.setUpdating(true);
        ctrl.startTimer();
        expectLast(seen, R.string.downloading_file);
        ctrl.setUpdating(false);
        expectLast(seen, R.string.update_error);
        ctrl.setUpdateError(false);
        expectLast(seen, R.string.license_expired);
        ctrl.setExpired(false);
        expectLast(seen, R.string.gps);
        ctrl.stopTimer();
    }
}
