package com.velvalia.hcicloudui.player;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A spinning indicator, shown while loading.
 */
final class LoadingView extends ProgressBar {

	LoadingView(Context context) {
		super(context);
		setIndeterminate(true);
	}

	void startLoading() {
		setVisibility(View.VISIBLE);
	}

	void stopLoading() {
		setVisibility(View.INVISIBLE);
	}
}
