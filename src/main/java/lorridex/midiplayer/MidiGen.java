/*
 * Parses a MIDI stream, multiplies the BPM of each tempo event and replaces the amount of each
 * pitch-bend event, then writes the result under external storage and returns that file's absolute
 * path. Parse or write failures are logged and rethrown as RuntimeException, so callers get either
 * a path or an unchecked exception.
 */
package lorridex.midiplayer;

import android.os.Environment;
import android.util.Log;

import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.PitchBend;
import com.leff.midi.event.meta.Tempo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public final class MidiGen {


    /**
     * Resolved once, when the class loads, and used as the folder for every generated file.
     */
    final private static String baseFolder = Environment
            .getExternalStorageDirectory().getAbsolutePath();

    /*
    converts an inputstream of a Midi file to a modified midi file
    (tempo scaled, pitch bends overwritten) and returns its path
     */
    public static String CreateMidiVersion(final float tempoChange, final float pitchChange, final InputStream originalFile, final String ext) {
        MidiFile mf=null;
        File output = null;
        try {
            mf = new MidiFile(originalFile);


        } catch (IOException e) {
            Log.e("Midi Error", "Error parsing MIDI file");

            e.printStackTrace();
            // Rethrowing here means mf is never null in the loop below.
            throw new RuntimeException("Error parsing MIDI file", e);
        }
        ArrayList<MidiTrack> tracks = mf.getTracks();
        for(int i=0;i<mf.getTrackCount();i++){
            Iterator<MidiEvent> it = tracks.get(i).getEvents().iterator();
            while(it.hasNext()){
                MidiEvent event = it.next();
                // tempo factor is only applied within (0, 2]
                if(event.getClass().equals(Tempo.class) && tempoChange>0 && tempoChange <=2f)
                {
                    Tempo tempo =(Tempo)event;
                    float bpm = tempo.getBpm();
                    // Example: 120 BPM with tempoChange 0.5 becomes 60 BPM.
                    tempo.setBpm(bpm*tempoChange);
                }
                if(event.getClass().equals(PitchBend.class) && pitchChange > 0)
                {
                    PitchBend pitch = (PitchBend)event;
                    // The cast truncates, so 2.9 gives 2, and every bend gets this same amount.
                    pitch.setBendAmount((int)pitchChange);
                }
            }
        }

        try {
            // Calls with the same ext overwrite the same file.
            output = new File(baseFolder,"ch-active-midi-"+ext+".mid");
            mf.writeToFile(output);
        } catch (IOException e) {
            Log.e("Midi Error", "Error writing MIDI file");
            e.printStackTrace();
            throw new RuntimeException("Error writing MIDI file", e);
        }

        return output.getAbsolutePath();
    }
}
