/*
 * Drives MainActivity under Robolectric through the camera permission, flashlight, SOS, camera
 * view, click sound, compass, update notice and ads, checking both the screen and what was done to
 * the camera. CamaraDeTelefono records each open, preview, flash mode and release in a list that
 * the tests compare with expected sequences. The @Before method gives every test a fresh list, a
 * free camera, no published store version and a phone with a flash and a compass. Work on other
 * threads is awaited by polling the list or by Telefono.esperaHilos, and @After waits for it so
 * that it cannot spill into the next test.
 */
package com.elderex.www.linternabrujulasos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tienda.PaginaTienda;

/**
 * Installs CamaraDeTelefono for every test in this class, so each camera the activity opens
 * records what it is told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.CamaraDeTelefono.class)
public class MainActivityTest {

    /**
     * Equal to the package name; the store page is looked up by this id, and the market link must
     * carry it.
     */
    private static final String APP_ID = "com.elderex.www.linternabrujulasos";

    /**
     * A camera that, as a phone's, hands out a fresh Parameters on each call; it logs what it is
     * told in the log of the test that opened it, so a release by the garbage collector's
     * finalizer of an earlier test's camera stays out of later tests.
     */
    @Implements(Camera.class)
    public static class CamaraDeTelefono extends ShadowCamera {
        /**
         * Log of the current test. It is a synchronized list because flashes and releases may be
         * written from threads other than the test's.
         */
        static List<String> registro;
        /**
         * When true, open throws before logging anything, so the activity gets no camera.
         */
        static boolean ocupada;
        private final List<String> suRegistro = registro;

        /**
         * Because open is static it has no suRegistro, so it logs to the current list and then
         * returns the usual shadow camera.
         */
        @Implementation
        protected static Camera open() {
            if (ocupada) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            registro.add("open");
            return ShadowCamera.open();
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            // Camera.Parameters has no public constructor, so it is built by reflection with a
            // null Camera.
            return ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, null));
        }

        /**
         * Only the flash mode is logged, so tests see each torch or off switch as the
         * Camera.Parameters constant, in order.
         */
        @Implementation
        protected void setParameters(Camera.Parameters parametros) {
            suRegistro.add(parametros.getFlashMode());
        }

        @Implementation
        protected void startPreview() {
            suRegistro.add("preview");
        }

        @Implementation
        protected void release() {
            suRegistro.add("release");
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null version clears the store entry, so no page is found and no update notice appears. A
     * test needing a different phone calls conFlashYBrujula again before building the activity.
     */
    @Before
    public void telefono() {
        CamaraDeTelefono.registro = Collections.synchronizedList(new ArrayList<>());
        CamaraDeTelefono.ocupada = false;
        PaginaTienda.instala();
        PaginaTienda.publica(APP_ID, null);
        Telefono.conFlashYBrujula(true, true);
    }

    /**
     * Joins threads a test left running, such as SOS flashing or the update check, so none of them
     * logs or posts into the next test.
     */
    @After
    public void esperaHilos() throws InterruptedException {
        Telefono.esperaHilos();
    }

    /**
     * Grants the camera permission before the activity is built, so it is found granted at start.
     * Returns the controller so tests can pause and resume.
     */
    private ActivityController<MainActivity> arrancaConPermiso() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Returns the drawable resource an ImageView currently shows; the view must hold a drawable
     * loaded from a resource.
     */
    private static int imagen(MainActivity actividad, int id) {
        return shadowOf(((ImageView) actividad.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void pulsa(MainActivity actividad, int id) {
        actividad.findViewById(id).performClick();
    }

    /**
     * Idling the main looper runs whatever the click posted, such as a new request or dialog,
     * before the test asserts.
     */
    private static void pulsa(AlertDialog dialogo, int boton) {
        dialogo.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean visible(MainActivity actividad, int id) {
        return actividad.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String texto(MainActivity actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    /**
     * The first start shows the version in the title and the joined string array as the message.
     * The second start in the same test shows nothing; reset clears the first dialog, so a null
     * result means no new dialog.
     */
    @Test
    public void novedadesUnaVezPorVersion() {
        Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Novedades (v1.0)", shadowOf(dialogo).getTitle().toString());
        assertEquals(String.join("", app.getResources().getStringArray(R.array.PRIMEJEC_MSG)),
                shadowOf(dialogo).getMessage().toString());

        ShadowAlertDialog.reset();
        Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Without the permission, the activity asks for the camera with request code 1, hides the
     * camera and SOS buttons, and shows the no-permission text.
     */
    @Test
    public void permisoConcedidoAbreLaCamara() {
        MainActivity actividad = Robolectric.setupActivity(MainActivity.class);
        PermissionsRequest peticion = shadowOf(actividad).getLastRequestedPermission();
        assertEquals(1, peticion.requestCode);
        assertEquals(Manifest.permission.CAMERA, peticion.requestedPermissions[0]);
        assertFalse(visible(actividad, R.id.BotonCamara));
        assertFalse(visible(actividad, R.id.BotonSOS));
        assertEquals(app.getString(R.string.txtNoPermisoCamara), texto(actividad, R.id.txtNoFlash));

        // The permission is also granted in the shadow, so any check made after the callback
        // agrees with the result handed in.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        actividad.onRequestPermissionsResult(1, peticion.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Only open is logged here, since the preview begins on the view's surfaceCreated, which
        // nothing calls.
        assertEquals(Arrays.asList("open"), CamaraDeTelefono.registro);
        assertTrue(((FrameLayout) actividad.findViewById(R.id.FondoCamara)).getChildAt(0) instanceof VistaCamara);
        assertTrue(visible(actividad, R.id.BotonCamara));
        assertTrue(visible(actividad, R.id.BotonSOS));
        // The notice switches to the no-flash text but stays hidden, since this phone has a flash.
        assertEquals(app.getString(R.string.txtNoFlash), texto(actividad, R.id.txtNoFlash));
        assertFalse(visible(actividad, R.id.txtNoFlash));
    }

    /**
     * With a rationale due, an explanation dialog comes first, and no request is made until its
     * neutral button is pressed.
     */
    @Test
    public void permisoDenegadoExplicaYPreguntaOtraVez() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity actividad = Robolectric.setupActivity(MainActivity.class);
        AlertDialog explicacion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.EXPLICPERMISTIT), shadowOf(explicacion).getTitle().toString());
        assertNull(shadowOf(actividad).getLastRequestedPermission());
        pulsa(explicacion, AlertDialog.BUTTON_NEUTRAL);
        PermissionsRequest peticion = shadowOf(actividad).getLastRequestedPermission();
        assertEquals(1, peticion.requestCode);

        // After a denial, the positive REINT button asks again as a new request. After a second
        // denial, the negative AFIRM button does not ask again, and the camera stays unopened with
        // its buttons hidden.
        int[] denegado = {PackageManager.PERMISSION_DENIED};
        actividad.onRequestPermissionsResult(1, peticion.requestedPermissions, denegado);
        AlertDialog seguro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.REINT), seguro.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        pulsa(seguro, AlertDialog.BUTTON_POSITIVE);
        assertNotSame(peticion, shadowOf(actividad).getLastRequestedPermission());

        actividad.onRequestPermissionsResult(1, peticion.requestedPermissions, denegado);
        AlertDialog otraVez = ShadowAlertDialog.getLatestAlertDialog();
        PermissionsRequest ultima = shadowOf(actividad).getLastRequestedPermission();
        assertEquals(app.getString(R.string.AFIRM), otraVez.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        pulsa(otraVez, AlertDialog.BUTTON_NEGATIVE);
        assertSame(ultima, shadowOf(actividad).getLastRequestedPermission());
        assertFalse(visible(actividad, R.id.BotonCamara));
        assertFalse(visible(actividad, R.id.BotonSOS));
        assertTrue(visible(actividad, R.id.txtNoFlash));
        assertEquals(app.getString(R.string.txtNoPermisoCamara), texto(actividad, R.id.txtNoFlash));
        assertTrue(CamaraDeTelefono.registro.isEmpty());
    }

    /**
     * Turning the light on starts the preview and sets torch. Turning it off logs off as the
     * fourth entry, after open, preview and torch.
     */
    @Test
    public void linternaEnciendeYApagaElFlash() {
        MainActivity actividad = arrancaConPermiso().get();
        pulsa(actividad, R.id.BotonEncendido);
        assertEquals(Arrays.asList("open", "preview", Camera.Parameters.FLASH_MODE_TORCH), CamaraDeTelefono.registro);
        assertEquals(R.drawable.botonverde3d, imagen(actividad, R.id.BotonEncendido));

        pulsa(actividad, R.id.BotonEncendido);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CamaraDeTelefono.registro.get(3));
        assertEquals(R.drawable.botonrojo3d, imagen(actividad, R.id.BotonEncendido));
    }

    /**
     * With no flash feature, the notice is visible and the light button opens PantallaBlanca; the
     * camera is opened but never given a flash mode.
     */
    @Test
    public void sinFlashLaLinternaEsLaPantallaBlanca() {
        Telefono.conFlashYBrujula(false, true);
        MainActivity actividad = arrancaConPermiso().get();
        assertTrue(visible(actividad, R.id.txtNoFlash));
        assertEquals(app.getString(R.string.txtNoFlash), texto(actividad, R.id.txtNoFlash));
        pulsa(actividad, R.id.BotonEncendido);
        assertEquals(PantallaBlanca.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("open"), CamaraDeTelefono.registro);
    }

    /**
     * Polls every 50 ms, at most 100 times (about 5 s), until the log holds cuantos entries. On
     * timeout it returns quietly, so the next assertion fails.
     */
    private static void esperaDestellos(int cuantos) throws InterruptedException {
        for (int i = 0; i < 100 && CamaraDeTelefono.registro.size() < cuantos; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * SOS starts with torch and then alternates with off, so its first five entries are open,
     * preview, torch, off, torch.
     */
    @Test
    public void sosDestellaHastaPulsarOtraVez() throws InterruptedException {
        MainActivity actividad = arrancaConPermiso().get();
        pulsa(actividad, R.id.BotonSOS);
        assertEquals(R.drawable.sos_on, imagen(actividad, R.id.BotonSOS));
        esperaDestellos(5);
        assertEquals(Arrays.asList("open", "preview", Camera.Parameters.FLASH_MODE_TORCH,
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH),
                CamaraDeTelefono.registro.subList(0, 5));

        pulsa(actividad, R.id.BotonSOS);
        assertEquals(R.drawable.sos_off, imagen(actividad, R.id.BotonSOS));
        // Waiting for the app's threads first makes the size taken next final, so an unchanged
        // count 500 ms later shows the flashing has stopped.
        Telefono.esperaHilos();
        int destellos = CamaraDeTelefono.registro.size();
        Thread.sleep(500);
        assertEquals(destellos, CamaraDeTelefono.registro.size());
    }

    /**
     * Three entries mean SOS has reached its first torch. The light button then ends SOS and
     * leaves torch as the last mode once the threads finish.
     */
    @Test
    public void linternaDuranteSosParaElSos() throws InterruptedException {
        MainActivity actividad = arrancaConPermiso().get();
        pulsa(actividad, R.id.BotonSOS);
        esperaDestellos(3);
        pulsa(actividad, R.id.BotonEncendido);
        Telefono.esperaHilos();
        assertEquals(R.drawable.sos_off, imagen(actividad, R.id.BotonSOS));
        assertEquals(R.drawable.botonverde3d, imagen(actividad, R.id.BotonEncendido));
        List<String> registro = CamaraDeTelefono.registro;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, registro.get(registro.size() - 1));
    }

    /**
     * The screen button needs no camera permission: even when started without one, it opens
     * PantallaBlanca.
     */
    @Test
    public void botonPantallaAbrePantallaBlanca() {
        MainActivity actividad = Robolectric.setupActivity(MainActivity.class);
        pulsa(actividad, R.id.BotonCambioPantalla);
        Intent abierta = shadowOf(app).getNextStartedActivity();
        assertEquals(PantallaBlanca.class.getName(), abierta.getComponent().getClassName());
    }

    /**
     * The camera button shows and hides FondoCamara and swaps the lens image. surfaceCreated is
     * called by hand because nothing here creates the surface, and only then does the preview
     * start.
     */
    @Test
    public void botonCamaraMuestraYOcultaLaVista() {
        MainActivity actividad = arrancaConPermiso().get();
        assertFalse(visible(actividad, R.id.FondoCamara));
        pulsa(actividad, R.id.BotonCamara);
        assertTrue(visible(actividad, R.id.FondoCamara));
        assertEquals(R.drawable.botonlente_off, imagen(actividad, R.id.BotonCamara));
        VistaCamara vista = (VistaCamara) ((FrameLayout) actividad.findViewById(R.id.FondoCamara)).getChildAt(0);
        vista.surfaceCreated(vista.getHolder());
        assertEquals(Arrays.asList("open", "preview"), CamaraDeTelefono.registro);
        pulsa(actividad, R.id.BotonCamara);
        assertFalse(visible(actividad, R.id.FondoCamara));
        assertEquals(R.drawable.botonlente_on, imagen(actividad, R.id.BotonCamara));
    }

    /**
     * BotonSound is paused after each check, so isPlaying reflects only the next click. With sound
     * on, the screen button plays it; with sound off, it does not.
     */
    @Test
    public void sonidoDeLosBotones() {
        MainActivity actividad = Robolectric.setupActivity(MainActivity.class);
        pulsa(actividad, R.id.BotonSonido);
        assertEquals(R.drawable.botonaudio_on, imagen(actividad, R.id.BotonSonido));
        assertTrue(actividad.BotonSound.isPlaying());
        actividad.BotonSound.pause();
        pulsa(actividad, R.id.BotonCambioPantalla);
        assertTrue(actividad.BotonSound.isPlaying());

        actividad.BotonSound.pause();
        pulsa(actividad, R.id.BotonSonido);
        assertEquals(R.drawable.botonaudio_off, imagen(actividad, R.id.BotonSonido));
        pulsa(actividad, R.id.BotonCambioPantalla);
        assertFalse(actividad.BotonSound.isPlaying());
    }

    /**
     * Builds a flat phone, with gravity only along z, whose horizontal field points grados to the
     * left of its top, so the heading is grados. At 90, the field is (-30, 0): north lies to the
     * left and the top faces east.
     */
    private static void orienta(double grados) {
        SensorManager sensores = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        double radianes = Math.toRadians(grados);
        shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensores.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0f, 0f, 9.81f}).build());
        shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensores.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[] {(float) (-30 * Math.sin(radianes)), (float) (30 * Math.cos(radianes)), -40f}).build());
    }

    /**
     * After a jump from 90 to 100 the text shows 92, so the heading is smoothed rather than taken
     * raw. The word changes between 337 (Noroeste) and 338 (Norte).
     */
    @Test
    public void brujulaMuestraElRumbo() {
        MainActivity actividad = Robolectric.setupActivity(MainActivity.class);
        orienta(90);
        assertEquals("90º Este", texto(actividad, R.id.AnguloOrientacion));
        assertTrue(actividad.findViewById(R.id.AgujaBrujula).getAnimation() instanceof RotateAnimation);
        orienta(100);
        assertEquals("92º Este", texto(actividad, R.id.AnguloOrientacion));
        orienta(300);
        orienta(338);
        assertEquals("338º Norte", texto(actividad, R.id.AnguloOrientacion));
        orienta(290);
        orienta(337);
        assertEquals("337º Noroeste", texto(actividad, R.id.AnguloOrientacion));
    }

    /**
     * open throws, yet the compass still reads 90. Although the phone reports a flash, the notice
     * carries the no-flash text and the light button opens PantallaBlanca.
     */
    @Test
    public void camaraOcupadaLaBrujulaSigueYLaLinternaEsLaPantallaBlanca() {
        CamaraDeTelefono.ocupada = true;
        MainActivity actividad = arrancaConPermiso().get();
        orienta(90);
        assertEquals("90º Este", texto(actividad, R.id.AnguloOrientacion));
        assertEquals(app.getString(R.string.txtNoFlash), texto(actividad, R.id.txtNoFlash));
        pulsa(actividad, R.id.BotonEncendido);
        assertEquals(PantallaBlanca.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Tapping the needle hides the dial but keeps the needle; tapping it again brings the dial
     * back.
     */
    @Test
    public void agujaMuestraYOcultaLaEsfera() {
        MainActivity actividad = Robolectric.setupActivity(MainActivity.class);
        pulsa(actividad, R.id.AgujaBrujula);
        assertFalse(visible(actividad, R.id.Brujula));
        assertTrue(visible(actividad, R.id.AgujaBrujula));
        pulsa(actividad, R.id.AgujaBrujula);
        assertTrue(visible(actividad, R.id.Brujula));
    }

    /**
     * Without a compass, the needle shows nomagnetic, the angle text is hidden, and a tap on the
     * needle hides both dial and needle.
     */
    @Test
    public void sinBrujulaLaAgujaEsNomagnetic() {
        Telefono.conFlashYBrujula(true, false);
        MainActivity actividad = Robolectric.setupActivity(MainActivity.class);
        assertEquals(R.drawable.nomagnetic, imagen(actividad, R.id.AgujaBrujula));
        assertFalse(visible(actividad, R.id.AnguloOrientacion));
        pulsa(actividad, R.id.AgujaBrujula);
        assertFalse(visible(actividad, R.id.Brujula));
        assertFalse(visible(actividad, R.id.AgujaBrujula));
    }

    /**
     * The notice exists only after the worker thread has posted and esperaHilos has run it. It is
     * created after the what's-new dialog, so it is the latest one.
     */
    @Test
    public void nuevaVersionAvisaHastaMarcarNoMostrar() throws InterruptedException {
        PaginaTienda.publica(APP_ID, "2.0");
        MainActivity actividad = arrancaConPermiso().get();
        Telefono.esperaHilos();
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.UsoVersionTitulo), shadowOf(aviso).getTitle().toString());
        String mensaje = shadowOf(aviso).getMessage().toString();
        assertTrue(mensaje, mensaje.contains(" 1.0 ") && mensaje.contains(" 2.0 "));

        ((CheckBox) shadowOf(aviso).getView().findViewById(R.id.skip)).setChecked(true);
        // With the skip box checked, the positive button opens the market link and stores checked
        // under skipUpdateMessage. A later start then shows no dialog, since the what's-new dialog
        // was already seen.
        pulsa(aviso, AlertDialog.BUTTON_POSITIVE);
        Intent tienda = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertEquals("market://details?id=" + APP_ID, tienda.getDataString());
        assertEquals("checked", actividad.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("skipUpdateMessage", null));

        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        Telefono.esperaHilos();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Neither the same version nor a missing page, where the handler throws IOException, may show
     * the update notice. Other dialogs, such as what's-new on the first pass, are allowed.
     */
    @Test
    public void sinVersionNuevaOSinTiendaNoHayAviso() throws InterruptedException {
        for (String publicada : new String[] {"1.0", null}) {
            PaginaTienda.publica(APP_ID, publicada);
            ShadowAlertDialog.reset();
            arrancaConPermiso();
            Telefono.esperaHilos();
            AlertDialog ultimo = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(ultimo == null || !shadowOf(ultimo).getTitle().toString()
                    .equals(app.getString(R.string.UsoVersionTitulo)));
        }
    }

    /**
     * Pausing with the light on logs off and then release, and unregisters the compass; resuming
     * reopens the camera as the sixth entry. Pausing during SOS leaves release as the last entry
     * once the threads finish.
     */
    @Test
    public void pausaApagaYSueltaLaCamara() throws InterruptedException {
        ActivityController<MainActivity> controlador = arrancaConPermiso();
        MainActivity actividad = controlador.get();
        SensorManager sensores = app.getSystemService(SensorManager.class);
        pulsa(actividad, R.id.BotonEncendido);
        controlador.pause();
        assertEquals(Arrays.asList("open", "preview", Camera.Parameters.FLASH_MODE_TORCH,
                Camera.Parameters.FLASH_MODE_OFF, "release"), CamaraDeTelefono.registro);
        assertEquals(R.drawable.botonrojo3d, imagen(actividad, R.id.BotonEncendido));
        assertFalse(shadowOf(sensores).hasListener(actividad));

        controlador.resume();
        assertEquals("open", CamaraDeTelefono.registro.get(5));
        assertTrue(((FrameLayout) actividad.findViewById(R.id.FondoCamara)).getChildAt(0) instanceof VistaCamara);
        assertTrue(shadowOf(sensores).hasListener(actividad));

        pulsa(actividad, R.id.BotonSOS);
        // Eight entries are the six above plus at least two from SOS after the reopen.
        esperaDestellos(8);
        controlador.pause();
        Telefono.esperaHilos();
        assertEquals(R.drawable.sos_off, imagen(actividad, R.id.BotonSOS));
        assertEquals("release", CamaraDeTelefono.registro.get(CamaraDeTelefono.registro.size() - 1));
    }

    /**
     * The banner shows Anuncio only after loadAd, so both screens must load an ad request.
     */
    @Test
    public void anunciosEnAmbasPantallas() {
        MainActivity actividad = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Anuncio", texto(actividad, R.id.adView));
        PantallaBlanca blanca = Robolectric.setupActivity(PantallaBlanca.class);
        assertEquals("Anuncio", ((TextView) blanca.findViewById(R.id.adView)).getText().toString());
    }
}
