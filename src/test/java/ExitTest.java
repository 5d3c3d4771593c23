import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;

/** Main menu entry 6: its confirm goes back, or on to the exit screen, whose right soft key ends. */
public class ExitTest {
    @Test
    public void exitConfirmAndExitScreen() {
        Emu.start();
        List<String> said = Emu.messages();
        Emu.choose(6, "the exit confirm", () -> Emu.state() == 102);
        Emu.key(Emu.LEFT_SOFT, "back to the main menu", () -> Emu.state() == 1);
        Emu.choose(6, "the exit confirm", () -> Emu.state() == 102);
        Emu.key(Emu.RIGHT_SOFT, "the exit screen", () -> Emu.state() == 16);
        Emu.key(Emu.RIGHT_SOFT, "the MIDlet ended", () -> (Boolean) Emu.get(Game.instance, "destroyed"));
        assertFalse(said.toString().contains("portal.example"));
    }
}
