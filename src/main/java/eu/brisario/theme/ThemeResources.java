/*
 * Holds integer style identifiers as constants in the nested Styles class. ThemeHelper passes the
 * Theme_ values to Context.setTheme, using the Material ones on API 21 and above and the others
 * below it. Each group of names comes in Blue, Hotpink, Red and Silver variants, while the
 * Material themes have a Pink variant instead of Hotpink.
 */
package eu.brisario.theme;

public final class ThemeResources {
    public static final class Styles {
        /**
         * Fields initialized at declaration are compile-time constants, which javac copies into
         * every class that reads them, so changing a value here also requires recompiling those
         * classes.
         */
        public static final int ActionBarTabStyle_Blue = 2131296423;
        public static final int ActionBarTabStyle_Hotpink = 2131296424;
        public static final int ActionBarTabStyle_Red = 2131296425;
        public static final int ActionBarTabStyle_Silver = 2131296426;
        public static final int ActionBar_Solid_Blue = 2131296415;
        public static final int ActionBar_Solid_Hotpink = 2131296416;
        public static final int ActionBar_Solid_Red = 2131296417;
        public static final int ActionBar_Solid_Silver = 2131296418;
        public static final int ActionBar_Transparent_Blue = 2131296419;
        public static final int ActionBar_Transparent_Hotpink = 2131296420;
        public static final int ActionBar_Transparent_Red = 2131296421;
        public static final int ActionBar_Transparent_Silver = 2131296422;
        public static final int ActionButton_CloseMode_Blue = 2131296427;
        public static final int ActionButton_CloseMode_Hotpink = 2131296428;
        public static final int ActionButton_CloseMode_Red = 2131296429;
        public static final int ActionButton_CloseMode_Silver = 2131296430;
        public static final int DropDownListView_Blue = 2131296486;
        public static final int DropDownListView_Hotpink = 2131296487;
        public static final int DropDownListView_Red = 2131296488;
        public static final int DropDownListView_Silver = 2131296489;
        public static final int DropDownNav_Blue = 2131296490;
        public static final int DropDownNav_Hotpink = 2131296491;
        public static final int DropDownNav_Red = 2131296492;
        public static final int DropDownNav_Silver = 2131296493;
        public static final int PopupMenu_Blue = 2131296499;
        public static final int PopupMenu_Hotpink = 2131296500;
        public static final int PopupMenu_Red = 2131296501;
        public static final int PopupMenu_Silver = 2131296502;
        public static final int ProgressBar_Blue = 2131296503;
        public static final int ProgressBar_Hotpink = 2131296504;
        public static final int ProgressBar_Red = 2131296505;
        public static final int ProgressBar_Silver = 2131296506;
        /**
         * Declared without an initializer and assigned in the static block below. These fields are
         * therefore not compile-time constants, and readers such as ThemeHelper load their values
         * at run time rather than having them inlined.
         */
        public static final int Theme_Blue;
        public static final int Theme_Blue_Widget = 2131296584;
        public static final int Theme_Hotpink;
        public static final int Theme_Hotpink_Widget = 2131296586;
        public static final int Theme_Material_Blue;
        public static final int Theme_Material_Pink;
        public static final int Theme_Material_Red;
        public static final int Theme_Material_Silver;
        public static final int Theme_Red;
        public static final int Theme_Red_Widget = 2131296589;
        public static final int Theme_Silver;
        public static final int Theme_Silver_Widget = 2131296591;

        static {
            // Each blank final field must be assigned exactly once here, or the class does not
            // compile.
            Theme_Blue = 2131296583;
            Theme_Hotpink = 2131296585;
            Theme_Material_Blue = 2131296398;
            Theme_Material_Pink = 2131296399;
            Theme_Material_Red = 2131296400;
            Theme_Material_Silver = 2131296401;
            Theme_Red = 2131296588;
            Theme_Silver = 2131296590;
        }
    }
}
