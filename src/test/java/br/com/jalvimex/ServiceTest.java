/*
 * Drives LocationService with hand-made Location fixes while the map screen is open. The tests
 * check the point broadcasts, beeps, vibration, screen fields and files that result. open() builds
 * the activity, takes the service intent it started, creates that service, then resumes the
 * activity and waits for the renew dialog. fix() feeds one Location to onLocationChanged, waits
 * for exactly one INTENT_PROCESS_POINT broadcast and returns its JSON decoded as a Sinalizador.
 * The fields service, maps, last and processed link these helpers to the tests. The last two tests
 * start the service without the screen, to check its teardown and its foreground notification.
 */
package br.com.jalvimex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import br.com.jalvimex.core.objects.PontoConst;
import br.com.jalvimex.core.objects.Sinalizador;
import br.com.jalvimex.file.Configuration;
import br.com.jalvimex.services.LocationService;
import br.com.jalvimex.tools.beep.BeepSingleton;
import br.com.jalvimex.tools.beep.DoubleBeepSingleton;
import br.com.jalvimex.tools.beep.MultiBeepSingleton;
import br.com.jalvimex.tools.beep.SingleBeepSingleton;
import br.com.jalvimex.ui.activity.MapsActivity;

import com.google.gson.Gson;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Fixes handed to LocationService.onLocationChanged, the fused provider's callback, with the map screen open. */
public class ServiceTest extends AppTestBase {

    private LocationService service;
    private MapsActivity maps;
    /**
     * The newest INTENT_PROCESS_POINT payload, replaced by every broadcast.
     */
    private Sinalizador last;
    /**
     * Counts the broadcasts received, so fix() can tell when a new one has arrived.
     */
    private int processed;

    /** The map screen as the app starts it: onCreate starts the service (the host's part is to create it), then onResume starts the core. */
    private void open() throws Exception {
        // Only create() runs here. onCreate asks for the service, and Robolectric records the
        // request without running it.
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).create();
        opened.add(controller);
        // getNextStartedService takes the recorded intent off the queue, so the service is built
        // from the intent the activity actually sent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // startCommand is called with flags 0 and start id 1.
        service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
        // The service gets 200 ms of looper time before the activity resumes.
        idleFor(200);
        maps = controller.start().resume().visible().get();
        // The receiver is registered after resume, so broadcasts sent before this line are not
        // counted.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                last = new Gson().fromJson(intent.getStringExtra(PontoConst.INTENT_PROCESS_POINT_DATA), Sinalizador.class);
                processed++;
            }
        }, new IntentFilter(PontoConst.INTENT_PROCESS_POINT), Context.RECEIVER_NOT_EXPORTED);
        // Waits up to 10 s for the renew dialog without asserting, so open() returns even if the
        // dialog never appears.
        idleUntil(() -> dialogSaying(maps.getString(R.string.renewText)) != null);
    }

    private Sinalizador fix(double lat, double lon, float kmh) throws Exception {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        // Location.setSpeed takes metres per second: 90 km/h becomes 25 m/s.
        location.setSpeed(kmh / 3.6f);
        // Bearing 100° and altitude 760 m are fixed for every fix. tripBoardShowsTheFixesAndResets
        // reads them back as "Leste" and "760 m".
        location.setBearing(100);
        location.setAltitude(760);
        // The count is taken before the call, so the wait is for a broadcast caused by this fix.
        // The assert then checks that exactly one arrived.
        int before = processed;
        service.onLocationChanged(location);
        idleUntil(() -> processed > before);
        assertEquals(before + 1, processed);
        return last;
    }

    private static boolean playing(BeepSingleton beep) {
        // mMediaPlayer is read by reflection. It is null while the singleton has no player, and
        // that counts as not playing.
        MediaPlayer player = ReflectionHelpers.getField(beep, "mMediaPlayer");
        return player != null && player.isPlaying();
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Test
    public void pointAlertsFollowTheSpeedAndStopOnLeaving() throws Exception {
        // Vibration is switched on in the Configuration before open(), so the service reads it at
        // start.
        registeredWithTable().jalviMex.vibrate = true;
        open();
        // the table's first point: -23.5505, -46.6333, limit 60
        Sinalizador s = fix(-23.5506, -46.6333, 50);
        assertEquals(3, s.led);
        assertEquals(60, s.vel_limite);
        assertEquals(View.VISIBLE, maps.findViewById(R.id.bottom_elements).getVisibility());
        assertEquals("60", ((TextView) maps.findViewById(R.id.tvLimitSpeed)).getText().toString());
        assertTrue(playing(SingleBeepSingleton.getInstance()));
        // A repeat index of -1 means the vibration pattern plays once.
        assertEquals(-1, shadowOf(vibrator()).getRepeat());

        // At 90 km/h over the 60 limit, the multi beep plays and the pattern repeats from index 0.
        fix(-23.5506, -46.6333, 90);
        assertTrue(playing(MultiBeepSingleton.getInstance()));
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertEquals(0, shadowOf(vibrator()).getRepeat());
        // a pulse, not a steady vibration: the 700 ms pause is off
        List<Object> steps = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        // The private static segment list of ShadowVibrator is read. The amplitude of the third
        // segment is 0.
        assertEquals(0f, (float) ReflectionHelpers.callInstanceMethod(steps.get(2), "getAmplitude"), 0);

        // -23.60, -46.70 is several kilometres from the point, so the LED goes to 0 and the alerts
        // stop.
        s = fix(-23.60, -46.70, 90);
        assertEquals(0, s.led);
        assertFalse(playing(MultiBeepSingleton.getInstance()));
        assertTrue(shadowOf(vibrator()).isCancelled());
        assertEquals(View.INVISIBLE, maps.findViewById(R.id.bottom_elements).getVisibility());
    }

    @Test
    public void tripBoardShowsTheFixesAndResets() throws Exception {
        registeredWithTable();
        open();
        fix(-23.60, -46.70, 90);
        // The two fixes are 0.001° of latitude apart, about 111 m, which is shown as "0.11 Km".
        fix(-23.601, -46.70, 90);
        assertEquals("90", ((TextView) maps.findViewById(R.id.speed)).getText().toString());
        assertEquals("760 m", ((TextView) maps.findViewById(R.id.board_alt_data)).getText().toString());
        assertEquals("Leste", ((TextView) maps.findViewById(R.id.board_direction_data)).getText().toString());
        assertEquals("-23.60100000", ((TextView) maps.findViewById(R.id.board_lat_data)).getText().toString());
        assertEquals("-46.70000000", ((TextView) maps.findViewById(R.id.board_long_data)).getText().toString());
        assertEquals("90 km/h", ((TextView) maps.findViewById(R.id.board_ms_data)).getText().toString());
        assertEquals("0.11 Km", ((TextView) maps.findViewById(R.id.board_distance_data)).getText().toString());
        assertEquals(View.VISIBLE, maps.findViewById(R.id.btPonto).getVisibility());
        TextView time = maps.findViewById(R.id.board_time_data);
        idleUntil(() -> !time.getText().toString().equals("00:00:00"));
        // A value from 00:00:01 to 00:00:09 shows that the trip clock has ticked.
        assertTrue(time.getText().toString().matches("00:00:0[1-9]"));
        assertTrue(((TextView) maps.findViewById(R.id.board_as_data)).getText().toString().matches("[1-9]\\d* km/h"));

        // leaving the screen stops its clock; coming back starts another
        Timer clock = ReflectionHelpers.getField(maps, "mClockTimer");
        // opened.get(0) is the controller from open(). Timer.schedule throws IllegalStateException
        // only on a cancelled Timer, so the pause must have cancelled mClockTimer.
        opened.get(0).pause().resume();
        assertThrows(IllegalStateException.class, () -> clock.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));

        // At 10 km/h btPonto is hidden; at 90 km/h it was shown.
        fix(-23.601, -46.70, 10);
        assertEquals(View.INVISIBLE, maps.findViewById(R.id.btPonto).getVisibility());
        click(maps.findViewById(R.id.reset));
        assertEquals(maps.getString(R.string.default_distance), ((TextView) maps.findViewById(R.id.board_distance_data)).getText().toString());
        // reset zeroes both the stored maximum speed and the stored distance.
        assertEquals(0, Configuration.getInstance().jalviMex.maxSpeed, 0);
        assertEquals(0, Configuration.getInstance().jalviMex.distance, 0);
    }

    @Test
    public void markedPointIsRecordedThenDeleted() throws Exception {
        registeredWithTable();
        open();
        Button point = maps.findViewById(R.id.btPonto);
        // With no fix yet, the click only shows the wait toast.
        click(point);
        assertEquals(maps.getString(R.string.gps_wait_message), ShadowToast.getTextOfLatestToast());

        fix(-23.60, -46.70, 47);
        click(point);
        android.app.Dialog dialog = ReflectionHelpers.getField(maps, "mNewPointDialog");
        TextView speed = dialog.findViewById(R.id.speedText);
        assertTrue(dialog.isShowing());
        // A fix at 47 km/h gives a proposed speed of 50.
        assertEquals("50", speed.getText().toString());
        speed.setText("180");
        // 180 is not raised further. The down button then lowers it to 170, the limit the core
        // reports for this point below.
        click(dialog.findViewById(R.id.btSpeedUp));
        assertEquals("180", speed.getText().toString());
        click(dialog.findViewById(R.id.btSpeedDown));
        click(dialog.findViewById(R.id.btDialogOk));
        idleUntil(() -> ShadowToast.getTextOfLatestToast().equals(maps.getString(R.string.jalvimex_grava_ponto_ok)));
        assertEquals(maps.getString(R.string.jalvimex_grava_ponto_ok), ShadowToast.getTextOfLatestToast());
        File external = new File(app.getFilesDir(), "external.lp");
        // One marked point adds 28 bytes to external.lp.
        assertEquals(28, external.length());
        // the record's time is the clock in seconds
        int time = ByteBuffer.wrap(Files.readAllBytes(external.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(20);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) < 60);

        // At 180 km/h, over the point's 170 limit, the point is reported as table 1 and the double
        // beep plays.
        Sinalizador s = fix(-23.60, -46.70, 180);
        assertEquals(3, s.led);
        assertEquals(1, s.idTab);
        assertEquals(170, s.vel_limite);
        assertTrue(playing(DoubleBeepSingleton.getInstance()));
        // Clicking at the marked spot deletes the point: external.lp goes back to 0 bytes and the
        // next fix finds nothing.
        click(point);
        idleUntil(() -> ShadowToast.getTextOfLatestToast().equals(maps.getString(R.string.jalvimex_apaga_ponto_ok)));
        assertEquals(maps.getString(R.string.jalvimex_apaga_ponto_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(0, external.length());
        assertEquals(0, fix(-23.60, -46.70, 180).led);
    }

    @Test
    public void alertTimeReachesTheCore() throws Exception {
        registeredWithTable();
        open();
        // 250 m from the table's first point at 72 km/h: 200 m of warning at 10 s, 300 m at 15 s
        assertEquals(0, fix(-23.55275, -46.6333, 72).led);
        SeekBar time = maps.findViewById(R.id.config_time_data);
        time.setProgress(100);
        // setProgress called from code does not call onStopTrackingTouch, so the test calls it to
        // apply the new time.
        shadowOf(time).getOnSeekBarChangeListener().onStopTrackingTouch(time);
        assertEquals("15\"", ((TextView) maps.findViewById(R.id.config_time_data_text)).getText().toString());
        assertEquals(3, fix(-23.55275, -46.6333, 72).led);
    }

    @Test
    public void stoppedServiceNoLongerAlerts() throws Exception {
        // The Configuration is loaded first, as MapsActivity would do before starting the service.
        Configuration.getInstance(app);
        // The service is created, started and destroyed before any broadcast is sent.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1).destroy();
        // The same over-limit case (90 against 60, LED 3) that plays the multi beep while the
        // service runs.
        app.sendBroadcast(new Intent(PontoConst.INTENT_PROCESS_POINT).putExtra(PontoConst.INTENT_PROCESS_POINT_DATA,
                "{\"led\":3,\"vel_gps\":90,\"vel_limite\":60,\"idTab\":0}"));
        idleFor(50);
        assertFalse(playing(MultiBeepSingleton.getInstance()));
        // No receiver for the power-save broadcast is left after destroy.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)).isEmpty());
    }

    @Test
    public void foregroundNotificationFollowsPowerSaveMode() throws Exception {
        Configuration.getInstance(app); // loaded by MapsActivity, which starts the service
        // create() alone posts the foreground notification, without startCommand.
        service = Robolectric.buildService(LocationService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist and must not be switched off.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel("br.com.jalvimex").getImportance());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Sinalizador de pontos", shadowOf(notification).getContentTitle());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        // The power-save flag is set first, so the service reads true when the broadcast reaches
        // it.
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        idleFor(50);
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Recomenda-se desligar o modo de economia de bateria.", shadowOf(notification).getContentTitle());
        assertTrue(playing(SingleBeepSingleton.getInstance()));
    }
}
