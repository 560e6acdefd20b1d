/*
 * A compound view that inflates the switcher layout into itself, shows a SwitcherData's name and
 * icon, and forwards clicks, long clicks and the end of inflation to optional listeners. The
 * one-argument constructor inflates at once, before any init listener can be set. The XML
 * constructor defers inflation to the first setSwitcherData call. onClick never flips the state
 * itself: it hands the last value given to setStatus to the change listener, which decides what to
 * do.
 */
package com.pelnevio.smartbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Switcher extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	private SwitcherData mData;
	TextView txtName;
	ImageView icoIcon;
	private Context mContext;
	private boolean mIsOn = false;

	public interface OnStatusChangeListener {
		public abstract void onStatusChanged(Object sender, SwitcherData data, boolean isOn);
	}
	
	public interface OnLongClickSwitcherListener {
		public abstract void onLongClickSwitcher(Object sender, SwitcherData data);
	}

	public interface OnInitCompleteListener {
		public abstract void onInitCompleted(Object sender);
	}

	public Switcher(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public Switcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * init runs only if no earlier init has inflated the layout, so the children and the init
	 * event come once.
	 */
	public void setSwitcherData(SwitcherData data) {
		mData = data;
		if (txtName == null)
			init();
		txtName.setText(data.name);
		icoIcon.setImageResource(data.icon);
		setVisibility(data.isVisible ? View.VISIBLE : View.GONE);
	}
	/**
	 * Dims or restores the icon and keeps the status that onClick reports.
	 */
	public void setStatus(boolean isOn) {
		// The stored value is what onClick reports, so callers must call this after each real
		// state change.
		mIsOn = isOn;
		// Before init the icon is null and only mIsOn is kept; neither init nor setSwitcherData
		// applies the alpha later.
		if (icoIcon != null) {
			if (!isOn) {
				// 75 of 255 leaves the icon about 30% opaque to show the off state.
				icoIcon.setAlpha(75);
			} else {
				icoIcon.setAlpha(255);
			}
		}
	}
	
	public void init() {
		Context context = mContext;
		// With attachToRoot true, inflate returns this view itself, so the lookups below search
		// the newly added children.
		View flated = LayoutInflater.from(context).inflate(R.layout.switcher, this, true);
		txtName = (TextView)flated.findViewById(R.id.txtName);
		icoIcon = (ImageView)flated.findViewById(R.id.imgIcon);
		this.setOnClickListener(this);
		this.setOnLongClickListener(this);
		raiseOnInit();
	}

	public void onClick(View view) {
		raiseOnStatusChangeEvent();
	}
	public boolean onLongClick(View v) {
		raiseOnLongClickSwitcherEvent();
		// Returning true consumes the long press, so no click and no status event follow it.
		return true;
	}

	OnStatusChangeListener _onChangeListener = null;

	public void setOnChangeListener(OnStatusChangeListener l) {
		_onChangeListener = l;
	}

	private void raiseOnStatusChangeEvent() {
		if (_onChangeListener != null)
			_onChangeListener.onStatusChanged(this, mData, mIsOn);
	}

	OnLongClickSwitcherListener _onLongClickSwitcherListener = null;

	/**
	 * This overloads View.setOnLongClickListener by parameter type. init's call with this picks
	 * the View version, because Switcher implements View.OnLongClickListener and not this
	 * interface.
	 */
	public void setOnLongClickListener(OnLongClickSwitcherListener l) {
		_onLongClickSwitcherListener = l;
	}

	private void raiseOnLongClickSwitcherEvent() {
		if (_onLongClickSwitcherListener != null)
			_onLongClickSwitcherListener.onLongClickSwitcher(this, mData);
	}

	OnInitCompleteListener _onInitListener = null;

	public void setOnInitListener(OnInitCompleteListener l) {
		_onInitListener = l;
	}

	private void raiseOnInit() {
		if (_onInitListener != null)
			_onInitListener.onInitCompleted(this);
	}
}
