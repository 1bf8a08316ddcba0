/*
 * Stand-in for the native game engine (libgbox3: renderer and script VM), which is not rebuilt.
 * It implements every native method that the Java code calls and does no game work: each call
 * writes one line, "name(arg, arg, ...)", to standard output and, when the environment variable
 * GBOX3_LOG names a file, appends the same line there, so that tests and the start can read what
 * the engine received. Strings are written as given (null for null), int and float arrays with
 * their values, byte arrays as bytes[length]. Calls that return an int return 0, except AppPause,
 * which returns the number in GBOX3_PAUSE_MS when that is set (the engine's request to keep
 * ticking while paused).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct {
	char *text;
	size_t len, cap;
} Line;

static void put(Line *line, const char *s)
{
	size_t n = strlen(s);
	if (line->len + n + 1 > line->cap) {
		line->cap = (line->len + n + 1) * 2;
		line->text = realloc(line->text, line->cap);
	}
	memcpy(line->text + line->len, s, n + 1);
	line->len += n;
}

static void put_number(Line *line, const char *format, double value)
{
	char buf[64];
	snprintf(buf, sizeof buf, format, value);
	put(line, buf);
}

/*
 * kinds: s jstring, o object, i jint, f jfloat, I jintArray, F jfloatArray, B jbyteArray.
 */
static void log_call(JNIEnv *env, const char *name, const char *kinds, ...)
{
	Line line = { NULL, 0, 0 };
	char buf[64];
	va_list ap;
	va_start(ap, kinds);
	put(&line, name);
	put(&line, "(");
	for (const char *k = kinds; *k; k++) {
		if (k != kinds)
			put(&line, ", ");
		switch (*k) {
		case 'i':
			snprintf(buf, sizeof buf, "%d", va_arg(ap, int));
			put(&line, buf);
			break;
		case 'f':
			put_number(&line, "%g", va_arg(ap, double));
			break;
		default: {
			jobject obj = va_arg(ap, jobject);
			if (obj == NULL) {
				put(&line, "null");
			} else if (*k == 's') {
				const char *chars = (*env)->GetStringUTFChars(env, (jstring)obj, NULL);
				put(&line, chars);
				(*env)->ReleaseStringUTFChars(env, (jstring)obj, chars);
			} else if (*k == 'B') {
				snprintf(buf, sizeof buf, "bytes[%d]", (int)(*env)->GetArrayLength(env, (jarray)obj));
				put(&line, buf);
			} else if (*k == 'I' || *k == 'F') {
				jsize n = (*env)->GetArrayLength(env, (jarray)obj);
				put(&line, "[");
				for (jsize i = 0; i < n; i++) {
					if (i > 0)
						put(&line, ", ");
					if (*k == 'I') {
						jint v;
						(*env)->GetIntArrayRegion(env, (jintArray)obj, i, 1, &v);
						put_number(&line, "%.0f", v);
					} else {
						jfloat v;
						(*env)->GetFloatArrayRegion(env, (jfloatArray)obj, i, 1, &v);
						put_number(&line, "%g", v);
					}
				}
				put(&line, "]");
			} else {
				jclass cls = (*env)->GetObjectClass(env, obj);
				jclass clsClass = (*env)->GetObjectClass(env, cls);
				jmethodID getName = (*env)->GetMethodID(env, clsClass, "getSimpleName", "()Ljava/lang/String;");
				jstring cname = (jstring)(*env)->CallObjectMethod(env, cls, getName);
				const char *chars = (*env)->GetStringUTFChars(env, cname, NULL);
				put(&line, chars);
				(*env)->ReleaseStringUTFChars(env, cname, chars);
			}
		}
		}
	}
	va_end(ap);
	put(&line, ")\n");

	pthread_mutex_lock(&log_lock);
	fputs(line.text, stdout);
	fflush(stdout);
	const char *path = getenv("GBOX3_LOG");
	if (path != NULL && *path) {
		FILE *f = fopen(path, "a");
		if (f != NULL) {
			fputs(line.text, f);
			fclose(f);
		}
	}
	pthread_mutex_unlock(&log_lock);
	free(line.text);
}

#define LIB(name) Java_com_android_gbox3_GBox3Lib_##name
#define SDK(name) Java_com_zenranex_sdk_GameSDK_##name
#define IME(name) Java_com_android_gbox3_GBoxTextInputWraper_##name

/* com.android.gbox3.GBox3Lib */
JNIEXPORT void JNICALL LIB(InitGL)(JNIEnv *env, jclass c) { log_call(env, "InitGL", ""); }
JNIEXPORT void JNICALL LIB(SetGLSize)(JNIEnv *env, jclass c, jint w, jint h) { log_call(env, "SetGLSize", "ii", w, h); }
JNIEXPORT void JNICALL LIB(create)(JNIEnv *env, jclass c, jobject mgr, jstring codepath, jstring appdir, jint width, jint height, jint aplevel)
{
	log_call(env, "create", "ossiii", mgr, codepath, appdir, width, height, aplevel);
}
JNIEXPORT jint JNICALL LIB(step)(JNIEnv *env, jclass c, jint msel) { log_call(env, "step", "i", msel); return 0; }
JNIEXPORT jint JNICALL LIB(AppPause)(JNIEnv *env, jclass c)
{
	log_call(env, "AppPause", "");
	const char *ms = getenv("GBOX3_PAUSE_MS");
	return ms != NULL ? atoi(ms) : 0;
}
JNIEXPORT void JNICALL LIB(AppResume)(JNIEnv *env, jclass c) { log_call(env, "AppResume", ""); }
JNIEXPORT jint JNICALL LIB(PauseRun)(JNIEnv *env, jclass c) { log_call(env, "PauseRun", ""); return 0; }
JNIEXPORT void JNICALL LIB(setDeviceInfo)(JNIEnv *env, jclass c, jstring model, jstring brand, jstring version, jstring language)
{
	log_call(env, "setDeviceInfo", "ssss", model, brand, version, language);
}
JNIEXPORT void JNICALL LIB(defineEve)(JNIEnv *env, jclass c, jstring s) { log_call(env, "defineEve", "s", s); }
JNIEXPORT void JNICALL LIB(handleKeyDown)(JNIEnv *env, jclass c, jint action, jint code) { log_call(env, "handleKeyDown", "ii", action, code); }
JNIEXPORT void JNICALL LIB(handleActionDown)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) { log_call(env, "handleActionDown", "iff", id, x, y); }
JNIEXPORT void JNICALL LIB(handleActionUp)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) { log_call(env, "handleActionUp", "iff", id, x, y); }
JNIEXPORT void JNICALL LIB(handleActionMove)(JNIEnv *env, jclass c, jintArray ids, jfloatArray x, jfloatArray y) { log_call(env, "handleActionMove", "IFF", ids, x, y); }
JNIEXPORT void JNICALL LIB(handleActionCancel)(JNIEnv *env, jclass c, jintArray ids, jfloatArray x, jfloatArray y) { log_call(env, "handleActionCancel", "IFF", ids, x, y); }
JNIEXPORT void JNICALL LIB(PutDeviceParam)(JNIEnv *env, jclass c, jstring what, jint x, jstring text) { log_call(env, "PutDeviceParam", "sis", what, x, text); }
JNIEXPORT void JNICALL LIB(PutDeviceParamFloatSz)(JNIEnv *env, jclass c, jint what, jint x, jfloatArray data) { log_call(env, "PutDeviceParamFloatSz", "iiF", what, x, data); }
JNIEXPORT void JNICALL LIB(putNetStatus)(JNIEnv *env, jclass c, jint index, jstring activeType, jstring mobileType) { log_call(env, "putNetStatus", "iss", index, activeType, mobileType); }
JNIEXPORT void JNICALL LIB(putTakeImgData)(JNIEnv *env, jclass c, jint w, jint h, jbyteArray data) { log_call(env, "putTakeImgData", "iiB", w, h, data); }
JNIEXPORT void JNICALL LIB(CallBack)(JNIEnv *env, jclass c, jstring name, jstring param) { log_call(env, "CallBack", "ss", name, param); }
JNIEXPORT void JNICALL LIB(SetSignalString)(JNIEnv *env, jclass c, jstring name, jstring param) { log_call(env, "SetSignalString", "ss", name, param); }

/* com.android.gbox3.CameraPreview, GBoxEditBoxDialog, GMFontBitmap */
JNIEXPORT jint JNICALL Java_com_android_gbox3_CameraPreview_putCameraPerData(JNIEnv *env, jclass c, jint mode, jint w, jint h, jbyteArray data)
{
	log_call(env, "putCameraPerData", "iiiB", mode, w, h, data);
	return 0;
}
JNIEXPORT jint JNICALL Java_com_android_gbox3_GBoxEditBoxDialog_OnEditDown(JNIEnv *env, jclass c, jstring listener, jstring info)
{
	log_call(env, "OnEditDown", "ss", listener, info);
	return 0;
}
JNIEXPORT void JNICALL Java_com_android_gbox3_GMFontBitmap_nativeInitBitmapDC(JNIEnv *env, jclass c, jint w, jint h, jbyteArray pixels)
{
	log_call(env, "nativeInitBitmapDC", "iiB", w, h, pixels);
}

/* com.android.gbox3.GBoxTextInputWraper */
JNIEXPORT void JNICALL IME(nativeInsertText)(JNIEnv *env, jclass c, jstring text) { log_call(env, "nativeInsertText", "s", text); }
JNIEXPORT void JNICALL IME(nativePopSoftKey)(JNIEnv *env, jclass c) { log_call(env, "nativePopSoftKey", ""); }
JNIEXPORT void JNICALL IME(nativeOnAction)(JNIEnv *env, jclass c) { log_call(env, "nativeOnAction", ""); }
JNIEXPORT void JNICALL IME(nativeOnSysImeClosed)(JNIEnv *env, jclass c) { log_call(env, "nativeOnSysImeClosed", ""); }
JNIEXPORT void JNICALL IME(nativeOnKeyDown)(JNIEnv *env, jclass c, jint code) { log_call(env, "nativeOnKeyDown", "i", code); }
JNIEXPORT void JNICALL IME(nativeOnKeyUp)(JNIEnv *env, jclass c, jint code) { log_call(env, "nativeOnKeyUp", "i", code); }

/* com.zenranex.sdk.GameSDK */
JNIEXPORT void JNICALL SDK(initCb)(JNIEnv *env, jclass c, jint state, jstring channel) { log_call(env, "initCb", "is", state, channel); }
JNIEXPORT void JNICALL SDK(loginCb)(JNIEnv *env, jclass c, jint state, jstring channel, jstring uid, jstring session)
{
	log_call(env, "loginCb", "isss", state, channel, uid, session);
}
JNIEXPORT void JNICALL SDK(switchAccountCb)(JNIEnv *env, jclass c, jint state, jstring channel, jstring uid, jstring session)
{
	log_call(env, "switchAccountCb", "isss", state, channel, uid, session);
}
JNIEXPORT void JNICALL SDK(payCb)(JNIEnv *env, jclass c, jint state, jstring order) { log_call(env, "payCb", "is", state, order); }
JNIEXPORT void JNICALL SDK(logoutCb)(JNIEnv *env, jclass c, jint state) { log_call(env, "logoutCb", "i", state); }
