package com.gardevex.frame.view.pulltorefresh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevex.frame.util.ToolsUtil;

/**
 * The "load more" footer of a list: a progress view and text while Loading, an end line at TheEnd,
 * nothing at Idle. It starts Idle.
 */
public class LoadingFooter {
	public enum State {
		Idle, Loading, TheEnd
	}

	private final LinearLayout mView;
	private final ProgressBar mProgress;
	private final TextView mText;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private State mState;

	public LoadingFooter(Context context) {
		mView = new LinearLayout(context);
		mView.setGravity(Gravity.CENTER);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mText = new TextView(context);
		int padding = ToolsUtil.dip2px(context, 12);
		mText.setPadding(padding, padding, padding, padding);
		mView.addView(mProgress);
		mView.addView(mText);
		setState(State.Idle);
	}

	public View getView() {
		return mView;
	}

	public State getState() {
		return mState;
	}

	/** Applies the state at once; a state still waiting from setState(State, long) is dropped. */
	public void setState(State state) {
		mHandler.removeCallbacksAndMessages(null);
		mState = state;
		mProgress.setVisibility(state == State.Loading ? View.VISIBLE : View.GONE);
		mText.setVisibility(state == State.Idle ? View.GONE : View.VISIBLE);
		mText.setText(state == State.Loading ? "正在加载…" : "没有更多了");
	}

	/** Applies the state after delay ms on the main thread. */
	public void setState(final State state, long delay) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setState(state);
			}
		}, delay);
	}
}
