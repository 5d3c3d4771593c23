import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Main menu entry 2: its prompt goes back, or asks the device for the portal and ends the MIDlet. */
public class OnlineTest {
    @Test
    public void goOnlineOpensThePortalAndEnds() {
        Emu.start();
        List<String> said = Emu.messages();
        Emu.choose(2, "the go-online prompt", () -> Emu.state() == 7);
        Emu.key(Emu.LEFT_SOFT, "back to the main menu", () -> Emu.state() == 1);
        Emu.choose(2, "the go-online prompt", () -> Emu.state() == 7);
        Emu.key(Emu.RIGHT_SOFT, "the MIDlet ended", () -> (Boolean) Emu.get(Game.instance, "destroyed"));
        Emu.waitFor("the portal request", () -> said.toString().contains("http://portal.example/go/game"));
    }
}
