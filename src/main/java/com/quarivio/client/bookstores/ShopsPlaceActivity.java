/*
 * Shows a short city picker with an optional located-city section, a fixed list of hot cities and
 * a footer row that opens the full city list. The adapter and the click listener both decide the
 * row layout from the same test: ShopsService.mylat is non-null and non-zero. The two must
 * therefore change together. Picking a row writes ShopsService.city when it maps to a city, sets
 * MainActivity.from to "place" and closes the screen, while the footer starts
 * ShopsPlaceMoreActivity instead.
 */
package com.quarivio.client.bookstores;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 定位城市选择
 * */
public class ShopsPlaceActivity extends BasePicActivity {
	
	private View closeview;
	
	private View listFooterView;
	private ListView listView;
	
	/**
	 * Order matters: row positions map onto this array by a fixed offset, 3 with a location and 1
	 * without, in both getItem and the click listener.
	 */
	String[] hotCities={"上海","北京","深圳","广州","杭州","武汉","天津","苏州","南京","西安","沈阳","成都","重庆","厦门","福州"};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);
		
		ImageView closeImg = (ImageView) findViewById(R.id.logobarleft);
		closeImg.setImageDrawable(getResources().getDrawable(R.drawable.close));
		
		findViewById(R.id.logobarright).setVisibility(View.GONE);
		
		//隐藏字母索引
		findViewById(R.id.listindexView).setVisibility(View.GONE);
		findViewById(R.id.indexTxtView).setVisibility(View.GONE);
		
		closeview = findViewById(R.id.logobarleftview);
		closeview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// The adapter must exist before initListView runs, because that method attaches it to the
		// list.
		adapter=new CityListAdapter(this);
		initListView();
	}
	
	/**
	 * 初始化列表
	 * */
	private void initListView() {
		listFooterView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.city_list_footer, null);
		listView=(ListView)findViewById(R.id.city_listview);
		// The footer is added before setAdapter, so the list wraps the adapter and counts the
		// footer as its last position.
		listView.addFooterView(listFooterView);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Because of the footer, the parent's count is one more than the adapter's. With a
				// location, 15 hot cities give 18 rows plus the footer, so only position 18 opens
				// the full list.
				if(position==parent.getCount()-1){
					Intent toMoreCities = new Intent(ShopsPlaceActivity.this, ShopsPlaceMoreActivity.class);
					startActivity(toMoreCities);
					finish();
				}else{//定位城市或热门城市
					// Example with a location: position 1 picks the located city and position 5
					// picks hotCities[2]. The title rows 0 and 2 leave the city unchanged but
					// still close the screen.
					if (ShopsService.mylat != null&& ShopsService.mylat!=0.0) {
						if (position == 1)
							ShopsService.city=ShopsService.locatedCity;//定位城市
						
						if (position != 0 && position != 1 && position != 2) {
							ShopsService.city = hotCities[position - 3];
						}
				
					}else{
						// Without a location only row 0 is a title, so position 5 maps to
						// hotCities[4].
						if (position == 0) {
						} else {
							ShopsService.city = hotCities[position - 1];
						}
					}
					MainActivity.from="place";
					finish();
				}
			}
		});
	}
	
	
	
	CityListAdapter adapter;
	/**
	 * 用于listView的adapter
	 * */
	private class CityListAdapter extends BaseAdapter {
		  private LayoutInflater layoutInflater;
		public  class ViewHolder {
	         TextView cityTxtView;
		}
		
		 public CityListAdapter(Context context){
            this.layoutInflater=LayoutInflater.from(context);
		 }
		
		@Override
		public int getCount() {
			// There are three extra rows with a location (title, located city, title) and one
			// without. The footer is not counted here.
			if (ShopsService.mylat != null && ShopsService.mylat!=0.0) {
				return hotCities.length + 3;//定位标题、定位城市、热门标题
			} else
				return hotCities.length + 1;//热门标题
		}

		@Override
		public String getItem(int position) {
			if (ShopsService.mylat != null && ShopsService.mylat!=0.0) {
				// Title rows return an empty string; getView sets their text itself.
				if (position == 0 || position==2)
					return "";
				else if (position == 1)
					return ShopsService.locatedCity;//定位城市
				else
					return hotCities[position - 3];

			} else {
				if (position == 0) {
					return "";

				} else {
					return hotCities[position - 1];
				}
			}

		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (ShopsService.mylat != null && ShopsService.mylat!=0.0) {
				if(position==0||position==2){//位置、热门
					// Title rows drop their click and long-click handlers. A new view is inflated
					// on every call, so convertView is never reused.
					view=layoutInflater.inflate(R.layout.city_list_item_subtitle, null);
				    view.setOnClickListener(null);
				    view.setOnLongClickListener(null);
				    view.setLongClickable(false);
				    TextView titlTxtView=(TextView)view.findViewById(R.id.city_subtitle_item);
				    if(position==0)
				    	titlTxtView.setText("定位城市");
				    else if(position==2)
				    	titlTxtView.setText("热门城市");
				}else{//城市
					view=layoutInflater.inflate(R.layout.city_list_more_item, null);
					TextView cityTxtView=(TextView)view.findViewById(R.id.city_more_item);
					if(position==1)
				    	cityTxtView.setText(ShopsService.locatedCity);
					else
						cityTxtView.setText(getItem(position));
				}
			} else {
				if (position == 0) {//热门
				     view=layoutInflater.inflate(R.layout.city_list_item_subtitle, null);
					 view.setOnClickListener(null);
					 view.setOnLongClickListener(null);
					 view.setLongClickable(false);
					 TextView titlTxtView=(TextView)view.findViewById(R.id.city_subtitle_item);
					 titlTxtView.setText("热门城市");
				 }else{//城市
					view=layoutInflater.inflate(R.layout.city_list_more_item, null);
					TextView cityTxtView=(TextView)view.findViewById(R.id.city_more_item);
					cityTxtView.setText(getItem(position));
				}
			}
			return view; 
		}
		
	}



}
