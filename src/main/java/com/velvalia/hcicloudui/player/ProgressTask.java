/*
 * On the handler's thread, each progress event rebuilds the content area from two asset XML files,
 * a layout holding the segment text and a bar plus a drawable for the bar, then shows the segment
 * just spoken and the share of text finished. It also clears started, which StateChangeTask reads
 * at the end to decide whether any audio was reported.
 */
package com.velvalia.hcicloudui.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

final class ProgressTask extends PlayerView.PlayerTask {
	private PlayerListener playerListener;

	ProgressTask(PlayerListener playerListener) {
		playerListener.playerView.super();
		this.playerListener = playerListener;
	}

	@Override
	public final void run() {
		String segment = getText();
		PlayerView playerView = playerListener.playerView;
		Context context = playerView.getContext();
		// Any progress means sound was produced, so the end-of-play check will not report silence.
		playerView.started = false;
		playerView.contentLayout.removeAllViews();
		int dpi = playerView.getContext().getResources().getDisplayMetrics().densityDpi;
		try {
			XmlResourceParser parser = context.getAssets().openXmlResourceParser("assets/velvalia_cloud_sdk_skin_tts/d.xml");
			LayoutInflater inflater = LayoutInflater.from(context);
			View progressView = inflater.inflate(parser, null);
			parser.close();
			// Views are found by tag, so the layout XML must keep the PlayOrStop and Progress
			// tags; the view fields are replaced on every event.
			playerView.playStopText = (TextView) progressView.findViewWithTag("PlayOrStop");
			playerView.progressBar = (ProgressBar) progressView.findViewWithTag("Progress");

			int padding = dpi * 5 / 160;
			playerView.playStopText.setGravity(Gravity.CENTER);
			playerView.playStopText.setText("");
			playerView.playStopText.setTextColor(Color.BLACK);
			playerView.playStopText.setTextSize(15);
			playerView.playStopText.setPadding(padding, padding, padding, padding);
			XmlResourceParser drawableParser = context.getAssets().openXmlResourceParser("assets/velvalia_cloud_sdk_skin_tts/c.xml");
			Drawable drawable = Drawable.createFromXml(context.getResources(), drawableParser);
			drawableParser.close();
			playerView.progressBar.setProgressDrawable(drawable);
			RelativeLayout.LayoutParams progressLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			playerView.contentLayout.addView(progressView, progressLp);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		playerView.playStopText.setText(segment);
		int end = getEnd();
		// Percent done is the segment end over the full text length, e.g. end 30 of 120 characters
		// gives 25.
		int progress = end * 100 / playerView.text.length();
		playerView.progressBar.setProgress(progress);
	}
}
