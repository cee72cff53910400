/*
 * Robolectric tests of the voice pipeline: microphone capture through AudioWrapper, iLBC encoding
 * on the AudioEncoder thread, sending through a stub RoomServer relay, and playback by AudioPlayer
 * into an AudioTrack. The first test joins a room as a second member over a TCP control socket and
 * a UDP relay socket, starts LanveriaVoice as user 31, and counts the relayed audio packets before
 * and after recording stops. The other tests count threads whose stack is in a class's run() to
 * show that starting twice keeps one worker and that stopping ends it before returning.
 * AudioPlayer is checked through the writes that ShadowAudioTrackWrites collects.
 */
package com.lanveria.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.example.tutorial.VideoProto;
import com.lanveria.enginejnqp.vivo.ShadowAudioTrackWrites;
import com.lanveria.videodemo.data.AudioService;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.FetchSDKParams;
import com.lanveria.videodemo.utils.ProtoBufParser;
import com.lanveria.videosdk.LanveriaVoice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.server.RoomServer;

/** The iLBC record, encode, send and play pipeline. */
@RunWith(RobolectricTestRunner.class)
public class AudioPipelineTest {
    /**
     * The same room id is used for the directory request, the second member's login and
     * LanveriaVoice.
     */
    private static final int ROOM = 701;

    /** The next relayed audio packet, or null. */
    private static VideoProto.AudioNotify receive(DatagramSocket udp) throws Exception {
        // The caller sets a 20 ms socket timeout, so when nothing arrives the receive call fails
        // quickly and null is returned.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        try {
            udp.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // The first 4 bytes hold a length that counts themselves, so the message is bytes 4 up to
        // that length; a length of 60 gives bytes 4 to 59. The body of the VideoMessage is then
        // parsed as an AudioNotify.
        return VideoProto.AudioNotify.parseFrom(VideoProto.VideoMessage.parseFrom(
                Arrays.copyOfRange(packet.getData(), 4, ProtoBufParser.bytesToInt(packet.getData(), 0))).getMessageBody());
    }

    /** How many threads are inside type's run(). */
    private static long threadsIn(Class<?> type) {
        // Each live thread counts once if any frame of its stack is exactly type.run, matched by
        // full class name, so threads in nested classes are not counted.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().equals(type.getName()) && frame.getMethodName().equals("run"))).count();
    }

    @Test
    public void recordedToneGoesToTheRoomUntilRecordingStops() throws Exception {
        RoomServer server = new RoomServer(0);
        FetchSDKParams.sDirectoryHost = server.start();
        // The microphone: a 500 Hz tone, as fast as it is spoken.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter lasts across reads, so the sine wave runs on without a break from
            // one buffer to the next.
            long sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples, low byte first, two bytes per sample; the
                // condition i + 1 < size leaves a trailing odd byte unwritten.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    // At an 8000 Hz sample rate, a 500 Hz tone takes 16 samples per cycle, with
                    // peaks of ±8000.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 500 * sample / 8000.0));
                    buffer[offset + i] = (byte) value;
                    buffer[offset + i + 1] = (byte) (value >> 8);
                }
                try {
                    // 8000 samples a second at 2 bytes each is 16 bytes per millisecond, so a
                    // 320-byte read sleeps 20 ms, matching real-time speech.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // A plain activity with an active Wi-Fi network is enough for the voice SDK here.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The directory answers host:port, and only the port is taken for the control socket.
        String[] address = FetchSDKParams.getRequest(ROOM, 0, 32).split(":");
        try (Socket control = new Socket(RoomServer.HOST, Integer.parseInt(address[1]));
             DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            // The other member makes the room a single-audio one and joins its relay.
            control.getOutputStream().write(ApiUtils.record(VideoProto.LoginVideoRoomRequest.newBuilder().setUserId(32)
                    .setRoomId(ROOM).setRoomType(VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM).build()));
            DataInputStream in = new DataInputStream(control.getInputStream());
            // The login reply uses the same framing, a 4-byte length that includes itself, so
            // length minus 4 bytes follow.
            byte[] login = new byte[in.readInt() - 4];
            in.readFully(login);
            InetSocketAddress relay = new InetSocketAddress(RoomServer.HOST, VideoProto.LoginVideoRoomResponse.parseFrom(
                    VideoProto.VideoMessage.parseFrom(login).getMessageBody()).getAudioPort());
            byte[] heartbeat = ApiUtils.record(VideoProto.AudioNotify.newBuilder().setSendUserId(32)
                    .setAudioDescript(VideoProto.AudioDescript.newBuilder().setTimeStamp(0)).build());
            udp.send(new DatagramPacket(heartbeat, heartbeat.length, relay));
            // The timeout is set after the heartbeat is sent, so every later receive waits at most
            // 20 ms.
            udp.setSoTimeout(20);

            // Joins the room as user 31, then waits up to 500 rounds of 20 ms looper time plus 10
            // ms of sleep for AudioService to exist before recording starts.
            LanveriaVoice.getInstance(activity, 0, 31, ROOM, 1, 0, true, 2, false, true, false, 0, new Handler(Looper.getMainLooper()));
            for (int i = 0; i < 500 && AudioService.getInstance() == null; i++) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }

            AudioWrapper.getInstance().startRecord();
            List<VideoProto.AudioNotify> received = new ArrayList<>();
            // Up to 10 seconds are allowed to collect 5 relayed packets; each must come from user
            // 31 and carry 50 bytes of audio.
            long deadline = System.currentTimeMillis() + 10000;
            while (received.size() < 5 && System.currentTimeMillis() < deadline) {
                VideoProto.AudioNotify notify = receive(udp);
                if (notify != null) {
                    received.add(notify);
                }
            }
            assertEquals(5, received.size());
            for (VideoProto.AudioNotify notify : received) {
                assertEquals(31, notify.getSendUserId());
                assertEquals(50, notify.getAudioData().size());
            }

            AudioWrapper.getInstance().stopRecord();
            // 300 ms lets packets already sent arrive, the loop drains them, and a further 300 ms
            // of silence must follow.
            Thread.sleep(300);
            while (receive(udp) != null) {
                // what was already on its way
            }
            Thread.sleep(300);
            assertEquals(null, receive(udp));
        } finally {
            // Clears the fake microphone, destroys the voice session and stops the server even
            // when an assertion fails.
            ShadowAudioRecord.clearSource();
            LanveriaVoice.getInstance().Destory();
            server.stop();
        }
    }

    @Test
    public void encoderRunsOneThreadAndStopEndsIt() throws Exception {
        // A second start must not add a thread. The loop waits up to 1 second for the worker to
        // appear, then 100 ms more so that any second worker would show.
        AudioEncoder.getInstance().startEncoding();
        AudioEncoder.getInstance().startEncoding();
        for (int i = 0; i < 100 && threadsIn(AudioEncoder.class) == 0; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        assertEquals(1, threadsIn(AudioEncoder.class));
        AudioEncoder.getInstance().stopEncoding();
        // The count is checked right after stopEncoding, so stopping must wait for the thread to
        // end before it returns.
        assertEquals(0, threadsIn(AudioEncoder.class));
    }

    @Test
    public void playerWritesTheChunksItIsGiven() throws Exception {
        // WRITES is static and shared across tests, so it is emptied first.
        ShadowAudioTrackWrites.WRITES.clear();
        // A speaker whose smallest buffer is larger than the microphone's.
        int trackMin = 4 * AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        ShadowAudioTrack.setMinBufferSize(trackMin);
        // More than the 200 chunks it holds: the rest are dropped, and stopping drops them all.
        for (int i = 0; i < 201; i++) {
            AudioPlayer.getInstance().addData(new byte[320], 320);
        }
        // Stopping must drop every queued chunk, so only the 12 chunks added next can be played.
        AudioPlayer.getInstance().stopPlaying();
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            byte[] chunk = new byte[320];
            Arrays.fill(chunk, (byte) i);
            chunks.add(chunk);
            AudioPlayer.getInstance().addData(chunk, chunk.length);
        }
        AudioPlayer.getInstance().startPlaying();
        AudioPlayer.getInstance().startPlaying();
        List<byte[]> played = new ArrayList<>();
        // Polls for up to 2 seconds and rebuilds the snapshot each time, holding the WRITES lock
        // because the player thread adds to that list while it runs.
        for (int i = 0; i < 200 && played.size() < 2; i++) {
            Thread.sleep(10);
            played.clear();
            synchronized (ShadowAudioTrackWrites.WRITES) {
                for (ShadowAudioTrackWrites.Write write : ShadowAudioTrackWrites.WRITES) {
                    // Writes with null bytes are skipped, so only byte-array writes count as
                    // played chunks.
                    if (write.bytes != null) {
                        played.add(write.bytes);
                    }
                }
            }
        }
        assertEquals(1, threadsIn(AudioPlayer.class));
        AudioTrack track = ReflectionHelpers.getField(AudioPlayer.getInstance(), "audioTrack");
        // A 16-bit mono frame is 2 bytes, so the buffer in frames times 2 must reach trackMin
        // bytes.
        assertTrue(track.getBufferSizeInFrames() * 2 >= trackMin);
        AudioPlayer.getInstance().stopPlaying();
        assertEquals(0, threadsIn(AudioPlayer.class));
        // It plays while more than ten chunks wait, so the first two go out, in order.
        assertEquals(2, played.size());
        assertArrayEquals(chunks.get(0), played.get(0));
        assertArrayEquals(chunks.get(1), played.get(1));
    }
}
