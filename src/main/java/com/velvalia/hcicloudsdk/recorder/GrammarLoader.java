package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.asr.AsrGrammarId;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.Objects;

class GrammarLoader implements Runnable {
    private final String TAG = "GrammarLoader";
  
    private String mConfig;

    private String mGrammarData;

    private AsrGrammarId mGrammarId = new AsrGrammarId();
    
    /** Cleared by release(), which may come before run() starts. */
    private volatile boolean mIsActive = true;

    /** Set under mLock once the load has ended, whether it succeeded or failed. */
    private boolean mLoadEnded;
    
    /**
     * Zero-length array used only as a lock object.
     */
    private byte[] mLock = new byte[0];

    public GrammarLoader(String grammarData, String config) {
        mGrammarData = grammarData;
        mConfig = config;
    }

    @Override
    public void run() {
        CloudLog.i(TAG, "run() start");
        int errorCode = 0;
        
        // mLoadEnded, set under mLock, makes getGrammarId block until loading ends, whether it
        // succeeds or fails, also when it is called before this thread runs.
        synchronized (mLock) {
            CloudLog.v(TAG, "config " + mConfig);
            CloudLog.v(TAG, "grammar " + mGrammarData);
            long startLoadGrammarTime = System.currentTimeMillis();
            errorCode = HciCloudAsr.hciAsrLoadGrammar(mConfig, mGrammarData, mGrammarId);
            mLoadEnded = true;
            mLock.notifyAll();
            CloudLog.v(TAG, "loader grammar duration: " + (System.currentTimeMillis() - startLoadGrammarTime));
            
            if (errorCode != 0) {
                // 加载grammar失败
            		CloudLog.e(TAG, "load grammar failed: " + errorCode);
                // On failure nothing was loaded, so the thread ends without waiting or unloading.
                return;
            }
        }
        // If release() ran before the load finished, the wait is skipped and the grammar is
        // unloaded at once.
        if (mIsActive) {
        		CloudLog.i(TAG, "Grammar load succeed, waitting for using ... ");
            synchronized (this) {
                try {
                    // Holds the grammar until release() calls notifyAll, then unloads it. The flag is
                    // read under the lock, so a release() just before the wait is not missed.
                    while (mIsActive) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            CloudLog.i(TAG, "use grammar finished, ready to unload");
        } else {
        		CloudLog.w(TAG, "loading grammar dismiss ... ");
        }

        errorCode = HciCloudAsr.hciAsrUnloadGrammar(mGrammarId);
        
        CloudLog.i(TAG, "run() stop" + errorCode);
    }

    public AsrGrammarId getGrammarId() {
        // 等待语法加载结束
        synchronized (mLock) {
            while (!mLoadEnded) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
            return mGrammarId;
        }
    }

    public void release() {
        mIsActive = false;
        synchronized (this) {
            notifyAll();
        }
    }

    public boolean isSame(String grammarData, String config) {
        // A grammar loaded with another config is not the same.
        if (grammarData != null && grammarData.equals(mGrammarData) && Objects.equals(config, mConfig)) {
            return true;
        }
        return false;
    }
}
