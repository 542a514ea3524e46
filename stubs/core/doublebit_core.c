/* Stand-in for the native core libdoublebit_core.so, which this project does not hold: each
   native method of net.dorteren.app.CoreNative forwards to the same-named static method of the
   Java stand-in net.dorteren.stubs.core.CoreStandIn. Built by the Maven build with gcc. */
#include <jni.h>

#define STAND_IN "net/dorteren/stubs/core/CoreStandIn"

static jstring forward(JNIEnv *env, const char *name, const char *sig, jobject a, jobject b) {
  jclass c = (*env)->FindClass(env, STAND_IN);
  if (c == NULL) return NULL; /* the ClassNotFoundError is pending in Java */
  jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
  if (m == NULL) return NULL;
  return (jstring) (*env)->CallStaticObjectMethod(env, c, m, a, b);
}

#define NONE "()Ljava/lang/String;"
#define ONE "(Ljava/lang/String;)Ljava/lang/String;"
#define TWO "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"

JNIEXPORT jstring JNICALL Java_net_dorteren_app_CoreNative_version(JNIEnv *env, jclass cls) {
  return forward(env, "version", NONE, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_net_dorteren_app_CoreNative_proof(JNIEnv *env, jclass cls, jint n) {
  jclass c = (*env)->FindClass(env, STAND_IN);
  if (c == NULL) return NULL;
  jmethodID m = (*env)->GetStaticMethodID(env, c, "proof", "(I)Ljava/lang/String;");
  if (m == NULL) return NULL;
  return (jstring) (*env)->CallStaticObjectMethod(env, c, m, n);
}

JNIEXPORT jstring JNICALL Java_net_dorteren_app_CoreNative_registered(JNIEnv *env, jclass cls) {
  return forward(env, "registered", NONE, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_net_dorteren_app_CoreNative_open(JNIEnv *env, jclass cls, jstring path, jstring keys) {
  return forward(env, "open", TWO, path, keys);
}

JNIEXPORT jstring JNICALL Java_net_dorteren_app_CoreNative_wipe(JNIEnv *env, jclass cls, jstring key) {
  return forward(env, "wipe", ONE, key, NULL);
}

JNIEXPORT jstring JNICALL Java_net_dorteren_app_CoreNative_setAside(JNIEnv *env, jclass cls, jstring path) {
  return forward(env, "setAside", ONE, path, NULL);
}

JNIEXPORT jstring JNICALL Java_net_dorteren_app_CoreNative_syncDir(JNIEnv *env, jclass cls, jstring path) {
  return forward(env, "syncDir", ONE, path, NULL);
}

JNIEXPORT jstring JNICALL Java_net_dorteren_app_CoreNative_sealProvisioning(JNIEnv *env, jclass cls, jstring json) {
  return forward(env, "sealProvisioning", ONE, json, NULL);
}

JNIEXPORT jstring JNICALL Java_net_dorteren_app_CoreNative_exportSignal(JNIEnv *env, jclass cls) {
  return forward(env, "exportSignal", NONE, NULL, NULL);
}

JNIEXPORT jstring JNICALL Java_net_dorteren_app_CoreNative_replaceSignal(JNIEnv *env, jclass cls, jstring table) {
  return forward(env, "replaceSignal", ONE, table, NULL);
}

JNIEXPORT jstring JNICALL Java_net_dorteren_app_CoreNative_importSignal(JNIEnv *env, jclass cls, jstring table) {
  return forward(env, "importSignal", ONE, table, NULL);
}

JNIEXPORT jstring JNICALL Java_net_dorteren_app_CoreNative_call(JNIEnv *env, jclass cls, jstring op, jstring args) {
  return forward(env, "call", TWO, op, args);
}
