// Stand-in for the MIDI library's MidiFile (no registry here serves that library): reads and
// writes a standard MIDI file through the JDK's javax.sound.midi.
package com.leff.midi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

public class MidiFile {
    private final Sequence sequence;
    private final ArrayList<MidiTrack> tracks = new ArrayList<MidiTrack>();

    public MidiFile(InputStream in) throws IOException {
        try {
            sequence = MidiSystem.getSequence(in);
        } catch (InvalidMidiDataException e) {
            throw new IOException(e);
        }
        for (Track track : sequence.getTracks()) {
            tracks.add(new MidiTrack(track));
        }
    }

    public ArrayList<MidiTrack> getTracks() {
        return tracks;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    /** Events change their messages in place, so the sequence written holds every change. */
    public void writeToFile(File out) throws IOException {
        MidiSystem.write(sequence, tracks.size() > 1 ? 1 : 0, out);
    }
}
