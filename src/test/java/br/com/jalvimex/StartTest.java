/*
 * Robolectric tests of the app's start flow and of altitude reading from NMEA sentences. Each
 * start test builds StartActivity after setting up state (a saved token, granted permissions or
 * the SDK level), then checks which screen, dialog, toast or next activity follows. The sign-up
 * tests type into the fragments' fields and wait on the looper until the requests return. They
 * read the sign-up state held by the Configuration singleton, and one also checks the token in
 * shared preferences.
 */
package br.com.jalvimex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import br.com.jalvimex.file.Configuration;
import br.com.jalvimex.tools.gps.AltitudeController;
import br.com.jalvimex.tools.gps.GpsUtil;
import br.com.jalvimex.ui.activity.MapsActivity;
import br.com.jalvimex.ui.activity.StartActivity;
import br.com.jalvimex.ui.fragments.FragmentCheckCode;
import br.com.jalvimex.ui.fragments.FragmentGetNumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTestBase {

    @Test
    public void savedTokenOpensMapsAndFinishes() throws Exception {
        // Called before the activity is built, because onCreate picks the branch while it runs.
        registered();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MapsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(start.isFinishing());
        // the map screen asks for notifications and location at once: a second request would be dropped
        List<String> asked = Arrays.asList(shadowOf(startMaps()).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(List.of(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)));
    }

    @Test
    public void freshInstallShowsSignUpAndAsksForLocation() {
        // No location permission has been granted yet, so sign-up shows and the app asks for
        // background location.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(start.findViewById(R.id.bt_continue));
        // dialogSaying gives the dialog showing this message, or null when there is none. Its
        // positive button opens this app's details page in the system settings.
        AlertDialog ask = dialogSaying(start.getString(R.string.background_location_ask_manual));
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void allPermissionsShowThePowerSaveNotice() {
        // With fine, coarse and background location all granted, only the power-saving notice is
        // expected.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(dialogSaying(start.getString(R.string.power_save_off_message)));
        assertNull(dialogSaying(start.getString(R.string.background_location_ask_manual)));
    }

    @Test
    public void beforeAndroid10FineAndCoarseAreAllPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        int sdk = Build.VERSION.SDK_INT;
        // API 28 has no background location permission, so fine and coarse alone must count as
        // everything. The finally block puts the real level back for the tests that run after this
        // one in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            assertNotNull(dialogSaying(start.getString(R.string.power_save_off_message)));
            assertNull(dialogSaying(start.getString(R.string.background_location_ask)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Reads whichever sign-up fragment is showing in the R.id.fragments container.
     */
    private Fragment shown(StartActivity start) {
        return start.getFragmentManager().findFragmentById(R.id.fragments);
    }

    @Test
    public void phoneSignUpSavesTheTokenAndOpensMaps() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(start.findViewById(R.id.bt_continue));
        assertTrue(shown(start) instanceof FragmentGetNumber);
        assertEquals("55", ((EditText) start.findViewById(R.id.etCC)).getText().toString());
        ((EditText) start.findViewById(R.id.etDDD)).setText("11");
        EditText number = start.findViewById(R.id.etNumber);
        // Focus moved to the number field once the area code had two digits.
        assertTrue(number.isFocused());
        number.setText("987654321");
        click(start.findViewById(R.id.bt_check_number));
        // The number goes out in a request and the fragment changes on its answer, so the looper
        // is run until the swap happens.
        idleUntil(() -> shown(start) instanceof FragmentCheckCode);
        assertTrue(shown(start) instanceof FragmentCheckCode);

        // The authorization code is read from what the app holds in Configuration, not from an
        // SMS.
        String code = Configuration.getInstance().code;
        int[] fields = {R.id.etNumber1, R.id.etNumber2, R.id.etNumber3, R.id.etNumber4, R.id.etNumber5};
        // Each digit moves focus forward: for i = 0 to 3 to the next field, and at i = 4 to the
        // check button.
        for (int i = 0; i < 5; i++) {
            ((EditText) start.findViewById(fields[i])).setText(code.substring(i, i + 1));
            assertTrue(start.findViewById(i < 4 ? fields[i + 1] : R.id.bt_check_code).isFocused());
        }
        click(start.findViewById(R.id.bt_check_code));
        idleUntil(start::isFinishing);
        assertEquals(MapsActivity.class.getName(), nextStarted().getComponent().getClassName());
        Configuration config = Configuration.getInstance();
        // The serial is country code, area code and number joined: "55" + "11" + "987654321" gives
        // "5511987654321".
        assertEquals("5511987654321", config.id);
        // Asks the token-check page whether the saved token was issued for this serial; it answers
        // OK only when both match.
        assertTrue(get("https://www.gps-service.example/Remoto/pg_ValidaToken/?nserie=" + config.id + "&token=" + config.token).contains("\"OK\""));
        // The same token must also be in the app's shared preferences.
        assertEquals(config.token, app.getSharedPreferences(app.getString(R.string.preference_file_key), 0)
                .getString(app.getString(R.string.preference_key_token), null));
    }

    @Test
    public void signUpRefusesShortNumbersServerErrorsAndWrongCodes() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(start.findViewById(R.id.bt_continue));
        ((EditText) start.findViewById(R.id.etDDD)).setText("11");
        ((EditText) start.findViewById(R.id.etNumber)).setText("98765432");
        click(start.findViewById(R.id.bt_check_number));
        assertEquals(start.getString(R.string.number_error), ShadowToast.getTextOfLatestToast());

        ((EditText) start.findViewById(R.id.etNumber)).setText("812345678");
        click(start.findViewById(R.id.bt_check_number));
        TextView error = start.findViewById(R.id.tvErrorMsg);
        idleUntil(() -> error.length() > 0);
        assertEquals("Número de celular inválido", error.getText().toString());
        assertTrue(shown(start) instanceof FragmentGetNumber);

        ((EditText) start.findViewById(R.id.etNumber)).setText("987654321");
        click(start.findViewById(R.id.bt_check_number));
        idleUntil(() -> shown(start) instanceof FragmentCheckCode);
        String code = Configuration.getInstance().code;
        ((EditText) start.findViewById(R.id.etNumber1)).setText(code.startsWith("1") ? "2" : "1");
        click(start.findViewById(R.id.bt_check_code));
        assertEquals(start.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());

        // a serial that the server does not know: its answer is a plain error text
        Configuration.getInstance().id = "5511900000000";
        int[] fields = {R.id.etNumber1, R.id.etNumber2, R.id.etNumber3, R.id.etNumber4, R.id.etNumber5};
        // This time the code typed is the right one, so the request is sent with the unknown
        // serial.
        for (int i = 0; i < 5; i++) {
            ((EditText) start.findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
        click(start.findViewById(R.id.bt_check_code));
        idleUntil(() -> start.getString(R.string.check_code_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(start.getString(R.string.check_code_error), ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());
    }

    @Test
    public void ggaAltitudeReachesTheListenerWhenAboveZero() {
        List<Double> seen = new ArrayList<>();
        // Each altitude the controller accepts is added to seen.
        AltitudeController controller = new AltitudeController(seen::add);
        // Both listener types feed the same controller. Only the first GGA is kept: the second has
        // altitude 0.0, which is not above zero, the third has an empty altitude field, and the
        // RMC sentence is not GGA.
        controller.getOnNmeaMessageListener().onNmeaMessage("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 0);
        controller.getGPSStatusNmeaListener().onNmeaReceived(0, "$GNGGA,123520,4807.038,N,01131.000,E,1,08,0.9,0.0,M,46.9,M,,*47");
        controller.getOnNmeaMessageListener().onNmeaMessage("$GPGGA,123521,4807.038,N,01131.000,E,0,00,,,M,,M,,*47", 0);
        controller.getOnNmeaMessageListener().onNmeaMessage("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", 0);
        assertEquals(List.of(545.4), seen);
        // The parser itself returns negative altitudes, so the above-zero rule belongs to the
        // controller; a sentence cut off before the altitude field gives null.
        assertEquals(-12.5, GpsUtil.getAltitudeMeanSeaLevel("$GPGGA,1,2,N,3,E,1,08,0.9,-12.5,M,,M,,*00"), 0);
        assertNull(GpsUtil.getAltitudeMeanSeaLevel("$GPGGA,1,2,N"));
    }
}
