/*
 * A progress dialog that shows a custom layout with a spinning loading image and an optional
 * message. onCreate sets the layout and adjusts the window, then registers a show listener; each
 * time the dialog appears, that listener fills in or hides the message and starts the rotation.
 */
package com.miteren.bsmobileprint.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.miteren.bsmobileprint.R;

public class MyDialog extends ProgressDialog {
	/*若弹出对话框是否存在Textview显示文字*/
	private String pdtextview = "";

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}

	public MyDialog(Context context) {
		super(context);
	}
	public MyDialog(Context context, String info) {
		super(context);
		pdtextview = info;
	}

	public MyDialog(Context context, String info, int theme) {
		super(context, theme);
		pdtextview = info;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_progressdialog);
		setScreenBrightness();
		
		this.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				TextView pdTextView = (TextView)findViewById(R.id.pdtextView);
				
				if(!"".equals(pdtextview)) {
					pdTextView.setText(pdtextview);
				}else {
					pdTextView.setVisibility(View.GONE);/*设定为隐藏*/
				}
				
				ImageView image = (ImageView)findViewById(R.id.loading_img);
				// Turns a full circle about the image's centre every 1000 ms, repeating forever at
				// constant speed.
				Animation anim = new RotateAnimation(0F, 360F, Animation.RELATIVE_TO_SELF, 0.5F,Animation.RELATIVE_TO_SELF, 0.5F);
				anim.setRepeatCount(Animation.INFINITE);/*设定循环*/
				anim.setDuration(1000);
				LinearInterpolator lin = new LinearInterpolator();/*设定动画流*/
				anim.setInterpolator(lin);
				image.startAnimation(anim);
			}
		});
	}
	/**
	 * Centres the dialog window and sets dimAmount to 0, so the screen behind it stays undimmed.
	 */
	private void setScreenBrightness() {
		Window mWindow = this.getWindow();
		WindowManager.LayoutParams mParams = mWindow.getAttributes();
		
		mParams.gravity = Gravity.CENTER;
		mParams.dimAmount = 0.0f;
		mWindow.setAttributes(mParams);
	}
}
