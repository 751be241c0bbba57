/*
 * Shows one shop on a map, together with the user's own position when one is known. onCreate reads
 * the shop's coordinates, name, address and distance from the intent extras and takes the user's
 * coordinates from ShopsService. It then fills the header, wires the close control and sizes the
 * map before calling loadMap. loadMap turns degrees into map points, centres and zooms the map,
 * and adds one overlay that holds both markers. A message with what 0, sent through sendMessage,
 * hides the progress bar.
 */
package com.quarivio.client.bookstores;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class ShopDetilMapActivity extends BaseMapActivity{
	MapView myMapView;
	MapController mapcon;
	ProgressBar topProgress;
	Handler handler;
	GeoPoint gpshop,gpmy;
	String placeLat,placeLon,id,name,address,meter;
	Double placeLat0,placeLon0;
	Drawable mybmp;
	MyOverlay myOverlay;
	ImageView close;
	View closeview;
	Drawable bmpatt,bmpArrow;
	Double myplaceLat,myplaceLon;
	/**
	 * Guards loadMap so it runs only once per activity instance.
	 */
	boolean firstTimeInMap = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopdetilmap);
		Bundle bundle = getIntent().getExtras(); 
		this.placeLat = bundle.getString("placelat");
		this.placeLon = bundle.getString("placelon");
		this.id = bundle.getString("id");
		this.myplaceLat = ShopsService.mylat;
		this.myplaceLon = ShopsService.mylon;
		
		// The coordinates arrive as strings and are parsed here because GeoPoint needs numeric
		// degrees.
		placeLat0 = Double.parseDouble(placeLat);
		placeLon0 = Double.parseDouble(placeLon);
		
		this.name = bundle.getString("name");
		this.address = bundle.getString("one");
		this.meter = bundle.getString("meter");
		
		
    	((TextView)findViewById(R.id.shopdetilmapname)).setText(name);//店名
    	((TextView)findViewById(R.id.shopdetilmapplace)).setText(address);//地址
    	
    	((TextView)findViewById(R.id.logobarmiddleviewtext)).setText(ShopsService.city);
    	
    	close = (ImageView)findViewById(R.id.logobarleft);
    	closeview = findViewById(R.id.logobarleftview);
    	findViewById(R.id.logobarright).setVisibility(View.INVISIBLE);
    	close.setImageDrawable(getResources().getDrawable(R.drawable.close));
    	closeview.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		initHandler();
	    topProgress = (ProgressBar)findViewById(R.id.shopdetilmappro);
		
		myMapView = (MapView)findViewById(R.id.shopdetilmapwebview);
	    mapcon = myMapView.getController();
	    myMapView.setBuiltInZoomControls(false);
	    // Gives the map half the screen height; on an 800 px display that is 400 px.
	    myMapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(getWindowManager().getDefaultDisplay().getHeight()*0.5))); 
    	topProgress.setVisibility(View.VISIBLE);
    	// loadMap runs only while the shop latitude extra is present.
    	if(placeLat!=null){
		if(firstTimeInMap){
			firstTimeInMap = false;
			loadMap();
		}
    	}
	}
	/**
	 * Both positions become GeoPoints in microdegrees by multiplying by 1E6 and truncating, so
	 * 31.2 becomes 31200000.
	 */
	private void loadMap(){
		if(myplaceLat!=null)
			gpmy = new GeoPoint((int)(myplaceLat*1E6),(int)(myplaceLon*1E6));
		gpshop = new GeoPoint((int)(placeLat0*1E6),(int)(placeLon0*1E6));  
    	myMapView.displayZoomControls(false);
    	// When the user is 50 m or less from the shop, the map centres halfway between the two
    	// points. With latitudes 31.2 and 31.0, that centre is 31.1. Otherwise it centres on the
    	// shop. A non-null meter value must be numeric or the parse throws.
    	if(myplaceLat!=null && meter!=null && Double.parseDouble(meter)<=50)
    		mapcon.animateTo(new GeoPoint((int)(((placeLat0+myplaceLat)/2)*1E6),(int)(((placeLon0+myplaceLon)/2)*1E6)));
    	else
    		mapcon.animateTo(gpshop);
    	mapcon.setZoom(14); 
	    bmpatt = getResources().getDrawable(R.drawable.red);
	    mybmp = getResources().getDrawable(R.drawable.myred);
	    myOverlay = new MyOverlay(bmpatt, mybmp);
	    myOverlay.addOverlay(new OverlayItem(gpshop, "", ""));
	    // The user's marker is added only when the user's position is known.
	    if(myplaceLat!=null)
	    myOverlay.addOverlay(new OverlayItem(gpmy, "my", ""));
	    myMapView.getOverlays().add(myOverlay);
	    // The progress bar is hidden as soon as the markers are placed.
	    topProgress.setVisibility(View.INVISIBLE);
	}
   /**
    * Negative IDs are collapsed to -1, and null content is replaced by a network error string
    * before the message is queued to the handler.
    */
   protected void sendMessage(int messageID,String content)
	{
		if(messageID<0){
			messageID = -1;
		}
		if(content==null){
			content = this.getString(R.string.networkerr_flushpleash);
		}
		Message msg = new Message();
		msg.what = messageID;
		msg.obj = content;
		handler.sendMessage(msg);
	}
	private void initHandler(){
   	// Only what 0 has an effect, which is hiding the progress bar; every other ID is ignored.
   	handler = new Handler(){
            public void handleMessage(Message msg) {   
                switch (msg.what) {
                case 0:
                	topProgress.setVisibility(View.GONE);
                default:
                	break;
                }
            }
        };
   }
	/**
	 * Keeps its own item list and uses the title "my" to choose the user's marker; every other
	 * item gets the shop marker.
	 */
	class MyOverlay extends ItemizedOverlay{
		int num;
		Drawable bmp,bmp1;
		
		private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();
		public MyOverlay(Drawable defaultMarker,Drawable defaultMarker2) {
			super(defaultMarker);
			// boundCenterBottom sets each drawable's bounds so that its bottom centre sits on the
			// point.
			bmp = boundCenterBottom(defaultMarker);
			bmp1 = boundCenterBottom(defaultMarker2);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mapOverlays.get(i);
		}

		@Override
		public int size() {
			return mapOverlays.size();
		}
		public void addOverlay(OverlayItem overlay){
			if(overlay.getTitle().equals("my")){
				overlay.setMarker(bmp1);
				mapOverlays.add(overlay);
			}
			else{
				overlay.setMarker(bmp);
				mapOverlays.add(overlay);
			}
			// populate must follow each add so that ItemizedOverlay rereads size and createItem
			// and draws the new item.
			populate();
		}
	}
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	private class MyWebChromeClient extends WebChromeClient{
		public void onProgressChanged(WebView view,int newProgress){
			super.onProgressChanged(view, newProgress);
			// Reports the page as fully loaded only at progress 100 by sending message 0.
			if(newProgress==100){
				sendMessage(0,null);
			}
		}
	}
}
