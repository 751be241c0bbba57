/*
 * Shows every city sorted by the first letter of its pinyin index, with a letter header row before
 * each group and a side letter index bound to the list. onCreate copies cities into citiesArr and
 * starts a background thread that runs setPinyin. setPinyin sorts the cities, builds the parallel
 * indexArrayList, inserts the headers and posts message 0. The handler, created on the main thread
 * before that thread starts, then hides the progress view and hands both lists to the index view
 * and the adapter. Until that message arrives, the adapter has no data and shows zero rows.
 */
package com.quarivio.client.bookstores;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarivio.client.bookstores.util.ListIndexView;
import com.quarivio.client.bookstores.util.PinYinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 城市列表
 * */
public class ShopsPlaceMoreActivity extends BasePicActivity {
	
	View closeview;
	TextView indexTxtView;
	ListIndexView listIndex;
	private ListView listView;

	PlaceListAdapter placeListAdapter;
	ArrayList<String> indexArrayList = new ArrayList<String>();
	ArrayList<String> citiesArr = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);
		
		ImageView closeImg = (ImageView) findViewById(R.id.logobarleft);
		closeImg.setImageDrawable(getResources().getDrawable(R.drawable.close));
		
		//隐藏不用的按钮，显示加载进度
		findViewById(R.id.logobarright).setVisibility(View.GONE);
		findViewById(R.id.shoplistpro).setVisibility(View.VISIBLE);
		
		//显示所有城市列表
		placeListAdapter = new PlaceListAdapter(ShopsPlaceMoreActivity.this);
		listView = (ListView) findViewById(R.id.city_listview);
		// The adapter has no data yet, so the list starts empty while the progress view is
		// visible.
		listView.setAdapter(placeListAdapter);
		
		indexTxtView=(TextView)findViewById(R.id.indexTxtView);
		indexTxtView.setVisibility(View.GONE);
		
		//右侧索引
		listIndex = (ListIndexView) findViewById(R.id.listindexView);
		listIndex.setPairedListView(listView);
		listIndex.setIndexTxtView(indexTxtView);

		closeview = findViewById(R.id.logobarleftview);
		closeview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Built in onCreate, this handler runs on the main thread's looper, so the background
		// thread updates views only through it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					findViewById(R.id.shoplistpro).setVisibility(View.INVISIBLE);

					listIndex.setListContent(indexArrayList);

					placeListAdapter.setData(citiesArr);
					// setData does not notify the list, so the adapter is set again to make the
					// list read the new count.
					listView.setAdapter(placeListAdapter);

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							
							// Header rows are also entries of citiesArr; a single letter is a
							// header, as in getView, and a tap on it chooses no city.
							if (citiesArr.get(position).length() == 1)
								return;
							ShopsService.city = citiesArr.get(position);
							
							MainActivity.from="place";
							finish();
						}

					});
					break;
				}
			}
		};
		for (int i = 0; i < cities.length; i++) {
			citiesArr.add(cities[i]);
		}
		// Sorting and pinyin work run off the main thread. Both lists are read by the views only
		// after message 0.
		new Thread() {
			public void run() {
				setPinyin();
			}
		}.start();
	}

	public void setPinyin() {
		// The comparator looks only at the first letter, and Collections.sort is stable, so cities
		// with the same letter keep their input order.
		Collections.sort(citiesArr, new CityComparator());
		//索引加到adapter中的cities
		for(int i=0;i<citiesArr.size();i++){
			// indexArrayList holds one uppercased index per city, in the same order as citiesArr.
			indexArrayList.add(PinYinHelper.changeCharBig(PinYinHelper.converterToIndex(citiesArr.get(i))));//存放拼音索引供右侧字母索引
		}
		
		char ch;
		String index_ch=null;
		for (ch = 'A'; ch <= 'Z'; ch++) {
			index_ch = String.valueOf(ch);
			// indexOf finds the first entry equal to this letter. Inserting the letter at that
			// point in both lists keeps them parallel and puts the header above its group.
			// Example: [B, B, C] becomes [B, B, B, C] for B, then C is found at 3 and inserted
			// there.
			int index=indexArrayList.indexOf(index_ch);
			if(index!=-1){
				indexArrayList.add(index,index_ch);
				citiesArr.add(index,index_ch);
			}
		}

		sendMessage(0, null);
	}

	private Handler handler;

	/**
	 * Any negative code is turned into -1; the handler acts only on 0.
	 */
	protected void sendMessage(int what, String content) {
		if (what < 0) {
			what = -1;
		}
		Message msg = Message.obtain(handler, what, content);
		msg.sendToTarget();
	}
	
	   
	private class PlaceListAdapter extends BaseAdapter {
		  private LayoutInflater layoutInflater;
		  ArrayList<String> places;
		 public PlaceListAdapter(Context context){
            this.layoutInflater=LayoutInflater.from(context);
		 }
		 
		 public void setData(ArrayList<String> places){
			 this.places = places;
		 }
		 
		@Override
		public String getItem(int position) {
			// A null entry reads as empty text, so getView draws it as a city row rather than a
			// header.
			return (places.get(position) == null)?"":places.get(position);
		}

		@Override
		public int getCount() {
			return (places==null)?0:places.size();
	   
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Any one-character entry is drawn as a letter header, matching the click test on the
			// same list.
			if(getItem(position).length()==1){
				view=layoutInflater.inflate(R.layout.city_list_item_index, null);
				TextView cityTxtView=(TextView)view.findViewById(R.id.city_index_item);
				cityTxtView.setText(places.get(position));
			}
			else{
				view=layoutInflater.inflate(R.layout.city_list_more_item, null);
				TextView cityTxtView=(TextView)view.findViewById(R.id.city_more_item);
				cityTxtView.setText(places.get(position));
			}
			return view; 
		}
		
		public long getItemId(int position) {return 0;}
		
	}
	   
	private class CityComparator implements Comparator<String> {
		public int compare(String city1, String city2) {

			int result = 0;

			String cityIndexStr1=PinYinHelper.changeCharBig(PinYinHelper.converterToIndex(city1));
			String cityIndexStr2=PinYinHelper.changeCharBig(PinYinHelper.converterToIndex(city2));
			// If either index is null, the two cities compare as equal and keep their relative
			// order.
			if(cityIndexStr1==null||cityIndexStr2==null)
				return result;
			
			char cityIndexChar1=cityIndexStr1.charAt(0);
			char cityIndexChar2=cityIndexStr2.charAt(0);
			if (cityIndexChar1 < cityIndexChar2) {
				result = -1;

			} else if (cityIndexChar1 == cityIndexChar2) {
				result = 0;

			} else {
				result = 1;
			}
			return result;
		}
	}
}
