package com.velvalia.hcicloudsdk.common.asr;

import com.velvalia.hcicloudsdk.common.BaseConfig;

/**
 * A recognition config: capKey, audioFormat, realtime and the other key=value items.
 */
public class AsrConfig extends BaseConfig {
}
