/*
 * JNI library "g711" behind com.brisabex.android.codec.G711Encoder and G711Decoder:
 * G.711 mu-law (alaw false) and A-law (alaw true) over little-endian 16-bit PCM.
 * The conversions are the standard segment/quantization routines of ITU-T G.711.
 */
#include <jni.h>
#include <stdlib.h>

#include "ulaw.h"

static const int seg_aend[8] = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };

static unsigned char linear2alaw(int pcm)
{
	int mask, seg, aval;

	if (pcm >= 0) {
		mask = 0xD5;
	} else {
		mask = 0x55;
		pcm = -pcm - 1;
	}
	pcm >>= 3;
	for (seg = 0; seg < 8 && pcm > seg_aend[seg]; seg++)
		;
	if (seg >= 8)
		return (unsigned char)(0x7F ^ mask);
	aval = seg << 4;
	if (seg < 2)
		aval |= (pcm >> 1) & 0x0F;
	else
		aval |= (pcm >> seg) & 0x0F;
	return (unsigned char)(aval ^ mask);
}

static int alaw2linear(unsigned char a)
{
	int t, seg;

	a ^= 0x55;
	t = (a & 0x0F) << 4;
	seg = (a & 0x70) >> 4;
	switch (seg) {
	case 0:
		t += 8;
		break;
	case 1:
		t += 0x108;
		break;
	default:
		t += 0x108;
		t <<= seg - 1;
	}
	return (a & 0x80) ? t : -t;
}

/* slen bytes of PCM at src[sindex] become slen / 2 code bytes at dst[dindex], at most dlen. */
JNIEXPORT void JNICALL Java_com_brisabex_android_codec_G711Encoder_encode(JNIEnv *env, jobject obj, jboolean alaw,
		jbyteArray src, jint sindex, jint slen, jbyteArray dst, jint dindex, jint dlen)
{
	int n = slen / 2, i;
	unsigned char *in, *out;

	if (n > dlen)
		n = dlen;
	if (n <= 0)
		return;
	in = malloc(n * 2);
	out = malloc(n);
	if (in != NULL && out != NULL) {
		(*env)->GetByteArrayRegion(env, src, sindex, n * 2, (jbyte *)in);
		if (!(*env)->ExceptionCheck(env)) {
			for (i = 0; i < n; i++) {
				int pcm = (short)(in[2 * i] | (in[2 * i + 1] << 8));
				out[i] = alaw ? linear2alaw(pcm) : linear2ulaw(pcm);
			}
			(*env)->SetByteArrayRegion(env, dst, dindex, n, (jbyte *)out);
		}
	}
	free(in);
	free(out);
}

/* slen code bytes at src[sindex] become 2 * slen bytes of PCM at dst[dindex], at most dlen. */
JNIEXPORT void JNICALL Java_com_brisabex_android_codec_G711Decoder_decode(JNIEnv *env, jobject obj, jboolean alaw,
		jbyteArray src, jint sindex, jint slen, jbyteArray dst, jint dindex, jint dlen)
{
	int n = slen, i;
	unsigned char *in, *out;

	if (n > dlen / 2)
		n = dlen / 2;
	if (n <= 0)
		return;
	in = malloc(n);
	out = malloc(n * 2);
	if (in != NULL && out != NULL) {
		(*env)->GetByteArrayRegion(env, src, sindex, n, (jbyte *)in);
		if (!(*env)->ExceptionCheck(env)) {
			for (i = 0; i < n; i++) {
				int pcm = alaw ? alaw2linear(in[i]) : ulaw2linear(in[i]);
				out[2 * i] = (unsigned char)(pcm & 0xFF);
				out[2 * i + 1] = (unsigned char)((pcm >> 8) & 0xFF);
			}
			(*env)->SetByteArrayRegion(env, dst, dindex, n * 2, (jbyte *)out);
		}
	}
	free(in);
	free(out);
}
