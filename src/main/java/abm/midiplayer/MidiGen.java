/*
 * Reads a MIDI stream with the com.leff.midi library, multiplies the BPM of every Tempo event and
 * replaces the amount of every PitchBend event, then writes the result to a file in external
 * storage and returns its path. The whole stream is parsed before any event is edited. A failure
 * to parse or to write is thrown as an unchecked RuntimeException that wraps the IOException.
 */
package abm.midiplayer;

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
     * Resolved once, when the class loads; the generated file is written directly into this
     * folder.
     */
    private static final String baseFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String CreateMidiVersion(float tempoChange, float pitchChange, InputStream originalFile, String ext) {
        File output = null;
        MidiFile midi = null;

        //Parse the MIDI file
        try {
            midi = new MidiFile(originalFile);
        } catch (IOException e) {
            Log.e("Midi Error", "Error parsing MIDI file");
            e.printStackTrace();
            throw new RuntimeException("Error parsing MIDI file", e);
        }


        //Change the tempo and pitch
        ArrayList<MidiTrack> tracks = midi.getTracks();
        for(int i = 0; i < midi.getTrackCount(); i++) {
            //Go through the events
            Iterator<MidiEvent> it = tracks.get(i).getEvents().iterator();
            while(it.hasNext()) {
                MidiEvent event = it.next();

                // Change tempo
                if (event.getClass().equals(Tempo.class) && tempoChange > 0 && tempoChange <= 2.0f) {
                    Tempo tempo = (Tempo)event;
                    float defaultTempo = tempo.getBpm();
                    float newTempo = defaultTempo * tempoChange;
                    tempo.setBpm(newTempo);
                }

                // Change pitch
                if (event.getClass().equals(PitchBend.class) && pitchChange > 0) {
                    PitchBend pitch = (PitchBend)event;
                    pitch.setBendAmount((int)pitchChange);
                }
            }
        }

        try {
            // The name depends only on ext, so each call with the same ext overwrites the previous
            // output.
            output = new File(baseFolder, "ch-active-midi-"+ ext +".mid");
            midi.writeToFile(output);
        } catch (IOException e) {
            Log.e("Midi Error", "Error writing MIDI file");
            e.printStackTrace();
            throw new RuntimeException("Error writing MIDI file", e);
        }
        return output.getAbsolutePath();
    }

}
