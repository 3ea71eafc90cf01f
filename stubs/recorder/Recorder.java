/*
 * Stand-in for the video recording server that VideoRecorderServiceImpl reaches over raw TCP
 * through TCPClient (lanDevice.recordingServerAddress / lanDevice.recordingServerPort). It is not
 * the real recorder and pulls no RTSP stream: it keeps the recordings it was asked for in memory,
 * one per gateway MAC, camera IP and port, and answers each command with the status line TCPClient
 * parses. Messages carry no delimiter; each read is one command:
 *
 *   VIDEORECORDER:START:mac:cameraIp:cameraPort:user:password:streamUrl:videoFile:encoding[:NORTCP]
 *       -> VIDEORECORDER:STATUS:mac:cameraIp:cameraPort:RECORDING   (ERROR if that camera is already
 *          being recorded or the command is malformed)
 *   VIDEORECORDER:STOP:mac:cameraIp:cameraPort
 *       -> VIDEORECORDER:STATUS:mac:cameraIp:cameraPort:STOPPED     (TCPClient waits for STOPPED)
 *   VIDEORECORDER:LIST   -> one line per recording in progress (for a look from outside)
 *
 * A connection that closes stops the recordings it started.
 * Run: java stubs/recorder/Recorder.java PORT   (JDK 17, no libraries)
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Recorder {
    private static final Map<String, String> recordings = new ConcurrentHashMap<>(); // mac:ip:port -> description

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("recording server stand-in listening on 127.0.0.1:" + args[0]);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        List<String> started = new ArrayList<>();
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                String command = new String(buffer, 0, n, StandardCharsets.UTF_8).trim();
                String[] f = command.split(":");
                String answer;
                if (f.length >= 10 && f[0].equals("VIDEORECORDER") && f[1].equals("START")) {
                    String key = f[2] + ":" + f[3] + ":" + f[4];
                    boolean noRtcp = f[f.length - 1].equals("NORTCP");
                    int last = noRtcp ? f.length - 2 : f.length - 1;
                    String encoding = f[last];
                    String videoFile = f[last - 1];
                    int urlStart = 7; // a password with ':' in it: the URL starts at the scheme before "//"
                    while (urlStart < last - 2 && !f[urlStart + 1].startsWith("//")) urlStart++;
                    if (urlStart == last - 2 && !f[urlStart].contains("//")) urlStart = 7;
                    String streamUrl = String.join(":", Arrays.copyOfRange(f, urlStart, last - 1));
                    String description = key + " user=" + f[5] + " url=" + streamUrl + " file=" + videoFile
                            + " encoding=" + encoding + (noRtcp ? " NORTCP" : "") + " since=" + Instant.now();
                    boolean free = recordings.putIfAbsent(key, description) == null;
                    if (free) started.add(key);
                    answer = status(key, free ? "RECORDING" : "ERROR");
                    System.out.println("START " + description + " -> " + (free ? "RECORDING" : "ERROR (already recording)"));
                } else if (f.length >= 5 && f[0].equals("VIDEORECORDER") && f[1].equals("STOP")) {
                    String key = f[2] + ":" + f[3] + ":" + f[4];
                    System.out.println("STOP " + key + (recordings.remove(key) != null ? "" : " (was not recording)"));
                    started.remove(key);
                    answer = status(key, "STOPPED");
                } else if (command.equals("VIDEORECORDER:LIST")) {
                    answer = String.join("\n", recordings.values()) + "\n";
                } else if (f.length >= 5 && f[0].equals("VIDEORECORDER")) {
                    answer = status(f[2] + ":" + f[3] + ":" + f[4], "ERROR");
                } else {
                    System.out.println("malformed command: " + command);
                    continue;
                }
                out.write(answer.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e.getMessage());
        } finally {
            started.forEach(recordings::remove);
        }
    }

    private static String status(String key, String status) {
        return "VIDEORECORDER:STATUS:" + key + ":" + status;
    }
}
