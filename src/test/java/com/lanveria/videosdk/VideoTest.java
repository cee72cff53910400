/*
 * Robolectric tests for the video SDK and its demo screen. In the room tests a RoomServer on a
 * free port serves the directory, control and relay endpoints, and the demo MainActivity logs in
 * through its form. A Member plays a second room member, speaking length-prefixed VideoMessage
 * records over TCP for control and over UDP for video. The other tests skip the room: they hand
 * VideoNotify messages straight to VideoUdpListener or push frames into the static decoder and
 * encoder queues, then check queue sizes, decoded picture counts and sent records. setUp gives the
 * device a front camera and a connected Wi-Fi network, and tearDown releases the voice session,
 * encoder service, cameras and server, since singletons and static state outlive a test.
 */
package com.lanveria.videosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.example.tutorial.VideoProto;
import com.google.protobuf.ByteString;
import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.data.VideoService;
import com.lanveria.videodemo.data.VideoUDP;
import com.lanveria.videodemo.listener.VideoUdpListener;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.EncoderData;
import com.lanveria.videodemo.utils.FetchSDKParams;
import com.lanveria.videodemo.utils.LocalVideoView;
import com.lanveria.videodemo.utils.ProtoBufParser;
import com.lanveria.videodemo.utils.VideoView1;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import h264.com.AVDecoder1Service;
import h264.com.H264Android;
import h264.com.H264Encoder;
import h264.com.VideoEncodService;
import h264.com.VideoManager1;
import h264.com.VideoManager2;
import stub.server.RoomServer;

/** Video between two members of a room, the demo screen, and the rules video rests on. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Room id sent by Member's login and in the directory request.
     */
    private static final int ROOM = 0x0a;
    /**
     * Frame rate sent in each notify and also the key-frame interval: frame indexes wrap to 0, and
     * a key frame follows, every FPS frames.
     */
    private static final int FPS = 10;
    /**
     * Set only by startRoomWithMember; tests without a room leave it null and tearDown skips it.
     */
    private RoomServer server;
    private MainActivity demo;

    /** A second member of the demo's room, played by the test over the protocol. */
    static class Member implements AutoCloseable {
        final int uid;
        final Socket socket;
        final DataInputStream in;
        final DatagramSocket udp;
        final InetSocketAddress relay;
        /**
         * One encoder per member so that its frames after a key frame can be P frames of the same
         * stream.
         */
        final long encoder = H264Encoder.getInstance().CompressBegin(352, 288);
        /**
         * Frames sent so far through sendFrame; its value modulo FPS is the next frame index.
         */
        int sent;

        Member(int port, int uid) throws IOException {
            this.uid = uid;
            socket = new Socket(RoomServer.HOST, port);
            // Reads block at most 10 s, so next() throws SocketTimeoutException instead of hanging
            // when an expected message never comes.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            socket.getOutputStream().write(ApiUtils.record(VideoProto.LoginVideoRoomRequest.newBuilder().setUserId(uid)
                    .setRoomId(ROOM).setRoomType(VideoProto.RoomType.S_AUDIO_M_VIDEO_ROOM).build()));
            // The relay listens on the video port named in the login response, on the same host.
            relay = new InetSocketAddress(RoomServer.HOST,
                    VideoProto.LoginVideoRoomResponse.parseFrom(next("LoginVideoRoomResponse")).getVideoPort());
            udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            // A 20 ms timeout keeps receive() short so polling loops can keep pumping the looper
            // and the camera between tries.
            udp.setSoTimeout(20);
            // Sends a first record from this UDP socket before any real frame: index 0, timestamp
            // 0 and five zero bytes, so video() marks it as a key frame.
            send(video(uid, 0, 0, new byte[5]));
        }

        /** The body of the next control message with this name. */
        ByteString next(String name) throws IOException {
            // Messages with other names are read and thrown away, so a message awaited later must
            // not arrive before the one awaited now.
            while (true) {
                // The length prefix is a big-endian int that counts its own 4 bytes: a 100-byte
                // message arrives with 104 in the prefix.
                byte[] record = new byte[in.readInt() - 4];
                in.readFully(record);
                VideoProto.VideoMessage message = VideoProto.VideoMessage.parseFrom(record);
                if (message.getMessageHead().getMessageBodyName().equals(name)) {
                    return message.getMessageBody();
                }
            }
        }

        void send(byte[] record) throws IOException {
            udp.send(new DatagramPacket(record, record.length, relay));
        }

        /** Sends its camera's next frame, a key frame once every FPS frames. */
        void sendFrame(int luma) throws IOException {
            // The 1st, 11th and 21st calls get index 0 and ask the encoder for a key frame; the
            // rest are P frames with indexes 1 to 9.
            int index = sent++ % FPS;
            byte[] out = new byte[352 * 288];
            // The input is one NV21 frame, 352 * 288 * 3 / 2 = 152064 bytes; the return value is
            // the count of encoded bytes written to out, which are copied before sending.
            int size = H264Encoder.getInstance().CompressBuffer(encoder, index == 0 ? 1 : 0, frame(luma), 352 * 288 * 3 / 2, out);
            send(video(uid, index, System.currentTimeMillis(), Arrays.copyOf(out, size)));
        }

        /** The next relayed video frame, or null. */
        VideoProto.VideoNotify receive() throws IOException {
            DatagramPacket packet = new DatagramPacket(new byte[10240], 10240);
            try {
                udp.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            // The first 4 bytes are the length prefix, which also marks where the message ends
            // inside the packet buffer.
            return VideoProto.VideoNotify.parseFrom(VideoProto.VideoMessage.parseFrom(
                    Arrays.copyOfRange(packet.getData(), 4, ProtoBufParser.bytesToInt(packet.getData(), 0))).getMessageBody());
        }

        @Override
        public void close() throws IOException {
            socket.close();
            udp.close();
        }
    }

    /** A 352x288 NV21 frame of one grey. */
    static byte[] frame(int luma) {
        // A Y plane of 352 * 288 = 101376 bytes is set to luma, then 50688 bytes of interleaved
        // chroma at 128, the neutral value, so the picture is an even grey.
        byte[] nv21 = new byte[352 * 288 * 3 / 2];
        Arrays.fill(nv21, 0, 352 * 288, (byte) luma);
        Arrays.fill(nv21, 352 * 288, nv21.length, (byte) 128);
        return nv21;
    }

    static byte[] video(int uid, int index, long timeStamp, byte[] h264) {
        // A frame counts as key only at index 0 and only if it carries data.
        return ApiUtils.record(notify(uid, index, h264.length > 0 && index == 0, timeStamp, h264));
    }

    static VideoProto.VideoNotify notify(int uid, int index, boolean key, long timeStamp, byte[] h264) {
        // Every notify uses seat 1 and the 352x288 frame size; its frame value is FPS and its
        // count field carries Constants.ORI_H.
        return VideoProto.VideoNotify.newBuilder().setSendUserId(uid).setSeatId(1)
                .setVideoDescript(VideoProto.VideoDescript.newBuilder()
                        .setFrameType(key ? VideoProto.FrameType.FRAME_I : VideoProto.FrameType.FRAME_P)
                        .setFrameVideoType(VideoProto.FrameVideoType.FRAME_352_288).setFrameVideoValue(FPS)
                        .setFrameVideoCount(Constants.ORI_H).setFrameVideoIndex(index).setTimeStamp(timeStamp))
                .setVideoData(ByteString.copyFrom(h264)).build();
    }

    static VideoProto.VideoMessage message(VideoProto.VideoNotify notify) {
        // The body is the serialized VideoNotify under the name VideoNotify, with no length
        // prefix, since it is handed to the listener directly rather than sent.
        return VideoProto.VideoMessage.newBuilder().setMessageHead(VideoProto.MessageHead.newBuilder()
                .setMessageBodyName("VideoNotify")).setMessageBody(notify.toByteString()).build();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds, each advancing the main looper by 20 ms and sleeping 10 ms of real
        // time, about 5 s in all before the final assert fails with "timed out".
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A Surface that counts the pictures posted to it. */
    static class CountingSurface extends Surface {
        /**
         * Pictures posted so far; each lockCanvas hands out a fresh 352x288 canvas whose drawing
         * is discarded.
         */
        int posted;

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }
    }

    static SurfaceHolder holder(Surface surface) {
        // Only getSurface answers; every other method returns null, so a caller needing a
        // primitive result from this holder would get a NullPointerException.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
    }

    @Before
    public void setUp() {
        // Registers one front-facing camera at id 0 before the activity is built.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // setup() drives the activity through create, start and resume.
        demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) demo.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network to code that checks the active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        if (LanveriaVoice.getInstance() != null) {
            LanveriaVoice.getInstance().Destory();
        }
        VideoEncodService.getInstance().release();
        ShadowCamera.clearCameraInfo();
        if (server != null) {
            server.stop();
        }
    }

    private Member startRoomWithMember(int uid) throws IOException {
        // Port 0 binds any free port; start() returns the directory host, which the SDK's fetch
        // then uses.
        server = new RoomServer(0);
        FetchSDKParams.sDirectoryHost = server.start();
        // The second colon-separated field of the directory reply is parsed as the member's
        // control port.
        return new Member(Integer.parseInt(FetchSDKParams.getRequest(ROOM, 0, uid).split(":")[1]), uid);
    }

    private void login(int uid) throws InterruptedException {
        // Fills the demo's form with user id, room type 2, frame value FPS and frame type 0, then
        // logs in.
        demo.edit_uid.setText(String.valueOf(uid));
        demo.roomtype.setText("2");
        demo.framevalue.setText(String.valueOf(FPS));
        demo.frametype.setText("0");
        demo.btn_login.performClick();
        // Login is done once the service exists and the layout holds the single local view.
        await(() -> VideoService.getInstance() != null && demo.mLayoutVideo.getChildCount() == 1);
    }

    @Test
    public void demoLoginShowsTheViewsAndLogoutRemovesThem() throws Exception {
        try (Member other = startRoomWithMember(22)) {
            login(21);
            assertEquals(21, VideoProto.EnterRoomNotify.parseFrom(other.next("EnterRoomNotify")).getPlayerInfo().getUserId());
            assertTrue(demo.mLayoutVideo.getChildAt(0) instanceof LocalVideoView);

            other.sendFrame(60);
            // One frame from user 22 is enough to add a VideoView1 tagged with slot 1 beside the
            // local view.
            await(() -> demo.mLayoutVideo.findViewWithTag(1) instanceof VideoView1);
            assertEquals(2, demo.mLayoutVideo.getChildCount());

            demo.btn_logout.performClick();
            // Checked without waiting: the views are gone and the service has ended by the time
            // performClick returns.
            assertEquals(0, demo.mLayoutVideo.getChildCount());
            assertNull(VideoService.getInstance());
            assertEquals(21, VideoProto.LeaveRoomNotify.parseFrom(other.next("LeaveRoomNotify")).getPlayerInfo().getUserId());
        }
    }

    @Test
    public void cameraFramesReachTheOtherMemberAndTheirsAreDrawn() throws Exception {
        try (Member other = startRoomWithMember(22)) {
            login(21);

            // The other member's camera: its stream opens slot 1, whose view gets a surface.
            other.sendFrame(60);
            await(() -> demo.mLayoutVideo.findViewWithTag(1) instanceof VideoView1);
            CountingSurface surface = new CountingSurface();
            ((VideoView1) demo.mLayoutVideo.findViewWithTag(1)).mBack.surfaceCreated(holder(surface));
            // Twenty frames, two key-frame cycles, 20 ms apart.
            for (int i = 0; i < 2 * FPS; i++) {
                other.sendFrame(60);
                Thread.sleep(20);
            }
            await(() -> H264Android.getInstance().getPictureCount(1) >= 2 && surface.posted >= 2);
            int pixel = H264Android.getInstance().getPicture(1).getPixel(176, 144);
            // Grey 60 with neutral chroma decodes to roughly equal channels; red and blue must lie
            // within 10 of 60, and the pixel's hex is the failure message.
            assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 60) < 10 && Math.abs(Color.blue(pixel) - 60) < 10);

            // This member's camera: the preview starts and its frames go out encoded.
            LocalVideoView local = (LocalVideoView) demo.mLayoutVideo.getChildAt(0);
            // The surface callbacks are called by hand; after them the camera must be previewing.
            local.mBack.surfaceCreated(local.getHolder());
            local.mBack.surfaceChanged(local.getHolder(), PixelFormat.RGBA_8888, 352, 288);
            // mCamera is private, so it is read by reflection.
            Camera camera = ReflectionHelpers.getField(local.mBack, "mCamera");
            assertTrue(shadowOf(camera).isPreviewing());
            List<VideoProto.VideoNotify> received = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 20000;
            // Each round, until 20 s have passed at most, pumps the looper, feeds the preview
            // callback a grey-200 frame and polls the relay once for up to 20 ms.
            while (received.size() < FPS + 2 && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                shadowOf(camera).invokePreviewCallback(frame(200));
                VideoProto.VideoNotify notify = other.receive();
                // Timestamp-0 records and empty polls are not counted.
                if (notify != null && notify.getVideoDescript().getTimeStamp() != 0) {
                    received.add(notify);
                }
            }
            assertEquals(FPS + 2, received.size());
            for (int i = 0; i < received.size(); i++) {
                VideoProto.VideoDescript descript = received.get(i).getVideoDescript();
                assertEquals(21, received.get(i).getSendUserId());
                assertEquals(i % FPS, descript.getFrameVideoIndex());
                // Twelve frames span one cycle and a bit: indexes 0 to 9, then 0 and 1, with key
                // frames only at the two index-0 frames.
                assertEquals(i % FPS == 0 ? VideoProto.FrameType.FRAME_I : VideoProto.FrameType.FRAME_P, descript.getFrameType());
            }
            // The first received frame is a key frame, so a separate decoder can read it alone.
            Picture picture = new H264Decoder().decodeFrame(ByteBuffer.wrap(received.get(0).getVideoData().toByteArray()),
                    new byte[3][352 * 288]);
            // The sample is the centre luma at 144 * 352 + 176 = 50864; the + 128 turns jcodec's
            // signed plane value back to 0..255, which must be within 10 of 200.
            assertEquals(200, picture.getPlaneData(0)[288 / 2 * 352 + 176] + 128, 10);
        }
    }

    /** A session with no room (nothing is fetched), whose caller keeps the codes it hears. */
    private static List<Integer> offlineSession(MainActivity activity) {
        List<Integer> heard = new ArrayList<>();
        // The session reports to a handler on the main looper, so codes reach heard only when that
        // looper runs.
        LanveriaVoice.getInstance(activity, 0, 0, 0, 2, 0, true, Constants.ORI_H, false, true, true, 0,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        heard.add(msg.what);
                    }
                });
        return heard;
    }

    @Test
    public void framesGoToTheirSendersSlotAndOthersAreDropped() throws Exception {
        List<Integer> heard = offlineSession(demo);
        // Adding 22 then 23 puts 23 in slot 2, as the checks on slot 2 and VideoManager2 below
        // show.
        CacheRef.getInstance().addPlayInfoList(VideoProto.PlayerInfo.newBuilder().setUserId(22).build());
        CacheRef.getInstance().addPlayInfoList(VideoProto.PlayerInfo.newBuilder().setUserId(23).build());
        VideoUdpListener listener = new VideoUdpListener();
        int slot1 = H264Android.getInstance().getPictureCount(1);
        long encoder = H264Encoder.getInstance().CompressBegin(352, 288);
        byte[] out = new byte[352 * 288];
        for (int i = 0; i < 2 * FPS; i++) {
            int size = H264Encoder.getInstance().CompressBuffer(encoder, i % FPS == 0 ? 1 : 0, frame(90), 352 * 288 * 3 / 2, out);
            listener.getVedioNotify(message(notify(23, i % FPS, i % FPS == 0, System.currentTimeMillis(), Arrays.copyOf(out, size))));
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A sender in no slot is dropped.
        listener.getVedioNotify(message(notify(99, 0, true, System.currentTimeMillis(), new byte[8])));
        ShadowLooper.idleMainLooper();
        await(() -> H264Android.getInstance().getPictureCount(2) >= 1);
        // Over the whole run exactly one message code reaches the handler: 18.
        assertEquals(Arrays.asList(18), heard);
        assertNotNull(VideoManager2.getInstance().mCodec);
        assertNull(VideoManager1.getInstance().mCodec);
        assertEquals(slot1, H264Android.getInstance().getPictureCount(1));
    }

    @Test
    public void framesOutOfOrderAreDroppedUntilTheNextKeyFrame() {
        offlineSession(demo);
        CacheRef.getInstance().addPlayInfoList(VideoProto.PlayerInfo.newBuilder().setUserId(22).build());
        VideoUdpListener listener = new VideoUdpListener();
        // The queue is static, so frames left by earlier tests are cleared first.
        h264.com.AVDecoder1Service.mRingQueue.clear();
        // The first frame changes the slot's format and is not queued, so the P frame after it
        // waits for the next key frame; no decoder runs here.
        int[][] frames = {{0, 1}, {1, 0}, {0, 1}, {1, 0}, {2, 0}, {4, 0}, {5, 0}, {0, 1}, {1, 0}};
        // Queue size after each frame: the first key frame is not queued (0) and the P frame after
        // it waits (0). The next key frame and indexes 1 and 2 are queued (1, 2, 3). Index 4 skips
        // 3, so it and index 5 are dropped (3, 3), and the next key frame restarts queueing (4,
        // 5).
        int[] queued = {0, 0, 1, 2, 3, 3, 3, 4, 5};
        for (int i = 0; i < frames.length; i++) {
            // Timestamps rise by one per frame; the 8-byte payloads are never decoded here.
            listener.getVedioNotify(message(notify(22, frames[i][0], frames[i][1] == 1, 1000 + i, new byte[8])));
            assertEquals("frame " + i, queued[i], h264.com.AVDecoder1Service.mRingQueue.getSize());
        }
    }

    @Test
    public void twoInterleavedSendersKeepTheirOwnFrameOrder() {
        offlineSession(demo);
        CacheRef.getInstance().addPlayInfoList(VideoProto.PlayerInfo.newBuilder().setUserId(22).build());
        CacheRef.getInstance().addPlayInfoList(VideoProto.PlayerInfo.newBuilder().setUserId(23).build());
        VideoUdpListener listener = new VideoUdpListener();
        h264.com.AVDecoder1Service.mRingQueue.clear();
        h264.com.AVDecoder2Service.mRingQueue.clear();
        // Each sender sends 20 frames; its first cycle of 10 is lost, leaving the 10 of its second
        // cycle.
        for (int i = 0; i < 2 * FPS; i++) {
            listener.getVedioNotify(message(notify(22, i % FPS, i % FPS == 0, 1000 + i, new byte[8])));
            listener.getVedioNotify(message(notify(23, i % FPS, i % FPS == 0, 1000 + i, new byte[8])));
        }
        // Each slot's first frame changes its format and is not queued; its cycle waits for the
        // next key frame.
        assertEquals(FPS, h264.com.AVDecoder1Service.mRingQueue.getSize());
        assertEquals(FPS, h264.com.AVDecoder2Service.mRingQueue.getSize());
    }

    @Test
    public void slotDecoderDecodesAfterIdleFramesAndItsThreadEndsOnRelease() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        CacheRef.getInstance().mFrameType1 = 0;
        CacheRef.getInstance().mFrameOri1 = 2;
        VideoManager1.getInstance().startService();
        // Its thread empties the queue as it starts, then waits for frames.
        await(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> !before.contains(thread)
                && thread.getName().equals("AVDecodeVedioRunnable") && thread.getState() == Thread.State.TIMED_WAITING));
        int pictures = H264Android.getInstance().getPictureCount(1);
        // More than 500 frames too short to decode, then a key frame: it is still decoded.
        for (int i = 0; i < 501; i++) {
            VedioBean empty = new VedioBean();
            empty.message = new byte[1];
            AVDecoder1Service.mRingQueue.push_back(empty);
            // Waits after every 50th push and after the last until the thread has taken every
            // queued frame, so the 501 short frames reach the decoder loop rather than piling up.
            if (i % 50 == 49 || i == 500) {
                await(() -> AVDecoder1Service.mRingQueue.getSize() == 0);
            }
        }
        byte[] out = new byte[352 * 288];
        VedioBean key = new VedioBean();
        // A single key frame from a fresh encoder; the earlier one-byte frames must not keep it
        // from being decoded.
        key.message = Arrays.copyOf(out, H264Encoder.getInstance().CompressBuffer(
                H264Encoder.getInstance().CompressBegin(352, 288), 1, frame(90), 352 * 288 * 3 / 2, out));
        AVDecoder1Service.mRingQueue.push_back(key);
        await(() -> H264Android.getInstance().getPictureCount(1) == pictures + 1);

        // After release no new thread named AVDecodeVedioRunnable may be alive; getAllStackTraces
        // lists only live threads.
        VideoManager1.getInstance().release();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), !before.contains(thread) && thread.getName().equals("AVDecodeVedioRunnable"));
        }
    }

    @Test
    public void keyFrameOpensEachCycleAndAfterAFailedFrame() throws Exception {
        offlineSession(demo);
        VideoUDP.mSendBuf.clear();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        EncoderData encoder = new EncoderData(352, 288, 0, 4);
        Thread.sleep(300); // its thread empties the queue as it starts
        // The 10-byte third entry is too short for a 352x288 frame and must produce no record, so
        // 8 frames give 7.
        byte[][] frames = {frame(50), frame(60), new byte[10], frame(70), frame(80), frame(90), frame(100), frame(110)};
        for (byte[] frame : frames) {
            EncoderData.mCarmeData.offer(frame);
        }
        await(() -> VideoUDP.mSendBuf.size() == 7);
        // Release must end the encoder thread, checked the same way as for the decoder thread.
        encoder.release();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), !before.contains(thread) && thread.getName().equals("AVEncodeVedioRunnable"));
        }
        StringBuilder sent = new StringBuilder();
        for (byte[] record : VideoUDP.mSendBuf) {
            // Skips the 4-byte length prefix at the head of each record.
            VideoProto.VideoDescript descript = VideoProto.VideoNotify.parseFrom(VideoProto.VideoMessage.parseFrom(
                    Arrays.copyOfRange(record, 4, record.length)).getMessageBody()).getVideoDescript();
            sent.append(descript.getFrameType() == VideoProto.FrameType.FRAME_I ? "I" : "P").append(descript.getFrameVideoIndex());
        }
        // 50 gives I0 and 60 gives P1, and the short frame fails. 70 gives I0 as the cycle
        // restarts, 80, 90 and 100 give P1 to P3, and 110 gives I0 as a new cycle of four begins.
        assertEquals("I0P1I0P1P2P3I0", sent.toString());
    }
}
