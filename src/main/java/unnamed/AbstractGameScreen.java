/*
 * Base for full-screen game canvases whose thread work runs through step(), keeping the MIDlet in
 * a static field so that the static openUrl can ask the platform to open a URL and then destroy
 * the application.
 */
package unnamed;

import com.ixtatec.errush.CERRushMIDlet;

import javax.microedition.lcdui.game.GameCanvas;

abstract public class AbstractGameScreen extends GameCanvas implements Runnable {
    
	public static CERRushMIDlet midlet = null;
	
    /** Creates a new game screen */
    public AbstractGameScreen(CERRushMIDlet midlet) {
    	super(false);
    	// The field is static, so each new screen replaces it, and openUrl uses the MIDlet of the
    	// screen built last.
    	AbstractGameScreen.midlet = midlet;
        setFullScreenMode(true);
    }
    
    /** Work done by the screen's thread */
    public abstract void step();
    
    /** Runs {@link #step()} */
    public void run() {
        step();
    }
    
  	public static void openUrl(String url) {
  		if (url != null) {
	    	try {
	    		midlet.platformRequest(url);
	    		midlet.destroyApp(true);
	    	} catch (Exception e){}
    	}
  	}    
}
