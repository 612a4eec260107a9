/*
 * Sends score and user-property requests as remote calls over an HTTP connection from
 * ConnectionHelper. Each call opens a connection and output stream, writes a UTF command name and
 * its arguments, then opens the input stream and reads an int return code, sometimes followed by a
 * UTF string. Exceptions are swallowed, so callers see only the returned code or stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

public final class ScoreService extends ConnectionHelper
{
    public static int lookupUserProp(String name, StringBuffer value)
    {
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        // If any step throws, 0 is returned, so a failure looks the same as a server reply of 0.
        int returnCode = 0;

        try
        {
            conn = openConnection();
            out = openOutput(conn, 1);
            out.writeUTF("LookupUserProp");
            out.writeUTF(name);

            in = openInput(conn);
            returnCode = in.readInt();

            // The trailing string is read only when a buffer is given; otherwise it is left unread
            // when the stream closes.
            if(value != null)
                value.append(in.readUTF());
        } catch(Exception e) { }
        finally
        {
            closeAll(in, out, conn);
        }

        return returnCode;
    }

    public static int setUserProp(String name, String value)
    {
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        int returnCode = 0;

        try
        {
            conn = openConnection();
            out = openOutput(conn, 1);
            out.writeUTF("SetUserProp");
            out.writeUTF(name);
            // DataOutputStream.writeUTF throws on a null value, and the catch turns that into a
            // return of 0.
            out.writeUTF(value);

            in = openInput(conn);
            returnCode = in.readInt();
        } catch(Exception e) { }
        finally
        {
            closeAll(in, out, conn);
        }

        return returnCode;
    }

    public static int addHighScore(int score, String user, String context, StringBuffer errorMsg)
    {
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        // Starting at -1 lets the caller tell a failed exchange from any code the server reads
        // back.
        int returnCode = -1;

        try
        {
            conn = openConnection();
            out = openOutput(conn, 1);
            out.writeUTF("addHighScore");
            out.writeInt(score);
            // Null user and context are sent as empty strings because writeUTF cannot encode null.
            out.writeUTF(user != null ? user : "");
            out.writeUTF(context != null ? context : "");

            in = openInput(conn);
            returnCode = in.readInt();

            if(errorMsg != null)
            errorMsg.append(in.readUTF());
        } catch(Exception e) { }
        finally
        {
            closeAll(in, out, conn);
        }

        return returnCode;
    }

    public static DataInputStream fetchHighScore(int start, int count, String context)
    {
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;

        try
        {
            conn = openConnection();
            out = openOutput(conn, 1);
            out.writeUTF("getHighScore");
            out.writeInt(start);
            out.writeInt(count);
            out.writeUTF(context != null ? context : "");

            in = openInput(conn);
            int returnCode = in.readInt();
            // A negative code means no data follows, so the stream is closed and null is returned.
            if(returnCode < 0)
            {
                in.close();
                in = null;
            }
        } catch(Exception e) {
            // Nulling after closeAll keeps the finally block from closing them twice and makes the
            // method return null.
            closeAll(in, out, conn);
            in = null;
            out = null;
            conn = null;
        }
        finally
        {
            // the input stream is left open for the caller on success
            closeAll(null, out, conn);
        }

        // On success the stream sits just past the return code; the caller reads the rest and must
        // close it.
        return in;
    }
}
