package com.elderex.www.linternabrujulasos;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Live preview of the camera that MainActivity opens and releases: once the surface exists the
 * preview is shown on it, and it is restarted when the surface changes.
 */
public class VistaCamara extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Owned by MainActivity, which opens and releases it; this view only drives the preview.
     */
    private Camera camara;

    public VistaCamara(Context context, Camera camara) {
        super(context);
        this.camara = camara;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camara.setPreviewDisplay(holder);
            camara.startPreview();
        } catch (Exception error) {}
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // The preview is stopped before the holder is set again, so it restarts on the changed
            // surface.
            camara.stopPreview();
            camara.setPreviewDisplay(holder);
            camara.startPreview();
        } catch (Exception error) {}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}
}
