/*
 * Drives the four plug-ins through a Capacitor Bridge on a Robolectric activity, playing both the
 * web page and the device. `start` must run before anything else: it fixes the web root and builds
 * the activity and the bridge. `run` passes one line to `dispatch`, which either fires a lifecycle
 * event or calls a plug-in method whose result is printed. It then calls `settle`, which drains
 * the main looper, answers SoundPool loads, and prints sounds played and activities started. Every
 * printed line lands in `output`, and `run` returns only the lines its own call added; tests call
 * `dispatch` and `settle` apart to look between those steps.
 */
package com.braravio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;

import com.braravio.appinfo.AppInfoPlugin;
import com.braravio.audio.AudioPlugin;
import com.braravio.billing.BillingPlugin;
import com.braravio.share.SharePlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The example start: does the host app's part for the four plug-ins under Robolectric. It runs
 * each line of <example>/calls.txt as the page or the device would, and prints what they see.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Every line printed since `start`, in order; `run` slices it by its size before and after a
     * line.
     */
    public final List<String> output = new ArrayList<>();
    public Activity activity;
    public Bridge bridge;
    private File webRoot;
    /**
     * Canonical paths named by preload lines that `settle` has not yet reported as loaded; emptied
     * after each pass, so each preload line notifies its files once.
     */
    private final Set<String> loading = new LinkedHashSet<>();
    /**
     * Every effect path ever named, kept for good so each `settle` looks for new playbacks of all
     * of them; the linked set keeps first-preload order and drops repeats.
     */
    private final Set<String> sounds = new LinkedHashSet<>();
    /**
     * The last started chooser, set in `settle` and read by `choose`.
     */
    private Intent chooser;

    @Test
    public void example() throws Exception {
        // The folder comes from the system property `example`, else `example` under the working
        // directory.
        File folder = new File(System.getProperty("example", "example")).getAbsoluteFile();
        start(folder, new JSONObject(Files.readString(new File(folder, "capacitor.config.json").toPath())));
        for (String line : Files.readAllLines(new File(folder, "calls.txt").toPath())) {
            if (!line.isBlank()) {
                run(line);
            }
        }
    }

    /** Builds the activity and the bridge with the web root as its server base path. */
    public ExampleHost start(File webRoot, JSONObject config) throws Exception {
        // Made canonical so it has the same form as the canonical effect paths built in
        // `dispatch`, which `settle` relativizes back against it.
        this.webRoot = webRoot.getCanonicalFile();
        // `setup()` takes the activity through create, start and resume before the bridge is built
        // on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new Bridge(activity, config, this.webRoot.getPath());
        bridge.registerPlugin(AppInfoPlugin.class);
        bridge.registerPlugin(AudioPlugin.class);
        bridge.registerPlugin(BillingPlugin.class);
        bridge.registerPlugin(SharePlugin.class);
        return this;
    }

    /** Returns what the line made the page and the device see. */
    public List<String> run(String line) throws Exception {
        System.out.println("> " + line);
        // The first index of `output` that this line will add.
        int from = output.size();
        dispatch(line);
        settle();
        // A copy, so later prints do not change the returned list.
        return new ArrayList<>(output.subList(from, output.size()));
    }

    /** "Plugin.method {json}", or pause, resume, destroy, noisy and choose. */
    public void dispatch(String line) throws Exception {
        // Splits at the first space only, so the JSON may hold spaces: `LingoAudio.play
        // {"name":"tap"}` gives `LingoAudio.play` and the JSON text.
        String[] parts = line.trim().split(" ", 2);
        switch (parts[0]) {
            case "pause": bridge.onPause(); break;
            case "resume": bridge.onResume(); break;
            case "destroy": bridge.onDestroy(); break;
            case "noisy": activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); break;
            case "choose": choose(); break;
            default:
                JSObject data = new JSObject(parts.length > 1 ? parts[1] : "{}");
                // For a preload, each `webPath` is resolved against the web root, so `settle` can
                // answer its load. For example `sfx/tap.wav` becomes `<root>/sfx/tap.wav`, while
                // `../sfx/ding.wav` canonicalizes outside the root but is still recorded.
                JSONArray effects = data.optJSONArray("effects");
                for (int i = 0; effects != null && i < effects.length(); i += 1) {
                    String path = new File(webRoot, effects.getJSONObject(i).getString("webPath")).getCanonicalPath();
                    loading.add(path);
                    sounds.add(path);
                }
                // Any other first word must be `Plugin.method`; the plug-in name goes to the
                // bridge and the method name picks the method.
                String[] target = parts[0].split("\\.");
                // The callback prints the line's target before the result, giving lines such as
                // `LingoAudio.play resolve {}`.
                bridge.callPluginMethod(target[0], target[1], new PluginCall(data, result -> print(parts[0] + " " + result)));
        }
    }

    /**
     * Runs posted work, reports each file the SoundPool loaded as decoded when it is not empty,
     * runs a few seconds of delayed work, then prints the sounds played and activities started.
     */
    public void settle() throws Exception {
        // Runs all work due now, so the plug-in's SoundPool loads happen before their paths are
        // answered below.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the private `pool` field of the registered `LingoAudio` instance to reach its
        // Robolectric shadow.
        Field field = AudioPlugin.class.getDeclaredField("pool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(bridge.getPlugin("LingoAudio")));
        for (String path : loading) {
            try {
                // A load is reported as successful only for a non-empty file: a 3-byte tap.wav
                // succeeds and a 0-byte silent.wav fails. The shadow throws
                // IllegalArgumentException for a path it was never asked to load, such as one the
                // plug-in refused.
                pool.notifyPathLoaded(path, new File(path).length() > 0);
            } catch (IllegalArgumentException notLoaded) {
                // The plug-in did not load this file.
            }
        }
        loading.clear();
        // Advances the clock three seconds so delayed work runs, such as the billing client's
        // one-second cancel or a preload timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Prints one line per playback since the last `clearPlayed`, with the left volume, for
        // example `sound sfx/tap.wav volume 0.22`.
        for (String path : sounds) {
            for (ShadowSoundPool.Playback playback : pool.getPathPlaybacks(path)) {
                print("sound " + webRoot.toPath().relativize(new File(path).toPath()) + " volume " + playback.leftVolume);
            }
        }
        pool.clearPlayed();
        Intent started;
        // `getNextStartedActivity` removes each intent it returns, so each start prints once.
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            // Only a chooser carries a wrapped target; it is kept for `choose` and printed as its
            // own action `of` the target.
            if (target != null) {
                chooser = started;
                print("start " + started.getAction() + " of " + describe(target));
            } else {
                print("start " + describe(started));
            }
        }
    }

    /**
     * Action, MIME type, then the stream URI or else the data URI; missing parts print as `null`.
     */
    private static String describe(Intent intent) {
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        return intent.getAction() + " " + intent.getType() + " " + (stream != null ? stream : intent.getData());
    }

    /** An app is picked in the open share sheet, and it reads the shared stream. */
    private void choose() throws Exception {
        // Answers the share plug-in's result sender the way the system does when the user picks an
        // app, naming a made-up chat app. It then reads the shared URI through the content
        // resolver, as that app would, and prints the bytes in Base64 so tests can compare them
        // with the input.
        IntentSender result = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class);
        result.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
            new ComponentName("com.example.chat", "com.example.chat.Share")), null, null);
        Uri stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        try (InputStream input = activity.getContentResolver().openInputStream(stream)) {
            print("chosen app read " + Base64.getEncoder().encodeToString(input.readAllBytes()));
        }
    }

    private void print(String line) {
        System.out.println(line);
        output.add(line);
    }
}
