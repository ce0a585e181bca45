/*
 * Tests the share plug-in through `ExampleHost`. `shareImage` writes the decoded image under the
 * cache folder, opens a chooser around a SEND intent for a FileProvider URI, and resolves `shared`
 * true only when an app is chosen. A resume with no choice, a new share, or destroy resolves it
 * false instead. `start` empties FileProvider's static root cache so each test resolves its own
 * data folder.
 */
package com.braravio.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.braravio.ExampleHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    private static final String PNG =
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGPQyr8AAAIwAWqSZXx2AAAAAElFTkSuQmCC";
    /**
     * The `../` is dropped: the file is written as `share/progress.png` in the cache folder.
     */
    private static final String SHARE = "LingoShare.shareImage {\"data\":\"" + PNG + "\",\"fileName\":\"../progress.png\"}";
    private static final String SHEET = "start android.intent.action.CHOOSER of android.intent.action.SEND image/png "
        + "content://com.braravio.lingoshare/share/progress.png";
    private static final String SHARED = "LingoShare.shareImage resolve {\"shared\":true}";
    private static final String NOT_SHARED = "LingoShare.shareImage resolve {\"shared\":false}";

    private ExampleHost host;

    @Before
    public void start() throws Exception {
        // FileProvider keeps each authority's roots for the life of the process, but each test
        // runs with a new data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        host = new ExampleHost().start(new File("example"), new JSONObject());
    }

    @Test
    public void shareImageOpensTheSheetForTheWrittenFileAndReportsAChosenApp() throws Exception {
        host.dispatch(SHARE);
        shadowOf(Looper.getMainLooper()).idle();
        // `peek` leaves the started intent in place for `settle` to print.
        Intent send = shadowOf(host.activity.getApplication()).peekNextStartedActivity()
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The target grants read access and carries the same URI as its stream and in its clip
        // data.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class), send.getClipData().getItemAt(0).getUri());
        assertArrayEquals(Base64.getDecoder().decode(PNG),
            Files.readAllBytes(new File(host.activity.getCacheDir(), "share/progress.png").toPath()));
        host.settle();
        assertEquals(List.of(SHEET), host.output);
        // Returning to the app without a choice resolves `shared` false.
        assertEquals(List.of(NOT_SHARED), host.run("resume"));
        host.run(SHARE);
        host.run("choose");
        assertEquals(List.of(SHARED), host.run("resume"));
    }

    @Test
    public void shareFileProviderServesTheSharedImageToTheChosenApp() throws Exception {
        host.run(SHARE);
        assertEquals(List.of("chosen app read " + PNG), host.run("choose"));
    }

    @Test
    public void onlyAChoiceWithinTheGracePeriodCounts() throws Exception {
        host.run(SHARE);
        // A choice 300 ms after resume still counts, but by 400 ms with no choice the share has
        // resolved false.
        host.dispatch("resume");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(List.of("chosen app read " + PNG, SHARED), host.run("choose"));
        host.run(SHARE);
        host.dispatch("resume");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(NOT_SHARED, host.output.get(host.output.size() - 1));
    }

    @Test
    public void shareImageRejectsMissingOrMalformedData() throws Exception {
        // No `data` rejects before writing; data that cannot be turned into an image file rejects
        // as unwritable.
        assertEquals(List.of("LingoShare.shareImage reject data must be a base64 image"),
            host.run("LingoShare.shareImage {\"fileName\":\"a.png\"}"));
        assertEquals(List.of("LingoShare.shareImage reject The image could not be written"),
            host.run("LingoShare.shareImage {\"data\":\"abcde\"}"));
    }

    @Test
    public void aPendingShareIsResolvedByTheNextShareOrByDestroy() throws Exception {
        host.run(SHARE);
        // A new share resolves the open one false before opening its own sheet; destroy does the
        // same for the last one.
        assertEquals(List.of(NOT_SHARED, SHEET), host.run(SHARE));
        assertEquals(List.of(NOT_SHARED), host.run("destroy"));
    }
}
