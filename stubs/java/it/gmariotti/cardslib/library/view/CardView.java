/*
 * Stand-in for cardslib's CardView (it.gmariotti.cardslib, not served on Maven Central): a vertical
 * view that shows a Card. setCard builds, from top to bottom, the header row (header layout and,
 * if asked, a button opening the expandable part), the thumbnail beside the card's inner layout,
 * and the expandable part (hidden until the button is pressed).
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;

public class CardView extends LinearLayout {
    protected Card mCard;
    protected LinearLayout mExpandLayout;
    protected ImageButton mExpandButton;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        Context context = getContext();

        if (card.getCardHeader() != null) {
            LinearLayout header = new LinearLayout(context);
            header.setOrientation(HORIZONTAL);
            LinearLayout headerInner = new LinearLayout(context);
            header.addView(headerInner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            card.getCardHeader().getInnerView(context, headerInner);
            if (card.getCardHeader().isButtonExpandVisible() && card.getCardExpand() != null) {
                mExpandButton = new ImageButton(context);
                mExpandButton.setBackgroundColor(0);
                mExpandButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExpanded(!mCard.isExpanded());
                    }
                });
                header.addView(mExpandButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        LinearLayout main = new LinearLayout(context);
        main.setOrientation(HORIZONTAL);
        if (card.getCardThumbnail() != null && card.getCardThumbnail().getDrawableResource() != 0) {
            ImageView thumb = new ImageView(context);
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumb.setImageResource(card.getCardThumbnail().getDrawableResource());
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    getResources().getDisplayMetrics());
            main.addView(thumb, new LayoutParams(size, size));
        }
        LinearLayout content = new LinearLayout(context);
        main.addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        card.getInnerView(context, content);
        addView(main, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mExpandLayout = null;
        if (card.getCardExpand() != null) {
            mExpandLayout = new LinearLayout(context);
            card.getCardExpand().getInnerView(context, mExpandLayout);
            addView(mExpandLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
        showExpanded(card.isExpanded());
    }

    /**
     * Opens or closes the expandable part and keeps the state on the card.
     */
    protected void showExpanded(boolean expanded) {
        mCard.setExpanded(expanded);
        if (mExpandLayout != null) {
            mExpandLayout.setVisibility(expanded ? VISIBLE : GONE);
        }
        if (mExpandButton != null) {
            mExpandButton.setImageResource(expanded ? android.R.drawable.arrow_up_float
                    : android.R.drawable.arrow_down_float);
        }
    }
}
