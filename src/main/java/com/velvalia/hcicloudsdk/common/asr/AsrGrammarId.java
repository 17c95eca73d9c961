package com.velvalia.hcicloudsdk.common.asr;

/**
 * The id that the engine gives a loaded grammar.
 */
public class AsrGrammarId {

	private int grammarId;

	public int getGrammarId() {
		return grammarId;
	}

	public void setGrammarId(int grammarId) {
		this.grammarId = grammarId;
	}
}
