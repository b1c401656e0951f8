/*
 * Stand-in for cardslib's CardThumbnail (it.gmariotti.cardslib, not served on Maven Central): the
 * drawable resource shown beside a card's content (0 = none).
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class CardThumbnail {
    protected Context mContext;
    protected int mDrawableResource;

    public CardThumbnail(Context context) {
        mContext = context;
    }

    public void setDrawableResource(int drawableResource) {
        mDrawableResource = drawableResource;
    }

    public int getDrawableResource() {
        return mDrawableResource;
    }
}
