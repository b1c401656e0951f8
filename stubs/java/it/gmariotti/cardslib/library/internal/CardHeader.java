/*
 * Stand-in for cardslib's CardHeader (it.gmariotti.cardslib, not served on Maven Central): the
 * header's inner layout and whether it shows the button that opens the expandable part.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class CardHeader extends BaseCard {
    protected boolean mIsButtonExpandVisible;

    public CardHeader(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public void setButtonExpandVisible(boolean visible) {
        mIsButtonExpandVisible = visible;
    }

    public boolean isButtonExpandVisible() {
        return mIsButtonExpandVisible;
    }
}
