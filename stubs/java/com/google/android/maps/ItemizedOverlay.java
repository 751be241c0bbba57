/*
 * Stand-in for the Google Maps add-on (com.google.android.maps): an overlay of items, each drawn as
 * its marker (or the default one) at its point.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again through size() and createItem(i).
	 */
	protected final void populate() {
		ArrayList<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			list.add(createItem(i));
		}
		items = list;
	}

	public Item getItem(int position) {
		return items.get(position);
	}

	/**
	 * Bounds the drawable at its intrinsic size with its bottom centre on (0,0), e.g. a 20x30
	 * marker gets (-10,-30,10,0).
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		return balloon;
	}

	/**
	 * Draws markers whatever shadow says; the add-on draws a shadow on that pass.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : items) {
			Drawable marker = item.getMarker(0);
			if (marker == null) {
				marker = defaultMarker;
			}
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
