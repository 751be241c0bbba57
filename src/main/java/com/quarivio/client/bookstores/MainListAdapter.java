/*
 * Adapter that draws the shop list from a Vector of ShopsPic given to setData. A new view is
 * inflated on every getView call. The last vector position becomes a white dialogtail row with its
 * button hidden, drawn in place of a shop. Every other row shows the shop's picture if it has one,
 * its name, distance, content, class, a reminder bell, and five star images filled in half-star
 * steps from its likeall score.
 */
package com.quarivio.client.bookstores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarivio.client.bookstores.bean.ShopsPic;

import java.util.Vector;

public class MainListAdapter extends BaseAdapter {

    // Attributes
    //列表数据
    Vector<ShopsPic> mStatusData;

    //布局装载器
    protected LayoutInflater mInflater;
    
    /**
     * Kept to look up the star drawables in getView.
     */
    protected Context mContext;
    
    Handler handler;
    
    public static int HOST_PORT = 80;

    public MainListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context; 
    }

    @Override
    public int getCount() {
    	// A null vector gives an empty list instead of an exception.
    	return mStatusData == null ? 0 : mStatusData.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns null past the end; callers reach this only when getCount is above 0, so the
        // vector is set.
        return pos < mStatusData.size() ? mStatusData.get(pos) : null;
    }

    @Override
    public long getItemId(int pos) {
        // The row id is just the position.
        return pos;
    }

    @Override
    public View getView(int pos, View reuseView2, ViewGroup parent) {
        // 为一行装载布局
        final ShopsPic status = (ShopsPic) getItem(pos);

        //建立本对象
        View convertView,reuseView;
        
        // The last entry is drawn as a spacer row, so with one element the list shows only the
        // spacer.
        if (pos == mStatusData.size()-1) {
        	convertView = mInflater.inflate(R.layout.dialogtail, null);
        	convertView.setBackgroundColor(Color.WHITE);
            convertView.findViewById(R.id.text).setVisibility(View.INVISIBLE);
        } else {
        	// Each call inflates a fresh row and does not reuse reuseView2.
        	reuseView = mInflater.inflate(R.layout.shoplistitem, null);
            //建立子对象
            ImageView pic = (ImageView)reuseView.findViewById(R.id.shoplistpicView);
            final ImageView like1 = (ImageView) reuseView.findViewById(R.id.shoplistlike1);
            final ImageView like2 = (ImageView) reuseView.findViewById(R.id.shoplistlike2);
            final ImageView like3 = (ImageView) reuseView.findViewById(R.id.shoplistlike3);
            final ImageView like4 = (ImageView) reuseView.findViewById(R.id.shoplistlike4);
            final ImageView like5 = (ImageView) reuseView.findViewById(R.id.shoplistlike5);

            // 根据布局组装item
            if (status != null) {
            	//图片加载
				String nameStr = status.getName();				
				String ring = status.getRemind();
				
				// likeall must be a numeric string; parseDouble throws on null or on text that is
				// not a number.
				Double likes = Double.parseDouble(status.getLikeall());
				Bitmap bmp = status.getProfile_image();
				// With no bitmap the placeholder shoplistpic1 stays visible.
				if(bmp!=null){
					pic.setImageBitmap(bmp);
					reuseView.findViewById(R.id.shoplistpic1).setVisibility(View.GONE);
				}
				//加载门店提醒
				if("1".equals(ring)){
					reuseView.findViewById(R.id.shoplistring).setVisibility(View.VISIBLE);
				}else{
					reuseView.findViewById(R.id.shoplistring).setVisibility(View.INVISIBLE);
				}
				//加载所有内容
                ((TextView) reuseView.findViewById(R.id.shoplistname)).setText(nameStr);
                ((TextView) reuseView.findViewById(R.id.shoplistmeter)).setText(status.getMeter());              
                ((TextView) reuseView.findViewById(R.id.shoplistcontent)).setText(status.getContent());
                ((TextView) reuseView.findViewById(R.id.shopdetilclasstext)).setText(status.getDetilclass());
                //加载门店评价
                if (likes <= 0) {
                    like1.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like2.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like3.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like4.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like5.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                } else if (likes <= 0.5) {
                    like1.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.halfstar));
                    like2.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like3.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like4.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like5.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                } else if (likes <= 1.0) {
                    like1.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like2.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like3.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like4.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like5.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                } else if (likes <= 1.5) {
                    like1.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like2.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.halfstar));
                    like3.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like4.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like5.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                } else if (likes <= 2.0) {
                    like1.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like2.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like3.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like4.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like5.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                } else if (likes <= 2.5) {
                    like1.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like2.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like3.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.halfstar));
                    like4.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like5.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                } else if (likes <= 3.0) {
                    like1.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like2.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like3.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like4.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                    like5.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                } else if (likes <= 3.5) {
                    like1.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like2.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like3.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like4.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.halfstar));
                    like5.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                } else if (likes <= 4.0) {
                    like1.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like2.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like3.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like4.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like5.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.whitestar));
                } else if (likes <= 4.5) {
                    like1.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like2.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like3.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    
                    like4.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like5.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.halfstar));
                } else if (likes <= 5.0) {
                    like1.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like2.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like3.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like4.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                    like5.setImageDrawable(this.mContext.getResources().getDrawable(
                            R.drawable.yellowstar));
                }
                // Only a row with a non-null item gets the freshly built view.
                convertView = reuseView;
            } else {
            	// When the item is null, the view passed in for reuse is returned as is.
            	convertView = reuseView2;
            }
        }

        return convertView;
    }

    /**
     * Null is ignored and the old data kept; any other vector, empty included, is stored and the
     * list refreshed.
     */
    public void setData(Vector<ShopsPic> status) {
        // The vector itself is stored, not copied, so later changes to it appear on the next
        // refresh.
        if (status != null) {
            mStatusData = status;
            notifyDataSetChanged();
        }
    }
}
