/*
 * Plays level 1 and level 3 through the emulator: a new game's start, walking and jumping with the
 * stage scrolling, sword, darts and the special move, boxes and their items, monster attacks, and
 * the in-game menu and pause. Each test starts a fresh game through Emu and clears or pins the
 * monsters with keepOnly or alone, so only the monster under test can reach the player. Positions
 * are set and keys pressed in one block under the screen's lock, so the next frame sees both
 * together; the test then polls between frames for the result and releases the key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    static GameScreen screen;

    @BeforeClass
    public static void startGame() {
        screen = Emu.start();
    }

    /** Entry 0 shows level 1's intro, then plays on level 1's map. */
    @Test
    public void newGameStartsLevelOne() {
        Emu.choose(0, "the level intro", () -> Emu.state() == 5);
        Emu.waitFor("play", () -> Emu.phase() == 10);
        assertEquals(1, GameScreen.levelNumber);
        // Level 1's map is 200 tiles of 16 pixels, 3200 pixels wide, with 30 spawns.
        assertEquals(200 * 16, Emu.stage().pixelWidth);
        assertEquals(30, Emu.enemies().length);
        assertEquals(100, Emu.player().health);
    }

    /** Walking, scrolling that stops at both map edges, jumps that land. */
    @Test
    public void playerWalksJumpsAndTheStageScrollsBetweenItsEdges() {
        Emu.newGame();
        Emu.keepOnly();
        Player2 p = Emu.player();
        TileLayer tiles = Emu.stage().tiles;
        // Waits for the landing so that groundY is the height the player stands at, the reference
        // for the jump checks.
        Emu.waitFor("the player on the ground", () -> p.onGround);
        int groundY = p.getY();

        // Walking right, the player stops at x 76 and the tiles move instead, so the layer's x
        // grows more negative as the stage scrolls.
        Emu.key(Emu.RIGHT, "the stage scrolling", () -> tiles.getX() < -40);
        assertEquals(76, p.getX());
        // Walking back, the stage scrolls back to 0 before the player leaves x 76, so once x is
        // below 60 the layer is at its left edge.
        Emu.key(Emu.LEFT, "the player walking back", () -> p.getX() < 60);
        assertEquals(0, tiles.getX());

        // Holding up lifts the player more than 30 pixels; the landing is allowed 2 pixels off
        // groundY.
        Emu.key(Emu.UP, "the top of a jump", () -> p.getY() < groundY - 30);
        Emu.waitFor("the landing", () -> !p.leaping && p.onGround);
        assertTrue(Math.abs(p.getY() - groundY) <= 2);
        int x = p.getX();
        // KEY_NUM3 leaps up and to the right at once, seen as leaping with x growing.
        Emu.key(GameScreen.KEY_NUM3, "a jump to the right", () -> p.leaping && p.getX() > x);
        Emu.waitFor("the landing", () -> !p.leaping);

        // Calls the private scroll directly, 2940 pixels left, 20 short of the right edge at
        // -2960, which is the map's 3200 less the 240 pixels the screen shows.
        Emu.call(screen, "scrollStage", -2940, 0);
        Emu.key(Emu.RIGHT, "the map's right edge", () -> tiles.getX() == -2960 && p.getX() == 76);
        // Player2.update raises specialGauge by one a frame up to 200, so from 0 it counts at
        // least 10 frames of walking into the edge, through which the layer must stay at -2960.
        Emu.set(p, "specialGauge", 0);
        Emu.key(Emu.RIGHT, "more frames at the edge", () -> p.specialGauge >= 10);
        assertEquals(-2960, tiles.getX());
    }

    /** The sword hurts on its swing, darts cost ammo and fly, the special fires its ring. */
    @Test
    public void swordDartAndSpecialHurtMonsters() {
        Emu.newGame();
        Player2 p = Emu.player();
        Monster m = Emu.first(10);
        Emu.keepOnly(m);
        // Type 10 is the walker; one swing from 40 pixels off leaves it at 50 hit points.
        swing(p, m, 40, 0, "the swing's hit", () -> m.hitPoints == 50);

        // The screen holds a single dart, and its throw shows as the active flag going false.
        Projectile dart = (Projectile) Emu.get(screen, "bullet");
        synchronized (screen) {
            // 150 pixels ahead is set in the same locked block as the key press; one throw takes
            // one dart from the 20 a new game starts with, leaving 19.
            m.setPosition(p.getX() + 150, p.getY());
            screen.keyPressed(Emu.THROW);
        }
        Emu.waitFor("a dart thrown", () -> !dart.active);
        screen.keyReleased(Emu.THROW);
        int thrownAt = dart.getX();
        Emu.waitFor("the monster killed", () -> m.dead);
        assertEquals(19, p.ammo);
        assertTrue(dart.getX() > thrownAt);

        Monster big = Emu.first(14);
        Emu.keepOnly(big);
        synchronized (screen) {
            big.setPosition(p.getX() + 20, p.getY());
            // The gauge is set to its cap of 200 with the key press under one lock, so the special
            // fires on that frame; firing spends gauge, so it then reads below 200.
            p.specialGauge = 200;
            screen.keyPressed(Emu.SPECIAL);
        }
        Emu.waitFor("the special move", () -> p.ultimate);
        screen.keyReleased(Emu.SPECIAL);
        assertTrue(p.specialGauge < 200);
        Emu.waitFor("the ring of shots killing a 500-point monster", () -> big.dead);
    }

    /** Each box drops the item of its value. */
    @Test
    public void boxesDropAmmoHealthAndTheTimedItem() {
        Emu.newGame();
        Player2 p = Emu.player();
        // Every box drops into this one shared Coin, so its value and collected flag are read
        // after each break.
        Coin item = (Coin) Emu.get(screen, "item");
        Emu.keepOnly();

        // Box 0 drops value 0, ammo: 20 becomes 30 on pickup.
        breakBox(p, Emu.first(0));
        assertEquals(0, item.value);
        Emu.waitFor("the ammo picked up", () -> item.collected);
        assertEquals(30, p.ammo);

        // Health 80 lets the health item show by bringing it back to 100.
        Emu.set(p, "health", 80);
        breakBox(p, Emu.first(1));
        assertEquals(1, item.value);
        Emu.waitFor("the health picked up", () -> item.collected);
        assertEquals(100, p.health);

        // Box 2 drops value 2, the timed item, which costs 5 health when it goes off: 100 becomes
        // 95.
        breakBox(p, Emu.first(2));
        assertEquals(2, item.value);
        Emu.waitFor("the timed item gone off", () -> item.collected);
        assertEquals(95, p.health);
    }

    static void breakBox(Player2 p, Monster box) {
        // 30 to the right and 20 below the player puts a box in the swing's reach.
        swing(p, box, 30, 20, "the box broken", () -> box.dead);
    }

    /** Puts the monster at dx, dy from the player and swings the sword at it. */
    static void swing(Player2 p, Monster m, int dx, int dy, String what, java.util.function.BooleanSupplier outcome) {
        synchronized (screen) {
            m.setPosition(p.getX() + dx, p.getY() + dy);
            screen.keyPressed(Emu.SELECT);
        }
        Emu.waitFor(what, outcome);
        screen.keyReleased(Emu.SELECT);
        // Returns only after the swing ends, so the next call starts a fresh swing.
        Emu.waitFor("the swing's end", () -> !p.attacking);
    }

    /** A walker comes at the player and hurts on contact; a thrower fires its shot. */
    @Test
    public void monstersWalkHitAndFire() {
        Emu.newGame();
        Player2 p = Emu.player();
        Monster walker = Emu.first(10);
        // Placed 120 to the right, the walker moves left onto the player; its touch takes 8
        // health, and the hurt flag lasts 12 frames.
        Emu.alone(walker, 120);
        int from = walker.getX();
        Emu.waitFor("the walker's touch", () -> p.hurt);
        assertTrue(walker.getX() < from);
        assertEquals(100 - 8, p.health);
        Emu.waitFor("the hurt spell's end", () -> !p.hurt);

        Monster thrower = Emu.first(14);
        Emu.alone(thrower, 120);
        // The first enemy shot is the thrower's, and it hits for 2: 92 becomes 90.
        Projectile shot = ((Projectile[]) Emu.get(screen, "enemyShots"))[0];
        Emu.waitFor("the thrower's shot", () -> !shot.active);
        Emu.waitFor("the shot hitting", () -> p.health == 100 - 8 - 2);
    }

    /** On level 3 the boss reappears beside the player and fires its shot. */
    @Test
    public void bossStrikesAndFiresOnLevelThree() throws Exception {
        // Continue with record {3, 1} starts level 3, where the boss, type 16, spawns.
        Emu.writeSave(new byte[] {3, 1});
        Emu.choose(1, "level 3 in play", () -> Emu.state() == 5 && Emu.phase() == 10);
        Player2 p = Emu.player();
        Monster boss = Emu.first(16);
        Emu.alone(boss, 150);
        Projectile shot = (Projectile) Emu.get(screen, "bossShot");
        // Boss state 1 is its attack, during which it comes within 80 pixels of the player and its
        // shot leaves.
        Emu.waitFor("the boss's attack", () -> boss.state == 1);
        Emu.waitFor("the boss beside the player", () -> Math.abs(boss.getX() - p.getX()) <= 80);
        Emu.waitFor("the boss's shot", () -> !shot.active);
        // Removing the record keeps later Continue tests from starting on level 3.
        Emu.deleteSave();
    }

    /** The in-game menu and the pause screen. */
    @Test
    public void inGameMenuAndPause() {
        Emu.newGame();
        Emu.keepOnly();
        // The right soft key pauses and then resumes; the left opens the in-game menu of entries 0
        // to 3, which wrap both ways.
        Emu.key(Emu.RIGHT_SOFT, "the pause screen", () -> Emu.state() == 99);
        Emu.key(Emu.RIGHT_SOFT, "play again", () -> Emu.state() == 5);

        Emu.key(Emu.LEFT_SOFT, "the in-game menu", () -> Emu.state() == 2);
        Emu.key(Emu.UP, "its last entry", () -> Emu.num(screen, "menuIndex") == 3);
        Emu.key(Emu.DOWN, "its first entry", () -> Emu.num(screen, "menuIndex") == 0);
        Emu.key(Emu.SELECT, "continue", () -> Emu.state() == 5);

        Emu.key(Emu.LEFT_SOFT, "the in-game menu", () -> Emu.state() == 2);
        // Entry 3 opens the back-to-menu prompt, where the right soft key is no and the left is
        // yes.
        Emu.set(screen, "menuIndex", 3);
        Emu.key(Emu.SELECT, "the back-to-menu prompt", () -> Emu.state() == 101);
        Emu.key(Emu.RIGHT_SOFT, "no: the in-game menu", () -> Emu.state() == 2);
        Emu.key(Emu.SELECT, "the back-to-menu prompt", () -> Emu.state() == 101);
        Emu.key(Emu.LEFT_SOFT, "yes: the main menu", () -> Emu.state() == 1);
    }
}
