/*
 * A stand-in for the iLBC codec library ("ilbc") behind com.brisabex.android.codec.iLBCEncoder and
 * iLBCDecoder, written from those callers: no iLBC library is served here. It has their JNI entry
 * points and the frame sizes of the two iLBC modes (20 ms: 160 samples in 38 bytes; 30 ms: 240
 * samples in 50 bytes), but carries no sound: encode writes zero bytes per frame and decode writes
 * silence. PCM is 16-bit; release(0) does nothing, since the decoder's finalizer releases again.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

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

/* Writes count * size zero bytes at dst[dindex]; returns that length. */
static jint stub_fill(JNIEnv *env, jbyteArray dst, jint dindex, int count, int size)
{
	jbyte *zero = calloc(count * size + 1, 1);

	if (zero == NULL)
		return -1;
	(*env)->SetByteArrayRegion(env, dst, dindex, count * size, zero);
	free(zero);
	return count * size;
}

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
	int frames;

	if (s == NULL)
		return -1;
	frames = slen / (2 * s->samples);
	if (frames > dlen / s->bytes)
		frames = dlen / s->bytes;
	return stub_fill(env, dst, dindex, frames, s->bytes);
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

/* Every whole encoded frame of the slen bytes gives one frame of silent PCM, as many as fit in dlen. */
JNIEXPORT jint JNICALL Java_com_brisabex_android_codec_iLBCDecoder_decode(JNIEnv *env, jobject obj, jlong h,
		jbyteArray src, jint sindex, jint slen, jbyteArray dst, jint dindex, jint dlen)
{
	struct ilbc_stub *s = (struct ilbc_stub *)(intptr_t)h;
	int frames;

	if (s == NULL)
		return -1;
	frames = slen / s->bytes;
	if (frames > dlen / (2 * s->samples))
		frames = dlen / (2 * s->samples);
	return stub_fill(env, dst, dindex, frames, 2 * s->samples);
}
