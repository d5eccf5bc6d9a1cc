/*
 * Starts MainActivity under Robolectric with no camera permission granted, and prints what the
 * user first sees without asserting anything: the latest dialog's title and message, the
 * permission asked for, whether each of five buttons is visible, and the notice text. Telefono has
 * to describe the phone before setupActivity builds the activity.
 */
package com.elderex.www.linternabrujulasos;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (mvn -q test-compile exec:java): MainActivity launched under Robolectric as the
 * launcher does, on a phone with a camera flash and a compass, and what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    public static void main(String[] args) {
        // JUnitCore runs the one test here so the class can be launched as a program, and each
        // failure's stack trace goes to standard output.
        Result resultado = JUnitCore.runClasses(Inicio.class);
        for (Failure fallo : resultado.getFailures()) {
            System.out.println(fallo.getTrace());
        }
        // Exit status is 0 only when the run succeeded and 1 otherwise.
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void arranca() {
        Telefono.conFlashYBrujula(true, true);
        MainActivity actividad = Robolectric.setupActivity(MainActivity.class);

        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Diálogo: " + shadowOf(dialogo).getTitle());
        System.out.println(shadowOf(dialogo).getMessage());
        // This line throws if the activity asked for nothing, because getLastRequestedPermission
        // then gives null; with the permission not granted, a camera request is expected.
        System.out.println("Permiso pedido: " + shadowOf(actividad).getLastRequestedPermission().requestedPermissions[0]);
        int[] botones = {R.id.BotonEncendido, R.id.BotonSOS, R.id.BotonCambioPantalla, R.id.BotonCamara, R.id.BotonSonido};
        for (int id : botones) {
            View boton = actividad.findViewById(id);
            System.out.println(actividad.getResources().getResourceEntryName(id) + ": "
                    + (boton.getVisibility() == View.VISIBLE ? "visible" : "oculto"));
        }
        System.out.println("Aviso: " + ((TextView) actividad.findViewById(R.id.txtNoFlash)).getText());
    }
}
