/*
 * JNI library yuv2rgb: converts a camera preview frame in NV21 (a full Y plane followed by
 * interleaved V/U at half resolution) into ARGB_8888 pixels for Bitmap.setPixels.
 */
#include <jni.h>

static int clamp(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

JNIEXPORT void JNICALL Java_com_brisabex_realityvision_android_TransmitActivity_convertYUV420toRGB32(
    JNIEnv *env, jobject obj, jbyteArray yuv, jintArray outPixels, jint width, jint height)
{
    jbyte *in = (*env)->GetByteArrayElements(env, yuv, NULL);
    jint *out = (*env)->GetIntArrayElements(env, outPixels, NULL);
    const unsigned char *y = (const unsigned char *) in;
    const unsigned char *vu = y + width * height;
    int row, col;

    for (row = 0; row < height; row++)
    {
        for (col = 0; col < width; col++)
        {
            int c = y[row * width + col] - 16;
            int i = (row >> 1) * width + (col & ~1);
            int d = vu[i + 1] - 128; /* U */
            int e = vu[i] - 128;     /* V */
            int r, g, b;

            if (c < 0)
                c = 0;
            r = clamp((298 * c + 409 * e + 128) >> 8);
            g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
            b = clamp((298 * c + 516 * d + 128) >> 8);
            out[row * width + col] = (jint) (0xff000000u | (r << 16) | (g << 8) | b);
        }
    }

    (*env)->ReleaseIntArrayElements(env, outPixels, out, 0);
    (*env)->ReleaseByteArrayElements(env, yuv, in, JNI_ABORT);
}
