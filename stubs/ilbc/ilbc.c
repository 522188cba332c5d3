/*
 * A stand-in for the iLBC codec library ("ilbc") behind com.brisabex.android.codec.iLBCEncoder and
 * iLBCDecoder, written from those callers: no iLBC library is served here. It has their JNI entry
 * points and the frame sizes of the two iLBC modes (20 ms: 160 samples in 38 bytes; 30 ms: 240
 * samples in 50 bytes), but a plain coding of its own: each encoded frame holds every fifth sample
 * of the frame, mu-law companded to 8 bits (32 bytes of 38, or 48 of 50; the rest are zero), and
 * decode gives that band back at the full 8 kHz rate by drawing straight lines between those
 * samples. Sound below 800 Hz comes through. PCM is little-endian 16-bit; release(0) does nothing,
 * since the decoder's finalizer releases again.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include "ulaw.h"

struct ilbc_stub {
	int samples; /* samples per frame */
	int bytes;   /* bytes per encoded frame */
};

static jlong stub_allocate(void)
{
	struct ilbc_stub *s = calloc(1, sizeof(struct ilbc_stub));

	if (s != NULL) {
		s->samples = 240;
		s->bytes = 50;
	}
	return (jlong)(intptr_t)s;
}

static void stub_release(jlong h)
{
	free((struct ilbc_stub *)(intptr_t)h);
}

/* mode is FRAME_SIZE_20MS or FRAME_SIZE_30MS; returns 0, or -1 for another mode. */
static jint stub_initialize(jlong h, jint mode)
{
	struct ilbc_stub *s = (struct ilbc_stub *)(intptr_t)h;

	if (s == NULL || (mode != 20 && mode != 30))
		return -1;
	s->samples = mode == 20 ? 160 : 240;
	s->bytes = mode == 20 ? 38 : 50;
	return 0;
}

#define STEP 5 /* one sample kept of every five */

JNIEXPORT jlong JNICALL Java_com_brisabex_android_codec_iLBCEncoder_allocate(JNIEnv *env, jobject obj)
{
	return stub_allocate();
}

JNIEXPORT void JNICALL Java_com_brisabex_android_codec_iLBCEncoder_release(JNIEnv *env, jobject obj, jlong h)
{
	stub_release(h);
}

JNIEXPORT jint JNICALL Java_com_brisabex_android_codec_iLBCEncoder_initialize(JNIEnv *env, jobject obj, jlong h, jint mode)
{
	return stub_initialize(h, mode);
}

/* Every whole frame of the slen PCM bytes gives one encoded frame, as many as fit in dlen. */
JNIEXPORT jint JNICALL Java_com_brisabex_android_codec_iLBCEncoder_encode(JNIEnv *env, jobject obj, jlong h,
		jbyteArray src, jint sindex, jint slen, jbyteArray dst, jint dindex, jint dlen)
{
	struct ilbc_stub *s = (struct ilbc_stub *)(intptr_t)h;
	int frames, f, k;
	unsigned char *in, *out;

	if (s == NULL)
		return -1;
	frames = slen / (2 * s->samples);
	if (frames > dlen / s->bytes)
		frames = dlen / s->bytes;
	/* the frames' PCM, then their encoded bytes */
	in = calloc(frames * (2 * s->samples + s->bytes) + 1, 1);
	if (in == NULL)
		return -1;
	out = in + frames * 2 * s->samples;
	(*env)->GetByteArrayRegion(env, src, sindex, frames * 2 * s->samples, (jbyte *)in);
	for (f = 0; f < frames; f++)
		for (k = 0; k < s->samples / STEP; k++) {
			unsigned char *pcm = in + 2 * (f * s->samples + k * STEP);
			out[f * s->bytes + k] = linear2ulaw((short)(pcm[0] | (pcm[1] << 8)));
		}
	(*env)->SetByteArrayRegion(env, dst, dindex, frames * s->bytes, (jbyte *)out);
	free(in);
	return frames * s->bytes;
}

JNIEXPORT jlong JNICALL Java_com_brisabex_android_codec_iLBCDecoder_allocate(JNIEnv *env, jobject obj)
{
	return stub_allocate();
}

JNIEXPORT void JNICALL Java_com_brisabex_android_codec_iLBCDecoder_release(JNIEnv *env, jobject obj, jlong h)
{
	stub_release(h);
}

JNIEXPORT jint JNICALL Java_com_brisabex_android_codec_iLBCDecoder_initialize(JNIEnv *env, jobject obj, jlong h, jint mode)
{
	return stub_initialize(h, mode);
}

/* Every whole encoded frame of the slen bytes gives one frame of PCM, as many as fit in dlen. */
JNIEXPORT jint JNICALL Java_com_brisabex_android_codec_iLBCDecoder_decode(JNIEnv *env, jobject obj, jlong h,
		jbyteArray src, jint sindex, jint slen, jbyteArray dst, jint dindex, jint dlen)
{
	struct ilbc_stub *s = (struct ilbc_stub *)(intptr_t)h;
	int frames, f, i;
	unsigned char *in, *out;

	if (s == NULL)
		return -1;
	frames = slen / s->bytes;
	if (frames > dlen / (2 * s->samples))
		frames = dlen / (2 * s->samples);
	/* the encoded frames, then their PCM */
	in = malloc(frames * (s->bytes + 2 * s->samples) + 1);
	if (in == NULL)
		return -1;
	out = in + frames * s->bytes;
	(*env)->GetByteArrayRegion(env, src, sindex, frames * s->bytes, (jbyte *)in);
	for (f = 0; f < frames; f++) {
		unsigned char *code = in + f * s->bytes;
		int points = s->samples / STEP;

		for (i = 0; i < s->samples; i++) {
			/* between kept samples k and k + 1; the frame's last one is held */
			int k = i / STEP, a = ulaw2linear(code[k]);
			int b = k + 1 < points ? ulaw2linear(code[k + 1]) : a;
			int pcm = a + (b - a) * (i % STEP) / STEP;

			out[2 * (f * s->samples + i)] = (unsigned char)(pcm & 0xFF);
			out[2 * (f * s->samples + i) + 1] = (unsigned char)((pcm >> 8) & 0xFF);
		}
	}
	(*env)->SetByteArrayRegion(env, dst, dindex, frames * 2 * s->samples, (jbyte *)out);
	free(in);
	return frames * 2 * s->samples;
}
