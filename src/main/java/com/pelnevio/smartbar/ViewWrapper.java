/*
 * Caches the name, icon and optional package-name views of an inflated row so adapters can fill
 * them without searching the layout each time.
 */
package com.pelnevio.smartbar;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewWrapper {
	public TextView nameTextView;
	public ImageView iconImageView;
	public TextView pckgNameTextView = null;
    /**
     * The constructor never looks this up, so it stays null unless other code sets it.
     */
    public ImageView starImageView = null;

	public ViewWrapper(View parent) {
        if (nameTextView == null) {
            nameTextView = (TextView) parent.findViewById(R.id.lblName);
        }

        if (iconImageView == null) {
            iconImageView = (ImageView) parent.findViewById(R.id.imgIcon);
        }

        if (pckgNameTextView == null) {
        	try{
        		pckgNameTextView = (TextView) parent.findViewById(R.id.lblPckgName);
        	}
        	catch(Exception ex){ // for those layout xml is not contains label for displaying component name
        	}
        }
	}
}
