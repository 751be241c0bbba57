/*
 * Shows one picture full screen: the url extra goes to the inherited getPicture, and a non-null
 * result is placed in the logo image view. The bitmap is recycled on back and in onDestroy.
 */
package com.quarivio.client.bookstores;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

public class ShopDetilMoreCommentsPicActivity extends BasePicActivity {
	Bitmap bm;
	String bmUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shopdetilmorecomment);
		// Replaces the layout set just before, so the logo layout is the one shown.
		this.setContentView(R.layout.logo);
		Bundle bundle = this.getIntent().getExtras();
		bmUrl = (String) bundle.get("url");
		bm = this.getPicture(bmUrl, 2);
		if (bm != null) {
			ImageView imgLogo = (ImageView) this.findViewById(R.id.logo);
			imgLogo.setImageBitmap(bm);
		}
	}

	/** onBackPressed */
	@Override
	public void onBackPressed() {
		if (bm != null) {
			// The view lets go of the bitmap first, so a redraw while the screen closes draws none.
			((ImageView) this.findViewById(R.id.logo)).setImageBitmap(null);
			bm.recycle();
		}
		finish();
	}

	/** onDestroy() */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bm != null) {
			bm.recycle();
		}
	}
}
