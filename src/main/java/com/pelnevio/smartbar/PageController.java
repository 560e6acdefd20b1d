/*
 * Paging bar view that splits a list into fixed-size pages, 20 by default, and hands out the
 * current slice through getCurrentPageItems. init must run before setItems or any navigation,
 * because it inflates the layout and binds the views that updateControls touches. Each successful
 * move recalculates the start and end indexes, refreshes the buttons and page text, and notifies
 * the OnPageChangeListener. setItems and setPageSize refresh the view without notifying.
 */
package com.pelnevio.smartbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

@SuppressWarnings("rawtypes")
public class PageController extends LinearLayout implements View.OnClickListener{
	
	/**
	 * Passing null to setItems stores it but leaves the counts and positions unchanged.
	 */
	private List mItems=null;

	private int mPageSize=20;
	private int mCurrentPage=1;
	private int mItemsCount=0;
	private int mPageCount=1;
	private int mStartPos=0;
	/**
	 * Exclusive end index for subList, recomputed by calculatePositions.
	 */
	private int mEndPos=mPageSize-1;

	private OnPageChangeListener mOnPageChangeListener;
	public interface OnPageChangeListener
	{
		public void onPageChanged(Object sender,int newPage);
	}
	
    public void setOnPageChangeListener(OnPageChangeListener listener)
    {
        mOnPageChangeListener = listener;
    }
    
    private void raiseOnPageChanged()
    {
        if (mOnPageChangeListener != null)
        	mOnPageChangeListener.onPageChanged(this,mCurrentPage);
        
    }
	
	private Context mContext;
	private TextView btnPrev, btnNext, btnFirst, btnLast, txtStats;
	private Button btnGo;
	private EditText txtCustomPage;
	
	public PageController(Context context) {
		super(context);
		mContext = context;
	}
	
	public PageController(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
    public void init()
    {

    	LayoutInflater inflater = LayoutInflater.from(mContext);
    	View root = inflater.inflate(R.layout.pagecontroller, this, true);
    	 btnFirst = (TextView) root.findViewById(R.id.btnFirst);
		 btnPrev = (TextView) root.findViewById(R.id.btnPrev);
		 btnNext = (TextView) root.findViewById(R.id.btnNext);
		 btnLast = (TextView) root.findViewById(R.id.btnLast);
		 txtCustomPage = (EditText) root.findViewById(R.id.txtCustomPage);
		 btnGo = (Button) root.findViewById(R.id.btnGo);

		 btnFirst.setOnClickListener(this);
		 btnPrev.setOnClickListener(this);
		 btnNext.setOnClickListener(this);
		 btnLast.setOnClickListener(this);
		 btnGo.setOnClickListener(this);
		 
		 // inflate with attachToRoot true returns this view, so searching from this finds the same
		 // children as root.
		 txtStats = (TextView) findViewById(R.id.txtStats);
    }
	
	public void setItems(List items)
	{
		mItems=items;
		if(mItems!=null)
		{
			this.mItemsCount=items.size();
			// For example, 45 items at size 20 give ceil(2.25) = 3 pages; an empty list gives 0
			// pages while mCurrentPage stays 1.
			mPageCount =(int)Math.ceil( (double)mItemsCount/(double)mPageSize);
			// A shorter list brings a page past the end back to the last page.
			if(mPageCount > 0 && mCurrentPage > mPageCount)
				mCurrentPage = mPageCount;
			calculatePositions();
			updateControls();
		}
	}

	/**
	 * For 45 items at size 20, page 2 spans 20..40 and page 3 spans 40..45, so the last page holds
	 * the remainder; with 0 pages, page 1 spans 0..0 and is empty.
	 */
	private void calculatePositions() {
		mStartPos=(mCurrentPage-1) * mPageSize;
		if(mCurrentPage<mPageCount)
			mEndPos=mStartPos+mPageSize;
		else
			mEndPos=mItemsCount;
	}
	
	/**
	 * Changing the size keeps mCurrentPage unless the new page count is smaller.
	 */
	public void setPageSize(int pageSize)
	{
		mPageSize=pageSize;
		// Recomputes the page count and positions; with a null list only the new size is stored.
		setItems(mItems);
	}
	
	public int getCurrentPage()
	{
		return mCurrentPage;
	}
	
	public int getPageCount()
	{
		return mPageCount;
	}
	
	/**
	 * On the last page nothing changes, no event fires and false is returned; the other moves
	 * follow the same pattern.
	 */
	public boolean next()
	{
		if(mCurrentPage<mPageCount)
		{
			mCurrentPage++;
			calculatePositions();
			updateControls();
			raiseOnPageChanged();
			return true;
		}		
		return false;
	}
	
	public boolean previous()
	{
		if(mCurrentPage>1)
		{
			mCurrentPage--;
			calculatePositions();
			updateControls();
			raiseOnPageChanged();
			return true;
		}		
		return false;
	}
	
	public boolean last()
	{
		if(mCurrentPage<mPageCount)
		{
			mCurrentPage=mPageCount;
			calculatePositions();
			updateControls();
			raiseOnPageChanged();
			return true;
		}		
		return false;
	}
	
	public boolean first()
	{
		if(mCurrentPage>1)
		{
			mCurrentPage=1;
			calculatePositions();
			updateControls();
			raiseOnPageChanged();
			return true;
		}		
		return false;
	}
	
	public boolean goToPage(int page)
	{
		// Out-of-range numbers and the current page are rejected without an event.
		if(page>=1 && page<=mPageCount && page !=mCurrentPage)
		{
			mCurrentPage=page;
			calculatePositions();
			updateControls();
			raiseOnPageChanged();
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public List getCurrentPageItems()
	{
		Log.writeWarning("mStartPos=" + mStartPos + "; mEndPos=" + mEndPos);
		// subList returns a view backed by mItems, so structural changes to that list after this
		// call make the view unusable.
		return mItems.subList(mStartPos, mEndPos);
	}

	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnNext) {
			next();
		}
		else if (id== R.id.btnPrev) {
			previous();
		}
		else if (id== R.id.btnFirst) {
			first();
		}
		else if (id == R.id.btnLast) {
			last();
		}
		else if (id == R.id.btnGo) {
			try
			{
				// Empty or non-numeric text throws NumberFormatException, which is swallowed; the
				// click then does nothing and the typed text stays.
				int p=Integer.parseInt(txtCustomPage.getText().toString());
				goToPage(p);
			}
			catch(Exception e)
			{}
		}
	}
	
	private void updateControls()
	{
		btnFirst.setEnabled(mCurrentPage>1);
		btnPrev.setEnabled(mCurrentPage > 1);
		btnLast.setEnabled(mCurrentPage < mPageCount);
		btnNext.setEnabled(mCurrentPage < mPageCount);
		// Overwrites whatever the user typed with the real page number.
		txtCustomPage.setText(mCurrentPage+"");
		txtStats.setText(mPageCount + " " + mContext.getString(R.string.pages));
	}

}
