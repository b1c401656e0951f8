/*
 * Supplies PayRecordCard items to a list view. Each row inflates the given layout once, finds the
 * CardView with id cardui_payRecord in it and binds the card at that position, reusing recycled
 * rows.
 */
package app.payrecord;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelriro.telrerel.ct.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;

import java.util.List;

public class PayRecordAdapter extends ArrayAdapter {
	private int layoutId;
	/**
	 * Read directly for the count and the items, so every element must be a Card, and a
	 * PayRecordCard for getCard.
	 */
	private List cards;
	private LayoutInflater inflater;

	public PayRecordAdapter(Context context, int layoutId, List cards) {
		super(context, layoutId, cards);
		this.layoutId = layoutId;
		this.cards = cards;
		inflater = LayoutInflater.from(context);
	}

	public PayRecordCard getCard(int position) {
		return cards == null ? null : (PayRecordCard) cards.get(position);
	}

	@Override
	public int getCount() {
		return cards == null ? 0 : cards.size();
	}

	@Override
	public Object getItem(int position) {
		return getCard(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, null);
		}
		CardView mCardView = (CardView) convertView.findViewById(R.id.cardui_payRecord);
		mCardView.setCard((Card)cards.get(position));
		return convertView;
	}
}
