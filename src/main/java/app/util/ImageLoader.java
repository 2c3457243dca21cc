/*
 * Glide loading helpers that put images from a Uri, URL, resource id or Drawable into an
 * ImageView. They differ in cropping, placeholder, disk caching and corner rounding. Each request
 * is tied to the lifecycle of the given context. The rounding variants hand both cropping and
 * corners to RoundedCornersTransformation, with the radius in pixels.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dy.capture.google.R;

public class ImageLoader {
    /**
     * Shown while loading by loadCircleImage and loadCircleUrl; the other helpers set no
     * placeholder.
     */
    public static final int placeholderResId = R.drawable.image_placeholder;

    public static void loadImage(Context context, Uri fileUri, ImageView imageView) {
        // centerCrop scales the image to fill the view and trims the overflow; a failed load shows
        // image_error.
        @SuppressLint("CheckResult") RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .error(R.drawable.image_error);

        Glide.with(context)
                .load(fileUri)
                .apply(requestOptions)
                .into(imageView);
    }


    public static void loadImageFromUrl(Context context, String url, ImageView imageView) {
        @SuppressLint("CheckResult") RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .error(R.drawable.image_error);

        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .into(imageView);
    }


    public static void loadCircleImage(Context context, Uri fileUri, ImageView imageView) {
        // Shows placeholderResId while loading and image_error on failure; AUTOMATIC lets Glide
        // choose what to keep in its disk cache.
        @SuppressLint("CheckResult") RequestOptions requestOptions = new RequestOptions()
                .placeholder(placeholderResId)
                .error(R.drawable.image_error)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        Glide.with(context)
                .load(fileUri)
                .apply(requestOptions)
                .into(imageView);
    }

    /**
     * Each RoundedCornersTransformation keeps its own radius, so concurrent loads with different
     * radii each round with theirs.
     */
    public static void loadCircleResource(Context context, int  resId, ImageView imageView, int radius){
        // bitmapTransform replaces Glide's default fitting, so the transformation's own center
        // crop sizes the image before the corners are rounded.
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCornersTransformation(radius)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        Glide.with(context)
                .load(resId)
                .apply(requestOptions)
                .into(imageView);
    }

    public static void loadCircleDrawable(Context context,Drawable drawable, ImageView imageView, int radius){
        // Same radius rule as loadCircleResource; radius is taken as pixels.
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCornersTransformation(radius)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        Glide.with(context)
                .load(drawable)
                .apply(requestOptions)
                .into(imageView);
    }

    public static void loadCircleUrl(Context context, String url, ImageView imageView, int radius){
        // Same radius rule as loadCircleResource. Unlike loadCircleImage, this path applies
        // the corner rounding.
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCornersTransformation(radius))
                .placeholder(placeholderResId)
                .error(R.drawable.image_error)
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .into(imageView);
    }

}
