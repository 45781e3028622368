/*
 * Cordova plugin that plays one track through a single Android MediaPlayer kept in static fields,
 * so every plugin instance shares the player and its settings. JavaScript first calls setup, which
 * loads either an MP3 from the app's files directory or a bundled MIDI asset that MidiGen rewrites
 * with the requested tempo and pitch bend. play, pause, stop, seek and the time queries then act
 * on that player. A tempo or pitch change on a MIDI track rebuilds the file from the asset and
 * swaps it into the player at the saved position. release frees the player, and setup must run
 * again before the other actions do anything.
 */
package abm.midiplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Plugin for playing local MIDI files.
 */
public class MidiPlayer extends CordovaPlugin {

    private static MediaPlayer mediaPlayer = null;
    /**
     * Request code that onRequestPermissionResult matches to recognise this plugin's storage
     * request.
     */
    private static final int MY_PERMISSIONS_REQUEST_MID = 1166899;
    /**
     * Last read position in milliseconds, written by getPosition and UpdatePlayFile;
     * UpdatePlayFile uses it to resume at the same spot.
     */
    private static long currentPlayerPosition;
    /**
     * Asset path under www/ that was passed to setup; UpdatePlayFile reopens it each time it
     * regenerates the MIDI file.
     */
    private static String currentPlayingFileSource = null;
    /**
     * Tempo factor and pitch-bend value (already converted from cents) used for every MIDI
     * regeneration; setup overwrites both.
     */
    private static float currentTempo = 1, currentPitch = 0;
    /**
     * Extension of the current file, including the dot, as cut from its name; tempo and pitch act
     * only when it equals ".mid".
     */
    private static String currentExt = "";


    /**
     * Executes the request.
     *
     * @param action the action to execute.
     * @param args the exec() arguments.
     * @param callbackContext the callback context used when calling back into JavaScript.
     * @return whether the action was valid.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Dispatches on the action name. seekTo, changeTempo and changePitch read their single
        // argument at index 0, and a missing or non-numeric argument throws a JSONException out to
        // Cordova.
        if (action.equals("setup")) {
            return setup(callbackContext, args);
        } else if (action.equals("play")) {
            return play(callbackContext);
        } else if (action.equals("pause")) {
            return pause(callbackContext);
        } else if (action.equals("stop")) {
            return stop(callbackContext);
        } else if (action.equals("getCurrentPosition")) {
            return getPosition(callbackContext);
        } else if (action.equals("getTotalTime")) {
            return getTotalTime(callbackContext);
        } else if (action.equals("seekTo")) {
            return seek(callbackContext, args.getInt(0));
        } else if (action.equals("changeTempo")) {
            return tempo(callbackContext, (float) args.getDouble(0));
        } else if (action.equals("changePitch")) {
            return pitch(callbackContext, args.getDouble(0));
        } else if (action.equals("release")) {
            return release(callbackContext);

        } else {
            callbackContext.error("Unknown method");
            return false;
        }

    }

    /**
     * setupMidi runs on Cordova's thread pool because it parses and writes files and prepares the
     * player synchronously. The storage permission is checked first because MidiGen writes to
     * external storage. Without it, the permission is requested, the call fails at once with
     * "Permission denied" and returns false, and the caller must call setup again after the
     * permission is granted.
     */
    private boolean setup(final CallbackContext callbackContext, final JSONArray data) {
        boolean ret = false;
        if (cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ret = true;
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try{
                        //We have permission do the work
                        Log.v("Has WRITE permission", "TRUE");
                        boolean res = setupMidi(data);
                        if (res) {
                            callbackContext.success("success"); // Thread-safe.
                        } else {
                            callbackContext.error("Midi setup failed");  // Thread-safe.
                        }
                    } catch (Exception ex) {
                        Log.e("Setup init", ex.toString());
                        callbackContext.error("Exception: midi setup failed");
                    }
                }
            });
        } else {
            cordova.requestPermission(this, MY_PERMISSIONS_REQUEST_MID, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            callbackContext.error("Permission denied");
        }
        return ret;
    }

    /**
     * Window flags are changed inside runOnUiThread, while start runs on the calling thread. With
     * no player, the callback still reports success but carries "Play error", and the method
     * returns false.
     */
    private boolean play(final CallbackContext callbackContext) {
        boolean ret = false;
        try {
            if (mediaPlayer != null) {
                ret = true;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
                mediaPlayer.start();
                callbackContext.success("success");
            } else {
                callbackContext.success("Play error");
            }
        } catch (Exception ex) {
            Log.e("Play", ex.toString());
            callbackContext.error("Error playing file");
        }
        return ret;
    }

    /**
     * Works like play but clears the keep-screen-on flag; a missing player is reported as a
     * success that carries "Pause error".
     */
    private boolean pause(final CallbackContext callbackContext) {
        boolean ret = false;
        try {
            if (mediaPlayer != null) {
                ret = true;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() { cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                });
                mediaPlayer.pause();
                callbackContext.success("success");
            } else {
                callbackContext.success("Pause error");
            }
        } catch (Exception ex) {
            Log.e("Pause", ex.toString());
            callbackContext.error("Error pausing file");
        }
        return ret;
    }

    /**
     * After stop, a MediaPlayer must be prepared again before it can start; only setup or a tempo
     * or pitch change does that here.
     */
    private boolean stop(final CallbackContext callbackContext) {
        boolean ret = false;
        try {
            if (mediaPlayer != null) {
                ret = true;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
                mediaPlayer.stop();
                callbackContext.success("success");
            } else {
                callbackContext.success("Stop error");
            }
        } catch (Exception ex) {
            Log.e("Stop", ex.toString());
            callbackContext.error("Error stopping file");
        }
        return ret;
    }

    /**
     * The position is read on the thread pool and the reply comes from there; with no player the
     * answer "0" is sent at once.
     */
    private boolean getPosition(final CallbackContext callbackContext) {
        boolean ret = false;
        if (mediaPlayer != null) {
            ret = true;
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        currentPlayerPosition = mediaPlayer.getCurrentPosition();
                        // Truncated seconds plus one, so 2500 ms reports 3 and 0 ms reports 1.
                        long secs = TimeUnit.MILLISECONDS.toSeconds(currentPlayerPosition) + 1;
                        // setupMidi prepares a MIDI track muted; the first poll that sees playback
                        // move forward restores full volume.
                        if (currentPlayerPosition > 0) {
                            mediaPlayer.setVolume(1.0f, 1.0f);
                        }
                        callbackContext.success(String.valueOf(secs));
                    } catch (Exception ex) {
                        Log.e("Error current position", ex.toString());
                        callbackContext.error("Error current position");
                    }
                }
            });
        } else {
            callbackContext.success(String.valueOf(0));
        }
        return ret;
    }

    private boolean getTotalTime(final CallbackContext callbackContext) {
        boolean ret = false;
        if (mediaPlayer != null) {
            // The duration is served only while the player is playing; a paused or stopped player
            // gets an error.
            if (mediaPlayer.isPlaying()) {
                ret = true;
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            long time = mediaPlayer.getDuration();
                            // Truncated to whole seconds, so 95900 ms gives 95.
                            long val = TimeUnit.MILLISECONDS.toSeconds(time);
                            callbackContext.success(String.valueOf(val));
                        } catch (Exception ex) {
                            Log.e("Total time", ex.toString());
                            callbackContext.error("Get time error");
                        }
                    }
                });
            } else {
                callbackContext.error("Call play first to get the duration of file");
            }
        } else {
            callbackContext.error("Get time error");
        }
        return ret;
    }

    private boolean seek(final CallbackContext callbackContext, final int data) {
        boolean ret = false;
        if (mediaPlayer != null) {
            ret = true;
            // The argument is in seconds, so 5 becomes 5000 ms; values above about 2147483 seconds
            // overflow the int multiplication.
            mediaPlayer.seekTo(data * 1000);
            callbackContext.success("success");
        } else {
            callbackContext.success("Error seek");
        }
        return ret;
    }

    /**
     * Always returns true, and when there is no player or the file is not MIDI it replies success
     * without changing anything. For MIDI, the factor is stored before UpdatePlayFile because that
     * method reads currentTempo. The work runs on the thread pool because the file is rebuilt.
     */
    private boolean tempo(final CallbackContext callbackContext, final float data) {
        boolean ret = true;
        if (mediaPlayer != null) {
            if (currentExt.equals(".mid")) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            currentTempo = data;
                            UpdatePlayFile();
                            callbackContext.success("success");
                        } catch (Exception ex) {
                            Log.e("Tempo", ex.toString());
                            callbackContext.error("Error changing tempo");
                        }
                    }
                });
            } else {
                callbackContext.success("success"); //Doesnt need tempo/pitch changing when playing an mp3 file.
            }

        } else {
            callbackContext.success("success");
        }
        return ret;
    }

    private boolean pitch(final CallbackContext callbackContext, final double data) {
        boolean ret = true;
        if (mediaPlayer != null) {
            if (currentExt.equals(".mid")) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            // Converted from cents to a bend value before it is stored, because
                            // MidiGen writes currentPitch directly into PitchBend events.
                            currentPitch = genPitchBend(data);
                            UpdatePlayFile();
                            callbackContext.success("success");
                        } catch (Exception ex) {
                            Log.e("Pitch", ex.toString());
                            callbackContext.error("Error changing pitch");
                        }
                    }
                });
            } else {
                callbackContext.success("success"); //Doesnt need tempo/pitch changing when playing an mp3 file.
            }
        } else {
            callbackContext.success("success");
        }
        return ret;
    }

    /**
     * The keep-screen-on flag is cleared on the UI thread; stop and release then run on the thread
     * pool, and the reply is sent from there.
     */
    private boolean release(final CallbackContext callbackContext) {
        boolean ret = false;
        if (mediaPlayer != null) {
            try {
                ret = true;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() { cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
                });
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            // With the shared field cleared, later actions take their no-player
                            // branches until setup runs again.
                            mediaPlayer = null;
                            callbackContext.success("success");
                        }catch(Exception ex) {
                            callbackContext.error("Error releasing file");
                        }
                    }
                });

            } catch (Exception ex) {
                Log.e("Release", ex.toString());
                callbackContext.error("Error releasing file");
            }
        } else {
            callbackContext.error("Error release midi player");
        }
        return ret;
    }

    /**
     * Maps cents to a pitch-bend value around the midpoint 8192 of a 16384 range:
     * 1.0594630241394043 raised to the absolute number of semitones gives a percentage that is
     * added above or taken below the midpoint. For example, 100 cents is 1 semitone, which gives
     * 5.946 percent and 8192 + 487.1 = 8679.1; -100 cents gives 7704.9. Zero cents gives exactly
     * 8192, because a signum of 0 takes the upward branch with a zero percentage.
     */
    private float genPitchBend(double cents) {
        // Values for reference
        float semitones = (float) cents / 100.f,
                percentage = (float) Math.pow(1.0594630241394043, Math.abs(semitones)) * 100.f - 100.f,
                pitchBendMax = 16384.f,
                pitchBendMidPoint = pitchBendMax / 2.f,
                value = 0.f;
        if (Math.signum(semitones) >= 0.f) {
            //Scale up
            value = pitchBendMidPoint + (pitchBendMidPoint * percentage / 100.f);
        } else {
            //Scale down
            value = pitchBendMidPoint - (pitchBendMidPoint * percentage / 100.f);
        }
        return value;
    }

    /**
     * Replaces the playing MIDI file with a freshly generated one at the same position. The steps
     * are: pause, record the position, rebuild the file from www/ with currentTempo and
     * currentPitch, then reset so the player accepts a new data source, prepare, start, and seek
     * back. Playback resumes even if it was paused before. Any failure is logged and rethrown
     * unchecked, so tempo or pitch reports an error.
     */
    private void UpdatePlayFile() {
        try {
            mediaPlayer.pause();
            try{
                // If this read fails, the previously stored position stays, and playback resumes
                // from there instead.
                currentPlayerPosition = mediaPlayer.getCurrentPosition();
            } catch (Exception ex) {
                Log.e("UpdatePlayFile", ex.toString());
            }
            Context context = cordova.getActivity().getApplicationContext();
            String playFile;
            // try-with-resources closes the asset stream once MidiGen has written its copy.
            try (InputStream originalFile = context.getAssets().open("www/" + currentPlayingFileSource)) {
                playFile = MidiGen.CreateMidiVersion(currentTempo, currentPitch, originalFile, "p");
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(playFile);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.seekTo((int)currentPlayerPosition);
        }catch (Exception ex) {
            Log.e("Update file", ex.toString());
            throw new RuntimeException(ex);
        }
    }

    /**
     * Tells the user to press play again, because the setup call made while the permission was
     * missing failed and has to be repeated.
     */
    private void showPermissionSuccessDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(cordova.getActivity());
        AlertDialog alertDialog = alert.create();
        alertDialog.setTitle("Permission Success!");
        alertDialog.setMessage("You can now start playing local files. Just press the play button again to start listening to a tune. " +
                "You can also download MP3 files to your device if you prefer them over the MIDI files.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private boolean setupMidi(JSONArray data) throws JSONException {
        boolean ret = false;
        try{
            // Any earlier player is stopped and released first, so only one MediaPlayer is held at
            // a time.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            Context context = cordova.getActivity().getApplicationContext();
            // Reads indices 0 (file path), 2 (tempo factor) and 3 (pitch in cents); index 1 is not
            // read here.
            String file = data.getString(0);
            currentTempo = (float)data.getDouble(2);
            currentPitch = genPitchBend(data.getDouble(3));
            mediaPlayer = new MediaPlayer();
            currentPlayingFileSource = file;
            // The extension runs from the last dot; a name without a dot makes substring(-1)
            // throw, and the catch below turns that into a false result.
            String ext = file.substring(file.lastIndexOf("."));
            currentExt = ext;
            if (ext.toLowerCase().equals(".mp3")){
                // MP3 files are read from the app's private files directory, while MIDI files come
                // from the bundled www/ assets.
                String startFile = context.getFilesDir().getAbsolutePath() + "/" + file;
                mediaPlayer.setDataSource(startFile);
                mediaPlayer.prepare();
            } else if (ext.toLowerCase().equals(".mid")) {
                String playFile;
                try (InputStream originalFile = context.getAssets().open("www/" + file)) {
                    playFile = MidiGen.CreateMidiVersion(currentTempo, currentPitch, originalFile, "p");
                }
                mediaPlayer.setDataSource(playFile);
                mediaPlayer.prepare();
                // Stays muted until getPosition first sees the position move, then plays at full
                // volume.
                mediaPlayer.setVolume(0.0f, 0.0f);
            }
            ret = true;
        } catch (Exception ex) {
            Log.e("Setup", ex.toString());
        }
        return ret;
    }

    //When request permission result returned
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
    {
        // Any denied permission ends the handling here without a message; the setup call has
        // already replied with an error.
        for(int r:grantResults)
        {
            if(r == PackageManager.PERMISSION_DENIED)
            {
                return;
            }
        }
        // Only this plugin's request code shows the dialog; the case has no break, but it is the
        // last one, so nothing falls through.
        switch(requestCode)
        {
            case MY_PERMISSIONS_REQUEST_MID:
                try{
                    showPermissionSuccessDialog();
                }catch(Exception ex) {
                    Log.e("Request permission", ex.toString());
                }

        }
    }
}
