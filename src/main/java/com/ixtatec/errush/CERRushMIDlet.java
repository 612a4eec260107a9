package com.ixtatec.errush;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;
import unnamed.SoundToggle;
import unnamed.SplashCanvas;

/**
 * On first start shows the splash, whose thread later calls prepareGame and then resumeGame.
 */
public class CERRushMIDlet extends MIDlet
{

    private static CERRushMIDlet instance = null;
    private static GameScreen    game;
    private static Display       display;
    public boolean               paused;
    public static int            startCount = 0;

    public void startApp() throws MIDletStateChangeException
    {
        // Later starts, such as resuming after a pause, skip the splash and show the game
        // directly.
        if (startCount == 0)
        {
            SplashCanvas splash = new SplashCanvas( this );
            splash.startLoop();
            startCount++;
        }
        // Before prepareGame (paused during the splash) there is no game yet: the splash goes on.
        else if (game != null)
        {
            this.showGame();
            // The game stays current while paused, so no showNotify comes: resume the loop here.
            game.showNotify();
        }
    }

    public void pauseApp()
    {
        if (game != null)
            game.pause();
    }

    public void destroyApp( boolean unconditional ) throws MIDletStateChangeException
    {
        SoundToggle.stopAll();
        notifyDestroyed();
    }

    public static void quit()
    {
        try
        {
            instance.destroyApp( true );
        }
        catch ( Exception e )
        {
        }
    }

    public void initGame()
    {
        paused = false;
        // Set before the game thread starts, so quit can reach this instance from that thread.
        instance = this;
        game = new GameScreen( this );
        display = Display.getDisplay( this );
        new Thread( game ).start();
    }

    /**
     * Depends on initGame having already set display and game.
     */
    public void showGame() throws MIDletStateChangeException
    {
        System.out.println();
        // Setting the current screen again makes MicroEmulator hide it after showing it, which
        // would pause the game it is resuming.
        if ( display.getCurrent() == game )
            return;
        display.setCurrent( game );
    }

    public void resumeGame()
    {
        try
        {
            this.showGame();
        }
        catch ( MIDletStateChangeException e )
        {
            e.printStackTrace();
        }

    }

    public void prepareGame()
    {
        this.initGame();
    }

}
