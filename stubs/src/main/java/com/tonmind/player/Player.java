// Stand-in for the camera maker's video player SDK (com.tonmind.player.Player), a native decoder. It reads the whole
// source (a local file, or rtsp://HOST/PATH fetched as http://HOST/PATH) and plays its "$GPRMC" sentences, 30 a
// second, as the subtitle track, each one a frame drawn into the VideoView.
package com.tonmind.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.tonmind.player.mediautils.MediaUtils;
import com.tonmind.player.view.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class Player {
    public interface OnMediaCallback {
        void onYuvVideoCallback(byte[] y, byte[] u, byte[] v, int width, int height);

        void onAudioCallback(byte[] data);

        void onSubtitleCallback(int time, String subtitle);
    }

    public interface OnPlayListener {
        void onPlay(long currentPos, long totalLen);

        void onBeginPlay();

        void onEndPlay();

        void onPlayFailed();
    }

    private static final int FPS = 30;
    private final VideoView view;
    private final String name;
    private final Handler main = new Handler(Looper.getMainLooper());
    int volume, decodeMode;
    boolean adjustPts, dispatch, denoise, cancelWhenFinish;
    private OnMediaCallback mediaCallback;
    private OnPlayListener playListener;
    private byte[] data;
    private List<String> frames;
    private int position;
    private Thread thread;
    private String recordPath;
    private byte[] recordData;

    public Player(Context context, VideoView view, String name) {
        this.view = view;
        this.name = name;
    }

    public void setVolume(int volume) { this.volume = volume; }
    public void setDecodeMode(int mode) { decodeMode = mode; }
    public void enableAdjustPts(boolean enable) { adjustPts = enable; }
    public void enableDispatch(boolean enable) { dispatch = enable; }
    public void enableDenoise(boolean enable) { denoise = enable; }
    public void setCancelWhenFinish(boolean cancel) { cancelWhenFinish = cancel; }
    public void setOnMediaCallback(OnMediaCallback callback) { mediaCallback = callback; }
    public void setOnPlayListener(OnPlayListener listener) { playListener = listener; }

    /** Reads the whole source: 0 on success, -1 when it can't be read. */
    public int openFile(String src) {
        closeFile();
        try {
            InputStream in;
            if (src.startsWith("rtsp://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://" + src.substring(7)).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(5000);
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(src);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            in.close();
            synchronized (this) {
                data = out.toByteArray();
                frames = MediaUtils.sentences(data);
                position = 0;
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public void start() {
        play(true);
    }

    public void play() {
        play(false);
    }

    private synchronized void play(final boolean begin) {
        if (frames == null) {
            if (playListener != null)
                playListener.onPlayFailed();
            return;
        }
        if (thread != null)
            return;
        thread = new Thread(() -> run(begin), name);
        thread.start();
    }

    private void run(boolean begin) {
        Thread me = Thread.currentThread();
        if (begin && playListener != null)
            playListener.onBeginPlay();
        while (true) {
            int index;
            String frame;
            synchronized (this) {
                if (thread != me)
                    return;
                index = position;
                if (index >= frames.size()) {
                    thread = null;
                    break;
                }
                frame = frames.get(index);
                position = index + 1;
            }
            if (mediaCallback != null)
                mediaCallback.onSubtitleCallback(index * 1000 / FPS, frame);
            if (playListener != null)
                playListener.onPlay(getCurrentPosition(), getDuration());
            main.post(() -> {
                TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                if (listener != null)
                    listener.onSurfaceTextureUpdated(view.getSurfaceTexture());
            });
            try {
                Thread.sleep(1000 / FPS);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (playListener != null)
            playListener.onEndPlay();
    }

    public synchronized void pause() {
        thread = null;
    }

    public synchronized void stop() {
        thread = null;
        position = 0;
    }

    public synchronized void closeFile() {
        stop();
        data = null;
        frames = null;
    }

    public void destroy() {
        closeFile();
    }

    public synchronized boolean isPlaying() {
        return thread != null;
    }

    public synchronized boolean isCurrentOpenFile() {
        return frames != null;
    }

    public synchronized void seekTo(long ms) {
        if (frames != null)
            position = (int) Math.max(0, Math.min(frames.size(), ms * FPS / 1000));
    }

    public synchronized long getDuration() {
        return frames == null ? 0 : frames.size() * 1000L / FPS;
    }

    public synchronized long getCurrentPosition() {
        return position * 1000L / FPS;
    }

    /** Writes the current frame, a plain picture, to path as a JPEG. */
    public boolean captureInStream(String path) {
        Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        try {
            FileOutputStream out = new FileOutputStream(path);
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean startRecordFromStream(String path) {
        recordPath = path;
        recordData = data;
        return data != null;
    }

    /** Writes the recorded stream, the source's bytes, to the path given to startRecordFromStream. */
    public synchronized boolean stopRecordFromStream() {
        if (recordPath == null || recordData == null)
            return false;
        try {
            FileOutputStream out = new FileOutputStream(recordPath);
            out.write(recordData);
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            recordPath = null;
            recordData = null;
        }
    }
}
