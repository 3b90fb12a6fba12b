/*
 * Builds a fixed catalogue of collage layouts: createAllTiles calls one private builder per cell
 * count for each of five ratios and concatenates the results in a set order. Each builder creates
 * new CollageLayout objects for the given ratio and fills them with CollageTile cells. Each cell
 * holds its own new SpacerElement and four fractions that the arithmetic treats as left, top,
 * width and height. Horizontal values are spaced by gapWidth, and vertical values by gapHeight,
 * which every builder derives as gapWidth times ratio. The methods use only locals, so each call
 * returns freshly built objects.
 */
package eu.brisario.android.commons.collage;

import java.util.ArrayList;
import java.util.List;

public class TilingFactory {

    /**
     * gapWidth is the gap as a fraction of layout width, and all layouts share it. Every group is
     * built for the same five ratios in the same order. That gives 23 layouts per ratio and 115 in
     * all, running from seven cells down to one, so changing the order or the ratio list shifts
     * every index in the result. Sizes stay positive only while gapWidth * 1.5 < 0.25, that is gapWidth
     * < 1/6. Nothing here checks that.
     */
    public static List<CollageLayout> createAllTiles(double gapWidth) {
        // Group order fixes the indices. With five ratios per builder, heptasected layouts sit at
        // 0-4, hexasected at 5-19, pentasected at 20-44, quadrisected at 45-59, trisected at
        // 60-89, bisected at 90-109 and the monotile at 110-114. Inside each group the ratios run
        // 1, 0.75, 2/3, 4/3, 3/2, so for example the trisected layouts for ratio 0.75 occupy
        // 66-71.
        List<CollageLayout> list = new ArrayList<>();
        // heptasected
        list.addAll(buildHeptasectedTiles(1D, gapWidth));
        list.addAll(buildHeptasectedTiles(0.75D, gapWidth));
        list.addAll(buildHeptasectedTiles(2D / 3D, gapWidth));
        list.addAll(buildHeptasectedTiles(4D / 3D, gapWidth));
        list.addAll(buildHeptasectedTiles(3D / 2D, gapWidth));
        // hexasected
        list.addAll(buildHexasectedTiles(1D, gapWidth));
        list.addAll(buildHexasectedTiles(0.75D, gapWidth));
        list.addAll(buildHexasectedTiles(2D / 3D, gapWidth));
        list.addAll(buildHexasectedTiles(4D / 3D, gapWidth));
        list.addAll(buildHexasectedTiles(3D / 2D, gapWidth));
        // pentasected
        list.addAll(buildPentasectedTiles(1D, gapWidth));
        list.addAll(buildPentasectedTiles(0.75D, gapWidth));
        list.addAll(buildPentasectedTiles(2D / 3D, gapWidth));
        list.addAll(buildPentasectedTiles(4D / 3D, gapWidth));
        list.addAll(buildPentasectedTiles(3D / 2D, gapWidth));
        // quadrisected
        list.addAll(buildQuadrisectedTiles(1D, gapWidth));
        list.addAll(buildQuadrisectedTiles(0.75D, gapWidth));
        list.addAll(buildQuadrisectedTiles(2D / 3D, gapWidth));
        list.addAll(buildQuadrisectedTiles(4D / 3D, gapWidth));
        list.addAll(buildQuadrisectedTiles(3D / 2D, gapWidth));
        // trisected
        list.addAll(buildTrisectedTiles(1D, gapWidth));
        list.addAll(buildTrisectedTiles(0.75D, gapWidth));
        list.addAll(buildTrisectedTiles(2D / 3D, gapWidth));
        list.addAll(buildTrisectedTiles(4D / 3D, gapWidth));
        list.addAll(buildTrisectedTiles(3D / 2D, gapWidth));
        // bisected
        list.addAll(buildBisectedTiles(1D, gapWidth));
        list.addAll(buildBisectedTiles(0.75D, gapWidth));
        list.addAll(buildBisectedTiles(2D / 3D, gapWidth));
        list.addAll(buildBisectedTiles(4D / 3D, gapWidth));
        list.addAll(buildBisectedTiles(3D / 2D, gapWidth));
        // monotile: 5
        list.addAll(buildMonotile(1D, gapWidth));
        list.addAll(buildMonotile(0.75D, gapWidth));
        list.addAll(buildMonotile(2D / 3D, gapWidth));
        list.addAll(buildMonotile(4D / 3D, gapWidth));
        list.addAll(buildMonotile(3D / 2D, gapWidth));
        // The list is a new ArrayList on each call, so a caller can add or remove entries without
        // affecting later calls.
        return list;
    }

    /**
     * Produces a single layout with one cell inset by gapWidth on the left and right and by
     * gapHeight at top and bottom. With gapWidth 0.02 and ratio 1.5, gapHeight is 0.03, so the
     * cell spans 0.02 to 0.98 across and 0.03 to 0.97 down.
     */
    private static List<CollageLayout> buildMonotile(double ratio, double gapWidth) {
        List<CollageLayout> tiles = new ArrayList<>();
        // Every vertical position and size in this and the other builders uses gapWidth scaled by
        // ratio; with gapWidth 0.04 and ratio 0.75 it is 0.03.
        double gapHeight = gapWidth * ratio;
        CollageLayout tile;
        tile = new CollageLayout(ratio);
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, 1D - 2 * gapWidth, 1D - 2 * gapHeight));
        tiles.add(tile);
        return tiles;
    }

    /**
     * Four two-cell layouts, in this order: two equal rows, two equal columns, rows split two
     * thirds over one third, and columns split two thirds beside one third.
     */
    private static List<CollageLayout> buildBisectedTiles(double ratio, double gapWidth) {
        List<CollageLayout> tiles = new ArrayList<>();
        double gapHeight = gapWidth * ratio;
        CollageLayout tile;
        tile = new CollageLayout(ratio); // 1
        // The height left after three gaps (top, between, bottom) is halved; with gapHeight 0.02
        // each row is 0.47 tall.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, 1D - 2 * gapWidth,
            (1D - 3 * gapHeight) / 2D));
        // The second row begins after two gaps plus the first row, at 0.04 + 0.47 = 0.51 in the
        // same example, and ends at 0.98, leaving a bottom margin equal to the gap.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + ((1D - 3 * gapHeight) / 2D),
            1D - 2 * gapWidth, (1D - 3 * gapHeight) / 2D));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 2
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, (1D - 3 * gapWidth) / 2D,
            1D - 2 * gapHeight));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 2D), gapHeight,
            (1D - 3 * gapWidth) / 2D, 1D - 2 * gapHeight));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 3
        // The usable height 1 - 3 * gapHeight is cut into thirds and the top cell takes two. With
        // gapHeight 0.02 a third is about 0.3133, so the top cell is about 0.6267 tall and the
        // bottom cell starts at 0.04 + 0.6267 = 0.6667.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, 1D - 2 * gapWidth,
            2D * ((1D - 3 * gapHeight) / 3D)));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + ((1D - 3 * gapHeight) / 3D) * 2D,
            1D - 2 * gapWidth, ((1D - 3 * gapHeight) / 3D) * 1D));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 4
        // Same two-thirds and one-third split as the previous layout, applied to widths instead of
        // heights.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, 2D * ((1D - 3 * gapWidth) / 3D),
            1D - 2 * gapHeight));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 3D) * 2D, gapHeight,
            ((1D - 3 * gapWidth) / 3D) * 1D, 1D - 2 * gapHeight));
        tiles.add(tile);
        return tiles;
    }

    /**
     * Six three-cell layouts: a full-width top over two halves, two halves over a full-width
     * bottom, a tall left cell beside two stacked right cells, two stacked left cells beside a
     * tall right cell, three equal rows, and three equal columns.
     */
    private static List<CollageLayout> buildTrisectedTiles(double ratio, double gapWidth) {
        List<CollageLayout> tiles = new ArrayList<>();
        double gapHeight = gapWidth * ratio;
        CollageLayout tile;
        tile = new CollageLayout(ratio); // 1
        tile.addTile(
            new CollageTile(new SpacerElement(), gapWidth, gapHeight, 1D - 2 * gapWidth, (1D - 3 * gapHeight) / 2D));
        // 0.5 + gapHeight / 2 equals 2 * gapHeight + (1 - 3 * gapHeight) / 2, the second-row start
        // written out in the other builders; with gapHeight 0.02 both give 0.51. The same identity
        // holds for 0.5 + gapWidth / 2 as a second-column start.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 0.5D + gapHeight / 2D, (1D - 3 * gapWidth) / 2D,
            (1D - 3 * gapHeight) / 2D));
        tile.addTile(
            new CollageTile(new SpacerElement(), 0.5D + gapWidth / 2D, 0.5D + gapHeight / 2D, (1D - 3 * gapWidth) / 2D,
                (1D - 3 * gapHeight) / 2D));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 2
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, (1D - 3 * gapWidth) / 2D,
            (1D - 3 * gapHeight) / 2D));
        tile.addTile(new CollageTile(new SpacerElement(), 0.5D + gapWidth / 2D, gapHeight, (1D - 3 * gapWidth) / 2D,
            (1D - 3 * gapHeight) / 2D));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 0.5D + gapHeight / 2D, 1D - 2 * gapWidth,
            (1D - 3 * gapHeight) / 2D));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 3
        // This tall cell spans the full inner height 1 - 2 * gapHeight, which equals the two
        // stacked right cells plus the gap between them, so top and bottom edges line up.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, (1D - 3 * gapWidth) / 2D,
            1D - 2 * gapHeight));
        tile.addTile(new CollageTile(new SpacerElement(), 0.5D + gapWidth / 2D, gapHeight, (1D - 3 * gapWidth) / 2D,
            (1D - 3 * gapHeight) / 2D));
        tile.addTile(
            new CollageTile(new SpacerElement(), 0.5D + gapWidth / 2D, 0.5D + gapHeight / 2D, (1D - 3 * gapWidth) / 2D,
                (1D - 3 * gapHeight) / 2D));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 4
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, (1D - 3 * gapWidth) / 2D,
            (1D - 3 * gapHeight) / 2D));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 0.5D + gapHeight / 2D, (1D - 3 * gapWidth) / 2D,
            (1D - 3 * gapHeight) / 2D));
        tile.addTile(new CollageTile(new SpacerElement(), 0.5D + gapWidth / 2D, gapHeight, (1D - 3 * gapWidth) / 2D,
            1D - 2 * gapHeight));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 5
        // Three rows need four gaps, so each row is (1 - 4 * gapHeight) / 3. With gapHeight 0.02
        // that is about 0.3067, and the rows start at 0.02, 0.3467 and 0.6733.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, 1D - 2 * gapWidth,
            (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + ((1D - 4 * gapHeight) / 3D),
            1D - 2 * gapWidth, (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D),
            1D - 2 * gapWidth, (1D - 4 * gapHeight) / 3D));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 6
        // The same four-gap division is applied across, giving three equal columns.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, (1D - 4 * gapWidth) / 3D,
            1D - 2 * gapHeight));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 4 * gapWidth) / 3D), gapHeight,
            (1D - 4 * gapWidth) / 3D, 1D - 2 * gapHeight));
        tile.addTile(new CollageTile(new SpacerElement(), 3 * gapWidth + 2 * ((1D - 4 * gapWidth) / 3D), gapHeight,
            (1D - 4 * gapWidth) / 3D, 1D - 2 * gapHeight));
        tiles.add(tile);
        return tiles;
    }

    /**
     * Three four-cell layouts: an equal 2x2 grid; two rows whose columns split three fifths and
     * two fifths, with the wide cell swapping sides; and a grid that sets a one-third column and
     * row against two-thirds ones.
     */
    private static List<CollageLayout> buildQuadrisectedTiles(double ratio, double gapWidth) {
        List<CollageLayout> tiles = new ArrayList<>();
        double gapHeight = gapWidth * ratio;
        CollageLayout tile;
        tile = new CollageLayout(ratio); // 1
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, (1D - 3 * gapWidth) / 2D,
            (1D - 3 * gapHeight) / 2D));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 2D), gapHeight,
            (1D - 3 * gapWidth) / 2D, (1D - 3 * gapHeight) / 2D));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + ((1D - 3 * gapHeight) / 2D),
            (1D - 3 * gapWidth) / 2D, (1D - 3 * gapHeight) / 2D));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 2D),
            2 * gapHeight + ((1D - 3 * gapHeight) / 2D), (1D - 3 * gapWidth) / 2D, (1D - 3 * gapHeight) / 2D));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 2
        // The usable width 1 - 3 * gapWidth is cut into fifths. With gapWidth 0.02 a fifth is
        // 0.188, so this cell is 0.564 wide, and its neighbour starts at 0.04 + 0.564 = 0.604 with
        // width 0.376, ending at 0.98.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, 3D * ((1D - 3 * gapWidth) / 5D),
            (1D - 3 * gapHeight) / 2D));
        tile.addTile(
            new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 5D) * 3D, gapHeight,
                ((1D - 3 * gapWidth) / 5D) * 2D, (1D - 3 * gapHeight) / 2D));
        // The bottom row reverses the split and puts the two-fifths cell on the left, so its
        // divider sits at 0.396 rather than 0.584 as in the top row of the example above.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + ((1D - 3 * gapHeight) / 2D),
            ((1D - 3 * gapWidth) / 5D) * 2D, (1D - 3 * gapHeight) / 2D));
        tile.addTile(
            new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 5D) * 2D,
                2 * gapHeight + ((1D - 3 * gapHeight) / 2D), ((1D - 3 * gapWidth) / 5D) * 3D,
                (1D - 3 * gapHeight) / 2D));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 3
        // 1 - 2 * ((1 - 3 * gapWidth) / 3) - 3 * gapWidth reduces to (1 - 3 * gapWidth) / 3, one
        // third of the usable width, and the same form gives one third of the usable height. With
        // gapWidth 0.02 this is about 0.3133, against 0.6267 for the two-thirds cells.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight,
            1D - ((1D - 3 * gapWidth) / 3D) * 2D - 3 * gapWidth, 1D - ((1D - 3 * gapHeight) / 3D) * 2D - 3 * gapHeight));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth +
            (1D - ((1D - 3 * gapWidth) / 3D) * 2D - 3 * gapWidth), gapHeight, ((1D - 3 * gapWidth) / 3D) * 2D,
            1D - ((1D - 3 * gapHeight) / 3D) * 2D - 3 * gapHeight));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth,
            2 * gapHeight + (1D - ((1D - 3 * gapHeight) / 3D) * 2D - 3 * gapHeight),
            1D - ((1D - 3 * gapWidth) / 3D) * 2D - 3 * gapWidth, ((1D - 3 * gapHeight) / 3D) * 2D));
        // Written as 2 * ((1 - gapHeight * 3) / 3), this height equals the two-thirds height given
        // to the bottom-left cell, so both bottom cells end at the same margin.
        tile.addTile(
            new CollageTile(new SpacerElement(), 2 * gapWidth +
                (1D - ((1D - 3 * gapWidth) / 3D) * 2D - 3 * gapWidth),
                2 * gapHeight + (1D - ((1D - 3 * gapHeight) / 3D) * 2D - 3 * gapHeight), ((1D - 3 * gapWidth) / 3D) * 2D,
                2D * ((1D - gapHeight * 3D) / 3D)));
        tiles.add(tile);
        return tiles;
    }

    /**
     * Five five-cell layouts built on three rows of height (1 - 4 * gapHeight) / 3. They are: a
     * left column of three beside a double-height top-right cell and a single bottom-right cell; a
     * full-width top row over two paired rows; a full-width middle row; a full-width bottom row;
     * and three equal cells on top over two tall halves.
     */
    private static List<CollageLayout> buildPentasectedTiles(double ratio, double gapWidth) {
        List<CollageLayout> tiles = new ArrayList<>();
        double gapHeight = gapWidth * ratio;
        CollageLayout tile;
        tile = new CollageLayout(ratio); // 1
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, (1D - 3 * gapWidth) / 2D,
            (1D - 4 * gapHeight) / 3D));
        // The height 1 - 3 * gapHeight - (1 - 4 * gapHeight) / 3 equals two row heights plus the
        // gap between them, so the cell reaches down to one gap above the third row. With
        // gapHeight 0.02 it is about 0.6333, spanning 0.02 to 0.6533, and the third row begins at
        // 0.6733.
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 2D), gapHeight,
            (1D - 3 * gapWidth) / 2D, 1D - 3 * gapHeight - (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + ((1D - 4 * gapHeight) / 3D),
            (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D),
            (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 2D),
            3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D), (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 2
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, 1D - 2 * gapWidth,
            (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + ((1D - 4 * gapHeight) / 3D),
            (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 2D),
            2 * gapHeight + ((1D - 4 * gapHeight) / 3D), (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D),
            (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 2D),
            3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D), (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 3
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, (1D - 3 * gapWidth) / 2D,
            (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 2D), gapHeight,
            (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + ((1D - 4 * gapHeight) / 3D),
            1D - 2 * gapWidth, (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D),
            (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 2D),
            3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D), (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 4
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, (1D - 3 * gapWidth) / 2D,
            (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 2D), gapHeight,
            (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + ((1D - 4 * gapHeight) / 3D),
            (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 2D),
            2 * gapHeight + ((1D - 4 * gapHeight) / 3D), (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D),
            1D - 2 * gapWidth, (1D - 4 * gapHeight) / 3D));
        tiles.add(tile);
        tile = new CollageLayout(ratio); // 5
        // The top row uses the four-gap division into three columns while the two cells below use
        // the three-gap halves, so the lower divider sits at mid-width and not under either upper
        // divider.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, (1D - 4 * gapWidth) / 3D,
            (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 4 * gapWidth) / 3D), gapHeight,
            (1D - 4 * gapWidth) / 3D, (1D - 4 * gapHeight) / 3D));
        tile.addTile(new CollageTile(new SpacerElement(), 3 * gapWidth + 2 * (((1D - 4 * gapWidth) / 3D)), gapHeight,
            (1D - 4 * gapWidth) / 3D, (1D - 4 * gapHeight) / 3D));
        // This height is the same double-row value as in the first layout, so the cell fills from
        // the second row down to the bottom margin.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + ((1D - 4 * gapHeight) / 3D),
            (1D - 3 * gapWidth) / 2D, 1D - ((1D - 4 * gapHeight) / 3D) - 3 * gapHeight));
        tile.addTile(
            new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 2D),
                2 * gapHeight + ((1D - 4 * gapHeight) / 3D), (1D - 3 * gapWidth) / 2D,
                1D - ((1D - 4 * gapHeight) / 3D) - gapHeight * 3D));
        tiles.add(tile);
        return tiles;
    }

    /**
     * Three six-cell layouts: a two-column, three-row grid; three rows split three fifths and two
     * fifths, with the wide cell alternating left, right, left; and a three-by-three grid whose
     * lower-right four slots merge into one cell.
     */
    private static List<CollageLayout> buildHexasectedTiles(double ratio, double gapWidth) {
        List<CollageLayout> tiles = new ArrayList<>();
        double gapHeight = gapWidth * ratio;
        CollageLayout tile;
        tile = new CollageLayout(ratio); // 1
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, (1D - 3 * gapWidth) / 2D,
            (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + (1D - 3 * gapWidth) / 2D, gapHeight,
            (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + (1D - 4 * gapHeight) / 3D,
            (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + (1D - 3 * gapWidth) / 2D,
            2 * gapHeight + (1D - 4 * gapHeight) / 3D, (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D),
            (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(
            new CollageTile(new SpacerElement(), 2 * gapWidth + (1D - 3 * gapWidth) / 2D,
                3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D),
                (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));

        tiles.add(tile);
        tile = new CollageLayout(ratio); // 2
        // Widths reuse the fifth-based split of the usable width from the four-cell layouts, here
        // over three rows of height (1 - 4 * gapHeight) / 3.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, 3 * ((1D - 3 * gapWidth) / 5D),
            (1D - 4 * gapHeight) / 3D));

        tile.addTile(
            new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 5D) * 3D, gapHeight,
                ((1D - 3 * gapWidth) / 5D) * 2D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + (1D - 4 * gapHeight) / 3D,
            ((1D - 3 * gapWidth) / 5D) * 2D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(
            new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 5D) * 2D,
                2 * gapHeight + (1D - 4 * gapHeight) / 3D, ((1D - 3 * gapWidth) / 5D) * 3D,
                (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D),
            ((1D - 3 * gapWidth) / 5D) * 3D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(
            new CollageTile(new SpacerElement(), 2 * gapWidth + ((1D - 3 * gapWidth) / 5D) * 3D,
                3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D),
                ((1D - 3 * gapWidth) / 5D) * 2D, (1D - 4 * gapHeight) / 3D));

        tiles.add(tile);
        tile = new CollageLayout(ratio); // 3
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, (1D - 4 * gapWidth) / 3D,
            (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + (1D - 4 * gapWidth) / 3D, gapHeight,
            (1D - 4 * gapWidth) / 3D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), 3 * gapWidth + 2 * ((1D - 4 * gapWidth) / 3D), gapHeight,
            (1D - 4 * gapWidth) / 3D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + (1D - 4 * gapHeight) / 3D,
            (1D - 4 * gapWidth) / 3D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D),
            (1D - 4 * gapWidth) / 3D, (1D - 4 * gapHeight) / 3D));

        // The merged cell starts at the second column and second row. It spans two column widths
        // plus one gap across, and two row heights plus one gap down. With gapWidth 0.02 and ratio
        // 1 it starts at 0.3467 in both directions and is about 0.6333 wide and tall, ending at
        // 0.98.
        tile.addTile(
            new CollageTile(new SpacerElement(), 2 * gapWidth + (1D - 4 * gapWidth) / 3D,
                2 * gapHeight + (1D - 4 * gapHeight) / 3D,
                2 * (((1D - 4 * gapWidth) / 3D)) + gapWidth,
                2 * (((1D - 4 * gapHeight) / 3D)) + gapHeight));

        tiles.add(tile);
        return tiles;
    }

    /**
     * One seven-cell layout: two halves on top, three equal thirds in the middle row, and two
     * halves at the bottom, with all three rows sharing the height (1 - 4 * gapHeight) / 3.
     */
    private static List<CollageLayout> buildHeptasectedTiles(double ratio, double gapWidth) {
        List<CollageLayout> tiles = new ArrayList<>();
        double gapHeight = gapWidth * ratio;
        CollageLayout tile;
        tile = new CollageLayout(ratio); // 1
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, gapHeight, (1D - 3 * gapWidth) / 2D,
            (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + (1D - 3 * gapWidth) / 2D, gapHeight,
            (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));

        // The middle row switches to the four-gap column width, so its cells are narrower than the
        // halves above and below; with gapWidth 0.02 they are about 0.3067 wide against 0.47.
        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 2 * gapHeight + (1D - 4 * gapHeight) / 3D,
            (1D - 4 * gapWidth) / 3D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), 2 * gapWidth + (1D - 4 * gapWidth) / 3D,
            2 * gapHeight + (1D - 4 * gapHeight) / 3D, (1D - 4 * gapWidth) / 3D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), 3 * gapWidth + 2 * ((1D - 4 * gapWidth) / 3D),
            2 * gapHeight + (1D - 4 * gapHeight) / 3D, (1D - 4 * gapWidth) / 3D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(new CollageTile(new SpacerElement(), gapWidth, 3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D),
            (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));

        tile.addTile(
            new CollageTile(new SpacerElement(), 2 * gapWidth + (1D - 3 * gapWidth) / 2D,
                3 * gapHeight + 2 * ((1D - 4 * gapHeight) / 3D),
                (1D - 3 * gapWidth) / 2D, (1D - 4 * gapHeight) / 3D));

        // The result is a one-element list, so createAllTiles can append it the same way it
        // appends the output of every other builder.
        tiles.add(tile);
        return tiles;
    }
}
