/*
 * Stores a theme number in the private preferences file ThemeHelper under the key theme, and maps
 * that number to a style for Context.setTheme and to a translucent background color. Each mapping
 * has one table for API 21 and above and another for older versions. When nothing has been saved,
 * number 0 is used. Context.setTheme takes effect for views inflated after it, so applyStoredTheme
 * or saveAndApplyTheme must run before the activity sets its content.
 */
package eu.brisario.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class ThemeHelper {
    /**
     * Reads the saved number, which defaults to 0, and applies the matching style to the context.
     */
    public static void applyStoredTheme(Context context) {
        int theme = getSavedTheme(context);
        context.setTheme(getThemeResource(theme));
    }

    /**
     * apply() writes the preference asynchronously; the theme is set from the argument itself, so
     * it does not wait for the write.
     */
    public static void saveAndApplyTheme(Context context, int theme) {
        SharedPreferences.Editor editor = context.getSharedPreferences("ThemeHelper", Context.MODE_PRIVATE).edit();
        editor.putInt("theme", theme);
        editor.apply();
        context.setTheme(getThemeResource(theme));
    }

    public static int getSavedTheme(Context context) {
        return context.getSharedPreferences("ThemeHelper", Context.MODE_PRIVATE).getInt("theme", 0);
    }

    /**
     * Reads the same preference as getSavedTheme and returns a ColorDrawable with alpha 0x99,
     * about 60 percent opaque. For example, theme 1 gives argb(0x99, 0x21, 0x96, 0xf3) on API 21
     * and above, but argb(0x99, 0x00, 0x00, 0x33) on older versions. Numbers outside 0 to 5 get
     * the same color as 3.
     */
    public static Drawable getThemeBackground(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ThemeHelper", Context.MODE_PRIVATE);
        Drawable backgroundDrawable;
        if (Build.VERSION.SDK_INT >= 21) {
            switch (prefs.getInt("theme", 0)) {
                case 0:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0x22, 0x22, 0x22));
                    break;
                case 1:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0x21, 0x96, 0xf3));
                    break;
                case 2:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0xe9, 0x1e, 0x63));
                    break;
                case 3:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0x33, 0x33, 0x33));
                    break;
                case 4:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0xf4, 0x43, 0x36));
                    break;
                case 5:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0x60, 0x7d, 0x8b));
                    break;
                default:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0x33, 0x33, 0x33));
                    break;
            }
        } else {

            // In the older table, numbers 3, 5 and any unknown value share the same gray.
            switch (prefs.getInt("theme", 0)) {
                case 0:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0x22, 0x22, 0x22));
                    break;
                case 1:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0x00, 0x00, 0x33));
                    break;
                case 2:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0xcc, 0x54, 0x90));
                    break;
                case 3:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0x33, 0x33, 0x33));
                    break;
                case 4:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0x33, 0x00, 0x00));
                    break;
                case 5:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0x33, 0x33, 0x33));
                    break;
                default:
                    backgroundDrawable = new ColorDrawable(Color.argb(0x99, 0x33, 0x33, 0x33));
                    break;
            }
        }
        return backgroundDrawable;
    }

    /**
     * On API 21 and above there is no case 3, so theme 3 falls to the default light style with a
     * dark action bar, the same as any unknown number. In the older table, 3 is listed explicitly
     * but maps to the default style anyway. Numbers 1, 2, 4 and 5 use the constants in
     * ThemeResources.Styles, with different constants per API level.
     */
    private static int getThemeResource(int theme) {
        int result;
        if (Build.VERSION.SDK_INT >= 21) {
            switch (theme) {
                case 0:
                    result = android.R.style.Theme_Material;
                    break;
                case 1:
                    result = ThemeResources.Styles.Theme_Material_Blue;
                    break;
                case 2:
                    result = ThemeResources.Styles.Theme_Material_Pink;
                    break;
                case 4:
                    result = ThemeResources.Styles.Theme_Material_Red;
                    break;
                case 5:
                    result = ThemeResources.Styles.Theme_Material_Silver;
                    break;
                default:
                    result = android.R.style.Theme_Material_Light_DarkActionBar;
                    break;
            }
        } else {
            switch (theme) {
                case 0:
                    result = android.R.style.Theme_Holo;
                    break;
                case 1:
                    result = ThemeResources.Styles.Theme_Blue;
                    break;
                case 2:
                    result = ThemeResources.Styles.Theme_Hotpink;
                    break;
                case 3:
                    result = android.R.style.Theme_Holo_Light_DarkActionBar;
                    break;
                case 4:
                    result = ThemeResources.Styles.Theme_Red;
                    break;
                case 5:
                    result = ThemeResources.Styles.Theme_Silver;
                    break;
                default:
                    result = android.R.style.Theme_Holo_Light_DarkActionBar;
                    break;
            }
        }
        return result;
    }
}
