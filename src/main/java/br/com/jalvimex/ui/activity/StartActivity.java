/*
 * Entry screen that either skips straight to the map for a registered device or runs the first-run
 * flow. On the first run it checks the location permissions. With all of them granted it shows a
 * power-save notice; otherwise a dialog sends the user to grant them, through app settings on
 * Android 11 and later or through the runtime request before that. The continue button and the
 * fragments drive registration through onFragmentInteraction, which moves from number entry to
 * code checking and finally opens MapsActivity.
 */
package br.com.jalvimex.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import br.com.jalvimex.R;
import br.com.jalvimex.file.Configuration;
import br.com.jalvimex.ui.fragments.FragmentCheckCode;
import br.com.jalvimex.ui.fragments.FragmentGetNumber;
import br.com.jalvimex.ui.fragments.OnFragmentInteractionListener;

public class StartActivity extends FragmentActivity implements OnFragmentInteractionListener {

    /**
     * Shows an informational dialog whose text depends on whether battery saver is on; its only
     * button just closes it.
     */
    private void notifyPowerSaveMode(boolean saveMode) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (saveMode) {
            dialog.setMessage(R.string.power_save_on_message);
        } else {
            dialog.setMessage(R.string.power_save_off_message);
        }
        dialog.setTitle(R.string.power_save_title);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getApplicationContext();
        Configuration config = Configuration.getInstance(ctx);

        // Any token other than INVALID_TOKEN means registration is done. Go straight to the map
        // and finish, so back does not return here.
        if (!config.token.equals(config.INVALID_TOKEN)) {
            Intent mapsActivity = new Intent(this, MapsActivity.class);
            startActivity(mapsActivity);
            StartActivity.this.finish();
        } else {
            setContentView(R.layout.activity_start);
            // The button reuses the same path the fragments call, so it opens the number entry
            // fragment.
            findViewById(R.id.bt_continue).setOnClickListener(v -> onFragmentInteraction(R.id.bt_continue));
            // Each flag is true when that permission is still missing. Background location exists
            // from Android 10; before it, fine or coarse access covers the background too.
            boolean fineMissing = (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);
            boolean coarseMissing = (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
            boolean backgroundMissing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED);
            // Only with all location permissions granted does the power-save notice appear;
            // otherwise the user is asked for access.
            if (!(fineMissing || coarseMissing || backgroundMissing)) {

                // Reached only when all the permissions are held; the dialog reports the current
                // battery saver state either way.
                PowerManager pmService = (PowerManager) getSystemService(POWER_SERVICE);
                notifyPowerSaveMode(pmService.isPowerSaveMode());

            } else {
                // From Android 11, background location can no longer be granted from the in-app
                // request dialog, so the user is pointed to this app's settings page.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(StartActivity.this);
                    alertBuilder.setTitle(R.string.background_location_title);
                    alertBuilder.setMessage(R.string.background_location_ask_manual);
                    alertBuilder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package URI naming this app makes the details screen open on this
                            // app's own entry.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    // Later just closes the dialog; the check runs again the next time this
                    // activity is created while still unregistered.
                    alertBuilder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertBuilder.show();
                }else{
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(StartActivity.this);
                    alertBuilder.setTitle(R.string.background_location_title);
                    alertBuilder.setMessage(R.string.background_location_ask);
                    alertBuilder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // All three permissions are asked for together. On Android 10 this
                            // offers the background option as well, while older versions have no
                            // such permission.
                            ActivityCompat.requestPermissions(
                                    StartActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    PackageManager.PERMISSION_GRANTED);
                        }
                    });
                    alertBuilder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertBuilder.show();
                }


            }


        }
    }

    /**
     * Maps a button id to the next step: continue opens number entry, check number opens code
     * entry, and check code leaves for the map.
     */
    @Override
    public void onFragmentInteraction(int id) {

        Fragment fragment = null;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        if (id == R.id.bt_continue) {
            fragment = new FragmentGetNumber();

        } else if (id == R.id.bt_check_number) {
            fragment = new FragmentCheckCode();

        } else if (id == R.id.bt_check_code) {
            // Registration ends here. The map opens and this activity finishes, returning before
            // the begun transaction is committed, so that transaction is simply dropped.
            Intent mapsActivity = new Intent(this, MapsActivity.class);
            startActivity(mapsActivity);
            StartActivity.this.finish();
            return;
        }

        // The step is kept on the back stack so back can pop to the previous step.
        transaction.addToBackStack(null);
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        // The new fragment replaces whatever sits in the fragments container, with a fade out and
        // a fade in.
        transaction.replace(R.id.fragments, fragment);
        transaction.show(fragment);
        transaction.commit();

    }

}
