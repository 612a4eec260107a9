/*
 * Shows a full-screen splash image for a counted duration, then hands control to the game. The
 * constructor loads the image through readDecrypted and decryptPayload, which check and decrypt
 * the resource using a SHA-1 digest (resetSha1, sha1Update, sha1Digest) and an RC4 stream (setKey,
 * rc4Crypt). Both keep their state in instance fields, so each digest must start with resetSha1.
 * startLoop runs the paced repaint loop on its own thread, and when the time runs out startGame
 * asks the CERRushMIDlet to prepare and show the game.
 */
package unnamed;

import com.ixtatec.errush.CERRushMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements java.lang.Runnable
{
    /**
     * Static, so every instance shares it; the constructor fills all 20 entries and decodeKeys
     * rewrites one entry per frame.
     */
    public static int[]     encodedKeys   = new int[20];
    /**
     * Keeps counting past 20, but decodeKeys writes only while it is below 20.
     */
    private int             decodeIndex   = 0;
    private int             frameDelay;
    private long            duration;
    /**
     * Counts paced time rather than wall time; run stops once it exceeds duration.
     */
    private long            elapsed;
    public static MIDlet    midlet;
    private Image           image;
    /**
     * Required value of the first byte of an encrypted resource.
     */
    private byte            magic         = 0x02;
    private final byte[]    rc4State      = new byte[256];
    /**
     * Stream positions carried between rc4Crypt calls, so consecutive calls continue one
     * keystream.
     */
    private int             rc4I, rc4J;
    private int             h0;
    private int             h1;
    private int             h2;
    private int             h3;
    private int             h4;
    /**
     * Bits of whole 64-byte blocks hashed so far; writeDigest adds the pending bytes.
     */
    private long            totalBits;
    private int             bufferLen;
    /**
     * Set to null by writeDigest to mark the digest as finished.
     */
    private byte[]          buffer;
    private int[]           workspace;

    /**
     * RC4 key schedule: the permutation is shuffled with key bytes reused cyclically. An empty key
     * makes i % length throw ArithmeticException.
     */
    private final void setKey(byte[] key)
    {
        byte state[] = rc4State;
        int i, j, temp, length = key.length;

        for (i = 0; i < 256; i++)
        {
            state[i] = (byte) i;
        }

        for (i = j = 0; i < 256; i++)
        {
            // state[i] is a signed byte, but signed and unsigned sums share their low 8 bits, so
            // the mask keeps j in 0..255.
            j = ((j + state[i] + key[i % length]) & 0xff);
            temp = state[i];
            state[i] = state[j];
            state[j] = (byte) temp;
        }

        rc4I = rc4J = 0;
    }

    /**
     * In-place use works because each output byte depends only on the input byte at the same
     * position and the stream state.
     */
    private final void cryptInPlace(byte[] buf, int off, int len)
    {
        rc4Crypt(buf, off, buf, off, len);
    }

    private final void rc4Crypt(byte[] in, int inOff, byte[] out, int outOff, int len)
    {
        byte state[] = rc4State;
        int i = rc4I;
        int j = rc4J;
        int temp;

        for (int k = 0; k < len; k++)
        {
            i = (i + 1) & 0xff;
            j = (j + state[i]) & 0xff;
            temp = state[i];
            state[i] = state[j];
            state[j] = (byte) temp;
            // The masked signed sum selects the keystream byte, which is XORed with the input.
            out[outOff + k] = (byte) (in[inOff + k] ^ state[(state[i] + state[j]) & 0xff]);
        }

        rc4I = i;
        rc4J = j;
    }

    /**
     * Must run before sha1Update, because it allocates buffer and workspace, and again after each
     * digest, which nulls them.
     */
    private final void resetSha1()
    {
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0;
        totalBits = 0;
        bufferLen = 0;
        h4 = 0xc3d2e1f0;
        buffer = new byte[64];
        workspace = new int[80];
    }

    /**
     * Completes a partial block first, hashes whole blocks straight from the caller's array, then
     * keeps the rest. For example, with 7 bytes pending and 16 new ones, avail is 57, nothing is
     * hashed, and bufferLen becomes 23.
     */
    private final void sha1Update(byte[] buf, int off, int len)
    {
        int l = bufferLen;

        if (l > 0)
        {
            int avail = 64 - l;
            if (len >= avail)
            {
                System.arraycopy(buf, off, buffer, l, avail);
                sha1Block(buffer, 0);
                l = 0;
                off += avail;
                len -= avail;
            }
        }

        while (len >= 64)
        {
            sha1Block(buf, off);
            off += 64;
            len -= 64;
        }

        System.arraycopy(buf, off, buffer, l, len);
        bufferLen = l + len;
    }

    /**
     * Finishes the hash, so a further sha1Update needs resetSha1 first.
     */
    private final byte[] sha1Digest()
    {
        byte[] result = new byte[20];
        writeDigest(result, 0);
        return result;
    }

    private final void writeDigest(byte[] dst, int dstOff)
    {
        byte[] buf = buffer;

        if (buf != null)
        {
            int used = bufferLen;
            // Taken before padding, so the 512 bits that sha1Block adds for padding blocks stay
            // out of the encoded length; 23 pending bytes give 184 bits.
            long bitLen = totalBits + (used << 3);

            buf[used++] = (byte) 0x80;
            // The 0x80 marker leaves no room for the 8-byte length, so the block is zero-filled
            // and hashed, and a fresh block carries the length.
            if (used > 56)
            {
                for (; used < 64; used++)
                {
                    buf[used] = 0;
                }
                sha1Block(buf, 0);
                used = 0;
            }

            for (; used < 56; used++)
            {
                buf[used] = 0;
            }

            writeInt(buf, 56, (int) (bitLen >> 32));
            writeInt(buf, 60, (int) bitLen);
            sha1Block(buf, 0);
            // A second call skips the padding and writes the same five words again.
            buffer = null;
            workspace = null;
        }

        // The digest is h0..h4 in big-endian order, 20 bytes in all.
        writeInt(dst, dstOff, h0);
        writeInt(dst, dstOff + 4, h1);
        writeInt(dst, dstOff + 8, h2);
        writeInt(dst, dstOff + 12, h3);
        writeInt(dst, dstOff + 16, h4);
    }

    /**
     * SHA-1 compression of one 64-byte block into h0..h4.
     */
    private final void sha1Block(byte[] block, int blockOff)
    {
        int[] w = workspace;
        int i, temp;

        for (i = 0; i < 16; i++)
        {
            // The first byte is not masked because shifting it by 24 drops its sign extension.
            w[i] = (block[blockOff] << 24) | ((block[blockOff + 1] & 0xFF) << 16)
                    | ((block[blockOff + 2] & 0xFF) << 8) | (block[blockOff + 3] & 0xFF);
            blockOff += 4;
        }

        for (i = 16; i < 80; i++)
        {
            temp = (w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16]);
            // Each schedule word is the XOR of four earlier words rotated left by one.
            w[i] = (temp << 1) | (temp >>> 31);
        }

        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;

        for (i = 0; i < 20; i++)
        {
            temp = (a << 5) | (a >>> 27);
            temp += ((b & c) | (~b & d)) + e + w[i] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }

        for (; i < 40; i++)
        {
            temp = (a << 5) | (a >>> 27);
            temp += (b ^ c ^ d) + e + w[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }

        for (; i < 60; i++)
        {
            temp = (a << 5) | (a >>> 27);
            temp += ((b & c) | (b & d) | (c & d)) + e + w[i] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }

        for (; i < 80; i++)
        {
            temp = (a << 5) | (a >>> 27);
            temp += (b ^ c ^ d) + e + w[i] + 0xca62c1d6;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }

        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        totalBits += 512;
    }

    private static void writeInt(byte[] dst, int off, int value)
    {
        dst[off] = (byte) (value >>> 24);
        dst[off + 1] = (byte) (value >>> 16);
        dst[off + 2] = (byte) (value >>> 8);
        dst[off + 3] = (byte) value;
    }
    
    
    /**
     * Returns the current screen unless there is none or it is a splash. It relies on midlet,
     * which only the one-argument constructor sets.
     */
    public static Displayable getOtherDisplayable() {
        
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        }
        
        if (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas) {
            return null;
        }
        
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Leaves image null, so paint draws only the black background.
     */
    public SplashCanvas()
    {
        super();
    }

    public SplashCanvas(MIDlet midlet)
    {
        encodedKeys[0] = 2026680712;
        encodedKeys[1] = -1378415531;
        encodedKeys[2] = -488578006;
        encodedKeys[3] = 1731768746;
        encodedKeys[4] = -1883160266;
        encodedKeys[5] = 951167608;
        encodedKeys[6] = 394812367;
        encodedKeys[7] = -1986092777;
        encodedKeys[8] = -1277161504;
        encodedKeys[9] = 266375105;
        encodedKeys[10] = 786620644;
        encodedKeys[11] = -1592293285;
        encodedKeys[12] = 1693288831;
        encodedKeys[13] = -1316477315;
        encodedKeys[14] = -2010743476;
        encodedKeys[15] = -1988127309;
        encodedKeys[16] = -521917698;
        encodedKeys[17] = 1979339234;
        encodedKeys[18] = -535830385;
        encodedKeys[19] = 721319735;

        this.frameDelay = 50;
        this.duration = 2000;
        elapsed = 0;

        // Stored before loadSplash, because that method calls midlet.notifyDestroyed if loading
        // fails.
        SplashCanvas.midlet = midlet;
        loadSplash();
        setFullScreenMode( true );

        // Making this canvas current is what lets isShown in run become true.
        Display.getDisplay( SplashCanvas.midlet ).setCurrent( this );

    }

    public final void startLoop()
    {
        new Thread( this ).start();
    }

    // Repaints the splash until its duration has elapsed, then starts the game
    public final void run()
    {
        // Frames are paced to frameDelay, but elapsed counts only the sleep. With 10 ms of drawing
        // it grows by 40 per frame, so the loop ends after 51 frames, about 2.5 s.
        while ( elapsed <= duration )
        {
            if ( this.isShown() )
            {
                // The frames of animation are drawn within the
                // run method. The logic goes as follows.
                // First, get the time (using system time).
                // Then repaint the screen and call serviceRepaints()
                // to flush the graphics.
                long time = System.currentTimeMillis();
                // Rewrites at most one encodedKeys entry per frame, so all 20 are done after 20
                // frames.
                decodeKeys();
                repaint();
                serviceRepaints();

                int frameTime = (int) (System.currentTimeMillis() - time);
                if ( frameTime < frameDelay )
                {
                    try
                    {
                        Thread.sleep( frameDelay - frameTime );
                    }
                    catch ( Exception ex )
                    {

                    }
                    this.elapsed += (long) ( this.frameDelay - frameTime );

                }
                else
                    this.elapsed += (long) this.frameDelay;
            }
            // Not shown yet: the event thread makes this canvas current. The call lets a compiled
            // loop read isShown() again instead of spinning on the value it first read.
            else
                Thread.yield();
        }

        // Any exception from startGame ends the thread without a report.
        this.onFinished();
        try
        {
            this.startGame();
        }
        catch ( Exception ex )
        {

        }
    }

    /**
     * Has no body; it runs after the loop and before startGame.
     */
    private final void onFinished()
    {
       
    }

    private final void loadSplash()
    {

        // Serves only as the class whose getResourceAsStream loads the resource named by
        // decodeString.
        Class c = decodeString( "" ).getClass();

        try
        {
            byte data[] = this.readDecrypted( c.getResourceAsStream( SplashCanvas.decodeString( "0mlnnwj\u007fh({kh" ) ) );

            // A null result from readDecrypted makes data.length throw, and the catch then ends
            // the MIDlet.
            this.image = Image.createImage( data, 0, data.length );

        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            midlet.notifyDestroyed();
        }

    }

    /**
     * Returns null when a read or decryption step fails, including when the stream is null.
     */
    public final byte[] readDecrypted(InputStream is)
    {
        byte[] data = null;
        byte[] buffer = new byte[1024];
        int read = -1;

        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Stops at the first read that returns 0 or less.
            while ( ( read = is.read( buffer ) ) > 0 )
            {
                out.write( buffer, 0, read );
            }

            data = out.toByteArray();

            try
            {
                // The 16-byte key is built from two decoded strings of 8 bytes each; a shorter
                // string makes arraycopy throw, and the result is then null.
                byte[] k1 = new byte[16];

                System.arraycopy( decodeString( "nimkxk\u0080i" ).getBytes(), 0, k1, 0, 8 );
                System.arraycopy( decodeString( "iaqh7bpc" ).getBytes(), 0, k1, 8, 8 );

                data = decryptPayload( k1, data );
            }
            catch ( Exception ex )
            {
                data = null;
            }

        }
        catch ( Exception ex )
        {

        }

        return data;
    }

    private final void decodeKeys()
    {
        if ( decodeIndex < 20 )
        {
            // The cast keeps the low 16 bits and decodeString at position 0 subtracts 1, so an
            // entry of 65 becomes 64; every entry ends in 0..65535.
            encodedKeys[decodeIndex] = decodeString("" + (char)encodedKeys[decodeIndex]).charAt(0);
        }
        decodeIndex++;
    }

    /**
     * prepareGame must come first, because it creates the game and the Display that resumeGame's
     * showGame uses. A MIDlet of another class makes the cast throw ClassCastException.
     */
    public final void startGame() throws Exception
    {
        ( (CERRushMIDlet) midlet ).prepareGame();
        ( (CERRushMIDlet) midlet ).resumeGame();
    }

    protected final void paint(Graphics g)
    {

        g.setColor( 0x000000 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        g.setColor( 0xFFFFFF );

        if ( this.image != null )
        {
            g.drawImage( this.image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );
        }
    }

    /**
     * Layout: the magic byte, 7 header bytes, then RC4 data. The RC4 key is the SHA-1 of those 7
     * bytes followed by key. The last 20 plaintext bytes must equal the SHA-1 of the 8-byte header
     * and all plaintext before them. For len 100, plain holds 92 bytes; bytes 0..72 are hashed and
     * checked against 72..92, and the body is bytes 8..72, 64 bytes.
     */
    private final byte[] decryptPayload(byte[] key, byte[] buf)
    {
        int len = buf.length;

        // 36 bytes is the minimum: an 8-byte header, 4 for size, 4 for ver and a 20-byte digest.
        if (len < 36 || buf[0] != magic)
        {
            throw new IllegalArgumentException();
        }

        resetSha1();
        sha1Update(buf, 1, 7);
        sha1Update(key, 0, key.length);
        setKey(sha1Digest());

        byte[] plain = new byte[len - 8];
        rc4Crypt(buf, 8, plain, 0, len - 8);

        resetSha1();
        sha1Update(buf, 0, 8);
        sha1Update(plain, 0, len - 28);
        byte[] hBuf = sha1Digest();

        for (byte i = 0; i < 20; ++i)
        {
            if (hBuf[i] != plain[(len - 28) + i])
            {
                throw new IllegalArgumentException();
            }
        }

        int size = readInt(plain, 0);
        int ver = readInt(plain, 4);
        // A negative size throws NegativeArraySizeException. A size below len - 36 makes arraycopy
        // throw, and a larger one leaves zero bytes at the end.
        hBuf = new byte[size];

        // Only a ver of -1 is accepted; any other value throws.
        if (ver == -1)
        {
            System.arraycopy(plain, 8, hBuf, 0, (len - 36));
        }
        else
        {
            throw new IllegalArgumentException();
        }

        return hBuf;
    }

    /**
     * Big-endian read; masking each byte stops sign extension from setting the upper bits.
     */
    private static int readInt(byte[] buf, int off)
    {
        return ((buf[off] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16)
                | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
    }

    public static String decodeString(String s)
    {
        char[] tmp = new char[s.length()];
        s.getChars(0, s.length(), tmp, 0);

        for (int i = 0; i < tmp.length; i++)
        {
            // Each char is reduced by 1 and then XORed with its position; at position 1, char 66
            // gives 65 ^ 1 = 64.
            tmp[i] = (char) ((tmp[i] - 1) ^ i);
        }

        return new String(tmp);
    }

}
