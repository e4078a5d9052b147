// Stand-in for NineGridImageView's adapter (com.jaeger.ninegridimageview.NineGridImageViewAdapter).
// Written in Java on purpose: its callbacks then take platform types, and the app's three adapters override
// them both with nullable and with non-null parameters, which no Kotlin declaration would accept.
// onItemImageClick comes in the two arities the app's adapters override; NineGridImageView calls both on a
// click, and each adapter overrides one of them.
package com.jaeger.ninegridimageview;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public abstract class NineGridImageViewAdapter<T> {

    /** Shows item t in imageView. */
    public abstract void onDisplayImage(Context context, ImageView imageView, T t);

    /** Makes the view for one cell. */
    public ImageView generateImageView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    public void onItemImageClick(Context context, int index, List<T> list) {
    }

    public void onItemImageClick(Context context, ImageView imageView, int index, List<T> list) {
    }

    /** Fills the label laid over the last cell when count items do not fit. */
    public void onMoreViewInfo(TextView textView, List<T> items, int count) {
        textView.setText("+" + count);
    }
}
