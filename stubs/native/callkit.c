/* Stand-in for the iOS native layer (CallKit) of net.calrora.client.ios.CallKitAdapter: a new uuid
 * for each call reported, the uuid given back for every other report, and no other behaviour. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static jstring newUuid(JNIEnv *env)
{
	unsigned char b[16];
	char s[37];
	FILE *f = fopen("/dev/urandom", "rb");
	size_t n = f ? fread(b, 1, sizeof b, f) : 0;

	if (f)
		fclose(f);
	while (n < sizeof b)
		b[n++] = (unsigned char) rand();
	b[6] = (b[6] & 0x0f) | 0x40;
	b[8] = (b[8] & 0x3f) | 0x80;
	snprintf(s, sizeof s, "%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
		b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7],
		b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_CallKitAdapter_init
	(JNIEnv *env, jobject obj, jstring name, jstring image, jboolean recents)
{
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_incomingCall
	(JNIEnv *env, jobject obj, jstring number, jstring name, jboolean video)
{
	return newUuid(env);
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_outgoingCall
	(JNIEnv *env, jobject obj, jstring number, jstring name)
{
	return newUuid(env);
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_callConnected
	(JNIEnv *env, jobject obj, jstring uuid)
{
	return uuid;
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_callUpdated
	(JNIEnv *env, jobject obj, jstring uuid, jstring number, jstring name, jboolean video)
{
	return uuid;
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_holdAction
	(JNIEnv *env, jobject obj, jstring uuid, jboolean onhold)
{
	return uuid;
}

JNIEXPORT jstring JNICALL Java_net_calrora_client_ios_CallKitAdapter_callEnded
	(JNIEnv *env, jobject obj, jstring uuid, jint cause)
{
	return uuid;
}

JNIEXPORT void JNICALL Java_net_calrora_client_ios_CallKitAdapter_includeCallsInRecents
	(JNIEnv *env, jobject obj, jboolean include)
{
}
