/*
 * Plays short named sound effects through one SoundPool with at most four concurrent streams.
 * JavaScript calls preload with names and web paths: each path is confined to the bridge's server
 * base path, loaded into the pool, and the call resolves once the pool reports every requested
 * sample ready. play then starts a ready sample, stopping that name's previous stream first.
 * Plugin calls post their work to the main looper and load-complete callbacks are reposted there,
 * so the maps and sets change from that one thread. Pausing, a noisy-audio broadcast and destroy
 * stop every stream, and destroy also releases the pool.
 */
package com.braravio.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@CapacitorPlugin(name = "LingoAudio")
public class AudioPlugin extends Plugin {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Effect name to the SoundPool sample id that load returned.
     */
    private final Map<String, Integer> sounds = new HashMap<>();
    /**
     * Effect name to the base plus "/" plus relative string its sample came from; preload compares
     * it to skip reloading a name whose path is unchanged.
     */
    private final Map<String, String> sources = new HashMap<>();
    /**
     * Effect name to the latest stream id from play, so replaying a name can stop its old stream
     * and stopAll can reach every stream.
     */
    private final Map<String, Integer> streams = new HashMap<>();
    /**
     * Sample ids whose load completed with status 0; play and awaitLoaded consult only this set.
     */
    private final Set<Integer> ready = new HashSet<>();
    private SoundPool pool;
    /**
     * False from pause until resume; while false, play resolves without playing.
     */
    private boolean active = true;
    /**
     * Set once in handleOnDestroy; posted tasks, polls and load callbacks check it before touching
     * state.
     */
    private boolean destroyed = false;

    /**
     * Fires on ACTION_AUDIO_BECOMING_NOISY, such as when headphones are unplugged, and silences
     * current streams.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopAll();
        }
    };

    @Override
    public void load() {
        pool = new SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            .build();
        // Status 0 means success; a failed sample is not added to ready, so a preload waiting for
        // it runs until its timeout.
        pool.setOnLoadCompleteListener((_pool, id, status) -> main.post(() -> {
            if (!destroyed && status == 0) {
                ready.add(id);
            }
        }));

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The overload taking an export flag is used from Android 13 (TIRAMISU) onward; older
        // releases use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(noisy, filter);
        }
    }

    /**
     * Exactly one field is set: assetPath when the base is relative and the file lives in APK
     * assets, file when the base is an absolute on-device directory.
     */
    static final class WebFile {
        final String assetPath;
        final File file;

        WebFile(String assetPath, File file) {
            this.assetPath = assetPath;
            this.file = file;
        }
    }

    // Resolves a web-relative path against the bridge's server base path. Returns
    // null for any path that could escape it (no '.', '..' or empty segments), so a
    // forged 'webPath' can never reach outside the synced web root. Absolute bases
    // are resolved and canonicalized on-device; asset bases return the in-APK path.
    static WebFile resolveWebFile(String base, String relative) throws Exception {
        if (relative == null || relative.isEmpty()) {
            return null;
        }
        // The -1 limit keeps trailing empty strings, so "a/", "/a" and "a//b" each yield an empty
        // segment and are rejected.
        for (String segment : relative.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return null;
            }
        }
        File baseDir = new File(base);
        // A relative base names an APK asset folder, so the checked relative path is simply
        // appended.
        if (!baseDir.isAbsolute()) {
            return new WebFile(base + "/" + relative, null);
        }
        File resolved = new File(baseDir, relative).getCanonicalFile();
        // Appending the separator stops a sibling such as /web2 from passing for base /web; with
        // base /web and "sfx/tap.mp3" the canonical /web/sfx/tap.mp3 passes.
        if (!resolved.getPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
            return null;
        }
        return new WebFile(null, resolved);
    }

    /**
     * Returns the SoundPool sample id, or 0 if the pool cannot load it; asset descriptors are
     * closed when load returns.
     */
    private int loadWebFile(WebFile webFile) throws Exception {
        if (webFile.file != null) {
            return pool.load(webFile.file.getPath(), 1);
        }
        try (AssetFileDescriptor afd = getContext().getAssets().openFd(webFile.assetPath)) {
            return pool.load(afd, 1);
        }
    }

    @PluginMethod
    public void preload(PluginCall call) {
        main.post(() -> {
            if (destroyed) {
                call.reject("Sfx unavailable");
                return;
            }
            try {
                // With no effects the wanted set stays empty and awaitLoaded resolves at once,
                // since any set contains the empty set.
                JSArray effects = call.getArray("effects", new JSArray());
                Set<Integer> wanted = new HashSet<>();
                for (int i = 0; i < effects.length(); i += 1) {
                    JSONObject data = effects.getJSONObject(i);
                    String name = data.getString("name");
                    String base = getBridge().getServerBasePath();
                    String relative = data.getString("webPath");
                    WebFile webFile = resolveWebFile(base, relative);
                    if (webFile == null) {
                        throw new IllegalArgumentException();
                    }
                    String source = base + "/" + relative;
                    Integer existing = sounds.get(name);
                    // Same name and same source: reuse the loaded sample and only wait for it.
                    if (existing != null && source.equals(sources.get(name))) {
                        wanted.add(existing);
                        continue;
                    }
                    // A name now pointing elsewhere drops its old sample before the new load
                    // replaces it.
                    if (existing != null) {
                        pool.unload(existing);
                        ready.remove(existing);
                    }
                    int id = loadWebFile(webFile);
                    if (id == 0) {
                        throw new IllegalStateException();
                    }
                    sounds.put(name, id);
                    sources.put(name, source);
                    wanted.add(id);
                }
                awaitLoaded(call, wanted, 100);
            } catch (Exception error) {
                releaseSounds();
                call.reject("Sfx preload failed");
            }
        });
    }

    // Resolves once every wanted sound has loaded. 100 polls at 20 ms bounds the
    // wait to about two seconds even when a decode stalls.
    private void awaitLoaded(PluginCall call, Set<Integer> wanted, int remaining) {
        if (destroyed) {
            call.reject("Sfx unavailable");
            return;
        }
        // Ids from earlier preloads may also be ready; only the ids this call asked for matter.
        if (ready.containsAll(wanted)) {
            call.resolve();
            return;
        }
        // A timeout releases all sounds, not only the ones still pending.
        if (remaining == 0) {
            releaseSounds();
            call.reject("Sfx preload timed out");
            return;
        }
        main.postDelayed(() -> awaitLoaded(call, wanted, remaining - 1), 20);
    }

    @PluginMethod
    public void play(PluginCall call) {
        main.post(() -> {
            if (!active || destroyed) {
                call.resolve();
                return;
            }
            String name = call.getString("name");
            Integer id = sounds.get(name);
            // Rejects names never preloaded or whose samples are not yet ready.
            if (id == null || !ready.contains(id)) {
                call.reject("Sfx asset unavailable");
                return;
            }
            Integer previous = streams.remove(name);
            if (previous != null) {
                pool.stop(previous);
            }
            double requestedVolume = call.getDouble("volume", 0.22d);
            // Clamps to 0..1: a request of 1.5 plays at 1.0 and -0.3 plays at 0; absent volume
            // uses 0.22.
            float volume = (float) Math.max(0d, Math.min(1d, requestedVolume));
            // Priority 1, loop 0 so it plays once, normal rate 1f; a returned 0 means no stream
            // started.
            int stream = pool.play(id, volume, volume, 1, 0, 1f);
            if (stream == 0) {
                call.reject("Sfx playback unavailable");
                return;
            }
            streams.put(name, stream);
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            stopAll();
            call.resolve();
        });
    }

    @Override
    protected void handleOnPause() {
        // Loaded samples stay in the pool; only playback stops, and play is refused until resume.
        active = false;
        stopAll();
    }

    @Override
    protected void handleOnResume() {
        active = true;
    }

    @Override
    protected void handleOnDestroy() {
        // Flag first, so queued tasks and pending awaitLoaded polls reject instead of using the
        // released pool.
        destroyed = true;
        stopAll();
        pool.release();
        getContext().unregisterReceiver(noisy);
    }

    /**
     * Stops tracked streams only; samples remain loaded and ready.
     */
    private void stopAll() {
        for (int stream : streams.values()) {
            pool.stop(stream);
        }
        streams.clear();
    }

    /**
     * Returns to the empty state, so the next preload reloads every name.
     */
    private void releaseSounds() {
        stopAll();
        for (int id : sounds.values()) {
            pool.unload(id);
        }
        sounds.clear();
        sources.clear();
        ready.clear();
    }
}
