package com.elderex.www.linternabrujulasos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PantallaBlanca extends Activity
{
    float x_orig = 0, y_orig = 0;
    float BrilloOriginal, x_act, y_act, x_down = 0, y_down= 0; float BrilloActual;
    int anchurapantalla, alturapantalla;
    private RelativeLayout FondoLayout;
    int azul = 255, verde = 255, rojo = 255;
    WindowManager.LayoutParams layoutParams;
    private ImageView imgGradienteRGB, imgInfoGradiente;
    Bitmap bitmap;
    private boolean bInfo = true, bGradiente = false;
    int iCont = 0;

    boolean isMostradoInterstitial =false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved before being forced to full so onPause and onDestroy can restore it; a negative
        // value here means the window follows the system brightness.
        BrilloOriginal = getWindow().getAttributes().screenBrightness; //Establecemos el brillo original por el actual
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //La pantalla SIEMPRE activa mientras estemos en esta Activity
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Para que no tenga la barra de Acciones ni el título de la aplicación

        Display pantalla = getWindowManager().getDefaultDisplay();
        alturapantalla = pantalla.getHeight(); anchurapantalla = pantalla.getWidth();

        //Obtenemos los parámetros de la ventana para cambiarle el atributo de screenBrightness a uno
        //determinado y así lograr modificar el brillo de la pantalla
        layoutParams = getWindow().getAttributes();
        // 1 is maximum brightness; BrilloActual starts at the same value so the first drag steps
        // down from full.
        layoutParams.screenBrightness = 1;
        BrilloActual = 1;
        getWindow().setAttributes(layoutParams);

        setContentView(R.layout.activity_pantalla_blanca);

        imgGradienteRGB = (ImageView) findViewById(R.id.GradienteRGB);
        //Para escuchar lo que ocurre con la imagen del gradiente
        imgGradienteRGB.setOnTouchListener(new GradienteTouchListener());
        // Assumes the layout gives this view a BitmapDrawable; any other drawable makes this cast
        // fail.
        bitmap = ((BitmapDrawable) imgGradienteRGB.getDrawable()).getBitmap();
        //Seguimos recuperando elementos del Layout
        imgInfoGradiente = (ImageView) findViewById(R.id.InfoGradiente);
        //Para cuando se toca (ocurre un evento onClick) sobre la imagen
        imgInfoGradiente.setOnClickListener(new InfoListener());

        while (bitmap.getPixel(1,iCont) != Color.WHITE) iCont ++;

        //Obtenemos el elemento del Layout XML que queremos asignarle el color de acuerdo al click sobre la imagen obtenida
        FondoLayout = (RelativeLayout)findViewById(R.id.FondoBlanco);

        //Se le pone al color del fondo, al inicio, el color actual (en este caso completamente blanco)
        FondoLayout.setBackgroundColor(Color.rgb(rojo,verde,azul));
        //Igualmente, se establece el objeto para que se pueda saber si se toca sobre él o no
        FondoLayout.setOnTouchListener(new FondoTouchListener());

        //Inicializamos los anuncios
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy()
    {
        //Se vuelve al valor de brillo del sistema original (al inicial)
        layoutParams.screenBrightness= BrilloOriginal;
        getWindow().setAttributes(layoutParams);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        // onResume runs after onCreate and after every onPause, so full brightness is reapplied
        // each time the activity returns to the front, and both overlays go back to their starting
        // state. BrilloActual goes back to full with it, so the next drag steps down from full.
        layoutParams.screenBrightness= 1;
        BrilloActual = 1;
        getWindow().setAttributes(layoutParams);

        imgGradienteRGB.setVisibility(ImageView.INVISIBLE);
        imgInfoGradiente.setVisibility(ImageView.VISIBLE);
        bInfo = true;
        bGradiente = false;
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        //Se vuelve al valor de brillo del sistema original (al inicial)
        layoutParams.screenBrightness= BrilloOriginal;
        getWindow().setAttributes(layoutParams);
        super.onPause();
    }


    //Clase privada para definir el evento onClick sobre el objeto del ImageInfoGradiente
    //implementando la interface View.OnClickListener
    private class InfoListener implements View.OnClickListener
    {
        //Sobreescribimos el método onClick que maneja este evento
        @Override
        public void onClick(View v)
        {
            // Three states cycle on clicks: info shown, gradient shown, neither; a click while the
            // gradient shows hides it without reshowing the info.
            if (!bGradiente)
            {
                if (bInfo)
                {
                    imgInfoGradiente.setVisibility(ImageView.INVISIBLE);
                    imgGradienteRGB.setVisibility(ImageView.VISIBLE);
                    bInfo = false; bGradiente = true;
                }
                else
                {
                    imgInfoGradiente.setVisibility(ImageView.VISIBLE);
                    bInfo = true;
                }
            }
            else
            {
                imgGradienteRGB.setVisibility(ImageView.INVISIBLE);
                bGradiente = false;
            }
        }
    }

    //Clase privada para definir el evento onTouch sobre el objeto del ImageViewGradiente
    //implementando la interface View.OnTouchListener
    private class GradienteTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            int x=0, y=0;
            int iColor;
            int anchoimagen, altoimagen, anchocontrol, altocontrol;
            x = (int)event.getX(); y = (int)event.getY();
            anchoimagen = bitmap.getWidth(); altoimagen = bitmap.getHeight();
            anchocontrol = imgGradienteRGB.getWidth(); altocontrol = imgGradienteRGB.getHeight();

            // Vemos lo que sucede con nuestro control
            switch (event.getAction())
            {
                // Cuando tocamos el dedo sobre la pantalla
                case MotionEvent.ACTION_DOWN:
                    // iCont is a bitmap row but y here is still a view coordinate, so the cutoff
                    // is exact only when the view is shown at the bitmap's own height.
                    if (y > iCont)
                    {
                        // Scales the touch point from view pixels to bitmap pixels, e.g. x 540 in
                        // a 1080-wide view over a 360-wide bitmap gives 180. Integer division
                        // truncates, and anchocontrol is nonzero here because the view is visible
                        // and being touched.
                        x= (x*anchoimagen)/(anchocontrol);
                        y= (y*altoimagen)/(altocontrol);
                        //Solo si el punto cae dentro de la imagen
                        if (x >= 0 && x < anchoimagen && y < altoimagen)
                        {
                            iColor = bitmap.getPixel(x, y);
                            // Rebuilding the color from its channels drops the pixel's alpha, so
                            // the background is always opaque.
                            FondoLayout.setBackgroundColor(Color.rgb(Color.red(iColor), Color.green(iColor), Color.blue(iColor)));
                        }
                    }
                    break;
                // Cuando mantenemos el dedo y estamos moviéndolo en la pantalla
                case MotionEvent.ACTION_MOVE:
                    if (y > iCont)
                    {
                        x= (x*anchoimagen)/(anchocontrol);
                        y= (y*altoimagen)/(altocontrol);
                        //Solo si el punto cae dentro de la imagen
                        if (x >= 0 && x < anchoimagen && y < altoimagen)
                        {
                            iColor = bitmap.getPixel(x, y);
                            FondoLayout.setBackgroundColor(Color.rgb(Color.red(iColor), Color.green(iColor), Color.blue(iColor)));
                        }
                    }
                    break;
                // Cuando soltamos el dedo de la pantalla
                case MotionEvent.ACTION_UP:
                    // Lifting the finger after picking a color hides the gradient and brings back
                    // the info image, so the gradient is only visible from the info click until
                    // the next release.
                    if (bGradiente)
                    {
                        imgGradienteRGB.setVisibility(ImageView.INVISIBLE);
                        bGradiente = false;
                        imgInfoGradiente.setVisibility(ImageView.VISIBLE);
                        bInfo = true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (bGradiente)
                    {
                        imgGradienteRGB.setVisibility(ImageView.INVISIBLE);
                        bGradiente = false;
                        imgInfoGradiente.setVisibility(ImageView.VISIBLE);
                        bInfo = true;
                    }
                    break;
            }
            // Returning true keeps receiving the MOVE and UP events of this gesture.
            return true;
        }
    }

    //Clase privada para definir el evento onTouch sobre el objeto del FondoLayout
    //implementando la interface View.OnTouchListener
    private class FondoTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    x_orig = event.getX(); y_orig = event.getY();
                    x_down = x_orig; y_down = y_orig;
                // No break after ACTION_DOWN on purpose: the down event falls through to the move
                // logic, which sees no offset yet and so changes nothing, but it also sets
                // x_act/y_act to the press point so a tap with no move still passes the tap test
                // on release.
                case MotionEvent.ACTION_MOVE:
                    x_act = event.getX(); y_act = event.getY();
                    // Brightness steps only after the finger travels more than 50 px vertically
                    // from the last step point; y_orig is then moved to the current point, so a
                    // 160 px drag gives three steps of 0.05.
                    if (Math.abs(y_orig - y_act) > 50)
                    {
                        // Screen y grows downward, so dragging down dims and dragging up
                        // brightens; the result is clamped to 0..1, the range screenBrightness
                        // accepts besides its negative "use system value" setting.
                        if (y_orig < y_act) BrilloActual = BrilloActual - (float)0.05;
                        if (y_orig > y_act) BrilloActual = BrilloActual + (float)0.05;
                        if (BrilloActual < 0) BrilloActual = 0;
                        if (BrilloActual > 1) BrilloActual = 1;
                        layoutParams.screenBrightness= BrilloActual;
                        getWindow().setAttributes(layoutParams);
                        y_orig = y_act;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!bGradiente)
                    {
                        // A release within 50 px of the press point on both axes counts as a tap
                        // and toggles the info image; longer drags only adjust brightness.
                        if ((Math.abs(y_down - y_act) < 50)  && (Math.abs(x_down - x_act) < 50))
                        {
                            if (bInfo)
                            {
                                imgInfoGradiente.setVisibility(ImageView.INVISIBLE); bInfo= false;
                            }
                            else
                            {
                                imgInfoGradiente.setVisibility(ImageView.VISIBLE); bInfo = true;
                            }
                        }
                    }
                    else
                    {
                        // A release on the background while the gradient is visible only hides the
                        // gradient; the info image stays hidden.
                        imgGradienteRGB.setVisibility(ImageView.INVISIBLE);
                        bGradiente = false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (!bGradiente)
                    {
                        if ((Math.abs(y_down - y_act) < 50) && (Math.abs(x_down - x_act) < 50))
                        {
                            if (bInfo)
                            {
                                imgInfoGradiente.setVisibility(ImageView.INVISIBLE); bInfo= false;
                            }
                            else
                            {
                                imgInfoGradiente.setVisibility(ImageView.VISIBLE); bInfo = true;
                            }
                        }
                    }
                    else
                    {
                        imgGradienteRGB.setVisibility(ImageView.INVISIBLE);
                        bGradiente = false;
                    }
                    break;
            }
            return true;
        }
    }
}
