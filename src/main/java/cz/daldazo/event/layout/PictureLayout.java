/*
 * Acts as its own Picasso Target. When a load starts, a progress view that was inflated once per
 * instance is added as the first child, and when the bitmap arrives or fails, the result becomes
 * the layout's background and the progress view is removed. Both constructors prepare the same
 * overlay, so it is ready before any load begins.
 */
package cz.daldazo.event.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.daldazo.event.R;

/**
 * Layout that shows a progress overlay while Picasso loads its background image.
 */
public class PictureLayout extends RelativeLayout implements Target
{
    private FrameLayout mFrameLayout;

    public PictureLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Inflated with no parent, so no layout params are taken from the XML root, and they are
        // set by hand below to fill the layout.
        mFrameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.progress_dialog_image, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = RelativeLayout.CENTER_IN_PARENT;
        mFrameLayout.setLayoutParams(params);
    }

    public PictureLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mFrameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.progress_dialog_image, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = RelativeLayout.CENTER_IN_PARENT;
        mFrameLayout.setLayoutParams(params);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
    {
        setBackground(new BitmapDrawable(getResources(),bitmap));
        removeView(mFrameLayout);
    }

    @Override
    public void onBitmapFailed(final Drawable errorDrawable)
    {
        setBackground(errorDrawable);
        removeView(mFrameLayout);
    }

    @Override
    public void onPrepareLoad(final Drawable placeHolderDrawable)
    {
        // Index 0 puts the overlay first in drawing order, behind any children already in the
        // layout.
        addView(mFrameLayout, 0);
    }
}
