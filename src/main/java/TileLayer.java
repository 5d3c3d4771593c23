/*
 * Grid of tile ids and collision flags over a tileset of 16-pixel cells, indexed [column][row],
 * where id 0 is empty. collidesWith and paint both turn a pixel rectangle into a clamped range of
 * cells and visit only those: the first looks for a cell with a given flag under an entity's box,
 * and the second draws each non-empty cell through a one-cell clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer extends Entity {
    private int rows;
    private int cols;
    private int tileWidth;
    private int tileHeight;
    private int[][] tileIds;
    private int[][] tileFlags;
    private Image tileset;
    private int tilesPerRow;
    private LookupTable animTable;

    public TileLayer(int columns, int rowCount, Image tilesetImage, int cellWidth, int cellHeight) {
        this.cols = columns;
        this.rows = rowCount;
        this.tileIds = new int[columns][rowCount];
        this.tileFlags = new int[columns][rowCount];
        this.tileset = tilesetImage;
        this.tilesPerRow = tilesetImage.getWidth() / 16;

        for (int x = 0; x < this.cols; ++x) {
            for (int y = 0; y < rowCount; ++y) {
                this.tileIds[x][y] = 0;
            }
        }

        this.tileHeight = 16;
        this.tileWidth = 16;
        this.bounds.width = columns << 4;
        this.bounds.height = rowCount << 4;
        this.animTable = new LookupTable();
    }

    public final void setTile(int x, int y, int tileId) {
        this.tileIds[x][y] = tileId;
    }

    public final void setFlag(int x, int y, int flag) {
        this.tileFlags[x][y] = flag;
    }

    public final boolean collidesWith(Entity entity, int flag, int dx, int dy, int width, int height) {
        // Cell range under the entity's box moved by dx, dy: x 40 on a layer at 0 with width 20
        // gives columns 2 to 4; the + 1 covers boxes that straddle a cell boundary.
        int firstCol = Math.max(0, (entity.bounds.posX + dx - this.bounds.posX) / this.tileHeight);
        int firstRow = Math.max(0, (entity.bounds.posY + dy - this.bounds.posY) / this.tileWidth);
        int lastCol = Math.min(firstCol + width / this.tileHeight + 1, this.cols - 1);
        int lastRow = Math.min(firstRow + height / this.tileWidth + 1, this.rows - 1);
        int cellX = this.bounds.posX + firstCol * this.tileHeight;

        for (int col = firstCol; col <= lastCol; ++col) {
            int cellY = this.bounds.posY + firstRow * this.tileWidth;

            for (int row = firstRow; row <= lastRow; ++row) {
                // Returns at the first cell whose flag equals the requested one and whose
                // rectangle overlaps, edges included.
                if (this.tileFlags[col][row] == flag && entity.bounds.intersectsAt(dx, dy, width, height, cellX, cellY, this.tileHeight, this.tileWidth)) {
                    return true;
                }

                cellY += this.tileWidth;
            }

            cellX += this.tileHeight;
        }

        return false;
    }

    public final void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Nothing is drawn when the layer lies wholly outside the clip, and the clip is left
        // untouched.
        if (!this.bounds.intersects(clipX, clipY, clipWidth, clipHeight)) {
            return;
        }

        int firstCol = Math.max(0, (clipX - this.bounds.posX) / this.tileHeight);
        int firstRow = Math.max(0, (clipY - this.bounds.posY) / this.tileWidth);
        int lastCol = Math.min(firstCol + clipWidth / this.tileHeight + 1, this.cols - 1);
        int lastRow = Math.min(firstRow + clipHeight / this.tileWidth + 1, this.rows - 1);

        for (int col = firstCol; col <= lastCol; ++col) {
            for (int row = firstRow; row <= lastRow; ++row) {
                int tileId = this.tileIds[col][row];
                if (tileId != 0) {
                    // Negative ids refer to entries of the animation table
                    if (tileId < 0) {
                        // -1 reads entry 0 of animTable, -2 entry 1, and so on; the entry is then
                        // treated as an ordinary id.
                        tileId = (Integer) this.animTable.get(-tileId - 1);
                    }

                    g.setClip(this.bounds.posX + col * this.tileWidth, this.bounds.posY + row * this.tileWidth, this.tileHeight, this.tileWidth);
                    // Ids are 1-based: with a tileset 128 pixels wide, tilesPerRow is 8 and id 10
                    // becomes 9, drawn from column 1, row 1, at source x 16 and y 16.
                    --tileId;
                    int srcX = tileId % this.tilesPerRow * this.tileHeight;
                    int srcY = tileId / this.tilesPerRow * this.tileWidth;
                    g.drawImage(this.tileset, this.bounds.posX + col * this.tileWidth - srcX, this.bounds.posY + row * this.tileWidth - srcY, 20);
                }
            }
        }

        // Per-cell clipping above replaced the caller's clip, so it is restored before returning.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
