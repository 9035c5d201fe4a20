/*
 * Shows a short toast built from the inflated toast layout, with the given string placed in its
 * message view and the toast pinned bottom-centre, 50 pixels up.
 */
package com.alranix.quqistory.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltavia.quqistory.R;

/**
 * 吐司消息构造器
 */
public class ToastBuilder {
	/**
	 * 创建吐司
	 * @param context
	 */
	public static void create(Context context, int msg) {
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.toast, null);
		TextView textView = (TextView)v.findViewById(R.id.message);
		// setText(int) treats msg as a string resource id, so it must be a valid R.string id
		// rather than a number to display.
		textView.setText(msg);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(v);
		toast.show();
	}
}
