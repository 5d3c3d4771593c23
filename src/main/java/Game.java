/*
 * MIDlet whose constructor records itself in instance, builds the single GameScreen and makes it
 * current on the display; the lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
    public static Game instance = null;
    private static Display display;
    public static GameScreen gameState;

    public Game() {
        instance = this;
        display = Display.getDisplay(this);
        gameState = new GameScreen();
        display.setCurrent(gameState);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
