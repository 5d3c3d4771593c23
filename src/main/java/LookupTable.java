import java.util.Vector;

/**
 * TileLayer's animation table: entry n is the tile id drawn for a cell that holds -(n + 1). No
 * level fills it, so every map keeps its tile ids positive.
 */
public final class LookupTable extends Vector {
}
