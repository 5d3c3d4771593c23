/*
 * Builds game objects by hand, outside the running screen, and checks the geometry and bookkeeping
 * the play tests depend on. Tile collisions, the shifted box test, frame stepping and mirroring,
 * the three levels' maps and spawns, and a monster's attack and death are each checked with small
 * cases worked out by hand. Level loading reads the static GameScreen.levelNumber, which the map
 * test sets in turn to 1, 2 and 3; startGame brings up the shared emulator first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: collisions, frames, map loading and a monster's life. */
public class RulesTest {
    @BeforeClass
    public static void startGame() {
        Emu.start();
    }

    /**
     * An entity whose bounds sit at x, y with the given size; the tests pass size 0 and give the
     * size in each collision call instead.
     */
    static Entity box(int x, int y, int width, int height) {
        Entity e = new Entity();
        e.setPosition(x, y);
        e.bounds.width = width;
        e.bounds.height = height;
        return e;
    }

    @Test
    public void tileCollisionsTouchAtEdgesClampAndMatchTheFlag() {
        // A 4 by 3 grid of 16-pixel cells, 64 by 48, with only cell (1, 1) flagged 1, spanning 16
        // to 32 on both axes.
        TileLayer layer = new TileLayer(4, 3, Image.createImage(128, 16), 16, 16);
        layer.setPosition(0, 0);
        layer.setFlag(1, 1, 1);
        // A 16-pixel box from 0, 0 reaches the cell's corner at 16, 16 and touches; a 15-pixel box
        // stops one pixel short.
        assertTrue("a corner shared with the cell touches", layer.collidesWith(box(0, 0, 0, 0), 1, 0, 0, 16, 16));
        assertFalse(layer.collidesWith(box(0, 0, 0, 0), 1, 0, 0, 15, 15));
        assertFalse("another flag", layer.collidesWith(box(0, 0, 0, 0), 2, 0, 0, 16, 16));
        // Offset 20, 20 with size 2 lies inside the cell.
        assertTrue("the offset moves the box", layer.collidesWith(box(0, 0, 0, 0), 1, 20, 20, 2, 2));
        // A 200-pixel box from -100, -100 covers the grid past every edge and still finds the
        // cell.
        assertTrue("a box larger than the grid", layer.collidesWith(box(-100, -100, 0, 0), 1, 0, 0, 200, 200));
        // At x 1000 the box is far past the grid's 64-pixel width.
        assertFalse("a box right of the grid", layer.collidesWith(box(1000, 0, 0, 0), 1, 0, 0, 16, 16));
        // Moved 16 left, the flagged cell spans x 0 to 16, so a 4-pixel box at (0, 16) hits it.
        layer.move(-16, 0);
        assertTrue("the layer's position counts", layer.collidesWith(box(0, 16, 0, 0), 1, 0, 0, 4, 4));
    }

    @Test
    public void theShiftedBoxTestUsesTheGivenOffsetAndSize() {
        FrameSprite body = new FrameSprite(Image.createImage(76, 53), 76, 53);
        // Offset 0, 90 with size 10 covers y 90 to 100 and touches the box at y 100; in the second
        // case, 0 to 10 misses the box at 20, 20.
        assertTrue("the vertical offset counts", body.collidesWithAt(0, 90, 10, 10, box(0, 100, 0, 0), 0, 0, 10, 10));
        assertFalse("the given size counts", body.collidesWithAt(0, 0, 10, 10, box(20, 20, 0, 0), 0, 0, 10, 10));
    }

    @Test
    public void framesStepWrapAndMirror() {
        // A strip of four 15-pixel frames: the step after frame 3 wraps to 0, and 4 is outside 0
        // to 3, so the frame stays 0.
        Sprite dart = new Sprite(Image.createImage(60, 12), 15, 12);
        dart.setFrame(3);
        dart.nextFrame();
        assertEquals(0, Emu.num(dart, "frameIndex"));
        dart.setFrame(4);
        assertEquals("out of range is ignored", 0, Emu.num(dart, "frameIndex"));

        // A 456 by 159 sheet is 6 columns of 76 and 3 rows of 53; frame 8 is 1 times 6 plus 2,
        // column 2 of row 1, so offsets 152 and 53.
        FrameSprite body = new FrameSprite(Image.createImage(456, 159), 76, 53);
        body.setFrame(8);
        assertEquals(2 * 76, Emu.num(body, "offsetX"));
        assertEquals(53, Emu.num(body, "offsetY"));
        // Frame 18 takes frame 17's cell: 17 is 2 times 6 plus 5, so offsets 380 and 106.
        body.setFrame(18);
        assertEquals("frame 18 is the mirror of 17", 5 * 76, Emu.num(body, "offsetX"));
        assertEquals(2 * 53, Emu.num(body, "offsetY"));
        body.setFrame(35);
        assertEquals(0, Emu.num(body, "offsetX"));
        // Frames run 0 to 35, so the step after 35 wraps to 0, and 36 leaves the frame at 0.
        body.nextFrame();
        assertEquals(0, body.getFrame());
        body.setFrame(36);
        assertEquals(0, body.getFrame());
    }

    @Test
    public void levelsLoadTheirMapsSolidTilesAndSpawns() {
        // Per level, the tile id expected at ids[5][floor], with floor the second number, and the
        // spawn count; the cell before it on that axis must be unflagged, so floor is the first
        // solid cell.
        int[][] solid = {{1, 27}, {10, 18}, {31, 18}};
        int[] spawns = {30, 18, 19};
        for (int level = 1; level <= 3; ++level) {
            GameScreen.levelNumber = (byte) level;
            Level stage = new Level();
            stage.load();
            int[][] flags = (int[][]) Emu.get(stage.tiles, "tileFlags");
            int[][] ids = (int[][]) Emu.get(stage.tiles, "tileIds");
            int floor = solid[level - 1][1];
            assertEquals(solid[level - 1][0], ids[5][floor]);
            assertEquals(1, flags[5][floor]);
            assertEquals(0, flags[5][floor - 1]);
            assertEquals(3200, stage.pixelWidth);
            // The layer's y plus the map's height is always 320: level 2's 320-pixel map sits at y
            // 0, and a shorter map lower down.
            assertEquals(320, stage.pixelHeight + stage.tiles.getY());
            assertEquals(spawns[level - 1], stage.platforms.size());
            Platform first = (Platform) stage.platforms.elementAt(0);
            int[][] data = (int[][]) Emu.get(stage, "platformData");
            // Spawn y from platformData is moved by the layer's y, so spawns follow the map down.
            assertEquals(data[level - 1][1] + stage.tiles.getY(), first.y);
            assertEquals(stage.tiles.getX(), stage.getLayerX());
        }
    }

    @Test
    public void aKilledMonsterStaysDownAndDamageFollowsItsType() {
        Image sheet = Image.createImage(120, 50);
        // The last argument is the type: 0 a box, 10 a walker; attack gives a box damage 6 and a
        // walker 8.
        Monster box = new Monster(sheet, 40, 50, 0, 0, 0);
        box.attack();
        assertEquals(6, box.damage);
        Monster walker = new Monster(sheet, 40, 50, 0, 0, 10);
        walker.attack();
        assertTrue(walker.onScreen);
        assertEquals(8, walker.damage);
        // After kill, attack leaves the walker dead and off screen with deathTimer at 5.
        walker.kill();
        walker.attack();
        assertTrue(walker.dead);
        assertFalse(walker.onScreen);
        assertEquals(5, walker.deathTimer);
    }
}
