// Stand-in for the camera maker's player SDK view (com.tonmind.player.view.VideoView), the TextureView its decoder
// draws into. With no real surface here, it tells its listener once, after it is attached to a window, that the
// surface is available; Player reports each frame it plays through the listener's onSurfaceTextureUpdated.
package com.tonmind.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoView extends TextureView {
    private boolean announced;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (announced)
            return;
        announced = true;
        post(() -> {
            SurfaceTextureListener listener = getSurfaceTextureListener();
            if (listener != null)
                listener.onSurfaceTextureAvailable(getSurfaceTexture(), getWidth(), getHeight());
        });
    }
}
