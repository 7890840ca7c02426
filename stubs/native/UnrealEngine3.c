/*
 * Stand-in for the native game engine (libUnrealEngine3.so), which is not rebuilt here.
 * It implements every native method of UE3JavaApp and NvSecureInterfaceUtil: each call appends
 * one line (method name and arguments) to the log file named by the environment variable
 * UE3_NATIVE_LOG or the system property ue3.native.log (stderr when neither is set), and returns
 * a value that lets the Java side go on (true, 0 = NVSI_OK, a short graphics path).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void logcall(JNIEnv *env, const char *fmt, ...)
{
	char path[1024] = "";
	const char *p = getenv("UE3_NATIVE_LOG");
	if (p == NULL) {
		jclass sys = (*env)->FindClass(env, "java/lang/System");
		jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
		jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "ue3.native.log"));
		if (v != NULL) {
			const char *s = (*env)->GetStringUTFChars(env, v, NULL);
			snprintf(path, sizeof(path), "%s", s);
			(*env)->ReleaseStringUTFChars(env, v, s);
			p = path;
		}
	}
	FILE *out = p != NULL ? fopen(p, "a") : stderr;
	if (out == NULL)
		out = stderr;
	va_list args;
	va_start(args, fmt);
	vfprintf(out, fmt, args);
	va_end(args);
	fputc('\n', out);
	if (out != stderr)
		fclose(out);
	else
		fflush(out);
}

/* Copies a Java string into buf ("null" for null). */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
	if (s == NULL)
		return "null";
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return buf;
}

#define UE3(ret, name) JNIEXPORT ret JNICALL Java_com_velvaro_BorderlandsTPS_UE3JavaApp_##name
#define NVSI(name) JNIEXPORT void JNICALL Java_com_jalnozo_nvsi_NvSecureInterfaceUtil_##name

UE3(jboolean, NativeCallback_1Init)(JNIEnv *env, jobject self, jint w, jint h, jfloat size, jboolean paused, jobject assets, jboolean remd, jint ram, jboolean tv)
{
	logcall(env, "NativeCallback_Init %d %d %.2f %d %s %d %d %d", w, h, size, paused, assets ? "assets" : "null", remd, ram, tv);
	return JNI_TRUE;
}

UE3(void, NativeCallback_1PostInitUpdate)(JNIEnv *env, jobject self, jobject surface, jint w, jint h)
{
	logcall(env, "NativeCallback_PostInitUpdate %s %d %d", surface ? "surface" : "null", w, h);
}

UE3(jboolean, NativeCallback_1onPause)(JNIEnv *env, jobject self)
{
	logcall(env, "NativeCallback_onPause");
	return JNI_TRUE;
}

UE3(jboolean, NativeCallback_1onResume)(JNIEnv *env, jobject self)
{
	logcall(env, "NativeCallback_onResume");
	return JNI_TRUE;
}

UE3(void, NativeCallback_1Render)(JNIEnv *env, jobject self, jint dpiX, jint dpiY)
{
	logcall(env, "NativeCallback_Render %d %d", dpiX, dpiY);
}

UE3(void, NativeCallback_1PostVSync)(JNIEnv *env, jobject self, jlong t)
{
	logcall(env, "NativeCallback_PostVSync %lld", (long long)t);
}

UE3(jboolean, NativeCallback_1InterruptionChanged)(JNIEnv *env, jobject self, jboolean paused)
{
	logcall(env, "NativeCallback_InterruptionChanged %d", paused);
	return JNI_TRUE;
}

UE3(void, NativeCallback_1Cleanup)(JNIEnv *env, jobject self)
{
	logcall(env, "NativeCallback_Cleanup");
}

UE3(jboolean, NativeCallback_1KeyEvent)(JNIEnv *env, jobject self, jint id, jint type, jint key, jint unicode, jlong t)
{
	logcall(env, "NativeCallback_KeyEvent %d %d %d %d %lld", id, type, key, unicode, (long long)t);
	return JNI_TRUE;
}

UE3(jboolean, NativeCallback_1MotionEvent)(JNIEnv *env, jobject self, jint id, jint type, jfloat hx, jfloat hy,
	jfloat a1, jfloat a2, jfloat a3, jfloat a4, jfloat ax, jfloat ay, jint inId, jlong t)
{
	logcall(env, "NativeCallback_MotionEvent %d %d %.2f %.2f %.2f %.2f %.2f %.2f %.2f %.2f %d %lld",
		id, type, hx, hy, a1, a2, a3, a4, ax, ay, inId, (long long)t);
	return JNI_TRUE;
}

UE3(jboolean, NativeCallback_1MouseEvent)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jfloat rx, jfloat ry, jint buttons1, jint buttons2, jint scroll)
{
	logcall(env, "NativeCallback_MouseEvent %d %.2f %.2f %.2f %.2f %d %d %d", id, x, y, rx, ry, buttons1, buttons2, scroll);
	return JNI_TRUE;
}

UE3(jboolean, NativeCallback_1InputEvent)(JNIEnv *env, jobject self, jint touch, jint x, jint y, jint finger, jlong t)
{
	logcall(env, "NativeCallback_InputEvent %d %d %d %d %lld", touch, x, y, finger, (long long)t);
	return JNI_TRUE;
}

UE3(jboolean, NativeCallback_1SystemStats)(JNIEnv *env, jobject self, jlong mem, jint cpu)
{
	logcall(env, "NativeCallback_SystemStats %lld %d", (long long)mem, cpu);
	return JNI_TRUE;
}

UE3(jint, NativeCallback_1nvsiInitWrapper)(JNIEnv *env, jobject self, jint mode)
{
	logcall(env, "NativeCallback_nvsiInitWrapper %d", mode);
	return 0;
}

#define NVSI_WRAPPER(name) \
	UE3(jint, NativeCallback_1nvsi##name##Wrapper)(JNIEnv *env, jobject self) \
	{ \
		logcall(env, "NativeCallback_nvsi" #name "Wrapper"); \
		return 0; \
	}
NVSI_WRAPPER(Lock)
NVSI_WRAPPER(Unlock)
NVSI_WRAPPER(Pause)
NVSI_WRAPPER(Resume)
NVSI_WRAPPER(CheckStatus)
NVSI_WRAPPER(Close)

UE3(void, NativeCallback_1MovieFinished)(JNIEnv *env, jobject self)
{
	logcall(env, "NativeCallback_MovieFinished");
}

UE3(void, NativeCallback_1KeyboardFinished)(JNIEnv *env, jobject self, jstring text, jboolean canceled)
{
	char buf[512];
	logcall(env, "NativeCallback_KeyboardFinished %s %d", str(env, text, buf, sizeof(buf)), canceled);
}

UE3(jboolean, NativeCallback_1DeviceEvent)(JNIEnv *env, jobject self, jint id, jint type, jboolean connected)
{
	logcall(env, "NativeCallback_DeviceEvent %d %d %d", id, type, connected);
	return JNI_TRUE;
}

UE3(void, NativeCallback_1LanguageSet)(JNIEnv *env, jobject self, jstring lang)
{
	char buf[64];
	logcall(env, "NativeCallback_LanguageSet %s", str(env, lang, buf, sizeof(buf)));
}

UE3(void, NativeCallback_1NetworkUpdate)(JNIEnv *env, jobject self, jboolean connected, jboolean wifi, jlong ip)
{
	logcall(env, "NativeCallback_NetworkUpdate %d %d %lld", connected, wifi, (long long)ip);
}

UE3(jstring, NativeCallback_1GetGraphicsPath)(JNIEnv *env, jobject self)
{
	logcall(env, "NativeCallback_GetGraphicsPath");
	return (*env)->NewStringUTF(env, "GLES2");
}

UE3(void, NativeCallback_1ForceGarbageCollection)(JNIEnv *env, jobject self, jboolean lowVidmem)
{
	logcall(env, "NativeCallback_ForceGarbageCollection %d", lowVidmem);
}

UE3(void, NativeCallback_1SignInChanged)(JNIEnv *env, jobject self, jboolean in, jstring id, jstring name, jint age, jobjectArray friends, jstring token)
{
	char b1[256], b2[256], b3[256];
	int count = friends != NULL ? (*env)->GetArrayLength(env, friends) : -1;
	logcall(env, "NativeCallback_SignInChanged %d %s %s %d %d %s", in, str(env, id, b1, sizeof(b1)),
		str(env, name, b2, sizeof(b2)), age, count, str(env, token, b3, sizeof(b3)));
}

UE3(void, NativeCallback_1ContentPurchased)(JNIEnv *env, jobject self, jstring product)
{
	char buf[256];
	logcall(env, "NativeCallback_ContentPurchased %s", str(env, product, buf, sizeof(buf)));
}

NVSI(native_1nvsiCancelVerification)(JNIEnv *env, jobject self)
{
	logcall(env, "native_nvsiCancelVerification");
}

NVSI(native_1nvsiForceRecheck)(JNIEnv *env, jobject self, jint flags)
{
	logcall(env, "native_nvsiForceRecheck %d", flags);
}

NVSI(native_1nvsiOnScreenOff)(JNIEnv *env, jobject self)
{
	logcall(env, "native_nvsiOnScreenOff");
}
