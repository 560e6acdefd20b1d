/*
 * Holds one app component's identity (package in name, class in className), display data and icon.
 * The icon is kept as PNG bytes in iconBlob, with a lazily decoded drawable cached in
 * iconDrawable. Each setIcon variant fills one or both of these.
 */
package com.pelnevio.smartbar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

public class AppData{
	
	
	/**
	 * AppContextMenu limits launch, pin, favourite, home-shortcut and hide items to TYPE_APP.
	 */
	public static final int TYPE_APP = 0;
	public static final int TYPE_WIDGET = 1;
	public static final int TYPE_IME = 2;
	public static final int TYPE_UNKNOW = 3;
	
	int _id;
	String name;
	String className;
	String label;
	String version;
	long runCount = 0;
	
	public long totalSize;
	long installedTime;
	
	public int iconResourceId;
	
	/**
	 * Default is TYPE_APP
	 */
	public int appType = AppData.TYPE_APP;
	
	/**
	 * Cached drawable, so the icon bytes need not be decoded again each time
	 */
	public Drawable iconDrawable;
	
	protected byte[] iconBlob = null;
	
	/**
	 * Decodes the bytes again on every call; returns null when there are no bytes or they cannot
	 * be decoded.
	 */
	public Bitmap getIconBitmap(){
		Bitmap result = null;
		if( iconBlob != null)
		{
			result = BitmapFactory.decodeByteArray( iconBlob, 0, iconBlob.length);
		}
		return result;
	}
	
	public byte[] getIconBytes(){
		return this.iconBlob;
	}
	
	/**
	 * Decodes once and caches the result, but a null result is not cached.
	 */
	public Drawable getIconDrawable(){
		if( iconDrawable != null) return iconDrawable;
		
		Drawable result = null;
		Bitmap bm = getIconBitmap();
		if( bm != null )
		{
			FastBitmapDrawable bd = new FastBitmapDrawable( bm);
			iconDrawable = bd;
			result = bd;
		}
		return result;
	}
	
	/**
	 * The drawable is cached first, then scaled to a thumbnail and encoded as PNG. A failed
	 * compress stores null bytes, and any exception is swallowed, leaving the previous bytes in
	 * place.
	 */
	public void setIcon( Drawable d, Resources res){
		try
		{
			iconDrawable = d;
			Bitmap bm = Utils.createIconThumbnailBitmap(d, res);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			boolean compressed = bm.compress( Bitmap.CompressFormat.PNG, 100, stream);
			byte[] b = null;
			if( compressed)
			{
				b = stream.toByteArray();
			}
			this.iconBlob =  b;
		}
		catch(Exception ex)
		{}
	}
	
	public void setIcon( byte[] blob){
		
		iconBlob = blob;
	}
	
	/**
	 * With createDrawable set, the cache is rebuilt from the new bytes or cleared if they do not
	 * decode. Without it, any previously cached drawable is kept and returned by getIconDrawable.
	 */
	public void setIcon( byte[] blob, boolean createDrawable){
		setIcon( blob);
		if(createDrawable)
		{
			Bitmap bm = getIconBitmap();
			if( bm != null )
			{
				iconDrawable = new FastBitmapDrawable( bm);
			}
			else
				iconDrawable = null;
		}
	}
}
