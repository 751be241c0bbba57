/*
 * Shows the list of comments for one place, whose id and title arrive as intent extras. onCreate
 * builds the views and starts a worker thread that fetches the place data into a PoiShow. The
 * results come back to the UI thread in one of two ways: a posted FriendDynamic hands the vector
 * to the adapter, or sendMessage delivers an error or no-data message. addPhoto runs on worker
 * threads and stores bitmaps on the status objects themselves, and IMAGE_FLUSH messages then make
 * the adapter redraw. The loading thread, the handler and the scroll listener all share
 * isLoadingAll, so scroll-driven image work waits until the first load has ended.
 */
package com.quarivio.client.bookstores;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarivio.client.bookstores.comments.PoiShow;
import com.quarivio.client.bookstores.comments.Status;
import com.quarivio.client.bookstores.comments.StatusConcise;
import com.quarivio.client.bookstores.comments.Statuses;
import com.quarivio.client.bookstores.comments.UserConcise;
import com.quarivio.client.bookstores.info.Network;

import java.util.Vector;

public class ShopDetilMoreCommentsActivity extends BasePicActivity {
	/** main listview adapter */
	private ShopDetilMoreCommentsListAdapter tipsAdapter;
	/**
	 * Stays hidden, with the progress view showing, until FriendDynamic makes it visible.
	 */
	private ListView listView;
	/** all tips */
	private Vector<Status> allTipsVector;
	/** ui Handler */
	Handler handler;
	/** refresh the list after images were loaded */
	public static final int IMAGE_FLUSH = 5;
	/**
	 * The message obj carries error text, which is shown as a toast; this message also clears
	 * isLoadingAll.
	 */
	public static final int MESSAGE_ERROR = 6;
	/**
	 * Sent when the reply has no statuses; it only clears isLoadingAll.
	 */
	public static final int MESSAGE_NO_DATA = 7;
	/**
	 * Set by the loading thread before loadTips starts, and cleared by the handler on error or no
	 * data, or by FriendDynamic once the data is in place; while it is true, scroll-idle events
	 * start no image work.
	 */
	private boolean isLoadingAll = false;
	/**
	 * When true, FriendDynamic scrolls the list back to the first row after the new data is set.
	 */
	private boolean isRefreshAll = false;
	/**
	 * Becomes true on the first handler message of any kind; the adapter's preview click listener
	 * ignores taps until then.
	 */
	public boolean canclick = false;
	/** number of list items currently visible */
	int visbleCount = 0;
	/** shopcommentslistpro:ListView's ProgressBar */
	View shopcommentspto;
	/** logobarleft */
	ImageView close;
	/** logobarleftview */
	View closeview;
	/**
	 * Taken from the "kaiid" extra and sent as the id parameter of the request.
	 */
	String kaiid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shopdetilmorecomment);
		shopcommentspto = this.findViewById(R.id.shopcommentslistpro);
		allTipsVector = new Vector<Status>();
		close = (ImageView) this.findViewById(R.id.logobarleft);
		closeview = this.findViewById(R.id.logobarleftview);
		this.findViewById(R.id.logobarright).setVisibility(View.INVISIBLE);
		Bundle bundle = this.getIntent().getExtras();
		kaiid = bundle.getString("kaiid");
		String name = bundle.getString("name");
		TextView middleName = (TextView) this
				.findViewById(R.id.logobarmiddleviewtext);
		middleName.setText(name);
		close.setImageDrawable(super.getResources().getDrawable(
				R.drawable.close));
		closeview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopDetilMoreCommentsActivity.this.finish();
			}
		});
		// Must run before the loading thread starts, because loadTips and sendMessage post to
		// handler.
		initHandler();
		// The adapter casts its context to this activity, so it must be built with this.
		tipsAdapter = new ShopDetilMoreCommentsListAdapter(this);
		listView = (ListView) this.findViewById(R.id.shopcommentslist);
		listView.setDividerHeight(0);
		listView.setAdapter(tipsAdapter);
		listView.setVisibility(View.GONE);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Keeps the last first-visible index so the idle callback knows which window of rows
			// to work on.
			int firstItem = 0;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				firstItem = firstVisibleItem;
				visbleCount = visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (!isLoadingAll
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (allTipsVector != null && allTipsVector.size() > 0) {
						// Two threads run side by side over the same window: this one loads
						// bitmaps and then asks for a redraw, and the other passes the window to
						// removePhoto.
						new Thread() {
							public void run() {
								addPhoto(allTipsVector, firstItem, visbleCount);
								sendMessage(IMAGE_FLUSH, null);
							}
						}.start();
						new Thread() {
							public void run() {
								removePhoto(allTipsVector, firstItem,
										visbleCount);
							}
						}.start();
					}
				}
			}
		});
		/** send thread to loadTips */
		new Thread() {
			public void run() {
				// The flag is set inside the worker itself, so a scroll stop that comes before
				// this line can still start image work.
				isLoadingAll = true;
				loadTips();
			}
		}.start();
	}

	/** initHandler */
	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message message) {
				// Every message, whatever its kind, hides the progress view and enables preview
				// taps.
				shopcommentspto.setVisibility(View.GONE);
				canclick = true;
				switch (message.what) {
				case IMAGE_FLUSH:
					tipsAdapter.notifyDataSetChanged();
					break;
				case MESSAGE_ERROR:
					isLoadingAll = false;
					Toast.makeText(ShopDetilMoreCommentsActivity.this,
							(String) message.obj, Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_NO_DATA:
					isLoadingAll = false;
					break;
				}
			}
		};
	}

	/** loadTips */
	private void loadTips() {
		// The request combines the port from Network with kaiid, plus fixed query flags.
		String url = "http://comments.example:" + Network.HOST_PORT
				+ "/api/poi/show.xml?id=" + kaiid
				+ "&auth=false&tip=true&explore=true&up=true";
		PoiShow poiShow = new PoiShow();
		// httpGetUpdate fills poiShow in place and blocks this worker thread until it returns.
		Network.getNetwork(this).httpGetUpdate(url, poiShow);
		if (poiShow.getError() != null) {
			sendMessage(MESSAGE_ERROR, poiShow.getError().getErrorMessage());
		} else {
			Statuses status = poiShow.getTips();
			// Only a non-empty list replaces allTipsVector; a missing or empty list leads to
			// MESSAGE_NO_DATA.
			if (status != null && status.getStatuses() != null
					&& status.getStatuses().size() > 0) {
				if (status != null) {
					allTipsVector = status.getStatuses();

				}
				if (allTipsVector != null) {
					// Posted to the handler because FriendDynamic touches views, which must happen
					// on the UI thread.
					handler.post(new FriendDynamic());
				}
			} else {
				sendMessage(MESSAGE_NO_DATA, null);
			}
		}

	}

	/**
	 * add user headPortrait and Picture @param statusneedAdd @param first
	 * @param visbleCount
	 */
	public void addPhoto(Vector<? extends StatusConcise> statusneedAdd,
			int first, int visbleCount) {
		// The window reaches three rows past each edge of the visible rows and is clipped to the
		// vector. For example, first=10 and visbleCount=5 give start 7 and end 18, and end becomes
		// 12 if the vector holds only 12 statuses.
		int start = first - 3;
		if (start < 0) {
			start = 0;
		}
		int all = statusneedAdd.size();
		int end = first + visbleCount + 3;
		if (end > all) {
			end = all;
		}
		for (int i = start; i < end; i++) {
			// Checks the size again on each pass, because the loop reads a vector that other
			// threads also use.
			if (i < statusneedAdd.size()) {
				StatusConcise statusConcise = statusneedAdd.get(i);
				/** statusConcise.getId()!=null */
				if (statusConcise.getId() != null) {
					/** headPortrait */
					UserConcise userConcise = statusConcise.getUser_concise();
					String profileImageURL = null;
					// A portrait is fetched only while none is stored, so later passes over the
					// same row skip the download.
					if (userConcise.getProfile_image() == null) {
						profileImageURL = userConcise.getProfile_image_url();
						if (profileImageURL != null) {
							userConcise.setProfile_image(getPicture(
									profileImageURL, PICTRUE_TYPE_ICON));
						}
					}
					/** preview pic: full photo on wifi, thumbnail otherwise */
					if (Network.nowNetworkType == 1) {
						if (statusConcise.getPhoto() == null) {
							String photo = statusConcise.getPhoto_origin_url();
							if (photo != null) {
								statusConcise
										.setPhoto(getPicture(
												photo, PICTRUE_TYPE_TIP));
							}
						}
					} else {
						if (statusConcise.getPhoto_thumb() == null) {
							String photoThumb = statusConcise
									.getPhoto_thumb_url();
							if (photoThumb != null) {
								statusConcise
										.setPhoto_thumb(getPicture(
												photoThumb, PICTRUE_TYPE_ICON));
							}
						}
					}
					// Sent once for each status with an id, so the list redraws as each row's
					// images arrive.
					sendMessage(IMAGE_FLUSH, null);
				}
			}
		}// for...
	}// addPhoto(...)

	/** sendMessage(..) */
	protected void sendMessage(int messageID, String content) {
		// Negative ids become -1, and the content string rides as obj to the handler.
		int ID = messageID < 0 ? -1 : messageID;
		Message message = Message.obtain(handler, ID, content);
		message.sendToTarget();
	}

	/** friendDynamic */
	private class FriendDynamic implements Runnable {
		/**
		 * Runs on the UI thread. Clearing isLoadingAll lets scroll stops start image work, and the
		 * thread below loads images for every row: first 0 with count equal to the size gives an
		 * end that is clipped to the size.
		 */
		public void run() {
			listView.setVisibility(View.VISIBLE);
			tipsAdapter.setData(allTipsVector);
			isLoadingAll = false;
			/** refreshAll() */
			if (isRefreshAll) {
				listView.setSelection(0);
			}
			new Thread() {
				public void run() {
					addPhoto(allTipsVector, 0, allTipsVector.size());
				}
			}.start();
		}
	}

	// OnResume
	@Override
	protected void onResume() {
		super.onResume();
		// setData ignores null, so the adapter keeps its rows; the notify only redraws them, which
		// shows bitmaps that were loaded while the screen was away.
		tipsAdapter.setData(null);
		tipsAdapter.notifyDataSetChanged();
	}
}
