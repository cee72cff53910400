/*
 * Runs VideoSDKHelper, LanveriaVoice and ClientVedio against a local RoomServer on an ephemeral
 * port, with the directory host pointed at it, and reads the results as JSON commands that Lua
 * receives through videoResultCallback. setUp logs user 11 into room 501 and waits for
 * cmd_login_success; tearDown logs out and stops the server. Member opens a second protocol socket
 * and plays another user, so a test can check what the server forwards to the rest of the room.
 * Network work happens on other threads, so await keeps polling by idling the main looper,
 * sleeping and draining Lua until a condition holds.
 */
package com.lanveria.entity.videosdk;

import static com.lanveria.enginejnqp.vivo.LuaSupport.drainLua;
import static com.lanveria.enginejnqp.vivo.LuaSupport.luaEvents;
import static com.lanveria.enginejnqp.vivo.LuaSupport.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.example.tutorial.VideoProto;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.videodemo.data.ClientVedio;
import com.lanveria.videodemo.listener.TaskListener;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.FetchSDKParams;
import com.lanveria.videodemo.utils.ProtoBufParser;
import com.lanveria.videodemo.utils.VideoDataBuffer;
import com.lanveria.videosdk.LanveriaVoice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import stub.server.RoomServer;

/** The Lua voice path against the room server stand-in: directory, login, mic, logout, reconnect and receivers. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * The room used both by the Lua login in setUp and by every Member, so both land in the same
     * room.
     */
    private static final int ROOM = 501;
    /**
     * Created anew for each test on a free port and stopped in tearDown.
     */
    private RoomServer server;
    private Game game;

    /** A second member of the room, played by the test over the protocol. */
    static class Member implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;

        /**
         * Connects to the room's control port and logs in at once, sending a LoginVideoRoomRequest
         * framed by ApiUtils.record for the given uid.
         */
        Member(int port, int uid) throws IOException {
            socket = new Socket(RoomServer.HOST, port);
            in = new DataInputStream(socket.getInputStream());
            socket.getOutputStream().write(ApiUtils.record(VideoProto.LoginVideoRoomRequest.newBuilder()
                    .setUserId(uid).setRoomId(ROOM).setRoomType(VideoProto.RoomType.M_AUDIO_N_VIDEO_ROOM).build()));
        }

        /**
         * DataInputStream.readInt reads a 4-byte big-endian length that counts its own four bytes,
         * so a record of length 30 has a 26-byte body; the read blocks with no timeout until the
         * whole record has arrived.
         */
        VideoProto.VideoMessage next() throws IOException {
            byte[] record = new byte[in.readInt() - 4];
            in.readFully(record);
            return VideoProto.VideoMessage.parseFrom(record);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * Tries up to 400 rounds, each advancing the main looper by 50 ms, sleeping 10 ms of real time
     * and draining Lua, then fails with "timed out" if the condition still does not hold, which
     * allows about four seconds of real time or more.
     */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            drainLua();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Returns every videoResultCallback payload seen so far in arrival order, so a test can count
     * repeats or compare sizes.
     */
    static List<String> cmds() {
        List<String> cmds = new ArrayList<>();
        for (String json : luaEvents("videoResultCallback")) {
            cmds.add(json);
        }
        return cmds;
    }

    /**
     * Matches the exact JSON text, so key order and spacing have to match what the SDK sends.
     */
    static boolean heard(String json) {
        return cmds().contains(json);
    }

    /**
     * Sets the active network the game sees to a connected network of the given type and subtype.
     */
    private void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Before
    public void setUp() throws IOException {
        server = new RoomServer(0);
        // start() returns the directory address that FetchSDKParams then asks for the room
        // server's host and port.
        FetchSDKParams.sDirectoryHost = server.start();
        game = startGame();
        // Wi-Fi is set before login so that opening the microphone needs no data warning; the
        // mobile-network test switches to LTE to get the warning.
        network(ConnectivityManager.TYPE_WIFI, 0);
        // User 11 joins ROOM; the assertions on NotifyAudioCtrol and LeaveRoomNotify later expect
        // this user id.
        VideoSDKHelper.getInstance().login(7, 11, ROOM, false, 0);
        await(() -> heard("{\"cmd\":\"cmd_login_success\"}"));
    }

    @After
    public void tearDown() {
        // Logging out before stopping the server lets the client leave the room while its
        // connection is still open.
        VideoSDKHelper.getInstance().logout();
        server.stop();
    }

    private int controlPort() {
        // The control port taken from the directory answer and cached after login.
        return CacheRef.getInstance().mPort;
    }

    @Test
    public void roomAddressComesFromTheDirectoryAndLoginSetsUpTheCall() {
        assertEquals(RoomServer.HOST, CacheRef.getInstance().mIP);
        assertTrue(controlPort() > 0);
        assertEquals(VideoProto.RoomType.M_AUDIO_N_VIDEO_ROOM, CacheRef.getInstance().getRoomType());
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // Login switches audio to communication mode with the speakerphone on.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void directoryAnswerWithABadPortIsReportedAsAFailedFetch() throws Exception {
        // A separate directory whose answer has a port of "80a", which cannot be read as a number.
        HttpServer directory = HttpServer.create(new InetSocketAddress(RoomServer.HOST, 0), 0);
        directory.createContext("/", exchange -> {
            byte[] body = (RoomServer.HOST + ":80a").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        directory.start();
        // Filled on the main looper by the handler below and read by await's condition, so it is a
        // synchronized list.
        List<Integer> heard = Collections.synchronizedList(new ArrayList<>());
        try {
            FetchSDKParams.sDirectoryHost = "http://" + RoomServer.HOST + ":" + directory.getAddress().getPort();
            // A new LanveriaVoice pointed at the faulty directory; its handler records each
            // message's what code.
            LanveriaVoice.getInstance(game, 0, 11, ROOM, 3, 0, false, 2, false, true, false, 0, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(android.os.Message msg) {
                    heard.add(msg.what);
                }
            });
            // The test waits for message code 84, the report that the fetch failed.
            await(() -> heard.contains(84));
        } finally {
            // Stopped in finally so the HTTP server is released even when the wait times out.
            directory.stop(0);
        }
    }

    @Test
    public void membersEnteringAndLeavingReachLua() throws Exception {
        // The same status command is expected both when user 12 joins and when it leaves.
        String status = "{\"cmd\":\"cmd_users_status_change\",\"isEnable\":0,\"userId\":12}";
        try (Member other = new Member(controlPort(), 12)) {
            assertEquals("LoginVideoRoomResponse", other.next().getMessageHead().getMessageBodyName());
            // The first copy arrives while the member is connected; closing its socket at the end
            // of the try block produces the second.
            await(() -> Collections.frequency(cmds(), status) == 1);
        }
        await(() -> Collections.frequency(cmds(), status) == 2);
    }

    @Test
    public void microphoneOpensAndClosesAndOthersAreTold() throws Exception {
        try (Member other = new Member(controlPort(), 12)) {
            // Discards the member's login response so the next read is the microphone notice.
            other.next();
            VideoSDKHelper.getInstance().openMicrophone("");
            await(() -> heard("{\"cmd\":\"cmd_microphone_open\"}"));
            // The server forwards the microphone change to the other member as a NotifyAudioCtrol
            // naming user 11 with AUDIO_SPEAK.
            VideoProto.VideoMessage told = other.next();
            assertEquals("NotifyAudioCtrol", told.getMessageHead().getMessageBodyName());
            VideoProto.NotifyAudioCtrol notify = VideoProto.NotifyAudioCtrol.parseFrom(told.getMessageBody());
            assertEquals(11, notify.getUserId());
            assertEquals(VideoProto.AudioCtrol.AUDIO_SPEAK, notify.getAudioControl());

            VideoSDKHelper.getInstance().closeMicrophone();
            await(() -> heard("{\"cmd\":\"cmd_microphone_close\"}"));
        }
    }

    @Test
    public void onAMobileNetworkTheMicrophoneWaitsForTheWarning() {
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // On a mobile LTE network, opening the microphone first shows a warning dialog titled by
        // the argument, and reports cmd_dialog_showing at once.
        VideoSDKHelper.getInstance().openMicrophone("流量提醒");
        assertTrue(heard("{\"cmd\":\"cmd_dialog_showing\"}"));
        assertTrue(!heard("{\"cmd\":\"cmd_microphone_open\"}"));
        // Only after the neutral button is pressed does the microphone open and
        // cmd_microphone_open reach Lua.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> heard("{\"cmd\":\"cmd_microphone_open\"}"));
    }

    @Test
    public void logoutLeavesTheRoom() throws Exception {
        try (Member other = new Member(controlPort(), 12)) {
            other.next();
            VideoSDKHelper.getInstance().logout();
            // After logout the shared instance is gone, so the no-argument getInstance returns
            // null.
            assertNull(LanveriaVoice.getInstance());
            // The leave is still delivered to the other member, as a LeaveRoomNotify carrying user
            // 11.
            VideoProto.VideoMessage left = other.next();
            assertEquals("LeaveRoomNotify", left.getMessageHead().getMessageBodyName());
            assertEquals(11, VideoProto.LeaveRoomNotify.parseFrom(left.getMessageBody()).getPlayerInfo().getUserId());
        }
    }

    @Test
    public void droppedControlConnectionReconnectsAndBroadcastsReachTheHandlers() throws Exception {
        // Keeps the current connection task so the wait below can tell when a new one has replaced
        // it.
        Object connection = ReflectionHelpers.getField(ClientVedio.getInstance(), "task");
        server.dropConnections();
        // A reconnect counts as done only when the task object has changed and the new connection
        // is ready to write.
        await(() -> ReflectionHelpers.getField(ClientVedio.getInstance(), "task") != connection
                && ClientVedio.getInstance().isWriteReady());
        // The new connection logs in again (message 57) before Lua asks for anything.
        Thread.sleep(100);
        // Runs the main-thread work posted after the re-login before Lua asks to open the
        // microphone.
        ShadowLooper.idleMainLooper();
        VideoSDKHelper.getInstance().openMicrophone("");
        await(() -> heard("{\"cmd\":\"cmd_microphone_open\"}"));

        // Each of the two broadcasts below should add exactly one command, so the count is taken
        // first.
        int heardBefore = cmds().size();
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        game.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        await(() -> cmds().size() == heardBefore + 2);
    }

    @Test
    public void recordsAreLengthPrefixedAndReassembledWhenSplitOrJoined() throws Exception {
        // Two framed records of different message types, used to test both joined and split
        // delivery.
        byte[] a = ApiUtils.record(VideoProto.EnterRoomNotify.getDefaultInstance());
        byte[] b = ApiUtils.record(VideoProto.NotifyAudioCtrol.newBuilder().setUserId(3).build());
        // The length prefix counts the whole record, prefix included, so it equals a.length.
        assertEquals(a.length, ProtoBufParser.bytesToInt(a, 0));
        // The first three bytes are zero, so the prefix is big-endian and a is shorter than 256
        // bytes.
        assertArrayEquals(new byte[]{0, 0, 0, (byte) a.length}, java.util.Arrays.copyOf(a, 4));

        List<String> bodies = Collections.synchronizedList(new ArrayList<>());
        TaskListener listener = new TaskListener() {
            @Override
            public void success(byte[] body) {
                try {
                    bodies.add(VideoProto.VideoMessage.parseFrom(body).getMessageHead().getMessageBodyName());
                } catch (IOException e) {
                    bodies.add("bad");
                }
            }

            @Override
            public void failed(Exception e, int taskType) {
            }

            @Override
            public void release(int taskType) {
            }
        };
        // Leaves the room and empties the shared data buffer so reassembly starts with no bytes
        // left over from the room connection.
        VideoSDKHelper.getInstance().logout();
        VideoDataBuffer.getInstance().reset();
        try (ServerSocket raw = new ServerSocket(0)) {
            // Connects the client to a raw socket the test controls, with records reported to the
            // listener above.
            ClientVedio.getInstance().connectAsyn(0, "127.0.0.1", raw.getLocalPort(), listener);
            try (Socket peer = raw.accept()) {
                OutputStream out = peer.getOutputStream();
                // Both records go out in one write, so the client must split them apart at the
                // length prefix.
                out.write(com.lanveria.videodemo.utils.ByteUtils.append(a, b));
                out.flush();
                await(() -> bodies.size() == 2);
                // Then b is cut 9 bytes in, inside its body, and a is cut 2 bytes in, inside its
                // length prefix, with a 100 ms pause after each part so the parts arrive
                // separately.
                for (byte[][] parts : new byte[][][]{{java.util.Arrays.copyOf(b, 9), java.util.Arrays.copyOfRange(b, 9, b.length)},
                        {java.util.Arrays.copyOf(a, 2), java.util.Arrays.copyOfRange(a, 2, a.length)}}) {
                    for (byte[] part : parts) {
                        out.write(part);
                        out.flush();
                        Thread.sleep(100);
                    }
                }
                await(() -> bodies.size() == 4);
            }
        } finally {
            // Released in finally so the client's connection is closed even when a wait fails.
            ClientVedio.getInstance().release();
        }
        // The joined pair arrives as a then b, and the split pair as b then a, in the order the
        // test wrote them.
        assertEquals(List.of("EnterRoomNotify", "NotifyAudioCtrol", "NotifyAudioCtrol", "EnterRoomNotify"), bodies);
    }
}
