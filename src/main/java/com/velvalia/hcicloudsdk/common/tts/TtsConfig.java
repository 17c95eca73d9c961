package com.velvalia.hcicloudsdk.common.tts;

import com.velvalia.hcicloudsdk.common.BaseConfig;

/**
 * A text-to-speech config: capKey, audioFormat and the other key=value items.
 */
public class TtsConfig extends BaseConfig {
}
