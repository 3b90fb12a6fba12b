package eu.brisario.eagleeye;

/**
 * One row of the navigation drawer. A null title makes the row a separator, and an icon2 of 0
 * means there is no right-hand icon.
 */
public class NavigationItem {
	public CharSequence title;
	public int icon;
	public int icon2;
	public int backgroundColor;
}
