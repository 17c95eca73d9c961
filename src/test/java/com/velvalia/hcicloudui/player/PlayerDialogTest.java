/*
 * Tests PlayerDialog under Robolectric. setUp builds an activity, gives the dialog text and a play
 * config, and shows it. It then waits for the licence check, run on its own thread, to put a
 * message in the view. The check is refused, so the playback tests call authorize, which runs the
 * post-grant tasks on the test thread. The dialog listener logs errors, progress as substrings of
 * TEXT, and completion into heard.
 */
package com.velvalia.hcicloudui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

/** The licence server stand-in refuses; tests of playback begin behind the check. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDialogTest {

	private static final String TEXT = "今天天气很好。我们去公园吧！";
	private static final String CONFIG = "capKey=tts.cloud.xiaokun,audioFormat=pcm16k16bit";

	private final List<String> heard = new CopyOnWriteArrayList<String>();
	private final CountDownLatch reached = new CountDownLatch(1);
	private final CountDownLatch gate = new CountDownLatch(1);
	private PlayerDialog dialog;
	private PlayerView view;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		dialog = new PlayerDialog(activity, "appKey=test,developerKey=test", new JTTtsPlayerDialogListener() {
			public void onError(int errorCode) {
				heard.add("error " + errorCode);
			}

			public void onProgressChange(int start, int end) {
				heard.add(TEXT.substring(start, end));
			}

			public void onComplete() {
				heard.add("complete");
			}
		});
		view = dialog.playerView;
		dialog.setText(TEXT);
		dialog.setPlayParam(CONFIG);
		dialog.show();
		// the licence check answers on its own thread
		idleUntil(() -> view.messageText != null);
	}

	private static void idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs what the licence check runs once it grants the authorization. */
	private void authorize() {
		// Run directly on the test thread, so playback has begun by the time it returns.
		new AuthSuccessTask(new AuthCheckTask(view)).run();
	}

	private String content() {
		return view.messageText.getText().toString();
	}

	@Test
	public void theRefusedLicenceShowsTheErrorAndOffersToInitializeAgain() {
		// Code 112 is shown with its reason, and the button offers to initialize again and stays
		// enabled.
		assertEquals("错误代码：112\n错误原因：获取授权文件失败，服务器返回获取云端授权失败", content());
		assertEquals("重新初始化", view.playButton.getText().toString());
		assertTrue(view.playButton.isEnabled());
		assertFalse(view.initialized);
	}

	@Test
	public void behindTheCheckTheTextPlaysPausesResumesAndCompletes() throws Exception {
		// Every write is held at the gate, not just the first, so playback stays in progress until
		// the gate opens.
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				reached.countDown();
				try {
					gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		authorize();
		// State 2 as soon as authorize returns.
		assertEquals(2, view.ttsPlayer.getPlayerState());
		assertTrue(reached.await(10, TimeUnit.SECONDS));
		idleUntil(() -> "暂停".equals(view.playButton.getText().toString()));
		// While playing, the first child of contentLayout is a LoadingView.
		assertTrue(view.contentLayout.getChildAt(0) instanceof LoadingView);

		// Each click toggles. A pause sets state 3 and swaps the label, and the next click resumes
		// to state 2.
		view.playButton.performClick();
		idleUntil(() -> "播放".equals(view.playButton.getText().toString()));
		assertEquals(3, view.ttsPlayer.getPlayerState());
		view.playButton.performClick();
		idleUntil(() -> "暂停".equals(view.playButton.getText().toString()));
		assertEquals(2, view.ttsPlayer.getPlayerState());

		gate.countDown();
		idleUntil(() -> heard.contains("complete"));
		// Progress comes once per sentence, then the completion.
		assertEquals(Arrays.asList("今天天气很好。", "我们去公园吧！", "complete"), heard);
		assertEquals("我们去公园吧！", view.playStopText.getText().toString());
		// At the end the bar is full, the last sentence stays shown, and the player is back in
		// state 1.
		assertEquals(100, view.progressBar.getProgress());
		assertEquals("播放", view.playButton.getText().toString());
		assertEquals(1, view.ttsPlayer.getPlayerState());

		// cancel dismisses the dialog and releases the player
		Button cancel = (Button) ((LinearLayout) view.findViewById(2)).getChildAt(1);
		cancel.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		// Dismissing releases the player, so its state is 0.
		assertEquals(0, view.ttsPlayer.getPlayerState());
	}

	@Test
	public void errorsShowTheirCodeAndReason() {
		dialog.setPlayParam("audioFormat=pcm16k16bit");
		authorize();
		idleUntil(() -> heard.contains("error 4"));
		// A config without capKey gives error 4, shown with its code and reason, and the button
		// returns to its play label.
		assertEquals("错误代码：4\n错误原因：播放失败，缺少必需的capKey配置项", content());
		assertEquals("播放", view.playButton.getText().toString());

		view.showErrorCode(11, "播放失败");
		// showErrorCode adds a known reason after the given prefix; 999 has none, so only the
		// prefix and its comma remain.
		assertEquals("错误代码：11\n错误原因：播放失败，服务器返回合成失败！", content());
		view.showErrorCode(999, "播放失败");
		assertEquals("错误代码：999\n错误原因：播放失败，", content());
	}
}
