/*
 * Stand-in for com.fortysevendeg.swipelistview.SwipeListViewListener of the SwipeListView
 * widget library (47 Degrees), which no registry serves. SwipeListView reports to it; the
 * stand-in calls onStartOpen, onMove, onOpened, onStartClose, onClosed, onClickFrontView,
 * onClickBackView and onChangeSwipeMode. The rest belong to features the app doesn't use
 * (dismiss, choice mode, list-end events) and are never called.
 */
package com.fortysevendeg.swipelistview;

public interface SwipeListViewListener {

	void onOpened(int position, boolean toRight);

	void onClosed(int position, boolean fromRight);

	void onListChanged();

	void onMove(int position, float x);

	void onStartOpen(int position, int action, boolean right);

	void onStartClose(int position, boolean right);

	void onClickFrontView(int position);

	void onClickBackView(int position);

	void onDismiss(int[] reverseSortedPositions);

	/**
	 * @return the swipe mode of the row (a SwipeListView.SWIPE_MODE_* value), or
	 *         SWIPE_MODE_DEFAULT for the list's own mode
	 */
	int onChangeSwipeMode(int position);

	void onChoiceChanged(int position, boolean selected);

	void onChoiceStarted();

	void onChoiceEnded();

	void onFirstListItem();

	void onLastListItem();
}
