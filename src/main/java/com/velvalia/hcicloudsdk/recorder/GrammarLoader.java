package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr;
import com.velvalia.hcicloudsdk.common.asr.AsrGrammarId;
import com.velvalia.hcicloudsdk.common.utils.CloudLog;

class GrammarLoader implements Runnable {
    private final String TAG = "GrammarLoader";
  
    private String mConfig;

    private String mGrammarData;

    private AsrGrammarId mGrammarId = new AsrGrammarId();
    
    private boolean mIsActive;
    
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
        
        mIsActive = true;
        // Holding mLock during the load makes getGrammarId block until loading ends, whether it
        // succeeds or fails.
        synchronized (mLock) {
            CloudLog.v(TAG, "config " + mConfig);
            CloudLog.v(TAG, "grammar " + mGrammarData);
            long startLoadGrammarTime = System.currentTimeMillis();
            errorCode = HciCloudAsr.hciAsrLoadGrammar(mConfig, mGrammarData, mGrammarId);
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
                    // Holds the grammar until release() calls notifyAll, then unloads it.
                    this.wait();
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
        // Only grammarData is compared; config is not consulted.
        if (grammarData != null && grammarData.equals(mGrammarData)) {
            return true;
        }
        return false;
    }
}
