/*
 * Blocking HTTP client that sends JSON requests and multipart uploads to a list of route bases and
 * turns every response of status 400 or above into an ApiError. The route list is built once at
 * class load by decodeAll(), and a system property can replace it. The shared mutable state is
 * baseIdx and BASE, which failover() and resetBase() change under the class lock. call() and
 * upload() retry over the routes and move BASE forward on network-layer failures, so later
 * requests keep using the route that last worked. All requests end in read(), which either returns
 * the body text or throws ApiError.
 */
package com.prirelia.chat;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Blocking HTTP client to the prirelia REST API. Always call from a worker
 * thread (see BaseActivity.async).
 */
public final class Http {
    /**
     * The private constructor leaves only the static members usable.
     */
    private Http() {}

    // XOR key for BLOB_BASES.
    private static final byte[] KEY_DATA = {};

    // Base64 of the XOR-encoded route bases, decoded by decodeAll().
    private static final String[] BLOB_BASES = {
        "",
        "",
        ""
    };

    /**
     * Built once during class initialisation and the same length as BLOB_BASES; its order is the
     * order in which failover() walks the routes.
     */
    private static final String[] BASES = decodeAll();

    /** Index of the current route; a network-layer failure moves on to the next one. */
    private static int baseIdx = 0;
    /**
     * This is the root that callInner, uploadInner and open put in front of every relative path,
     * and it is kept equal to BASES[baseIdx].
     */
    public static String BASE = BASES[0];
    /**
     * This always returns the first route, whatever the current index is.
     */
    public static String base() { return BASES[0]; }
    public static synchronized int baseIndex() { return baseIdx; }
    /**
     * Clamps the index, so with three routes -1 gives BASES[0] and 7 gives BASES[2].
     */
    public static synchronized String baseAt(int i) { return BASES[Math.max(0, Math.min(BASES.length - 1, i))]; }
    /**
     * Wraps around, so with three routes index 2 goes back to 0.
     */
    public static synchronized void failover() { baseIdx = (baseIdx + 1) % BASES.length; BASE = BASES[baseIdx]; }
    public static synchronized void resetBase() { baseIdx = 0; BASE = BASES[0]; }

    /** Quick liveness probe of one route: GET /api/health → {ok:true}. Blocking; call off-thread. */
    public static boolean probe(String base, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            // probe uses the base it is given and never reads or changes BASE or baseIdx.
            c = (HttpURLConnection) new URL(base + "/api/health").openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestMethod("GET");
            int code = c.getResponseCode();
            if (code != 200) return false;
            String s = slurp(c.getInputStream());
            // This is a plain substring test, so only these two spellings count as healthy.
            return s.contains("\"ok\":true") || s.contains("\"ok\": true");
        } catch (Exception e) {
            // Any failure, including a timeout or a bad URL, is reported as false rather than
            // thrown.
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Opens a connection to url; a path starting with "/" is on BASE. */
    public static HttpURLConnection open(String url) throws Exception {
        // An absolute URL is used unchanged, and "/api/x" becomes BASE + "/api/x".
        return (HttpURLConnection) new URL(url.startsWith("/") ? BASE + url : url).openConnection();
    }

    /**
     * read() throws this for HTTP status 400 or above, and call() and upload() use it to tell a
     * server answer apart from a network failure.
     */
    public static class ApiError extends Exception {
        public final int status; public final String detail;
        public ApiError(int status, String detail) { super(detail); this.status = status; this.detail = detail; }
    }

    public static String get(String path, String token) throws Exception { return call("GET", path, null, token); }
    public static String post(String path, String json, String token) throws Exception { return call("POST", path, json, token); }
    public static String patch(String path, String json, String token) throws Exception { return call("PATCH", path, json, token); }
    public static String del(String path, String token) throws Exception { return call("DELETE", path, null, token); }

    /**
     * At most BASES.length attempts are made. With three routes, a 503 on attempt 0 waits 400 ms
     * and retries the same BASE without failover; a second 503 is then thrown because i is no
     * longer 0. A 5xx retry therefore uses up one route attempt.
     */
    private static String call(String method, String path, String body, String token) throws Exception {
        // On a network-layer failure (timeout / connect / DNS) move on to the next route.
        // A 5xx on the first attempt is retried once; any other API error is thrown as-is.
        for (int i = 0; i < BASES.length; i++) {
            try {
                return callInner(method, path, body, token);
            } catch (ApiError e) {
                if (e.status >= 500 && i == 0) { sleepQuiet(400); continue; }
                throw e; // 4xx, or 5xx after the retry
            } catch (Exception netErr) {
                sleepQuiet(300); failover(); // try the next route
            }
        }
        // This is reached only when every attempt ended in a non-API exception; the message is
        // empty.
        throw new Exception("");
    }

    /**
     * An interrupt only shortens the wait, and catching it leaves the thread's interrupt flag
     * cleared.
     */
    private static void sleepQuiet(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

    private static String callInner(String method, String path, String body, String token) throws Exception {
        // BASE is read on every attempt, so a failover() between attempts sends the retry to the
        // next route.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(8000);
        c.setReadTimeout(30000);
        c.setRequestProperty("Accept", "application/json");
        // The Authorization header is added only for a non-null, non-empty token.
        if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Content-Length is the UTF-8 byte count, not the character count, and must match the
            // bytes written.
            c.setFixedLengthStreamingMode(data.length);
            OutputStream os = c.getOutputStream(); os.write(data); os.close();
        }
        // For status 400 or above read() throws ApiError, which call() catches to decide on a
        // retry.
        return read(c);
    }

    /** Multipart upload of one file field. fields may be null. */
    public static String upload(String path, String token, java.util.Map<String, String> fields,
                                String fileName, String mime, byte[] data) throws Exception {
        // Failover on network-layer failure only; a 4xx/5xx is a real answer (no retry).
        for (int i = 0; i < BASES.length; i++) {
            // Each attempt rebuilds the whole multipart body with a fresh boundary.
            try {
                return uploadInner(path, token, fields, fileName, mime, data);
            } catch (ApiError e) {
                throw e; // real API answer
            } catch (Exception e) {
                sleepQuiet(300); failover();
            }
        }
        throw new Exception("");
    }

    private static String uploadInner(String path, String token, java.util.Map<String, String> fields,
                                      String fileName, String mime, byte[] data) throws Exception {
        // The boundary depends only on the current time in milliseconds and is not checked against
        // the file bytes.
        String boundary = "----prirelia" + System.currentTimeMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // fields itself may be null, but each value is written with getBytes and so must not be
        // null.
        if (fields != null) {
            for (java.util.Map.Entry<String, String> f : fields.entrySet()) {
                out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(("Content-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(f.getValue().getBytes(StandardCharsets.UTF_8));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        // The file part is always named "file", and fileName and mime go into the headers exactly
        // as given.
        out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Content-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        // The delimiter with a trailing "--" closes the multipart body.
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The complete body is held in memory, so its exact length is known for fixed-length
        // streaming.
        byte[] body = out.toByteArray();

        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod("POST");
        // Uploads allow 120 s for reading the response, against 30 s for the JSON calls.
        c.setConnectTimeout(8000); c.setReadTimeout(120000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        c.setFixedLengthStreamingMode(body.length);
        OutputStream os = c.getOutputStream(); os.write(body); os.close();
        return read(c);
    }

    /**
     * Picks the error stream for status 400 or above; if that stream is null the text is empty.
     * The detail is the JSON "detail" field when it is a non-empty string, and any parse failure
     * keeps the default.
     */
    private static String read(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = in == null ? "" : slurp(in);
        if (code >= 400) {
            String detail = "" + code + ")";
            try {
                String d = Json.str(Json.obj(Json.parse(text)).get("detail"));
                if (!d.isEmpty()) detail = d;
            } catch (Exception ignore) {}
            throw new ApiError(code, detail);
        }
        return text;
    }

    /**
     * Reads until read() returns 0 or less, closes the stream, then decodes all the bytes as UTF-8
     * in one go.
     */
    private static String slurp(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** 启动时一次性解码出明文 base 列表。 */
    private static String[] decodeAll() {
        // If the prirelia.base property is set, every slot holds that one value. decode() is still
        // evaluated as the default argument for each slot.
        String[] out = new String[BLOB_BASES.length];
        // The setting prirelia.base (e.g. http://127.0.0.1:8787) points every route at that server.
        for (int i = 0; i < BLOB_BASES.length; i++) out[i] = System.getProperty("prirelia.base", decode(BLOB_BASES[i]));
        return out;
    }

    private static String decode(String b64) {
        // NO_WRAP decodes input that has no line breaks; each byte is then XORed in place before
        // the UTF-8 conversion.
        byte[] raw = Base64.decode(b64, Base64.NO_WRAP);
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) (raw[i] ^ KEY_DATA[i % KEY_DATA.length]);
        }
        return new String(raw, java.nio.charset.StandardCharsets.UTF_8);
    }
}
