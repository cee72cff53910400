/*
 * Drives the game's voice path end to end against a local RoomServer, and checks the codec and
 * audio helpers on their own. Every signal is 8 kHz 16-bit PCM: tone() makes a bursting 500 Hz
 * test voice, and isTone() tells it apart by Goertzel power. setUp must run first in each test: it
 * starts the server, points the directory host at it, starts the game and reports a connected
 * Wi-Fi network. The recorded AudioTrack writes are cleared there, and the main looper is driven
 * by hand through await().
 */
package lanveria.speex;

import static com.lanveria.enginejnqp.vivo.LuaSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.example.tutorial.VideoProto;
import com.google.protobuf.ByteString;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.enginejnqp.vivo.ShadowAudioTrackWrites;
import com.lanveria.entity.videosdk.VideoSDKHelper;
import com.lanveria.videodemo.bean.AudioBean;
import com.lanveria.videodemo.data.AudioService;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.FetchSDKParams;
import com.lanveria.videodemo.utils.ProtoBufParser;
import com.lanveria.videosdk.LanveriaVoice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.server.RoomServer;

/** Speex voice over UDP in a single-audio room, and the VAD, echo and NS helpers. */
@RunWith(RobolectricTestRunner.class)
public class SpeexVoiceTest {
    private static final int ROOM = 601;
    /**
     * Frequency of the test voice; 8000 / 500 gives 16 samples per cycle, so a 160-sample frame
     * holds exactly 10 cycles.
     */
    private static final int TONE_HZ = 500;
    private RoomServer server;
    private Game game;

    /** A 500 Hz tone in 300 ms bursts, as a voice would come and go. */
    static short[] tone(long firstSample, int count) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            long n = firstSample + i;
            // Bursts switch every 2400 samples, 300 ms at 8 kHz; samples 0 to 2399 carry the tone,
            // 2400 to 4799 are zero.
            boolean on = (n / 2400) % 2 == 0;
            samples[i] = (short) (on ? 8000 * Math.sin(2 * Math.PI * TONE_HZ * n / 8000.0) : 0);
        }
        return samples;
    }

    /** Goertzel power of frequency in samples. */
    static double power(short[] samples, double frequency) {
        // Goertzel recurrence at 8 kHz: the coefficient is 2cos(2πf/8000), and s1 and s2 carry the
        // last two filter outputs across the samples.
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency / 8000), s1 = 0, s2 = 0;
        for (short sample : samples) {
            double s0 = sample + coefficient * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        // Squared magnitude of the chosen frequency bin over the whole array; a full-amplitude
        // 160-sample tone frame gives roughly (160 × 4000)², about 4e11.
        return s1 * s1 + s2 * s2 - coefficient * s1 * s2;
    }

    static boolean isTone(short[] samples) {
        // The 500 Hz power must beat 1700 Hz power tenfold, which rules out broadband noise, and
        // must exceed 1e9, which rules out silent or near-silent frames.
        return power(samples, TONE_HZ) > 10 * power(samples, 1700) && power(samples, TONE_HZ) > 1e9;
    }

    static double energy(short[] samples) {
        double sum = 0;
        for (short sample : samples) {
            sum += (double) sample * sample;
        }
        return sum;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, each advancing the main looper 20 ms and sleeping 10 ms, so a
        // condition gets about 5 s of real time before the assertion below fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static byte[] audio(int uid, long timeStamp, byte[] speex) {
        // Wraps one Speex payload as an AudioNotify from uid on seat 1, framed by ApiUtils.record
        // as every other message sent here.
        return ApiUtils.record(VideoProto.AudioNotify.newBuilder().setSendUserId(uid).setSeatId(1)
                .setAudioDescript(VideoProto.AudioDescript.newBuilder().setTimeStamp(timeStamp))
                .setAudioData(ByteString.copyFrom(speex)).build());
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 is given to the server; start() returns the host that the SDK then uses as its
        // directory.
        server = new RoomServer(0);
        FetchSDKParams.sDirectoryHost = server.start();
        game = startGame();
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // WRITES is static, so writes from an earlier test would otherwise count here.
        ShadowAudioTrackWrites.WRITES.clear();
    }

    @After
    public void tearDown() {
        // Resets the shared recorder source and logs out before stopping the server, so no test
        // leaves state for the next.
        ShadowAudioRecord.clearSource();
        VideoSDKHelper.getInstance().logout();
        server.stop();
    }

    @Test
    public void voiceGoesBothWaysThroughTheRelay() throws Exception {
        // A one-element array lets the source lambda advance the sample position, so successive
        // reads continue one unbroken tone.
        long[] recorded = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                System.arraycopy(tone(recorded[0], size), 0, buffer, offset, size);
                recorded[0] += size;
                return size;
            }
        });
        try (Socket control = new Socket(RoomServer.HOST, controlPort(server));
             DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            // The other member makes the room a single-audio one and joins its relay.
            control.getOutputStream().write(ApiUtils.record(VideoProto.LoginVideoRoomRequest.newBuilder().setUserId(12)
                    .setRoomId(ROOM).setRoomType(VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM).build()));
            DataInputStream in = new DataInputStream(control.getInputStream());
            // The response starts with a 4-byte length that counts itself, so 4 is taken off
            // before reading the body.
            byte[] login = new byte[in.readInt() - 4];
            in.readFully(login);
            int audioPort = VideoProto.LoginVideoRoomResponse.parseFrom(
                    VideoProto.VideoMessage.parseFrom(login).getMessageBody()).getAudioPort();
            InetSocketAddress relay = new InetSocketAddress(RoomServer.HOST, audioPort);
            byte[] heartbeat = audio(12, 0, new byte[5]);
            // This first datagram from user 12 goes to the relay before the game joins, and the
            // loop below receives the game's frames on this same socket.
            udp.send(new DatagramPacket(heartbeat, heartbeat.length, relay));

            VideoSDKHelper.getInstance().login(7, 11, ROOM, false, 0);
            await(() -> AudioService.getInstance() != null);
            // The game must see the room as single-audio, as set by the other member's login.
            assertEquals(VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM, CacheRef.getInstance().getRoomType());
            VideoSDKHelper.getInstance().openMicrophone("");

            // What the game records reaches the other member, 10-byte Speex frames of the tone.
            SpeexUtils decoder = new SpeexUtils(1);
            decoder.init();
            udp.setSoTimeout(20);
            int toneFrames = 0;
            long deadline = System.currentTimeMillis() + 15000;
            // Stops after 100 frames, after 5 tone frames, or after 15 s; the 20 ms receive
            // timeout keeps the looper idling while no packet arrives.
            for (int frames = 0; frames < 100 && toneFrames < 5 && System.currentTimeMillis() < deadline; ) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                try {
                    udp.receive(packet);
                } catch (java.net.SocketTimeoutException e) {
                    continue;
                }
                VideoProto.AudioNotify notify = VideoProto.AudioNotify.parseFrom(VideoProto.VideoMessage.parseFrom(
                        Arrays.copyOfRange(packet.getData(), 4, ProtoBufParser.bytesToInt(packet.getData(), 0))).getMessageBody());
                assertEquals(11, notify.getSendUserId());
                assertEquals(10, notify.getAudioData().size());
                short[] pcm = new short[160];
                // Each 10-byte frame must decode to 160 samples, 20 ms at 8 kHz.
                assertEquals(160, decoder.decode(notify.getAudioData().toByteArray(), pcm, 10));
                frames++;
                if (isTone(pcm)) {
                    toneFrames++;
                }
            }
            // The loop ends on the fifth tone frame, so exactly 5 means it did not stop on the
            // frame count or the deadline.
            assertEquals(5, toneFrames);

            // The other member's voice is played here, with its id and time stamp; the game's own
            // voice coming back is dropped.
            SpeexUtils encoder = new SpeexUtils(1);
            encoder.init();
            long now = System.currentTimeMillis();
            // A packet that claims the game's own uid 11, marked with time stamp 42 so it can be
            // found among the writes.
            byte[] own = audio(11, 42, new byte[10]);
            udp.send(new DatagramPacket(own, own.length, new InetSocketAddress(InetAddress.getLoopbackAddress(), audioPort)));
            for (int i = 0; i < 50; i++) {
                byte[] speex = new byte[10];
                encoder.encode(tone(i * 160L, 160), 0, speex, 160);
                // Time stamps rise by 20 ms per frame while packets go out 5 ms apart, faster than
                // real time.
                byte[] record = audio(12, now + i * 20, speex);
                udp.send(new DatagramPacket(record, record.length, relay));
                Thread.sleep(5);
            }
            await(() -> {
                synchronized (ShadowAudioTrackWrites.WRITES) {
                    // WRITES is read under its own lock, as the playback thread may still be
                    // adding to it.
                    return ShadowAudioTrackWrites.WRITES.stream().filter(w -> w.speaker == 12).count() >= 20;
                }
            });
        }
        List<ShadowAudioTrackWrites.Write> played = new ArrayList<>();
        synchronized (ShadowAudioTrackWrites.WRITES) {
            for (ShadowAudioTrackWrites.Write write : ShadowAudioTrackWrites.WRITES) {
                if (write.speaker == 12) {
                    played.add(write);
                }
            }
        }
        assertTrue(played.stream().anyMatch(w -> isTone(w.samples)));
        // No write may carry 42, so the packet from uid 11 was not played.
        assertTrue(played.stream().noneMatch(w -> w.timeStamp == 42));
        for (int i = 1; i < played.size(); i++) {
            // Time stamps must rise strictly from write to write, so no frame is played twice or
            // out of order.
            assertTrue(played.get(i).timeStamp > played.get(i - 1).timeStamp);
        }
    }

    private static int controlPort(RoomServer server) throws IOException {
        try (java.io.InputStream in = new java.net.URL(FetchSDKParams.sDirectoryHost + "/app/audio_dir.php").openStream()) {
            return Integer.parseInt(new String(in.readAllBytes()).split(":")[1]);
        }
    }

    @Test
    public void vadEchoAndNoiseHelpersWork() {
        WebRTCVAD vad = new WebRTCVAD().prepare();
        short[] silence = new short[160];
        for (int i = 0; i < 10; i++) {
            assertEquals(0, vad.echoVAD(silence, 8000, 160));
        }
        int speech = 0;
        for (int i = 0; i < 10; i++) {
            // Frames 0 to 9 cover samples 0 to 1599, all inside the first 300 ms burst, so every
            // frame carries the tone.
            speech += vad.echoVAD(tone(i * 160L, 160), 8000, 160);
        }
        assertTrue(speech > 5);
        vad.close();
        // After close the detector answers -1 rather than a decision.
        assertEquals(-1, vad.echoVAD(silence, 8000, 160));

        // A fixed seed makes the noise, and so the measured ratios, the same on every run.
        Random random = new Random(1);
        WebRtcUtils utils = WebRtcUtils.getInstance();
        short[] far = new short[160];
        short[] out = new short[160];
        // Playback before init answers -1.
        assertEquals(-1, utils.playback(far, 160));
        assertEquals(0, utils.init());
        double before = 0, after = 0;
        for (int frame = 0; frame < 400; frame++) {
            short[] near = new short[160];
            for (int i = 0; i < 160; i++) {
                far[i] = (short) (random.nextGaussian() * 3000);
                // The near signal is the far signal at half level with no delay, a pure echo for
                // the canceller to remove.
                near[i] = (short) (far[i] / 2);
            }
            assertEquals(0, utils.playback(far, 160));
            assertEquals(0, utils.capture(near, 160, out, 160));
            // Only the last 100 of 400 frames are measured, after the canceller has had 300 frames
            // to adapt.
            if (frame >= 300) {
                before += energy(near);
                after += energy(out);
            }
        }
        utils.deinit();
        // Passes when the echo energy falls more than tenfold.
        assertTrue("echo down " + before / after, after * 10 < before);

        EchoCancellation echo = new EchoCancellation();
        echo.free();
        assertEquals(1, Speex.echoinit(160, 100));
        // Echo init answers 1 for a 160-sample frame and 100-sample tail, and 0 for a zero frame
        // size.
        assertEquals(0, Speex.echoinit(0, 100));
        Speex.echoclose();

        short[] noisy = new short[80];
        short[] cleaned = new short[80];
        double noiseIn = 0, noiseOut = 0;
        for (int frame = 0; frame < 300; frame++) {
            for (int i = 0; i < 80; i++) {
                noisy[i] = (short) (random.nextGaussian() * 1000);
            }
            // Noise suppression works on 80-sample frames here; as above, only the last 100 of 300
            // frames count, and the noise must fall more than fourfold.
            assertEquals(0, WebRtcUtils.webrtc_ns.echoNS(noisy, cleaned));
            if (frame >= 200) {
                noiseIn += energy(noisy);
                noiseOut += energy(cleaned);
            }
        }
        assertTrue("noise down " + noiseIn / noiseOut, noiseOut * 4 < noiseIn);
    }

    @Test
    public void encoderQueuesEachFrameAndItsThreadEndsOnRelease() throws Exception {
        AudioEncoder encoder = new AudioEncoder();
        encoder.startThread();
        encoder.putData(0, tone(0, 160), 0, 160);
        // Waiting for idle after each put ensures the first frame is handled before the second
        // arrives.
        await(encoder::isIdle);
        encoder.putData(20, new short[160], 0, 160);
        await(encoder::isIdle);
        // Both frames wait in the queue; each keeps its own bytes.
        assertFalse(Arrays.equals(encoder.getData(), encoder.getData()));
        encoder.release();
        // The private runner thread must have ended once release returns.
        assertFalse(((Thread) ReflectionHelpers.getField(encoder, "runner")).isAlive());
    }

    @Test
    public void mixingRoomPlaysTheSecondStreamAloneAndReleaseEndsPlayback() throws Exception {
        // Sets a multi-audio room so the player takes its mixing path; CacheRef is released in the
        // finally block so later tests don't inherit it.
        CacheRef.getInstance().setRoomType(VideoProto.RoomType.M_AUDIO_N_VIDEO_ROOM);
        assertEquals(0, WebRtcUtils.getInstance().init());
        SpeexUtils encoder = new SpeexUtils(1);
        encoder.init();
        for (int i = 0; i < 3; i++) {
            AudioBean frame = new AudioBean();
            frame.m_buffer = new byte[10];
            encoder.encode(tone(i * 160L, 160), 0, frame.m_buffer, 160);
            // Three encoded tone frames are placed straight into the shared receive buffer before
            // the player starts.
            VoiceManager.mRecvBufferExt.add(frame);
        }
        AudioPlayService player = new AudioPlayService();
        player.startThread();
        try {
            // Waits for exactly two AudioTrack writes from the three frames queued.
            await(() -> ShadowAudioTrackWrites.WRITES.size() == 2);
        } finally {
            player.release();
            WebRtcUtils.getInstance().deinit();
            CacheRef.release();
        }
        assertFalse(((Thread) ReflectionHelpers.getField(player, "runner")).isAlive());
        // Release must also free the output track, leaving it uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, player.m_out_trk.getState());
    }

    @Test
    public void bluetoothRecorderReleasedBeforeScoConnectsStaysStopped() {
        List<Integer> heard = new ArrayList<>();
        // The handler records every message id the voice layer sends, so the test can look for 66
        // after the broadcast.
        LanveriaVoice.getInstance(game, 0, 11, 0, 1, 0, true, 2, true, true, false, 0, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                heard.add(msg.what);
            }
        });
        VoiceManager.getInstance().StartAudioRecord();
        VoiceManager.getInstance().ReleaseAudioRecord();
        game.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertFalse(heard.contains(66));
    }

    @Test
    public void speexFramesAre160SamplesIn10Bytes() {
        SpeexUtils codec = new SpeexUtils(1);
        codec.init();
        assertEquals(160, codec.getFrameSize());
        byte[] encoded = new byte[64];
        // A 160-sample frame encodes to 10 bytes, which the relay test also expects on the wire.
        assertEquals(10, codec.encode(tone(0, 160), 0, encoded, 160));
        short[] decoded = new short[160];
        assertEquals(160, codec.decode(encoded, decoded, 10));
    }
}
