/*
 * Splash screen. It starts location through LocationManagerProxy, which it stores in
 * ShopsService's static field, and starts ShopsService. It then fades in the logo over three
 * seconds, after which it opens MainActivity and finishes. While the fade runs it builds a
 * timestamp string, makes the cache folder and calls toURL. If a saved user id exists, toURL loads
 * that user's page; if not, it makes a new "DJ" id from the epoch seconds plus a three-digit
 * random suffix, loads it and saves it to Id.txt.
 */
package com.quarivio.client.bookstores;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;

import com.quarivio.client.lbs.android.LocationManagerProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class LogoActivity extends BasePicActivity {

	ImageView logo;

	SharedPreferences sharedPreferences;
	
	public static final String VERSION = "1v(Build20130114)";
	
	static boolean isShow = false;
	String time;
	WebView web;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
        
		//开启定位
		ShopsService.locationManagerProxy = LocationManagerProxy.getInstance(getApplicationContext());
		// Location starts only when the proxy instance could be obtained.
		if (ShopsService.locationManagerProxy != null) {
			ShopsService.locationManagerProxy.startLbs();
		} 
		Intent service = new Intent(LogoActivity.this,ShopsService.class);
		startService(service);
		isShow = true;
		logo = (ImageView) findViewById(R.id.logo);
		web = (WebView)findViewById(R.id.web);
		logo.setImageDrawable(getResources().getDrawable(R.drawable.beforeopen));
		final int FLAG_FULLSCREEN = WindowManager.LayoutParams.FLAG_FULLSCREEN; 
		getWindow().setFlags(FLAG_FULLSCREEN, FLAG_FULLSCREEN);
		
		AlphaAnimation aa = new AlphaAnimation(0.1f,1.0f);
		aa.setDuration(3000);
		logo.startAnimation(aa);
		// Ending the 3000 ms fade is what moves on to the main screen.
		aa.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent it = new Intent(LogoActivity.this,MainActivity.class);
				startActivity(it);
				LogoActivity.this.finish();
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationStart(Animation animation) {
				
			}			
		});
		/*日期、记录ID*/
		Calendar ca = Calendar.getInstance();// 得到一个Calendar的实例
	    int year = ca.get(Calendar.YEAR); // 获取年份
	    int month=ca.get(Calendar.MONTH)+1; // 获取月份
	    int day=ca.get(Calendar.DATE); // 获取日
	    int hour=ca.get(Calendar.HOUR_OF_DAY);// 小时
	    int minute=ca.get(Calendar.MINUTE);// 分
	    int second;
	    second=ca.get(Calendar.SECOND);// 秒
	    // Same pattern that getTime parses, so toURL can turn this string into epoch seconds.
	    time = year+"年"+month+"月"+day+"日"+hour+"时"+minute+"分"+second+"秒";
	    // The cache folder holds Id, City, Version and hasMind files; the picture cache is the only
	    // other place that makes it, and it is not used without a mounted card.
	    new File(Environment.getExternalStorageDirectory() + "/bookstores/cache").mkdirs();
	    /*弹出网页*/
	    toURL();
	}
	
	@Override
	public void toURL() {
		String id = "";
		// Overrides the base version to also create an id when none is stored.
		if(readId()!=null&&!"".equals(readId())) {
			web.loadUrl("http://bookshop.example/jiusd/p/2/u/"+readId());
		}else{
			// Math.random() is in [0,1), so number is 0 to 999; the clamps keep it there.
			int number = (int) (Math.random()*1000);
			if(number<0)number=0;
			if(number>=1000)number=999;
			// Pads the number to three digits, for example 7 gives "007", 42 gives "042" and 512
			// stays "512", so the id is "DJ", then the 10 digits from getTime, then three digits.
			if(number<10){
				id = "DJ"+getTime(time)+"00"+number;
			}else if(number<100){
				id = "DJ"+getTime(time)+"0"+number;
			}else{
				id = "DJ"+getTime(time)+number;
			}
			web.loadUrl("http://bookshop.example/jiusd/p/2/u/"+id);
			// Saved after the page load so that later launches read this same id through readId.
			saveId(id);				
		}
	}
	
	/*存*/
	   public static void saveId(String id) {
		   FileOutputStream outStream=null;
	        try {
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					outStream = new FileOutputStream("/sdcard/bookstores/cache/Id.txt");
				} else {
					outStream = new FileOutputStream(Environment.getExternalStorageDirectory()+"/bookstores/cache/Id.txt");
				}
	            outStream.write(id.getBytes());
	            outStream.close();
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	
	    }
}
