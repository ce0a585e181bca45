/*
 * Decodes a base64 image from the call, writes it to a cache subdirectory, and opens the system
 * chooser with a send intent for its content URI. A broadcast back to this package, caught by a
 * receiver registered for each share, sets a flag when the user picks a target. When the activity
 * resumes with a call pending, a delayed runnable resolves that call with the flag. Destroy
 * resolves it at once. Pending-call state changes only inside main-handler posts and lifecycle
 * callbacks, and starting a new share first resolves any earlier one.
 */
package com.braravio.share;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Opens the share sheet and reports whether a broadcast identified the chosen app. */
@CapacitorPlugin(name = "LingoShare")
public class SharePlugin extends Plugin {
  /**
   * The receiver filter and the PendingIntent's intent both use this action, so they must stay
   * identical.
   */
  private static final String ACTION_TARGET_CHOSEN =
      "com.braravio.share.TARGET_CHOSEN";
  // The chosen-target broadcast may arrive after the activity resumes, so the result waits briefly.
  private static final long CHOSEN_BROADCAST_GRACE_MS = 400L;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * One shared Runnable instance lets removeCallbacks cancel exactly the scheduled grace timeout.
   */
  private final Runnable finishAfterGrace = this::finishPending;
  /**
   * These three fields belong to a single share. They are set together on the main thread and
   * cleared by finishPending.
   */
  private PluginCall pendingCall;
  private BroadcastReceiver chosenReceiver;
  private boolean targetChosen;

  @PluginMethod
  public void shareImage(PluginCall call) {
    String encoded = call.getString("data");
    if (encoded == null) {
      call.reject("data must be a base64 image");
      return;
    }

    String rawFileName = call.getString("fileName", "image.png");
    // getName keeps only the last path segment, so "../x/a.png" becomes "a.png" and stays inside
    // the share directory; a repeated name overwrites the earlier file.
    String fileName = new File(rawFileName).getName();
    File directory = new File(getContext().getCacheDir(), "share");
    File file = new File(directory, fileName);
    byte[] bytes;
    try {
      // Malformed base64 throws IllegalArgumentException, which the catch turns into the same
      // rejection as a write failure.
      bytes = Base64.decode(encoded, Base64.DEFAULT);
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IOException("Cannot create " + directory);
      }

      try (FileOutputStream output = new FileOutputStream(file)) {
        output.write(bytes);
      }
    } catch (IOException | IllegalArgumentException exception) {
      call.reject("The image could not be written", exception);
      return;
    }

    Uri contentUri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".lingoshare",
        file);

    Intent sendIntent = new Intent(Intent.ACTION_SEND)
        .setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, contentUri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Putting the URI in the ClipData makes the read-permission flag cover it.
    sendIntent.setClipData(ClipData.newRawUri(null, contentUri));

    mainHandler.post(() -> {
      // Cancelling the timer and resolving any earlier call first keeps the old call from being
      // overwritten unresolved.
      mainHandler.removeCallbacks(finishAfterGrace);
      finishPending();
      pendingCall = call;
      targetChosen = false;
      // The receiver only records the choice; finishPending resolves the call later.
      chosenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          targetChosen = true;
        }
      };
      ContextCompat.registerReceiver(
          getContext(),
          chosenReceiver,
          new IntentFilter(ACTION_TARGET_CHOSEN),
          ContextCompat.RECEIVER_NOT_EXPORTED);

      // From Android 12, PendingIntents must state their mutability. Mutable lets the system fill
      // in the chosen target.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        flags |= PendingIntent.FLAG_MUTABLE;
      }
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shares.
      PendingIntent callback = PendingIntent.getBroadcast(
          getContext(),
          0,
          new Intent(ACTION_TARGET_CHOSEN)
              .setPackage(getContext().getPackageName()),
          flags);

      Intent chooser = Intent.createChooser(
          sendIntent,
          null,
          callback.getIntentSender()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try {
        getActivity().startActivity(chooser);
      } catch (RuntimeException exception) {
        // No chooser appeared, so the receiver is removed and the call rejected instead of waiting
        // for a resume.
        PluginCall failedCall = pendingCall;
        pendingCall = null;
        unregisterChosenReceiver();
        if (failedCall != null) {
          failedCall.reject("The share sheet could not be opened", exception);
        }
      }
    });
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // An ordinary resume without a pending share does nothing.
    if (pendingCall == null) return;
    mainHandler.removeCallbacks(finishAfterGrace);
    // Each resume restarts the grace window.
    mainHandler.postDelayed(finishAfterGrace, CHOSEN_BROADCAST_GRACE_MS);
  }

  @Override
  protected void handleOnDestroy() {
    // Destroy resolves immediately with whatever flag was recorded so far.
    mainHandler.removeCallbacks(finishAfterGrace);
    finishPending();
    super.handleOnDestroy();
  }

  private void finishPending() {
    PluginCall call = pendingCall;
    if (call == null) return;
    // Clearing the call first makes later triggers no-ops; an unpicked share resolves with shared
    // false.
    pendingCall = null;
    unregisterChosenReceiver();
    JSObject result = new JSObject();
    result.put("shared", targetChosen);
    call.resolve(result);
  }

  private void unregisterChosenReceiver() {
    // The null check makes this idempotent, since unregistering an unknown receiver throws.
    if (chosenReceiver == null) return;
    getContext().unregisterReceiver(chosenReceiver);
    chosenReceiver = null;
  }
}
