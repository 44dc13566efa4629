/*
 * Wraps a single-stream SoundPool so a raw sound can be started before it has loaded, and reports
 * its end with a timer, since SoundPool has no end callback. The load listener and play() share
 * the loaded and playing flags, and whichever of them comes second calls start(). start() then
 * posts the completion after the duration parsed from the WAV header.
 */
package dalmetix.maskow.org.dalmetix;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays one raw audio through SoundPool. play() starts the sound once it is loaded. isPlaying()
 * is true from play() until stop() or until the sound's duration, read from the resource, has
 * passed; then the completion listener is called once, on the main thread.
 */
public class SoundPoolPlayer {

    public interface OnCompletionListener {
        void onCompletion(SoundPoolPlayer player);
    }

    private final Context context;
    private final SoundPool soundPool;
    private final int soundId;
    /**
     * Milliseconds from getSoundDuration, or 0 when the header could not be read; with 0 the
     * completion runs on the next main-loop pass after start.
     */
    private final long duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private OnCompletionListener onCompletionListener;
    private boolean loaded = false;
    private boolean playing = false;
    private int streamId;

    private SoundPoolPlayer(Context context, int resId) {
        this.context = context;
        soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            // Status 0 means success. After a failed load, loaded stays false, so play() sets
            // playing but no sound starts and no completion is posted.
            loaded = status == 0;
            // play() may have been called before the sound finished loading.
            if (loaded && playing) {
                start();
            }
        });
        soundId = soundPool.load(context, resId, 1);
        duration = getSoundDuration(resId);
    }

    public static SoundPoolPlayer create(Context context, int resId) {
        return new SoundPoolPlayer(context, resId);
    }

    /**
     * Length in milliseconds of a raw WAV audio, from its "fmt " byte rate and "data" size; 0 when
     * the resource is not a readable WAV file.
     */
    public long getSoundDuration(int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            DataInputStream wav = new DataInputStream(new BufferedInputStream(in));
            byte[] chunkId = new byte[4];
            wav.readFully(chunkId);
            if (!new String(chunkId, "US-ASCII").equals("RIFF")) {
                return 0;
            }
            wav.skipBytes(8); // RIFF size and "WAVE"
            long byteRate = 0;
            while (true) {
                wav.readFully(chunkId);
                // DataInputStream reads big-endian while WAV sizes are little-endian, hence the
                // byte reversal.
                int size = Integer.reverseBytes(wav.readInt());
                String chunk = new String(chunkId, "US-ASCII");
                if (chunk.equals("data")) {
                    // The size is read as unsigned. For example, an 8000-byte data chunk at a byte
                    // rate of 16000 gives 8000 * 1000 / 16000 = 500 ms. A data chunk that comes
                    // before any fmt chunk yields 0.
                    return byteRate > 0 ? (size & 0xFFFFFFFFL) * 1000 / byteRate : 0;
                }
                int read = 0;
                if (chunk.equals("fmt ")) {
                    wav.skipBytes(8); // format, channels and sample rate
                    byteRate = Integer.reverseBytes(wav.readInt()) & 0xFFFFFFFFL;
                    // After the 8 skipped bytes comes the 4-byte byte rate, so 12 bytes of this
                    // chunk have been consumed before the skip below.
                    read = 12;
                }
                // Chunks are padded to an even size.
                wav.skipBytes(size - read + (size & 1));
            }
        } catch (IOException | RuntimeException e) {
            // An EOF before any data chunk, or a runtime error while parsing, gives 0 instead of
            // failing the player's creation.
            return 0;
        }
    }

    public void play() {
        playing = true;
        if (loaded) {
            start();
        }
    }

    private void start() {
        // Dropping a pending completion first means a replay restarts the timer instead of ending
        // at the first play's deadline.
        handler.removeCallbacks(completion);
        streamId = soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        handler.postDelayed(completion, duration);
    }

    private void complete() {
        playing = false;
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
        // Removing the posted completion keeps the listener from being called after an explicit
        // stop.
        handler.removeCallbacks(completion);
        soundPool.stop(streamId);
    }

    public void release() {
        stop();
        soundPool.release();
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }
}
