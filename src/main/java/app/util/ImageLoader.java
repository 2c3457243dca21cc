package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import f5.e_2;
import h4.a_2;
import i4.c_2;
import o4.i_2;

public class ImageLoader {
    public static final int placeholderResId = a_2.b;

    public static void loadImage(Context context, Uri fileUri, ImageView imageView) {
        @SuppressLint("CheckResult") e_2 requestOptions = new e_2()
                .d()
                .k(a_2.a);

        c_2.t(context)
                .s(fileUri)
                .a(requestOptions)
                .k(imageView);
    }


    public static void loadImageFromUrl(Context context, String url, ImageView imageView) {
        @SuppressLint("CheckResult") e_2 requestOptions = new e_2()
                .d()
                .k(a_2.a);

        c_2.t(context)
                .u(url)
                .a(requestOptions)
                .k(imageView);
    }


    public static void loadCircleImage(Context context, Uri fileUri, ImageView imageView) {
        @SuppressLint("CheckResult") e_2 requestOptions = new e_2()
                .U(placeholderResId)
                .k(a_2.a)
                .h(i_2.e);

        c_2.t(context)
                .s(fileUri)
                .a(requestOptions)
                .k(imageView);
    }

    /**
     * Constructing RoundedCornersTransformation overwrites the shared static radius, so concurrent
     * loads with different radii all end up using the last one.
     */
    public static void loadCircleResource(Context context, int  resId, ImageView imageView, int radius){
        e_2 requestOptions = e_2.c(new RoundedCornersTransformation(radius)).h(i_2.e);
        c_2.t(context)
                .t(resId)
                .a(requestOptions)
                .k(imageView);
    }

    public static void loadCircleDrawable(Context context,Drawable drawable, ImageView imageView, int radius){
        // Same shared-radius rule as loadCircleResource; radius is taken as pixels.
        e_2 requestOptions = e_2.c(new RoundedCornersTransformation(radius)).h(i_2.e);

        c_2.t(context)
                .r(drawable)
                .a(requestOptions)
                .k(imageView);
    }

    public static void loadCircleUrl(Context context, String url, ImageView imageView, int radius){
        // Same shared-radius rule as loadCircleResource. Unlike loadCircleImage, this path applies
        // the corner rounding.
        e_2 requestOptions = e_2.c(new RoundedCornersTransformation(radius))
                .U(placeholderResId)
                .k(a_2.a)
                .h(i_2.b);

        c_2.t(context)
                .u(url)
                .a(requestOptions)
                .k(imageView);
    }

}
