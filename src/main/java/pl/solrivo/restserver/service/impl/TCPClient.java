/*
 * Talks a colon-separated text protocol to a video recorder server over one TCP socket. start
 * resolves the host and connects, storing the socket that startRecording and stopRecording then
 * write to and read from, so start must succeed first and stop closes it. Each request sends one
 * VIDEORECORDER line for a gateway MAC and camera address, then reads replies in 128-byte chunks.
 * Each chunk is parsed with parseServerMessage, and the request skips chunks that fail to parse or
 * that name a different MAC, camera IP or port. Failures come back as false or a null status, not
 * as exceptions.
 */
package pl.solrivo.restserver.service.impl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class TCPClient {

    /**
     * Parsed from the last field of a STATUS reply: ERROR ends both waits, RECORDING ends the
     * start wait and STOPPED ends the stop wait.
     */
    public enum RecordingStatus {
        ERROR, RECORDING, STOPPED
    };

    private static Logger log = Logger.getLogger(TCPClient.class);

    /**
     * Shared by every request; null until start runs, and replaced by a fresh socket on each start
     * call.
     */
    private java.net.Socket socket;

    /**
     * Returns true only when the name resolves and connect succeeds; either failure prints the
     * stack trace and returns false. connect is called without a timeout.
     */
    public boolean start(String srvAddr, int srvPort) {
        socket = new java.net.Socket();

        log.debug("TCPClient::start: " + srvAddr + ":" + srvPort);

        InetAddress addr = null;

        try {
            addr = java.net.InetAddress.getByName(srvAddr);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }

        java.net.SocketAddress sockAddr = new java.net.InetSocketAddress(addr, srvPort);


        try {
            socket.connect(sockAddr);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Delegates with supportsRtcpOverRtsp set to true, so no NORTCP field is sent.
     */
    public RecordingStatus startRecording(String macGc, String cameraIP, int cameraPort, String user, String password,
                                          String streamUrl, String videoFile, String videoEncoding) {
        return startRecording(macGc, cameraIP, cameraPort, user, password, streamUrl, videoFile, videoEncoding, true);
    }

    /**
     * Sends START and blocks until a matching reply carries ERROR or RECORDING. Matching STOPPED
     * replies are consumed and the wait goes on. Returns null if the write fails, the input stream
     * can't be opened, a read fails or the stream ends.
     */
    public RecordingStatus startRecording(String macGc, String cameraIP, int cameraPort, String user, String password,
            String streamUrl, String videoFile, String videoEncoding, boolean supportsRtcpOverRtsp) {

        // Colons are removed because a colon separates protocol fields; "11:22:33:44:55:66"
        // becomes "112233445566", the form replies are compared against.
        String mac = macGc.replace(":", "");

        StringBuilder message = new StringBuilder();
        message.append("VIDEORECORDER:START");
        message.append(":").append(mac);
        message.append(":").append(cameraIP);
        message.append(":").append(cameraPort);
        message.append(":").append(user);
        message.append(":").append(password);
        // The password span is taken right after appending. String.valueOf gives "null" for a null
        // password, matching what append wrote, so the span stays right. Example: a password "abc"
        // ending at index 40 spans 37..40, and that span becomes "****" in the logged copy only.
        int passwordEnd = message.length();
        int passwordStart = passwordEnd - String.valueOf(password).length();
        message.append(":").append(streamUrl);
        message.append(":").append(videoFile);
        message.append(":").append(videoEncoding);

        // NORTCP is added as an extra trailing field only when the camera can't carry RTCP over
        // RTSP.
        if (!supportsRtcpOverRtsp) {
            message.append(":").append("NORTCP");
        }

        // password masked for logging
        String loggedMessage = new StringBuilder(message).replace(passwordStart, passwordEnd, "****").toString();

        log.debug("TCPClient::startRecording: message = " + loggedMessage);

        RecordingStatus status = null;

        try {
            // getBytes uses the platform default charset, and no terminator or length prefix is
            // written after the text.
            socket.getOutputStream().write(new String(message).getBytes());
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        BufferedInputStream stream;

        try {
            stream = new BufferedInputStream(socket.getInputStream());
        } catch (IOException ex1) {
            ex1.printStackTrace();
            return null;
        }

        while (true) {
            // A fresh zero-filled buffer is used on each pass. The read count is not kept, so the
            // unfilled tail stays as zero characters, which trim() in the parser strips. Each read
            // is treated as one whole reply.
            byte[] buffer = new byte[128];

            try {
                // A return of -1 means the server closed the stream, which ends the wait with
                // null.
                if (stream.read(buffer, 0, buffer.length ) <= 0) {
                    return null;
                }
            } catch (IOException ex2) {
                ex2.printStackTrace();
                return null;
            }

            String serverMessage = new String(buffer);
            log.debug("TCPClient::startRecording: serverMessage = " + serverMessage);

            ServerMessage parsedMessage = null;

            try {
                parsedMessage = parseServerMessage(serverMessage);
            } catch (ParsingException e) {
                log.error("TCPClient::startRecording: " + e.getMessage());
                // An unparseable reply is logged and skipped, and the wait continues.
                continue;
            }

            // A reply counts only when MAC, camera IP and port all equal the request. The Integer
            // port is unboxed for the comparison. Other replies are logged with the masked
            // request.
            if (parsedMessage.gcMac.equals(mac) && parsedMessage.cameraIp.equals(cameraIP)
                    && parsedMessage.cameraPort == cameraPort) {
                status = parsedMessage.status;
            } else {
                log.info("TCPClient::startRecording: got response, but not for my request: request = "
                        + loggedMessage + " respose = " + serverMessage);
                continue;
            }

            // STOPPED is not a final answer to a start, so the loop keeps reading.
            if (status == RecordingStatus.ERROR || status == RecordingStatus.RECORDING) {
                break;
            }
        }

        return status;
    }

    /**
     * Same exchange as startRecording with a STOP message of MAC, IP and port. It ends on STOPPED
     * or ERROR, while RECORDING replies for the same camera keep it waiting. Returns null on I/O
     * failure or end of stream.
     */
    public RecordingStatus stopRecording(String macGc, String cameraIP, int cameraPort) {

        String mac = macGc.replace(":", "");

        String message = "VIDEORECORDER:STOP:" + mac + ":" + cameraIP + ":" + cameraPort;

        RecordingStatus status = null;

        try {
            socket.getOutputStream().write(new String(message).getBytes());
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        BufferedInputStream stream;

        try {
            stream = new BufferedInputStream(socket.getInputStream());
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        while (true) {
            byte[] buffer = new byte[128];

            try {
                if (stream.read(buffer, 0, buffer.length) <= 0) {
                    return null;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return null;
            }

            String serverMessage = new String(buffer);
            log.debug("TCPClient::stopRecording: serverMessage = " + serverMessage);

            ServerMessage parsedMessage = null;

            try {
                parsedMessage = parseServerMessage(serverMessage);
            } catch (ParsingException e) {
                log.error("TCPClient::stopRecording: " + e.getMessage());
                continue;
            }

            if (parsedMessage.gcMac.equals(mac) && parsedMessage.cameraIp.equals(cameraIP)
                    && parsedMessage.cameraPort == cameraPort) {
                status = parsedMessage.status;
            } else {
                log.info("TCPClient::stopRecording: got response, but not for my request: request = "
                        + message + " respose = " + serverMessage);
                continue;
            }

            if (status == RecordingStatus.STOPPED || status == RecordingStatus.ERROR) {
                break;
            }
        }

        return status;
    }

    /**
     * The IOException is printed, not thrown. The field still holds the closed socket, so later
     * requests fail on the write and return null.
     */
    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields of one parsed reply; after a successful parse, command is always "STATUS".
     */
    class ServerMessage {
        String command;
        String gcMac;
        String cameraIp;
        Integer cameraPort;
        RecordingStatus status;
    }

    /**
     * Expects "VIDEORECORDER:STATUS:mac:ip:port:status". Throws ParsingException on null, on fewer
     * than six fields, on a wrong type or command, on a non-numeric port or on an unknown status.
     * Fields after the sixth are ignored.
     */
    private ServerMessage parseServerMessage(String message) {

        ServerMessage serverMessage = new ServerMessage();

        if (message == null) {
            throw new ParsingException("Invalid server message - message i null");
        }

        // example message:
        //
        // VIDEORECORDER:STATUS:112233445566:192.168.1.10:80:ERROR
        //
        // 0. VIDEORECORDER - message type
        // 1. STATUS
        // 2. 112233445566
        // 3. 192.168.1.10
        // 4. 80
        // 5. ERROR

        String[] splitedMessage = message.trim().split(":");

        if (splitedMessage.length < 6) {
            throw new ParsingException("Invalid server message format (got: " + message + ")");
        }

        String type = splitedMessage[0];

        if (!type.equals("VIDEORECORDER")) {
            throw new ParsingException("Invalid server type - got: "
                    + type + " expected: VIDEORECORDER");
        }

        serverMessage.command = splitedMessage[1];

        if (!serverMessage.command.equals("STATUS")) {
            throw new ParsingException("Invalid command - got: " + serverMessage.command
                    + " expected: STATUS");
        }

        serverMessage.gcMac = splitedMessage[2];

        serverMessage.cameraIp = splitedMessage[3];

        String port = null;

        try {
            port = splitedMessage[4];
            // Integer.parseInt rejects text such as "80a" or "" with NumberFormatException, which
            // is rethrown as ParsingException.
            serverMessage.cameraPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new ParsingException("Invalid server message - port is not a number (got: " + port + ")");
        }

        String status = splitedMessage[5];

        // Matching is exact and case-sensitive, so "recording" is rejected.
        if (status.equals("ERROR")) {
            serverMessage.status = RecordingStatus.ERROR;
        } else if (status.equals("RECORDING")) {
            serverMessage.status = RecordingStatus.RECORDING;
        } else if (status.equals("STOPPED")) {
            serverMessage.status = RecordingStatus.STOPPED;
        } else {
            throw new ParsingException("Invalid status - unexpected value (got: " + status + ")");
        }

        return serverMessage;
    }
}
