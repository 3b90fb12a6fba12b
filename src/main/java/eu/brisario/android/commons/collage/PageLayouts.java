/*
 * Builds the fixed set of collage page templates. createLayouts calls five private builders once
 * for each of five ratio values and joins what they return. Each builder turns the ratio and
 * margin_x into a vertical margin, a title band height and a row height, then places tiles as x,
 * y, width and height fractions, where 1 is a full page side. Every layout starts with a
 * full-width title TextElement at the top edge and holds exactly one LocationList built from the
 * given locations. Its other cells are SpacerElements. The methods are static and share no state.
 */
package eu.brisario.android.commons.collage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

public class PageLayouts {
	
	/**
	 * Returns 60 layouts, grouped by builder and, within each builder, by ratio in the order 1,
	 * 0.75, 2/3, 4/3, 3/2. Each ratio adds 2 six-up, 4 four-up, 1 single-page, 3 three-up and 2
	 * title layouts, 12 in all. Reordering these calls changes the index of every layout in the
	 * result. The same title and locations reference is handed to every builder.
	 */
	public static List<CollageLayout> createLayouts(Context context, double margin_x, String title, List<Location> locations) {
		List<CollageLayout> list = new ArrayList<CollageLayout>();


		list.addAll(buildSixUpLayouts(context,1.0d,margin_x,title,locations));
		list.addAll(buildSixUpLayouts(context,0.75d,margin_x,title,locations));
		list.addAll(buildSixUpLayouts(context,2d/3d,margin_x,title,locations));
		list.addAll(buildSixUpLayouts(context,4d/3d,margin_x,title,locations));
		list.addAll(buildSixUpLayouts(context,3d/2d,margin_x,title,locations));

		list.addAll(buildFourUpLayouts(context,1d,margin_x,title,locations));
		list.addAll(buildFourUpLayouts(context,0.75d,margin_x,title,locations));
		list.addAll(buildFourUpLayouts(context,2d/3d,margin_x,title,locations));
		list.addAll(buildFourUpLayouts(context,4d/3d,margin_x,title,locations));
		list.addAll(buildFourUpLayouts(context,3d/2d,margin_x,title,locations));

		
		list.addAll(buildSinglePageLayouts(context,1d,margin_x,title,locations));
		list.addAll(buildSinglePageLayouts(context,0.75d,margin_x,title,locations));
		list.addAll(buildSinglePageLayouts(context,2d/3d,margin_x,title,locations));
		list.addAll(buildSinglePageLayouts(context,4d/3d,margin_x,title,locations));
		list.addAll(buildSinglePageLayouts(context,3d/2d,margin_x,title,locations));

		
		list.addAll(buildThreeUpLayouts(context,1d,margin_x,title,locations));
		list.addAll(buildThreeUpLayouts(context,0.75d,margin_x,title,locations));
		list.addAll(buildThreeUpLayouts(context,2d/3d,margin_x,title,locations));
		list.addAll(buildThreeUpLayouts(context,4d/3d,margin_x,title,locations));
		list.addAll(buildThreeUpLayouts(context,3d/2d,margin_x,title,locations));

		
		list.addAll(buildTitleLayouts(context,1d,margin_x,title,locations));
		list.addAll(buildTitleLayouts(context,0.75d,margin_x,title,locations));
		list.addAll(buildTitleLayouts(context,2d/3d,margin_x,title,locations));
		list.addAll(buildTitleLayouts(context, 4d / 3d, margin_x, title,
				locations));
		list.addAll(buildTitleLayouts(context, 3d / 2d, margin_x, title,
				locations));

		return list;
	}
	
	/**
	 * Builds two layouts with two content areas under the title. The first stacks two full-width
	 * rows with the LocationList on top. The second sets two full-height columns with the
	 * LocationList on the right.
	 */
	private static List<CollageLayout> buildTitleLayouts(Context context,double ratio, double margin_x,String title, List<Location> locations) {
		List<CollageLayout> list = new ArrayList<CollageLayout>();


		// Vertical gaps are margin_x scaled by ratio. For example, ratio 4/3 with margin_x=0.02
		// gives margin_y≈0.0267, while horizontal gaps stay 0.02.
		double margin_y = ratio * margin_x;
		
		// The title band takes one eighth of the space left after three vertical gaps, plus one
		// gap. Example: margin_x=0.02, ratio=1 gives margin_y=0.02 and titleHeight=0.02+0.94/8=0.1375.
		double titleHeight = margin_y+(1-3*margin_y)/8d;
		// Height of each of two rows. With the example, rowHeight=(1-0.06-0.1375)/2=0.40125, and
		// titleHeight+3*margin_y+2*rowHeight=1 exactly. This stays positive only while margin_y < 7/29.
		double rowHeight = (1-3*margin_y-titleHeight)/2d;
		
		// Every title in this file uses this bold typeface with size 22f, white and centred
		// gravity; each layout still gets its own TextElement.
		Typeface tf = Typeface.DEFAULT_BOLD;

		
		CollageLayout layoutToReturn1 = new CollageLayout(ratio);
		// The title tile has no margins: it starts at the top-left corner and spans the full
		// width, so the first content row begins one margin_y below titleHeight.
		layoutToReturn1.addTile(new CollageTile(new TextElement(title,Color.WHITE,22f,tf,Color.rgb(0x99, 0x00, 0x00),Gravity.CENTER),0,0,1,titleHeight));
		layoutToReturn1.addTile(new CollageTile(new LocationList(locations),margin_x,titleHeight+margin_y,1-2*margin_x,rowHeight));
		// The second row starts after the first row and one more gap. With margin_x=0.02 and ratio
		// 1 that is 0.1375+0.02+0.40125+0.02=0.57875, and the row ends at 0.98, leaving a bottom
		// gap of margin_y.
		layoutToReturn1.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y+rowHeight+margin_y,1-2*margin_x,rowHeight));
		
		list.add(layoutToReturn1);

		CollageLayout layoutToReturn2 = new CollageLayout(ratio);
		layoutToReturn2.addTile(new CollageTile(new TextElement(title,Color.WHITE,22f,tf,Color.rgb(0x99, 0x00, 0x00),Gravity.CENTER),0,0,1,titleHeight));
		// The height 1-titleHeight-2*margin_y equals 2*rowHeight+margin_y, so both columns reach down to the
		// bottom margin.
		layoutToReturn2.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y,(1-3*margin_x)/2d,1-titleHeight-2*margin_y));
		// The right column x, (1+margin_x)/2, leaves one margin_x gap after the left column.
		// margin_x=0.02 gives width 0.47 and x 0.51, so the column ends at 0.98.
		layoutToReturn2.addTile(new CollageTile(new LocationList(locations),(1+margin_x)/2d,titleHeight+margin_y,(1-3*margin_x)/2d,1-titleHeight-2*margin_y));
		
		list.add(layoutToReturn2);
		return list;

	}
	
	
	/**
	 * Builds three layouts, each with a title band and two content rows. The first is a full-width
	 * row over two half cells, with the LocationList in the wide row. The second is the same grid
	 * with it in the bottom-right cell. The third is a tall left column beside two stacked right
	 * cells, with it at the lower right.
	 */
	private static List<CollageLayout> buildThreeUpLayouts(Context context,double ratio, double margin_x,String title, List<Location> locations) {
		List<CollageLayout> list = new ArrayList<CollageLayout>();


		double margin_y = ratio * margin_x;
		
		CollageLayout layoutToReturn = new CollageLayout(ratio);
		Typeface tf = Typeface.DEFAULT_BOLD;
		
		
		double titleHeight = margin_y+(1-3*margin_y)/8d;
		// offset_y holds the top of the next row and is advanced by each row's height plus
		// margin_y.
		double offset_y = 0;
		double rowHeight = (1-3*margin_y-titleHeight)/2d;

		layoutToReturn.addTile(new CollageTile(new TextElement(title,Color.WHITE,22f,tf,Color.rgb(0x99, 0x00, 0x00),Gravity.CENTER),0,offset_y,1,titleHeight));
		
		offset_y=offset_y+titleHeight+margin_y;
		
		layoutToReturn.addTile(new CollageTile(new LocationList(locations),margin_x,offset_y,1-2*margin_x,rowHeight));
		// With margin_x=0.02 and ratio 1, offset_y has gone 0, 0.1575, 0.57875 by this point.
		offset_y=offset_y+(rowHeight+margin_y);

		layoutToReturn.addTile(new CollageTile(new SpacerElement(),margin_x,offset_y,(1-3*margin_x)/2d,rowHeight));
		// (1+margin_x)/2 is the same right-column x that other builders write as
		// 2*margin_x+(1-3*margin_x)/2.
		layoutToReturn.addTile(new CollageTile(new SpacerElement(),(1+margin_x)/2d,offset_y,(1-3*margin_x)/2d,rowHeight));

		list.add(layoutToReturn);


		CollageLayout layoutToReturn2 = new CollageLayout(ratio);
		// titleHeight and rowHeight come out unchanged here. The reset of offset_y to 0 is what
		// matters, because the previous layout left it at the bottom row.
		titleHeight = margin_y+(1-3*margin_y)/8d;
		offset_y = 0;
		rowHeight = (1-3*margin_y-titleHeight)/2d;

		layoutToReturn2.addTile(new CollageTile(new TextElement(title,Color.WHITE,22f,tf,Color.rgb(0x99, 0x00, 0x00),Gravity.CENTER),0,offset_y,1,titleHeight));
		offset_y=offset_y+titleHeight+margin_y;
		
		layoutToReturn2.addTile(new CollageTile(new SpacerElement(),margin_x,offset_y,1-2*margin_x,rowHeight));
		offset_y=offset_y+(rowHeight+margin_y);

		layoutToReturn2.addTile(new CollageTile(new SpacerElement(),margin_x,offset_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn2.addTile(new CollageTile(new LocationList(locations),(1+margin_x)/2d,offset_y,(1-3*margin_x)/2d,rowHeight));

		list.add(layoutToReturn2);
		
		CollageLayout layoutToReturn3 = new CollageLayout(ratio);
		titleHeight = margin_y+(1-3*margin_y)/8d;
		offset_y = 0;
		rowHeight = (1-3*margin_y-titleHeight)/2d;

		layoutToReturn3.addTile(new CollageTile(new TextElement(title,Color.WHITE,22f,tf,Color.rgb(0x99, 0x00, 0x00),Gravity.CENTER),0,offset_y,1,titleHeight));
		offset_y=offset_y+titleHeight+margin_y;
		
		// Runs from the first content row down to the bottom margin, i.e. 2*rowHeight+margin_y,
		// matching the two stacked cells on the right.
		layoutToReturn3.addTile(new CollageTile(new SpacerElement(),margin_x,offset_y,(1-3*margin_x)/2d,1-offset_y-margin_y));

		layoutToReturn3.addTile(new CollageTile(new SpacerElement(),(1+margin_x)/2d,offset_y,(1-3*margin_x)/2d,rowHeight));
		// The LocationList sits below the upper right cell, one rowHeight plus margin_y lower.
		layoutToReturn3.addTile(new CollageTile(new LocationList(locations),(1+margin_x)/2d,offset_y+(rowHeight+margin_y),(1-3*margin_x)/2d,rowHeight));

		list.add(layoutToReturn3);
		
		return list;
	}
	
	/**
	 * Builds one layout: a two-by-two grid of equal cells under the title, with the LocationList
	 * in the bottom-right cell and spacers in the other three.
	 */
	private static List<CollageLayout> buildSinglePageLayouts(Context context,double ratio, double margin_x,String title, List<Location> locations) {
		List<CollageLayout> list = new ArrayList<CollageLayout>();
		double margin_y = ratio * margin_x;
		
		double titleHeight = margin_y+(1-3*margin_y)/8d;
		// This is the same row height as in the title layouts, with the terms in a different
		// order.
		double rowHeight = (1-titleHeight-3*margin_y)/2d;
		
		Typeface tf = Typeface.DEFAULT_BOLD;

		CollageLayout layoutToReturn1 = new CollageLayout(ratio);
		layoutToReturn1.addTile(new CollageTile(new TextElement(title,Color.WHITE,22f,tf,Color.rgb(0x99, 0x00, 0x00),Gravity.CENTER),0,0,1,titleHeight));
		layoutToReturn1.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn1.addTile(new CollageTile(new SpacerElement(),(1+margin_x)/2d,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn1.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn1.addTile(new CollageTile(new LocationList(locations),(1+margin_x)/2d,titleHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));


		list.add(layoutToReturn1);
		return list;
	}

	/**
	 * Builds four layouts on three content rows. The first and third put a full-width middle row
	 * between two pairs of half cells, with the LocationList top-left or in that middle row. The
	 * second and fourth give the right column one cell spanning rows two and three, with the
	 * LocationList top-left or in that tall cell.
	 */
	private static List<CollageLayout> buildFourUpLayouts(Context context,double ratio, double margin_x,String title, List<Location> locations) {
		List<CollageLayout> list = new ArrayList<CollageLayout>();


		double margin_y = ratio * margin_x;
		
		double titleHeight = margin_y+(1-3*margin_y)/8d;
		// Height of each of three rows. With margin_x=0.02 and ratio=1,
		// rowHeight=(1-0.1375-0.08)/3≈0.2608. It stays positive only while margin_y < 7/37, e.g.
		// margin_x < about 0.126 at ratio 3/2.
		double rowHeight = (1-titleHeight-4*margin_y)/3d;
		
		Typeface tf = Typeface.DEFAULT_BOLD;

		
		CollageLayout layoutToReturn1 = new CollageLayout(ratio);
		layoutToReturn1.addTile(new CollageTile(new TextElement(title,Color.WHITE,22f,tf,Color.rgb(0x99, 0x00, 0x00),Gravity.CENTER),0,0,1,titleHeight));
		layoutToReturn1.addTile(new CollageTile(new LocationList(locations),margin_x,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		// 2*margin_x+(1-3*margin_x)/2 equals (1+margin_x)/2, the right-column x; at margin_x=0.02
		// both give 0.51.
		layoutToReturn1.addTile(new CollageTile(new SpacerElement(),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn1.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y+rowHeight+margin_y,1-2*margin_x,rowHeight));
		// The third row's y adds two rows and two gaps. At margin_x=0.02 and ratio 1 the rows
		// start at 0.1575, about 0.4383 and about 0.7192, and the third ends at 0.98.
		layoutToReturn1.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y+rowHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn1.addTile(new CollageTile(new SpacerElement(),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y+rowHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));

		
		list.add(layoutToReturn1);

		CollageLayout layoutToReturn2 = new CollageLayout(ratio);
		layoutToReturn2.addTile(new CollageTile(new TextElement(title,Color.WHITE,22f,tf,Color.rgb(0x99, 0x00, 0x00),Gravity.CENTER),0,0,1,titleHeight));
		layoutToReturn2.addTile(new CollageTile(new LocationList(locations),margin_x,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn2.addTile(new CollageTile(new SpacerElement(),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn2.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		// Height rowHeight+margin_y+rowHeight covers rows two and three including the gap between them.
		// The third row therefore has only a left cell.
		layoutToReturn2.addTile(new CollageTile(new SpacerElement(),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight+margin_y+rowHeight));
		layoutToReturn2.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y+rowHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));

		
		list.add(layoutToReturn2);

		// This is the same grid as the first layout, but the LocationList moves into the
		// full-width middle row.
		CollageLayout layoutToReturn3 = new CollageLayout(ratio);
		layoutToReturn3.addTile(new CollageTile(new TextElement(title,Color.WHITE,22f,tf,Color.rgb(0x99, 0x00, 0x00),Gravity.CENTER),0,0,1,titleHeight));
		layoutToReturn3.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn3.addTile(new CollageTile(new SpacerElement(),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn3.addTile(new CollageTile(new LocationList(locations),margin_x,titleHeight+margin_y+rowHeight+margin_y,1-2*margin_x,rowHeight));
		layoutToReturn3.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y+rowHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn3.addTile(new CollageTile(new SpacerElement(),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y+rowHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));

		
		list.add(layoutToReturn3);
		// This is the same grid as the second layout, with the LocationList in the tall right
		// cell.
		CollageLayout layoutToReturn4 = new CollageLayout(ratio);
		layoutToReturn4.addTile(new CollageTile(new TextElement(title,Color.WHITE,22f,tf,Color.rgb(0x99, 0x00, 0x00),Gravity.CENTER),0,0,1,titleHeight));
		layoutToReturn4.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn4.addTile(new CollageTile(new SpacerElement(),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn4.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn4.addTile(new CollageTile(new LocationList(locations),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight+margin_y+rowHeight));
		layoutToReturn4.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y+rowHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));

		
		list.add(layoutToReturn4);
		
		return list;
	}
	/**
	 * Builds two layouts on a grid of six equal cells, three rows by two columns, under the title.
	 * They differ only in whether the LocationList sits top-left or bottom-right.
	 */
	private static List<CollageLayout> buildSixUpLayouts(Context context,double ratio, double margin_x,String title, List<Location> locations) {
		List<CollageLayout> list = new ArrayList<CollageLayout>();


		double margin_y = ratio * margin_x;
		
		double titleHeight = margin_y+(1-3*margin_y)/8d;
		// The row height matches the four-up builder, so both grids line up for the same ratio and
		// margin.
		double rowHeight = (1-titleHeight-4*margin_y)/3d;
		
		Typeface tf = Typeface.DEFAULT_BOLD;

		
		CollageLayout layoutToReturn1 = new CollageLayout(ratio);
		layoutToReturn1.addTile(new CollageTile(new TextElement(title,Color.WHITE,22f,tf,Color.rgb(0x99, 0x00, 0x00),Gravity.CENTER),0,0,1,titleHeight));
		layoutToReturn1.addTile(new CollageTile(new LocationList(locations),margin_x,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn1.addTile(new CollageTile(new SpacerElement(),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn1.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn1.addTile(new CollageTile(new SpacerElement(),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn1.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y+rowHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn1.addTile(new CollageTile(new SpacerElement(),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y+rowHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));

		
		list.add(layoutToReturn1);

		CollageLayout layoutToReturn2 = new CollageLayout(ratio);
		layoutToReturn2.addTile(new CollageTile(new TextElement(title,Color.WHITE,22f,tf,Color.rgb(0x99, 0x00, 0x00),Gravity.CENTER),0,0,1,titleHeight));
		layoutToReturn2.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn2.addTile(new CollageTile(new SpacerElement(),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn2.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn2.addTile(new CollageTile(new SpacerElement(),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		layoutToReturn2.addTile(new CollageTile(new SpacerElement(),margin_x,titleHeight+margin_y+rowHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));
		// Here the bottom-right cell holds the LocationList, where the first layout has a spacer.
		layoutToReturn2.addTile(new CollageTile(new LocationList(locations),2*margin_x+(1-3*margin_x)/2d,titleHeight+margin_y+rowHeight+margin_y+rowHeight+margin_y,(1-3*margin_x)/2d,rowHeight));


		
		list.add(layoutToReturn2);
		
		return list;
	}

}
