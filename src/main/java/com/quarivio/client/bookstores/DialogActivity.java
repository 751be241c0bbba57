/*
 * Lists the shops named in a reminder, taking them from intent extras: "num" gives the count, and
 * name<i>, id<i> and meter<i> give each row. Names go to a SimpleAdapter, while ids and distances
 * stay in parallel vectors indexed by row position. The footer button, a row click and the back
 * key all cancel the notification with id R.layout.choosecity and finish. A row click also opens
 * ShopDetilActivity for that shop's id and distance.
 */
package com.quarivio.client.bookstores;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DialogActivity extends BasePicActivity {
	ListView shops;
	TextView ok;

	/**
	 * The three vectors are filled in step, so index i in each refers to the same shop.
	 */
	Vector<String> remindnameed;// 提醒名列表
	Vector<String> remindided;// 提醒sid列表
	Vector<String> remindmetered;// 提醒门店距离列表
	List<Map<String, Object>> list;
	int i = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before the content view is set, which is why it runs ahead of super.onCreate
		// and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog);
		// 显示提醒头部
		View base = findViewById(R.id.remindedhead);
		base.setVisibility(View.VISIBLE);
		View footer = LayoutInflater.from(this).inflate(R.layout.dialogtail, null);
		Button textButton = (Button)footer.findViewById(R.id.text);
		textButton.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View arg0) {//最后一行按钮
				NotificationManager manager= (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
				// Uses the same notification id that the row click and onBackPressed cancel.
				manager.cancel(R.layout.choosecity);
		    	
				DialogActivity.this.finish();
			}
			
		});
		// 取得传递值
		Bundle bundle = getIntent().getExtras();
		// Count of rows passed in; the loop reads keys name0 to name(j-1), and likewise for id and
		// meter.
		int j = bundle.getInt("num");
		remindnameed = new Vector<String>();
		remindided = new Vector<String>();
		remindmetered = new Vector<String>();
		list = new ArrayList<Map<String, Object>>();
		// 填充列表数据
		for (int i = 0; i < j; i++) {
			remindnameed.add(bundle.getString("name"+i));
			Map<String, Object> map = new HashMap<String, Object>();
			// The "name" key is what the adapter binds to R.id.dialogname.
			map.put("name",remindnameed.get(i));
			list.add(map);
			remindided.add(bundle.getString("id"+i));
			remindmetered.add(bundle.getString("meter"+i));
		}
		shops = (ListView) findViewById(R.id.remindedlist);
		// Added before setAdapter so the footer is included in the adapter the list wraps.
		shops.addFooterView(footer);
		shops.setCacheColorHint(Color.TRANSPARENT);// 滚动时背景透明
		// 设置适配器
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.dialogitem, new String[] { "name" },
				new int[] { R.id.dialogname });
		adapter.notifyDataSetChanged();
		shops.setAdapter(adapter);
		adapter.notifyDataSetChanged();// 动态加载数据
		// 门店item监听
		shops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, // The AdapterView
													// where the click
													// happened
					View arg1, // The view within the AdapterView that was
								// clicked
					int position, // The position of the view in the adapter
					long arg3 // The row id of the item that was clicked
					) {
				NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				manager.cancel(R.layout.choosecity);
		    	finish();
		    	Intent intentToDetail = new Intent(DialogActivity.this,ShopDetilActivity.class);
		    	// position must be a data row; the footer sits at position num, past the end of
		    	// remindided.
		    	intentToDetail.putExtra("id", remindided.get(position));
		    	// Marks the detail screen as opened from a reminder.
		    	intentToDetail.putExtra("ring", "1");
		    	if(remindmetered.size()!=0){
		    	// Distance text gets a "km" suffix, for example meter0 = "3.2" shows "3.2km".
		    	intentToDetail.putExtra("meter", remindmetered.get(position)+"km");
		    	}else{
			    	intentToDetail.putExtra("meter", "");
		    	}
		    	intentToDetail.putExtra("from", "Diaolog");
		    	startActivity(intentToDetail);
			}
		});
	}
	
	/**
	 * Back also cancels the reminder notification before closing.
	 */
	public void onBackPressed(){
		//退出时取消提醒
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	manager.cancel(R.layout.choosecity);
    	
		finish();

    }
}
