/*
 * Drives the MidiPlayer plugin on a Robolectric activity the way a Cordova page would. start()
 * fakes external storage, media lengths and the Cordova interface. call() sends one action and
 * waits for its reply. run() replays a semicolon-separated list of calls and prints each reply.
 * When a reply reads "Permission denied", run() grants the storage permission, answers the pending
 * request and repeats the call. MidiPlayerTest reuses start(), call(), grant() and the fields, so
 * changing them changes both classes.
 */
package abm.midiplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiSystem;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the plugin as a Cordova app does and plays the host's part, printing every reply:
 * {@code mvn -q test -Dtest=MidiPlayerExample -Dcalls='setup ["song.mid",0,1.5,100]; play'}.
 * Songs come from src/test/assets/www; the adjusted copy stays in target/storage.
 */
@RunWith(RobolectricTestRunner.class)
public class MidiPlayerExample {
    static final File STORAGE = new File("target/storage").getAbsoluteFile();
    /**
     * Where the adjusted copy is expected to land; start() gives this file its real length, and
     * MidiPlayerTest reads it back after setup and after tempo or pitch changes.
     */
    static final File COPY = new File(STORAGE, "ch-active-midi-p.mid");
    /**
     * Used when the calls property is unset. Each call is split at ';', then at its first space
     * into the action and a JSON array of arguments, so a ';' inside the arguments would cut the
     * call. It ends with calls after release and an unknown action to show those replies.
     */
    private static final String CALLS = "setup [\"song.mid\",0,1,100]; play; getCurrentPosition; getTotalTime;"
            + " seekTo [1]; changeTempo [2.0]; getTotalTime; changePitch [-100]; getCurrentPosition; pause; stop;"
            + " release; getCurrentPosition; shuffle";

    AppCompatActivity activity;
    CordovaInterfaceImpl cordova;
    MidiPlayer plugin;
    /**
     * What execute returned for the latest call; it is false for an action the plugin refused,
     * such as an unknown one or a setup still waiting for permission.
     */
    boolean executed;

    /** The device's and the app's part: storage, media lengths, the activity and the Cordova interface. */
    @Before
    public void start() {
        // Created before ShadowEnvironment points external storage at it, so the plugin has a
        // directory to write its copy into.
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        // The copy gets its actual MIDI length in milliseconds, read when the player looks it up;
        // any other source gets 180000 ms. The 0 is the preparation delay, so preparing completes
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(COPY.getPath())) ? length(COPY) : 180000, 0));
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        plugin = new MidiPlayer();
        // No web view or preferences are given; the name matches the feature that plugin.xml
        // registers.
        plugin.privateInitialize("MidiPlayer", cordova, null, null);
    }

    private static int length(File song) {
        try {
            // Microseconds are divided by 1000 and cut to int, e.g. 8,000,000 µs gives 8000 ms. A
            // file that can't be read as MIDI ends the run with IllegalStateException instead of a
            // length.
            return (int) (MidiSystem.getSequence(song).getMicrosecondLength() / 1000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void grant() {
        // Granted on the application, so later permission checks by the plugin pass; it does not
        // answer a request already made.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Calls an action as the web view does and waits for its reply, which may come from the pool. */
    PluginResult call(String action, JSONArray args) throws Exception {
        // A queue because the reply may be sent from a pool thread after execute has returned.
        final BlockingQueue<PluginResult> replies = new LinkedBlockingQueue<>();
        CallbackContext callback = new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                replies.add(result);
            }
        };
        // Recorded before waiting, so executed reflects this call even when no reply comes.
        executed = plugin.execute(action, args, callback);
        // Null after ten seconds without a reply; print reports that as no reply, and
        // MidiPlayerTest fails on it.
        PluginResult reply = replies.poll(10, TimeUnit.SECONDS);
        // Runs tasks the plugin posted to the main thread, such as window flag changes or dialogs,
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private PluginResult print(String action, JSONArray args) throws Exception {
        PluginResult reply = call(action, args);
        // Any status other than OK, not only ERROR, is printed as ERROR.
        System.out.println(action + " -> " + (reply == null ? "no reply"
                : (reply.getStatus() == PluginResult.Status.OK.ordinal() ? "OK: " : "ERROR: ") + reply.getStrMessage()));
        return reply;
    }

    @Test
    public void run() throws Exception {
        for (String call : System.getProperty("calls", CALLS).split(";")) {
            // Split at the first space only, so "seekTo [1]" gives the action seekTo and the args
            // [1]; a call without a space gets an empty array.
            String[] parts = call.trim().split(" ", 2);
            JSONArray args = new JSONArray(parts.length > 1 ? parts[1] : "[]");
            PluginResult reply = print(parts[0], args);
            if (reply != null && "Permission denied".equals(reply.getStrMessage())) {
                // The user grants the permission, sees the dialog, and the page calls again.
                grant();
                // The request code of the plugin's latest request is what routes the result back
                // to it through CordovaInterfaceImpl.
                PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                        new int[] {PackageManager.PERMISSION_GRANTED});
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                // Repeated with the same arguments because granting alone does not run the action,
                // as MidiPlayerTest also expects.
                print(parts[0], args);
            }
            // One simulated second passes between calls and posted tasks run, so position replies
            // after play move forward.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
