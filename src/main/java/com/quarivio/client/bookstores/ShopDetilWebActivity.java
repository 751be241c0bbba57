/*
 * Shows a place on a map inside a WebView. The page is read from the app's assets and loaded under
 * a base url whose query carries the place coordinates, the user's coordinates from ShopsService
 * and the place id. The name, address and city fill the header. A progress bar stays up until the
 * WebChromeClient reports 100, which travels through sendMessage to the handler as message 0 and
 * hides the bar.
 */
package com.quarivio.client.bookstores;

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

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class ShopDetilWebActivity extends BasePicActivity {
	WebView myWebView;
	Double myplaceLat;
	Double myplaceLon;
	String placeLat;
	String placeLon;
	String id;
	/** handle */
	Handler handler;
	ProgressBar topProgress;
	/**
	 * Limits loadHtml to one call per activity instance.
	 */
	boolean firstTimeInMap = true;
	/** name */
	String name;
	/** address */
	String address;
	/** logobarleft */
	ImageView close;
	/** closeview */
	View closeview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shopdetilweb);
		Bundle bundle = this.getIntent().getExtras();
		placeLat = bundle.getString("placelat");
		placeLon = bundle.getString("placelon");
		id = bundle.getString("id");
		// The user's position is copied once, at creation, and sent as mylat and mylng.
		myplaceLat = ShopsService.mylat;
		myplaceLon = ShopsService.mylon;
		/** name, address and ShopsService.city into the title TextViews */
		name = bundle.getString("name");
		address = bundle.getString("one");
		TextView tname = (TextView) this.findViewById(R.id.shopdetilmapname);
		tname.setText(name);
		TextView taddress = (TextView) this.findViewById(R.id.shopdetilmapplace);
		taddress.setText(address);
		TextView tcity = (TextView) this
				.findViewById(R.id.logobarmiddleviewtext);
		tcity.setText(ShopsService.city);
		/** close */
		close = (ImageView) this.findViewById(R.id.logobarleft);
		closeview = this.findViewById(R.id.logobarleftview);
		this.findViewById(R.id.logobarright).setVisibility(View.INVISIBLE);
		close.setImageDrawable(super.getResources().getDrawable(
				R.drawable.close));
		closeview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopDetilWebActivity.this.finish();
			}
		});
		/** Default handler */
		initHandler();
		/** ProgressBar VISIBLE */
		topProgress = (ProgressBar) findViewById(R.id.shopdetilmappro);
		myWebView = (WebView) findViewById(R.id.shopdetilmapwebview);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setVerticalScrollBarEnabled(false);
		myWebView.setHorizontalScrollBarEnabled(false);
		myWebView.setClickable(true);
		myWebView.setFocusable(true);
		// The map takes 60 percent of the display height; a height of 800 gives 480 pixels.
		myWebView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, (int) (this
						.getWindowManager().getDefaultDisplay().getHeight() * 0.6)));
		/** My WebChromeClient */
		myWebView.setWebChromeClient(new MyWebChromeClient());
		// Shown before loading so that the handler's message 0 is what hides it.
		topProgress.setVisibility(View.VISIBLE);
		// Without a "placelat" extra, no page loads and the progress bar stays visible.
		if (placeLat != null && firstTimeInMap) {
			firstTimeInMap = false;
			loadHtml();
		}
	}

	private void loadHtml() {
		String data = "";
		InputStream is = null;
		try {
			is = getAssets().open("html/mapdetil.html");
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			int count;
			// Reads the asset one byte at a time into a buffer that starts at 1024 bytes, then
			// decodes it as UTF-8; on IOException data stays empty and an empty page is loaded.
			while ((count = is.read()) != -1) {
				baf.append(count);
			}
			data = EncodingUtils.getString(baf.toByteArray(), "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
		}
		// The page gets its parameters from this query string; the Double values appear in Java's
		// default text form, and a null shows as "null".
		String mapUrl = "http://localhost/html/mapdetil.html?lat="
				+ placeLat
				+ "&lng="
				+ placeLon
				+ "&mylat="
				+ myplaceLat
				+ "&mylng="
				+ myplaceLon
				+ "&num="
				+ id;
		// The asset text is the page content, and mapUrl only sets the address the page sees as
		// its own.
		myWebView.loadDataWithBaseURL(mapUrl, data, "text/html", "utf-8", "");
	}

	/** sendMessage, falling back to the network error text when content is null */
	protected void sendMessage(int messageID, String content) {
		// Negative ids become -1, and a null content is replaced with the network error string.
		int what = messageID < 0 ? -1 : messageID;
		String text = content == null ? this
				.getString(R.string.networkerr_flushpleash) : content;
		Message msg = new Message();
		msg.what = what;
		msg.obj = text;
		handler.sendMessage(msg);
	}

	/** initHandler */
	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message message) {
				// Only message 0 is handled; any other id is ignored.
				switch (message.what) {
				case 0:
					/** page finished loading */
					topProgress.setVisibility(View.GONE);
					break;
				}
			}
		};
	}

	/** WebChromeClient */
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			/** onProgressChanged */
			if (newProgress == 100) {
				sendMessage(0, null);
			}
		}
	}
}
