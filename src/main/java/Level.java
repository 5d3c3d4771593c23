/*
 * Loads and draws one stage chosen by GameScreen.levelNumber. load reads the tile map from a
 * resource into a TileLayer, marks solid and special tiles with collision flags, then builds the
 * level's Platform list from a built-in table; the layer must exist first because platform y
 * values are taken relative to it. paint draws the tiles and then, for levels 1 and 2, decorations
 * that swap between two images every two ticks. collidesWith forwards collision queries to the
 * layer.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
    private Image mapImage;
    Image background;
    Image backgroundLayer;
    TileLayer tiles;
    /**
     * Opened in load and closed in its finally block; a missing resource leaves it null.
     */
    private InputStream mapStream = null;
    private byte[] mapData;
    private int mapWidth;
    private int mapHeight;
    /**
     * Layer size in pixels, copied from the TileLayer once loading finishes.
     */
    int pixelWidth;
    int pixelHeight;
    /**
     * baseY, floorY and the x offsets are set per level in load; a level that does not assign one
     * keeps the value it had before.
     */
    int baseY;
    int floorY;
    int backgroundX;
    /**
     * scrollX positions the bushes, arrow and pillars in paint, and bridgeX positions the fires;
     * both are added to fixed map x values.
     */
    int scrollX;
    int bridgeX;
    private Image bushA;
    private Image bushB;
    private Image fireA;
    private Image fireB;
    private Image arrowImage;
    private Image pillarA;
    private Image pillarB;
    /**
     * Rebuilt by buildPlatforms on each load, so it holds only the current level's platforms.
     */
    Vector platforms = new Vector();
    // Per level: triples of x, y and platform type
    private int[][] platformData = new int[][]{{560, 288, 2, 208, 368, 3, 352, 350, 3, 480, 310, 5, 816, 304, 5, 368, 368, 6, 672, 192, 3, 768, 304, 2, 1152, 300, 3, 1088, 240, 0, 1376, 288, 3, 1408, 224, 3, 1408, 288, 6, 1648, 304, 6, 1648, 272, 3, 1568, 384, 3, 2016, 400, 5, 2512, 256, 3, 2688, 128, 6, 1952, 224, 6, 1728, 160, 0, 960, 144, 1, 3008, 128, 3, 736, 368, 3, 2320, 288, 1, 2848, 368, 3, 672, 224, 6, 1248, 128, 6, 2320, 288, 6, 2272, 256, 3}, {1920, 208, 0, 1440, 64, 1, 208, 192, 5, 576, 96, 5, 1088, 112, 5, 1968, 96, 5, 2256, 128, 5, 2880, 144, 5, 1120, 224, 4, 873, 144, 4, 2304, 144, 4, 2900, 112, 4, 464, 208, 6, 864, 208, 6, 1232, 176, 6, 1584, 160, 6, 2000, 224, 6, 2768, 192, 6}, {624, 240, 2, 1520, 96, 2, 1760, 112, 2, 2480, 240, 1, 240, 208, 4, 912, 224, 4, 1664, 192, 4, 2176, 192, 4, 384, 144, 4, 752, 112, 5, 1200, 176, 5, 1728, 112, 5, 2208, 224, 5, 640, 144, 6, 688, 256, 6, 1088, 256, 6, 1520, 144, 6, 1936, 176, 6, 2640, 256, 7}};

    /**
     * Only levels 1 to 3 have images, flag lists and platform data. Any exception is printed and
     * ends loading at that step, leaving the remaining fields as they were.
     */
    public final void load() {
        try {
            // The resource name is the level number plus ".MAP", for example "/2.MAP"; a missing
            // resource gives null here and the first read below then throws.
            this.mapStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(GameScreen.levelNumber).append(".MAP").toString());
            if (GameScreen.levelNumber == 1) {
                this.mapImage = RandomUtil.loadImage("/map1.png");
                this.backgroundLayer = RandomUtil.loadImage("/bg0.png");
                this.bushA = RandomUtil.loadImage("/cao1.png");
                this.bushB = RandomUtil.loadImage("/cao2.png");
                this.fireA = RandomUtil.loadImage("/huo1.png");
                this.fireB = RandomUtil.loadImage("/huo2.png");
                RandomUtil.loadImage("/door.png");
                this.arrowImage = RandomUtil.loadImage("/dir1.png");
            } else if (GameScreen.levelNumber == 2) {
                // Clearing the level-1 decoration images lets them be garbage-collected before the
                // level-2 images load.
                this.backgroundLayer = null;
                this.bushA = null;
                this.bushB = null;
                this.fireA = null;
                this.fireB = null;
                this.arrowImage = null;
                this.mapImage = RandomUtil.loadImage("/map2.png");
                this.background = RandomUtil.loadImage("/bg1.png");
                this.pillarA = RandomUtil.loadImage("/zhu1.png");
                this.pillarB = RandomUtil.loadImage("/zhu2.png");
            } else if (GameScreen.levelNumber == 3) {
                this.mapImage = RandomUtil.loadImage("/map3.png");
                this.background = RandomUtil.loadImage("/bg2.png");
            }

            // Map file: width byte, height byte, then one tile id per cell
            this.mapWidth = this.mapStream.read();
            // Each read returns one unsigned byte, so width and height are at most 255 cells.
            this.mapHeight = this.mapStream.read();
            this.mapData = new byte[this.mapWidth * this.mapHeight];
            // readFully blocks until the array is full and throws if the stream ends first, so a
            // short map file aborts loading.
            new DataInputStream(this.mapStream).readFully(this.mapData);
            // Cells are 16 pixels square, matching the 16 used in the y offset below.
            this.tiles = new TileLayer(this.mapWidth, this.mapHeight, this.mapImage, 16, 16);
            // Aligns the map's bottom edge with the screen's bottom: a 20-row map on a 240-pixel
            // screen gets y = 240 - 320 = -80.
            this.tiles.setPosition(0, GameScreen.screenHeight - 16 * this.mapHeight);
            int index;
            // Tile ids listed per level are solid (flag 1)
            if (GameScreen.levelNumber == 1) {
                this.baseY = -216;
                this.backgroundX = 0;
                this.scrollX = 0;
                this.bridgeX = 0;
                this.floorY = 153;

                // Cells are stored row by row: with a map 200 wide, index 450 is column 50, row 2.
                for (index = 0; index < this.mapData.length; ++index) {
                    // Map bytes are signed, so a stored value above 127 arrives as a negative id,
                    // which TileLayer.paint reads as an animation table entry.
                    this.tiles.setTile(index % this.mapWidth, index / this.mapWidth, this.mapData[index]);
                    // Ids in this list get flag 1, id 45 gets flag 3 and every other id gets flag
                    // 0; collidesWith callers ask for one of these flag values.
                    if (this.mapData[index] != 1 && this.mapData[index] != 2 && this.mapData[index] != 3 && this.mapData[index] != 4 && this.mapData[index] != 5 && this.mapData[index] != 36 && this.mapData[index] != 54 && this.mapData[index] != 39 && this.mapData[index] != 53 && this.mapData[index] != 42 && this.mapData[index] != 44 && this.mapData[index] != 18 && this.mapData[index] != 61 && this.mapData[index] != 17) {
                        if (this.mapData[index] == 45) {
                            this.tiles.setFlag(index % this.mapWidth, index / this.mapWidth, 3);
                        } else {
                            this.tiles.setFlag(index % this.mapWidth, index / this.mapWidth, 0);
                        }
                    } else {
                        this.tiles.setFlag(index % this.mapWidth, index / this.mapWidth, 1);
                    }
                }
            } else if (GameScreen.levelNumber == 2) {
                this.baseY = -216;
                this.scrollX = 0;
                this.floorY = 0;

                for (index = 0; index < this.mapData.length; ++index) {
                    this.tiles.setTile(index % this.mapWidth, index / this.mapWidth, this.mapData[index]);
                    // Same scheme as level 1 with level 2's own solid ids and no flag-3 tiles.
                    if (this.mapData[index] != 10 && this.mapData[index] != 11 && this.mapData[index] != 12 && this.mapData[index] != 13 && this.mapData[index] != 30 && this.mapData[index] != 31 && this.mapData[index] != 18 && this.mapData[index] != 16 && this.mapData[index] != 17) {
                        this.tiles.setFlag(index % this.mapWidth, index / this.mapWidth, 0);
                    } else {
                        this.tiles.setFlag(index % this.mapWidth, index / this.mapWidth, 1);
                    }
                }
            } else if (GameScreen.levelNumber == 3) {
                this.baseY = -216;
                this.floorY = 0;

                for (index = 0; index < this.mapData.length; ++index) {
                    this.tiles.setTile(index % this.mapWidth, index / this.mapWidth, this.mapData[index]);
                    // Level 3's solid ids; everything else gets flag 0.
                    if (this.mapData[index] != 31 && this.mapData[index] != 32 && this.mapData[index] != 33 && this.mapData[index] != 34 && this.mapData[index] != 58 && this.mapData[index] != 59 && this.mapData[index] != 35 && this.mapData[index] != 36 && this.mapData[index] != 37) {
                        this.tiles.setFlag(index % this.mapWidth, index / this.mapWidth, 0);
                    } else {
                        this.tiles.setFlag(index % this.mapWidth, index / this.mapWidth, 1);
                    }
                }
            }

            // Must follow the TileLayer setup because buildPlatforms shifts each platform's y by
            // the layer's y; levelNumber 1 picks row 0 of platformData.
            this.buildPlatforms(this.platformData[GameScreen.levelNumber - 1], this.platforms);
            this.pixelWidth = this.tiles.getWidth();
            this.pixelHeight = this.tiles.getHeight();
        } catch (Exception e) {
            System.out.println("map dat " + e);
        } finally {
            try {
                // A null stream makes close throw here; the exception is ignored so load still
                // returns normally.
                this.mapStream.close();
            } catch (Exception ignored) {
            }

        }

    }

    /**
     * Builds one Platform per x, y, type triple, so each array length must be a multiple of three.
     * The layer's y is added to y: with the layer at -160, 560, 288, 2 becomes Platform(560, 128,
     * 2).
     */
    private void buildPlatforms(int[] data, Vector target) {
        // Clears the previous level's platforms before adding new ones, and requests a garbage
        // collection so the old objects can be freed first.
        target.removeAllElements();
        System.gc();

        for (int i = 0; i < data.length; ++i) {
            // Only every third index starts a triple; the other two values are read through i + 1
            // and i + 2.
            if (i % 3 == 0) {
                target.addElement(new Platform(data[i], data[i + 1] + this.tiles.getY(), data[i + 2]));
            }
        }

    }

    /**
     * The layer's x, 0 at the map's left edge and negative as the stage scrolls; pixelWidth holds
     * the size.
     */
    public final int getLayerX() {
        return this.tiles.getX();
    }

    public final int getLayerY() {
        return this.tiles.getY();
    }

    /**
     * Delegates to the layer: true when a cell with the given flag overlaps the entity's box moved
     * by dx, dy and resized to width by height.
     */
    public final boolean collidesWith(Entity entity, int flag, int dx, int dy, int width, int height) {
        return this.tiles.collidesWith(entity, flag, dx, dy, width, height);
    }

    /**
     * Decoration positions are fixed map x values plus scrollX or bridgeX, and y values relative
     * to floorY; anchor 20 is top-left.
     */
    public final void paint(Graphics g) {
        // Tiles are drawn first so the decorations appear on top of them.
        this.tiles.paint(g);
        if (GameScreen.levelNumber == 1) {
            g.drawImage(this.arrowImage, this.scrollX + 2800, this.floorY + 16, 20);
            // tick % 4 is 0 or 1 for two ticks, then 2 or 3 for two, so ticks 0 and 1 draw bushA
            // and ticks 2 and 3 draw bushB, each image showing for two ticks.
            if (GameScreen.tick % 4 < 2) {
                g.drawImage(this.bushA, this.scrollX + 144, this.floorY + 16, 20);
                g.drawImage(this.bushA, this.scrollX + 32, this.floorY + 16, 20);
                g.drawImage(this.bushA, this.scrollX + 780, this.floorY - 78, 20);
                g.drawImage(this.bushA, this.scrollX + 1046, this.floorY - 140, 20);
                g.drawImage(this.bushA, this.scrollX + 1392, this.floorY - 92, 20);
                g.drawImage(this.bushA, this.scrollX + 1408, this.floorY - 92, 20);
                g.drawImage(this.bushA, this.scrollX + 2176, this.floorY - 92, 20);
                g.drawImage(this.bushA, this.scrollX + 2224, this.floorY - 92, 20);
            } else {
                g.drawImage(this.bushB, this.scrollX + 144, this.floorY + 16, 20);
                g.drawImage(this.bushB, this.scrollX + 32, this.floorY + 16, 20);
                g.drawImage(this.bushB, this.scrollX + 780, this.floorY - 78, 20);
                g.drawImage(this.bushB, this.scrollX + 1046, this.floorY - 140, 20);
                g.drawImage(this.bushB, this.scrollX + 1392, this.floorY - 92, 20);
                g.drawImage(this.bushB, this.scrollX + 1408, this.floorY - 92, 20);
                g.drawImage(this.bushB, this.scrollX + 2176, this.floorY - 92, 20);
                g.drawImage(this.bushB, this.scrollX + 2224, this.floorY - 92, 20);
            }

            if (GameScreen.tick % 4 < 2) {
                // Fires use bridgeX rather than scrollX, so they move with whatever offset bridgeX
                // is given.
                g.drawImage(this.fireA, this.bridgeX + 80, this.floorY - 5, 20);
                g.drawImage(this.fireA, this.bridgeX + 336, this.floorY - 5, 20);
                g.drawImage(this.fireA, this.bridgeX + 432, this.floorY - 44, 20);
                g.drawImage(this.fireA, this.bridgeX + 944, this.floorY - 252, 20);
                g.drawImage(this.fireA, this.bridgeX + 1136, this.floorY - 60, 20);
                g.drawImage(this.fireA, this.bridgeX + 1232, this.floorY - 116, 20);
                g.drawImage(this.fireA, this.bridgeX + 1472, this.floorY + 17, 20);
                g.drawImage(this.fireA, this.bridgeX + 1664, this.floorY + 17, 20);
                g.drawImage(this.fireA, this.bridgeX + 2000, this.floorY - 5, 20);
                g.drawImage(this.fireA, this.bridgeX + 2160, this.floorY - 108, 20);
                g.drawImage(this.fireA, this.bridgeX + 2864, this.floorY - 236, 20);
                g.drawImage(this.fireA, this.bridgeX + 2752, this.floorY + 6, 20);
            } else {
                g.drawImage(this.fireB, this.bridgeX + 80, this.floorY - 5, 20);
                g.drawImage(this.fireB, this.bridgeX + 336, this.floorY - 5, 20);
                g.drawImage(this.fireB, this.bridgeX + 432, this.floorY - 44, 20);
                g.drawImage(this.fireB, this.bridgeX + 944, this.floorY - 252, 20);
                g.drawImage(this.fireB, this.bridgeX + 1136, this.floorY - 60, 20);
                g.drawImage(this.fireB, this.bridgeX + 1232, this.floorY - 116, 20);
                g.drawImage(this.fireB, this.bridgeX + 1472, this.floorY + 17, 20);
                g.drawImage(this.fireB, this.bridgeX + 1664, this.floorY + 17, 20);
                g.drawImage(this.fireB, this.bridgeX + 2000, this.floorY - 5, 20);
                g.drawImage(this.fireB, this.bridgeX + 2160, this.floorY - 108, 20);
                g.drawImage(this.fireB, this.bridgeX + 2864, this.floorY - 236, 20);
                g.drawImage(this.fireB, this.bridgeX + 2752, this.floorY + 6, 20);
            }
        }

        // Level 2 draws four pillars with the same two-tick alternation; level 3 draws only the
        // tiles.
        if (GameScreen.levelNumber == 2) {
            if (GameScreen.tick % 4 < 2) {
                g.drawImage(this.pillarA, this.scrollX + 1056, this.floorY + 64, 20);
                g.drawImage(this.pillarA, this.scrollX + 1296, this.floorY + 64, 20);
                g.drawImage(this.pillarA, this.scrollX + 1424, this.floorY - 32, 20);
                g.drawImage(this.pillarA, this.scrollX + 1664, this.floorY - 16, 20);
            } else {
                g.drawImage(this.pillarB, this.scrollX + 1056, this.floorY + 64, 20);
                g.drawImage(this.pillarB, this.scrollX + 1296, this.floorY + 64, 20);
                g.drawImage(this.pillarB, this.scrollX + 1424, this.floorY - 32, 20);
                g.drawImage(this.pillarB, this.scrollX + 1664, this.floorY - 16, 20);
            }
        }

    }
}
