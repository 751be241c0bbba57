/*
 * Letter bar beside a list. It draws the list's distinct initials, each once in order of first
 * appearance, in equal vertical slots. Touch down or move picks the slot under the finger, scrolls
 * the paired list to the first row with that initial, and shows the letter in indexTxtView. Up or
 * cancel hides the letter. The paired list, the text view and the content must all be set before
 * the first touch.
 */
package com.quarivio.client.bookstores.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 城市列表右侧的字母索引，按下字母时列表跳到该字母的标题行
 * */
public class ListIndexView extends View {

	private ListView pairedListView;
	private TextView indexTxtView;
	/**
	 * The initials of the paired list, row by row; a letter's first entry is its header row.
	 */
	private ArrayList<String> listContent;
	// The letters drawn, in list order, each once
	private ArrayList<String> letters = new ArrayList<String>();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ListIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setPairedListView(ListView listView) {
		pairedListView = listView;
	}

	public void setIndexTxtView(TextView txtView) {
		indexTxtView = txtView;
	}

	public void setListContent(ArrayList<String> content) {
		listContent = content;
		letters.clear();
		for (int i = 0; i < content.size(); i++) {
			// Repeats are skipped, so "A","A","B" draws A and B; contains is a linear search for
			// each row.
			if (!letters.contains(content.get(i))) {
				letters.add(content.get(i));
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (letters.size() == 0) {
			return;
		}
		// A height of 520 px with 26 letters gives 20 px slots.
		float itemHeight = (float) getHeight() / letters.size();
		// The text size is 70% of the smaller of the slot height and the view width, so letters
		// fit both ways.
		paint.setTextSize(Math.min(itemHeight, getWidth()) * 0.7f);
		for (int i = 0; i < letters.size(); i++) {
			// each letter centred in its slot
			canvas.drawText(letters.get(i), getWidth() / 2f, itemHeight * i + itemHeight / 2
					- (paint.ascent() + paint.descent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (letters.size() == 0) {
				break;
			}
			// y 250 in a 500 px view with 10 letters gives slot 5; the clamp below keeps moves
			// above or below the view on the end letters.
			int i = (int) (event.getY() * letters.size() / getHeight());
			i = Math.max(0, Math.min(i, letters.size() - 1));
			String letter = letters.get(i);
			// indexOf finds the letter's first row in listContent, which is its header row.
			pairedListView.setSelection(listContent.indexOf(letter));
			indexTxtView.setText(letter);
			indexTxtView.setVisibility(View.VISIBLE);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			indexTxtView.setVisibility(View.GONE);
			break;
		}
		// Returning true keeps the view receiving the move and up events that follow a down.
		return true;
	}
}
