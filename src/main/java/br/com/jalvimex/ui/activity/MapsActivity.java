/*
 * Runs the main driving screen: a map, a trip dashboard, a button that marks or deletes a speed
 * point, and drawer settings kept in the Configuration singleton. onCreate starts LocationService,
 * finds the views, builds the dialogs and mHandler, then calls setup(). onResume registers
 * mMessageReceiver, and onPause unregisters it. The receiver passes location fixes to
 * onLocationChanged and updateUI, and point status JSON to checaPonto, which switches the point
 * button between mark and delete modes. Native JNICaller calls, the file download and upload, and
 * the one-second clock timer all report back through mHandler messages, so the UI work runs on the
 * main thread.
 */
package br.com.jalvimex.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.jalvimex.R;
import br.com.jalvimex.core.handlers.JNICaller;
import br.com.jalvimex.core.objects.JalviMex;
import br.com.jalvimex.core.objects.PontoConst;
import br.com.jalvimex.core.objects.PontoState;
import br.com.jalvimex.core.objects.Sinalizador;
import br.com.jalvimex.file.Configuration;
import br.com.jalvimex.file.DownloadFile;
import br.com.jalvimex.file.PontoData;
import br.com.jalvimex.file.UploadFile;
import br.com.jalvimex.log.LogManager;
import br.com.jalvimex.maps.TouchableMapFragment;
import br.com.jalvimex.maps.TouchableWrapper;
import br.com.jalvimex.services.LocationService;
import br.com.jalvimex.tools.DrawerOffSet;
import br.com.jalvimex.tools.MessageCtrl;
import br.com.jalvimex.tools.beep.BeepSingleton;
import br.com.jalvimex.tools.beep.DoubleBeepSingleton;
import br.com.jalvimex.tools.beep.MultiBeepSingleton;
import br.com.jalvimex.tools.beep.SingleBeepSingleton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnMapReadyCallback because setUpMapIfNeeded passes this activity to getMapAsync, and
 * onMapReady then stores the map in mMap.
 */
public class MapsActivity extends Activity implements OnMapReadyCallback {

	static {
		// Both native libraries load when the class is first initialized, before this activity
		// makes any JNICaller call.
		System.loadLibrary("LinceGPS");
		System.loadLibrary("linceJNI");
	}

	/**
	 * Stays null until onMapReady runs, and stays null if the map is never requested because
	 * showMap is off; onLocationChanged and setUpMapIfNeeded both test for null.
	 */
	private GoogleMap mMap;

	/**
	 * Built by configHandler during onCreate, so it is bound to the main looper; JNICaller,
	 * DownloadFile, UploadFile and the clock timer post to it from other threads.
	 */
	private Handler mHandler;
	private TextView mTVVolume;
	private SeekBar mSBVolume;
	private Switch mMapsSwitch;
	private Timer mClockTimer;
	/**
	 * Written by the clock timer thread and read by the handler for WHAT_UPDATE_TIM_TV, which
	 * always follows the write.
	 */
	private String mTime;
	/**
	 * Built once in onCreate from dialog_novo_ponto; setupUI wires its buttons, and its speedText
	 * field holds the speed in km/h that is sent with a new point.
	 */
	private Dialog mNewPointDialog;
	private Dialog mDataUsageDialog;
	/**
	 * Closes the new-point dialog after 10 s; each opening replaces it, and any speed change or
	 * Cancel cancels it.
	 */
	private Timer mTimerClose = null;
	/**
	 * The previous fix. It feeds the distance total, the bearing fallback and the back-to-me
	 * button, and it is null until the first fix.
	 */
	private Location mLastLocation = null;
	private Button mMyLocation;
	/**
	 * Restarted on every map touch; when it fires it clears isMovingMap so the camera follows the
	 * position again.
	 */
	private Timer mMovingTimer = null;
	/**
	 * Time in milliseconds of the previous back press; it starts at 0, so the first press only
	 * shows the toast.
	 */
	private long lastPress = 0;
	/**
	 * True while the user has touched the map in the last 10 s; while it is true,
	 * onLocationChanged leaves the camera alone.
	 */
	private boolean isMovingMap = false;
	private DrawerLayout mDrawerLayout;
	/**
	 * Captured when the dialog opens. Each later broadcast builds a new Sinalizador through Gson,
	 * so OK still sends the point data from the moment of opening.
	 */
	private JalviMex mNovoPonto;
	private TextView mTVTime;
	private SeekBar mSBTime;
	private BroadcastReceiver mMessageReceiver;
	private Intent mServiceIntent = null;
	/**
	 * Stops a second concurrent checkForUpdates; it is set in updatePointsFile and cleared by the
	 * INTENT_CHECK_FOR_UPDATES and INTENT_TOKEN_ERROR broadcasts.
	 */
	private boolean mUpdating = false;
	/**
	 * Starts true; the first INTENT_PROCESS_POINT clears it and shows the point button, and
	 * INTENT_GPS_OFF sets it again.
	 */
	private boolean mGPSSearching = true;
	/**
	 * Makes updateState show the native start message only once per activity instance.
	 */
	private boolean mAlreadyStarted = false;
	private MessageCtrl mMessageCtrl;
	/**
	 * Latest parsed point status, null until the first INTENT_PROCESS_POINT; in mark mode, the
	 * point button only shows a wait toast while it is null.
	 */
	private Sinalizador mSinalizador;
	MediaPlayer mMediaPlayer;
	AudioManager mAudioManager;

	/**
	 * finishAndRemoveTask finishes the activity and removes its task from recents; onDestroy then
	 * stops LocationService and the clock timer.
	 */
	private void endApplication() {
		LogManager.getInstance().addLog("MapsActivity - endApplication");
		finishAndRemoveTask();
	}

	//
	// Asks the user to turn on GPS, offering to open the location settings
	//
	private void showGPSDisabledAlertToUser() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(R.string.gps_message)
				.setCancelable(false)
				.setPositiveButton("Ligar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent callGPSSettingIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(callGPSSettingIntent);
							}
						});
		alertDialogBuilder.setNegativeButton("Cancelar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	/**
	 * Needs mMapsSwitch, mNewPointDialog, mDrawerLayout and the two seek bars with their labels
	 * already assigned, which onCreate does before setup(). Initial widget states come from
	 * config.jalviMex, and each change is saved at once.
	 */
	private void setupUI(final Configuration config) {

		PontoData p = config.jalviMex;

		ImageView iv = findViewById(R.id.sound);
		// The icon shows the stored sound flag; a click flips the flag, saves it and redraws the
		// icon from the new value.
		iv.setImageResource(p.makeSound ? R.drawable.sound : R.drawable.soundoff);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Configuration config = Configuration.getInstance();
				PontoData pontoData = config.jalviMex;
				pontoData.makeSound = !pontoData.makeSound;
				config.save(MapsActivity.this);

				ImageView iv = findViewById(R.id.sound);
				iv.setImageResource(pontoData.makeSound ? R.drawable.sound
						: R.drawable.soundoff);
			}
		});

		SingleBeepSingleton single = SingleBeepSingleton.getInstance();
		single.start(getApplicationContext());
		single.stop();
		DoubleBeepSingleton.getInstance().start(getApplicationContext());
		DoubleBeepSingleton.getInstance().stop();
		MultiBeepSingleton.getInstance().start(getApplicationContext());
		MultiBeepSingleton.getInstance().stop();

		mMyLocation = findViewById(R.id.backtome);
		mMyLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clearing the flag first lets this button override a recent map touch, so the
				// camera jumps back now and onLocationChanged resumes following.
				isMovingMap = false;

				Configuration config = Configuration.getInstance();

				if (!config.jalviMex.showMap || isMovingMap) {
					return;
				}

				// With no fix yet there is nothing to centre on.
				if (mLastLocation == null) {
					return;
				}

				double latitude = mLastLocation.getLatitude();
				double longitude = mLastLocation.getLongitude();

				LatLng latLng = new LatLng(latitude, longitude);
				// Zoom 16 matches the camera position built in onLocationChanged.
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
			}
		});

		Button closeApp = findViewById(R.id.closeApp);

		closeApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				endApplication();
			}
		});

		Button updateButton = findViewById(R.id.bt_points_update);
		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// false forces a token refresh and skips the weekly age check in updatePointsFile.
				updatePointsFile(false);
			}
		});

		Button pointButton = findViewById(R.id.btPonto);
		pointButton.setTag(R.drawable.btmarcarponto);

		pointButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The tag, not the background, decides the mode. It is set above, before any click
				// can happen, so the int cast always has a value. checaPonto changes the tag and
				// the background together.
				if ((int) v.getTag() == R.drawable.btapagarponto) {
					// Delete mode. The result comes back as WHAT_LINCE_APAGA_PONTO, where 1 means
					// success.
					JNICaller.apagaPonto(mSinalizador, mHandler);
				} else {

					if(mSinalizador == null){
						Toast.makeText(MapsActivity.this, R.string.gps_wait_message,Toast.LENGTH_SHORT ).show();
						return;
					}

					mNovoPonto = mSinalizador.jalviMex;

					// Cancelling the old timer before scheduling a new one leaves only the newest
					// 10 s countdown able to close the dialog.
					if (mTimerClose != null) {
						mTimerClose.cancel();
						mTimerClose.purge();
					}
					mTimerClose = new Timer();
					mTimerClose.schedule(new TimerTask() {

						public void run() {

							mNewPointDialog.dismiss();
						}
					}, 10000);

					TextView text = mNewPointDialog
							.findViewById(R.id.speedText);
					// Rounds the GPS speed to tens, rounding up only when the remainder is above 5
					// and never proposing less than 10. For example, 57 gives 5 remainder 7, then
					// 6, shown as 60; 55 gives 50; 3 gives 0, which is raised to 1 and shown as
					// 10.
					int tens = mSinalizador.vel_gps / 10;

					if (mSinalizador.vel_gps % 10 > 5) {
						tens += 1;
					}

					tens = (tens == 0) ? 1 : tens;

					text.setText("" + (tens * 10));
					mNewPointDialog.show();
				}
			}
		});

		Button updateData = findViewById(R.id.update_data);
		updateData.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens the web forms in update mode; onCreate uses the first-access extra
				// instead.
				Intent i = new Intent(v.getContext(), WebFormsActivity.class);
				i.putExtra(PontoConst.INTENT_WEBFORMS, PontoConst.INTENT_WEBFORMS_UPDATE);
				MapsActivity.this.startActivity(i);
			}
		});

		Button btRenew = findViewById(R.id.bt_renew);
		btRenew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Configuration configuration = Configuration.getInstance();
				// The renewal page query carries the serial id and the CalculaD value and opens
				// through ACTION_VIEW; updateState builds the same request when the licence has
				// expired.
				String url = "http://www.gpsvendor.example/Remoto/pg_assina/?nr_serie="
						+ configuration.id + "&d="
						+ configuration.CalculaD();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		// The state is set before the listener is attached, so restoring it does not open the
		// data-usage dialog.
		mMapsSwitch.setChecked(p.showMap);
		mMapsSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Turning the map on saves nothing here; only OK in mDataUsageDialog saves
						// it. Cancel sets the switch back to off, which runs this listener again
						// with false, saves showMap false and hides the map.
						if (isChecked) {
							mDataUsageDialog.show();
						} else {
							Configuration config = Configuration.getInstance();
							config.jalviMex.showMap = isChecked;
							config.save(MapsActivity.this);
							changeMapVisibility();
						}
					}
				});

		Switch singleForm = findViewById(R.id.switch_single);
		// As with the map switch, the state is set before the listener is attached, so restoring
		// it does not save or vibrate.
		singleForm.setChecked(p.single);
		singleForm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				config.jalviMex.single = isChecked;
				config.save(MapsActivity.this);
			}

		});

		Switch vibrateForm = findViewById(R.id.switch_vibrar);
		vibrateForm.setChecked(p.vibrate);
		vibrateForm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Configuration config = Configuration.getInstance();
				config.jalviMex.vibrate = isChecked;
				config.save(MapsActivity.this);
				// Runs after the save, so switching on gives an 800 ms test vibration and
				// switching off gives none.
				vibrate();
				if (config.jalviMex.vibrate) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							MapsActivity.this);
					alertDialogBuilder
							.setMessage(R.string.vibrate_warning);

					alertDialogBuilder.setPositiveButton(
							R.string.close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

					alertDialogBuilder.setNegativeButton(R.string.open_settings,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									startActivityForResult(new Intent(
											android.provider.Settings.ACTION_SOUND_SETTINGS), 0);
								}
							});

					AlertDialog alert = alertDialogBuilder.create();
					alert.show();
				}
			}
		});

		// Installs the map touch listener, applies showMap to the map view and requests the map if
		// needed.
		changeMapVisibility();

		adjustDrawerLayout();

		Button reset = findViewById(R.id.reset);
		reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Configuration config = Configuration.getInstance();
				// Reset clears the stored trip data and puts the four trip fields back to their
				// default texts; the other fields refresh on the next fix.
				config.clear();

				TextView tv = findViewById(R.id.board_ms_data);
				tv.setText(getText(R.string.default_speed));

				tv = findViewById(R.id.board_as_data);
				tv.setText(getText(R.string.default_av_speed));

				tv = findViewById(R.id.board_distance_data);
				tv.setText(getText(R.string.default_distance));

				tv = findViewById(R.id.board_time_data);
				tv.setText(getText(R.string.default_time));
			}
		});

		TextView tv = findViewById(R.id.board_serial_data);
		tv.setText(config.id);

		TextView tvLastUpdate = findViewById(R.id.points_last_update_data);
		// Stays "never" unless updateLastUpdateDate finds a stored date other than the default;
		// setup calls it right after this.
		tvLastUpdate.setText(R.string.never);

		final Button btSpeedUp = mNewPointDialog
				.findViewById(R.id.btSpeedUp);
		Button btSpeedDown = mNewPointDialog
				.findViewById(R.id.btSpeedDown);

		btSpeedDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				TextView text = mNewPointDialog
						.findViewById(R.id.speedText);
				int speed = Integer.parseInt(text.getText().toString());
				// Steps are 10 km/h; the down button does nothing when the value is exactly 0.
				if (speed == 0)
					return;

				speed -= 10;

				text.setText("" + speed);

				// Any speed change cancels the auto-close, so the dialog stays open until OK or
				// Cancel.
				if (mTimerClose != null) {
					mTimerClose.cancel();
					mTimerClose.purge();
				}
			}
		});

		btSpeedUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				TextView text = mNewPointDialog
						.findViewById(R.id.speedText);
				int speed = Integer.parseInt(text.getText().toString());
				// The up button does nothing when the value is exactly 180.
				if (speed == 180)
					return;

				speed += 10;

				text.setText("" + speed);

				if (mTimerClose != null) {
					mTimerClose.cancel();
					mTimerClose.purge();
				}
			}
		});

		final Button btDialogCancel = mNewPointDialog
				.findViewById(R.id.btDialogCancel);
		final Button btDialogOk = mNewPointDialog
				.findViewById(R.id.btDialogOk);

		btDialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNewPointDialog.dismiss();
				if (mTimerClose != null) {
					mTimerClose.cancel();
					mTimerClose.purge();
				}
			}
		});

		btDialogOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				TextView text = mNewPointDialog
						.findViewById(R.id.speedText);
				// Sends the shown speed with mNovoPonto, captured when the dialog opened; the
				// result comes back as WHAT_LINCE_GRAVA_PONTO.
				int speed = Integer.parseInt(text.getText().toString());

				JNICaller.adicionaPonto(mHandler, mNovoPonto, speed);
				mNewPointDialog.dismiss();
				mTimerClose.cancel();
				mTimerClose.purge();
			}
		});

		// Each config method already sets its bar from the stored value; the two setProgress calls
		// below apply the same values again.
		configTimeSeekBar();
		configVolumeSeekBar();

		mSBTime.setProgress(p.beepTime);
		mSBVolume.setProgress(p.volume);
	}

	private void configHandler() {
		// Handler() with no looper binds to the looper of the calling thread; onCreate runs on the
		// main thread, so each case below can touch views.
		mHandler = new Handler() {

			public void handleMessage(Message msg) {

				Configuration config = Configuration.getInstance();
				switch (msg.what) {
				case PontoConst.WHAT_UPDATE_TIM_TV: {

					TextView tv = findViewById(R.id.board_time_data);
					tv.setText(mTime);

					tv = findViewById(R.id.board_as_data);
					// time is in milliseconds and distance in metres, so this gives m/s times 3.6
					// as km/h. Example: 5000 m over 600000 ms is 600 s, 8.33 m/s, shown as 30
					// km/h. Zero elapsed time shows 0.
					double seconds = config.jalviMex.time / 1000;
					double average = seconds > 0 ? (config.jalviMex.distance / seconds) * 3.6
							: 0;
					tv.setText((int) average + " km/h");
					break;
				}
				case PontoConst.WHAT_START_LINCE: {
					// Result of JNICaller.startLince, which updatePointsFile calls.
					PontoState ps = (PontoState) msg.obj;
					updateState(ps);
					break;
				}
				case PontoConst.WHAT_START_LINCE_ERRO:
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							MapsActivity.this);
					alertDialogBuilder.setMessage(getString(R.string.jalvimex_error));

					alertDialogBuilder.setNegativeButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

					AlertDialog alert = alertDialogBuilder.create();
					alert.show();
					break;
				case PontoConst.WHAT_LINCE_APAGA_PONTO:
					// 1 means success; any other code shows the error toast.
					int returnCode = (int) msg.obj;
					Toast.makeText(
							MapsActivity.this,
							(returnCode == 1) ? R.string.jalvimex_apaga_ponto_ok
									: R.string.jalvimex_apaga_ponto_erro,
							Toast.LENGTH_SHORT).show();
					break;
				case PontoConst.WHAT_LINCE_GRAVA_PONTO:
					returnCode = (int) msg.obj;
					Toast.makeText(
							MapsActivity.this,
							(returnCode == 1) ? R.string.jalvimex_grava_ponto_ok
									: R.string.jalvimex_grava_ponto_erro,
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	private void adjustDrawerLayout() {

		final FrameLayout frameLayout = findViewById(R.id.main_layout);
		mDrawerLayout.setDrawerListener(new DrawerOffSet(frameLayout));

		Button leftMenu = findViewById(R.id.menu_left);
		Button rightMenu = findViewById(R.id.menu_right);

		leftMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});

		rightMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mDrawerLayout.openDrawer(Gravity.RIGHT);
			}
		});
	}

	/**
	 * LED_PONTO_COM_PARDAL puts the button in delete mode, shows the limit and tints the frame:
	 * half-transparent red when the GPS speed is above the limit, green otherwise. Example: with
	 * limit 60, speed 61 is red and 60 is green. Any other LED value returns to mark mode and
	 * clears the tint.
	 */
	private void checaPonto(Sinalizador sinalizador) {

		FrameLayout fl = findViewById(R.id.bottom_elements);
		LinearLayout ll = findViewById(R.id.circle_layout);
		RelativeLayout rl = findViewById(R.id.color_frame);
		Button btPonto = findViewById(R.id.btPonto);

		if (sinalizador.led == PontoConst.LED_PONTO_COM_PARDAL) {

			TextView tv = findViewById(R.id.tvLimitSpeed);
			tv.setText(Integer.toString(sinalizador.vel_limite));

			btPonto.setTag(R.drawable.btapagarponto);
			btPonto.setBackgroundResource(R.drawable.btapagarponto);
			fl.setVisibility(View.VISIBLE);

			if (sinalizador.vel_gps > sinalizador.vel_limite) {
				ll.setBackgroundResource(R.drawable.speed_not_ok);
				rl.setBackgroundColor(Color.parseColor("#7FFF0000"));
			} else {
				ll.setBackgroundResource(R.drawable.speed_ok);
				rl.setBackgroundColor(Color.parseColor("#7F00FF00"));
			}
		} else {
			btPonto.setBackgroundResource(R.drawable.btmarcarponto);
			btPonto.setTag(R.drawable.btmarcarponto);
			fl.setVisibility(View.INVISIBLE);
			rl.setBackgroundColor(Color.parseColor("#00FFFFFF"));
		}
	}

	/**
	 * A result of 4 means expired: MessageCtrl is told, a renewal dialog opens and the validity
	 * label reads "Vencida". Any other result shows ps.msg once and formats ps.end with two-digit
	 * day and month and the year as stored.
	 */
	private void updateState(PontoState ps) {
		String until = "";

		mMessageCtrl.setExpired(ps.result == 4);

		if (ps.result == 4) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					MapsActivity.this);
			alertDialogBuilder.setMessage(getString(R.string.renewText));

			alertDialogBuilder.setPositiveButton(R.string.renew,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					Configuration configuration = Configuration.getInstance();
					String url = "http://www.gpsvendor.example/Remoto/pg_assina/?nr_serie="
							+ configuration.id
							+ "&d=" + configuration.CalculaD();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});

			alertDialogBuilder.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			// No dialog or toast is shown while the activity is finishing, because its window may
			// already be gone.
			if (!isFinishing()) {
				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
			}
			until = "Vencida";
		} else {
			if (!isFinishing() && !mAlreadyStarted) {
				Toast.makeText(this, ps.msg, Toast.LENGTH_LONG).show();
			}
			mAlreadyStarted = true;
			until = String.format("%02d/%02d/%d", ps.end.dia, ps.end.mes,
					ps.end.ano);
		}
		TextView views = findViewById(R.id.points_valid_data);
		views.setText(until);

		// Each state change also refreshes the last-update label from Configuration.
		updateLastUpdateDate();
	}

	private void updateLastUpdateDate() {
		Configuration config = Configuration.getInstance();
		Date lastUpdate = config.jalviMex.lastUpdate;

		// PontoData.getDefaultDate marks "never updated"; only a different date replaces the
		// label, using the dd/MM/yyyy pattern.
		if (lastUpdate.compareTo(PontoData.getDefaultDate()) != 0) {
			Locale locale = new Locale("pt", "br");
			TextView tv = findViewById(R.id.points_last_update_data);
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", locale);
			LogManager.getInstance().addLog("MapsActivity - updateLastUpdateDate - Updating lastUpdate to "
							+ format.format(lastUpdate));
			tv.setText(format.format(lastUpdate));
		}
	}

	private void vibrate() {
		Configuration config = Configuration.getInstance();
		// Only vibrates, for 800 ms, when the stored vibrate flag is on.
		if (config.jalviMex.vibrate) {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(800);
		}
	}

	private void changeMapVisibility() {
		TouchableMapFragment mapFragment = (TouchableMapFragment) getFragmentManager()
				.findFragmentById(R.id.map);

		mapFragment.setTouchListener(new TouchableWrapper.OnTouchListener() {

			@Override
			public void onTouch() {
				// A touch both stops camera following and restarts the 10 s window. Example:
				// touches at 0 s and 7 s resume following at 17 s.
				isMovingMap = true;

				if (mMovingTimer != null) {
					mMovingTimer.cancel();
					mMovingTimer.purge();
				}

				mMovingTimer = new Timer();
				mMovingTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						isMovingMap = false;
					}
				}, 10000);
			}

			@Override
			public void onRelease() {

			}
		});

		// INVISIBLE rather than GONE keeps the map's space in the layout while it is hidden.
		mapFragment.getView().setVisibility(
				Configuration.getInstance().jalviMex.showMap ? View.VISIBLE
						: View.INVISIBLE);

		// Turning the map off keeps an existing mMap; only a null mMap with showMap on makes a
		// request.
		setUpMapIfNeeded();
	}

	private void notifyPowerSaveMode(boolean on) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (on)
			builder.setMessage(R.string.power_save_on_message);
		else
			builder.setMessage(R.string.power_save_off_message);

		builder.setTitle(R.string.power_save_title);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * The UI is wired first, then the map is requested, then the last-update label is filled.
	 */
	private void setup() {

		Configuration config = Configuration.getInstance();

		setupUI(config);
		setUpMapIfNeeded();
		updateLastUpdateDate();

	}

	private void setUpMapIfNeeded() {
		// getMapAsync reports back later through onMapReady on the main thread; until then mMap
		// stays null, so a call in the meantime asks again.
		if (mMap == null) {
			if (Configuration.getInstance().jalviMex.showMap) {
				((MapFragment) getFragmentManager().findFragmentById(R.id.map))
						.getMapAsync(this);
			}
		}
	}

	/**
	 * synchronized because onResume calls it on a worker thread with true, while the update button
	 * calls it on the main thread with false. With true, a download happens only if the last
	 * update is at least a week old. It returns false when the download is skipped and true when a
	 * download was started or one is already running.
	 */
	private synchronized boolean updatePointsFile(boolean verify)
	{
		LogManager.getInstance().addLog("MapsActivity - checking update points file");

		Configuration config = Configuration.getInstance();

		DownloadFile down = new DownloadFile();

		down.initParams(mHandler, getApplicationContext());

		LogManager.getInstance().addLog("MapsActivity - checking token");

		// The token is refreshed on every manual update and, on the automatic path, only when
		// Configuration says it is due.
		if (verify == false|| config.hasToUpdateToken()) {
			down.updateToken(getApplicationContext());
		}

		if (verify) {
			LogManager.getInstance().addLog("MapsActivity - Verify Date");
			Date lastUpdate = config.jalviMex.lastUpdate;
			Date now = new Date();
			// updates every week
			if (now.getTime() - lastUpdate.getTime() < 604800000) {
				LogManager.getInstance().addLog("MapsActivity - Do not update now: "+ (now.getTime() - lastUpdate.getTime()));

				// Starts the native engine right away only if points were loaded before; a default
				// date leaves it unstarted here.
				if (Configuration.getInstance().jalviMex.lastUpdate
						.compareTo(PontoData.getDefaultDate()) != 0) {
					JNICaller.startLince(mHandler);
				}
				return false;
			}
		}

		LogManager.getInstance().addLog("MapsActivity - Updating");
		// Reached with a download already running, it returns without starting another; the token
		// refresh above has still run.
		if (mUpdating)
			return true;
		mUpdating = true;
		mMessageCtrl.setUpdating(true);
		down.checkForUpdates();

		return true;
	}

	/**
	 * Progress maps to whole seconds as progress*10/100 + 5, shown with a trailing double quote.
	 * Example: 0 gives 5, 37 gives 3 + 5 = 8, and 100 gives 15.
	 */
	protected void configTimeSeekBar() {
		mSBTime.setOnTouchListener(new View.OnTouchListener() {
			// Setting on Touch Listener for handling the touch inside
			// ScrollView
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Disallow the touch request for parent scroll on touch of
				// child view
				mSBTime.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		mSBTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			int lastValue = 0;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The native side is told once when the drag ends, not on every step.
				JNICaller.updateBeepTime();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int value = (progress * 10 / 100) + 5;
				Configuration config = Configuration
						.getInstance();
				// There is no fromUser check here, so the setProgress calls in setupUI and
				// configTimeSeekBar also store and save the beep setting.
				config.setBeep(value, progress);
				config.save(MapsActivity.this);
				mTVTime.setText("" + value + "\"");
			}
		});

		// SeekBar fires onProgressChanged only when the value actually changes, so an equal stored
		// value triggers no save.
		mSBTime.setProgress(Configuration.getInstance().jalviMex.beepTime);
	}

	protected void configVolumeSeekBar() {
		mSBVolume.setOnTouchListener(new View.OnTouchListener() {
			// Setting on Touch Listener for handling the touch inside
			// ScrollView
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Disallow the touch request for parent scroll on touch of
				// child view
				mSBVolume.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		mSBVolume
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Plays a single beep as a preview of the new volume.
					BeepSingleton mBeepSound = SingleBeepSingleton
							.getInstance();
					int volumeAtual = mAudioManager
							.getStreamVolume(AudioManager.STREAM_SYSTEM);

					public void onStopTrackingTouch(SeekBar seekBar) {}
					public void onStartTrackingTouch(SeekBar seekBar) {}

					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Ignores programmatic changes, so the setProgress calls in setupUI and
						// configVolumeSeekBar neither save the volume nor play a beep.
						if (!fromUser)
							return;

						Configuration config = Configuration.getInstance();
						config.jalviMex.volume = progress;
						config.save(MapsActivity.this);

						// No preview beep when sound is switched off.
						if(Configuration.getInstance().jalviMex.makeSound)
							mBeepSound.start(getApplicationContext());

						mTVVolume.setText("" + progress);
					}
				});

		mSBVolume.setProgress(Configuration.getInstance().jalviMex.volume);
	}

	/**
	 * Fills the dashboard from one fix. speed is in km/h, maxSpeed only grows, and distance is
	 * converted from metres to km with two decimals, so 12340 m shows "12.34 Km". Coordinates show
	 * eight decimals.
	 */
	protected void updateUI(double altitude, double latitude, double longitude, float speed, float direction) {

		Configuration config = Configuration.getInstance();

		DecimalFormat df = new DecimalFormat("0.00");
		DecimalFormat gpsFormat = new DecimalFormat("#.00000000");
		TextView views;

		views = findViewById(R.id.board_alt_data);
		views.setText(((int) altitude + " m"));

		views = findViewById(R.id.board_lat_data);
		views.setText(gpsFormat.format(latitude));

		views = findViewById(R.id.board_long_data);
		views.setText(gpsFormat.format(longitude));

		if (config.jalviMex.maxSpeed < speed)
			config.jalviMex.maxSpeed = speed;
		views = findViewById(R.id.board_ms_data);
		views.setText((int) config.jalviMex.maxSpeed + " km/h");

		views = findViewById(R.id.board_distance_data);
		views.setText(df.format(config.jalviMex.distance / 1000.0f) + " Km");

		views = findViewById(R.id.speed);
		views.setText(Integer.toString((int) speed));

		// The label changes only for bearings above -1; getDirection turns 0 to 360 degrees into a
		// compass name.
		if (direction > -1) {
			views = findViewById(R.id.board_direction_data);
			views.setText(getDirection(direction));
		}

		Button btPonto = findViewById(R.id.btPonto);
		int tag = (int) btPonto.getTag();
		// In delete mode the button always shows; in mark mode it shows only from 20 km/h up, so
		// 19.9 hides it. The INTENT_PROCESS_POINT and INTENT_GPS_OFF broadcasts also set its
		// visibility.
		if (tag != R.drawable.btapagarponto && !(speed >= 20.0f))
			btPonto.setVisibility(View.INVISIBLE);
		else
			btPonto.setVisibility(View.VISIBLE);
	}

	public void onLocationChanged(Location location) {

		Configuration config = Configuration.getInstance();

		double altitude = location.getAltitude();
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		// getSpeed is in m/s; times 3.6 gives km/h, so 2 m/s is 7.2 km/h.
		float speed = location.getSpeed() * 3.6f;

		float direction = location.getBearing();

		// Distance is only added when there is a previous fix and the speed is above 5 km/h, so
		// fixes at 5 km/h or less add nothing.
		if (mLastLocation != null && speed > 5) {
			float distance = location.distanceTo(mLastLocation);
			config.jalviMex.distance += distance;
		}

		updateUI(altitude, latitude, longitude, speed, direction);

		LatLng latLng = new LatLng(latitude, longitude);

		if (mMap != null) {

			if (mLastLocation != null) {
				// Keeps the previous bearing unless the raw speed reaches 5 m/s (18 km/h), and
				// writes the result back into location so the next fix inherits it. Example: at 4
				// m/s the old bearing stays.
				direction = mLastLocation.getBearing();
				if (location.getSpeed() >= 5.0f)
					direction = location.getBearing();

				location.setBearing(direction);
			}

			CameraPosition.Builder building = new CameraPosition.Builder();
			building.target(latLng);
			building.zoom(16f);
			building.bearing(direction);
			CameraPosition camPos = building.build();

			// setMyLocationEnabled needs a location permission; without one the method returns
			// here.
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}

			mMap.setMyLocationEnabled(Configuration.getInstance().jalviMex.showMap);

			if (config.jalviMex.showMap && !isMovingMap)
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
		}

		// Stored last, so the next fix measures distance and bearing from this one.
		mLastLocation = location;
	}

	@Override
	public void onBackPressed() {

		LogManager.getInstance().addLog("MapsActivity - OnBackPressed");

		long now = System.currentTimeMillis();
		if (now - lastPress <= 5000) 
		{
			LogManager.getInstance().addLog("MapsActivity - OnBackPressed - Quitting");
			endApplication();
		} 
		else 
		{
			Toast.makeText(getApplication(), R.string.close_msg, Toast.LENGTH_LONG).show();
		}

		lastPress = now;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Initializes Configuration with a context before the getInstance() calls without
		// arguments that follow.
		Configuration.getInstance(getApplicationContext());

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Warns about power-save mode on each start while it is on.
		if (powerManager.isPowerSaveMode()) {
			notifyPowerSaveMode(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		LogManager.getInstance().addLog("MapsActivity - onCreate");

		super.onCreate(savedInstanceState);

		Configuration config = Configuration.getInstance(getApplicationContext());

		// On first access the web forms open and onCreate returns before any view, handler or
		// dialog exists; onResume and onPause check firstAccess for the same reason.
		if (config.jalviMex.firstAccess) {
			Intent it = new Intent(MapsActivity.this, WebFormsActivity.class);
			it.putExtra(PontoConst.INTENT_WEBFORMS, PontoConst.INTENT_WEBFORMS_FIRSTACCESS);
			MapsActivity.this.startActivity(it);
			return;
		}

		setContentView(R.layout.activity_maps);
		mMessageCtrl = new MessageCtrl(this.getApplicationContext());

		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showGPSDisabledAlertToUser();
		}

		mServiceIntent = new Intent(MapsActivity.this, LocationService.class);
		// LocationService starts here and is stopped in onDestroy; its updates reach this screen
		// through mMessageReceiver.
		startService(mServiceIntent);

		configHandler();

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mDrawerLayout = findViewById(R.id.drawer_layout);
		mTVTime = findViewById(R.id.config_time_data_text);
		mSBTime = findViewById(R.id.config_time_data);
		mTVVolume = findViewById(R.id.config_volume_data_text);
		mSBVolume = findViewById(R.id.config_volume_data);

		mClockTimer = new Timer();

		// Built once and reused each time the point button opens it.
		mNewPointDialog = new Dialog(this);
		mNewPointDialog.setContentView(R.layout.dialog_novo_ponto);
		mNewPointDialog.setCancelable(true);
		mNewPointDialog.setTitle(R.string.new_point_dialog_title);

		AlertDialog.Builder alertDialogBuilderUsage = new AlertDialog.Builder(
				MapsActivity.this);
		alertDialogBuilderUsage.setMessage(R.string.data_usage);

		alertDialogBuilderUsage.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Configuration config = Configuration.getInstance();
						// showMap is saved as on only after the user accepts the data-usage
						// notice.
						config.jalviMex.showMap = true;
						config.save(MapsActivity.this);
						changeMapVisibility();
						dialog.dismiss();
					}
				});

		alertDialogBuilderUsage.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Setting the switch off runs its listener, which saves showMap false and
						// hides the map.
						mMapsSwitch.setChecked(false);
						dialog.dismiss();
					}
				});

		// Back or a tap outside counts as cancel.
		alertDialogBuilderUsage.setOnCancelListener(dialog -> mMapsSwitch.setChecked(false));

		mDataUsageDialog = alertDialogBuilderUsage.create();

		mDataUsageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Assigned before setup(), whose setupUI reads and wires it.
		mMapsSwitch = findViewById(R.id.switch_mapa);

		mMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equals(
						PontoConst.INTENT_LOCATION_CHANGE)) {

					byte[] data = intent
							.getByteArrayExtra(PontoConst.INTENT_LOCATION_CHANGE_DATA);
					// The fix arrives as marshalled Parcel bytes; after unmarshall the read
					// position must go back to 0 before CREATOR rebuilds the Location.
					Parcel p = Parcel.obtain();
					p.unmarshall(data, 0, data.length);
					p.setDataPosition(0);
					Location location = Location.CREATOR.createFromParcel(p);
					onLocationChanged(location);
				}
				else if(intent.getAction().equals(PontoConst.INTENT_PROCESS_POINT))
				{
					String data = intent.getStringExtra(PontoConst.INTENT_PROCESS_POINT_DATA);
					Gson gson = new Gson();

					// The first point broadcast ends the GPS search state and shows the point
					// button; updateUI may hide it again in mark mode below 20 km/h.
					if(mGPSSearching){
						mGPSSearching = false;
						mMessageCtrl.setGpsSearch(false);
						(findViewById(R.id.btPonto)).setVisibility(View.VISIBLE);
					}

					// Bad JSON is only printed, and the previous mSinalizador and button mode stay
					// as they were.
					try {
						Sinalizador sinalizador = gson.fromJson(data, Sinalizador.class);
						mSinalizador = sinalizador;
						checaPonto(sinalizador);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				else if (intent.getAction().equals(PontoConst.INTENT_TOKEN_ERROR)) {

					// Clears the update flag; OK resets the id and token, clears Configuration and
					// restarts StartActivity in a new task, with CLEAR_TASK removing this task's
					// activities.
					mUpdating = false;
					mMessageCtrl.setUpdating(mUpdating);
					AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
					builder.setMessage(R.string.token_message);

					builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Configuration.getInstance().resetIdAndToken(getApplicationContext());
							Configuration.getInstance().clear();
							Intent i = new Intent(getApplicationContext(), StartActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(i);
							finish();
						}
					});

					builder.show();
				}
				else if (intent.getAction().equals(PontoConst.INTENT_CHECK_FOR_UPDATES)) {

					mUpdating = false;
					mMessageCtrl.setUpdating(mUpdating);

					// A missing extra defaults to true and is treated as a success.
					Boolean data = intent.getBooleanExtra(
							PontoConst.INTENT_CHECK_FOR_UPDATES_DATA, true);

					mMessageCtrl.setUpdateError(false);

					if (data) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MapsActivity.this);
						builder.setMessage(R.string.update_success);
						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
						builder.show();

						updateLastUpdateDate();
					} else {
						Configuration config = Configuration.getInstance();
						// A failure while lastUpdate still holds the default date shows a dialog
						// and sets the update-error flag; later failures show only a short toast.
						if (config.jalviMex.lastUpdate.compareTo(PontoData
								.getDefaultDate()) == 0) {

							mMessageCtrl.setUpdateError(true);
							AlertDialog.Builder builder = new AlertDialog.Builder(
									MapsActivity.this);
							builder.setMessage(R.string.first_load_error);
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
							builder.show();

						} else {
							Toast.makeText(getApplicationContext(),
									R.string.update_fail, Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
				else if (intent.getAction().equals(PontoConst.INTENT_GPS_OFF)) {
					
					// Returns to the searching state and hides the point button until the next
					// point broadcast.
					mGPSSearching = true;
					mMessageCtrl.setGpsSearch(true);
					(findViewById(R.id.btPonto)).setVisibility(View.INVISIBLE);
				}
				else if (intent.getAction().equals(PontoConst.INTENT_GPS_ON)) {
					
					mGPSSearching = false;
					mMessageCtrl.setGpsSearch(false);
				}
				else if (intent.getAction().equals(PontoConst.INTENT_MESSAGE_CTR)) {

					String data = intent.getStringExtra(PontoConst.INTENT_MESSAGE_CTR_DATA);

					// The broadcast text replaces the GPS search label.
					TextView tv = findViewById(R.id.tvGPSSearch);
					tv.setText(data);
				}
			}
		};

		// Runs only after all fields that setupUI reads have been assigned above.
		setup();
		
		mMessageCtrl.setGpsSearch(true);
		
		// One request for all: a second one while the first is pending is dropped.
		List<String> missing = new ArrayList<>();
		// The notification permission is added to the same list, so it goes out in one request
		// with the location permissions.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
		{
			missing.add(Manifest.permission.POST_NOTIFICATIONS);
		}

		boolean permission = (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

		// If either location permission is missing, both are requested together.
		if (!permission) {
			missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
			missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 0);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		Configuration config = Configuration.getInstance();

		// Saves Configuration whenever the system asks the activity to save its state.
		config.save(getApplicationContext());
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Covers the first-access path, where onCreate returned before creating mMessageCtrl;
		// onPause relies on it being set.
		if(mMessageCtrl == null)
			mMessageCtrl = new MessageCtrl(this.getApplicationContext());
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				mMessageCtrl.startTimer();
			}
		}).start();

		Configuration config = Configuration.getInstance();
		if (config.jalviMex.firstAccess) {
			return;
		}

		// On each resume, pending files are uploaded and the weekly points check runs on a worker
		// thread.
		UploadFile ul = new UploadFile(getApplicationContext().getFilesDir(), mHandler, getApplicationContext());
		ul.upload();

		new Thread(new Runnable() {

			@Override
			public void run() {
				updatePointsFile(true);
			}
		}).start();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		// RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. The same receiver is
		// registered once per action, and the single unregisterReceiver in onPause removes all of
		// them.
		registerReceiver(mMessageReceiver, new IntentFilter(PontoConst.INTENT_LOCATION_CHANGE), Context.RECEIVER_NOT_EXPORTED);

		registerReceiver(mMessageReceiver, new IntentFilter(PontoConst.INTENT_CHECK_FOR_UPDATES), Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(mMessageReceiver, new IntentFilter(PontoConst.INTENT_PROCESS_POINT), Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(mMessageReceiver, new IntentFilter(PontoConst.INTENT_GPS_OFF), Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(mMessageReceiver, new IntentFilter(PontoConst.INTENT_GPS_ON), Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(mMessageReceiver, new IntentFilter(PontoConst.INTENT_TOKEN_ERROR), Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(mMessageReceiver, new IntentFilter(PontoConst.INTENT_MESSAGE_CTR), Context.RECEIVER_NOT_EXPORTED);

		// A cancelled Timer cannot be scheduled again, so each resume makes a new one; onPause
		// cancels it.
		mClockTimer = new Timer();
		mClockTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {

				Configuration config = Configuration.getInstance();
				PontoData p = config.jalviMex;

				long tNovo = System.currentTimeMillis();
				// Time grows by the gap since the stored startTime, which is moved to now on every
				// tick. Example: time 3725000 ms is 3725 s and shows as 01:02:05.
				long tInicial = p.startTime;
				p.startTime = tNovo;
				long acrescimo = tNovo - tInicial;
				p.time += acrescimo;
				long seconds = p.time / 1000;

				long sec = (seconds % 60);
				long min = (seconds % 3600) / 60;
				long hor = (seconds / 3600);
				mTime = String.format("%02d:%02d:%02d", hor, min, sec);
				// This runs on the timer thread, so the text is only stored in mTime here; message
				// WHAT_UPDATE_TIM_TV makes the handler write it to the view on the main thread.
				if (mHandler != null)
					mHandler.sendEmptyMessage(PontoConst.WHAT_UPDATE_TIM_TV);

			}
		}, 0, 1000);// put here time 1000 milliseconds=1 second

		LogManager.getInstance().addLog("MapsActivity - end onCreate");

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stopped even on the first-access path, because onResume started it unconditionally.
		mMessageCtrl.stopTimer();

		Configuration config = Configuration.getInstance();
		if (config.jalviMex.firstAccess) {
			return;
		}

		// onResume starts a new clock timer
		if (mClockTimer != null)
			mClockTimer.cancel();

		// the receiver is registered on the context in onResume
		try {
			unregisterReceiver(mMessageReceiver);
		} catch (IllegalArgumentException e) {
			// not registered
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Resets the token-checked flag, then stops the location service and the clock timer.
		Configuration.getInstance().setTokenChecked(false);
		if (mServiceIntent != null)
			stopService(mServiceIntent);
		if (mClockTimer != null)
			mClockTimer.cancel();

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		mMap = googleMap;
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		// The map's own location button is turned off because the layout's backtome button
		// recentres the camera instead.
		mMap.setMyLocationEnabled(Configuration.getInstance().jalviMex.showMap);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
	}

	public String getDirection(float angle) {
		// Eight 45-degree sectors centred on the compass points, each including its lower bound:
		// 22.4 gives "Norte", 22.5 gives "Nordeste", and 337.5 to 360 also gives "Norte". Angles
		// below 0 or above 360 return "-".
		String direction = "-";

		// 0 graus
		if (((angle < 22.5f) && (angle >= 0.0f))
				|| ((angle <= 360.0f) && (angle >= 337.5f))) {
			direction = "Norte";
		}
		// 45 graus
		else if ((angle >= 22.5f) && (angle < 67.5f)) {
			direction = "Nordeste";
		}
		// 90 graus
		else if ((angle >= 67.5f) && (angle < 112.5f)) {
			direction = "Leste";
		}
		// 135 graus
		else if ((angle >= 112.5f) && (angle < 157.5f)) {
			direction = "Sudeste";
		}
		// 180 graus
		else if ((angle >= 157.5f) && (angle < 202.5f)) {
			direction = "Sul";
		}
		// 225 graus
		else if ((angle >= 202.5f) && (angle < 247.5f)) {
			direction = "Sudoeste";
		}
		// 270 graus
		else if ((angle >= 247.5f) && (angle < 292.5f)) {
			direction = "Oeste";
		}
		// 315 graus
		else if ((angle >= 292.5f) && (angle < 337.5f)) {
			direction = "Noroeste";
		}

		return direction;
	}
}
