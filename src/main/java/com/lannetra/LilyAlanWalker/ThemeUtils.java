/*
 * Reads values from a context's theme through obtainStyledAttributes or resolveAttribute, and
 * wraps a context in another theme.
 */
package com.lannetra.LilyAlanWalker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {
   private ThemeUtils() {
   }

   /**
    * The resource id an attribute of the theme points at, or 0 when the theme does not set it.
    */
   public static int getThemeResId(Context context, int attr) {
      TypedValue value = new TypedValue();
      // resolveRefs is true, so an attribute that points at another attribute is followed through
      // to the final resource.
      if (context.getTheme().resolveAttribute(attr, value, true)) {
         return value.resourceId;
      }
      return 0;
   }

   public static Context getThemedContext(Context context, int themeResId) {
      return new ContextThemeWrapper(context, themeResId);
   }

   /**
    * The colour icons and text take on this theme: its primary text colour.
    */
   public static int getIconColor(Context context) {
      return getColor(context, android.R.attr.textColorPrimary);
   }

   /**
    * The colour at the theme's disabled alpha, for icons of modes that are off.
    */
   public static int getDimmedColor(Context context, int color) {
      // If the theme lacks disabledAlpha, 0.5 is used, and with 0.5 an opaque colour's alpha of
      // 255 becomes round(127.5) = 128.
      TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
      float alpha = a.getFloat(0, 0.5f);
      // The TypedArray is recycled only after its value has been read.
      a.recycle();
      return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
   }

   /**
    * The colour an attribute resolves to, through a colour state list when it names one.
    */
   public static int getColor(Context context, int attr) {
      TypedArray a = context.obtainStyledAttributes(new int[] { attr });
      // Black is returned when the theme does not set the attribute, and for a colour state list
      // getColor gives its default colour.
      int color = a.getColor(0, Color.BLACK);
      a.recycle();
      return color;
   }
}
