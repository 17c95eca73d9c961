package com.velvalia.hcicloudui.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a cloud SDK dialog: the dialog starts it when shown, stops and destroys it when
 * dismissed, and asks it to play new text.
 */
abstract class CommonView extends RelativeLayout {

	CommonView(Context context) {
		super(context);
	}

	public abstract void start();

	public abstract void stop();

	public abstract void destroy();

	public abstract void playIfReady();

	/**
	 * A button background from four asset images; an image that can't be opened is left out.
	 */
	final StateListDrawable createStateDrawable(Context context, String normal, String pressed,
			String focused, String disabled) {
		StateListDrawable drawable = new StateListDrawable();
		addState(drawable, context, new int[] { android.R.attr.state_pressed }, pressed);
		addState(drawable, context, new int[] { android.R.attr.state_focused }, focused);
		addState(drawable, context, new int[] { -android.R.attr.state_enabled }, disabled);
		addState(drawable, context, new int[0], normal);
		return drawable;
	}

	private static void addState(StateListDrawable drawable, Context context, int[] state, String asset) {
		try (InputStream in = context.getAssets().open(asset)) {
			drawable.addState(state, Drawable.createFromStream(in, asset));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
