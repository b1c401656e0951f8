/*
 * Stand-in for cardslib's CardExpand (it.gmariotti.cardslib, not served on Maven Central): the inner
 * layout of the part a card shows when expanded.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class CardExpand extends BaseCard {

    public CardExpand(Context context, int innerLayout) {
        super(context, innerLayout);
    }
}
