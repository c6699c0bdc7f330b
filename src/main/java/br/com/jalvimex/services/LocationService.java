/*
 * Runs as a foreground service that sends each device location to JNICaller.CoreProcessaPonto and
 * answers INTENT_PROCESS_POINT broadcasts with vibration and beeps. onCreate builds the power-save
 * and point receivers, posts the notification and connects the Google API client. onConnected
 * seeds the service with the last known location and then requests fused updates; every fix goes
 * through GPSLatLngReceived, which filters it, passes it on and rebroadcasts it inside the
 * package. The alert state lives in mHasNotifiedUser and mIsVibrating, and the GPS on/off state
 * lives in mGPSStarted.
 */
package br.com.jalvimex.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import br.com.jalvimex.R;
import br.com.jalvimex.core.handlers.JNICaller;
import br.com.jalvimex.core.objects.PontoConst;
import br.com.jalvimex.core.objects.Sinalizador;
import br.com.jalvimex.file.Configuration;
import br.com.jalvimex.tools.beep.BeepSingleton;
import br.com.jalvimex.tools.beep.DoubleBeepSingleton;
import br.com.jalvimex.tools.beep.MultiBeepSingleton;
import br.com.jalvimex.tools.beep.SingleBeepSingleton;
import br.com.jalvimex.tools.gps.AltitudeChangeInterface;
import br.com.jalvimex.ui.activity.MapsActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

/**
 * The service is the connection callback, the failure listener and the location listener for the
 * client built in onCreate.
 */
public class LocationService extends Service
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, AltitudeChangeInterface {

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Both values are milliseconds. At 500 the service asks for about two fixes per second, and
     * startLocationUpdates also uses UPDATE_INTERVAL as the maximum wait before delivery.
     */
    private long UPDATE_INTERVAL = 500;
    private long FASTEST_INTERVAL = 500;
    /**
     * Holds the wall-clock millis of the last fix that passed the accuracy filter.
     */
    private long mLastGPSPackageTime = 0;
    /**
     * Stays true while consecutive points carry LED_PONTO_COM_PARDAL, so the single in-limit alert
     * fires only on the first such point. Any other led value resets it.
     */
    private Boolean mHasNotifiedUser = false;
    private Boolean mGPSStarted = false;
    /**
     * Set when the looping vibration starts and cleared by stopVibration, so vibrate() does not
     * restart the waveform on every over-limit point.
     */
    private Boolean mIsVibrating = false;
    /**
     * The last fix with accuracy of 40 m or better. Its bearing is reused when the speed truncates
     * to 0 km/h.
     */
    private Location mLastLocation = null;
    private BroadcastReceiver mMessageReceiver;
    private BroadcastReceiver mPowerSaveReceiver;

    public LocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // Re-posting the foreground notification on each power-save change updates its text. When
        // saving turns on, it also plays a single beep.
        mPowerSaveReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
                addNotification();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // Unregistered in onDestroy.
        registerReceiver(mPowerSaveReceiver, intentFilter);

        mGPSStarted = false;

        // Built here but registered only in onStartCommand, with its filter set to
        // INTENT_PROCESS_POINT.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(PontoConst.INTENT_PROCESS_POINT)) {
                    String locationDataString = intent.getStringExtra(PontoConst.INTENT_PROCESS_POINT_DATA);
                    Gson gson = new Gson();
                    Sinalizador locationData;
                    // If the JSON fails to parse, handling stops for this intent and the alert
                    // state is left as it was.
                    try {
                        locationData = gson.fromJson(locationDataString, Sinalizador.class);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }

                    BeepSingleton multiBeep = MultiBeepSingleton.getInstance();
                    BeepSingleton doubleBeep = DoubleBeepSingleton.getInstance();
                    BeepSingleton singleBeep = SingleBeepSingleton.getInstance();

                    // With LED_PONTO_COM_PARDAL, a speed over the limit starts the looping
                    // vibration and, if makeSound is set, a double beep when idTab is 1 or a multi
                    // beep otherwise. At or under the limit, the repeating alerts stop. Any other
                    // led value stops everything and clears mHasNotifiedUser.
                    if (locationData.led == PontoConst.LED_PONTO_COM_PARDAL) {

                        // For example, vel_gps 85 with vel_limite 80 takes this branch, while 80
                        // with 80 goes to the in-limit branch.
                        if (locationData.vel_gps > locationData.vel_limite) {
                            vibrate();
                            if (Configuration.getInstance().jalviMex.makeSound) {
                                if (locationData.idTab == 1) {
                                    doubleBeep.start(getApplicationContext());
                                } else {
                                    multiBeep.start(getApplicationContext());
                                }
                            }
                        } else {
                            stopVibration();
                            // mHasNotifiedUser is set after both the over and the under branch. So
                            // an over-limit point followed by an in-limit one does not give the
                            // single alert.
                            if (!mHasNotifiedUser) {
                                if (Configuration.getInstance().jalviMex.single) {
                                    if (Configuration.getInstance().jalviMex.makeSound) {
                                        singleBeep.start(getApplicationContext());
                                    }
                                    singleVibration();
                                }
                            }
                            // Stopping both repeaters covers a drop from over to under the limit,
                            // whichever beep was running.
                            multiBeep.stop();
                            doubleBeep.stop();
                        }

                        mHasNotifiedUser = true;
                    } else {
                        stopVibration();
                        multiBeep.stop();
                        doubleBeep.stop();
                        mHasNotifiedUser = false;
                    }
                }
            }
        };
        // Enters the foreground state during creation, before the API client connects.
        addNotification();

        // The client reports back through onConnected, onConnectionSuspended and
        // onConnectionFailed on this service.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // connect() is called again in onStartCommand. On a client that is already connected or
        // connecting, that call does nothing.
        startGoogleApiClient();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops the JNICaller side first. Updates are removed only while the client is connected,
        // because removal goes through it. Then the service disconnects and leaves the foreground
        // state.
        stopLocation();
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        stopForeground(true);
        stopSelf();

        unregisterReceiver(mPowerSaveReceiver);
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startGoogleApiClient();

        IntentFilter filter = new IntentFilter(PontoConst.INTENT_PROCESS_POINT);
        // A priority of 999 places this receiver ahead of lower-priority ones for ordered
        // broadcasts. RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        filter.setPriority(999);
        registerReceiver(this.mMessageReceiver, filter,
                Context.RECEIVER_NOT_EXPORTED);

        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Either the fine or the coarse permission is enough. With neither, the service requests
        // no updates on this connection.
        if (
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        ||
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
            Task<Location> t = client.getLastLocation();
            // The last known location may be null. GPSLatLngReceived returns early in that case
            // and updates still start. If the task fails, no updates are requested on this
            // connection.
            t.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Location location = task.getResult();
                    GPSLatLngReceived(location);
                    startLocationUpdates();
                }
            });

        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Both suspension and failure stop the JNICaller side and broadcast INTENT_GPS_OFF.
        // Resetting mGPSStarted makes the next non-null fix broadcast INTENT_GPS_ON again.
        stopLocation();
        GPSStopped();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        stopLocation();
        GPSStopped();
    }

    @Override
    public void onLocationChanged(Location location) {
        GPSLatLngReceived(location);
    }

    // oreo service handling

    private void addNotification() {
        // Tapping the notification brings up MapsActivity. CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance instead of stacking a new one.
        Intent notificationIntent = new Intent(getApplicationContext(), MapsActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent;
        // From Android 12 (S), PendingIntents must state their mutability, so FLAG_IMMUTABLE is
        // used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, 0 , notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0 , notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String notificationText = "Sinalizador de pontos";
        // In power-save mode the text changes and a single beep plays every time this runs, at
        // startup as well as on each mode change.
        if(((PowerManager)getSystemService(Context.POWER_SERVICE)).isPowerSaveMode()) {
            SingleBeepSingleton singleBeep = SingleBeepSingleton.getInstance();
            singleBeep.start(getApplicationContext());

            notificationText = "Recomenda-se desligar o modo de economia de bateria.";
        }

        String notificationChannelId = "br.com.jalvimex";

        // Creating a channel whose id already exists keeps that channel, so repeated calls are
        // harmless. Low importance shows the notification without a sound of its own.
        NotificationChannel channel = new NotificationChannel(
                notificationChannelId,
                "JalviMex Channel",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        // The fixed id 1337 makes every call replace the same notification rather than add a new
        // one. setContentTitle is called twice, and the later value, notificationText, is the one
        // shown.
        startForeground(1337, new NotificationCompat.Builder(this, notificationChannelId)
                .setOngoing(true)
                .setContentTitle("Ponto GPS")
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(notificationText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(contentIntent).build());
    }

    // our actions

    private void startGoogleApiClient() {
        mGoogleApiClient.connect();
    }

    private void stopLocation() {
        // Touches only JNICaller. Fused location updates are removed separately in onDestroy.
        JNICaller.stopLince();
    }

    private void singleVibration() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // 0 : Start without a delay
        // 300 : Vibrate for 300 milliseconds
        // 700 : Pause for 700 milliseconds
        long[] pattern = {0, 300, 700};

        // A repeat index of -1 plays the pattern once, giving one 300 ms pulse. This call does not
        // check or change mIsVibrating.
        if (Configuration.getInstance().jalviMex.vibrate) {
            v.vibrate(VibrationEffect.createWaveform(pattern, -1));
        }
    }

    private void stopVibration() {
        ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        // cancel() also ends the looping pattern from vibrate(). Clearing the flag lets the next
        // over-limit point start it again.
        mIsVibrating = false;
    }

    private void vibrate() {
        // 0 : Start without a delay
        // 300 : Vibrate for 300 milliseconds
        // 700 : Pause for 700 milliseconds
        long[] pattern = {0, 300, 700};
        int[] amplitudes = {0, 255, 0};

        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // When vibration is turned off in Configuration, the flag stays false and nothing starts.
        if (Configuration.getInstance().jalviMex.vibrate && !mIsVibrating) {
            // Repeat index 0 loops the pattern until cancel(), a 300 ms pulse each second at
            // amplitude 255, the highest, and 0 (off) around it.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, 0));
            mIsVibrating = true;
        }
    }

    // gps-related functions

    public void GPSStopped() {
        // Called on every suspension or failure without checking the current state, so
        // INTENT_GPS_OFF may be broadcast more than once in a row.
        mGPSStarted = false;

        Intent intent = new Intent();
        intent.setAction(PontoConst.INTENT_GPS_OFF);
        sendBroadcast(intent);
    }

    public void GPSStarted() {
        mGPSStarted = true;

        Intent intent = new Intent();
        intent.setAction(PontoConst.INTENT_GPS_ON);
        sendBroadcast(intent);
    }

    public void GPSLatLngReceived(Location location) {
        if (location == null)
            return;

        if (!mGPSStarted) {
            // The on-transition is signalled before the accuracy filter, so even a fix that is
            // then rejected marks GPS as started.
            GPSStarted();
        }

        // filter geolocation with unprecise accuracy
        if (location.getAccuracy() > 40) {
            // For example, a fix with 55 m accuracy returns here. It reaches neither the core nor
            // the broadcast, and mLastLocation keeps its old value.
            return;
        }

        // Degrees become fixed-point ints scaled by 10^7, so -23.5505199 becomes -235505199. The
        // cast truncates toward zero, and at 180 degrees the value 1,800,000,000 still fits in an
        // int.
        int lat = (int)(location.getLatitude() * 10000000);
        int lng = (int)(location.getLongitude() * 10000000);
        // A fix without altitude sends 0. Otherwise the metres are truncated to whole numbers.
        int altitude = (int)(location.hasAltitude() ? location.getAltitude() : 0);
        // Converts m/s to km/h: 12.5 m/s × 3.6 gives 45. Any speed under about 0.28 m/s truncates
        // to 0.
        int vel = (int)((3.6f * location.getSpeed()));

        // When stationary, the fix takes the previous bearing, so the core and the stored
        // mLastLocation keep the last heading instead of whatever the device reports at rest.
        if (vel == 0 && mLastLocation != null) {
            location.setBearing(mLastLocation.getBearing());
        }

        // The bearing is truncated to whole degrees. The time argument is the current epoch millis
        // cast to int, which keeps only the low 32 bits.
        JNICaller.CoreProcessaPonto(lat, lng, vel, (int)location.getBearing(), altitude, (int)(mLastGPSPackageTime = System.currentTimeMillis()), getApplicationContext());

        // The whole Location is marshalled to raw Parcel bytes. Receivers rebuild it by
        // unmarshalling the bytes and reading them through Location.CREATOR.
        Parcel parcel = Parcel.obtain();
        location.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();

        Intent intent = new Intent();
        intent.setAction(PontoConst.INTENT_LOCATION_CHANGE);
        // Limits delivery of the location broadcast to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra(PontoConst.INTENT_LOCATION_CHANGE_DATA, bytes);
        sendBroadcast(intent);

        mLastLocation = location;
    }

    private void startLocationUpdates() {
        // High-accuracy priority favours GPS fixes.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setMaxWaitTime(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);

        // The permission is checked again here because the request is sent from an asynchronous
        // callback, after onConnected's own check.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onAltitudeChange(double v) {

    }
}
