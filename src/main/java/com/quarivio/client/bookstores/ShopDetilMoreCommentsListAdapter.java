/*
 * Turns each Status into a freshly inflated row with the user name, a source label, linkified
 * text, a preview image sized by network type, a portrait and a formatted time. It only reads the
 * bitmaps that the activity's addPhoto stores on the status objects, so rows show placeholder
 * drawables until those arrive and the list is notified. Tapping a preview fetches the picture on
 * a worker thread behind a cancellable progress dialog, then opens it either in an external viewer
 * via ACTION_VIEW or in ShopDetilMoreCommentsPicActivity. The context must be a
 * ShopDetilMoreCommentsActivity, because the constructor casts it and the listener reads its
 * canclick flag.
 */
package com.quarivio.client.bookstores;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarivio.client.bookstores.comments.PoiConcise;
import com.quarivio.client.bookstores.comments.Status;
import com.quarivio.client.bookstores.comments.UserConcise;
import com.quarivio.client.bookstores.info.Network;

import java.util.Vector;

public class ShopDetilMoreCommentsListAdapter extends BaseAdapter {
	protected LayoutInflater mInflater;
	/**
	 * Null until setData receives a vector; getCount treats null as an empty list.
	 */
	protected Vector<Status> mStatusData;
	/** liststatusItemView Type */
	public static final int VIEW_TYPE_CT = 2;
	public static final int PICTRUE_TYPE_BADGE = 2;
	/**
	 * One listener is shared by all preview images; each view's tag supplies the picture url.
	 */
	private View.OnClickListener mPreviewImageLsn;
	ShopDetilMoreCommentsActivity activity;
	/**
	 * Holds the newest dialog; it is read both on the UI thread and on the loader thread.
	 */
	private ProgressDialog waitingDialog;
	/** true once the user cancelled the waiting dialog */
	private volatile boolean ifClosePicView = false;
	/** WindowsWidth */
	int dw;

	/** ShopDetilMoreCommentsListAdapter constructor */
	public ShopDetilMoreCommentsListAdapter(Context context) {
		activity = (ShopDetilMoreCommentsActivity) context;
		// Screen width in pixels, used to size previews; a width of 480 gives a 480 by 480 full
		// preview or a 120 by 120 thumbnail.
		dw = activity.getWindowManager().getDefaultDisplay().getWidth();
		mInflater = LayoutInflater.from(context);
		mPreviewImageLsn = new View.OnClickListener() {
			/** onClick(View v) */
			public void onClick(View v) {
				if (activity.canclick) {
					// The tag is the original photo url set in getView.
					final Object item = v.getTag();
					// The dialog must be created on the UI thread, so the whole step is posted
					// there.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Reset on each tap so that a cancel from an earlier tap does not
							// block this one.
							ifClosePicView = false;
							waitingDialog = ProgressDialog
									.show(activity,
											null,
											activity.getString(R.string.waitpics),
											true, true,
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
													ifClosePicView = true;
												}
											});
							new Thread() {
								public void run() {
									// Loads the bitmap for the url on this worker thread; a null
									// result only dismisses the dialog, and no screen opens.
									Bitmap bmp = activity.getPicture(
											(String) item, 2);
									if (bmp != null) {
										// True opens the shared buffer file in an external image
										// viewer; false opens ShopDetilMoreCommentsPicActivity
										// with the same url.
										if (activity.movePicToDisplay2(
												(String) item, "comments")) {
											// If the user cancelled the dialog during the load,
											// nothing opens and the already closed dialog is left
											// alone.
											if (ifClosePicView) {
												return;
											}
											Intent intento = new Intent(
													Intent.ACTION_VIEW);
											Uri uri = Uri
													.parse("file://"
															+ Environment
																	.getExternalStorageDirectory()
															+ "/bookstores/buffer.jpg");
											intento.setDataAndType(uri,
													"image/*");
											activity.startActivity(intento);
										} else {
											if (ifClosePicView) {
												return;
											}
											Intent intent = new Intent(
													activity,
													ShopDetilMoreCommentsPicActivity.class);
											intent.putExtra("url", (String) item);
											activity.startActivity(intent);
										}
										// Dismissed only when it was not cancelled, because a
										// cancelled dialog has already closed.
										if (waitingDialog != null
												&& !ifClosePicView) {
											waitingDialog.dismiss();
										}
									} else if (waitingDialog != null) {
										// No picture: the wait ends with no viewer.
										waitingDialog.dismiss();
									}
								}
							}.start();
						}
					});
				}
			}
		};
	}

	/** @return int */
	public int getCount() {
		return mStatusData == null ? 0 : mStatusData.size();
	}

	/** getItem @param pos @return Object */
	public Object getItem(int pos) {
		// A position past the end yields null, which getView treats as nothing to draw.
		return pos < mStatusData.size() ? mStatusData.get(pos) : null;
	}

	/** getViewTypeCount() */
	public int getViewTypeCount() {
		return VIEW_TYPE_CT;
	}

	/** getItemId(int pos) */
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * item shopdetilmorecommentsitem @param position @param convertView @param
	 * parent @return View
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		/** get the item,update the screen */
		Status status = (Status) getItem(position);
		/** if item is null */
		if (status == null) {
			// With no status, the recycled view is returned as it is, or null if there is none.
			return convertView;
		}
		/** inflate a new item view */
		View view = mInflater.inflate(R.layout.shopdetilmorecommentsitem, null);
		view.setTag(status);
		/** get UserConcise object */
		UserConcise userconcise = status.getUser_concise();
		TextView userNameView = (TextView) view
				.findViewById(R.id.shopdetilcommenttextname);
		// When the user is missing, the name is blank and its tag is cleared.
		if (userconcise != null) {
			/** userconcise.getScreen_name() */
			String screenName = userconcise.getScreen_name();
			userNameView.setText(screenName);
			userNameView.setTag(status);
		} else {
			userNameView.setText("");
			userNameView.setTag(null);
		}
		/** get from */
		TextView userNameFrom = (TextView) view
				.findViewById(R.id.shopdetilcommenttextfrom);
		// A fixed default label replaces the source name when the source or its name is missing or
		// empty.
		if (status.getStatusFrom() != null) {
			String from = status.getStatusFrom().getName();
			if (from != null && !"".equals(from)) {
				userNameFrom.setText("来自" + from);
			} else {
				userNameFrom.setText("来自示例应用");
			}
		} else {
			userNameFrom.setText("来自示例应用");
		}
		/** get User Comment */
		String dynamicContent = status.getText();
		TextView contentView = (TextView) view
				.findViewById(R.id.shopdetilcommenttext);
		if (dynamicContent != null && dynamicContent.length() > 0) {
			contentView.setText(dynamicContent);
		} else {
			contentView.setText("");
		}
		/** link */ /** AddLinks() */
		if (contentView.getText() != null) {
			SpannableString contentSpannable = new SpannableString(
					contentView.getText());
			Linkify.addLinks(contentSpannable, Linkify.WEB_URLS);
			contentView.setText(contentSpannable);
			MovementMethod m = contentView.getMovementMethod();
			if (m == null || !(m instanceof LinkMovementMethod)) {
				if (contentView.getLinksClickable()) {
					contentView.setMovementMethod(LinkMovementMethod
							.getInstance());
				}
			}
		}
		/** pic: full size on wifi, quarter width thumbnail otherwise */
		ImageView previewImageView = (ImageView) view
				.findViewById(R.id.shopdetilcommenttextimagepic);
		// Type 1 shows a full-width square with the original photo; any other type shows a
		// quarter-width thumbnail. Either shows the default drawable until the bitmap arrives and
		// is hidden when its url is null or empty.
		if (Network.nowNetworkType == 1) {
			previewImageView.setLayoutParams(new LinearLayout.LayoutParams(
					dw, dw));
			if (status.getPhoto_origin_url() != null
					&& status.getPhoto_origin_url().length() > 0) {
				Bitmap bmp = status.getPhoto();
				if (bmp == null) {
					previewImageView.setImageResource(R.drawable.detildefault);
				} else {
					previewImageView.setImageBitmap(bmp);
				}
				previewImageView.setVisibility(View.VISIBLE);
			} else {
				previewImageView.setVisibility(View.GONE);
			}
		} else {
			previewImageView.setLayoutParams(new LinearLayout.LayoutParams(
					dw / 4, dw / 4));
			if (status.getPhoto_thumb_url() != null
					&& status.getPhoto_thumb_url().length() > 0) {
				Bitmap bmp = status.getPhoto_thumb();
				if (bmp == null) {
					previewImageView.setImageResource(R.drawable.detildefault);
				} else {
					previewImageView.setImageBitmap(bmp);
				}
				previewImageView.setVisibility(View.VISIBLE);
			} else {
				previewImageView.setVisibility(View.GONE);
			}
		}
		// The tag is always the original url, even in thumbnail mode, so a tap opens the full
		// picture.
		previewImageView.setTag(status.getPhoto_origin_url());
		previewImageView.setOnClickListener(mPreviewImageLsn);
		/** getPoi_concise() */
		PoiConcise dynamicAddress = status.getPoi_concise();
		// Computed and passed on, but getUserPhoto returns the stored portrait whatever the value.
		boolean hasPlace = false;
		if (dynamicAddress != null) {
			String addrName = dynamicAddress.getName();
			if (addrName != null && addrName.length() > 0) {
				hasPlace = true;
			} else {
				hasPlace = false;
			}
		}
		/** getUserHead */
		ImageView userPortraitView = (ImageView) view
				.findViewById(R.id.shopdetilcommenttextpic);
		Bitmap bmp = getUserPhoto(status, hasPlace);
		if (bmp == null) {
			userPortraitView.setImageResource(R.drawable.defaultpic);
		} else {
			userPortraitView.setImageBitmap(bmp);
		}
		userPortraitView.setTag(status);
		/** getTime */
		String timeStr = status.getCreate_at();
		// create_at must hold at least 13 characters: 0-3, 4-5 and 6-7 are joined with dashes,
		// index 8 is skipped, and 9-10 and 11-12 are joined with a colon. A shorter string throws
		// StringIndexOutOfBoundsException.
		String displayTime = timeStr.substring(0, 4) + "-"
				+ timeStr.substring(4, 6) + "-" + timeStr.substring(6, 8)
				+ "  " + timeStr.substring(9, 11) + ":"
				+ timeStr.substring(11, 13);
		TextView timeView = (TextView) view
				.findViewById(R.id.shopdetilcommenttexttime);
		timeView.setText(displayTime);
		/** @return View */
		return view;
	}

	/**
	 * @param status @param hasPlace @return Bitmap
	 */
	protected Bitmap getUserPhoto(Status status, boolean hasPlace) {
		/** get UserConcise object */
		UserConcise userConcise = status.getUser_concise();
		// Without a user there is no portrait, and the caller shows the default picture.
		if (userConcise == null)
			return null;
		/** get userPhoto @return Bitmap */
		return userConcise.getProfile_image();
	}

	/**
	 * Null is ignored and the old list is kept. Any other vector, empty too, replaces the data and
	 * refreshes the list.
	 */
	public void setData(Vector<Status> status) {
		if (status != null) {
			// The vector is stored by reference, so bitmaps that addPhoto later sets on its
			// statuses appear on the next notify.
			mStatusData = status;
			this.notifyDataSetChanged();
		}
	}
}
