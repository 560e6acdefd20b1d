/*
 * Enables or disables one app component by running a "pm" shell command with su set, then reports
 * the result; static helpers do the same for one component or for every component stored in Prefs.
 * The constructor reads the current state, and enable() or disable() runs the command on an
 * Executor thread. That thread posts a Reporter to the handler. The Reporter rereads the state
 * and, only if it changed, fires the change listener and updates Prefs; it then always fires the
 * completed listener and dismisses the dialog.
 */
package com.pelnevio.smartbar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

public class ComponentEnabler {

	/**
	 * Chooses what Reporter writes to Prefs after a change: NONE writes nothing,
	 * ADD_OR_REMOVE_COMPONENT adds or deletes the stored record, and UPDATE_TEMP_STATE sets its
	 * temporary-enabled flag.
	 */
	public enum UpdateMode {
		NONE,
		ADD_OR_REMOVE_COMPONENT,
		UPDATE_TEMP_STATE
	}
	
	private Activity mContext;
	private DisabledComponentData mComponent;
	private UpdateMode mMode;
	private ProgressDialog mProgressDialog;
	/**
	 * Set in the constructor and updated by Reporter after each change; Reporter compares a fresh
	 * reading against it to decide whether anything happened.
	 */
	private boolean mOldState;
	private boolean mChangedState;
	
	public interface OnComponentEnabledChangeListener {
		public void onComponentEnabledChanged(
														String pkn, 
														String cls, 
														boolean newState);
	}
	
	private OnComponentEnabledChangeListener mOnComponentEnabledChangeListener =
		null;
	
	public void setOnComponentEnabledChangeListener(
			OnComponentEnabledChangeListener l) {
		mOnComponentEnabledChangeListener = l;
	}
	
	private void raiseOnComponentEnabledChangeListener(boolean enabled) {
		if (mOnComponentEnabledChangeListener != null)
			mOnComponentEnabledChangeListener.onComponentEnabledChanged(
					mComponent.name, 
					mComponent.className, 
					enabled);
	}
	
	
	public interface OnComponentEnabledCompletedListener {
		public void onComponentEnabledCompleted(
				String pkn, 
				String cls, 
				boolean newState);
	}
	
	private OnComponentEnabledCompletedListener mOnComponentEnabledCompletedListener =
		null;
	
	public void setOnComponentEnabledCompletedListener(
			OnComponentEnabledCompletedListener l) {
		mOnComponentEnabledCompletedListener = l;
	}
	
	private void raiseOnComponentEnabledCompletedListener() {
		if (mOnComponentEnabledCompletedListener != null)
			mOnComponentEnabledCompletedListener.onComponentEnabledCompleted(
					mComponent.name, 
					mComponent.className, 
					mChangedState);
	}
	
	
	/**
	 * Example: a component that starts enabled is disabled in ADD_OR_REMOVE_COMPONENT mode. The
	 * state now reads false, which differs from true, so the change listener gets false and the
	 * component is added to Prefs. If it still reads true, neither happens, but the completed
	 * listener still reports true.
	 */
	private class Reporter implements Runnable {
		
		boolean _enabled;
		
		public Reporter(boolean enabled) {
			_enabled = enabled;
		}
		
		public void run() {
			final DisabledComponentData comp = mComponent;
			
			mChangedState = isEnabled(
											mContext, 
											comp.name, 
											comp.className);
			
			if (mChangedState != mOldState) {

				raiseOnComponentEnabledChangeListener(_enabled);
				
				mOldState = mChangedState;
				
				if (mMode == UpdateMode.ADD_OR_REMOVE_COMPONENT) {
					if (_enabled)
						Prefs.deleteDisabledComponent(
								mContext, 
								comp.name, 
								comp.className);
					else
						Prefs.addDisabledComponent(mContext, comp);
				} else if (mMode == UpdateMode.UPDATE_TEMP_STATE) {
					Prefs.updateComponentTemporaryEnabled(
							mContext, 
							comp._id, 
							_enabled);
				}
			}
						
			raiseOnComponentEnabledCompletedListener();
			
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
		
		}
	}
	
	/**
	 * Builds a one-line command such as "pm disable pkg/cls" and posts the Reporter only after
	 * waitForExecuting returns, so the state is reread after the command.
	 */
	private class Executor extends Thread {
		
		boolean _enable;
		
		public Executor(boolean enable) {
			_enable = enable;
		}
		
		public void run() {
			final DisabledComponentData comp = mComponent;
			final String cmd = 
					"pm " + 
					(_enable?"enable":"disable") + 
					" " + comp.name + "/" + comp.className + "\n";
			
			ScriptRunner runner = new ScriptRunner();
			runner.su = true;
			runner.exec(cmd);
			runner.waitForExecuting();
			
			mHandler.post(new Reporter(_enable));
		}
	}
	
	/**
	 * Created by a field initializer, so it binds to the looper of the thread that constructs the
	 * enabler; Reporter, the listeners and the dialog dismissal run there.
	 */
	private Handler mHandler = new Handler();
	
	public ComponentEnabler(
			Activity context, 
			DisabledComponentData component, 
			UpdateMode mode,
			ProgressDialog progressUI) {
		
		mContext = context;
		mComponent = component;
		mMode = mode;
		mProgressDialog = progressUI;
		mOldState = isEnabled(
				mContext, 
				component.name, 
				component.className);
		mChangedState = mOldState;
	}
	
	/**
	 * Shows the dialog only if it is not already showing, then starts a new Executor thread for
	 * this call and returns at once; the outcome arrives through the listeners.
	 */
	public void enable() {
		
		if (mProgressDialog != null)
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
		
		Executor exec = new Executor(true);
		exec.start();
	}
	
	public void disable() {
		
		if (mProgressDialog != null)
			if (!mProgressDialog.isShowing())
				mProgressDialog.show();
		
		Executor exec = new Executor(false);
		exec.start();
	}
	
	/**
	 * Returns the state last read, either by the constructor or by the latest Reporter, without
	 * asking PackageManager again.
	 */
	public boolean isEnabled() {
		return mChangedState;
	}
	
	/**
	 * Runs the same command as Executor, but synchronously on the calling thread, with no
	 * listeners, dialog or Prefs update.
	 */
	public static void setComponentEnabled(
			Context context, 
			DisabledComponentData comp, 
			boolean enabled) {
		
		final String cmd = 
				"pm " + 
				(enabled?"enable":"disable") + 
				" " + comp.name + "/" + comp.className + "\n";
		
		ScriptRunner runner = new ScriptRunner();
		runner.su = true;
		runner.exec(cmd);
		runner.waitForExecuting();
	}
	
	/**
	 * Only COMPONENT_ENABLED_STATE_DISABLED counts as disabled, so a component left at
	 * COMPONENT_ENABLED_STATE_DEFAULT reports true.
	 */
	public static boolean isEnabled(
			Context context, 
			String pkgName, 
			String className) {
		
		ComponentName cn = new ComponentName(pkgName, className);
		
		PackageManager pm = context.getPackageManager();
		
		int state = pm.getComponentEnabledSetting(cn);
		
		return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	}
	
	/**
	 * Adds one "pm disable" line for each stored component that currently reads enabled and runs
	 * them all as one script. With three stored components of which two are enabled, the script
	 * has two lines. Afterwards every stored component has its temporary flag cleared.
	 */
	public static void disableAllComponents(Context context) {
		AppDataCollection comps = 
				Prefs.getAllDisabledComponents(context);
		
		String cmd ="";
		
		for (AppData app : comps) {
			// Every element of the stored collection must be a DisabledComponentData, or this cast
			// throws ClassCastException.
			DisabledComponentData comp = (DisabledComponentData) app;
			if (isEnabled(context, comp.name, comp.className))
				cmd += "pm disable " + comp.name + "/" + comp.className + "\n";
		}
		
		ScriptRunner runner = new ScriptRunner();
		runner.su = true;
		runner.exec(cmd);
		runner.waitForExecuting();
		
		Prefs.massUpdateComponentTemporaryEnabled(context, false);
	}
	
	/**
	 * Same as the one-argument version, except that mode picks whether the temporary flags are
	 * cleared, every stored component is stored again as disabled, or Prefs is left unchanged.
	 */
	public static void disableAllComponents(
			Context context, 
			UpdateMode mode) {
		AppDataCollection comps = 
				Prefs.getAllDisabledComponents(context);
		
		String cmd ="";
		
		for (AppData app : comps) {
			DisabledComponentData comp = (DisabledComponentData) app;
			if (isEnabled(context, comp.name, comp.className))
				cmd += "pm disable " + comp.name + "/" + comp.className + "\n";
		}
		
		ScriptRunner runner = new ScriptRunner();
		runner.su = true;
		runner.exec(cmd);
		runner.waitForExecuting();
		
		// The mass update is applied to every stored component, including those that were already
		// disabled and so had no command; disabling stores a component, as in Reporter.
		if (mode == UpdateMode.UPDATE_TEMP_STATE)
			Prefs.massUpdateComponentTemporaryEnabled(context, false);
		else if (mode == UpdateMode.ADD_OR_REMOVE_COMPONENT)
			for (AppData app : comps)
				Prefs.addDisabledComponent(context, (DisabledComponentData) app);
	}
	
	/**
	 * Mirror of disableAllComponents: only components that read disabled get a "pm enable" line.
	 * The temporary flags of all stored components are set to true only when updateDb is true.
	 */
	public static void enableAllComponents(
			Context context, 
			boolean updateDb) {
		AppDataCollection comps = 
				Prefs.getAllDisabledComponents(context);
		
		String cmd = "";
		
		for (AppData app : comps) {
			DisabledComponentData comp = (DisabledComponentData) app;
			if (!isEnabled(context, comp.name, comp.className))
				cmd += "pm enable " + comp.name + "/" + comp.className + "\n";
		}
		
		ScriptRunner runner = new ScriptRunner();
		runner.su = true;
		runner.exec(cmd);
		runner.waitForExecuting();
		
		if (updateDb)
			Prefs.massUpdateComponentTemporaryEnabled(context, true);
	}
}
