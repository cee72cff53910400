/*
 * Stand-in for the voice/video room server (a game server, not rebuilt). It listens on loopback
 * only and speaks the SDK's protocol (records as ApiUtils frames them):
 * - HTTP directory: GET /app/audio_dir*.php answers "<host>:<control port>".
 * - TCP control: LoginVideoRoomRequest joins the room (a room keeps the type its first member
 *   asked for) and is answered with LoginVideoRoomResponse: seat, the media ports, the proxy
 *   address (the relay's), the speaking member and the other players, who hear EnterRoomNotify.
 *   AudioCtrolRequest is answered with AudioCtrolResponse and told to the others as
 *   NotifyAudioCtrol; in a single-audio room it first asks for the one mic (UpMicResponse, or
 *   DownMicResponse when giving it back, with UpMicNotify/DownMicNotify to the others).
 *   A closed connection leaves the room: the others hear LeaveRoomNotify.
 * - UDP relay: AudioNotify and VideoNotify records go on to the room's other members, each known
 *   by the address its own records come from; records with time stamp 0 (heartbeats) only make a
 *   member known.
 * The host is 127.0.0.2: the SDK binds its media ports on every local address, so the relay must
 * sit on a more specific one to get the SDK's datagrams without taking its replies.
 * Run: java -cp target/classes:<protobuf-java jar> stub.server.RoomServer [http port (8091)]
 */
package stub.server;

import com.example.tutorial.VideoProto;
import com.google.protobuf.MessageLite;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.ProtoBufParser;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps all room state in memory. members is keyed by user id alone, so a user is in at most one
 * room and a new login replaces the old entry. rooms keeps each room's type for the server's
 * lifetime, even after the room empties. Each control connection gets its own daemon thread, and
 * the audio and video relays run one thread each.
 */
public class RoomServer {
    public static final String HOST = "127.0.0.2";

    private static class Member {
        int uid;
        int roomId;
        int seat;
        VideoProto.AudioCtrol audioControl = VideoProto.AudioCtrol.AUDIO_SILENCE;
        Socket socket;
        SocketAddress audioAddress;
        SocketAddress videoAddress;

        VideoProto.PlayerInfo info() {
            return VideoProto.PlayerInfo.newBuilder().setUserId(uid).setUserName("player" + uid).setSeatId(seat)
                    .setAudioControl(audioControl).build();
        }
    }

    private final HttpServer directory;
    private final ServerSocket control;
    private final DatagramSocket audio;
    private final DatagramSocket video;
    private final Map<Integer, Member> members = new ConcurrentHashMap<>();
    private final Map<Integer, VideoProto.RoomType> rooms = new ConcurrentHashMap<>();

    public RoomServer(int httpPort) throws IOException {
        InetAddress host = InetAddress.getByName(HOST);
        control = new ServerSocket(0, 50, host);
        audio = udp(host);
        video = udp(host);
        directory = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        directory.createContext("/app/", exchange -> {
            // Every path under /app/ gets the same answer, whatever directory file is named.
            byte[] body = (HOST + ":" + control.getLocalPort()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static DatagramSocket udp(InetAddress host) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, 0));
        return socket;
    }

    private static void daemon(String name, Runnable work) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts serving; returns the directory's address ("http://127.0.0.1:port"). */
    public String start() {
        directory.start();
        daemon("RoomServer-control", this::acceptLoop);
        daemon("RoomServer-audio", () -> relayLoop(audio, true));
        daemon("RoomServer-video", () -> relayLoop(video, false));
        return "http://127.0.0.1:" + directory.getAddress().getPort();
    }

    public void stop() {
        directory.stop(0);
        close(control);
        audio.close();
        video.close();
        for (Member member : members.values()) {
            close(member.socket);
        }
    }

    /** Drops every control connection, as a failing network would. */
    public void dropConnections() {
        for (Member member : members.values()) {
            close(member.socket);
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!control.isClosed()) {
            try {
                Socket socket = control.accept();
                daemon("RoomServer-member", () -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void send(Member member, MessageLite body) {
        byte[] record = ApiUtils.record(body);
        synchronized (member) {
            try {
                member.socket.getOutputStream().write(record);
            } catch (IOException ignored) {
            }
        }
    }

    private List<Member> others(Member member) {
        List<Member> others = new ArrayList<>();
        for (Member other : members.values()) {
            if (other != member && other.roomId == member.roomId) {
                others.add(other);
            }
        }
        return others;
    }

    private void serve(Socket socket) {
        Member member = null;
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                // The 4-byte big-endian length counts itself, so four is taken off before the body
                // is read.
                byte[] record = new byte[in.readInt() - 4];
                in.readFully(record);
                VideoProto.VideoMessage message = VideoProto.VideoMessage.parseFrom(record);
                // Other message names are read and ignored, and an AudioCtrolRequest that comes
                // before a login is dropped.
                String name = message.getMessageHead().getMessageBodyName();
                if (name.equals("LoginVideoRoomRequest")) {
                    member = login(socket, VideoProto.LoginVideoRoomRequest.parseFrom(message.getMessageBody()));
                } else if (name.equals("AudioCtrolRequest") && member != null) {
                    audioControl(member, VideoProto.AudioCtrolRequest.parseFrom(message.getMessageBody()));
                }
            }
        } catch (IOException e) {
            // remove(uid, member) succeeds only while this connection's member is still the
            // current one, so a connection replaced by a re-login closes without a
            // LeaveRoomNotify.
            if (member != null && members.remove(member.uid, member)) {
                for (Member other : others(member)) {
                    send(other, VideoProto.LeaveRoomNotify.newBuilder().setPlayerInfo(member.info()).build());
                }
            }
        }
    }

    private Member login(Socket socket, VideoProto.LoginVideoRoomRequest request) {
        VideoProto.RoomType type = rooms.computeIfAbsent(request.getRoomId(), id -> request.getRoomType());
        Member member = new Member();
        member.uid = request.getUserId();
        member.roomId = request.getRoomId();
        member.socket = socket;
        Member previous = members.put(member.uid, member);
        // A re-login to the same room keeps the seat and mic state and closes the old socket.
        // Otherwise the seat is one above the room's highest seat: seats 1 and 3 give 4, so freed
        // seats are not reused.
        boolean returning = previous != null && previous.roomId == member.roomId;
        if (returning) {
            member.seat = previous.seat;
            member.audioControl = previous.audioControl;
            close(previous.socket);
        } else {
            member.seat = 1;
            for (Member other : others(member)) {
                member.seat = Math.max(member.seat, other.seat + 1);
            }
        }
        // The heartbeat is fixed at 30, and the proxy port is the audio port, because the relay
        // stands in for the proxy.
        VideoProto.LoginVideoRoomResponse.Builder response = VideoProto.LoginVideoRoomResponse.newBuilder()
                .setResult(VideoProto.ResultID.RESULT_SUCCESS).setRoomId(member.roomId).setHeartBeat(30)
                .setSeatId(member.seat).setAudioPort(audio.getLocalPort()).setVideoPort(video.getLocalPort())
                .setRoomType(type).setProxyserverIp(HOST).setProxyserverPort(audio.getLocalPort());
        for (Member other : others(member)) {
            response.addOtherPlayers(other.info());
            if (other.audioControl != VideoProto.AudioCtrol.AUDIO_SILENCE) {
                response.setUpMicroUserId(other.uid);
            }
        }
        send(member, response.build());
        if (!returning) {
            for (Member other : others(member)) {
                send(other, VideoProto.EnterRoomNotify.newBuilder().setPlayerInfo(member.info()).build());
            }
        }
        return member;
    }

    private void audioControl(Member member, VideoProto.AudioCtrolRequest request) {
        VideoProto.RoomType type = rooms.get(member.roomId);
        if (type == VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM || type == VideoProto.RoomType.S_AUDIO_M_VIDEO_ROOM) {
            if (!singleMic(member, request.getAudioControl() != VideoProto.AudioCtrol.AUDIO_SILENCE)) {
                return;
            }
        }
        member.audioControl = request.getAudioControl();
        send(member, VideoProto.AudioCtrolResponse.newBuilder().setResult(VideoProto.ResultID.RESULT_SUCCESS)
                .setMediaControl(member.audioControl).build());
        for (Member other : others(member)) {
            send(other, VideoProto.NotifyAudioCtrol.newBuilder().setUserId(member.uid).setSeatId(member.seat)
                    .setAudioControl(member.audioControl).build());
        }
    }

    /**
     * A single-audio room has one mic: it goes to the asker unless someone else holds it (then the
     * asker hears who, and the request goes no further). Returns whether the request goes on.
     */
    private boolean singleMic(Member member, boolean speak) {
        if (!speak) {
            send(member, VideoProto.DownMicResponse.newBuilder().setResult(VideoProto.ResultID.RESULT_SUCCESS).build());
            for (Member other : others(member)) {
                send(other, VideoProto.DownMicNotify.newBuilder().setPlayerInfo(member.info()).build());
            }
            return true;
        }
        for (Member other : others(member)) {
            if (other.audioControl != VideoProto.AudioCtrol.AUDIO_SILENCE) {
                send(member, VideoProto.UpMicResponse.newBuilder()
                        .setResult(VideoProto.ResultID.RESULT_OTHRE_PICKING_UP_MIC).setPlayerInfo(other.info()).build());
                return false;
            }
        }
        send(member, VideoProto.UpMicResponse.newBuilder().setResult(VideoProto.ResultID.RESULT_SUCCESS)
                .setPlayerInfo(member.info()).build());
        for (Member other : others(member)) {
            send(other, VideoProto.UpMicNotify.newBuilder().setPlayerInfo(member.info()).build());
        }
        return true;
    }

    private void relayLoop(DatagramSocket socket, boolean isAudio) {
        byte[] buffer = new byte[10240];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                int length = ProtoBufParser.bytesToInt(packet.getData(), 0);
                // Datagrams whose stated length is under 5, or longer than what arrived, are
                // dropped.
                if (length < 5 || length > packet.getLength()) {
                    continue;
                }
                VideoProto.VideoMessage message = VideoProto.VideoMessage.parseFrom(
                        java.util.Arrays.copyOfRange(packet.getData(), 4, length));
                int uid;
                long timeStamp;
                if (isAudio) {
                    VideoProto.AudioNotify notify = VideoProto.AudioNotify.parseFrom(message.getMessageBody());
                    uid = notify.getSendUserId();
                    timeStamp = notify.getAudioDescript().getTimeStamp();
                } else {
                    VideoProto.VideoNotify notify = VideoProto.VideoNotify.parseFrom(message.getMessageBody());
                    uid = notify.getSendUserId();
                    timeStamp = notify.getVideoDescript().getTimeStamp();
                }
                Member sender = members.get(uid);
                if (sender == null) {
                    continue;
                }
                if (isAudio) {
                    sender.audioAddress = packet.getSocketAddress();
                } else {
                    sender.videoAddress = packet.getSocketAddress();
                }
                if (timeStamp == 0) {
                    continue;
                }
                for (Member other : others(sender)) {
                    SocketAddress to = isAudio ? other.audioAddress : other.videoAddress;
                    if (to != null) {
                        // The datagram is sent on unchanged. A member gets it only after one of
                        // its own datagrams on this socket has given its address.
                        socket.send(new DatagramPacket(packet.getData(), length, to));
                    }
                }
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        RoomServer server = new RoomServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("RoomServer directory " + server.start() + ", control and media on " + HOST);
        System.out.println("Point FetchSDKParams.sDirectoryHost at the directory.");
        Thread.currentThread().join();
    }
}
