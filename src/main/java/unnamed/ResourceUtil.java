package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class ResourceUtil
{
	/**
	 * Returns null for a missing or undecodable image instead of throwing.
	 */
	public static Image loadImage(String name)
	{
		Image iImage = null;
		try
		{
			iImage = Image.createImage(name);
		}
		catch(Exception e)
		{
			return null;
		}
		
		return iImage;
	}
	
	public static final DataInputStream openResource(String name)
	{
		InputStream is;
		// Resources resolve against this class, and any failure propagates unchecked.
		try
		{
			is = ResourceUtil.class.getResourceAsStream(name);
		}
		catch(Throwable t)
		{
			// The throw lets Java see that is is always assigned after the try.
			throw sneakyThrow(t);
		}
		// A missing resource gives a null stream here, so the failure shows only at the first
		// read.
		return new DataInputStream(is);
	}
	
	public static final void skipFully(InputStream inputStream, int count) throws IOException 
	{
        long skipCount = count;
        // Runs at least once, so a count of 0 still makes one skip(0) call.
        do 
        {
            long skipped = inputStream.skip(skipCount);
            if (skipped <= 0 && skipCount > 0)
            {
                // skip may return 0 before the end: a read tells whether the stream has ended.
                if (inputStream.read() < 0)
                {
                    throw new EOFException();
                }
                skipped = 1;
            }
            skipCount -= skipped; // decrease the remaining skip count by the number we skipped
        } while (skipCount > 0); // loop until we've skipped all the bytes
    }
	
	public static void closeQuietly(InputStream input) 
	{
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }
	
	public static void closeQuietly(OutputStream output) 
	{
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is unchecked, so the original throwable passes through unchanged.
		throw (T) thrown;
	}
}
