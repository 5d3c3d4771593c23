import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
    public static Game instance = null;
    private static Display display;
    public static GameScreen gameState;
    public static MenuScreen menuScreen;

    /**
     * The first screen is set here rather than in startApp, which is empty, so resuming shows
     * nothing new.
     */
    public Game() {
        instance = this;
        display = Display.getDisplay(this);
        menuScreen = new MenuScreen();
        display.setCurrent(menuScreen);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
