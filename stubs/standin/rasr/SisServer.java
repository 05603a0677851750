/* Stand-in for the Huawei cloud's token service (IAM, POST /v3/auth/tokens: a password request scoped to a region
 * gets a token in the X-Subject-Token header) and its real-time speech recognition (a WebSocket under /v1/: START
 * with audio_format pcm16k16bit, binary 16 kHz 16-bit mono PCM, END). It finds the stretches of voice by their
 * loudness in 20 ms frames (vad_tail ms of quiet ends one, vad_head ms without voice is EXCEEDED_SILENCE) and
 * answers EVENT, RESULT (interim ones when asked) and END; a segment's text names its time span. It understands
 * no words. One server at the address stubs/hosts gives both hosts, on the given port, a thread a connection. */
package standin.rasr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SisServer {
    private static final int FRAME_BYTES = 640;
    private final ServerSocket server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public SisServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("sis-ext.cn-north-4.myhuaweicloud.com"));
    }

    public SisServer start() {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            if (requestLine[0].equals("POST") && requestLine[1].equals("/v3/auth/tokens")) {
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                in.readFully(body);
                issueToken(new String(body, StandardCharsets.UTF_8), out);
            } else if (requestLine[1].startsWith("/v1/") && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                if (!tokens.contains(headers.getOrDefault("x-auth-token", ""))) {
                    reply(out, "401 Unauthorized", "", "{\"error_code\":\"SIS.0101\",\"error_msg\":\"token invalid\"}");
                    return;
                }
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                        (headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                        + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                new Recognition(in, out).run();
            } else {
                reply(out, "404 Not Found", "", "{}");
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private void issueToken(String body, OutputStream out) throws Exception {
        JSONObject auth = JSON.parseObject(body).getJSONObject("auth");
        JSONObject identity = auth.getJSONObject("identity");
        JSONObject project = auth.getJSONObject("scope").getJSONObject("project");
        if (!identity.getJSONArray("methods").contains("password") || project == null || project.getString("name") == null) {
            reply(out, "400 Bad Request", "", "{\"error\":{\"code\":400,\"message\":\"bad auth request\"}}");
            return;
        }
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest((body + System.nanoTime()).getBytes(StandardCharsets.UTF_8)));
        tokens.add(token);
        JSONObject reply = new JSONObject();
        reply.put("token", new JSONObject().fluentPut("methods", identity.getJSONArray("methods"))
                .fluentPut("project", project).fluentPut("user", identity.getJSONObject("password").getJSONObject("user").fluentRemove("password")));
        reply(out, "201 Created", "X-Subject-Token: " + token + "\r\n", reply.toJSONString());
    }

    private static void reply(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Type: application/json;charset=UTF-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }

    /** One recognition session on an open WebSocket. */
    private static class Recognition {
        private final DataInputStream in;
        private final OutputStream out;
        private final String traceId = UUID.randomUUID().toString();
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private JSONObject config;
        private int frame;
        private int voiceStart = -1;
        private int quiet;
        private boolean heardVoice;
        private boolean headReported;
        private boolean closing;

        Recognition(DataInputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void run() throws IOException {
            while (true) {
                int b0 = in.readUnsignedByte();
                int b1 = in.readUnsignedByte();
                long length = b1 & 0x7f;
                if (length == 126) length = in.readUnsignedShort();
                else if (length == 127) length = in.readLong();
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) in.readFully(mask);
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                int opcode = b0 & 0x0f;
                if (opcode == 8) {
                    if (!closing) send(8, new byte[0]);
                    return;
                } else if (opcode == 1) {
                    command(JSON.parseObject(new String(payload, StandardCharsets.UTF_8)));
                } else if (opcode == 2 && config != null && !closing) {
                    audio(payload);
                } else if (opcode == 9) {
                    send(10, payload);
                }
            }
        }

        private void command(JSONObject message) throws IOException {
            if ("START".equals(message.getString("command"))) {
                config = message.getJSONObject("config");
                if (!"pcm16k16bit".equals(config.getString("audio_format"))) {
                    sendJson(new JSONObject().fluentPut("resp_type", "ERROR").fluentPut("error_code", "SIS.0301")
                            .fluentPut("error_msg", "audio_format not supported"));
                    config = null;
                    return;
                }
                sendJson(new JSONObject().fluentPut("resp_type", "START"));
            } else if ("END".equals(message.getString("command"))) {
                if (!"true".equals(message.getString("cancel")) && voiceStart >= 0) {
                    segment(frame, true);
                }
                sendJson(new JSONObject().fluentPut("resp_type", "END").fluentPut("reason", "NORMAL"));
                closing = true;
                send(8, new byte[] { 0x03, (byte) 0xE8 });
            }
        }

        private void audio(byte[] data) throws IOException {
            pending.write(data);
            byte[] all = pending.toByteArray();
            int used = 0;
            for (; used + FRAME_BYTES <= all.length; used += FRAME_BYTES, frame++) {
                long sum = 0;
                for (int i = used; i < used + FRAME_BYTES; i += 2) {
                    int v = (short) ((all[i] & 0xff) | all[i + 1] << 8);
                    sum += (long) v * v;
                }
                boolean voice = Math.sqrt(sum / (FRAME_BYTES / 2.0)) > 500;
                if (voice) {
                    if (voiceStart < 0) {
                        voiceStart = frame;
                        heardVoice = true;
                        event("VOICE_START");
                    }
                    quiet = 0;
                    if ("yes".equals(config.getString("interim_results")) && (frame - voiceStart) % 25 == 24) {
                        segment(frame + 1, false);
                    }
                } else if (voiceStart >= 0 && ++quiet * 20 >= config.getIntValue("vad_tail")) {
                    segment(frame - quiet + 1, true);
                    event("VOICE_END");
                } else if (!heardVoice && !headReported && (frame + 1) * 20 >= config.getIntValue("vad_head")) {
                    headReported = true;
                    event("EXCEEDED_SILENCE");
                }
            }
            pending.reset();
            pending.write(all, used, all.length - used);
        }

        private void segment(int end, boolean isFinal) throws IOException {
            JSONObject result = new JSONObject().fluentPut("text",
                    String.format(Locale.ROOT, "%.1f秒至%.1f秒有语音", voiceStart * 0.02, end * 0.02)).fluentPut("score", 1.0);
            JSONObject segment = new JSONObject().fluentPut("start_time", voiceStart * 20).fluentPut("end_time", end * 20)
                    .fluentPut("is_final", isFinal).fluentPut("result", result);
            sendJson(new JSONObject().fluentPut("resp_type", "RESULT").fluentPut("segments", new JSONArray().fluentAdd(segment)));
            if (isFinal) {
                voiceStart = -1;
            }
        }

        private void event(String name) throws IOException {
            sendJson(new JSONObject().fluentPut("resp_type", "EVENT").fluentPut("event", name));
        }

        private void sendJson(JSONObject message) throws IOException {
            send(1, message.fluentPut("trace_id", traceId).toJSONString().getBytes(StandardCharsets.UTF_8));
        }

        private void send(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream frameOut = new ByteArrayOutputStream();
            frameOut.write(0x80 | opcode);
            if (payload.length < 126) {
                frameOut.write(payload.length);
            } else {
                frameOut.write(126);
                frameOut.write(payload.length >> 8);
                frameOut.write(payload.length);
            }
            frameOut.write(payload);
            out.write(frameOut.toByteArray());
            out.flush();
        }
    }
}
