package com.brisabex.android.net.sip;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the JNI codec classes loaded by the application class loader instead of the
 * sandbox's: a JNI library can belong to one class loader only, so every test (plain or
 * Robolectric) must load the codec libraries through the same one. Classes are named one by one,
 * since Robolectric reuses a sandbox whose configuration differs only in packages.
 */
public class NativeCodecRunner extends RobolectricTestRunner {
	public NativeCodecRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		for (String name : new String[] { "G711Decoder", "G711Encoder", "SpeexDecoder", "SpeexEncoder", "iLBCDecoder", "iLBCEncoder" })
			builder.doNotAcquireClass("com.brisabex.android.codec." + name);
		return builder.build();
	}
}
