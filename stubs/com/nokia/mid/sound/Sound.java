/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * A sound counts as playing (state 0) until the WAV's own length has passed since play, and as
 * stopped (state 1) after that or after stop. Where the machine has an audio line the clip is
 * played too; where it has none that is skipped.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

public class Sound {

    private final byte[] data;
    private long lengthMs;
    private long endTime;
    private int gain = 255;
    private Clip clip;

    public Sound(byte[] data, int type) {
        this.data = data;
        try {
            AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            lengthMs = (long) (stream.getFrameLength() * 1000 / stream.getFormat().getFrameRate());
        } catch (Exception e) {
            lengthMs = 0;
        }
    }

    public void play(int loops) {
        stop();
        endTime = System.currentTimeMillis() + lengthMs * loops;
        try {
            clip = AudioSystem.getClip();
            clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                ((FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN))
                        .setValue((float) (20 * Math.log10(Math.max(gain, 1) / 255.0)));
            }
            clip.start();
        } catch (Exception e) {
            clip = null;
        }
    }

    public void stop() {
        endTime = 0;
        if (clip != null) {
            clip.stop();
            clip.close();
            clip = null;
        }
    }

    public int getState() {
        return System.currentTimeMillis() >= endTime ? 1 : 0;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
