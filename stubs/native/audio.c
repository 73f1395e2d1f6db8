/* Stand-in for the iOS native audio layer of net.calrora.client.ios.AudioDevice: it keeps the
 * sampling rate and levels it is given, names the devices and hands out recorder and player
 * handles; no other behaviour (the host's putFrame / getFrame pumping is done by the caller). */
#include <jni.h>

static jint samplingRate = 48000;
static jfloat captureLevel = 1.0f;
static jfloat playbackLevel = 1.0f;
static jlong lastHandle = 0;

static jobjectArray names(JNIEnv *env, const char **list, int n)
{
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	int i;

	for (i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, list[i]));
	return a;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_init
	(JNIEnv *env, jobject obj, jint samplerate, jint buffersize)
{
	samplingRate = samplerate;
}

JNIEXPORT jobjectArray JNICALL Java_net_calrora_client_ios_AudioDevice_getCaptureDevices
	(JNIEnv *env, jobject obj)
{
	const char *list[] = {"Microphone"};
	return names(env, list, 1);
}

JNIEXPORT jobjectArray JNICALL Java_net_calrora_client_ios_AudioDevice_getPlaybackDevices
	(JNIEnv *env, jobject obj)
{
	const char *list[] = {"Receiver", "Speaker"};
	return names(env, list, 2);
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_routeOutputToSpeaker
	(JNIEnv *env, jobject obj, jboolean on)
{
}

JNIEXPORT jint JNICALL Java_net_calrora_client_ios_AudioDevice_getSamplingRate
	(JNIEnv *env, jobject obj)
{
	return samplingRate;
}

JNIEXPORT jboolean JNICALL Java_net_calrora_client_ios_AudioDevice_setAudioSessionActive
	(JNIEnv *env, jobject obj, jboolean active)
{
	return JNI_TRUE;
}

JNIEXPORT jfloat JNICALL Java_net_calrora_client_ios_AudioDevice_getCaptureLevel
	(JNIEnv *env, jobject obj)
{
	return captureLevel;
}

JNIEXPORT jfloat JNICALL Java_net_calrora_client_ios_AudioDevice_getPlaybackLevel
	(JNIEnv *env, jobject obj)
{
	return playbackLevel;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_setCaptureLevel
	(JNIEnv *env, jobject obj, jfloat level)
{
	captureLevel = level;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_setPlaybackLevel
	(JNIEnv *env, jobject obj, jfloat level)
{
	playbackLevel = level;
}

JNIEXPORT jlong JNICALL Java_net_calrora_client_ios_AudioDevice_startRecorder
	(JNIEnv *env, jobject obj, jint samplerate)
{
	return ++lastHandle;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_stopRecorder
	(JNIEnv *env, jobject obj, jlong handle, jboolean stop)
{
}

JNIEXPORT jlong JNICALL Java_net_calrora_client_ios_AudioDevice_startPlayer
	(JNIEnv *env, jobject obj, jint samplerate, jdouble gain)
{
	return ++lastHandle;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_AudioDevice_stopPlayer
	(JNIEnv *env, jobject obj, jlong handle, jboolean stop)
{
}
