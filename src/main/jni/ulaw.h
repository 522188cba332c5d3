/*
 * G.711 mu-law conversions of 16-bit PCM samples, the standard segment/quantization routines of
 * ITU-T G.711; shared by the g711 library and the iLBC stand-in.
 */
#ifndef ULAW_H
#define ULAW_H

#define BIAS 0x84
#define CLIP 32635

static unsigned char linear2ulaw(int pcm)
{
	int sign = (pcm >> 8) & 0x80;
	int exponent, mantissa, mask;

	if (sign)
		pcm = -pcm;
	if (pcm > CLIP)
		pcm = CLIP;
	pcm += BIAS;
	exponent = 7;
	for (mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1)
		exponent--;
	mantissa = (pcm >> (exponent + 3)) & 0x0F;
	return (unsigned char)~(sign | (exponent << 4) | mantissa);
}

static int ulaw2linear(unsigned char u)
{
	int t;

	u = ~u;
	t = ((u & 0x0F) << 3) + BIAS;
	t <<= (u & 0x70) >> 4;
	return (u & 0x80) ? (BIAS - t) : (t - BIAS);
}

#endif
