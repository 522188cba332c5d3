/*
 * JNI library "speex" behind com.brisabex.android.codec.SpeexEncoder and SpeexDecoder, over the
 * system libspeex (linked as libspeex.so.1, since this library has the same short name).
 * mode 0 is narrowband (8 kHz, 160-sample frames), 1 is wideband (16 kHz, 320-sample frames);
 * PCM is little-endian 16-bit. A handle is a pointer to a struct speex_codec; release(0) does
 * nothing, because the Java finalizers release again after release() zeroed the handle.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <speex/speex.h>

struct speex_codec {
	SpeexBits bits;
	void *state;
	int frame_size;
};

static const SpeexMode *speex_mode(int mode)
{
	return speex_lib_get_mode(mode == 1 ? SPEEX_MODEID_WB : SPEEX_MODEID_NB);
}

static jlong codec_allocate(void)
{
	struct speex_codec *c = calloc(1, sizeof(struct speex_codec));

	if (c != NULL)
		speex_bits_init(&c->bits);
	return (jlong)(intptr_t)c;
}

static void codec_release(jlong h, void (*destroy)(void *))
{
	struct speex_codec *c = (struct speex_codec *)(intptr_t)h;

	if (c == NULL)
		return;
	if (c->state != NULL)
		destroy(c->state);
	speex_bits_destroy(&c->bits);
	free(c);
}

JNIEXPORT jlong JNICALL Java_com_brisabex_android_codec_SpeexEncoder_allocate(JNIEnv *env, jobject obj)
{
	return codec_allocate();
}

JNIEXPORT void JNICALL Java_com_brisabex_android_codec_SpeexEncoder_release(JNIEnv *env, jobject obj, jlong h)
{
	codec_release(h, speex_encoder_destroy);
}

/* Returns 0, or -1 without a handle or state. */
JNIEXPORT jint JNICALL Java_com_brisabex_android_codec_SpeexEncoder_initialize(JNIEnv *env, jobject obj, jlong h,
		jint cq, jint mode)
{
	struct speex_codec *c = (struct speex_codec *)(intptr_t)h;
	int quality = cq;

	if (c == NULL)
		return -1;
	if (c->state != NULL)
		speex_encoder_destroy(c->state);
	c->state = speex_encoder_init(speex_mode(mode));
	if (c->state == NULL)
		return -1;
	speex_encoder_ctl(c->state, SPEEX_SET_QUALITY, &quality);
	speex_encoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frame_size);
	return 0;
}

/* Encodes every whole frame of the slen PCM bytes into one packet; returns its length in bytes. */
JNIEXPORT jint JNICALL Java_com_brisabex_android_codec_SpeexEncoder_encode(JNIEnv *env, jobject obj, jlong h,
		jbyteArray src, jint sindex, jint slen, jbyteArray dst, jint dindex, jint dlen)
{
	struct speex_codec *c = (struct speex_codec *)(intptr_t)h;
	int frames, i, j, n = 0;
	unsigned char *in;
	spx_int16_t *pcm;
	char *out;

	if (c == NULL || c->state == NULL || dlen <= 0)
		return -1;
	frames = slen / (2 * c->frame_size);
	in = malloc(frames * 2 * c->frame_size + 1);
	pcm = malloc(c->frame_size * sizeof(spx_int16_t));
	out = malloc(dlen);
	if (in != NULL && pcm != NULL && out != NULL) {
		(*env)->GetByteArrayRegion(env, src, sindex, frames * 2 * c->frame_size, (jbyte *)in);
		if (!(*env)->ExceptionCheck(env)) {
			speex_bits_reset(&c->bits);
			for (i = 0; i < frames; i++) {
				unsigned char *f = in + i * 2 * c->frame_size;
				for (j = 0; j < c->frame_size; j++)
					pcm[j] = (spx_int16_t)(f[2 * j] | (f[2 * j + 1] << 8));
				speex_encode_int(c->state, pcm, &c->bits);
			}
			n = speex_bits_write(&c->bits, out, dlen);
			(*env)->SetByteArrayRegion(env, dst, dindex, n, (jbyte *)out);
		}
	}
	free(in);
	free(pcm);
	free(out);
	return n;
}

JNIEXPORT jlong JNICALL Java_com_brisabex_android_codec_SpeexDecoder_allocate(JNIEnv *env, jobject obj)
{
	return codec_allocate();
}

JNIEXPORT void JNICALL Java_com_brisabex_android_codec_SpeexDecoder_release(JNIEnv *env, jobject obj, jlong h)
{
	codec_release(h, speex_decoder_destroy);
}

/* Returns 0, or -1 without a handle or state. */
JNIEXPORT jint JNICALL Java_com_brisabex_android_codec_SpeexDecoder_initialize(JNIEnv *env, jobject obj, jlong h,
		jint enhancement, jint mode)
{
	struct speex_codec *c = (struct speex_codec *)(intptr_t)h;
	int enh = enhancement;

	if (c == NULL)
		return -1;
	if (c->state != NULL)
		speex_decoder_destroy(c->state);
	c->state = speex_decoder_init(speex_mode(mode));
	if (c->state == NULL)
		return -1;
	speex_decoder_ctl(c->state, SPEEX_SET_ENH, &enh);
	speex_decoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frame_size);
	return 0;
}

/* Decodes the frames of one packet; returns the number of PCM bytes written, at most dlen. */
JNIEXPORT jint JNICALL Java_com_brisabex_android_codec_SpeexDecoder_decode(JNIEnv *env, jobject obj, jlong h,
		jbyteArray src, jint sindex, jint slen, jbyteArray dst, jint dindex, jint dlen)
{
	struct speex_codec *c = (struct speex_codec *)(intptr_t)h;
	int j, n = 0;
	char *in;
	spx_int16_t *pcm;
	unsigned char *out;

	if (c == NULL || c->state == NULL || slen <= 0)
		return -1;
	in = malloc(slen);
	pcm = malloc(c->frame_size * sizeof(spx_int16_t));
	out = malloc(dlen > 0 ? dlen : 1);
	if (in != NULL && pcm != NULL && out != NULL) {
		(*env)->GetByteArrayRegion(env, src, sindex, slen, (jbyte *)in);
		if (!(*env)->ExceptionCheck(env)) {
			speex_bits_read_from(&c->bits, in, slen);
			while (n + 2 * c->frame_size <= dlen && speex_bits_remaining(&c->bits) >= 5
					&& speex_decode_int(c->state, &c->bits, pcm) == 0) {
				for (j = 0; j < c->frame_size; j++) {
					out[n++] = (unsigned char)(pcm[j] & 0xFF);
					out[n++] = (unsigned char)((pcm[j] >> 8) & 0xFF);
				}
			}
			(*env)->SetByteArrayRegion(env, dst, dindex, n, (jbyte *)out);
		}
	}
	free(in);
	free(pcm);
	free(out);
	return n;
}
