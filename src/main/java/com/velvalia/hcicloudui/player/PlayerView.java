/*
 * Builds the text-to-speech dialog's content view and drives its life cycle: start() initializes
 * the SDK and launches AuthCheckTask, whose result tasks call initPlayer() and play(); player
 * callbacks then come back through PlayerListener as PlayerTask objects posted to handler. The
 * initialized, destroyed and started flags are shared with those tasks, the single play button's
 * click is dispatched on player state, and showError and showErrorCode replace the content area
 * with a message and reset the button. Layout sizes scale by densityDpi/160, so the same numbers
 * give more pixels on denser screens.
 */
package com.velvalia.hcicloudui.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalia.hcicloudsdk.android.tts.player.TTSPlayer;
import com.velvalia.hcicloudsdk.api.HciCloudSys;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;

import java.io.IOException;
import java.io.InputStream;

/**
 * 语音播放窗口布局
 */
final class PlayerView extends CommonView {
	/**
	 * 语音播放窗口的监听器
	 */
	JTTtsPlayerDialogListener listener;
	/**
	 * 语音播放器
	 */
	TTSPlayer ttsPlayer;
	/**
	 * 播放的文本
	 */
	String text;
	/**
	 * 授权检查是否已完成
	 */
	boolean initialized;

	/**
	 * Created without a looper argument, so it posts to the thread that constructs the view; every
	 * PlayerTask runs there, which keeps UI changes from the worker thread and player callbacks on
	 * that thread.
	 */
	Handler handler = new Handler();

	private Drawable brandDrawable;

	private Drawable errorDrawable;

	/**
	 * Middle area between title and buttons; every caller clears it before adding a new child, so
	 * it shows one of the loading spinner, message row or progress layout at a time.
	 */
	RelativeLayout contentLayout;
	
	// pop dialog
	private PlayerDialog dialog;

	private ImageView errorIcon;
	/**
	 * Spinner shown while authorizing and after playback begins; destroy() stops it if present.
	 */
	LoadingView progressView;
	/**
	 * 播放已开始但尚未收到进度
	 */
	boolean started;

	TextView messageText;
	private TextView titleText;
	/**
	 * Both this and progressBar are replaced by ProgressTask on every progress event with the
	 * views it inflates.
	 */
	TextView playStopText;
	ProgressBar progressBar;
	/**
	 * The one control for init retry, play, pause and resume; its text and enabled state are set
	 * by whichever task ran last.
	 */
	Button playButton;
	private Button cancelButton;
	private ImageView brandImage;
	/**
	 * 配置串
	 */
	private String config;
	/**
	 * 销毁标记
	 */
	boolean destroyed;

	/**
	 * Passed to TTSPlayer.init by initPlayer, so it must be set before the player is created.
	 */
	private String dataPath;
	/**
	 * 播放参数
	 */
	private String playParam;


	/**
	 * Loads the two skin images, then lays out title, button row, brand image and content area
	 * inside this RelativeLayout; the title and button row get ids 1 and 2 because later layout
	 * rules anchor to them.
	 */
	public PlayerView(Context context, PlayerDialog dialog, String config) {
		super(context);
		this.dialog = dialog;
		this.config = config;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Marks the asset bitmaps as drawn for 240 dpi so decoding scales them to the screen
		// density, e.g. to two thirds of their size on a 160 dpi device.
		options.inDensity = 240;
		options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
		try (InputStream in = context.getAssets().open("velvalia_cloud_sdk_skin_tts/brand_voice.png")) {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			this.brandDrawable = new BitmapDrawable(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try (InputStream in = context.getAssets().open("velvalia_cloud_sdk_skin_tts/error.png")) {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			this.errorDrawable = new BitmapDrawable(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}

		int densityDpi = getContext().getResources().getDisplayMetrics().densityDpi;
		// Any child views already present are discarded before the layout is built.
		removeAllViews();

		// Integer pixel sizes from dp values: at 240 dpi, 34 * 240 / 160 gives a 51 px title
		// height.
		int titleHeight = densityDpi * 34 / 160;
		int topMargin = densityDpi * 6 / 160;
		LayoutParams titleLp = new LayoutParams(LayoutParams.FILL_PARENT, titleHeight);
		titleLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleLp.topMargin = topMargin;
		titleText = new TextView(context);
		// Id 1 is what the content area's BELOW rule refers to.
		titleText.setId(1);
		titleText.setGravity(Gravity.CENTER);
		titleText.setText("语音合成");
		titleText.setTextColor(Color.WHITE);
		titleText.setTextSize(20);
		titleText.setTypeface(Typeface.DEFAULT_BOLD);
		addView(titleText, titleLp);

		LinearLayout buttonPanel = new LinearLayout(context);
		// Id 2 is referenced by the brand image's ABOVE rule, so the two must stay equal.
		buttonPanel.setId(2);
		buttonPanel.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams playButtonLp =
			new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Equal weights split the row evenly between play and cancel.
		playButtonLp.weight = 1;
		playButtonLp.gravity = Gravity.CENTER_VERTICAL;
		playButton = new Button(context);
		playButton.setTextColor(Color.WHITE);
		playButton.setTextSize(18);
		playButton.setTypeface(Typeface.DEFAULT_BOLD);

		StateListDrawable bgDrawable = createStateDrawable(context,
			"velvalia_cloud_sdk_skin_tts/btn_large_normal.png",
			"velvalia_cloud_sdk_skin_tts/btn_large_press.png",
			"velvalia_cloud_sdk_skin_tts/btn_large_normal.png",
			"velvalia_cloud_sdk_skin_tts/btn_large_disable.png");
		playButton.setBackgroundDrawable(bgDrawable);
		buttonPanel.addView(playButton, playButtonLp);

		LinearLayout.LayoutParams cancelButtonLp =
			new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		cancelButtonLp.weight = 1;
		cancelButtonLp.gravity = Gravity.CENTER_VERTICAL;
		cancelButton = new Button(context);
		cancelButton.setText("取消");
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setTextSize(18);
		cancelButton.setTypeface(Typeface.DEFAULT_BOLD);
		bgDrawable = createStateDrawable(context,
			"velvalia_cloud_sdk_skin_tts/btn_large_normal.png",
			"velvalia_cloud_sdk_skin_tts/btn_large_press.png",
			"velvalia_cloud_sdk_skin_tts/btn_large_normal.png",
			"velvalia_cloud_sdk_skin_tts/btn_large_disable.png");
		cancelButton.setBackgroundDrawable(bgDrawable);
		buttonPanel.addView(cancelButton, cancelButtonLp);

		int buttonPanelHeight = densityDpi * 44 / 160;
		int bottomMargin = densityDpi * 10 / 160;
		// Shared side margin for the button row, brand image and content area: 27 px at 240 dpi.
		int margin = densityDpi * 18 / 160;
		LayoutParams buttonPanelLp =
			new LayoutParams(LayoutParams.FILL_PARENT, buttonPanelHeight);
		buttonPanelLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonPanelLp.leftMargin = margin;
		buttonPanelLp.rightMargin = margin;
		buttonPanelLp.bottomMargin = bottomMargin;
		addView(buttonPanel, buttonPanelLp);

		brandImage = new ImageView(context);
		brandImage.setImageDrawable(this.brandDrawable);
		brandImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int brandHeight = densityDpi * 24 / 160;
		LayoutParams brandLp = new LayoutParams(LayoutParams.WRAP_CONTENT, brandHeight);
		// Places the brand image just above the button row, right-aligned.
		brandLp.addRule(RelativeLayout.ABOVE, 2);
		brandLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		brandLp.rightMargin = margin;
		brandLp.leftMargin = margin;
		addView(brandImage, brandLp);

		contentLayout = new RelativeLayout(context);
		// The content area is fixed at 100 dp tall below the title.
		int contentHeight = densityDpi * 100 / 160;
		int contentTopMargin = densityDpi * 8 / 160;
		LayoutParams contentLp = new LayoutParams(LayoutParams.FILL_PARENT, contentHeight);
		contentLp.addRule(RelativeLayout.BELOW, titleText.getId());
		contentLp.leftMargin = margin;
		contentLp.rightMargin = margin;
		contentLp.topMargin = contentTopMargin;
		addView(contentLayout, contentLp);

		// Installs the play button's state-based click handler; it is installed again after every
		// error message.
		bindButton();
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel dismisses the owning dialog and does not touch the player here.
				PlayerView.this.dialog.dismiss();
			}
		});
		Log.v("JTTtsPlayerView", "JTTtsPlayerView construct");
	}

	/**
	 * Pause and resume do nothing until initPlayer has created the player.
	 */
	public final void pausePlayback() {
		if (ttsPlayer != null) {
			ttsPlayer.pause();
		}
	}

	public final void resumePlayback() {
		if (ttsPlayer != null) {
			ttsPlayer.resume();
		}
	}

	/**
	 * Marks the view destroyed so a running AuthCheckTask drops its result, releases the player
	 * only when authorization finished and the player got past NOT_INIT, and stops the spinner.
	 */
	@Override
	public final void destroy() {
		destroyed = true;
		if (initialized) {
			if (ttsPlayer != null) {
				if (ttsPlayer.getPlayerState() != TTSCommonPlayer.PLAYER_STATE_NOT_INIT) {
					ttsPlayer.release();
				}
			}
		}
		if (progressView != null) {
			progressView.stopLoading();
		}
	}

	/**
	 * Stops playback only after authorization and only when the player reports it can stop;
	 * otherwise it just logs why.
	 */
	@Override
	public final void stop() {
		if (initialized) {
			if (ttsPlayer != null && ttsPlayer.canStop()) {
				Log.i("JTTtsPlayerView", "TTS player stop");
				ttsPlayer.stop();
			} else {
				if (ttsPlayer == null) {
					Log.w("JTTtsPlayerView", "tts player is null");
				} else if (!ttsPlayer.canStop()) {
					Log.w("JTTtsPlayerView", "tts player can`t stop");
				}
			}
		}
	}

	/**
	 * Clears the destroyed flag, then either runs SDK initialization and the auth check on a new
	 * thread or, once authorized, just recreates the player.
	 */
	@Override
	public final void start() {
		destroyed = false;
		if (!initialized) {
			int initResult = HciCloudSys.hciInit(this.config, getContext());
			// 初始化成功，或授权模块、语音合成模块已经初始化
			if ((initResult == 0)
					|| (initResult == 101)
					|| (initResult == 501)) {

				Thread thread;
				// The auth check blocks, so it runs on its own thread and reports back through
				// handler.
				thread = new Thread(new AuthCheckTask(this));
				thread.start();
				playButton.setText("正在初始化");
				// Stays disabled until AuthErrorTask or initPlayer re-enables it.
				playButton.setEnabled(false);
				Context context = getContext();
				started = false;
				contentLayout.removeAllViews();
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				progressView = new LoadingView(context);
				progressView.stopLoading();
				progressView.startLoading();
				contentLayout.addView(progressView, lp);
				return;
			}
			// Any other init code, for example 102, is shown as an authorization init failure with
			// a retry button; posting it keeps the UI update on the handler's thread.
			PlayerTask task = new PlayerTask() {
				@Override
				public final void run() {
					int err = getErrorCode();
					showErrorCode(err, "授权模块初始化失败");
					playButton.setEnabled(true);
					playButton.setText("重新初始化");
				}
			};
			task.setErrorCode(initResult);
			handler.post(task);
		} else {
			// Already authorized: a fresh TTSPlayer replaces any previous one.
			initPlayer();
		}
	}

	/**
	 * Plays only after authorization, and only when there is no player or it is idle; the check is
	 * made under the lock AuthSuccessTask holds, so a call during player creation waits and then
	 * sees the new player's state.
	 */
	@Override
	public final void playIfReady() {
		if (initialized) {
			synchronized (this) {
				if (ttsPlayer == null
						|| ttsPlayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_IDLE) {
					play();
				}
			}
		}
	}

	protected final void setListener(JTTtsPlayerDialogListener listener) {
		this.listener = listener;
	}

	protected final void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	/**
	 * Also the base for progress percentages and segment slicing, so it must be set before
	 * playback begins and not change during it.
	 */
	protected final void setText(String text) {
		this.text = text;
	}

	protected final void setPlayParam(String playParam) {
		this.playParam = playParam;
	}

	/**
	 * Creates a new TTSPlayer on each call, wiring a new PlayerListener; a player that is not IDLE
	 * right after init counts as failure and leaves the button as a retry, otherwise the button
	 * becomes play.
	 */
	final void initPlayer() {
		ttsPlayer = new TTSPlayer();
		ttsPlayer.init(this.dataPath, new PlayerListener(this));
		if (ttsPlayer.getPlayerState() != TTSCommonPlayer.PLAYER_STATE_IDLE) {
			handler.removeCallbacks(null);
			showError("初始化失败了！");
			playButton.setEnabled(true);
			playButton.setText("重新初始化");
		} else {
			playButton.setEnabled(true);
			playButton.setText("播放");
		}
	}

	/**
	 * Starts synthesis of the current text with playParam; the caller must ensure the player
	 * exists and is idle, as bindButton and AuthSuccessTask check first.
	 */
	final void play() {
		ttsPlayer.play(this.text, this.playParam);
	}

	/**
	 * Replaces the content area with an error icon and a text row and recreates messageText, so
	 * callers must set the message text after calling it.
	 */
	private void showMessageView(Context context) {
		contentLayout.removeAllViews();
		int densityDpi = getContext().getResources().getDisplayMetrics().densityDpi;
		LinearLayout content = new LinearLayout(context);
		int margin = densityDpi * 8 / 160;
		// A 60 dp icon, e.g. 90 px at 240 dpi.
		int imageSize = densityDpi * 60 / 160;
		LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(imageSize, imageSize);
		iconLp.topMargin = margin;
		iconLp.leftMargin = margin;
		iconLp.rightMargin = margin;
		errorIcon = new ImageView(context);
		errorIcon.setId(4);
		errorIcon.setBackgroundDrawable(this.errorDrawable);
		errorIcon.setScaleType(ImageView.ScaleType.CENTER);
		errorIcon.setPadding(margin, margin, margin, margin);
		content.addView(errorIcon, iconLp);

		int rightMargin = densityDpi * 5 / 160;
		LinearLayout.LayoutParams textLp =
			new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		textLp.rightMargin = rightMargin;
		messageText = new TextView(context);
		messageText.setId(5);
		messageText.setGravity(Gravity.CENTER_VERTICAL);
		messageText.setTextColor(Color.BLACK);
		messageText.setTextSize(15.0F);
		content.addView(messageText, textLp);
		RelativeLayout.LayoutParams lp =
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		contentLayout.addView(content, lp);
	}

	/**
	 * 显示错误代码、错误原因及错误代码的说明
	 */
	final void showErrorCode(int errorCode, String reason) {
		// The text is two lines: the code, then the reason, a comma and the table entry; e.g. code
		// 9 ends with the server-timeout entry, and a code with no entry ends right after the
		// comma.
		showMessageView(getContext());
		StringBuffer sb = new StringBuffer();
		sb.append("错误代码：" + errorCode + "\n");
		sb.append("错误原因：");
		sb.append(reason);
		sb.append("，");
		// Code 11 takes this dedicated message, so the general table is consulted only for other
		// codes.
		if (errorCode == 11) {
			sb.append("服务器返回合成失败！");
		} else {
			StringBuffer errMsg = new StringBuffer();
			if (errorCode == 1) {
				errMsg.append("函数的传入参数错误");
			} else if (errorCode == 2) {
				errMsg.append("申请内存失败");
			} else if (errorCode == 3) {
				errMsg.append("配置串参数错误");
			} else if (errorCode == 4) {
				errMsg.append("缺少必需的capKey配置项");
			} else if (errorCode == 5) {
				errMsg.append("capKey配置项与当前引擎不匹配");
			} else if (errorCode == 6) {
				errMsg.append("缺少必需的dataPath配置项");
			} else if (errorCode == 7) {
				errMsg.append("配置项不支持");
			} else if (errorCode == 8) {
				errMsg.append("连接服务器失败，服务器无响应");
			} else if (errorCode == 9) {
				errMsg.append("服务器访问超时");
			} else if (errorCode == 10) {
				errMsg.append("服务器返回的数据格式不正确");
			} else if (errorCode == 11) {
				errMsg.append("服务器返回操作失败");
			} else if (errorCode == 12) {
				errMsg.append("没有找到指定的能力，请检查授权");
			} else if (errorCode == 13) {
				errMsg.append("不是本地能力的capKey");
			} else if (errorCode == 14) {
				errMsg.append("本地能力引擎缺失必要的库资源");
			} else if (errorCode == 15) {
				errMsg.append("找不到对应的网络服务地址（可能是HCI能力服务地址，下载资源库地址等）");
			} else if (errorCode == 16) {
				errMsg.append("无效的会话");
			} else if (errorCode == 17) {
				errMsg.append("开启会话过多(目前每种HCI能力的最大会话数为256)");
			} else if (errorCode == 18) {
				errMsg.append("还有会话没有停止");
			} else if (errorCode == 19) {
				errMsg.append("启动日志错误, 可能是日志配置参数错误，路径不存在或者没有写权限等造成，如：SD卡已经被占用");
			} else if (errorCode == 20) {
				errMsg.append("传入的数据量超过可处理的上限");
			} else if (errorCode == 21) {
				errMsg.append("加载codec编码库失败");
			} else if (errorCode == 22) {
				errMsg.append("暂不支持");
			} else if (errorCode == 100) {
				errMsg.append("授权模块未初始化");
			} else if (errorCode == 101) {
				errMsg.append("授权模块已经初始化");
			} else if (errorCode == 102) {
				errMsg.append("缺少必需的authPath配置项");
			} else if (errorCode == 103) {
				errMsg.append("缺少必需的cloudUrl配置项");
			} else if (errorCode == 104) {
				errMsg.append("缺少必需的userId配置项");
			} else if (errorCode == 105) {
				errMsg.append("缺少必需的password配置项");
			} else if (errorCode == 106) {
				errMsg.append("缺少必需的platformId配置项");
			} else if (errorCode == 107) {
				errMsg.append("缺少必需的developerId配置项");
			} else if (errorCode == 108) {
				errMsg.append("缺少必需的developerKey配置项");
			} else if (errorCode == 109) {
				errMsg.append("缺少必需的appNo配置项");
			} else if (errorCode == 110) {
				errMsg.append("读写用户信息文件错误");
			} else if (errorCode == 111) {
				errMsg.append("读取授权文件错误");
			} else if (errorCode == 112) {
				errMsg.append("服务器返回获取云端授权失败");
			} else if (errorCode == 113) {
				errMsg.append("服务器返回注册用户失败");
			} else if (errorCode == 114) {
				errMsg.append("仍然有能力在使用（尚未反初始化）");
			} else if (errorCode == 200) {
				errMsg.append("语音识别模块没有初始化");
			} else if (errorCode == 201) {
				errMsg.append("语音识别模块已经初始化");
			} else if (errorCode == 202) {
				errMsg.append("进行结果确认，但没有可以确认任务");
			} else if (errorCode == 203) {
				errMsg.append("错误的CheckFlag项，例如已经检测到端点仍然再发送数据，或尚未开启端点检测就发送flag为（CHECK_FLAG_END，CHECK_FLAG_PROGRESS）");
			} else if (errorCode == 204) {
				errMsg.append("语法数据太大");
			} else if (errorCode == 206) {
				errMsg.append("本地引擎初始化失败");
			} else if (errorCode == 207) {
				errMsg.append("读取语法文件失败");
			} else if (errorCode == 208) {
				errMsg.append("加载语法文件失败");
			} else if (errorCode == 209) {
				errMsg.append("本地引擎识别失败");
			} else if (errorCode == 210) {
				errMsg.append("语法ID无效");
			} else if (errorCode == 211) {
				errMsg.append("实时识别时未检测到音频末端，继续等待数据");
			} else if (errorCode == 205) {
				errMsg.append("本地引擎尚未初始化");
			} else if (errorCode == 300) {
				errMsg.append("手写识别模块没有初始化");
			} else if (errorCode == 301) {
				errMsg.append("手写识别模块已经初始化");
			} else if (errorCode == 302) {
				errMsg.append("进行结果确认，但没有可以确认任务");
			} else if (errorCode == 303) {
				errMsg.append("本地引擎初始化失败");
			} else if (errorCode == 304) {
				errMsg.append("本地引擎操作（识别、获取拼音、获取联想结果）失败");
			} else if (errorCode == 305) {
				errMsg.append("无上传数据");
			} else if (errorCode == 400) {
				errMsg.append("图像识别模块没有初始化");
			} else if (errorCode == 401) {
				errMsg.append("图像识别模块已经初始化");
			} else if (errorCode == 500) {
				errMsg.append("语音合成模块没有初始化");
			} else if (errorCode == 501) {
				errMsg.append("语音合成模块已经初始化");
			} else if (errorCode == 502) {
				errMsg.append("会话正忙，例如在合成回调函数中又调用了合成");
			} else if (errorCode == 503) {
				errMsg.append("本地引擎初始化失败");
			} else if (errorCode == 504) {
				errMsg.append("本地引擎合成失败");
			}
			sb.append(errMsg.toString());
		}
		// After the text is set, the button is reset and its click handler reinstalled.
		messageText.setText(sb.toString());
		updateButton();
		bindButton();
	}

	/**
	 * Uses the same message area as showErrorCode but with free text, prefixed by a newline.
	 */
	final void showError(String message) {
		showMessageView(getContext());
		String msg = "\n" + message;
		messageText.setText(msg);
		updateButton();
		bindButton();
	}

	/**
	 * The button is always re-enabled; it reads play only when authorization is done and a player
	 * exists past NOT_INIT, otherwise it offers re-initialization.
	 */
	final void updateButton() {
		if (!this.initialized) {
			playButton.setEnabled(true);
			playButton.setText("重新初始化");
			return;
		}

		if (ttsPlayer == null) {
			playButton.setEnabled(true);
			playButton.setText("重新初始化");
		} else if (ttsPlayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_NOT_INIT) {
			playButton.setEnabled(true);
			playButton.setText("重新初始化");
		} else {
			playButton.setEnabled(true);
			playButton.setText("播放");
		}
	}

	/**
	 * Each click is routed by the current state: not authorized runs start(), a missing or
	 * uninitialized player is rebuilt, idle plays, playing pauses and paused resumes.
	 */
	final void bindButton() {
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 播放器状态：0 未初始化，1 空闲，2 播放中，3 暂停
				if (!initialized) {
					start();
				} else if (ttsPlayer == null) {
					initPlayer();
				} else if (ttsPlayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_NOT_INIT) {
					initPlayer();
				} else if (ttsPlayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_IDLE) {
					play();
				} else if (ttsPlayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PLAYING) {
					ttsPlayer.pause();
				} else if (ttsPlayer.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PAUSE) {
					ttsPlayer.resume();
				}
			}
		});
	}

	/**
	 * A non-static inner class, so each subclass must name its PlayerView in a qualified super()
	 * call; that view becomes the enclosing instance whose methods, such as showErrorCode in
	 * start(), the task can call. The fields are plain carriers, set before posting and read in
	 * run().
	 */
	abstract class PlayerTask implements Runnable {
		private TTSCommonPlayer.PlayerEvent event;
		private int errorCode;
		private int start;
		private int end;
		private String text;

		public final TTSCommonPlayer.PlayerEvent getEvent() {
			return event;
		}

		public final void setEvent(TTSCommonPlayer.PlayerEvent event) {
			this.event = event;
		}

		public final int getErrorCode() {
			return errorCode;
		}

		public final void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		public final int getStart() {
			return start;
		}

		public final void setStart(int start) {
			this.start = start;
		}

		public final int getEnd() {
			return end;
		}

		public final void setEnd(int end) {
			this.end = end;
		}

		public final String getText() {
			return text;
		}

		public final void setText(String text) {
			this.text = text;
		}
	}

}
