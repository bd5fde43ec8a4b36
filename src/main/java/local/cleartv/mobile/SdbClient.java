/*
 * Speaks a framed TV developer protocol over TCP: every message has a 24-byte little-endian header
 * with a byte-sum checksum and the inverted command as magic. The public constructor connects to
 * Samsung SDB on port 26101 without authentication; the three-argument constructor performs an ADB
 * handshake through Auth and sets adb, which changes how push frames its records. After
 * connecting, one stream is used at a time: open assigns ids, shellUntil reads WRTE output until
 * CLSE or a pattern, and push writes sync records through writeChannel. Data that arrives while a
 * stream is opened or written is kept in pending for the next reader.
 */
package local.cleartv.mobile;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Pattern;

public final class SdbClient implements Closeable {
    /**
     * sign receives the TV's 20-byte challenge; publicKey is offered when the signature is not
     * accepted.
     */
    interface Auth { byte[] sign(byte[] challenge) throws Exception; byte[] publicKey() throws Exception; }
    public interface Progress { void update(int percent); }
    static class Frame {
        int cmd, arg0, arg1; byte[] data;
    }

    private Socket socket; private InputStream in; private OutputStream out;
    /**
     * Holds bytes received on the current stream that no caller has consumed yet; open resets it.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Local stream ids start at 97 and grow with each open. maxPayload is the per-WRTE payload size,
     * never above 4096.
     */
    private int next = 97, maxPayload = 4096, local, remote;
    private boolean adb;

    /**
     * Up to three attempts; each failure closes the socket and waits 350 ms, and after the last
     * one the error is turned into guidance by connectionFailure.
     */
    public SdbClient(String host) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, 26101), 5000);
                socket.setSoTimeout(6000); in = socket.getInputStream(); out = socket.getOutputStream();
                send("CNXN", 0x01000000, 4096, bytes("host::cleartv-mobile\0"));
                Frame frame = read();
                // Thrown inside the retry block, so an AUTH reply is also retried three times
                // before its message is reported.
                if (frame.cmd == code("AUTH")) throw new IOException("This model needs secure developer authentication, which this preview does not support yet");
                if (frame.cmd != code("CNXN")) throw new IOException("Developer connection refused");
                // The peer's arg1 sets the payload size, capped at 4096, with zero or negative
                // falling back to 4096: 1024 gives 1024, 262144 gives 4096.
                maxPayload = Math.min(4096, frame.arg1 > 0 ? frame.arg1 : 4096); socket.setSoTimeout(20000); return;
            } catch (IOException error) {
                last = error; close();
                try { Thread.sleep(350L); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
            }
        }
        throw new IOException(connectionFailure(last), last);
    }

    SdbClient(String host, int port, Auth auth) throws IOException {
        adb = true;
        try {
            socket = new Socket(); socket.connect(new InetSocketAddress(host, port), 5000);
            // The 45-second timeout leaves time for approval on the TV; it drops to 20 seconds
            // once connected.
            socket.setSoTimeout(45000); in = socket.getInputStream(); out = socket.getOutputStream();
            send("CNXN", 0x01000000, 4096, bytes("host::tvmorph\0"));
            // First answer the token challenge with a signature, then offer the public key for approval on the TV
            for (int i = 0; i < 4; i++) {
                Frame frame = read();
                if (frame.cmd == code("CNXN")) { maxPayload = Math.min(4096, frame.arg1 > 0 ? frame.arg1 : 4096); socket.setSoTimeout(20000); return; }
                // Each AUTH must be a type-1 token of 20 bytes; a third AUTH after the signature
                // and the key means the TV refused both.
                if (frame.cmd != code("AUTH") || frame.arg0 != 1 || frame.data.length != 20) throw new IOException("Unsupported ADB handshake");
                if (i == 0) send("AUTH", 2, 0, auth.sign(frame.data));
                else if (i == 1) send("AUTH", 3, 0, auth.publicKey());
                else throw new IOException("ADB authorisation was rejected. Approve the phone on the TV and retry.");
            }
            throw new IOException("ADB authorisation did not complete");
        } catch (Exception error) { close(); throw new IOException("Fire TV ADB: " + error.getMessage(), error); }
    }

    /**
     * The four ASCII bytes are read little-endian, so writing the int back little-endian restores
     * the original byte order on the wire.
     */
    static int code(String value) { return ByteBuffer.wrap(value.getBytes(StandardCharsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).getInt(); }
    static byte[] littleEndian(int value) { return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(); }
    static byte[] bytes(String value) { return value.getBytes(StandardCharsets.UTF_8); }
    /**
     * Loops because a single read may return fewer bytes than asked; end of stream becomes
     * EOFException.
     */
    static byte[] exact(InputStream source, int length) throws IOException {
        byte[] result = new byte[length]; int offset = 0;
        while (offset < length) { int read = source.read(result, offset, length - offset); if (read < 0) throw new EOFException("The TV closed the connection"); offset += read; }
        return result;
    }

    private void send(String command, int arg0, int arg1, byte[] data) throws IOException {
        // Bytes are summed as unsigned values, so {0xFF, 0x01} gives 256.
        int sum = 0; for (byte value : data) sum += value & 0xff;
        // Header: command, two arguments, payload length, byte sum and inverted command as magic
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(code(command)).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~code(command));
        out.write(header.array()); out.write(data); out.flush();
    }

    private Frame read() throws IOException {
        ByteBuffer header = ByteBuffer.wrap(exact(in, 24)).order(ByteOrder.LITTLE_ENDIAN);
        Frame frame = new Frame();
        frame.cmd = header.getInt(); frame.arg0 = header.getInt(); frame.arg1 = header.getInt();
        int length = header.getInt(); int checksum = header.getInt(); int magic = header.getInt();
        // Length and magic are checked before the payload is read, so a corrupt header cannot
        // trigger a large allocation.
        if (length < 0 || length > 4 * 1024 * 1024 || magic != ~frame.cmd) throw new IOException("Invalid SDB response");
        frame.data = exact(in, length);
        int sum = 0; for (byte value : frame.data) sum += value & 0xff;
        if (checksum != sum) throw new IOException("SDB checksum mismatch");
        return frame;
    }

    static String connectionFailure(IOException error) {
        if (error instanceof ConnectException) {
            return "Samsung installation port 26101 refused the connection. Confirm Host PC IP matches this phone, then fully restart the TV. The app has not been sent.";
        }
        if (error instanceof SocketTimeoutException) {
            return "Samsung installation connection timed out. Check the TV IP and local network access. The app has not been sent.";
        }
        return error.getMessage() == null ? "Samsung developer connection failed." : error.getMessage();
    }

    /**
     * Each open takes a new local id and clears remote and pending. A first WRTE is accepted in
     * place of OKAY: its data is kept and acknowledged. Frames for other ids or commands are
     * skipped.
     */
    private void open(String service) throws IOException {
        local = next++; remote = 0; pending.reset(); send("OPEN", local, 0, bytes(service + "\0"));
        while (true) {
            Frame frame = read();
            if (frame.cmd == code("OKAY") && frame.arg1 == local) { remote = frame.arg0; return; }
            if (frame.cmd == code("WRTE") && frame.arg1 == local) { remote = frame.arg0; pending.write(frame.data); send("OKAY", local, remote, new byte[0]); return; }
            if (frame.cmd == code("CLSE") && frame.arg1 == local) throw new IOException("The TV rejected " + service.split(":")[0]);
        }
    }

    /**
     * Best effort: send errors are swallowed so closing a stream never masks the result.
     */
    private void channelClose() { try { send("CLSE", local, remote, new byte[0]); } catch (Exception ignored) {} }

    public synchronized String shell(String command) throws IOException { return shellUntil(command, null); }

    /**
     * Output, including data kept by open, is matched against finished after every WRTE; a match
     * closes the stream early, otherwise CLSE ends it. Output above 4 MiB fails, and the result is
     * trimmed.
     */
    public synchronized String shellUntil(String command, Pattern finished) throws IOException {
        open("shell:" + command); ByteArrayOutputStream text = new ByteArrayOutputStream(); text.write(pending.toByteArray()); pending.reset();
        if (finished != null && finished.matcher(text.toString("UTF-8")).find()) { channelClose(); return text.toString("UTF-8").trim(); }
        while (true) {
            // Frames for other stream ids are skipped, including late ones from earlier streams.
            Frame frame = read(); if (frame.arg1 != local) continue;
            if (frame.cmd == code("WRTE")) {
                text.write(frame.data); if (text.size() > 4 * 1024 * 1024) throw new IOException("TV output too large");
                send("OKAY", local, remote, new byte[0]); if (finished != null && finished.matcher(text.toString("UTF-8")).find()) { channelClose(); return text.toString("UTF-8").trim(); }
            } else if (frame.cmd == code("CLSE")) { channelClose(); return new String(text.toByteArray(), StandardCharsets.UTF_8).trim(); }
        }
    }

    /**
     * Every chunk must be acknowledged before the next; WRTE frames arriving meanwhile go to
     * pending and are acknowledged so the peer is not stalled.
     */
    private void writeChannel(byte[] data) throws IOException {
        for (int offset = 0; offset < data.length;) {
            // Sends at most maxPayload bytes, then waits for OKAY. For example, 10000 bytes with maxPayload 4096
            // go as 4096, 4096 and 1808.
            send("WRTE", local, remote, Arrays.copyOfRange(data, offset, Math.min(data.length, offset + maxPayload)));
            while (true) {
                Frame frame = read(); if (frame.arg1 != local) continue;
                if (frame.cmd == code("OKAY")) { offset += maxPayload; break; }
                if (frame.cmd == code("WRTE")) { pending.write(frame.data); send("OKAY", local, remote, new byte[0]); continue; }
                if (frame.cmd == code("CLSE")) throw new IOException("TV closed the file transfer");
            }
        }
    }

    /**
     * A record is the tag, the little-endian payload length, then the payload: 65536 data bytes
     * make 65544, which writeChannel sends as sixteen 4096-byte frames and one of 8 bytes.
     */
    private void sync(String tag, byte[] payload) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(bytes(tag)); data.write(littleEndian(payload.length)); data.write(payload);
        writeChannel(data.toByteArray());
    }

    /**
     * Sends SEND with the path, then DATA records of 64 KiB, then DONE with the current Unix
     * seconds, and reads the TV's status. For 100000 bytes progress reports 65 and then 100; empty
     * data sends no DATA and reports nothing.
     */
    public synchronized void push(byte[] data, String remotePath, Progress progress) throws IOException {
        open("sync:");
        // For ADB the path carries the suffix ",33188".
        sync("SEND", bytes(adb ? remotePath + ",33188" : remotePath));
        for (int offset = 0; offset < data.length; offset += 65536) {
            sync("DATA", Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 65536)));
            if (progress != null) progress.update((int)(Math.min(data.length, offset + 65536) * 100L / data.length));
        }
        // For ADB the timestamp sits where a length would be, giving 8 bytes; the SDB path adds a
        // length of 4, giving 12 bytes.
        if (adb) { ByteArrayOutputStream done = new ByteArrayOutputStream(); done.write(bytes("DONE")); done.write(littleEndian((int)(System.currentTimeMillis() / 1000))); writeChannel(done.toByteArray()); }
        else sync("DONE", littleEndian((int)(System.currentTimeMillis() / 1000)));
        // At least 8 reply bytes are gathered, some possibly already kept by writeChannel; the
        // first 4 are the status, and anything but "OKAY" fails with the whole reply.
        while (pending.size() < 8) {
            Frame frame = read(); if (frame.arg1 != local) continue;
            if (frame.cmd == code("WRTE")) { pending.write(frame.data); send("OKAY", local, remote, new byte[0]); }
            else if (frame.cmd == code("CLSE")) throw new IOException("File transfer was not confirmed");
        }
        byte[] result = pending.toByteArray(); String status = new String(result, 0, 4, StandardCharsets.US_ASCII);
        channelClose(); pending.reset();
        if (!status.equals("OKAY")) throw new IOException("File transfer failed: " + new String(result, StandardCharsets.UTF_8));
    }

    public void timeout(int milliseconds) throws IOException { socket.setSoTimeout(milliseconds); }
    @Override public void close() { try { if (socket != null) socket.close(); } catch (IOException ignored) {} }

    /**
     * Command-line use: args[0] is the TV host whose shell output is printed; an optional args[1]
     * file is pushed to a fixed path.
     */
    public static void main(String[] args) throws Exception {
        try (SdbClient sdb = new SdbClient(args[0])) {
            System.out.println(sdb.shell("0 getduid"));
            if (args.length > 1) {
                byte[] data = Files.readAllBytes(Paths.get(args[1]));
                sdb.push(data, "/home/owner/share/tmp/sdk_tools/ClearMobile.wgt", null);
                System.out.println("Transferred " + data.length + " bytes");
            }
        }
    }
}
