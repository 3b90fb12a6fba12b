/*
 * Builds the fixed catalogue of collage page templates. Each template is a CollageLayout with a
 * full-width title strip along the top and spacer tiles arranged in rows or columns below it.
 * createTemplates calls one private builder per tile arrangement for each of five ratios and joins
 * their lists. Every builder derives the title height and the tile heights from the same border
 * and ratio, so each page keeps one vertical gap b between the strip, the tiles and the bottom
 * edge. The four numbers after each element act as left, top, width and height fractions of the
 * page, as the row offsets that add up earlier heights and gaps show.
 */
package eu.brisario.android.commons.collage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

public class TemplateFactory {

    /**
     * Returns 55 layouts in a fixed order: grouped by tile count from six down to one, and within
     * each builder the ratios 1, 3/4, 2/3, 4/3 and 3/2. The six-tile group runs the wide builder
     * first. Per ratio, the builders add 2, 2, 1, 3, 2 and 1 layouts in call order.
     */
    public static List<CollageLayout> createTemplates(Context context, double border, String title) {
        List<CollageLayout> layouts = new ArrayList<>();
        //
        // 6 boxes
        //
        layouts.addAll(makeSixWideBoxPages(context, 1, border, title));
        layouts.addAll(makeSixWideBoxPages(context, 3.0 / 4, border, title));
        layouts.addAll(makeSixWideBoxPages(context, 2.0 / 3, border, title));
        layouts.addAll(makeSixWideBoxPages(context, 4.0 / 3, border, title));
        layouts.addAll(makeSixWideBoxPages(context, 3.0 / 2, border, title));
        layouts.addAll(makeSixBoxPages(context, 1, border, title));
        layouts.addAll(makeSixBoxPages(context, 3.0 / 4, border, title));
        layouts.addAll(makeSixBoxPages(context, 2.0 / 3, border, title));
        layouts.addAll(makeSixBoxPages(context, 4.0 / 3, border, title));
        layouts.addAll(makeSixBoxPages(context, 3.0 / 2, border, title));
        //
        // 4 boxes
        //
        layouts.addAll(makeFourBoxPages(context, 1, border, title));
        layouts.addAll(makeFourBoxPages(context, 3.0 / 4, border, title));
        layouts.addAll(makeFourBoxPages(context, 2.0 / 3, border, title));
        layouts.addAll(makeFourBoxPages(context, 4.0 / 3, border, title));
        layouts.addAll(makeFourBoxPages(context, 3.0 / 2, border, title));
        //
        // 3 boxes
        //
        layouts.addAll(makeThreeBoxPages(context, 1, border, title));
        layouts.addAll(makeThreeBoxPages(context, 3.0 / 4, border, title));
        layouts.addAll(makeThreeBoxPages(context, 2.0 / 3, border, title));
        layouts.addAll(makeThreeBoxPages(context, 4.0 / 3, border, title));
        layouts.addAll(makeThreeBoxPages(context, 3.0 / 2, border, title));
        //
        // 2 boxes
        //
        layouts.addAll(makeTwoBoxPages(context, 1, border, title));
        layouts.addAll(makeTwoBoxPages(context, 3.0 / 4, border, title));
        layouts.addAll(makeTwoBoxPages(context, 2.0 / 3, border, title));
        layouts.addAll(makeTwoBoxPages(context, 4.0 / 3, border, title));
        layouts.addAll(makeTwoBoxPages(context, 3.0 / 2, border, title));
        //
        // 1 box
        //
        layouts.addAll(makeSingleBox(context, 1, border, title));
        layouts.addAll(makeSingleBox(context, 3.0 / 4, border, title));
        layouts.addAll(makeSingleBox(context, 2.0 / 3, border, title));
        layouts.addAll(makeSingleBox(context, 4.0 / 3, border, title));
        layouts.addAll(makeSingleBox(context, 3.0 / 2, border, title));
        // Every call above appends to the list, so reordering them shifts the position of each
        // later template in the returned list.
        return layouts;
    }

    /**
     * Builds one page: the title strip plus a single spacer that fills the rest inside the
     * borders.
     */
    private static List<CollageLayout> makeSingleBox(Context context, double ratio, double border, String title) {
        List<CollageLayout> layouts = new ArrayList<>();
        // Vertical gap: border scaled by ratio. Horizontal offsets and widths use border
        // unscaled.
        double b = ratio * border;
        // Title strip height is one vertical gap plus an eighth of what remains after three gaps.
        // With border 0.02 and ratio 1, b = 0.02 and hs = 0.02 + 0.94 / 8 = 0.1375. With ratio
        // 3/4, b = 0.015 and hs = 0.015 + 0.955 / 8 ≈ 0.1344.
        double hs = b + (1 - 3 * b) / 8;
        Typeface tf = Typeface.DEFAULT_BOLD;
        CollageLayout layout = new CollageLayout(ratio);
        // The title strip spans the whole width from the top-left corner with no border. It shows
        // white bold size-22 text, centred, on a dark red background.
        layout.addTile(new CollageTile(new TextElement(title, Color.WHITE, 22, tf, Color.rgb(153, 0, 0), Gravity.CENTER | Gravity.CENTER_HORIZONTAL), 0, 0, 1, hs));
        // Starts one gap below the strip, and its height 1 - 2b - hs leaves one gap at the bottom.
        // With border 0.02 and ratio 1 it spans 0.1575 to 0.98 vertically and 0.02 to 0.98
        // horizontally.
        layout.addTile(new CollageTile(new SpacerElement(), border, hs + b, 1 - 2 * border, 1 - 2 * b - hs));
        layouts.add(layout);
        return layouts;
    }

    /**
     * Builds two pages: layoutA stacks two full-width tiles, and layoutB puts two half-width tiles
     * side by side at full height.
     */
    private static List<CollageLayout> makeTwoBoxPages(Context context, double ratio, double border, String title) {
        List<CollageLayout> layouts = new ArrayList<>();
        double b = ratio * border;
        double hs = b + (1 - 3 * b) / 8;
        // Each row gets half the height left after the strip and three gaps. Border 0.02 and ratio
        // 1 give h = (1 - 0.06 - 0.1375) / 2 = 0.40125, so the rows run 0.1575 to 0.55875 and
        // 0.57875 to 0.98.
        double h = (1 - 3 * b - hs) / 2;
        Typeface tf = Typeface.DEFAULT_BOLD;
        CollageLayout layoutA = new CollageLayout(ratio);
        layoutA.addTile(new CollageTile(new TextElement(title, Color.WHITE, 22, tf, Color.rgb(153, 0, 0), Gravity.CENTER | Gravity.CENTER_HORIZONTAL), 0, 0, 1, hs));
        layoutA.addTile(new CollageTile(new SpacerElement(), border, hs + b, 1 - 2 * border, h));
        layoutA.addTile(new CollageTile(new SpacerElement(), border, hs + b + h + b, 1 - 2 * border, h));
        layouts.add(layoutA);
        CollageLayout layoutB = new CollageLayout(ratio);
        layoutB.addTile(new CollageTile(new TextElement(title, Color.WHITE, 22, tf, Color.rgb(153, 0, 0), Gravity.CENTER | Gravity.CENTER_HORIZONTAL), 0, 0, 1, hs));
        // Half-width tiles split what remains after three horizontal borders, giving (1 - 0.06) /
        // 2 = 0.47 for border 0.02. The height matches the single-box page.
        layoutB.addTile(new CollageTile(new SpacerElement(), border, hs + b, (1 - 3 * border) / 2, 1 - hs - 2 * b));
        // border / 2 + 0.5 equals 2 * border + (1 - 3 * border) / 2, so the right tile starts one
        // border after the left one ends. For border 0.02 that is 0.51 against 0.02 + 0.47 = 0.49,
        // and the tile ends at 0.98.
        layoutB.addTile(new CollageTile(new SpacerElement(), border / 2 + 0.5, hs + b, (1 - 3 * border) / 2, 1 - hs - 2 * b));
        layouts.add(layoutB);
        return layouts;
    }

    /**
     * Builds three pages of three tiles each: a full-width row over two halves, two halves over a
     * full-width row, and a tall left tile beside two stacked right tiles.
     */
    private static List<CollageLayout> makeThreeBoxPages(Context context, double ratio, double border, String title) {
        List<CollageLayout> layouts = new ArrayList<>();
        double b = ratio * border;
        CollageLayout layout1 = new CollageLayout(ratio);
        Typeface tf = Typeface.DEFAULT_BOLD;
        double hs = b + (1 - 3 * b) / 8;
        layout1.addTile(new CollageTile(new TextElement(title, Color.WHITE, 22, tf, Color.rgb(153, 0, 0), Gravity.CENTER | Gravity.CENTER_HORIZONTAL), 0, 0, 1, hs));
        double y = 0 + hs + b;
        double hxi = (1 - 3 * b - hs) / 2;
        layout1.addTile(new CollageTile(new SpacerElement(), border, y, 1 - 2 * border, hxi));
        double yy = y + (hxi + b);
        layout1.addTile(new CollageTile(new SpacerElement(), border, yy, (1 - 3 * border) / 2, hxi));
        layout1.addTile(new CollageTile(new SpacerElement(), border / 2 + 0.5, yy, (1 - 3 * border) / 2, hxi));
        layouts.add(layout1);
        CollageLayout layout2 = new CollageLayout(ratio);
        double hss = b + (1 - 3 * b) / 8;
        layout2.addTile(new CollageTile(new TextElement(title, Color.WHITE, 22, tf, Color.rgb(153, 0, 0), Gravity.CENTER | Gravity.CENTER_HORIZONTAL), 0, 0, 1, hss));
        double yw = 0 + hss + b;
        // hs and hss hold the same value, so this row height equals hxi from the first page.
        double hs2 = (1 - 3 * b - hs) / 2;
        // Two rows: two half-width tiles on top, one full-width tile below.
        layout2.addTile(new CollageTile(new SpacerElement(), border, yw, (1 - 3 * border) / 2, hs2));
        double yyy = yw + (hs2 + b);
        layout2.addTile(new CollageTile(new SpacerElement(), border / 2 + 0.5, yw, (1 - 3 * border) / 2, hs2));
        layout2.addTile(new CollageTile(new SpacerElement(), border, yyy, 1 - 2 * border, hs2));
        layouts.add(layout2);
        CollageLayout layout3 = new CollageLayout(ratio);
        double hssp = b + (1 - 3 * b) / 8;
        layout3.addTile(new CollageTile(new TextElement(title, Color.WHITE, 22, tf, Color.rgb(153, 0, 0), Gravity.CENTER | Gravity.CENTER_HORIZONTAL), 0, 0, 1, hssp));
        double ywpp = 0 + hssp + b;
        // The left tile runs from ywpp down to one gap above the bottom, a height of 1 - hs - 2b.
        // That equals the two right tiles plus the gap between them, 2 * hs2p + b.
        layout3.addTile(new CollageTile(new SpacerElement(), border, ywpp, (1 - 3 * border) / 2, 1 - ywpp - b));
        double hs2p = (1 - 3 * b - hssp) / 2;
        layout3.addTile(new CollageTile(new SpacerElement(), border / 2 + 0.5, ywpp, (1 - 3 * border) / 2, hs2p));
        layout3.addTile(new CollageTile(new SpacerElement(), border / 2 + 0.5, ywpp + (hs2p + b), (1 - 3 * border) / 2, hs2p));
        layouts.add(layout3);
        return layouts;
    }

    /**
     * Builds a single page with a two-by-two grid of equal tiles below the title strip.
     */
    private static List<CollageLayout> makeFourBoxPages(Context context, double ratio, double border, String title) {
        List<CollageLayout> layouts = new ArrayList<>();
        double b = ratio * border;
        double hs = b + (1 - 3 * b) / 8;
        // Same row height as the two-row pages. Border 0.02 and ratio 1 give 0.40125, with the
        // left column at 0.02 and the right at 0.51, each 0.47 wide.
        double hbx = (1 - hs - 3 * b) / 2;
        Typeface tf = Typeface.DEFAULT_BOLD;
        CollageLayout layout = new CollageLayout(ratio);
        layout.addTile(new CollageTile(new TextElement(title, Color.WHITE, 22, tf, Color.rgb(153, 0, 0), Gravity.CENTER | Gravity.CENTER_HORIZONTAL), 0, 0, 1, hs));
        layout.addTile(new CollageTile(new SpacerElement(), border, hs + b, (1 - 3 * border) / 2, hbx));
        layout.addTile(new CollageTile(new SpacerElement(), border / 2 + 0.5, hs + b, (1 - 3 * border) / 2, hbx));
        layout.addTile(new CollageTile(new SpacerElement(), border, hs + b + hbx + b, (1 - 3 * border) / 2, hbx));
        layout.addTile(new CollageTile(new SpacerElement(), border / 2 + 0.5, hs + b + hbx + b, (1 - 3 * border) / 2, hbx));
        layouts.add(layout);
        return layouts;
    }

    /**
     * Builds two three-row pages, each with five spacer tiles plus the title strip, six tiles in
     * all. layoutA has two halves, one full-width tile, then two halves. layoutB merges the right
     * tiles of the lower two rows into one.
     */
    private static List<CollageLayout> makeSixBoxPages(Context context, double ratio, double border, String title) {
        List<CollageLayout> pages = new ArrayList<>();
        double b = ratio * border;
        double hs = b + (1 - 3 * b) / 8;
        // Row height for three rows is what is left after the strip and four gaps, divided by
        // three. Border 0.02 and ratio 1 give (1 - 0.1375 - 0.08) / 3 ≈ 0.2608, so rows start at
        // 0.1575, about 0.4383 and about 0.7192, and the last ends at 0.98.
        double hbx = (1 - hs - 4 * b) / 3;
        Typeface tf = Typeface.DEFAULT_BOLD;
        CollageLayout layoutA = new CollageLayout(ratio);
        layoutA.addTile(new CollageTile(new TextElement(title, Color.WHITE, 22, tf, Color.rgb(153, 0, 0), Gravity.CENTER | Gravity.CENTER_HORIZONTAL), 0, 0, 1, hs));
        layoutA.addTile(new CollageTile(new SpacerElement(), border, hs + b, (1 - 3 * border) / 2, hbx));
        // Same left offset as border / 2 + 0.5 in the other builders, written here as two borders
        // plus one half-width tile.
        layoutA.addTile(new CollageTile(new SpacerElement(), border * 2 + (1 - 3 * border) / 2, hs + b, (1 - 3 * border) / 2, hbx));
        layoutA.addTile(new CollageTile(new SpacerElement(), border, hs + b + hbx + b, 1 - 2 * border, hbx));
        layoutA.addTile(new CollageTile(new SpacerElement(), border, hs + b + hbx + b + hbx + b, (1 - 3 * border) / 2, hbx));
        layoutA.addTile(new CollageTile(new SpacerElement(), border * 2 + (1 - 3 * border) / 2, hs + b + hbx + b + hbx + b, (1 - 3 * border) / 2, hbx));
        pages.add(layoutA);
        CollageLayout layoutB = new CollageLayout(ratio);
        layoutB.addTile(new CollageTile(new TextElement(title, Color.WHITE, 22, tf, Color.rgb(153, 0, 0), Gravity.CENTER | Gravity.CENTER_HORIZONTAL), 0, 0, 1, hs));
        layoutB.addTile(new CollageTile(new SpacerElement(), border, hs + b, (1 - 3 * border) / 2, hbx));
        layoutB.addTile(new CollageTile(new SpacerElement(), border * 2 + (1 - 3 * border) / 2, hs + b, (1 - 3 * border) / 2, hbx));
        layoutB.addTile(new CollageTile(new SpacerElement(), border, hs + b + hbx + b, (1 - 3 * border) / 2, hbx));
        // This tile's height hbx + b + hbx covers the second and third rows plus the gap between
        // them, so only the left tile is placed in the third row.
        layoutB.addTile(new CollageTile(new SpacerElement(), border * 2 + (1 - 3 * border) / 2, hs + b + hbx + b, (1 - 3 * border) / 2, hbx + b + hbx));
        layoutB.addTile(new CollageTile(new SpacerElement(), border, hs + b + hbx + b + hbx + b, (1 - 3 * border) / 2, hbx));
        pages.add(layoutB);
        return pages;
    }

    /**
     * Builds two pages of six spacer tiles in three rows of two. layoutA uses equal halves, and
     * layoutB splits each row 3 : 2 or 2 : 3.
     */
    private static List<CollageLayout> makeSixWideBoxPages(Context context, double ratio, double border, String title) {
        List<CollageLayout> pages = new ArrayList<>();
        double b = ratio * border;
        double hs = b + (1 - 3 * b) / 8;
        double hbx = (1 - hs - 4 * b) / 3;
        Typeface tf = Typeface.DEFAULT_BOLD;
        CollageLayout layoutA = new CollageLayout(ratio);
        layoutA.addTile(new CollageTile(new TextElement(title, Color.WHITE, 22, tf, Color.rgb(153, 0, 0), Gravity.CENTER | Gravity.CENTER_HORIZONTAL), 0, 0, 1, hs));
        layoutA.addTile(new CollageTile(new SpacerElement(), border, hs + b, (1 - 3 * border) / 2, hbx));
        layoutA.addTile(new CollageTile(new SpacerElement(), border * 2 + (1 - 3 * border) / 2, hs + b, (1 - 3 * border) / 2, hbx));
        layoutA.addTile(new CollageTile(new SpacerElement(), border, hs + b + hbx + b, (1 - 3 * border) / 2, hbx));
        layoutA.addTile(new CollageTile(new SpacerElement(), border * 2 + (1 - 3 * border) / 2, hs + b + hbx + b, (1 - 3 * border) / 2, hbx));
        layoutA.addTile(new CollageTile(new SpacerElement(), border, hs + b + hbx + b + hbx + b, (1 - 3 * border) / 2, hbx));
        layoutA.addTile(new CollageTile(new SpacerElement(), border * 2 + (1 - 3 * border) / 2, hs + b + hbx + b + hbx + b, (1 - 3 * border) / 2, hbx));
        pages.add(layoutA);
        CollageLayout layoutB = new CollageLayout(ratio);
        layoutB.addTile(new CollageTile(new TextElement(title, Color.WHITE, 22, tf, Color.rgb(153, 0, 0), Gravity.CENTER | Gravity.CENTER_HORIZONTAL), 0, 0, 1, hs));
        // The width left after three borders is split into fifths. For border 0.02, 0.94 gives
        // 0.564 and 0.376, so the first row runs 0.02 to 0.584 and 0.604 to 0.98.
        layoutB.addTile(new CollageTile(new SpacerElement(), border, hs + b, (1 - 3 * border) / 5 * 3, hbx));
        layoutB.addTile(new CollageTile(new SpacerElement(), border * 2 + (1 - 3 * border) / 5 * 3, hs + b, (1 - 3 * border) / 5 * 2, hbx));
        // The middle row swaps the order to narrow then wide, so its right tile starts at 2 *
        // border plus two fifths. The bottom row returns to wide then narrow.
        layoutB.addTile(new CollageTile(new SpacerElement(), border, hs + b + hbx + b, (1 - 3 * border) / 5 * 2, hbx));
        layoutB.addTile(new CollageTile(new SpacerElement(), border * 2 + (1 - 3 * border) / 5 * 2, hs + b + hbx + b, (1 - 3 * border) / 5 * 3, hbx));
        layoutB.addTile(new CollageTile(new SpacerElement(), border, hs + b + hbx + b + hbx + b, (1 - 3 * border) / 5 * 3, hbx));
        layoutB.addTile(new CollageTile(new SpacerElement(), border * 2 + (1 - 3 * border) / 5 * 3, hs + b + hbx + b + hbx + b, (1 - 3 * border) / 5 * 2, hbx));
        pages.add(layoutB);
        return pages;
    }

}
