/*
 * Checks PantallaBlanca. It must give full brightness with the screen kept on while resumed, and
 * restore the window's brightness on pause and destroy. It must change brightness as a finger is
 * dragged on the white background, and let a colour card, opened from an info view, pick the
 * background colour. The helpers read the window brightness and background colour, and replay a
 * one-finger gesture as down, move and up events.
 */
package com.elderex.www.linternabrujulasos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PantallaBlancaTest {

    /**
     * Returns the window's screenBrightness, where 1 is full and BRIGHTNESS_OVERRIDE_NONE leaves
     * brightness to the system.
     */
    private static float brillo(PantallaBlanca pantalla) {
        return pantalla.getWindow().getAttributes().screenBrightness;
    }

    private static int fondo(PantallaBlanca pantalla) {
        return ((ColorDrawable) pantalla.findViewById(R.id.FondoBlanco).getBackground()).getColor();
    }

    private static boolean visible(PantallaBlanca pantalla, int id) {
        return pantalla.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A finger on the view: down at the first y, moved through the others, lifted at the last. */
    private static void toca(View vista, float x, float... ys) {
        // All events share one down time t and are 1 ms apart, so the view treats them as a single
        // gesture.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int accion = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            vista.dispatchTouchEvent(MotionEvent.obtain(t, t + i, accion, x, ys[i], 0));
        }
    }

    @Test
    public void pantallaBlancaAPlenoBrillo() {
        ActivityController<PantallaBlanca> controlador = Robolectric.buildActivity(PantallaBlanca.class).setup();
        PantallaBlanca pantalla = controlador.get();
        // This is the value a window has when the app sets no brightness; pause and destroy must
        // put it back.
        float original = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        assertEquals(1f, brillo(pantalla), 0f);
        assertTrue((pantalla.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Color.WHITE, fondo(pantalla));

        controlador.pause();
        assertEquals(original, brillo(pantalla), 0f);
        controlador.resume();
        assertEquals(1f, brillo(pantalla), 0f);
        controlador.pause().stop().destroy();
        assertEquals(original, brillo(pantalla), 0f);
    }

    /**
     * Dragging down dims: moving from 100 to 230 takes full brightness to 0.9. Dragging 300 px up
     * stops at 1, and 25 steps of 51 px, 1275 px down in all, stop at 0.
     */
    @Test
    public void arrastrarCambiaElBrilloEntre0Y1() {
        PantallaBlanca pantalla = Robolectric.setupActivity(PantallaBlanca.class);
        View fondo = pantalla.findViewById(R.id.FondoBlanco);
        toca(fondo, 10, 100, 160, 220, 230);
        assertEquals(0.9f, brillo(pantalla), 1e-5f);
        assertTrue(visible(pantalla, R.id.InfoGradiente));

        toca(fondo, 10, 400, 340, 280, 220, 160, 100);
        assertEquals(1f, brillo(pantalla), 0f);
        float[] bajando = new float[26];
        for (int i = 0; i < bajando.length; i++) {
            bajando[i] = 51 * i;
        }
        toca(fondo, 10, bajando);
        assertEquals(0f, brillo(pantalla), 0f);
    }

    /**
     * A 20 px move leaves the info hidden, while a touch lifted where it went down shows it.
     * Clicking the info swaps it for the RGB card.
     */
    @Test
    public void toqueMuestraInfoYSuClicLaCarta() {
        PantallaBlanca pantalla = Robolectric.setupActivity(PantallaBlanca.class);
        View fondo = pantalla.findViewById(R.id.FondoBlanco);
        toca(fondo, 10, 100, 120);
        assertFalse(visible(pantalla, R.id.InfoGradiente));
        toca(fondo, 10, 100, 100);
        assertTrue(visible(pantalla, R.id.InfoGradiente));

        pantalla.findViewById(R.id.InfoGradiente).performClick();
        assertTrue(visible(pantalla, R.id.GradienteRGB));
        assertFalse(visible(pantalla, R.id.InfoGradiente));
    }

    /**
     * A drag on the open card, from its middle to 90% of its height, sets an opaque background of
     * about 1E, 88, E5, each channel within 1. The card then closes and the info returns.
     */
    @Test
    public void cartaEligeElColorDelFondo() {
        PantallaBlanca pantalla = Robolectric.setupActivity(PantallaBlanca.class);
        View carta = pantalla.findViewById(R.id.GradienteRGB);
        pantalla.findViewById(R.id.InfoGradiente).performClick();
        toca(carta, carta.getWidth() / 2f, carta.getHeight() / 2f, carta.getHeight() * 0.9f);
        int color = fondo(pantalla);
        assertEquals(0xFF, Color.alpha(color));
        assertEquals(0x1E, Color.red(color), 1);
        assertEquals(0x88, Color.green(color), 1);
        assertEquals(0xE5, Color.blue(color), 1);
        assertFalse(visible(pantalla, R.id.GradienteRGB));
        assertTrue(visible(pantalla, R.id.InfoGradiente));
    }
}
