/*
 * Plays MIDI tracks from bundled resources through the MIDP media API. Track 1 has its own player,
 * which each constructor call builds and playTrack only restarts. Every other track gets a fresh
 * player on each playTrack call, held in currentPlayer. The players and the stream are static, so
 * every instance shares them, while currentTrack is per instance and tells stopTrack which of the
 * two players to stop.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
	
	
	public static InputStream stream = null;
	/**
	 * Only 0 is treated specially: with 0, playTrack leaves a started track running instead of
	 * replacing it.
	 */
	public static int loopMode = -1; 
	public int currentTrack = 0;
 
	/**
	 * Indexed by track ID. An ID outside 0-5 throws inside playTrack's try and is only printed.
	 */
	public static String[] trackNames = {"/blank.mid" , "/menu.mid", "/new-patient.mid", "/ambient.mid", "/success.mid", "/failure.mid"  };
	public static Player currentPlayer = null;
	public static Player menuPlayer = null;

	static {
		int[] values = { 148, 8959, 129, 3050, 1320, 1343};
	}
	
	public MusicPlayer() {
		System.out.println("constructor");
		createMenuPlayer();		
	}
	
	
	/**
	 * Track 1 restarts the preloaded menuPlayer, which must exist. With loopMode 0, a playing track
	 * is kept and the new one is not started. Otherwise the old player is closed first.
	 */
	public final void playTrack(int trackID)
	{
		System.out.println("playSound::");
		this.currentTrack = trackID;
		try
		{
			if (trackID == 1)
			{
				// If createMenuPlayer failed, menuPlayer is null here and the exception is caught
				// and printed below.
				menuPlayer.start();
				return;
			}
			
			if ((currentPlayer != null))
			{
				if ((currentPlayer.getState() == Player.STARTED) && (loopMode == 0))
					return;
				if (currentPlayer.getState() == Player.STARTED)
				{
					try
					{
						currentPlayer.stop();
					}
					catch (Exception localException) {}
				}
				currentPlayer.close();
				currentPlayer = null;
			}
			stream = MusicPlayer.class.getResourceAsStream(trackNames[trackID]);
			currentPlayer = Manager.createPlayer(stream, "audio/midi");
			currentPlayer.prefetch();	
			currentPlayer.start();
			stream = null;
		}
		catch (Exception localException) {
			System.out.println("Exception ::" + localException);
		}
	}
	
	public final void stopTrack() {
		if (this.currentTrack == 1) {
			try {
				if (menuPlayer != null) {
					menuPlayer.stop();
				}
				return;
			} catch (Exception e) {
				return;
			}
		}

		// A player that exists but is not started stays open in currentPlayer until the next
		// playTrack closes it.
		if (null != currentPlayer && Player.STARTED == currentPlayer.getState()) {
			currentPlayer.close();
			currentPlayer = null;
		}
	}
	/**
	 * Only creates the player, so start in playTrack does the realizing. Any failure is swallowed
	 * and leaves menuPlayer as it was.
	 */
	private void createMenuPlayer() {
		try {
            stream = MusicPlayer.class.getResourceAsStream(trackNames[1]);		    	       
            menuPlayer = Manager.createPlayer(stream, "audio/midi");
		}
		catch (Exception localException) { 
		}
	}
	

}
