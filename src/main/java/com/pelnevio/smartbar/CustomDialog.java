/*
 * Shows a tip or warning message with a checkbox for turning such messages off, saves that choice
 * to shared preferences when OK is pressed, and reports which button was pressed. The constructor
 * fixes the title, message and icon. onCreate builds the view and buttons, and onClick saves,
 * notifies the listener, then dismisses.
 */
package com.pelnevio.smartbar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * This class displays customized dialog to users with the content of the application's tip or warning.
 */
public class CustomDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private Context mContext;
	private String mTitle;
	private String mMessage;
	private CheckBox chkDisableTips;
	private TextView txtMessage;
	private boolean mIsWarning;
	private int mIcon;
	
	public interface OnButtonClickListener {
		public void onButtonClick(boolean isOkButton);
	}
	
	private OnButtonClickListener mOnButtonClickListener;
	
	public void setOnButtonClickListener(OnButtonClickListener listener) {
		mOnButtonClickListener = listener;
	}
	
	private void raiseOnButtonClick(boolean isOkButton) {
		if (mOnButtonClickListener != null)
			mOnButtonClickListener.onButtonClick(isOkButton);
	}
	
	public CustomDialog(
			Context context, 
			String title, 
			String message, 
			boolean isWarning) {
		
		super(context);
		mContext = context;
		mTitle = title;
		mMessage = message;
		mIsWarning = isWarning;
		mIcon = isWarning ?
				 	android.R.drawable.ic_dialog_alert : 
				 	android.R.drawable.ic_dialog_info;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setTitle(mTitle);
		setIcon(mIcon);
		
		View view = getLayoutInflater().inflate(R.layout.custom_dialog, null);
		setView(view);
		
		txtMessage = (TextView) view.findViewById(R.id.txtMessage);
		chkDisableTips = (CheckBox) view.findViewById(R.id.chkDisableTips);
		
		txtMessage.setText(mMessage);
		
		// Tips get only an OK button; warnings get OK and Cancel, and both route to onClick.
		if (!mIsWarning)
			setButton(
					DialogInterface.BUTTON_POSITIVE, 
					mContext.getString(R.string.ok), 
					this);
		else {
			setButton(
					DialogInterface.BUTTON_POSITIVE, 
					mContext.getString(R.string.ok), 
					this);
			
			setButton(
					DialogInterface.BUTTON_NEGATIVE, 
					mContext.getString(R.string.cancel), 
					this);
		}
		// AlertDialog builds its title, icon, view and buttons here, so it runs after they are set.
		super.onCreate(savedInstanceState);
	}
	
	public void onClick(DialogInterface dialog, int which) {
		
		// Only OK saves the setting, under "enableWarnings" for warnings or "enableTips" for tips,
		// as the inverse of the checkbox. Example: a warning with the box ticked and OK pressed
		// stores enableWarnings = false; Cancel stores nothing.
		boolean isOkButton = (which == DialogInterface.BUTTON_POSITIVE);
		if (isOkButton) {
			
			String key = mIsWarning ? "enableWarnings" : "enableTips";
			SharedPreferences sPrefs = Prefs.getSharedPreferences(mContext);
			sPrefs.edit()
				.putBoolean(key, !chkDisableTips.isChecked())
				.commit();
		}
		
		// The listener runs before dismiss and gets true only for BUTTON_POSITIVE.
		raiseOnButtonClick(isOkButton);
		dismiss();
	}
}
