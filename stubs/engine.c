/*
 * Stand-in for the native game engine that Dart_MasterApplication loads. The engine itself is a
 * whole native game engine that can't be had here; this library only lets the Java side run. It
 * holds the native methods of com.elredor.core.gui.WebView, and each reports what it received as
 * one line through java.lang.System.out (printing from C to stdout would corrupt the test
 * runner's channel).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void report(JNIEnv *env, const char *format, ...)
{
	char line[4096];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* The string's characters, or "null"; release with release_chars. */
static const char *chars(JNIEnv *env, jstring string)
{
	return string == NULL ? "null" : (*env)->GetStringUTFChars(env, string, NULL);
}

static void release_chars(JNIEnv *env, jstring string, const char *utf)
{
	if (string != NULL)
	{
		(*env)->ReleaseStringUTFChars(env, string, utf);
	}
}

JNIEXPORT void JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewProcessResultAsync(JNIEnv *env, jobject self, jlong nativePtr, jstring message)
{
	const char *utf = chars(env, message);
	report(env, "engine: result async %lld '%s'", (long long) nativePtr, utf);
	release_chars(env, message, utf);
}

JNIEXPORT void JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewProcessMessageBinary(JNIEnv *env, jobject self, jlong nativePtr, jstring message, jbyteArray data)
{
	char hex[1024] = "";
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	for (jsize i = 0; i < length && i < (jsize) (sizeof hex / 2) - 1; i++)
	{
		sprintf(hex + 2 * i, "%02x", (unsigned char) bytes[i]);
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

	const char *utf = chars(env, message);
	report(env, "engine: message binary %lld '%s' %d bytes %s", (long long) nativePtr, utf, (int) length, hex);
	release_chars(env, message, utf);
}

JNIEXPORT jstring JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewProcessMessageForResult(JNIEnv *env, jobject self, jlong nativePtr, jstring message)
{
	const char *utf = chars(env, message);
	report(env, "engine: message for result %lld '%s'", (long long) nativePtr, utf);

	/* The answer is the part after the scheme, as a JSON string. */
	const char *scheme_end = strstr(utf, "://");
	char answer[4096];
	snprintf(answer, sizeof answer, "\"%s\"", scheme_end == NULL ? utf : scheme_end + 3);
	release_chars(env, message, utf);
	return (*env)->NewStringUTF(env, answer);
}

JNIEXPORT void JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewProcessMessage(JNIEnv *env, jobject self, jlong nativePtr, jstring message)
{
	const char *utf = chars(env, message);
	report(env, "engine: message %lld '%s'", (long long) nativePtr, utf);
	release_chars(env, message, utf);
}

JNIEXPORT void JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewOnPageFailed(JNIEnv *env, jobject self, jlong nativePtr, jint errorCode, jstring description, jstring failingUrl)
{
	const char *description_utf = chars(env, description);
	const char *url_utf = chars(env, failingUrl);
	report(env, "engine: page failed %lld %d '%s' '%s'", (long long) nativePtr, (int) errorCode, description_utf, url_utf);
	release_chars(env, description, description_utf);
	release_chars(env, failingUrl, url_utf);
}

JNIEXPORT void JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewOnPageLoaded(JNIEnv *env, jobject self, jlong nativePtr)
{
	report(env, "engine: page loaded %lld", (long long) nativePtr);
}

JNIEXPORT void JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewOnPageStarted(JNIEnv *env, jobject self, jlong nativePtr)
{
	report(env, "engine: page started %lld", (long long) nativePtr);
}

JNIEXPORT void JNICALL Java_com_elredor_core_gui_WebView_nativeWebViewRestoreAllJSBindingsAndDependencies(JNIEnv *env, jobject self, jlong nativePtr)
{
	report(env, "engine: restore JS bindings %lld", (long long) nativePtr);
}
