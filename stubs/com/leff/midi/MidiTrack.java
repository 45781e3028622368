// Stand-in for the MIDI library's MidiTrack: the events of one javax.sound.midi track, each
// wrapped as Tempo, PitchBend or a plain MidiEvent.
package com.leff.midi;

import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.PitchBend;
import com.leff.midi.event.meta.Tempo;

import java.util.ArrayList;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MidiTrack {
    private final ArrayList<MidiEvent> events = new ArrayList<MidiEvent>();

    MidiTrack(Track track) {
        for (int i = 0; i < track.size(); i++) {
            MidiMessage m = track.get(i).getMessage();
            if (m instanceof MetaMessage && ((MetaMessage) m).getType() == Tempo.TYPE) {
                events.add(new Tempo((MetaMessage) m));
            } else if (m instanceof ShortMessage && ((ShortMessage) m).getCommand() == ShortMessage.PITCH_BEND) {
                events.add(new PitchBend((ShortMessage) m));
            } else {
                events.add(new MidiEvent(m));
            }
        }
    }

    public ArrayList<MidiEvent> getEvents() {
        return events;
    }
}
