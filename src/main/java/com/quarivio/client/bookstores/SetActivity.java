/*
 * Settings screen with a reminder switch and three rows that expand. The switch flips
 * ShopsService.set and saves it as "1" or "0". On "1" it points idreal at ids and runs hasMind on
 * a new thread; on "0" it gives idreal a new empty Vector. Each row shows or hides its description
 * and turns its arrow.
 */
package com.quarivio.client.bookstores;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

/**
 * 设置：到店提醒开关，关于、功能、意见三项说明。
 */
public class SetActivity extends BasePicActivity {
	ImageView remind;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		ShopDetilActivity.closeBar(this, null);
		((TextView) findViewById(R.id.setremindtext)).setText(R.string.remindtext);
		remind = (ImageView) findViewById(R.id.setremind);
		remind.setImageResource(ShopsService.set ? R.drawable.setopen : R.drawable.setclose);
		remind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShopsService.set = !ShopsService.set;
				ShopsService.saveRemind(ShopsService.set ? "1" : "0");
				if (ShopsService.set) {
					// 轮询提醒的门店（hasMind在新线程里轮询）
					ShopsService.idreal = ShopsService.ids;
					new Thread() {
						public void run() {
							ShopsService.hasMind();
						}
					}.start();
				} else {
					// idreal可能就是ids，所以换成新的空表而不是clear()
					ShopsService.idreal = new Vector<String>();
				}
				// The image is set again from the new value so it always matches the saved state.
				remind.setImageResource(ShopsService.set ? R.drawable.setopen : R.drawable.setclose);
			}
		});

		// 点击一行展开或收起其说明
		int[] rows = { R.id.setabout, R.id.setfunction, R.id.setopinion };
		int[] pics = { R.id.setaboutpic, R.id.setfunctionpic, R.id.setopinionpic };
		int[] mores = { R.id.setaboutmore, R.id.setfunctionmore, R.id.setopinionmore };
		// The three arrays are index-aligned: rows[i] toggles mores[i] and turns pics[i].
		for (int i = 0; i < rows.length; i++) {
			// These finals are fresh on each pass, so every listener keeps the views of its own
			// row.
			final ImageView pic = (ImageView) findViewById(pics[i]);
			final View more = findViewById(mores[i]);
			findViewById(rows[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Anything not VISIBLE, GONE or INVISIBLE, counts as closed, so a click opens
					// it.
					boolean open = more.getVisibility() != View.VISIBLE;
					more.setVisibility(open ? View.VISIBLE : View.GONE);
					// 箭头朝右为收起，朝下为展开
					pic.setRotation(open ? 90 : 0);
				}
			});
		}
	}
}
