package com.lannetra.LilyAlanWalker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable, by width,
 * by height or by both, optionally bounded by a ratio of the size of an
 * ancestor view.
 */
public class AspectRatioImageView extends ImageView
{
   /**
    * The aspectFlags attribute is a bit set. Bit 1 sizes the view by width and bit 2 by
    * height, so the value 3 sets both.
    */
   private final boolean measureByWidth;
   private final boolean measureByHeight;
   /**
    * Holds -1 when no ancestor id is given, which turns off the ancestor bound.
    */
   private final int ratioParentId;
   /**
    * Both ratios default to 1.0. When both stay at 1.0, the ancestor bound is skipped even if an
    * id is set.
    */
   private final double widthRatio;
   private final double heightRatio;

   /**
    * Public constructor.
    *
    * @param context the context
    * @param attrs   the set of attributes
    */
   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   /**
    * Public constructor.
    *
    * @param context      the context
    * @param attrs        the set of attributes
    * @param defStyleAttr the default style attribute
    */
   public AspectRatioImageView(Context context, AttributeSet attrs,
                               int defStyleAttr)
   {
      super(context, attrs, defStyleAttr);

      // Read in parameters
      TypedArray a = context.obtainStyledAttributes(attrs,
         R.styleable.AspectRatioImageView, defStyleAttr, 0);
      measureByWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1);
      measureByHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2);
      ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
      widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
      heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
      a.recycle();
   }

   @Override
   protected void onMeasure(int specWidth, int specHeight)
   {
      // Get mode and size of specifications
      int wmode = MeasureSpec.getMode(specWidth);
      int hmode = MeasureSpec.getMode(specHeight);
      int wsize = MeasureSpec.getSize(specWidth);
      int hsize = MeasureSpec.getSize(specHeight);
      int wpadding = getPaddingLeft() + getPaddingRight();
      int hpadding = getPaddingTop() + getPaddingBottom();
      // These are the content sizes: the spec sizes with padding removed. Every branch below adds
      // the padding back before it builds a spec.
      double firstDim = MeasureSpec.getSize(specWidth) - wpadding;
      double secondDim = MeasureSpec.getSize(specHeight) - hpadding;

      // If the parameters are set, then adjust dimensions by the parent ratios
      if ((ratioParentId != -1) &&
         (widthRatio != 1.0 || heightRatio != 1.0))
      {
         // Only the nearest ancestor with the matching id is used. The loop stops there, even when
         // that ancestor has no layout params.
         // The window root's parent is not a view, so the walk ends there.
         for (ViewParent vp = getParent(); vp instanceof View; vp = vp.getParent())
         {
            View p = (View) vp;
            if (p.getId() == ratioParentId)
            {
               ViewGroup.LayoutParams lp = p.getLayoutParams();
               if (lp != null)
               {
                  // A positive layout size is preferred over the measured size. MATCH_PARENT and
                  // WRAP_CONTENT are negative, so they fall back to the measured size. Example:
                  // lp.width 400, widthRatio 0.5 and padding 20 give a cap of 180.
                  double parentWidth = (lp.width > 0) ?
                     (lp.width * widthRatio - wpadding) :
                     (p.getMeasuredWidth() * widthRatio - wpadding);
                  double parentHeight = (lp.height > 0) ?
                     (lp.height * heightRatio - hpadding) :
                     (p.getMeasuredHeight() * heightRatio - hpadding);
                  // The ancestor bound can only shrink the content size, never grow it. A cap that
                  // is zero or less is ignored.
                  if ((parentWidth > 0) && (firstDim > parentWidth))
                     firstDim = parentWidth;
                  if ((parentHeight > 0) && (secondDim > parentHeight))
                     secondDim = parentHeight;
               }
               break;
            } // found ratio parent
         } // for each parent
      } // adjust by ratio parents

      // Get the Drawable and adjust its bounds based on the measure specs
      Drawable d = getDrawable();
      if (d != null)
      {
         if (measureByWidth && measureByHeight)
         {
            double dw = d.getIntrinsicWidth();
            double dh = d.getIntrinsicHeight();
            // Drawables with no intrinsic size report -1, so they take the plain ImageView
            // measurement.
            if (dw > 0 && dh > 0)
            {
               // Takes the smaller scale so the drawable fits inside both sizes and keeps its
               // aspect ratio. Example: content 300x300 and drawable 200x100 give s1 1.5 and s2 3,
               // so the scale is 1.5 and the result is 300x150 plus padding. Adding 0.5 before the
               // cast rounds to the nearest pixel.
               double s1 = Math.abs((double) firstDim / dw);
               double s2 = Math.abs((double) secondDim / dh);
               double scale = Math.min(s1, s2);
               int width = (int) ((scale * dw) + 0.5) + wpadding;
               int height = (int) ((scale * dh) + 0.5) + hpadding;
               int specWidth2 = MeasureSpec.makeMeasureSpec(width,
                  MeasureSpec.EXACTLY);
               int specHeight2 = MeasureSpec.makeMeasureSpec(height,
                  MeasureSpec.EXACTLY);
               super.onMeasure(specWidth2, specHeight2);
            }
            else
            {
               super.onMeasure(specWidth, specHeight);
            }
         }
         else if (measureByWidth)
         {
            double dw = d.getIntrinsicWidth();
            double dh = d.getIntrinsicHeight();
            if (dw > 0)
            {
               // The width spec passes through unchanged, and the height follows the aspect ratio.
               // Example: content width 300 and a 200x100 drawable give a height of 150 plus
               // padding.
               int height = (int) ((firstDim * dh / dw) + 0.5) +
                  hpadding;
               int specWidth2 = specWidth;
               int specHeight2 = MeasureSpec.makeMeasureSpec(height,
                  MeasureSpec.EXACTLY);
               super.onMeasure(specWidth2, specHeight2);
            }
            else
            {
               super.onMeasure(specWidth, specHeight);
            }
         }
         else if (measureByHeight)
         {
            double dw = d.getIntrinsicWidth();
            double dh = d.getIntrinsicHeight();
            if (dh > 0)
            {
               // This mirrors the width case: the height spec stays and the width is derived from
               // it.
               int width = (int) ((secondDim * dw / dh) + 0.5) +
                  wpadding;
               int specWidth2 = MeasureSpec.makeMeasureSpec(width,
                  MeasureSpec.EXACTLY);
               int specHeight2 = specHeight;
               super.onMeasure(specWidth2, specHeight2);
            }
            else
            {
               super.onMeasure(specWidth, specHeight);
            }
         }
         else
         {
            super.onMeasure(specWidth, specHeight);
         }
      } // got a Drawable
      else
      {
         super.onMeasure(specWidth, specHeight);
      }
   }
}
