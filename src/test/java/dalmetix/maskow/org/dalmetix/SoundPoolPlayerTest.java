/*
 * Robolectric tests for SoundPoolPlayer, checking three things: it reads each sound's length from
 * the resource, it starts a sound only once SoundPool reports the sound loaded, and it ends
 * playback after that length and calls its completion listener once, unless stop() comes first.
 * Each test builds a player for R.raw.bom_dia, reaches its SoundPool through the shadow, and moves
 * the main looper's clock by hand.
 */
package dalmetix.maskow.org.dalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundPoolPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a fresh instance per test, so this count starts at 0 in each.
     */
    private int completions = 0;

    /**
     * Reads the private field "soundPool" by name, so renaming that field breaks every test that
     * uses this.
     */
    private ShadowSoundPool pool(SoundPoolPlayer player) {
        return shadowOf((SoundPool) ReflectionHelpers.getField(player, "soundPool"));
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void durationIsReadFromTheResource() {
        SoundPoolPlayer player = SoundPoolPlayer.create(context, R.raw.bom_dia);
        assertEquals(800, player.getSoundDuration(R.raw.bom_dia));
        assertEquals(10500, player.getSoundDuration(R.raw.parabens));
        // A resource that is not a sound reports a length of 0.
        assertEquals(0, player.getSoundDuration(R.drawable.play));
    }

    @Test
    public void playsOnceLoadedUntilItsDurationThenCompletesOnce() {
        SoundPoolPlayer player = SoundPoolPlayer.create(context, R.raw.bom_dia);
        player.setOnCompletionListener(p -> completions++);

        player.play();
        assertTrue(player.isPlaying());
        // Called before loading, play() only marks the player as playing; the sound itself starts
        // when the load callback arrives.
        assertFalse(pool(player).wasResourcePlayed(R.raw.bom_dia));
        pool(player).notifyResourceLoaded(R.raw.bom_dia, true);
        assertTrue(pool(player).wasResourcePlayed(R.raw.bom_dia));

        // bom_dia lasts 800 ms: at 799 ms it still plays with no completion, and at 800 ms it has
        // stopped.
        idleFor(799);
        assertTrue(player.isPlaying());
        assertEquals(0, completions);
        idleFor(1);
        assertFalse(player.isPlaying());
        // The extra 5000 ms lets any delayed callback run, so a second completion would show up as
        // 2.
        idleFor(5000);
        assertEquals(1, completions);
    }

    @Test
    public void stopBeforeTheEndCallsNoCompletion() {
        SoundPoolPlayer player = SoundPoolPlayer.create(context, R.raw.bom_dia);
        player.setOnCompletionListener(p -> completions++);
        // Here loading ends before play(), so play() can start the sound at once.
        pool(player).notifyResourceLoaded(R.raw.bom_dia, true);

        player.play();
        idleFor(400);
        player.stop();
        assertFalse(player.isPlaying());
        // Running well past the 800 ms end shows that stop() also dropped the pending completion.
        idleFor(5000);
        assertEquals(0, completions);
    }
}
