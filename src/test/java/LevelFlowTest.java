/*
 * Drives whole runs of play through Emu: a death and respawn down to game over, the clear of each
 * level with both answers to the save prompt and the ending, and Continue with and without a save
 * record. Each test waits on GameScreen's state and levelPhase between frames, and reads the
 * player, the monsters and the record store "HXSG" directly. All tests share the one emulated
 * MIDlet started in startGame, and each reaches a fresh game through Emu.choose, which first
 * returns to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelFlowTest {
    static GameScreen screen;

    @BeforeClass
    public static void startGame() {
        screen = Emu.start();
    }

    /**
     * Kills each monster whose type is above 2, under the screen's lock so that no frame sees half
     * the sweep; types 0 to 2, the boxes, are left standing, and the level still clears with them.
     */
    static void killAll() {
        synchronized (screen) {
            for (Monster m : Emu.enemies()) {
                if (m.type > 2) {
                    m.kill();
                }
            }
        }
    }

    /**
     * Opens the store without creating it, so the read fails when no save was written; record 1 is
     * the first record added to a store.
     */
    static byte[] save() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HXSG", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Losing all health, a respawn with a life less, and after the last life the menu. */
    @Test
    public void deathRespawnAndGameOver() {
        Emu.newGame();
        // With no monster kept, every monster is sent off the map alive, so only the health set
        // below can hurt the player and the level cannot clear.
        Emu.keepOnly();
        Player2 p = Emu.player();
        int lives = p.lives;
        // Health 0 makes Player2.update set falling on its next frame, and 80 frames later take a
        // life; the screen then passes through phase 0 back to play.
        Emu.set(p, "health", 0);
        Emu.waitFor("the game-over text", () -> p.falling == 1);
        Emu.waitFor("the respawn", () -> Emu.phase() == 0);
        Emu.waitFor("play again", () -> Emu.phase() == 10);
        assertEquals(lives - 1, p.lives);
        assertEquals(100, p.health);
        assertEquals(0, p.falling);

        // With no lives left, the next loss takes lives to -1 and ends at the main menu instead of
        // a respawn.
        Emu.set(p, "lives", 0);
        Emu.set(p, "health", 0);
        Emu.waitFor("the main menu after the last life", () -> Emu.state() == 1);
        assertEquals(-1, p.lives);
    }

    /** Clearing each level, the save prompt's two answers, and the ending. */
    @Test
    public void clearedLevelsSaveAndEnd() throws Exception {
        // Deleting the save first makes the record read after the prompt one that this run wrote.
        Emu.deleteSave();
        Emu.newGame();
        killAll();
        Emu.waitFor("the level-clear text", () -> Emu.phase() == 20);
        Emu.waitFor("the save prompt", () -> Emu.state() == 103);
        assertEquals(2, GameScreen.levelNumber);
        // The left soft key answers yes: the record then holds next level 2 and the saved flag 1,
        // and level 2's map is 20 rows of 16 pixels, 320 high.
        Emu.key(Emu.LEFT_SOFT, "level 2 in play", () -> Emu.state() == 5 && Emu.phase() == 10);
        assertArrayEquals(new byte[] {2, 1}, save());
        assertEquals(20 * 16, Emu.stage().pixelHeight);

        killAll();
        Emu.waitFor("the save prompt", () -> Emu.state() == 103);
        assertEquals(3, GameScreen.levelNumber);
        // The right soft key goes on without saving, so the record still holds level 2 from the
        // first prompt.
        Emu.key(Emu.RIGHT_SOFT, "level 3 in play", () -> Emu.state() == 5 && Emu.phase() == 10);
        assertArrayEquals(new byte[] {2, 1}, save());

        killAll();
        // Clearing level 3 brings the ending, phase 30, instead of a save prompt, and then the
        // main menu.
        Emu.waitFor("the ending", () -> Emu.phase() == 30);
        Emu.waitFor("the main menu", () -> Emu.state() == 1);
    }

    /** Continue starts the saved level, or level 1 with no save. */
    @Test
    public void continueStartsTheSavedLevel() throws Exception {
        Emu.writeSave(new byte[] {2, 1});
        Emu.choose(1, "the saved level", () -> Emu.state() == 5 && Emu.phase() == 10);
        assertEquals(2, GameScreen.levelNumber);

        // With no record, Continue falls back to a new game on level 1.
        Emu.deleteSave();
        Emu.choose(1, "a new game", () -> Emu.state() == 5 && Emu.phase() == 10);
        assertEquals(1, GameScreen.levelNumber);
    }
}
