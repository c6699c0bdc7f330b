/*
 * Stand-in for the vendor's JNI bridge (liblinceJNI), which cannot be had here: the native
 * methods of br.com.jalvimex.core.handlers.JNIAsyncTask over the points core stand-in in
 * ../LinceGPS. Written from the app's Java callers only. The subscription is the vendor's and
 * cannot be confirmed here, so verifyLinceState reports a loaded table as expired (4), always.
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>

#include "../LinceGPS/lince.h"

#define JNI(name) Java_br_com_jalvimex_core_handlers_JNIAsyncTask_##name

static jobject callStatic(JNIEnv *env, const char *cls, const char *name, const char *sig) {
	jclass c = (*env)->FindClass(env, cls);
	return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, name, sig));
}

static int getBeep(JNIEnv *env) {
	jclass c = (*env)->FindClass(env, "br/com/jalvimex/core/handlers/JNIHandler");
	return (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "getBeep", "()I"));
}

/* a key of the user id that JNIHandler.getUserId hands over, kept in the user's point records */
static int userKey(JNIEnv *env) {
	jstring id = callStatic(env, "br/com/jalvimex/core/handlers/JNIHandler", "getUserId", "()Ljava/lang/String;");
	const jchar *s = (*env)->GetStringChars(env, id, NULL);
	int key = 0;
	for (jsize i = 0; i < (*env)->GetStringLength(env, id); i++)
		key = key * 31 + s[i];
	(*env)->ReleaseStringChars(env, id, s);
	return key;
}

/* the running application's files dir */
static int filesDir(JNIEnv *env, char *dir, size_t size) {
	jobject app = callStatic(env, "android/app/ActivityThread", "currentApplication", "()Landroid/app/Application;");
	if (app == NULL)
		return 0;
	jclass ctx = (*env)->FindClass(env, "android/content/Context");
	jobject file = (*env)->CallObjectMethod(env, app, (*env)->GetMethodID(env, ctx, "getFilesDir", "()Ljava/io/File;"));
	jclass fc = (*env)->FindClass(env, "java/io/File");
	jstring path = (*env)->CallObjectMethod(env, file, (*env)->GetMethodID(env, fc, "getAbsolutePath", "()Ljava/lang/String;"));
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(dir, size, "%s", s);
	(*env)->ReleaseStringUTFChars(env, path, s);
	return 1;
}

JNIEXPORT jint JNICALL JNI(startLinceGPS)(JNIEnv *env, jobject self) {
	char dir[4096];
	if (!filesDir(env, dir, sizeof(dir)))
		return 0;
	return lince_load(dir, userKey(env), getBeep(env));
}

JNIEXPORT void JNICALL JNI(stopLinceGPS)(JNIEnv *env, jobject self) {
	lince_unload();
}

JNIEXPORT void JNICALL JNI(updateBeepTime)(JNIEnv *env, jobject self) {
	lince_set_beep(getBeep(env));
}

JNIEXPORT jstring JNICALL JNI(verifyLinceState)(JNIEnv *env, jobject self, jint seconds) {
	char json[128];
	time_t t = (time_t) (unsigned int) seconds;
	struct tm tm;
	gmtime_r(&t, &tm);
	snprintf(json, sizeof(json), "{\"result\":%d,\"end\":{\"dia\":%d,\"mes\":%d,\"ano\":%d}}",
			lince_loaded() ? 4 : 5, tm.tm_mday, tm.tm_mon + 1, tm.tm_year + 1900);
	return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jstring JNICALL JNI(coreProcessaPonto)(JNIEnv *env, jobject self, jint lat, jint lon,
		jint vel, jint az, jint alt, jint tempo) {
	char json[1024], dh[32];
	int tab = -1, ind = -1, dist = -1, led = 0;
	LincePonto p = { 0 };
	if (lince_nearest(lat, lon, &tab, &ind, &dist, &p) && dist <= lince_warn_distance(vel))
		led = 3;
	time_t now = time(NULL);
	struct tm tm;
	localtime_r(&now, &tm);
	strftime(dh, sizeof(dh), "%d/%m/%Y %H:%M:%S", &tm);
	snprintf(json, sizeof(json),
			"{\"distancia_ao_ponto\":%d,\"tempo_ao_ponto\":%d,\"vel_gps\":%d,\"vel_limite\":%d,"
			"\"idTab\":%d,\"indice\":%d,\"azimute\":%d,\"azimuteGPS\":%d,\"led\":%d,"
			"\"jalviMex\":{\"lat\":%d,\"longt\":%d,\"veloc\":%d,\"azimute\":%d,\"alt\":%d,\"dh\":\"%s\"}}",
			dist, (vel > 0 && dist >= 0) ? (int) (dist * 3.6 / vel) : -1, vel, p.limite,
			tab, ind, p.azimute, az, led, lat, lon, vel, az, alt, dh);
	return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jint JNICALL JNI(coreNovoPonto)(JNIEnv *env, jobject self, jint alt, jint azimute,
		jint lat, jint longt, jint maxspeed, jint seconds) {
	LincePonto p = { lat, longt, azimute, maxspeed, alt, seconds };
	return lince_add(&p);
}

JNIEXPORT jint JNICALL JNI(coreApagaPonto)(JNIEnv *env, jobject self, jint idTab, jint indice) {
	return lince_delete(idTab, indice);
}
