/*
 * Stand-in for the offline synthesizer's native library (ttsoff), which can't be had here. It
 * carries SynthesizerJNI's four natives and does the engine's part plainly: init reads the voice
 * data ("SGVOICE <base Hz> <ms per character>") through the descriptor, offset and length it is
 * given; textparse takes a sentence; synthesize returns that sentence's audio as 16 kHz 16-bit
 * mono PCM, one tone per character that is spoken, piece by piece, then an empty array.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define RATE 16000

static int base_hz;
static int char_ms;
static jchar *text;
static jsize text_len;
static jsize text_pos;

static int spoken(jchar c)
{
	if (c < 0x80)
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	/* general, CJK and full-width punctuation say nothing */
	return !(c >= 0x2000 && c <= 0x206f) && !(c >= 0x3000 && c <= 0x303f)
		&& !(c >= 0xff00 && c <= 0xff20);
}

JNIEXPORT jboolean JNICALL Java_com_evrovan_tts_offline_SynthesizerJNI_init(JNIEnv *env,
	jobject self, jobject assets, jobject fd, jlong offset, jlong len)
{
	char head[64] = {0};
	jclass cls;
	jfieldID field;
	ssize_t n;

	if (fd == NULL || len <= 0)
		return JNI_FALSE;
	cls = (*env)->GetObjectClass(env, fd);
	field = (*env)->GetFieldID(env, cls, "descriptor", "I"); /* Android's name */
	if (field == NULL) {
		(*env)->ExceptionClear(env);
		field = (*env)->GetFieldID(env, cls, "fd", "I"); /* the host JVM's */
		if (field == NULL) {
			(*env)->ExceptionClear(env);
			return JNI_FALSE;
		}
	}
	n = pread((*env)->GetIntField(env, fd, field), head,
		len < (jlong) sizeof(head) - 1 ? (size_t) len : sizeof(head) - 1, (off_t) offset);
	if (n <= 0 || sscanf(head, "SGVOICE %d %d", &base_hz, &char_ms) != 2 || base_hz <= 0
		|| char_ms <= 0)
		return JNI_FALSE;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_evrovan_tts_offline_SynthesizerJNI_textparse(JNIEnv *env,
	jobject self, jstring sentence)
{
	jsize i;

	free(text);
	text = NULL;
	text_len = text_pos = 0;
	if (sentence == NULL || char_ms <= 0)
		return JNI_FALSE;
	text_len = (*env)->GetStringLength(env, sentence);
	text = malloc((text_len + 1) * sizeof(jchar));
	(*env)->GetStringRegion(env, sentence, 0, text_len, text);
	for (i = 0; i < text_len; i++)
		if (spoken(text[i]))
			return JNI_TRUE;
	text_len = 0;
	return JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_evrovan_tts_offline_SynthesizerJNI_synthesize(JNIEnv *env,
	jobject self)
{
	jbyteArray out;
	jbyte *pcm;
	int samples = RATE / 1000 * char_ms, i;
	double hz;

	while (text_pos < text_len && !spoken(text[text_pos]))
		text_pos++;
	if (text_pos >= text_len)
		return (*env)->NewByteArray(env, 0);
	hz = base_hz + (text[text_pos++] % 16) * 25;
	pcm = malloc(samples * 2);
	for (i = 0; i < samples; i++) {
		short s = (short) (8000 * sin(2 * M_PI * hz * i / RATE));
		pcm[2 * i] = (jbyte) (s & 0xff);
		pcm[2 * i + 1] = (jbyte) ((s >> 8) & 0xff);
	}
	out = (*env)->NewByteArray(env, samples * 2);
	(*env)->SetByteArrayRegion(env, out, 0, samples * 2, pcm);
	free(pcm);
	return out;
}

JNIEXPORT jboolean JNICALL Java_com_evrovan_tts_offline_SynthesizerJNI_release(JNIEnv *env,
	jobject self)
{
	free(text);
	text = NULL;
	text_len = text_pos = 0;
	return JNI_TRUE;
}
