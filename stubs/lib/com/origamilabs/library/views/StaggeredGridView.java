/* Stand-in for the StaggeredGridView library view (not served by any registry): a small, non-scrolling
 * staggered grid of two columns. Its children are the adapter's item views, in adapter order; each
 * goes into the shorter column, with the item margin between columns and above each item. A change
 * of the adapter's data rebuilds the children; a click or long click on a child reports its position. */
package com.origamilabs.library.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class StaggeredGridView extends ViewGroup {

	private static final int COLUMNS = 2;

	public interface OnItemClickListener {
		void onItemClick(StaggeredGridView parent, View view, int position, long id);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(StaggeredGridView parent, View view, int position, long id);
	}

	private ListAdapter mAdapter;
	private int mItemMargin;
	private OnItemClickListener mItemClickListener;
	private OnItemLongClickListener mItemLongClickListener;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	private final OnClickListener mChildClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = indexOfChild(v);
			if (mItemClickListener != null) {
				mItemClickListener.onItemClick(StaggeredGridView.this, v, position, mAdapter.getItemId(position));
			}
		}
	};

	private final OnLongClickListener mChildLongClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int position = indexOfChild(v);
			return mItemLongClickListener != null && mItemLongClickListener.onItemLongClick(
					StaggeredGridView.this, v, position, mAdapter.getItemId(position));
		}
	};

	public StaggeredGridView(Context context) {
		super(context);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemMargin(int margin) {
		mItemMargin = margin;
		requestLayout();
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		populate();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mItemLongClickListener = listener;
	}

	private void populate() {
		removeAllViews();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// Each item view is built fresh, with null as its convertView, so no view is ever
			// recycled, unlike the library's grid, which passes views that have scrolled out back
			// to the adapter for reuse.
			View child = mAdapter.getView(i, null, this);
			child.setOnClickListener(mChildClick);
			child.setOnLongClickListener(mChildLongClick);
			addView(child);
		}
	}

	private int columnWidth(int width) {
		return Math.max(0, (width - getPaddingLeft() - getPaddingRight() - mItemMargin * (COLUMNS - 1)) / COLUMNS);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(columnWidth(width), MeasureSpec.EXACTLY);
		int[] columnHeights = new int[COLUMNS];
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int lpHeight = child.getLayoutParams().height;
			child.measure(childWidthSpec, lpHeight >= 0
					? MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int column = columnHeights[0] <= columnHeights[1] ? 0 : 1;
			columnHeights[column] += mItemMargin + child.getMeasuredHeight();
		}
		int height = Math.max(columnHeights[0], columnHeights[1]) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int columnWidth = columnWidth(r - l);
		int[] columnBottoms = { getPaddingTop(), getPaddingTop() };
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int column = columnBottoms[0] <= columnBottoms[1] ? 0 : 1;
			int left = getPaddingLeft() + column * (columnWidth + mItemMargin);
			int top = columnBottoms[column] + mItemMargin;
			child.layout(left, top, left + columnWidth, top + child.getMeasuredHeight());
			columnBottoms[column] = top + child.getMeasuredHeight();
		}
	}
}
