/*
 * Starts the program: startApp creates the game canvas, shows it on the display, then calls its
 * run method.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RagMerchant extends MIDlet{
    static Display dis = null;
    /**
     * Static so the sound classes can read gc.isSound.
     */
    static GameCanvas gc = null;
    static RagMerchant _this = null;

    protected void startApp() throws MIDletStateChangeException {
	dis = Display.getDisplay(this);
	gc = new GameCanvas();
	dis.setCurrent(gc);
	_this = this;
	gc.run();
    }
    protected void pauseApp() {
    }
    protected void destroyApp(boolean b) throws MIDletStateChangeException {
    }

}
