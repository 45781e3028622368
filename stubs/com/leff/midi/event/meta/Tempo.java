// Stand-in for the MIDI library's Tempo: the meta message 0x51 holding microseconds per quarter
// note, read and changed in place as beats per minute.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;

public class Tempo extends MidiEvent {
    public static final int TYPE = 0x51;
    private static final float MICROS_PER_MINUTE = 60000000f;

    public Tempo(MetaMessage message) {
        super(message);
    }

    public float getBpm() {
        byte[] d = ((MetaMessage) message).getData();
        int mpqn = ((d[0] & 0xFF) << 16) | ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
        return MICROS_PER_MINUTE / mpqn;
    }

    public void setBpm(float bpm) {
        int mpqn = Math.round(MICROS_PER_MINUTE / bpm);
        byte[] d = {(byte) (mpqn >> 16), (byte) (mpqn >> 8), (byte) mpqn};
        try {
            ((MetaMessage) message).setMessage(TYPE, d, d.length);
        } catch (InvalidMidiDataException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
