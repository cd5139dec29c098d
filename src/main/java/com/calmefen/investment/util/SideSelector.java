package com.calmefen.investment.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.WrapperListAdapter;

import com.calmefen.investment.R;

/**
 * A letter index A-Z drawn down the view. Touching or dragging over a letter scrolls the bound
 * list to that letter's section, as given by the list adapter's SectionIndexer. A letter without a
 * section of its own goes to the nearest section before it.
 */
public class SideSelector extends View {

	private static final char[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;

	public SideSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(context.getResources().getColor(R.color.egDarkBlue));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
	}

	/**
	 * Binds the list whose adapter's sections the letters select.
	 */
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float letterHeight = (float) getHeight() / LETTERS.length;
		paint.setTextSize(Math.min(letterHeight, getWidth()) * 0.8f);
		float x = getWidth() / 2f;
		// baseline so that the letter sits centred in its slot
		float offset = letterHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(String.valueOf(LETTERS[i]), x, i * letterHeight + offset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
			return super.onTouchEvent(event);
		}
		int index = (int) (event.getY() / ((float) getHeight() / LETTERS.length));
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		selectLetter(String.valueOf(LETTERS[index]));
		return true;
	}

	private void selectLetter(String letter) {
		if (listView == null) {
			return;
		}
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof SectionIndexer)) {
			return;
		}
		SectionIndexer indexer = (SectionIndexer) adapter;
		// getSections comes first: it also builds what getPositionForSection reads
		Object[] sections = indexer.getSections();
		int section = -1;
		String best = null;
		for (int i = 0; i < sections.length; i++) {
			String label = sections[i].toString();
			if (label.equalsIgnoreCase(letter)) {
				section = i;
				break;
			}
			if (label.compareToIgnoreCase(letter) < 0 && (best == null || label.compareToIgnoreCase(best) > 0)) {
				best = label;
				section = i;
			}
		}
		if (section >= 0) {
			listView.setSelection(indexer.getPositionForSection(section));
		}
	}
}
