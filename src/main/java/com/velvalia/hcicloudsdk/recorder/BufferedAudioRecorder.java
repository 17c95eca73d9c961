/*
 * Puts a growing byte buffer between a caller and a device recorder. initRecorder allocates the
 * buffer, initializes the device, whose return value becomes the chunk size, and builds a
 * LoadVoiceDataThread. startRecorder starts the device and that thread, which keeps reading chunks
 * and appending them at mVoiceTail, while read takes bytes from mVoiceHead; both go through the
 * synchronized operateBuffer. A device read error sets readFromLocalRecorderError, and read then
 * returns -1. A Thread can be started only once, so initRecorder must run again before each
 * startRecorder.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.utils.CloudAssert;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.Arrays;

/** 录音代理类，为本地录音设备提供缓存 */
public class BufferedAudioRecorder implements AudioRecorderInterface {
	private final String TAG = "BufferedAudioRecorder";
	
	/**
	 * Log prefix set by writeToBuffer and readFromBuffer and shared by both.
	 */
	private String METHOD = null;

	/** 初始缓冲区 */
    private final int INIT_BUFFER_LENGTH = 1024 * 512;
    /** 不足，需要增加的缓冲区长度 */
    private final int BUFFER_INCREMENT_LENGTH = 1024 * 100;
    /** 录音 标志 */
    private boolean isRecording = false;

    /** 语音缓冲区 */
    private byte[]  mVoiceBuffer = null;
    
    /** head */
    private int mVoiceHead = 0;
    /** tail */
    private int mVoiceTail = 0;
    
    /** 最小装载音频的大小 */
    private int mMinLoadDataBufferSize = 0;
    
    /** 本地录音设备 */
    private AudioRecorderInterface mAudioRecorder = null;
    /** 装载音频数据线程 */
    private LoadVoiceDataThread mWriteVoiceDataThread = null;

    /** 录音过程出错的标识 */
    private boolean readFromLocalRecorderError = false;

    // ====================create private class================================
    /**
     * LoadVoiceDataThread 装载音频数据线程
     */
    private class LoadVoiceDataThread extends Thread {
        final String CLASS = "LoadVoiceDataThread: ";
        /** 循环加载数据 */
        private volatile boolean mLoadingContinue = true;
        /** 加载原始线程回调 */
        private LoadThreadCallBack mCallback = null;
        
        LoadVoiceDataThread(LoadThreadCallBack callback) {
            mCallback = callback;
        }

        void cancel() {
            CloudLog.i(TAG, CLASS
                    + "read recorder thread cancel!");
            mLoadingContinue = false;
        }

        @Override
        public void run() {
            // A chunk size of zero or less from initRecorder makes the thread exit at once, so
            // nothing is ever buffered.
            if (mMinLoadDataBufferSize > 0) {
                byte[] loadBuf = new byte[mMinLoadDataBufferSize];
                int loadLen = 0;
                while(mLoadingContinue){
                	// 每次读取loadBuf.length的数据
                    // loadLen 可能出现几种结果:
                    // 1. loadLen > 0 正常读取到数据, 写入缓冲区
                    // 2. loadLen < 0 出现错误情况, 通知回调
                    // 3. loadLen == 0 没有读取到数据, 等待后重试
                	
                    Arrays.fill(loadBuf, (byte) 0);
                    loadLen = mAudioRecorder.read(loadBuf, 0, loadBuf.length);
                    if (loadLen > 0) {
                        operateBuffer(loadBuf, 0, loadLen, OPERATE_BUFFER_FLAG_WRITE);
                    } else {
                        if (loadLen != 0) {
                        	CloudLog.e(TAG, CLASS
                                    + "read form AudioRecord error-->"
                                    + loadLen);
                            // The loop keeps running after an error; the flag set by the callback
                            // is what makes read return -1 until stopRecorder or initRecorder
                            // clears it.
                            mCallback.onReadError();
                        }
                        
                        try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                    }
                }
            }
        }
    }
    /** LoadThreadCallBack 原始线程回调接口 */
    private interface LoadThreadCallBack {
        void onReadError();
    }

    // ====================create private class end================================

    /**
     * 构造函数
     * 
     * @param audioRecorder 本地录音设备
     */
    public BufferedAudioRecorder(AudioRecorderInterface audioRecorder) {
        // Every lifecycle call is forwarded to this device, so it is required up front.
        if (audioRecorder == null) {
            throw new NullPointerException("本地AudioRecorder为空");
        }
        this.mAudioRecorder = audioRecorder;
    }

    private final int OPERATE_BUFFER_FLAG_READ  = 0;
    
    private final int OPERATE_BUFFER_FLAG_WRITE = 1;
    
	/**
	 * Appends len bytes from buf at mVoiceTail. Free space must strictly exceed len, so the tail
	 * never reaches the array end; otherwise the buffer grows and the call repeats. The method
	 * takes no lock itself, and the loader reaches it through operateBuffer. A len of zero or less
	 * changes nothing and is returned as is.
	 */
	public int writeToBuffer(byte[] buf, int len) {
		METHOD = "writeToBuffer(): ";
		CloudLog.d(TAG, METHOD + "buffer length-->" + len);
		CloudLog.d(TAG, METHOD + "current head-->" + mVoiceHead);
		CloudLog.d(TAG, METHOD + "current tail-->" + mVoiceTail);
		
		if (len > 0) {
			if (mVoiceBuffer.length - mVoiceTail > len  ) {
				CloudLog.i(TAG, METHOD + "copy data");
				// copy data to buffer
	        	System.arraycopy(buf, 0, mVoiceBuffer, mVoiceTail, len);
	        	
	        	
				mVoiceTail += len;
			} else {
				CloudLog.i(TAG, METHOD + "increase buffer");
				// first calculate data length in voiceBuffer, then reallocate buffer and copy data
			
				// 内存不足则重新分配
                // 1. 计算新的内存大小
                int voiceLen = mVoiceTail + len;
                // Grows in 100 KiB steps until the array is strictly larger than tail + len.
                // Example: length 524288, tail 524000 and len 1000 need 525000, so one step gives
                // 626688.
                int newLen = mVoiceBuffer.length;
                while (newLen <= voiceLen) {
                    newLen = newLen + BUFFER_INCREMENT_LENGTH;
                }
                // 新内存
                byte[] newBuf = new byte[newLen];
                // Only the live bytes [head, tail) are kept, moved to index 0, so the recursive
                // call finds room of at least newLen - (tail - head) > len and takes the copy
                // branch.
                System.arraycopy(mVoiceBuffer, mVoiceHead, newBuf, 0,
                        mVoiceTail - mVoiceHead);
                
                //修改当前的尾指针
                mVoiceTail = mVoiceTail - mVoiceHead;
                mVoiceHead = 0;

                //释放原来的音频缓存
                mVoiceBuffer = newBuf;
                // 2. 内存回收
                System.gc();
				
				// call writeToBuffer() when buffer has higher capacity
				writeToBuffer(buf, len);
			}
			
			// Compacts once the consumed prefix passes a third of the array, e.g. head above
			// 174762 for 524288 bytes. The size stays the same and live data moves to index 0, so
			// space freed by reads is reused.
			if (mVoiceHead > mVoiceBuffer.length / 3) {
				CloudLog.i(TAG, METHOD + "move data");
	             // 释放内存后重新申请
                // 1. 创建等大的数组
                byte[] newBuf = new byte[mVoiceBuffer.length];
                System.arraycopy(mVoiceBuffer, mVoiceHead, newBuf, 0,
                        mVoiceTail - mVoiceHead);
                          
                mVoiceTail = mVoiceTail - mVoiceHead;
                mVoiceHead = 0;

                //释放原来的音频缓存
                mVoiceBuffer = newBuf;
                // 2. 内存回收
                System.gc();
			} 
		} 
		return len;
	}

	/**
	 * Copies up to len bytes from mVoiceHead into buf at offset and advances the head, returning
	 * the count copied, or 0 when empty. Example: head 100, tail 400 and len 512 copy 300 and
	 * leave head equal to tail.
	 */
	public int readFromBuffer(byte[] buf, int offset, int len) {
		METHOD = "readFromBuffer(): ";
		CloudLog.d(TAG, METHOD + "buffer length-->" + len);
		CloudLog.d(TAG, METHOD + "current head-->" + mVoiceHead);
		CloudLog.d(TAG, METHOD + "current tail-->" + mVoiceTail);
		
		int realLen = 0;
		if (mVoiceTail == mVoiceHead) {
			// 缓冲区为空
		} else {
			if (mVoiceTail - mVoiceHead >= len) {
				System.arraycopy(mVoiceBuffer, mVoiceHead, buf, offset, len);

				mVoiceHead += len;
				realLen = len;
			} else {
				System.arraycopy(mVoiceBuffer, mVoiceHead, buf, offset, mVoiceTail - mVoiceHead);
				realLen = mVoiceTail - mVoiceHead;
				mVoiceHead = mVoiceTail;
			}
			CloudLog.i(TAG, METHOD + "read data length-->" + realLen);
		}
		return realLen;
	}
	
	
	/**
	 * 操作一个缓冲区，对一个缓冲区进行读/写操作
	 * @param buf 待操作的缓冲区
	 * @param offset 读操作时写入buf的起始位置
	 * @param len 待操作的长度
	 * @param readOrWriteFLag 缓冲区读/写标识
	 * @return 
	 *        读操作：<br>
	 *           返回实际被读取的长度<br>
	 *          
	 *        写操作：<br>
	 *           返回被写入的长度<br>
	 */
	private synchronized int operateBuffer(byte[] buf, int offset, int len, int readOrWriteFLag) {
		int operaLen = 0; 
		// Before initRecorder or after releaseRecorder the buffer is null: this is reported
		// through CloudAssert and 0 is returned for both read and write, as for an unknown flag.
		if (mVoiceBuffer == null) {
			CloudAssert.assertTrue(TAG , "voice buffer is not null", false);
		} else {
			switch (readOrWriteFLag) {
			case OPERATE_BUFFER_FLAG_READ:
				operaLen = readFromBuffer(buf, offset, len);
				break;
			case OPERATE_BUFFER_FLAG_WRITE:
				operaLen = writeToBuffer(buf, len);
				break;
			default:
				break;
			}
		}
		
		return operaLen;
	}
	
	@Override
    public int initRecorder(String param) {
        CloudLog.i(TAG, "initRecorder(): enter");
        // 1. 缓冲区
        mVoiceBuffer = new byte[INIT_BUFFER_LENGTH];
        // Head and tail go back to 0 with the new array, so data left from a previous session is
        // dropped.
        mVoiceHead = 0;
        mVoiceTail = 0;
        // 2. 本地录音设备
        mMinLoadDataBufferSize = mAudioRecorder.initRecorder(param);

        // 3. 装载线程
        if (mWriteVoiceDataThread != null) {
            // The old loader is only told to stop, not joined; the new one is created here but not
            // started until startRecorder.
            mWriteVoiceDataThread.cancel();
        }
        mWriteVoiceDataThread = new LoadVoiceDataThread(new LoadThreadCallBack() {
            @Override
            public void onReadError() {
                // 标记录音设备读取出错
                readFromLocalRecorderError = true;
            }
        });
        // Cleared so that an error in an earlier session does not block read in the new one.
        readFromLocalRecorderError = false;
        
        CloudLog.i(TAG, "initRecorder(): leave");
        
        return mMinLoadDataBufferSize;
    }

    @Override
    public void startRecorder() {
    		CloudLog.i(TAG, "startRecorder(): enter");
        // 1. 完整性检查 断言
        // 1. 录音设备是否已经初始化
    		CloudAssert.assertTrue(TAG, "mMinLoadDataBufferSize is larger than zero", mMinLoadDataBufferSize >= 0);
    		CloudAssert.assertTrue(TAG, "voiceBuffer is not null", mVoiceBuffer != null);
        
        // 2. 开启录音设备
        mAudioRecorder.startRecorder();
        
        // 3. 开启加载数据线程
        mWriteVoiceDataThread.setPriority(Thread.MAX_PRIORITY);
        // Started after the device so its first read finds the device running; a thread can start
        // once, hence once per initRecorder.
        mWriteVoiceDataThread.start();

        // 4. 设置录音状态为录音
        this.isRecording = true;
        CloudLog.i(TAG, "startRecorder(): leave");
    }

    @Override
    public int read(byte[] voiceData, int offset, int len) {
        // -1 means not recording or a device read error; 0 means no data yet and comes after a 50
        // ms pause, so a polling caller does not spin.
        int readLen = -1;
        // 1. 判断当前录音设备状态
        if (isRecording && !readFromLocalRecorderError) {
            // 2. 从缓冲区里面读取数据
            readLen = operateBuffer(voiceData, offset, len, OPERATE_BUFFER_FLAG_READ);
            // 3. 没有数据时稍作等待
            if (readLen == 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return readLen;
    }

    @Override
    public void stopRecorder() {
    		CloudLog.i(TAG, "stopRecorder(): enter");
        // 1. 停止装载音频数据线程
        try {
            if (mWriteVoiceDataThread != null) {
                mWriteVoiceDataThread.cancel();
                // join waits for the loader to leave its loop, so the device is stopped only after
                // its last read and append.
                mWriteVoiceDataThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 2. 停止录音
        if (mAudioRecorder != null) {
            mAudioRecorder.stopRecorder();
        }
        // 3. 释放变量
        readFromLocalRecorderError = false;
        // Bytes not yet read stay in mVoiceBuffer, but read returns -1 from now on because
        // isRecording is false.
        isRecording = false;
        CloudLog.i(TAG, "stopRecorder(): leave");
    }

    @Override
    public void releaseRecorder() {
    		CloudLog.i(TAG, "releaseRecorder(): enter");
        // Stops first if still recording, so the loader is joined before the device is released.
        if (isRecording) {
            stopRecorder();
        }
        if (mAudioRecorder != null) {
            mAudioRecorder.releaseRecorder();
        }
        
        // 释放缓存空间
        mVoiceBuffer = null;
        mVoiceHead   = 0;
        mVoiceTail   = 0;
        
        System.gc();
        
        CloudLog.i(TAG, "releaseRecorder(): leave");
    }

}
