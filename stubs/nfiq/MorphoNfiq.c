/*
 * Stand-in for the native NFIQ library libMorphoNfiq that com.jalravik.nfiqscore.Nfiq loads: not the
 * real thing, which is not served. It lets Nfiq load and does not assess fingerprint quality:
 * getNfiq answers Nfiq.FAILURE (-11) for every image. Built by the pom (gcc, the JDK's JNI headers)
 * into target/native, which the tests' java.library.path names.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_jalravik_nfiqscore_Nfiq_getNfiq(JNIEnv *env, jobject nfiq, jbyteArray image,
		jint width, jint height, jint wsqEncoderData, jint dpi)
{
	return -11;
}
