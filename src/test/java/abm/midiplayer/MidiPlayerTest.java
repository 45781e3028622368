/*
 * Checks the MidiPlayer plugin's replies and side effects through MidiPlayerExample's host, with a
 * fresh activity and plugin for each test. Side effects are read from three places: the static
 * mediaPlayer field, through reflection and its ShadowMediaPlayer state; the adjusted copy, read
 * back with javax.sound.midi; and the activity's keep-screen-on flag. setUp must call host.start()
 * itself and clear both the copy and the static player, since both outlive a test. Further tests
 * call both MidiGen classes directly and check plugin.xml against the classes and source files.
 */
package abm.midiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class MidiPlayerTest {
    private static final File COPY = MidiPlayerExample.COPY;
    /**
     * getStatus returns an int ordinal, so replies are compared with ordinals rather than Status
     * values.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    private final MidiPlayerExample host = new MidiPlayerExample();
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        host.start();
        activity = host.activity;
        // A copy left by an earlier test could otherwise satisfy assertSong or break the
        // assertFalse(COPY.exists()) checks.
        COPY.delete();
        playerField().set(null, null); // the player is static: no test starts with another's
    }

    private static Field playerField() throws Exception {
        // A private static field, so it is read and written with a null instance.
        Field f = MidiPlayer.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return f;
    }

    private static ShadowMediaPlayer player() throws Exception {
        MediaPlayer p = (MediaPlayer) playerField().get(null);
        return p == null ? null : shadowOf(p);
    }

    private PluginResult call(String action, Object... args) throws Exception {
        PluginResult reply = host.call(action, new JSONArray(args));
        // host.call returns null when nothing arrives within its wait; failing here names the
        // action.
        assertNotNull(action + " gave no reply", reply);
        return reply;
    }

    private void assertReply(int status, String message, PluginResult reply) {
        assertEquals(message, reply.getStrMessage());
        assertEquals(status, reply.getStatus());
    }

    private void assertOk(String message, PluginResult reply) {
        assertReply(OK, message, reply);
    }

    private void assertError(String message, PluginResult reply) {
        assertReply(PluginResult.Status.ERROR.ordinal(), message, reply);
    }

    /** Asserts a written song's only Tempo, in bpm, and each of its pitch bends, in order. */
    private static void assertSong(File song, int bpm, int... bends) throws Exception {
        List<Integer> bpms = new ArrayList<>();
        List<Integer> read = new ArrayList<>();
        for (Track track : MidiSystem.getSequence(song).getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                MidiEvent e = track.get(i);
                // Tempo meta events hold three big-endian bytes of microseconds per quarter note;
                // e.g. 500000 gives 60000000 / 500000 = 120 bpm.
                if (e.getMessage() instanceof MetaMessage && ((MetaMessage) e.getMessage()).getType() == 0x51) {
                    byte[] d = ((MetaMessage) e.getMessage()).getData();
                    int mpqn = ((d[0] & 0xFF) << 16) | ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
                    bpms.add(Math.round(60000000f / mpqn));
                } else if (e.getMessage() instanceof ShortMessage
                        && ((ShortMessage) e.getMessage()).getCommand() == ShortMessage.PITCH_BEND) {
                    ShortMessage m = (ShortMessage) e.getMessage();
                    // Pitch bend is 14 bits, with data1 as the low seven and data2 as the high
                    // seven: data1 0 and data2 64 give 8192.
                    read.add(m.getData1() | (m.getData2() << 7));
                }
            }
        }
        // Exactly one Tempo across all tracks, rounded to whole bpm.
        assertEquals(List.of(bpm), bpms);
        assertEquals(bends.length, read.size());
        for (int i = 0; i < bends.length; i++) {
            // Each bend may differ by 1 from the expected value, which allows for rounding.
            assertEquals(bends[i], read.get(i), 1);
        }
    }

    private static void assertReportsIOFailure(ThrowingRunnable generate) {
        // Each generator is expected to wrap an IOException in an unchecked exception rather than
        // throw it as is.
        assertTrue(assertThrows(RuntimeException.class, generate).getCause() instanceof IOException);
    }

    private static boolean keepsScreenOn(AppCompatActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void setupWritesAdjustedCopyAndPreparesMutedPlayer() throws Exception {
        // Granted before setup, so the first call is executed instead of asking for permission.
        host.grant();
        assertOk("success", call("setup", "song.mid", 0, 1.5, 100));
        assertTrue(host.executed);
        // The factor 1.5 expects 180 bpm, and a last argument of 100 expects both bends at 8679,
        // which is 487 above the centre 8192; changePitch -100 in another test expects 7705, 487
        // below it.
        assertSong(COPY, 180, 8679, 8679);
        assertEquals(State.PREPARED, player().getState());
        assertEquals(DataSource.toDataSource(COPY.getPath()), player().getDataSource());
        // The player is prepared at volume 0; positionTotalTimeAndSeek expects volume 1 once play
        // is called.
        assertEquals(0f, player().getLeftVolume(), 0f);
    }

    @Test
    public void setupWithoutPermissionAsksAndShowsDialogOnlyOnGrant() throws Exception {
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ShadowActivity shadow = shadowOf(activity);
        assertError("Permission denied", call("setup", "song.mid", 0, 1, 0));
        // The refused setup makes execute return false and asks for exactly the storage
        // permission.
        assertFalse(host.executed);
        assertEquals(List.of(asked), List.of(shadow.getLastRequestedPermission().requestedPermissions));
        host.cordova.onRequestPermissionResult(shadow.getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied answer shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        call("setup", "song.mid", 0, 1, 0);
        host.cordova.onRequestPermissionResult(shadow.getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Permission Success!", dialog.getTitle().toString());
        // The grant shows the dialog but does not run the waiting setup, so no player exists until
        // the page calls setup again.
        assertNull(player());
    }

    @Test
    public void playPauseStopSetAndClearKeepScreenOn() throws Exception {
        host.grant();
        call("setup", "song.mid", 0, 1, 0);
        assertOk("success", call("play"));
        assertEquals(State.STARTED, player().getState());
        // Playing sets FLAG_KEEP_SCREEN_ON on the window; pause and stop each clear it.
        assertTrue(keepsScreenOn(activity));
        assertOk("success", call("pause"));
        assertEquals(State.PAUSED, player().getState());
        assertFalse(keepsScreenOn(activity));
        call("play");
        assertOk("success", call("stop"));
        assertEquals(State.STOPPED, player().getState());
        assertFalse(keepsScreenOn(activity));
    }

    @Test
    public void positionTotalTimeAndSeek() throws Exception {
        host.grant();
        call("setup", "song.mid", 0, 1, 0);
        // Before play, the total time is refused even though the player is prepared.
        assertError("Call play first to get the duration of file", call("getTotalTime"));
        assertOk("1", call("getCurrentPosition"));
        assertEquals(0f, player().getLeftVolume(), 0f);
        call("play");
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        // After 2.5 simulated seconds of play, "3" is expected where the prepared player gave "1";
        // play also raises the volume from 0 to 1.
        assertOk("3", call("getCurrentPosition"));
        assertEquals(1f, player().getLeftVolume(), 0f);
        // Expected from the copy's length, which start()'s provider reads from the written file.
        assertOk("8", call("getTotalTime"));
        assertOk("success", call("seekTo", 1));
        // seekTo takes seconds: 1 expects a raw position of 1000 ms.
        assertEquals(1000, player().getCurrentPositionRaw());
    }

    @Test
    public void tempoAndPitchRebuildTheCopyAndResume() throws Exception {
        host.grant();
        call("setup", "song.mid", 0, 1, 0);
        call("play");
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        // Changing tempo while playing rewrites the copy at 240 bpm and expects the player still
        // started, at the same 1500 ms position.
        assertOk("success", call("changeTempo", 2.0));
        assertSong(COPY, 240, 8192, 8192);
        assertEquals(State.STARTED, player().getState());
        assertEquals(1500, player().getCurrentPositionRaw());
        assertOk("success", call("changePitch", -100));
        // The pitch change keeps the new tempo of 240.
        assertSong(COPY, 240, 7705, 7705);
    }

    @Test
    public void releaseFreesThePlayerAndUnknownActionsFail() throws Exception {
        host.grant();
        call("setup", "song.mid", 0, 1, 0);
        assertOk("success", call("release"));
        assertNull(player());
        // An unknown action gets an error, and execute returns false.
        assertError("Unknown method", call("shuffle"));
        assertFalse(host.executed);
    }

    @Test
    public void createMidiVersionInBothPackagesWritesTheAdjustedSongOrThrows() throws Exception {
        try (InputStream in = activity.getAssets().open("www/song.mid")) {
            // CreateMidiVersion returns the written file's path; the factor 0.5 expects 60 bpm,
            // and 9000 is expected back as every bend.
            assertSong(new File(MidiGen.CreateMidiVersion(0.5f, 9000f, in, "a")), 60, 9000, 9000);
        }
        try (InputStream in = activity.getAssets().open("www/song.mid")) {
            // The lorridex generator, given 2.5 and 0, expects 120 bpm and bends of 8192 then
            // 10367.
            assertSong(new File(lorridex.midiplayer.MidiGen.CreateMidiVersion(2.5f, 0f, in, "b")), 120, 8192, 10367);
        }
        // A single byte is not a MIDI file, so reading fails.
        assertReportsIOFailure(() -> MidiGen.CreateMidiVersion(1f, 0f, new ByteArrayInputStream(new byte[] {1}), "c"));
        assertReportsIOFailure(() -> lorridex.midiplayer.MidiGen.CreateMidiVersion(1f, 0f, new ByteArrayInputStream(new byte[] {1}), "c"));
        new File(MidiPlayerExample.STORAGE, "ch-active-midi-d.mid").mkdirs(); // the copy can't be written
        // Each generator gets its own stream, since reading consumes it.
        try (InputStream in = activity.getAssets().open("www/song.mid")) {
            assertReportsIOFailure(() -> MidiGen.CreateMidiVersion(1f, 0f, in, "d"));
        }
        try (InputStream in = activity.getAssets().open("www/song.mid")) {
            assertReportsIOFailure(() -> lorridex.midiplayer.MidiGen.CreateMidiVersion(1f, 0f, in, "d"));
        }
    }

    @Test
    public void mp3AndUpperCaseMidPlayWithoutRebuilding() throws Exception {
        host.grant();
        File mp3 = new File(activity.getFilesDir(), "tune.mp3");
        Files.write(mp3.toPath(), new byte[] {1});
        assertOk("success", call("setup", "tune.mp3", 0, 1, 0));
        // An mp3 is played from that path directly, and the tempo change after it is expected to
        // write no copy.
        assertEquals(DataSource.toDataSource(mp3.getPath()), player().getDataSource());
        assertOk("success", call("changeTempo", 2.0));
        assertFalse(COPY.exists());

        assertOk("success", call("setup", "TUNE.MID", 0, 1, 0));
        // Any copy left by setup is deleted, so the next checks show that changePitch does not
        // rewrite it and the player keeps playing.
        COPY.delete();
        call("play");
        assertOk("success", call("changePitch", 100));
        assertFalse(COPY.exists());
        assertEquals(State.STARTED, player().getState());
    }

    @Test
    public void setupFailsForNamesWithoutDotAndMissingAssets() throws Exception {
        host.grant();
        // A name with no dot and an asset that does not exist both expect the same error.
        assertError("Midi setup failed", call("setup", "song", 0, 1, 0));
        assertError("Midi setup failed", call("setup", "missing.mid", 0, 1, 0));
    }

    @Test
    public void everyActionAnswersWithoutAPlayer() throws Exception {
        // Without a setup the player is null. Play, pause, stop and seekTo answer with OK status
        // but an error text, getCurrentPosition gives "0", tempo and pitch changes report success,
        // and only getTotalTime and release give ERROR status.
        assertOk("Play error", call("play"));
        assertOk("Pause error", call("pause"));
        assertOk("Stop error", call("stop"));
        assertOk("0", call("getCurrentPosition"));
        assertError("Get time error", call("getTotalTime"));
        assertOk("Error seek", call("seekTo", 3));
        assertOk("success", call("changeTempo", 1.5));
        assertOk("success", call("changePitch", 100));
        assertError("Error release midi player", call("release"));
        // None of these actions turns the screen flag on without a player.
        assertFalse(keepsScreenOn(activity));
    }

    @Test
    public void pluginXmlRegistersTheFeatureThePermissionAndTheSources() throws Exception {
        // Read from the working directory, which is the project root under Maven.
        Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml"));
        XPath xpath = XPathFactory.newInstance().newXPath();
        String feature = xpath.evaluate("//feature[@name='MidiPlayer']/param[@name='android-package']/@value", plugin);
        // The android-package parameter must name a loadable CordovaPlugin class.
        assertTrue(CordovaPlugin.class.isAssignableFrom(Class.forName(feature)));
        // Evaluated as a string, this gives the value of the first attribute of the first
        // uses-permission element.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, xpath.evaluate("//uses-permission/@*", plugin));
        NodeList sources = (NodeList) xpath.evaluate("//source-file/@src", plugin, XPathConstants.NODESET);
        // Exactly two source files, each of which must exist relative to the project root.
        assertEquals(2, sources.getLength());
        for (int i = 0; i < sources.getLength(); i++) {
            assertTrue(new File(sources.item(i).getNodeValue()).isFile());
        }
    }
}
