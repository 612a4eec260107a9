package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * The HTTP link to the game's score server, base of ScoreService. Each request is one POST to the
 * URL in the JAD property UNITYSERVERURL: a body of an int protocol version, then the command the
 * caller writes; the reply is read whole, so it stays readable after the connection is closed.
 */
public abstract class ConnectionHelper {
    /** The JAD property holding the score server's URL. */
    private static final String SERVER_URL_PROPERTY = "UNITYSERVERURL";

    /** The MIDlet whose JAD names the server; set once by ServerRequestQueue. */
    private static MIDlet midlet;

    public static void setMidlet(MIDlet m) {
        midlet = m;
    }

    /**
     * Opens a POST connection to the score server. Throws IOException when no MIDlet is set or the
     * JAD has no server URL, so every request then fails the way an unreachable server does.
     */
    public static HttpConnection openConnection() throws IOException {
        String url = null;
        if (midlet != null) {
            url = midlet.getAppProperty(SERVER_URL_PROPERTY);
        }
        if (url == null || url.length() == 0) {
            throw new IOException("no " + SERVER_URL_PROPERTY);
        }
        HttpConnection conn = (HttpConnection) Connector.open(url.trim(), Connector.READ_WRITE);
        try {
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
        } catch (IOException e) {
            conn.close();
            throw e;
        }
        return conn;
    }

    /**
     * Opens the request body and writes its first field, the protocol version (every caller sends
     * 1); the caller then writes the command name and its arguments.
     */
    public static DataOutputStream openOutput(HttpConnection conn, int version) throws IOException {
        DataOutputStream out = conn.openDataOutputStream();
        out.writeInt(version);
        return out;
    }

    /**
     * Sends the request and reads the whole reply into memory. A status other than 200 throws
     * IOException. The returned stream does not depend on the connection, so fetchHighScore can
     * close the connection and leave the table to its caller.
     */
    public static DataInputStream openInput(HttpConnection conn) throws IOException {
        if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        InputStream raw = conn.openInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[512];
            int n;
            while ((n = raw.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
        } finally {
            raw.close();
        }
        return new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
    }

    /** Closes whichever of the three is not null; a failed close does not skip the others. */
    public static void closeAll(DataInputStream in, DataOutputStream out, HttpConnection conn) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e) {
            }
        }
    }
}
