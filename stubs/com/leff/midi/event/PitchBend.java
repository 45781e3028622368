// Stand-in for the MIDI library's PitchBend: a PITCH_BEND message, changed in place.
package com.leff.midi.event;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;

public class PitchBend extends MidiEvent {
    public PitchBend(ShortMessage message) {
        super(message);
    }

    /** Sets the 14-bit bend, 8192 being no bend. */
    public void setBendAmount(int amount) {
        ShortMessage m = (ShortMessage) message;
        try {
            m.setMessage(ShortMessage.PITCH_BEND, m.getChannel(), amount & 0x7F, (amount >> 7) & 0x7F);
        } catch (InvalidMidiDataException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
