/*
 * Shows one shop's details, read from the chinashop table by the id extra; the distance and
 * reminder state come as extras. The address opens the shop map, or the web map without the maps
 * add-on. The phone row dials, and the comment row opens the comments by kaiid. The bell flips
 * ring, and saveRing persists it and updates ShopsService's reminder lists. Opened from the list,
 * last and next reopen through detil and finish; opened from the reminder dialog, they are hidden.
 * The static detil, closeBar and setLikes are shared with the map screens.
 */
package com.quarivio.client.bookstores;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 门店详情：名称、评价、距离、类别、地址、电话、提醒和评论入口。
 */
public class ShopDetilActivity extends BasePicActivity {
	String id, ring, meter, name, kaiid, placelat, placelon, address, phone;
	int thisnum;
	ImageView remember;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopdetil);
		// Extras read here: id, ring, meter and from, plus thisnum and allnum when not coming from
		// the dialog.
		Bundle bundle = getIntent().getExtras();
		id = bundle.getString("id");
		ring = bundle.getString("ring");
		meter = bundle.getString("meter");

		Cursor c = ShopsService.db.rawQuery("select * from chinashop where id=?",
				new String[] { id });
		// Only the first row for the id is read, and every column below comes from it.
		c.moveToFirst();
		name = c.getString(c.getColumnIndex("name")).trim();
		kaiid = c.getString(c.getColumnIndex("kaiid"));
		address = c.getString(c.getColumnIndex("address")).trim();
		phone = c.getString(c.getColumnIndex("phone"));
		// "lat,lon"，逗号可能是全角
		String[] loc = c.getString(c.getColumnIndex("location")).split("[,，]");
		placelat = loc[0].trim();
		placelon = loc[1].trim();
		closeBar(this, c.getString(c.getColumnIndex("city")));
		setLikes(this, new int[] { R.id.shopdetillike1, R.id.shopdetillike2,
				R.id.shopdetillike3, R.id.shopdetillike4, R.id.shopdetillike5 },
				c.getString(c.getColumnIndex("recommendlevel")));
		((TextView) findViewById(R.id.shopdetilclasstext)).setText(c
				.getString(c.getColumnIndex("category")).trim());
		// The cursor is closed once the last column is read; the texts below come from fields.
		c.close();
		((TextView) findViewById(R.id.shopdetilname)).setText(name);
		((TextView) findViewById(R.id.shopdetildistext)).setText(meter);
		((TextView) findViewById(R.id.shopdetiladdtext)).setText(address);
		((TextView) findViewById(R.id.shopdetilphonetext)).setText(phone);

		// 地址：有Google地图插件用地图，否则用网页
		findViewById(R.id.shopdetiladdall).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ShopDetilActivity.this,
						ShopsService.toMap ? ShopDetilMapActivity.class : ShopDetilWebActivity.class);
				it.putExtra("placelat", placelat);
				it.putExtra("placelon", placelon);
				it.putExtra("id", id);
				it.putExtra("name", name);
				it.putExtra("one", address);
				// 只传数字，未知时为null
				it.putExtra("meter", meter != null && meter.endsWith("km")
						&& meter.length() > 2 ? meter.substring(0, meter.length() - 2) : null);
				startActivity(it);
			}
		});
		findViewById(R.id.shopdetilphoneall).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
			}
		});
		findViewById(R.id.shopdetilcomment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ShopDetilActivity.this, ShopDetilMoreCommentsActivity.class);
				it.putExtra("kaiid", kaiid);
				it.putExtra("name", name);
				startActivity(it);
			}
		});

		// 提醒开关
		remember = (ImageView) findViewById(R.id.shopdetilremember);
		remember.setImageResource("1".equals(ring) ? R.drawable.remind : R.drawable.noremind);
		remember.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null ring is treated as off, so the first click turns the reminder on.
				ring = "1".equals(ring) ? "0" : "1";
				saveRing();
				remember.setImageResource("1".equals(ring) ? R.drawable.remind : R.drawable.noremind);
			}
		});

		// 从提醒对话框进入时没有上一个、下一个
		if ("Diaolog".equals(bundle.getString("from"))) {
			findViewById(R.id.shopdetilthisnum).setVisibility(View.GONE);
			findViewById(R.id.shopdetilallnum).setVisibility(View.GONE);
			findViewById(R.id.shopdetillast).setVisibility(View.GONE);
			findViewById(R.id.shopdetilnext).setVisibility(View.GONE);
		} else {
			// thisnum is 1-based: the shop at list index i arrives as i+1.
			thisnum = Integer.parseInt(bundle.getString("thisnum"));
			((TextView) findViewById(R.id.shopdetilthisnum)).setText("" + thisnum);
			((TextView) findViewById(R.id.shopdetilallnum)).setText("/" + bundle.getString("allnum"));
			findViewById(R.id.shopdetillast).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// thisnum minus 2 is the previous shop's 0-based index: thisnum 2, the second
					// shop, gives index 0.
					toShop(thisnum - 2);
				}
			});
			findViewById(R.id.shopdetilnext).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The 1-based thisnum is the next shop's 0-based index: thisnum 2 gives index
					// 2, the third shop.
					toShop(thisnum);
				}
			});
		}
	}

	// 换成列表中第i个门店
	void toShop(int i) {
		// An index past either end does nothing, so the screen stays on the first or last shop.
		if (i >= 0 && i < MainActivity.ids.size()) {
			startActivity(detil(this, i));
			// Finishing keeps the back stack to one details screen while paging.
			finish();
		}
	}

	/**
	 * Writes the switch to szshopremind and keeps the service's reminded shops (ids, names, lats,
	 * lons, index-aligned) in step. lats grows last and shrinks first, as checkNearShops loops over it.
	 */
	void saveRing() {
		ContentValues cv = new ContentValues();
		cv.put("remind", ring);
		// update returns the rows changed; 0 means the shop has no row yet, so one is inserted
		// with its shopid.
		if (ShopsService.db.update("szshopremind", cv, "shopid=?", new String[] { id }) == 0) {
			cv.put("shopid", id);
			ShopsService.db.insert("szshopremind", null, cv);
		}
		ShopsService.reminds.put(id, ring);
		// The shop is added only when it is missing and removed only when it is present, so a
		// repeated tap never duplicates or misaligns the lists.
		int i = ShopsService.ids.indexOf(id);
		if ("1".equals(ring) && i < 0) {
			ShopsService.ids.add(id);
			ShopsService.names.add(name);
			ShopsService.lons.add(Double.parseDouble(placelon));
			ShopsService.lats.add(Double.parseDouble(placelat));
		} else if ("0".equals(ring) && i >= 0) {
			ShopsService.lats.remove(i);
			ShopsService.lons.remove(i);
			ShopsService.names.remove(i);
			ShopsService.ids.remove(i);
		}
	}

	// 与MainActivity列表点击相同的extras
	static Intent detil(Context context, int i) {
		// i must be a valid index of MainActivity.ids; detil does not check it.
		String id = MainActivity.ids.get(i);
		Intent it = new Intent(context, ShopDetilActivity.class);
		it.putExtra("id", id);
		// A shop missing from reminds passes a null ring, which the screen shows as off.
		it.putExtra("ring", ShopsService.reminds.get(id));
		it.putExtra("from", "ShopDetil");
		it.putExtra("thisnum", "" + (i + 1));
		it.putExtra("allnum", "" + MainActivity.ids.size());
		// An empty meters list means distances are unknown and gives ""; otherwise a value such as
		// 0.18 becomes "0.18km".
		it.putExtra("meter", MainActivity.meters.size() != 0 ? ""
				+ MainActivity.meters.get(i) + "km" : "");
		return it;
	}

	// 标题栏：左边关闭，右边隐藏，中间为title（null时不变）
	static void closeBar(final Activity a, String title) {
		((ImageView) a.findViewById(R.id.logobarleft)).setImageResource(R.drawable.close);
		// INVISIBLE rather than GONE keeps the right button's space in the layout.
		a.findViewById(R.id.logobarright).setVisibility(View.INVISIBLE);
		a.findViewById(R.id.logobarleftview).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				a.finish();
			}
		});
		if (title != null)
			((TextView) a.findViewById(R.id.logobarmiddleviewtext)).setText(title);
	}

	/**
	 * Five stars by MainListAdapter's thresholds: star k (from 0) is yellow above k+0.5, half above
	 * k, else white. The rating is cut as MainActivity does: "4.56" is 4.5, "3" is 3.0, "" is 0.
	 */
	static void setLikes(Activity a, int[] likes, String level) {
		double l = Double.parseDouble(level.length() >= 3 ? level.substring(0, 3)
				: level.length() > 0 ? level.substring(0, 1) : "0");
		// Trace for 3.5: stars 0 to 2 are yellow because 3.5 is above 2.5; star 3 is half because
		// 3.5 is not above 3.5 but is above 3; star 4 is white.
		for (int k = 0; k < 5; k++) {
			((ImageView) a.findViewById(likes[k])).setImageResource(l > k + 0.5 ? R.drawable.yellowstar
					: l > k ? R.drawable.halfstar : R.drawable.whitestar);
		}
	}
}
