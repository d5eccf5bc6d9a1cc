/*
 * Turns the phone into a flashlight, an SOS strobe, a camera-preview viewer and a compass.
 * onCreate shows a what's-new dialog when the stored version string differs from the installed
 * one. It then asks for camera permission or, if the permission is already granted, starts a
 * background version check, and finally PreparaPantalla wires the buttons, opens the camera and
 * builds the two torch parameter sets. onResume reopens the camera and registers the two sensors,
 * and onPause stops the strobe, turns the torch off and releases preview and camera. The button
 * listeners, the lifecycle methods and the strobe thread all share the boolean flags and the
 * camara, parametros_on and parametros_off fields, while onSensorChanged turns accelerometer and
 * magnetometer readings into a smoothed heading that rotates the needle image.
 */
package com.elderex.www.linternabrujulasos;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * The single camera opened with Camera.open; it stays null when opening fails and is set back
     * to null whenever onPause, onDestroy or a final permission denial releases it.
     */
    private Camera camara;
    /**
     * Torch-on parameter set, built right after the camera opens and applied with one
     * setParameters call to light the flash; parametros_off is its twin with the flash mode off.
     */
    private Camera.Parameters parametros_on;
    private Camera.Parameters parametros_off;
    /**
     * UI state flags read and written by the listeners and lifecycle methods: torch lit, SOS
     * strobe running, preview frame shown, click sound enabled, and camera permission granted.
     */
    boolean isFlashLightOn = false;
    boolean isSOSOn=false;
    boolean isCamaraOn = false;
    boolean isSonidoOn=false;
    boolean isPermisoCamara=false;
    private ImageButton Boton_Encendido;
    private ImageButton Boton_Camara;
    private ImageButton Boton_PantallaBlanca;
    private ImageButton Boton_SOS;
    private ImageButton Boton_Sonido;
    /**
     * Container that holds the preview view; CamaraListener only changes its visibility.
     */
    FrameLayout Vista_Camara;
    /**
     * Click sound played by the buttons while isSonidoOn is set; released in onDestroy.
     */
    MediaPlayer BotonSound;
    /**
     * Checkbox inside the update dialog; kept as a field so both dialog buttons can read its state
     * when they are pressed.
     */
    public CheckBox dontShowAgain;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private TextView txtAngle;

    private TextView txtSinFlash;
    private ImageView imgCompass;
    private ImageView imgBrujula;
    private float grados;

    /**
     * Latest raw readings of each sensor; the Set flags mark which ones are fresh, and both must
     * be fresh before a heading is computed.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private float[] mLastOrientation = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    private boolean mLastOrientationSet = false;
    /**
     * Nine floats for the 3x3 rotation matrix filled by getRotationMatrix; mOrientacion then
     * receives azimuth, pitch and roll in radians.
     */
    private float[] mR = new float[9];
    private float[] mOrientacion = new float[3];
    /**
     * End angle of the previous needle animation, used as the start of the next one so the needle
     * turns from where it stopped.
     */
    private float mCurrentDegree = 0f;
    /**
     * Millisecond values handed to the strobe; a freq_on of zero makes the SOS button light a
     * steady torch instead of starting the thread.
     */
    private int freq_on=200;
    private int freq_off=200;
    /**
     * Flash counter of the SOS pattern; the strobe thread advances it and the SOS listener resets
     * it to zero before each start.
     */
    private int iCont=0;
    /**
     * Loop index used by the what's-new loop in onCreate.
     */
    int i;

    /**
     * Thread running the current strobe, or null when none is running.
     */
    private Thread thr;
    private SWOnOffTorch Strobe;

    /**
     * Preferences file that stores the last run version under UltimaVersionEjecutada and the
     * update-dialog choice under skipUpdateMessage.
     */
    public static final String PREFS_NAME = "MyPrefsFile1";
    /**
     * Fraction of the gap between the old and new heading that each reading moves the needle.
     */
    static final float SmoothFactorCompass = 0.2f;// Smoothing Factor for Compass
    /**
     * Heading changes larger than this many degrees skip smoothing and are taken as they are.
     */
    static final float SmoothThresholdCompass = 35.0f;// Threshold in degrees for Compass
    /**
     * Previous smoothed heading, the only state kept by smoothValues; it starts at 0.
     */
    float oldCompass = 0.0f;
    AdRequest adRequest;
    /**
     * Preview view placed in Vista_Camara; null while none is attached.
     */
    VistaCamara mVistaCamara = null;
    /**
     * Records whether startPreview has been called on the current camera; it is reset whenever the
     * preview view is removed.
     */
    boolean isCamPreview=false;
    boolean isSensorMagnetico=false;
    boolean isFlash=false;
    boolean isPeticionPermiso=false;
    /**
     * Set once the user confirms the refusal in the rationale dialog; after that a denied result
     * disables the camera features instead of asking again.
     */
    boolean isEstaSeguro=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            // Comparing the stored version with the installed versionName shows the dialog once
            // per version: on the first run the stored default "" differs, and after an upgrade,
            // for example stored "1.2" against installed "1.3", it differs again.
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String sPrimeraEjecucion = settings.getString("UltimaVersionEjecutada", "");
            String sVersionactual = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.trim();
            if (!sPrimeraEjecucion.equalsIgnoreCase(sVersionactual) || sPrimeraEjecucion == "") {

                // Actualizo la versión en settings
                SharedPreferences.Editor Escritor = settings.edit();
                Escritor.putString("UltimaVersionEjecutada", sVersionactual);
                // The new version is committed before the dialog is built, so the dialog is not
                // shown again for this version even if the app closes at once.
                Escritor.commit();

                AlertDialog.Builder alertDialogPrimEjec = new AlertDialog.Builder(this);
                alertDialogPrimEjec.setTitle(getString(R.string.PRIMEJEC_TIT) + " (v" + sVersionactual + ")");
                alertDialogPrimEjec.setCancelable(false);
                String sNovedades = "";
                // The array entries are joined with no separator, so each entry must carry its own
                // spacing or line breaks.
                String[] aNovedades = getResources().getStringArray(R.array.PRIMEJEC_MSG);
                for (i = 0; i < aNovedades.length; i++) {
                    sNovedades += aNovedades[i];
                }
                alertDialogPrimEjec.setMessage(sNovedades);
                // The empty listener only closes the dialog; because the dialog can't be
                // cancelled, this button is the only way out of it.
                alertDialogPrimEjec.setNeutralButton(getString(R.string.NEUTRAL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialogPrimEjec.show();
            }

        } catch (Exception error) {
        }
        isPermisoCamara=false;
        try{
            // Without the permission, the app either explains first, when the system reports an
            // earlier denial, or asks at once; both paths end in onRequestPermissionsResult with
            // request code 1.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                isPermisoCamara = false;
                isPeticionPermiso = false;
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    AlertDialog.Builder alertDialogPermis = new AlertDialog.Builder(this);
                    alertDialogPermis.setTitle(getString(R.string.EXPLICPERMISTIT));
                    alertDialogPermis.setCancelable(false);
                    alertDialogPermis.setMessage(getString(R.string.EXPLICPERMIS));
                    alertDialogPermis.setNeutralButton(getString(R.string.NEUTRAL), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Pidepermiso(true);
                        }
                    });
                    alertDialogPermis.show();
                } else {
                    Pidepermiso(true);
                }
            } else {
                isPermisoCamara = true;
                // Me voy a comprobar la versión de la app
                Thread CompruebaVersion = new Thread(new Runnable() {
                    public void run() {
                        CheckUpdate();
                    }
                });
                CompruebaVersion.start();
            }
        } catch (Exception error){}
        // Prepara la pantalla
        PreparaPantalla();
    }

    /**
     * Builds the screen: ad banner, click sound, button listeners, feature checks, and, when
     * permission is granted, the camera, the hidden preview and the torch parameters. All steps
     * share one try block, so an exception in any step silently skips every step after it; later
     * code depends on views found here.
     */
    public void PreparaPantalla() {
        try {
            // AdMob
            AdView mAdView = (AdView) findViewById(R.id.adView);
            adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // Songs
            BotonSound = MediaPlayer.create(this, R.raw.boton_linterna);
            // Boton encendido linterna
            Boton_Encendido = (ImageButton) findViewById(R.id.BotonEncendido);
            Boton_Encendido.setOnClickListener(new FlashOnOffListener());
            // Boton sos
            Boton_SOS = (ImageButton) findViewById(R.id.BotonSOS);
            Boton_SOS.setOnClickListener(new SOSOnOffListener());
            // Boton cambio de pantalla
            Boton_PantallaBlanca = (ImageButton) findViewById(R.id.BotonCambioPantalla);
            Boton_PantallaBlanca.setOnClickListener(new CambioPantallaListener());
            // Boton camara
            Boton_Camara = (ImageButton) findViewById(R.id.BotonCamara);
            Boton_Camara.setOnClickListener(new CamaraListener());
            // Boton sonido
            Boton_Sonido = (ImageButton) findViewById(R.id.BotonSonido);
            Boton_Sonido.setOnClickListener(new SonidoListener());
            // Definimos los parámetros de la cámara
            PackageManager pm = getPackageManager();
            // Flash and compass support are read from the declared device features; they decide
            // whether the torch code and the compass code run at all.
            isFlash=(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
            isSensorMagnetico=(pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS));
            if(isPermisoCamara){
                // A camera held by another app makes open throw; the rest of the setup goes on
                // without it.
                try {
                    camara = Camera.open();
                } catch (Exception error) {}
                // The preview frame starts hidden; VistaCamara receives camara even when it is
                // null because opening failed.
                Vista_Camara=(FrameLayout) findViewById(R.id.FondoCamara);
                Vista_Camara.setVisibility(View.INVISIBLE);
                mVistaCamara = new VistaCamara(this,camara);
                Vista_Camara.addView(mVistaCamara);
            } else {
                // Without the permission, the camera and SOS buttons are hidden; a later grant in
                // onRequestPermissionsResult shows them again. The torch button stays, since it
                // falls back to the white screen.
                Boton_Camara.setVisibility(View.INVISIBLE);
                Boton_SOS.setVisibility(View.INVISIBLE);
            }
            // setup compass image reference
            imgCompass = (ImageView) findViewById(R.id.AgujaBrujula);
            imgBrujula = (ImageView) findViewById(R.id.Brujula);
            txtAngle = (TextView) findViewById(R.id.AnguloOrientacion);
            // Recogemos el texto de no flash
            txtSinFlash = (TextView) findViewById(R.id.txtNoFlash);
            // Texto por defecto
            if(isPermisoCamara){
                txtSinFlash.setText(getString(R.string.txtNoFlash));
                txtSinFlash.setVisibility(View.INVISIBLE);
            }
            else{
                txtSinFlash.setText(getString(R.string.txtNoPermisoCamara));
                txtSinFlash.setVisibility(View.VISIBLE);
            }

            // Tapping the needle toggles the dial image behind it.
            imgCompass.setOnClickListener(new BrujulaListener());

            // initialize your android device sensor capabilities
            if(isSensorMagnetico){
                // Only the sensor lookups happen here; listening starts in onResume.
                mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            } else {
                // Without a compass the needle view shows a "no magnetic sensor" image and the
                // angle text is hidden.
                imgCompass.setImageResource(R.drawable.nomagnetic);
                txtAngle.setVisibility(View.INVISIBLE);
            }

            // Mantiene la pantalla encendida
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Este código solo debe use si tiene flash
            if (isFlash) {
                if(isPermisoCamara){
                    // Two separate Parameters objects are read from the camera, one set to torch
                    // mode and one set to off, so each later switch is a single setParameters
                    // call.
                    parametros_on = camara.getParameters();
                    parametros_on.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    parametros_off = camara.getParameters();
                    parametros_off.setFlashMode(Parameters.FLASH_MODE_OFF);
                }
            } else {
                // Without a flash the notice is shown; its text was set above to either the
                // no-flash or the no-permission message.
                txtSinFlash.setVisibility(View.VISIBLE);
            }


        } catch (Exception error) {
        }
    }


    /**
     * Runs on a worker thread. It downloads the store page for this package, takes the version
     * text that follows softwareVersion"> and compares it with the installed versionName as
     * decimal numbers. Any failure, such as no network, no match (group throws after an
     * unsuccessful find) or a version that is not a plain number, ends silently in the catch.
     */
    public void CheckUpdate(){
        try {
            String AppID = "com.elderex.www.linternabrujulasos";
            String Html = "";
            // Store details page for this package id, read as plain text.
            URL url = new URL("https://play.google.com/store/apps/details?id=" + AppID);
            URLConnection conexion = url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(conexion.getInputStream()));
            String strLine = null;
            // Lines are joined without line breaks, which is harmless because the pattern never
            // spans lines.
            while ((strLine = in.readLine()) != null) {
                Html = Html + strLine;
            }
            in.close();
            String ExistingVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Example: installed "1.4" parses to 1.4; a name with two dots, such as "1.4.1",
            // throws NumberFormatException and ends the check.
            double dAppVer = Double.valueOf(ExistingVersionName.trim());
            Pattern pattern = Pattern.compile("softwareVersion\">[^<]*</d");
            Matcher matcher = pattern.matcher(Html);
            matcher.find();
            // The version is the text between the first '>' and the first '<' of the match; for
            // softwareVersion">1.5</d that is "1.5", and 1.5 > 1.4 builds the dialog.
            String MarketVersionName = matcher.group(0).substring(matcher.group(0).indexOf(">") + 1, matcher.group(0).indexOf("<")).trim();
            if (Double.valueOf(MarketVersionName) > dAppVer) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                LayoutInflater adbInflater = LayoutInflater.from(this);
                View checkboxLayout = adbInflater.inflate(R.layout.checkbox, null);
                dontShowAgain = (CheckBox) checkboxLayout.findViewById(R.id.skip);
                adb.setView(checkboxLayout);


                adb.setTitle(R.string.UsoVersionTitulo);
                adb.setCancelable(false);
                adb.setMessage(getString(R.string.UsoVersion1) + " " + ExistingVersionName + " " + getString(R.string.UsoVersion2) + " " + MarketVersionName + " " + getString(R.string.UsoVersion3));

                // Both buttons store the checkbox state as "checked" or "NOT checked"; this button
                // also opens the store, first through the market: scheme and then through the web
                // page if no app handles that scheme.
                adb.setPositiveButton(getString(R.string.AFIRM), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String checkBoxResult = "NOT checked";
                        if (dontShowAgain.isChecked())
                            checkBoxResult = "checked";
                        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("skipUpdateMessage", checkBoxResult);
                        editor.commit();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elderex.www.linternabrujulasos")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.elderex.www.linternabrujulasos")));
                        }
                    }
                });
                adb.setNegativeButton(getString(R.string.NEGAT), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String checkBoxResult = "NOT checked";
                        if (dontShowAgain.isChecked())
                            checkBoxResult = "checked";
                        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("skipUpdateMessage", checkBoxResult);
                        editor.commit();
                    }
                });
                // A stored "checked" suppresses the dialog on every later check, because the key
                // does not depend on the version; when the key is missing the default "NOT
                // checked" lets the dialog show.
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String skipMessage = settings.getString("skipUpdateMessage", "NOT checked");
                if (!skipMessage.equalsIgnoreCase("checked") || skipMessage == "") {
                    // CheckUpdate runs off the main thread, so the dialog is shown through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            adb.show();
                        }
                    });
                }
            }
        } catch (Exception error) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        try {
            switch (requestCode) {
                case 1: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        isPermisoCamara=true;
                        try {
                            Boton_Camara.setVisibility(View.VISIBLE);
                            Boton_SOS.setVisibility(View.VISIBLE);
                            try {
                                // If the camera is busy, camara stays null; getParameters then
                                // throws, the inner catch skips the rest of the flash setup, and
                                // the version check below still starts.
                                camara = Camera.open();
                            } catch (Exception error) {}
                            Vista_Camara = (FrameLayout) findViewById(R.id.FondoCamara);
                            Vista_Camara.setVisibility(View.INVISIBLE);
                            mVistaCamara = new VistaCamara(this, camara);
                            Vista_Camara.addView(mVistaCamara);
                            // Texto por defecto
                            txtSinFlash.setVisibility(View.INVISIBLE);
                            txtSinFlash.setText(getString(R.string.txtNoFlash));
                            if (isFlash) {
                                parametros_on = camara.getParameters();
                                parametros_on.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                parametros_off = camara.getParameters();
                                parametros_off.setFlashMode(Parameters.FLASH_MODE_OFF);
                            } else {
                                txtSinFlash.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (Exception error){}
                        // Me voy a comprobar la versión de la app
                        Thread CompruebaVersion = new Thread(new Runnable() {
                            public void run() {
                                CheckUpdate();
                            }
                        });
                        CompruebaVersion.start();
                    } else {
                        // isEstaSeguro is set by the confirm button of the rationale dialog below,
                        // which makes this denial final.
                        if(isEstaSeguro) {
                            isPermisoCamara = false;
                            try {
                                // Texto por defecto
                                txtSinFlash.setText(getString(R.string.txtNoPermisoCamara));
                                Boton_Camara.setVisibility(View.INVISIBLE);
                                Boton_SOS.setVisibility(View.INVISIBLE);
                                // Teardown order matches onPause and onDestroy: the preview view
                                // is removed first, then the preview is stopped and the camera
                                // released.
                                if (mVistaCamara != null) {
                                    Vista_Camara.removeAllViews();
                                    mVistaCamara = null;
                                    isCamPreview = false;
                                }
                                if (camara != null) {
                                    camara.stopPreview();
                                    camara.release();
                                    camara = null;
                                }
                            }
                            catch(Exception error){}
                            // Me voy a comprobar la versión de la app
                            Thread CompruebaVersion = new Thread(new Runnable() {
                                public void run() {
                                    CheckUpdate();
                                }
                            });
                            CompruebaVersion.start();
                        } else {
                            // When the system reports that no rationale should be shown, nothing
                            // happens here: no dialog, no camera teardown and no version check.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CAMERA)) {
                                AlertDialog.Builder alertDialogPermis2 = new AlertDialog.Builder(this);
                                alertDialogPermis2.setTitle(getString(R.string.EXPLICPERMISTIT));
                                alertDialogPermis2.setMessage(getString(R.string.EXPLICPERMIS) + "\n" + getString(R.string.SEGURO));
                                alertDialogPermis2.setCancelable(false);
                                // Retry calls EstaSeguro(false), which asks for the permission
                                // again; the confirm button calls EstaSeguro(true), which only
                                // starts the version check and makes the next denial final.
                                alertDialogPermis2.setPositiveButton(getString(R.string.REINT), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        EstaSeguro(false);
                                    }
                                });
                                alertDialogPermis2.setNegativeButton(getString(R.string.AFIRM), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        EstaSeguro(true);
                                    }
                                });
                                alertDialogPermis2.show();
                            }
                        }
                    }
                    break;
                }
                // Request code 2 is accepted and ignored.
                case 2: {
                    break;
                }
                default:{
                    super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                    return;
                }
            }
        } catch (Exception error){}

    }

    @Override
    protected void onDestroy() {
        try {
            if (isSensorMagnetico) {
                if (mAccelerometer != null) {
                    mSensorManager.unregisterListener(this, mAccelerometer);
                }
                if (mMagnetometer != null) {
                    mSensorManager.unregisterListener(this, mMagnetometer);
                }
            }
            if (isPermisoCamara) {
                if (mVistaCamara != null) {
                    Vista_Camara.removeAllViews();
                    mVistaCamara = null;
                    isCamPreview = false;
                }
                if (camara != null) {
                    camara.stopPreview();
                    camara.release();
                    camara = null;
                }
            }
            BotonSound.release();
        } catch (Exception error){}

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            PackageManager pm = getPackageManager();
            isFlash=(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
            isSensorMagnetico=(pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS));
            if(isPermisoCamara){
                if(camara==null){
                    try {
                        camara=Camera.open();
                    } catch (Exception error) {}
                }
                if(mVistaCamara==null){
                    mVistaCamara = new VistaCamara(this,camara);
                    Vista_Camara.addView(mVistaCamara);
                }
            }
            if(isSensorMagnetico){
                // SENSOR_DELAY_GAME delivers readings faster than the normal UI rate, so the
                // needle follows turns closely; registering here and unregistering in onPause
                // keeps the listeners paired.
                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
                mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
            }
        } catch (Exception error){}

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (isSensorMagnetico) {
                mSensorManager.unregisterListener(this, mAccelerometer);
                mSensorManager.unregisterListener(this, mMagnetometer);
            }
            if (isFlash) {
                if (isSOSOn) {
                    Boton_SOS.setImageResource(R.drawable.sos_off);
                    isSOSOn = false;
                    if (thr != null) {
                        // The flag ends the loop and the interrupt wakes it from any sleep, so the
                        // thread stops soon after.
                        Strobe.bStop = true;
                        thr.interrupt();
                        thr = null;
                    }
                }
                if (isFlashLightOn) {
                    Boton_Encendido.setImageResource(R.drawable.botonrojo3d);
                    if (isPermisoCamara) {
                        camara.setParameters(parametros_off);
                    }
                    isFlashLightOn = false;
                }
            }
            if (isPermisoCamara) {
                if (!isCamaraOn) {
                    Vista_Camara.setVisibility(View.INVISIBLE);
                    Boton_Camara.setImageResource(R.drawable.botonlente_on);
                    isCamaraOn = false;
                }
                // Removing the view and resetting isCamPreview makes the next torch or SOS press
                // call startPreview on the camera reopened in onResume.
                if (mVistaCamara != null) {
                    Vista_Camara.removeAllViews();
                    mVistaCamara = null;
                    isCamPreview = false;
                }
                if (camara != null) {
                    camara.stopPreview();
                    camara.release();
                    camara = null;
                }
            }
        } catch (Exception error){}
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (isSensorMagnetico) {
                if (event.sensor == mAccelerometer) {
                    System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
                    mLastAccelerometerSet = true;
                } else if (event.sensor == mMagnetometer) {
                    System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
                    mLastMagnetometerSet = true;
                }

                if (mLastAccelerometerSet && mLastMagnetometerSet) {
                    SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
                    SensorManager.getOrientation(mR, mOrientacion);
                    float azimuthInRadians = mOrientacion[0];
                    // getOrientation gives an azimuth from -180° to 180°; adding 360 and taking
                    // modulo 360 maps it to 0–360, so -90° becomes 270°.
                    float azimuthInDegress = (float) (Math.toDegrees(azimuthInRadians) + 360) % 360;
                    azimuthInDegress = smoothValues(azimuthInDegress);
                    grados = azimuthInDegress;
                    // A heading that rounds to 360, such as 359.6, is shown as 0 so the label
                    // never reads 360º.
                    if(Math.round(grados)==360){ grados=0;}
                    // Eight 45° sectors centred on the compass points; north wraps around 0
                    // (337.5–360 and 0–22.5), and 100° falls in 67.5–112.5, which is east.
                    if (grados >= 337.5 || grados <= 22.5) {
                        txtAngle.setText(String.format("%.0f", grados) + "º " + getString(R.string.NORTE));
                    } else if (grados > 22.5 && grados <= 67.5) {
                        txtAngle.setText(String.format("%.0f", grados) + "º " + getString(R.string.NORESTE));
                    } else if (grados > 67.5 && grados <= 112.5) {
                        txtAngle.setText(String.format("%.0f", grados) + "º " + getString(R.string.ESTE));
                    } else if (grados > 112.5 && grados <= 157.5) {
                        txtAngle.setText(String.format("%.0f", grados) + "º " + getString(R.string.SURESTE));
                    } else if (grados > 157.5 && grados <= 202.5) {
                        txtAngle.setText(String.format("%.0f", grados) + "º " + getString(R.string.SUR));
                    } else if (grados > 202.5 && grados <= 247.5) {
                        txtAngle.setText(String.format("%.0f", grados) + "º " + getString(R.string.SUROESTE));
                    } else if (grados > 247.5 && grados <= 292.5) {
                        txtAngle.setText(String.format("%.0f", grados) + "º " + getString(R.string.OESTE));
                    } else {
                        txtAngle.setText(String.format("%.0f", grados) + "º " + getString(R.string.NOROESTE));
                    }

                    // The target angle is the negative of the smoothed heading, so the needle
                    // image turns against the device and keeps pointing north; the pivot is the
                    // image centre.
                    RotateAnimation ra = new RotateAnimation(
                            mCurrentDegree,
                            -azimuthInDegress,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF,
                            0.5f);

                    // A 50 ms animation with fillAfter keeps the needle at its final angle until
                    // the next reading arrives.
                    ra.setDuration(50);
                    ra.setFillAfter(true);

                    imgCompass.startAnimation(ra);
                    mCurrentDegree = -azimuthInDegress;
                    mLastMagnetometerSet = false;
                    mLastAccelerometerSet = false;
                }
            }
        } catch (Exception error){}
    }

    /**
     * Accuracy changes are ignored; the method exists because SensorEventListener requires it.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Toggles the dial image; on a device without a compass, hiding the dial also hides the needle
     * view that shows the no-sensor image.
     */
    private class BrujulaListener implements OnClickListener{
        public void onClick(View v){
            if(imgBrujula.getVisibility()==View.VISIBLE) {
                imgBrujula.setVisibility(View.INVISIBLE);
                if(!isSensorMagnetico) {
                    imgCompass.setVisibility(View.INVISIBLE);
                }
            } else {
                imgBrujula.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only shows or hides the preview frame and swaps the button icon; it neither starts nor stops
     * the camera. Without the permission it only plays the sound.
     */
    private class CamaraListener implements OnClickListener{
        public void onClick (View v) {
            if (isSonidoOn) {
                BotonSound.start();
            }
            if(isPermisoCamara){
                if (!isCamaraOn) {
                    Vista_Camara.setVisibility(View.VISIBLE);
                    Boton_Camara.setImageResource(R.drawable.botonlente_off);
                    isCamaraOn = true;
                } else {
                    Vista_Camara.setVisibility(View.INVISIBLE);
                    Boton_Camara.setImageResource(R.drawable.botonlente_on);
                    isCamaraOn = false;
                }
            }
        }
    }

    /**
     * Plays the sound when switching sound on, as an audible confirmation, and stays silent when
     * switching it off.
     */
    private class SonidoListener implements OnClickListener{
        public void onClick (View v) {
            if (!isSonidoOn) {
                BotonSound.start();
                Boton_Sonido.setImageResource(R.drawable.botonaudio_on);
                isSonidoOn = true;
            } else {
                Boton_Sonido.setImageResource(R.drawable.botonaudio_off);
                isSonidoOn = false;
            }
        }
    }

    /**
     * Opens the white-screen activity as a light source that needs no flash.
     */
    private class CambioPantallaListener implements OnClickListener{
        public void onClick (View v) {
            if (isSonidoOn) {
                BotonSound.start();
            }
            // Cambiar ventana
            Intent actPantallaBlanco = new Intent(getBaseContext(), PantallaBlanca.class);
            startActivity(actPantallaBlanco);
        }
    }

    /**
     * With flash, permission and an open camera, the button toggles the torch. Turning it on while
     * SOS runs first stops the strobe thread and then sets the torch steady; otherwise it starts
     * the preview once. Example: SOS running, press gives a steady torch and a green icon.
     */
    private class FlashOnOffListener implements OnClickListener {
        public void onClick(View v) {
            if (isSonidoOn) {
                BotonSound.start();
            }
            // Without a flash, camera permission or an open camera, this button opens the
            // white-screen activity as its light source instead.
            if (isFlash && isPermisoCamara && camara != null) {

                if (isFlashLightOn) {
                    Boton_Encendido.setImageResource(R.drawable.botonrojo3d);
                    camara.setParameters(parametros_off);
                    isFlashLightOn = false;
                } else {
                    // Apago el modo SOS
                    if (isSOSOn) {
                        Boton_SOS.setImageResource(R.drawable.sos_off);
                        isSOSOn = false;
                        if (thr != null) {
                            Strobe.bStop = true;
                            thr.interrupt();
                            thr = null;
                        }
                    } else {
                        //TENGO QUE VER COMO PUEDO METER UN APAGADO PROCESSWAIT
                        if (!isCamPreview) {
                            isCamPreview = true;
                            camara.startPreview();
                        }
                    }
                    // Ahora enciendo el flash modo on
                    Boton_Encendido.setImageResource(R.drawable.botonverde3d);
                    camara.setParameters(parametros_on);
                    isFlashLightOn = true;
                }

            } else {
                Intent actPantallaBlanco = new Intent(getBaseContext(), PantallaBlanca.class);
                startActivity(actPantallaBlanco);
            }
        }
    }


    /**
     * Body of the strobe thread. It switches the torch with the shared parameter sets and counts
     * flashes in iCont: counts 0–2 give 200 ms flashes, 3–5 give 600 ms, 6–8 give 200 ms again,
     * with an extra 500 ms pause before each new group and 1000 ms at count 9. Count 9 resets
     * iCont to 0, and that pass's flash becomes the first short flash of the next round, so each
     * round has nine flashes, the Morse SOS pattern.
     */
    private class SWOnOffTorch implements Runnable {

        /**
         * frecuencia_on is overwritten by the switch at counts 0, 3 and 6; frecuencia_off keeps
         * the value passed in for every gap.
         */
        int frecuencia_on = 0;
        int frecuencia_off = 0;
        /**
         * volatile makes the UI thread's write visible to the loop; the interrupt that goes with
         * it ends a sleep early through InterruptedException, which the Throwable catch turns into
         * a plain exit.
         */
        volatile boolean bStop = false;

        @Override
        public void run() {
            try {
                // If camara is null, the first setParameters throws and the catch ends the thread.
                if(isPermisoCamara) {
                    while (!bStop) {
                        // Siempre parto desde 0. así que el primero corresponde con el flash 1
                        switch (iCont) {
                            case 0:
                                frecuencia_on = 200;
                                break;
                            case 3:
                                frecuencia_on = 600;
                                Thread.sleep(500);
                                break;
                            case 6:
                                frecuencia_on = 200;
                                Thread.sleep(500);
                                break;
                            case 9:
                                iCont = 0;
                                Thread.sleep(1000);
                                break;
                        }

                        // Encienda el flash
                        camara.setParameters(parametros_on);
                        Thread.sleep(frecuencia_on);
                        camara.setParameters(parametros_off);
                        Thread.sleep(frecuencia_off);
                        iCont++;
                    }
                }
            } catch (Throwable t) {
                // if anything goes wrong, just stop
            }
        }
    }

    /**
     * Acts only with flash, permission and an open camera; unlike the torch button it has no
     * white-screen fallback, and the sound plays only when it acts. Starting SOS marks the torch
     * as off, since the strobe takes over the light.
     */
    private class SOSOnOffListener implements OnClickListener {
        public void onClick (View v) {
            if (isFlash && isPermisoCamara && camara != null) {

                if (isSonidoOn){
                    BotonSound.start();
                }
                if (isSOSOn) {
                    Boton_SOS.setImageResource(R.drawable.sos_off);
                    isSOSOn = false;
                    // The flag and the interrupt end the strobe loop at once, even in a sleep, so
                    // it can't go on beside the next start. It may stop with the flash on, so the
                    // flash is turned off here.
                    if (thr != null) {
                        Strobe.bStop = true;
                        thr.interrupt();
                        camara.setParameters(parametros_off);
                        thr = null;
                    }
                    else {
                        // Without a strobe thread, as in the steady branch below, the torch is
                        // turned off directly.
                        parametros_off.setFlashMode(Parameters.FLASH_MODE_OFF);
                        camara.setParameters(parametros_off);
                    }
                } else {
                    // Clearing isFlashLightOn sends the next torch press through its turn-on
                    // branch, which stops the strobe.
                    Boton_Encendido.setImageResource(R.drawable.botonrojo3d);
                    isFlashLightOn=false;
                    Boton_SOS.setImageResource(R.drawable.sos_on);
                    isSOSOn = true;
                    if (!isCamPreview) {
                        isCamPreview=true;
                            camara.startPreview();
                    }

                    // Si tiene una frecuencia definida de on o off no llamo a esto
                    if (freq_on != 0){
                        Strobe = new SWOnOffTorch();
                        Strobe.frecuencia_on=freq_on;
                        Strobe.frecuencia_off=freq_off;
                        // iCont is reset before the thread starts, so every SOS run begins with
                        // the first short flash.
                        iCont=0;
                        thr = new Thread(Strobe);
                        thr.start();
                    } else {
                        parametros_on.setFlashMode(Parameters.FLASH_MODE_TORCH);
                        camara.setParameters(parametros_on);
                    }
                }
            }
        }
    }


    /**
     * Low-pass filter for an angle on a circle. Differences under 180° use the direct route;
     * larger ones mean the shorter path crosses 0°, so the step is computed through the wrap and
     * reduced modulo 360. Changes above 35° on the shorter arc are taken without smoothing.
     * Example: old 10, new 20 gives 10 + 0.2 × 10 = 12.
     */
    private float smoothValues(float newCompass) {
        float smoothedValueCompass = 0.0f;

        // calculate the short routine
        if (Math.abs(newCompass - oldCompass) < 180) {

            // check if the difference is greater than the threshold, if so,
            // then bypass the smoothing
            if (Math.abs(newCompass - oldCompass) > SmoothThresholdCompass) {

                // Example: old 10, new 50 is a 40° change, above the 35° threshold, so 50 is used
                // directly.
                smoothedValueCompass = newCompass;
            } else {
                // system is consider to be relatively stable, so smooth it
                smoothedValueCompass = oldCompass
                        + SmoothFactorCompass * (newCompass - oldCompass);
            }

            // the long routine
        } else {

            // check if the difference is greater than the threshold, if so,
            // then bypass the smoothing
            if (360.0 - Math.abs(newCompass - oldCompass) > SmoothThresholdCompass) {

                // Example: old 10, new 300 is 290 on the direct route but 70 across 0°, above the
                // threshold, so 300 is used directly.
                smoothedValueCompass = newCompass;
                // system is consider to be relatively stable so smooth it
            } else {

                // new position passes angle 0 degree, so calculate
                // accordingly
                if (oldCompass > newCompass) {
                    // Example: old 355, new 5: (355 + 0.2 × ((360 + 5 − 355) % 360) + 360) % 360 =
                    // 357, a step forward across 0°.
                    smoothedValueCompass = (oldCompass + SmoothFactorCompass
                            * ((360 + newCompass - oldCompass) % 360) + 360) % 360;
                } else {
                    // Example: old 5, new 355: (5 − 0.2 × ((360 − 355 + 5) % 360) + 360) % 360 =
                    // 3, a step backward toward 0°.
                    smoothedValueCompass = (oldCompass - SmoothFactorCompass
                            * ((360 - newCompass + oldCompass) % 360) + 360) % 360;
                }

            }

        }
        // set smoothed angle as it will now be regarded as previous angle
        // upon next recalculation
        oldCompass = smoothedValueCompass;

        // The result is also kept in oldCompass, so each call smooths against the previous output.
        return smoothedValueCompass;

    }

    /**
     * With true it requests the camera permission with request code 1, whose result arrives in
     * onRequestPermissionsResult; with false it only starts the version check. Both calls in this
     * class pass true.
     */
    public void Pidepermiso(boolean isPeticion){
        isPeticionPermiso=isPeticion;
        if(isPeticionPermiso) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        } else{
            // Me voy a comprobar la versión de la app
            Thread CompruebaVersion = new Thread(new Runnable() {
                public void run() {
                    CheckUpdate();
                }
            });
            CompruebaVersion.start();
        }
    }

    /**
     * Called by the two buttons of the rationale dialog: false asks for the permission again, and
     * true starts the version check and leaves isEstaSeguro set, so the next denied result
     * disables the camera features.
     */
    public void EstaSeguro(boolean isSeguro){
        isEstaSeguro=isSeguro;
        if(!isEstaSeguro) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        } else{
            // Me voy a comprobar la versión de la app
            Thread CompruebaVersion = new Thread(new Runnable() {
                public void run() {
                    CheckUpdate();
                }
            });
            CompruebaVersion.start();
        }
    }

}
