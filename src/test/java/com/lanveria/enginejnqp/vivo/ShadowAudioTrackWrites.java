/*
 * Replaces AudioTrack's native writes so that tests can read back each chunk the app played. Short
 * writes are kept and reported as fully written. Byte writes are kept and then handed on to
 * ShadowAudioTrack.
 */
package com.lanveria.enginejnqp.vivo;

import android.media.AudioTrack;

import com.lanveria.videodemo.utils.Constants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps what the app writes to any AudioTrack (the speaker), with the speaking member and time
 * stamp the voice SDK had set at that moment. Registered for every test in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackWrites extends ShadowAudioTrack {
    public static class Write {
        public short[] samples;
        public byte[] bytes;
        public int speaker;
        public long timeStamp;
    }

    /**
     * Wrapped by Collections.synchronizedList, so adds from different threads don't race.
     * Iterating over it still needs a lock on the list.
     */
    public static final List<Write> WRITES = Collections.synchronizedList(new ArrayList<>());

    /**
     * Copies only the written range and stamps it with the speaker and time stamp from Constants
     * at this moment. It returns sizeInShorts without any playback.
     */
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        Write write = new Write();
        write.samples = Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts);
        write.speaker = Constants.iSpeakingUID;
        write.timeStamp = Constants.audio_play_time_stamp;
        WRITES.add(write);
        return sizeInShorts;
    }

    /**
     * Keeps only the bytes, with speaker and timeStamp left at 0. ShadowAudioTrack then performs
     * the write and supplies the return value.
     */
    @Implementation
    @Override
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        Write write = new Write();
        write.bytes = Arrays.copyOfRange(audioData, offsetInBytes, offsetInBytes + sizeInBytes);
        WRITES.add(write);
        return super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
    }
}
