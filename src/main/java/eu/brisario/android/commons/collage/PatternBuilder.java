/*
 * Builds a fixed catalog of collage layouts in which one tile shows a LocationList made from the
 * given locations and every other tile is a SpacerElement. Each layout is a CollageLayout holding
 * CollageTiles whose positions and sizes are fractions of the layout. Those fractions come from a
 * horizontal border fraction and a vertical one equal to that border times the layout's size
 * ratio. buildAll is the only public entry point: it calls the five private builders, each
 * returning the variants of one pattern for one ratio, and joins their lists. The builders share
 * no state, so each call creates new layout, tile and element objects.
 */
package eu.brisario.android.commons.collage;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Every layout below keeps one rule along each axis: the two outer borders, the gaps between tiles
 * and the tile sizes add up to exactly 1.0. As a result, tiles never overlap and the outer margins
 * match the inner gaps.
 */
public class PatternBuilder {
	/**
	 * Builds all layout variants for the given border fraction, each pattern in five size ratios.
	 */
	public static List<CollageLayout> buildAll(double border, List<Location> locations2){
		// The order matters to any caller that picks layouts by index. All type E variants come
		// first, then D, C, B and A. Within each type the ratios run 1, 3/4, 2/3, 4/3 and 3/2.
		// With the per-call counts of the builders, type E fills indices 0 to 9.
		List<CollageLayout> result = new ArrayList<CollageLayout>();
		result.addAll(buildTypeE(1.0, border, locations2));
		result.addAll(buildTypeE(3.0/4.0, border, locations2));
		result.addAll(buildTypeE(2.0/3.0, border, locations2));
		result.addAll(buildTypeE(4.0/3.0, border, locations2));
		result.addAll(buildTypeE(3.0/2.0, border, locations2));

		// Type D yields eight layouts per ratio, so these five calls fill indices 10 to 49.
		result.addAll(buildTypeD(1.0, border, locations2));
		result.addAll(buildTypeD(3.0/4.0, border, locations2));
		result.addAll(buildTypeD(2.0/3.0, border, locations2));
		result.addAll(buildTypeD(4.0/3.0, border, locations2));
		result.addAll(buildTypeD(3.0/2.0, border, locations2));
		
		// Type C yields six layouts per ratio, filling indices 50 to 79.
		result.addAll(buildTypeC(1.0, border, locations2));
		result.addAll(buildTypeC(3.0/4.0, border, locations2));
		result.addAll(buildTypeC(2.0/3.0, border, locations2));
		result.addAll(buildTypeC(4.0/3.0, border, locations2));
		result.addAll(buildTypeC(3.0/2.0, border, locations2));

		// Type B yields ten layouts per ratio, filling indices 80 to 129.
		result.addAll(buildTypeB(1.0, border, locations2));
		result.addAll(buildTypeB(3.0/4.0, border, locations2));
		result.addAll(buildTypeB(2.0/3.0, border, locations2));
		result.addAll(buildTypeB(4.0/3.0, border, locations2));
		result.addAll(buildTypeB(3.0/2.0, border, locations2));

		// Type A yields four layouts per ratio, filling the last indices, 130 to 149.
		result.addAll(buildTypeA(1.0, border, locations2));
		result.addAll(buildTypeA(3.0/4.0, border, locations2));
		result.addAll(buildTypeA(2.0/3.0, border, locations2));
		result.addAll(buildTypeA(4.0/3.0, border, locations2));
		result.addAll(buildTypeA(3.0/2.0, border, locations2));

		
		// A new list is returned on each call. It holds 30 layouts per ratio, 150 in all, whatever
		// border or locations are passed.
		return result;
	}
	/**
	 * Two tiles, either stacked as two rows or side by side as two columns;
	 * the location tile takes each position once.
	 */
	private static List<CollageLayout> buildTypeA(double sizeRatio, double borderHor, List<Location> locations2) {
		List<CollageLayout> result = new ArrayList<CollageLayout>(); 
		// The vertical border is the horizontal one scaled by sizeRatio. With border 0.02, ratio
		// 3/2 gives 0.03 and ratio 2/3 gives about 0.0133. Every vertical offset and height below
		// uses borderVer, and every horizontal one uses borderHor.
		double borderVer = borderHor*sizeRatio;
		//layouts 1 and 2
		CollageLayout layout1 = new CollageLayout(sizeRatio);
		// The four numbers after the element are computed as left, top, width and height
		// fractions. Two stacked rows share the height left after three vertical borders, so with
		// borderVer 0.02 each row is (1 - 0.06)/2 = 0.47 tall and spans the full width 1 -
		// 2*borderHor. Each layout builds its own LocationList from locations2, so no LocationList
		// instance is shared between layouts.
		layout1.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				borderVer,
				1.0-2*borderHor,
				(1.0 -3 * borderVer)/2
				));
		// The second row starts after the top border, the first row and one gap: 2*0.02 + 0.47 =
		// 0.51. It ends at 0.98, which leaves exactly the bottom border.
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				2* borderVer + (1.0 -3 * borderVer)/2,
				1.0-2*borderHor,
				(1.0 -3 * borderVer)/2
				));
		// Layouts go into result in the order they are built, and that is the order callers
		// receive within one type and ratio.
		result.add(layout1);
		// Same geometry as layout1 with the two elements swapped, so the location tile sits in the
		// lower row.
		CollageLayout layout2 = new CollageLayout(sizeRatio);
		layout2.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				1.0-2*borderHor,
				(1.0 -3 * borderVer)/2
				));
		layout2.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				2* borderVer + (1.0 -3 * borderVer)/2,
				1.0-2*borderHor,
				(1.0 -3 * borderVer)/2
				));
		result.add(layout2);
		//layouts 3 and 4
		CollageLayout layout3 = new CollageLayout(sizeRatio);
		// Two columns side by side, each (1 - 3*borderHor)/2 wide and 1 - 2*borderVer tall. The
		// location takes the left column here and the right column in layout4.
		layout3.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				1.0-2*borderVer
				));
		layout3.addTile(new CollageTile(
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				1.0-2*borderVer
				));
		result.add(layout3);
		CollageLayout layout4 = new CollageLayout(sizeRatio);
		layout4.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				1.0-2*borderVer
				));
		layout4.addTile(new CollageTile(
				new LocationList(locations2), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				1.0-2*borderVer
				));
		result.add(layout4);
		// Four layouts per call: rows with the location on top or below, then columns with it left
		// or right.
		return result;
	}
	
	/**
	 * Three tiles: one full-width or full-height tile beside two half tiles,
	 * or three equal rows or columns.
	 */
	private static List<CollageLayout> buildTypeB(double sizeRatio, double borderHor, List<Location> locations2) {
		List<CollageLayout> result = new ArrayList<CollageLayout>(); 
		double borderVer = borderHor*sizeRatio;
		//layouts 1 and 2
		CollageLayout layout1 = new CollageLayout(sizeRatio);
		// A full-width location tile on top, over two half-width tiles below. The row height is (1
		// - 3*borderVer)/2, the same as a plain two-row split.
		layout1.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				borderVer,
				1.0-2*borderHor,
				(1.0 -3 * borderVer)/2
				));
		// 0.5 + borderVer/2 equals 2*borderVer + (1 - 3*borderVer)/2, the second-row offset
		// written another way. With borderVer 0.02 both give 0.51.
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				0.5 + borderVer/2,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		// 0.5 + borderHor/2 is likewise the second-column offset and matches 2*borderHor + (1 -
		// 3*borderHor)/2.
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				0.5 + borderHor/2,
				0.5 + borderVer/2,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		result.add(layout1);
		// The mirror of layout1: two half tiles on the top row and the full-width location tile on
		// the bottom row.
		CollageLayout layout2 = new CollageLayout(sizeRatio);
		layout2.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));

		layout2.addTile(new CollageTile( 
				new SpacerElement(),
				0.5 + borderHor/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout2.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				0.5 + borderVer/2,
				1.0-2*borderHor,
				(1.0 -3 * borderVer)/2
				));
		result.add(layout2);
		
		// The location tile fills the whole left column at height 1 - 2*borderVer, while two
		// half-height tiles stack in the right column. Layout4 puts the tall location tile on the
		// right instead.
		CollageLayout layout3 = new CollageLayout(sizeRatio);
		layout3.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				1.0-2*borderVer
				));
		layout3.addTile(new CollageTile(
				new SpacerElement(), 
				0.5 + borderHor/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout3.addTile(new CollageTile(
				new SpacerElement(), 
				0.5 + borderHor/2,
				0.5 + borderVer/2,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		result.add(layout3);
		
		CollageLayout layout4 = new CollageLayout(sizeRatio);
		layout4.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout4.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				0.5 + borderVer/2,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout4.addTile(new CollageTile(
				new LocationList(locations2), 
				0.5 + borderHor/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				1.0-2*borderVer
				));
		result.add(layout4);
		
		// Three equal rows, each (1 - 4*borderVer)/3 tall because four vertical borders are taken
		// out. With borderVer 0.02 that is 0.92/3, about 0.3067.
		CollageLayout layout5 = new CollageLayout(sizeRatio);
		layout5.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				borderVer,
				1.0-2*borderHor,
				(1.0 -4 * borderVer)/3
				));
		// Row n starts at n*borderVer plus n-1 row heights. The second row therefore begins near
		// 0.3467 and the third near 0.6733, and the third ends at 0.98.
		layout5.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				2*borderVer + (1.0 -4 * borderVer)/3,
				1.0-2*borderHor,
				(1.0 -4 * borderVer)/3
				));
		layout5.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				3*borderVer + 2*(1.0 -4 * borderVer)/3,
				1.0-2*borderHor,
				(1.0 -4 * borderVer)/3
				));
		result.add(layout5);
		// Layouts 5, 6 and 7 differ only in which row holds the location tile: first, second or
		// third.
		CollageLayout layout6 = new CollageLayout(sizeRatio);
		layout6.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				1.0-2*borderHor,
				(1.0 -4 * borderVer)/3
				));
		layout6.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				2*borderVer + (1.0 -4 * borderVer)/3,
				1.0-2*borderHor,
				(1.0 -4 * borderVer)/3
				));
		layout6.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				3*borderVer + 2*(1.0 -4 * borderVer)/3,
				1.0-2*borderHor,
				(1.0 -4 * borderVer)/3
				));
		result.add(layout6);
		CollageLayout layout7 = new CollageLayout(sizeRatio);
		layout7.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				1.0-2*borderHor,
				(1.0 -4 * borderVer)/3
				));
		layout7.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				2*borderVer + (1.0 -4 * borderVer)/3,
				1.0-2*borderHor,
				(1.0 -4 * borderVer)/3
				));
		layout7.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				3*borderVer + 2*(1.0 -4 * borderVer)/3,
				1.0-2*borderHor,
				(1.0 -4 * borderVer)/3
				));
		result.add(layout7);
		// Three equal columns built the same way from borderHor. The location tile moves from the
		// left column in layout8 to the middle in layout9 and the right in layout10.
		CollageLayout layout8 = new CollageLayout(sizeRatio);
		layout8.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				borderVer,
				(1.0 -4 * borderHor)/3,
				1.0-2*borderVer
				));
		layout8.addTile(new CollageTile(
				new SpacerElement(), 
				2*borderHor + (1.0 -4 * borderHor)/3,
				borderVer,
				(1.0 -4 * borderHor)/3,
				1.0 - 2*borderVer
				));
		layout8.addTile(new CollageTile(
				new SpacerElement(), 
				3*borderHor + 2*(1.0 -4 * borderHor)/3,
				borderVer,
				(1.0 -4 * borderHor)/3,
				1.0 - 2*borderVer
				));
		result.add(layout8);
		// The middle column starts at 2*borderHor + (1 - 4*borderHor)/3; with borderHor 0.02 that
		// is 0.04 + 0.3067, about 0.3467.
		CollageLayout layout9 = new CollageLayout(sizeRatio);
		layout9.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -4 * borderHor)/3,
				1.0 - 2*borderVer
				));
		layout9.addTile(new CollageTile(
				new LocationList(locations2), 
				2*borderHor + (1.0 -4 * borderHor)/3,
				borderVer,
				(1.0 -4 * borderHor)/3,
				1.0 - 2*borderVer
				));
		layout9.addTile(new CollageTile(
				new SpacerElement(), 
				3*borderHor + 2*(1.0 -4 * borderHor)/3,
				borderVer,
				(1.0 -4 * borderHor)/3,
				1.0 - 2*borderVer
				));
		result.add(layout9);
		CollageLayout layout10 = new CollageLayout(sizeRatio);
		layout10.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -4 * borderHor)/3,
				1.0 - 2*borderVer
				));
		layout10.addTile(new CollageTile(
				new SpacerElement(), 
				2*borderHor + (1.0 -4 * borderHor)/3,
				borderVer,
				(1.0 -4 * borderHor)/3,
				1.0 - 2*borderVer
				));
		layout10.addTile(new CollageTile(
				new LocationList(locations2), 
				3*borderHor + 2*(1.0 -4 * borderHor)/3,
				borderVer,
				(1.0 -4 * borderHor)/3,
				1.0 - 2*borderVer
				));
		result.add(layout10);
		
		// Ten layouts per call, in the order they were built above.
		return result;
	}
	
	
	/**
	 * Four tiles in a 2x2 grid, with equal columns or with columns split 3:2 and 2:3.
	 */
	private static List<CollageLayout> buildTypeC(double sizeRatio, double borderHor, List<Location> locations2) {
		List<CollageLayout> result = new ArrayList<CollageLayout>(); 
		double borderVer = borderHor*sizeRatio;
		//layouts 1 and 2
		CollageLayout layout1 = new CollageLayout(sizeRatio);
		// Equal 2x2 grid: every cell is (1 - 3*borderHor)/2 wide and (1 - 3*borderVer)/2 tall.
		// Layouts 1 to 4 put the location in the top-left, top-right, bottom-left and bottom-right
		// cell in turn.
		layout1.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				2* borderVer + (1.0 -3 * borderVer)/2,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				2* borderVer + (1.0 -3 * borderVer)/2,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		result.add(layout1);
		CollageLayout layout2 = new CollageLayout(sizeRatio);
		layout2.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout2.addTile(new CollageTile(
				new LocationList(locations2), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout2.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				2* borderVer + (1.0 -3 * borderVer)/2,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout2.addTile(new CollageTile(
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				2* borderVer + (1.0 -3 * borderVer)/2,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		// Each of layouts 1 to 4 keeps the same four cells in the same order, so only the position
		// of the location element differs between them.
		result.add(layout2);
		//layouts 3 and 4
		CollageLayout layout3 = new CollageLayout(sizeRatio);
		layout3.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout3.addTile(new CollageTile( 
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout3.addTile(new CollageTile( 
				new LocationList(locations2), 
				borderHor,
				2* borderVer + (1.0 -3 * borderVer)/2,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout3.addTile(new CollageTile( 
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				2* borderVer + (1.0 -3 * borderVer)/2,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		result.add(layout3);
		CollageLayout layout4 = new CollageLayout(sizeRatio);
		layout4.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout4.addTile(new CollageTile( 
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout4.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				2* borderVer + (1.0 -3 * borderVer)/2,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		layout4.addTile(new CollageTile( 
				new LocationList(locations2), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				2* borderVer + (1.0 -3 * borderVer)/2,
				(1.0 -3 * borderHor)/2,
				(1.0 -3 * borderVer)/2
				));
		result.add(layout4);
		CollageLayout layout5 = new CollageLayout(sizeRatio);
		// Unequal columns: the width left after three horizontal borders is split into fifths,
		// three for the wider tile and two for the narrower. With borderHor 0.02 the free width
		// 0.94 gives 0.564 and 0.376.
		layout5.addTile(new CollageTile( 
				new LocationList(locations2), 
				borderHor,
				borderVer,
				3* ((1.0 -3 * borderHor)/5),
				(1.0 -3 * borderVer)/2
				));
		// The top-right tile starts after the wide tile and one gap, at 0.04 + 0.564 = 0.604, and
		// ends at 0.98.
		layout5.addTile(new CollageTile( 
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/5*3,
				borderVer,
				(1.0 -3 * borderHor)/5*2,
				(1.0 -3 * borderVer)/2
				));
		// The bottom row swaps the split so the narrow tile is on the left. The inner gaps of the
		// two rows therefore fall at different horizontal positions.
		layout5.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				2* borderVer + (1.0 -3 * borderVer)/2,
				(1.0 -3 * borderHor)/5*2,
				(1.0 -3 * borderVer)/2
				));
		// This tile starts at 2*0.02 + 0.376 = 0.416 and, being 0.564 wide, ends at 0.98 like the
		// top row.
		layout5.addTile(new CollageTile( 
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/5*2,
				2* borderVer + (1.0 -3 * borderVer)/2,
				(1.0 -3 * borderHor)/5*3,
				(1.0 -3 * borderVer)/2
				));
		result.add(layout5);
		// Same tiles as layout5, but the location is in the wide bottom-right tile instead of the
		// wide top-left tile.
		CollageLayout layout6 = new CollageLayout(sizeRatio);
		layout6.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				borderVer,
				3* ((1.0 -3 * borderHor)/5),
				(1.0 -3 * borderVer)/2
				));
		layout6.addTile(new CollageTile( 
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/5*3,
				borderVer,
				(1.0 -3 * borderHor)/5*2,
				(1.0 -3 * borderVer)/2
				));
		layout6.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				2* borderVer + (1.0 -3 * borderVer)/2,
				(1.0 -3 * borderHor)/5*2,
				(1.0 -3 * borderVer)/2
				));
		layout6.addTile(new CollageTile( 
				new LocationList(locations2), 
				2* borderHor + (1.0 -3 * borderHor)/5*2,
				2* borderVer + (1.0 -3 * borderVer)/2,
				(1.0 -3 * borderHor)/5*3,
				(1.0 -3*borderVer)/2
				));
		result.add(layout6);
		
		// Six layouts per call.
		return result;
	}
	
	
	/**
	 * Five tiles in a two-column, three-row grid where one tile spans two cells:
	 * a full-width row, or a right-hand tile covering the upper two rows.
	 */
	private static List<CollageLayout> buildTypeD(double sizeRatio, double borderHor, List<Location> locations2) {
		List<CollageLayout> result = new ArrayList<CollageLayout>(); 
		double borderVer = borderHor*sizeRatio;
		//layouts 1 and 2
		CollageLayout layout1 = new CollageLayout(sizeRatio);
		// Layouts 1 and 2 use half-width tiles on the top and bottom rows and a full-width middle
		// row, all (1 - 4*borderVer)/3 tall. The location is top-left in layout1 and bottom-right
		// in layout2.
		layout1.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		// The middle row is 1 - 2*borderHor wide, so one tile covers both of that row's cells and
		// the layout holds five tiles.
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				1.0 -2 * borderHor,
				(1.0 -4 * borderVer)/3
				));
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				3 * borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				2 * borderHor + (1.0 -3 * borderHor)/2,
				3* borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		result.add(layout1);
		CollageLayout layout2 = new CollageLayout(sizeRatio);
		layout2.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout2.addTile(new CollageTile( 
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout2.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				1.0 -2 * borderHor,
				(1.0 -4 * borderVer)/3
				));
		layout2.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				3 * borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout2.addTile(new CollageTile( 
				new LocationList(locations2), 
				2 * borderHor + (1.0 -3 * borderHor)/2,
				3* borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		result.add(layout2);
		//layouts 3 and 4
		CollageLayout layout3 = new CollageLayout(sizeRatio);
		// Layouts 3, 4 and 5 replace the right-hand cells of the upper two rows with one tall
		// tile. The location goes top-left, then bottom-right, then into the tall tile itself.
		layout3.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		// The tall tile's height 1 - 3*borderVer - (1 - 4*borderVer)/3 equals two row heights plus
		// the gap between them, (2 - 5*borderVer)/3. With borderVer 0.02 it is about 0.6333 and
		// ends near 0.6533, one border above the third row at 0.6733.
		layout3.addTile(new CollageTile(
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				1.0 - 3*borderVer - (1.0 -4 * borderVer)/3
				));
		layout3.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout3.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				3 * borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout3.addTile(new CollageTile( 
				new SpacerElement(), 
				2 * borderHor + (1.0 -3 * borderHor)/2,
				3* borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		result.add(layout3);
		CollageLayout layout4 = new CollageLayout(sizeRatio);
		layout4.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout4.addTile(new CollageTile( 
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				1.0 - 3*borderVer - (1.0 -4 * borderVer)/3
				));
		layout4.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout4.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				3 * borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout4.addTile(new CollageTile( 
				new LocationList(locations2),
				2 * borderHor + (1.0 -3 * borderHor)/2,
				3* borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		result.add(layout4);
		CollageLayout layout5 = new CollageLayout(sizeRatio);
		layout5.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		// Here the tall right-hand tile carries the location while the four single cells are
		// spacers.
		layout5.addTile(new CollageTile( 
				new LocationList(locations2),
				2 * borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				1.0 - 3*borderVer - (1.0 -4 * borderVer)/3
				));
		layout5.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout5.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				3 * borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout5.addTile(new CollageTile( 
				new SpacerElement(), 
				2 * borderHor + (1.0 -3 * borderHor)/2,
				3* borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		result.add(layout5);
		CollageLayout layout6 = new CollageLayout(sizeRatio);
		// Layouts 6, 7 and 8 put the location in the full-width row. That row moves from the top
		// to the middle to the bottom, while the other two rows stay split in halves.
		layout6.addTile(new CollageTile( 
				new LocationList(locations2), 
				borderHor,
				borderVer,
				1.0 -2 * borderHor,
				(1.0 -4 * borderVer)/3
				));
		layout6.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout6.addTile(new CollageTile( 
				new SpacerElement(), 
				2 * borderHor + (1.0 -3 * borderHor)/2,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout6.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				3 * borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout6.addTile(new CollageTile( 
				new SpacerElement(), 
				2 * borderHor + (1.0 -3 * borderHor)/2,
				3* borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		result.add(layout6);
		CollageLayout layout7 = new CollageLayout(sizeRatio);
		layout7.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout7.addTile(new CollageTile( 
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout7.addTile(new CollageTile( 
				new LocationList(locations2),
				borderHor,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				1.0 -2 * borderHor,
				(1.0 -4 * borderVer)/3
				));
		layout7.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				3 * borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout7.addTile(new CollageTile( 
				new SpacerElement(), 
				2 * borderHor + (1.0 -3 * borderHor)/2,
				3* borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		result.add(layout7);
		CollageLayout layout8 = new CollageLayout(sizeRatio);
		layout8.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout8.addTile(new CollageTile( 
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout8.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout8.addTile(new CollageTile( 
				new SpacerElement(), 
				2 * borderHor + (1.0 -3 * borderHor)/2,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		// The full-width location row sits at the third-row offset, below two rows of half-width
		// spacers.
		layout8.addTile(new CollageTile( 
				new LocationList(locations2), 
				borderHor,
				3 * borderVer + 2*(1.0 -4 * borderVer)/3,
				1.0 -2 * borderHor,
				(1.0 -4 * borderVer)/3
				));
		result.add(layout8);
		
		// Eight layouts per call.
		return result;
	}

	

		
	/**
	 * Six tiles in a two-column, three-row grid; the location tile is the first or the last cell.
	 */
	private static List<CollageLayout> buildTypeE(double sizeRatio, double borderHor, List<Location> locations2) {
		List<CollageLayout> result = new ArrayList<CollageLayout>(); 
		// Three-row heights (1 - 4*borderVer)/3 stay positive only while borderVer is below 0.25.
		// With ratio 3/2, where borderVer is 1.5 times the border, the border must therefore stay
		// below 1/6.
		double borderVer = borderHor*sizeRatio;
		CollageLayout layout1 = new CollageLayout(sizeRatio);
		// The location fills the top-left cell of the two-column, three-row grid here and the
		// bottom-right cell in layout2. The other five cells are spacers.
		layout1.addTile(new CollageTile(
				new LocationList(locations2), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		// The third-row offset 3*borderVer + 2*(1 - 4*borderVer)/3 places the row one border below
		// the second. The last row then ends at 1 - borderVer.
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				3*borderVer + 2*(1.0 -4 *borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout1.addTile(new CollageTile(
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				3*borderVer + 2*(1.0 -4 *borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		result.add(layout1);
		CollageLayout layout2 = new CollageLayout(sizeRatio);
		layout2.addTile(new CollageTile(
				new SpacerElement(), 
				borderHor,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout2.addTile(new CollageTile( 
				new SpacerElement(), 
				2* borderHor + (1.0 -3 * borderHor)/2,
				borderVer,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout2.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout2.addTile(new CollageTile( 
				new SpacerElement(), 
				2 * borderHor + (1.0 -3 * borderHor)/2,
				2 * borderVer + (1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout2.addTile(new CollageTile( 
				new SpacerElement(), 
				borderHor,
				3 * borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		layout2.addTile(new CollageTile( 
				new LocationList(locations2), 
				2 * borderHor + (1.0 -3 * borderHor)/2,
				3 * borderVer + 2*(1.0 -4 * borderVer)/3,
				(1.0 -3 * borderHor)/2,
				(1.0 -4 * borderVer)/3
				));
		result.add(layout2);
		// Two layouts per call.
		return result;
	}
	
}
