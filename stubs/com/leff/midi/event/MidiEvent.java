// Stand-in for the MIDI library's MidiEvent: one javax.sound.midi message of a track.
package com.leff.midi.event;

import javax.sound.midi.MidiMessage;

public class MidiEvent {
    protected final MidiMessage message;

    public MidiEvent(MidiMessage message) {
        this.message = message;
    }
}
