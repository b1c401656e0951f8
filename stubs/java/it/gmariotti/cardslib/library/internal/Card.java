/*
 * Stand-in for cardslib's Card (it.gmariotti.cardslib, not served on Maven Central): the main inner
 * layout plus an optional header, thumbnail and expandable part, shown by CardView.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card extends BaseCard {
    protected CardHeader mCardHeader;
    protected CardThumbnail mCardThumbnail;
    protected CardExpand mCardExpand;
    protected boolean mIsExpanded;

    public Card(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public void addCardHeader(CardHeader cardHeader) {
        mCardHeader = cardHeader;
    }

    public void addCardThumbnail(CardThumbnail cardThumbnail) {
        mCardThumbnail = cardThumbnail;
    }

    public void addCardExpand(CardExpand cardExpand) {
        mCardExpand = cardExpand;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    public CardThumbnail getCardThumbnail() {
        return mCardThumbnail;
    }

    public CardExpand getCardExpand() {
        return mCardExpand;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public void setExpanded(boolean expanded) {
        mIsExpanded = expanded;
    }
}
