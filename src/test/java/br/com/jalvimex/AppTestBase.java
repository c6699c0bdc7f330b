/*
 * Sets up the state shared by the app's Robolectric tests: a StubServer started once per test
 * class, and before each test a media provider, the current Application and cleared static
 * singletons. The helpers run the main looper until a condition holds or time passes, read URLs
 * from the server, sign a phone up and save its Configuration, and open map screens that are torn
 * down after every test. registered() writes into the Configuration singleton that freshApp
 * clears, so it has to be called inside a test, after freshApp has run.
 */
package br.com.jalvimex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import br.com.jalvimex.core.handlers.JNICaller;
import br.com.jalvimex.file.Configuration;
import br.com.jalvimex.file.GetNumberResponse;
import br.com.jalvimex.tools.beep.DoubleBeepSingleton;
import br.com.jalvimex.tools.beep.MultiBeepSingleton;
import br.com.jalvimex.tools.beep.SingleBeepSingleton;
import br.com.jalvimex.ui.activity.MapsActivity;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** What every test shares: the servers' stand-in, the device's media, a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Started once for each test class and shared by all of its tests.
     */
    protected static StubServer server;
    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is read from the http.proxyPort system property. Integer.getInteger returns
        // null when that property is unset.
        server = new StubServer(Integer.getInteger("http.proxyPort"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void freshApp() throws Exception {
        // Every MediaPlayer data source reports a 100 ms duration and no preparation delay, so the
        // beep players can prepare and play without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        app = RuntimeEnvironment.getApplication();
        // the app's singletons outlive a test in Robolectric's class loader
        ReflectionHelpers.setStaticField(Configuration.class, "m_instance", null);
        // Each of the three beep singletons keeps its instance in mInstance, so each one starts
        // this test with no instance.
        for (Class<?> c : new Class<?>[] {SingleBeepSingleton.class, DoubleBeepSingleton.class, MultiBeepSingleton.class}) {
            ReflectionHelpers.setStaticField(c, "mInstance", null);
        }
        // JNIAsyncTask is looked up by name in JNICaller's package. Its static isRunning flag is
        // set back to false, so a value left by an earlier test does not carry over.
        ReflectionHelpers.setStaticField(Class.forName(JNICaller.class.getPackage().getName() + ".JNIAsyncTask"), "isRunning", false);
    }

    /** Runs the main looper until done holds, at most 10 s. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // The do-while idles at least once, even when done already holds. Each pass sleeps 10 ms
        // so other threads can progress. If done becomes true on the third pass, the call returns
        // after about 30 ms. On timeout it returns quietly, and callers assert afterwards.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    protected static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The only condition is time, so the 10 s cap in idleUntil still applies: idleFor(15000)
        // stops after about 10 s.
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    protected static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The whole body is read and decoded as UTF-8, and try-with-resources closes the
            // stream.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A phone signed up at the server: its serial and token saved, past the registration form. */
    protected Configuration registered() throws Exception {
        Gson gson = new Gson();
        // The first call gives a serial number and an authorisation code for the phone. The second
        // exchanges that pair for a token, so the two calls must run in this order.
        GetNumberResponse number = gson.fromJson(get("https://www.service.example/Remoto/pg_GetNumSerie/?pais=55&ddd=11&celular=987654321&aparelho=Android"), GetNumberResponse.class);
        GetNumberResponse token = gson.fromJson(get("https://www.service.example/Remoto/pg_GetToken/?nserie=" + number.NUNSERIE + "&autoriza=" + number.AUTORIZACAO), GetNumberResponse.class);
        Configuration config = Configuration.getInstance(app);
        config.id = number.NUNSERIE;
        config.code = number.AUTORIZACAO;
        config.token = token.TOKEN;
        // This is cleared before save, so the written config file already holds firstAccess false.
        config.jalviMex.firstAccess = false;
        config.save(app);
        return config;
    }

    /** The server's points table, downloaded today. */
    protected Configuration registeredWithTable() throws Exception {
        Configuration config = registered();
        // Files.copy without options throws if internal.lp already exists.
        Files.copy(Paths.get(StubServer.TABLE), app.getFilesDir().toPath().resolve("internal.lp"));
        // This is set on the in-memory Configuration only, after registered() has saved. The file
        // keeps the earlier value.
        config.jalviMex.lastUpdate = new Date();
        return config;
    }

    /** Map screens that a test opened: left as the app leaves them, so that their timers stop. */
    protected final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void leaveScreens() {
        for (ActivityController<?> screen : opened) {
            try {
                // The screen is taken through pause, stop and destroy in the order the system
                // uses.
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // finished already
            }
        }
    }

    protected MapsActivity startMaps() {
        ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class);
        // The controller is listed before setup runs, so a screen whose setup throws is still torn
        // down.
        opened.add(screen);
        return screen.setup().get();
    }

    protected static void click(View view) {
        view.performClick();
        // performClick runs the listener at once. Idling then runs whatever the listener posted to
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the newest dialog that says it, or null. */
    protected static AlertDialog dialogSaying(String message) {
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
            // String.valueOf turns a null message into "null" instead of throwing. The first
            // match, in the order getShownDialogs lists the dialogs, is returned.
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    protected Intent nextStarted() {
        // Each call takes one intent off Robolectric's queue of started activities and returns
        // null once the queue is empty.
        return shadowOf(app).getNextStartedActivity();
    }
}
