/*
 * Opens and closes at once, handing the search-button press to Utils.handleSearchButtonClick.
 */
package com.pelnevio.smartbar;

import android.os.Bundle;
import android.view.Window;

public class SearchButtonClickedReceiver extends BaseActivity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        finish();
        Utils.handleSearchButtonClick(this);        
    }
}
