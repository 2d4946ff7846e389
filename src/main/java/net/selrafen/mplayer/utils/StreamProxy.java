/*
 * Runs a local HTTP/1.0 server: init binds the socket, start launches the accept loop on its own
 * thread, and each accepted connection gets a further thread that parses the request line, picks a
 * local or remote source from the fields of the path and streams it back. init must run before
 * start, which does nothing without a bound socket. stop clears isRunning and closes the socket,
 * which makes the blocked accept throw and the loop end. ClearCache deletes a folder under the
 * external cache root, including the cache folder that streamRemote fills.
 */
package net.selrafen.mplayer.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

/**
 * A local HTTP server on 127.0.0.1:2323 that feeds MediaPlayer. Each request path holds fields
 * joined with '&':
 * <ul>
 * <li>{@code /album&key&path} streams the cached file at path;</li>
 * <li>{@code /album&remoteUrl&cache&key&name} fetches remoteUrl (sending key as its access-key
 * header), streams it and writes it into the cache folder as name.</li>
 * </ul>
 * A fetched track is written under a temporary name and renamed only when it is complete, so an
 * interrupted download never looks cached.
 */
public class StreamProxy implements Runnable {
    private static final String TAG = "StreamProxy";
    private static final int PORT = 2323;
    /** The cache folders live here, on external storage. */
    private static final String CACHE_ROOT = "/SelraFen.net/";

    private ServerSocket socket;
    private Thread thread;
    /**
     * volatile so the accept thread sees stop's write at once; run tests it after every accept.
     */
    private volatile boolean isRunning;

    public void init() {
        try {
            // Created unbound because setReuseAddress must be set before bind; it lets a restarted
            // proxy rebind the port while an old socket lingers. Binding to the loopback address
            // keeps connections to this device.
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        } catch (IOException e) {
            Log.e(TAG, "Error initializing server", e);
            // A null socket marks the failure; start checks it and refuses to run.
            socket = null;
        }
    }

    public void start() {
        if (socket == null) {
            Log.e(TAG, "Cannot start proxy; it has not been initialized.");
            return;
        }
        isRunning = true;
        thread = new Thread(this, TAG);
        thread.start();
    }

    public void stop() {
        isRunning = false;
        if (socket != null) {
            try {
                // Closing makes the blocked accept in run throw, and the loop ends because
                // isRunning is already false.
                socket.close();
            } catch (IOException e) {
            }
        }
        if (thread != null) {
            // Client threads already serving are not stopped; they end when their streams end or
            // fail.
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Deletes the named cache folder and everything in it.
     */
    public void ClearCache(String folder) {
        // For example ClearCache("cache") removes everything streamRemote has cached.
        deleteRecursive(cacheFolder(folder));
    }

    private static File cacheFolder(String folder) {
        // The external storage root, then CACHE_ROOT, then folder.
        return new File(Environment.getExternalStorageDirectory() + CACHE_ROOT + folder);
    }

    private static void deleteRecursive(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Children go first because delete fails on a non-empty folder; failures are ignored.
        file.delete();
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                // Blocks until a client connects; each client gets its own thread so a long stream
                // doesn't hold up the next request.
                final Socket client = socket.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(client);
                    }
                }, TAG + "-client").start();
            } catch (IOException e) {
                // After stop the closed socket makes accept throw; that exit is expected and not
                // logged.
                if (isRunning) {
                    Log.e(TAG, "Error accepting a connection", e);
                }
            }
        }
    }

    private void serve(Socket client) {
        try {
            String target = readRequestTarget(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // A missing request line, or a target that is not a path, gets a 400 with no body.
            if (target == null || !target.startsWith("/")) {
                writeStatus(out, "400 Bad Request");
                return;
            }
            // Drops the leading slash, then splits on every '&', including any inside the remote
            // URL or the path; the branches below rejoin the middle fields.
            String[] fields = target.substring(1).split("&");
            int n = fields.length;
            // The cache form is recognised by cache in the third field from the end, so the remote
            // URL may itself hold '&'. Example: /album&u?x=1&y=2&cache&K&t gives six fields;
            // fields 1 and 2 rejoin as u?x=1&y=2, the key is K and the name t.
            if (n >= 5 && "cache".equals(fields[n - 3])) {
                String remote = TextUtils.join("&", Arrays.copyOfRange(fields, 1, n - 3));
                streamRemote(out, remote, fields[n - 2], fields[n - 1]);
            } else if (n >= 3) {
                String path = TextUtils.join("&", Arrays.copyOfRange(fields, 2, n));
                streamLocal(out, new File(path));
            } else {
                // Fewer than three fields can't name a file.
                writeStatus(out, "400 Bad Request");
            }
        } catch (IOException e) {
            // A failed read or write ends only this client's thread and is logged at debug level.
            Log.d(TAG, "Client connection ended: " + e.getMessage());
        } finally {
            try {
                // Closing ends the response; without a Content-Length the player learns the body
                // is over this way.
                client.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the request head and returns the request target of its first line, or null.
     */
    private static String readRequestTarget(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        // Reads byte by byte so nothing past the head is consumed; each byte becomes one char,
        // which suffices for an ASCII request line.
        while ((c = in.read()) != -1) {
            head.append((char) c);
            int len = head.length();
            // Stops at a blank line, CRLF or bare LF, or after 16384 characters, so a head that
            // never ends can't grow the buffer without limit.
            if (len >= 4 && head.substring(len - 4).equals("\r\n\r\n")
                    || len >= 2 && head.substring(len - 2).equals("\n\n")
                    || len > 16384) {
                break;
            }
        }
        // Only the first line matters: GET /x HTTP/1.1 gives /x, and a line with no space gives
        // null.
        String[] requestLine = head.toString().split("\r?\n", 2)[0].split(" ");
        return requestLine.length >= 2 ? requestLine[1] : null;
    }

    private static void writeStatus(OutputStream out, String status) throws IOException {
        // Content-Length 0 tells the player there is no body.
        out.write(("HTTP/1.0 " + status + "\r\nContent-Length: 0\r\n\r\n").getBytes("US-ASCII"));
        out.flush();
    }

    private static void writeHead(OutputStream out, long length) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n");
        // A negative length means the remote sent none; the header is left out and the closing
        // connection ends the body.
        if (length >= 0) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes("US-ASCII"));
    }

    private static void streamLocal(OutputStream out, File file) throws IOException {
        if (!file.isFile()) {
            writeStatus(out, "404 Not Found");
            return;
        }
        InputStream in = new FileInputStream(file);
        try {
            // The file's length is known, so the player gets a Content-Length.
            writeHead(out, file.length());
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    /**
     * Streams remote to the client while writing it to the cache as name. The copy is kept only
     * when the whole body arrived and the client took all of it.
     */
    private static void streamRemote(OutputStream out, String remote, String key, String name) throws IOException {
        HttpURLConnection connection;
        InputStream in;
        try {
            // Failures before any bytes are sent become a 502, so the player gets a status instead
            // of a broken stream.
            connection = (HttpURLConnection) new URL(remote).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("access-key", key);
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes a 502 and nothing is cached.
            if (code < 200 || code > 299) {
                Log.e(TAG, "Remote answered " + code + " for " + remote);
                writeStatus(out, "502 Bad Gateway");
                return;
            }
            in = connection.getInputStream();
        } catch (IOException e) {
            Log.e(TAG, "Cannot reach " + remote, e);
            writeStatus(out, "502 Bad Gateway");
            return;
        }

        // -1 when the remote sends no length; writeHead then leaves the header out and the copy
        // can't be checked against it.
        long length = connection.getContentLength();
        File folder = cacheFolder("cache");
        File target = new File(folder, name);
        // The thread id in the temporary name keeps two clients fetching the same track from
        // writing one file.
        File partial = new File(folder, name + "." + Thread.currentThread().getId() + ".part");
        FileOutputStream cache = null;
        // If the folder can't be made or the file opened, cache stays null and the track still
        // streams, uncached.
        if (folder.isDirectory() || folder.mkdirs()) {
            try {
                cache = new FileOutputStream(partial);
            } catch (IOException e) {
                Log.e(TAG, "Cannot cache " + name, e);
            }
        }

        boolean complete = false;
        try {
            writeHead(out, length);
            byte[] buffer = new byte[8192];
            long total = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // A failed cache write drops caching for the rest of the stream but keeps feeding
                // the player.
                if (cache != null) {
                    try {
                        cache.write(buffer, 0, count);
                    } catch (IOException e) {
                        Log.e(TAG, "Cannot cache " + name, e);
                        cache.close();
                        cache = null;
                        partial.delete();
                    }
                }
                // A failed write to the player throws past the complete flag, so the finally block
                // deletes the partial file.
                out.write(buffer, 0, count);
                total += count;
            }
            out.flush();
            // With a known length, say 5000000, the copy counts only if total reached 5000000, so
            // an early end of stream leaves it false; with no length any clean end counts.
            complete = length < 0 || total == length;
        } finally {
            in.close();
            connection.disconnect();
            if (cache != null) {
                try {
                    cache.close();
                } catch (IOException e) {
                    // A failed close may have lost buffered bytes, so the copy is not kept.
                    complete = false;
                }
                // The part file replaces the cached name only when complete; when incomplete or
                // when the rename fails it is deleted, so no half file remains.
                if (!(complete && partial.renameTo(target))) {
                    partial.delete();
                }
            }
        }
    }
}
