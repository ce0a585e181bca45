/*
 * Tests the audio plug-in through `ExampleHost` against a temporary web root holding three effect
 * files. A shadow SoundPool records stopped stream ids. The tests cover preload answering after
 * decode, clamped play volume, stopping a name's earlier stream, lifecycle muting and release,
 * path checks in `resolveWebFile`, reuse on repeated preload, and unloading on failure or timeout.
 * Tests that call `dispatch` and idle the looper without `settle` leave loads unanswered, which
 * shows what the plug-in does before decoding finishes.
 */
package com.braravio.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import com.braravio.ExampleHost;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPluginTest.StopRecordingSoundPool.class)
public class AudioPluginTest {
    /** Robolectric's SoundPool keeps no record of stopped streams; this one does. */
    @Implements(SoundPool.class)
    public static class StopRecordingSoundPool extends ShadowSoundPool {
        /**
         * Static because Robolectric creates the shadow instance; cleared before each test.
         */
        static final List<Integer> stopped = new ArrayList<>();

        @Implementation
        protected void stop(int streamId) {
            // Keeps ids in call order; the first play gets stream id 1, as the play test shows.
            stopped.add(streamId);
        }
    }

    private static final String PLAY_TAP = "LingoAudio.play {\"name\":\"tap\"}";
    private static final String RESOLVED = "LingoAudio.play resolve {}";

    @Rule
    public TemporaryFolder web = new TemporaryFolder();
    private ExampleHost host;

    @Before
    public void start() throws Exception {
        // The static list outlives a test, so it is cleared here.
        StopRecordingSoundPool.stopped.clear();
        File sfx = web.newFolder("sfx");
        // tap.wav and ding.wav are non-empty, so `settle` reports them decoded; silent.wav is
        // empty and would be reported failed.
        Files.write(new File(sfx, "tap.wav").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(sfx, "ding.wav").toPath(), new byte[] {4, 5});
        Files.write(new File(sfx, "silent.wav").toPath(), new byte[0]);
        host = new ExampleHost().start(web.getRoot(), new JSONObject());
    }

    /** A preload line for name, webPath pairs. */
    private static String preload(String... effects) {
        // Takes name, path pairs: `preload("tap", "sfx/tap.wav")` gives `LingoAudio.preload
        // {"effects":[{"name":"tap","webPath":"sfx/tap.wav"}]}`. An odd count of arguments runs
        // past the array.
        StringBuilder line = new StringBuilder("LingoAudio.preload {\"effects\":[");
        for (int i = 0; i < effects.length; i += 2) {
            line.append(i == 0 ? "" : ",").append("{\"name\":\"").append(effects[i])
                .append("\",\"webPath\":\"").append(effects[i + 1]).append("\"}");
        }
        return line.append("]}").toString();
    }

    private List<String> preloadTapAndDing() throws Exception {
        return host.run(preload("tap", "sfx/tap.wav", "ding", "sfx/ding.wav"));
    }

    @Test
    public void preloadResolvesOnceEveryEffectIsDecoded() throws Exception {
        // Idling runs the loads, but no decode is reported, so nothing answers until `settle`
        // notifies both files.
        host.dispatch(preload("tap", "sfx/tap.wav", "ding", "sfx/ding.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), host.output);
        host.settle();
        assertEquals(List.of("LingoAudio.preload resolve {}"), host.output);
    }

    @Test
    public void playSoundsAtTheClampedVolumeAndStopsTheNamesPreviousStream() throws Exception {
        preloadTapAndDing();
        // With no volume given the sound plays at 0.22; a volume of 1.5 is clamped to 1.0.
        assertEquals(List.of(RESOLVED, "sound sfx/tap.wav volume 0.22"), host.run(PLAY_TAP));
        assertEquals(List.of(RESOLVED, "sound sfx/ding.wav volume 1.0"),
            host.run("LingoAudio.play {\"name\":\"ding\",\"volume\":1.5}"));
        // The first plays of two different names stop nothing; a second `tap` stops stream 1, the
        // first tap's.
        assertEquals(List.of(), StopRecordingSoundPool.stopped);
        host.run(PLAY_TAP);
        assertEquals(List.of(1), StopRecordingSoundPool.stopped);
        assertEquals(List.of("LingoAudio.play reject Sfx asset unavailable"),
            host.run("LingoAudio.play {\"name\":\"bell\"}"));
    }

    @Test
    public void stopStopsEveryStream() throws Exception {
        preloadTapAndDing();
        host.run(PLAY_TAP);
        host.run("LingoAudio.play {\"name\":\"ding\"}");
        assertEquals(List.of("LingoAudio.stop resolve {}"), host.run("LingoAudio.stop {}"));
        assertEquals(2, StopRecordingSoundPool.stopped.size());
    }

    @Test
    public void pauseMutesResumeUnmutesNoisyStopsAndDestroyReleases() throws Exception {
        preloadTapAndDing();
        host.run(PLAY_TAP);
        // Pause stops the playing stream. A play while paused still resolves but prints no sound,
        // and after resume it sounds again.
        host.run("pause");
        assertEquals(1, StopRecordingSoundPool.stopped.size());
        assertEquals(List.of(RESOLVED), host.run(PLAY_TAP));
        host.run("resume");
        assertEquals(List.of(RESOLVED, "sound sfx/tap.wav volume 0.22"), host.run(PLAY_TAP));
        // The becoming-noisy broadcast stops one more stream.
        host.run("noisy");
        assertEquals(2, StopRecordingSoundPool.stopped.size());
        // After destroy, preload rejects and play resolves without sound.
        host.run("destroy");
        assertEquals(List.of("LingoAudio.preload reject Sfx unavailable"), preloadTapAndDing());
        assertEquals(List.of(RESOLVED), host.run(PLAY_TAP));
    }

    @Test
    public void resolveWebFileKeepsPathsInsideTheBase() throws Exception {
        // The relative base `public` yields an asset path and no file; the absolute base yields a
        // file under it.
        AudioPlugin.WebFile asset = AudioPlugin.resolveWebFile("public", "sfx/tap.wav");
        assertEquals("public/sfx/tap.wav", asset.assetPath);
        assertNull(asset.file);
        String base = web.getRoot().getCanonicalPath();
        assertEquals(new File(base, "sfx/tap.wav"), AudioPlugin.resolveWebFile(base, "sfx/tap.wav").file);
        // Each of these has a `..`, a `.`, an empty segment, a leading or trailing slash, or is
        // empty; all are refused under both kinds of base.
        for (String path : new String[] {"../sfx/tap.wav", "sfx/./tap.wav", "sfx//tap.wav", "/sfx/tap.wav", "sfx/", ""}) {
            assertNull(path, AudioPlugin.resolveWebFile(base, path));
            assertNull(path, AudioPlugin.resolveWebFile("public", path));
        }
        // A link inside the base leads to a sibling folder whose name starts with the base's.
        File sibling = new File(base + "2");
        sibling.mkdir();
        Files.createSymbolicLink(new File(base, "out").toPath(), sibling.toPath());
        // The test requires null even though the link target's path text begins with the base's.
        assertNull(AudioPlugin.resolveWebFile(base, "out/tap.wav"));
    }

    @Test
    public void preloadReusesAnUnchangedSoundAndReloadsAChangedOne() throws Exception {
        // A repeat of an identical preload resolves on idle without a new decode.
        host.run(preload("tap", "sfx/tap.wav"));
        host.dispatch(preload("tap", "sfx/tap.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("LingoAudio.preload resolve {}", "LingoAudio.preload resolve {}"), host.output);
        // Pointing `tap` at another file does not resolve on idle. It answers only once `settle`
        // decodes it, and `tap` then plays ding.wav.
        host.dispatch(preload("tap", "sfx/ding.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, host.output.size());
        host.settle();
        assertEquals(List.of(RESOLVED, "sound sfx/ding.wav volume 0.22"), host.run(PLAY_TAP));
    }

    @Test
    public void aFailedOrTimedOutPreloadUnloadsEverySound() throws Exception {
        preloadTapAndDing();
        // The second pair escapes the web root, so the whole preload rejects, and the earlier
        // `tap` is gone as well.
        assertEquals(List.of("LingoAudio.preload reject Sfx preload failed"),
            host.run(preload("bell", "sfx/tap.wav", "gong", "../sfx/ding.wav")));
        assertEquals(List.of("LingoAudio.play reject Sfx asset unavailable"), host.run(PLAY_TAP));

        preloadTapAndDing();
        // silent.wav is never answered because `settle` is not called. The four lines so far are
        // two preload resolves, one reject and one play reject, and the timeout reject arrives
        // between 1.9 and 2.1 seconds.
        host.dispatch(preload("bell", "sfx/silent.wav"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(4, host.output.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("LingoAudio.preload reject Sfx preload timed out", host.output.get(4));
        assertEquals(List.of("LingoAudio.play reject Sfx asset unavailable"), host.run(PLAY_TAP));
    }
}
