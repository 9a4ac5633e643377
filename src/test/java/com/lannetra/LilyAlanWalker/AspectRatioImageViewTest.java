/*
 * Checks how AspectRatioImageView sizes itself under different measure specs, building each view
 * in code with the attributes a layout would give. inflate() gives every view a 200 by 100
 * drawable, a 2:1 ratio, and can nest it two levels under a 400 px FrameLayout carrying the id
 * that the view's aspectParentId names.
 */
package com.lannetra.LilyAlanWalker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
   private Activity activity;

   @Before
   public void setUp() {
      // A plain Activity only supplies the context, theme and window for the views.
      activity = Robolectric.buildActivity(Activity.class).setup().get();
   }

   /** The control as a layout declares it, holding a 200x100 drawable. */
   private AspectRatioImageView inflate(String flags, String widthRatio, boolean inAncestor) {
      Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
         .addAttribute(R.attr.aspectFlags, flags);
      if (widthRatio != null) {
         // The width ratio and the ancestor id are always set together.
         attrs.addAttribute(R.attr.aspectWidthRatio, widthRatio)
            .addAttribute(R.attr.aspectParentId, "@id/recycler");
      }
      AttributeSet set = attrs.build();
      AspectRatioImageView view = new AspectRatioImageView(activity, set);
      ShapeDrawable drawable = new ShapeDrawable();
      drawable.setIntrinsicWidth(200);
      drawable.setIntrinsicHeight(100);
      view.setImageDrawable(drawable);
      if (inAncestor) {
         FrameLayout ancestor = new FrameLayout(activity);
         // Its id is the one aspectParentId names; the middle layout puts the view two levels
         // below it, not directly under it.
         ancestor.setId(R.id.recycler);
         // The ancestor is never measured or laid out, so its 400 px exists only in these layout
         // params.
         ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
         FrameLayout middle = new FrameLayout(activity);
         ancestor.addView(middle);
         middle.addView(view);
      }
      return view;
   }

   private static int[] measure(View view, int widthSpec, int heightSpec) {
      view.measure(widthSpec, heightSpec);
      return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
   }

   private static int exactly(int size) {
      return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
   }

   private static int atMost(int size) {
      return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
   }

   @Test
   public void sizesItselfToTheDrawableByWidthByHeightOrBoth() {
      AspectRatioImageView byWidth = inflate("width", null, false);
      byWidth.setPadding(10, 10, 10, 10);
      // An exact width of 300 less 10+10 padding leaves 280 of content; at 2:1 that is 140 high,
      // and the 20 of padding makes 160.
      assertEquals(300, measure(byWidth, exactly(300), atMost(1000))[0]);
      assertEquals(140 + 20, byWidth.getMeasuredHeight());

      AspectRatioImageView byHeight = inflate("height", null, false);
      // An exact height of 100 gives a width of 200 at 2:1, which fits under the AT_MOST limit of
      // 1000.
      int[] size = measure(byHeight, atMost(1000), exactly(100));
      assertEquals(200, size[0]);
      assertEquals(100, size[1]);

      AspectRatioImageView both = inflate("width|height", null, false);
      // With both flags and both specs exact, the width is kept and the height follows the ratio
      // to 150.
      size = measure(both, exactly(300), exactly(300));
      assertEquals(300, size[0]);
      assertEquals(150, size[1]);
   }

   @Test
   public void aDrawableWithoutSizeTakesImageViewsMeasure() {
      AspectRatioImageView view = inflate("width", null, false);
      // A ColorDrawable reports no intrinsic size (-1), so the view has no ratio to apply and
      // keeps the exact specs.
      view.setImageDrawable(new ColorDrawable(0xFF00FF00));
      int[] size = measure(view, exactly(123), exactly(45));
      assertEquals(123, size[0]);
      assertEquals(45, size[1]);
   }

   @Test
   public void theNamedAncestorCapsTheContent() {
      // 400 px wide at a width ratio of 0.5 caps the content at 200.
      AspectRatioImageView view = inflate("width|height", "0.5", true);
      int[] size = measure(view, exactly(300), exactly(300));
      assertEquals(200, size[0]);
      assertEquals(100, size[1]);

      // Padding comes off the cap: 180 of content, and the padding goes back on.
      view.setPadding(10, 10, 10, 10);
      size = measure(view, exactly(300), exactly(300));
      assertEquals(180 + 20, size[0]);
      assertEquals(90 + 20, size[1]);

      // An id that no ancestor has, up to the window's root, leaves the size alone.
      AspectRatioImageView shown = inflate("width|height", "0.5", false);
      // Attached under the activity's content root, the view has ancestors to search, none of them
      // with the recycler id.
      activity.setContentView(shown);
      size = measure(shown, exactly(300), exactly(300));
      assertEquals(300, size[0]);
      assertEquals(150, size[1]);
   }
}
