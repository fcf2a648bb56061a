/*
 * Stand-in for the SDK's native library, which can't be had here.
 * Each native method of cyvofen.biometric.Native is handed, with its arguments unchanged, to
 * the static method of the same name and parameters in standin.NativeBiometricLibrary, which
 * does the work in Java. The three deprecated installLicense* methods are left out.
 */
#include <jni.h>

#define LIBRARY "standin/NativeBiometricLibrary"
#define LISTENER "Lcyvofen/biometric/CaptureEventListener;"
#define STRING "Ljava/lang/String;"

static jclass library(JNIEnv *env) {
	static jclass cached;
	if (cached == NULL) {
		jclass found = (*env)->FindClass(env, LIBRARY);
		cached = found ? (*env)->NewGlobalRef(env, found) : NULL;
	}
	return cached;
}

/* Calls the Java method; a pending Java exception is thrown on return to the caller. */
#define FORWARD(name, signature, ...) { \
	jclass c = library(env); \
	jmethodID m = c ? (*env)->GetStaticMethodID(env, c, #name, signature) : NULL; \
	return m ? (*env)->CallStaticIntMethod(env, c, m, ##__VA_ARGS__) : -1; \
}

#define NATIVE(name) JNIEXPORT jint JNICALL Java_cyvofen_biometric_Native_##name

NATIVE(startCapture)(JNIEnv *env, jclass cls, jobject listener)
FORWARD(startCapture, "(" LISTENER ")I", listener)

NATIVE(stopCapture)(JNIEnv *env, jclass cls, jobject listener)
FORWARD(stopCapture, "(" LISTENER ")I", listener)

NATIVE(stopAll)(JNIEnv *env, jclass cls)
FORWARD(stopAll, "()I")

NATIVE(addSensor)(JNIEnv *env, jclass cls, jobject listener, jstring name)
FORWARD(addSensor, "(" LISTENER STRING ")I", listener, name)

NATIVE(removeSensor)(JNIEnv *env, jclass cls, jobject listener, jstring name)
FORWARD(removeSensor, "(" LISTENER STRING ")I", listener, name)

NATIVE(getSensorString)(JNIEnv *env, jclass cls, jstring name, jint stringCode, jobjectArray result)
FORWARD(getSensorString, "(" STRING "I[" STRING ")I", name, stringCode, result)

NATIVE(extract)(JNIEnv *env, jclass cls, jobjectArray outTemplate, jbyteArray pixels, jint width, jint height,
		jint resolution, jint channels, jint biometricType, jint scannerType, jobjectArray type)
FORWARD(extract, "([[B[BIIIIII[" STRING ")I", outTemplate, pixels, width, height, resolution, channels,
		biometricType, scannerType, type)

NATIVE(match)(JNIEnv *env, jclass cls, jbyteArray template1, jstring type1, jbyteArray template2, jstring type2)
FORWARD(match, "([B" STRING "[B" STRING ")I", template1, type1, template2, type2)

NATIVE(prepareIdentification)(JNIEnv *env, jclass cls, jlongArray context, jbyteArray template, jstring type)
FORWARD(prepareIdentification, "([J[B" STRING ")I", context, template, type)

NATIVE(identify)(JNIEnv *env, jclass cls, jlong context, jbyteArray template, jstring type)
FORWARD(identify, "(J[B" STRING ")I", context, template, type)

NATIVE(terminateIdentification)(JNIEnv *env, jclass cls, jlong context)
FORWARD(terminateIdentification, "(J)I", context)

NATIVE(prepareMerge)(JNIEnv *env, jclass cls, jlongArray context, jint biometricType)
FORWARD(prepareMerge, "([JI)I", context, biometricType)

NATIVE(terminateMerge)(JNIEnv *env, jclass cls, jlong context)
FORWARD(terminateMerge, "(J)I", context)

NATIVE(mergeImage)(JNIEnv *env, jclass cls, jlong context, jbyteArray pixels, jint width, jint height,
		jint resolution, jint channels, jint biometricType, jint scannerType)
FORWARD(mergeImage, "(J[BIIIIII)I", context, pixels, width, height, resolution, channels, biometricType,
		scannerType)

NATIVE(getMergeResult)(JNIEnv *env, jclass cls, jlong context, jobjectArray outTemplate, jobjectArray type)
FORWARD(getMergeResult, "(J[[B[" STRING ")I", context, outTemplate, type)

NATIVE(tpt2json)(JNIEnv *env, jclass cls, jbyteArray template, jstring type, jobjectArray json)
FORWARD(tpt2json, "([B" STRING "[" STRING ")I", template, type, json)

NATIVE(installLicenseText)(JNIEnv *env, jclass cls, jstring text, jobjectArray error)
FORWARD(installLicenseText, "(" STRING "[" STRING ")I", text, error)

NATIVE(makeLicenseRequest)(JNIEnv *env, jclass cls, jstring user, jlongArray request, jobjectArray id, jintArray type,
		jobjectArray name, jobjectArray email)
FORWARD(makeLicenseRequest, "(" STRING "[J[" STRING "[I[" STRING "[" STRING ")I", user, request, id, type, name, email)

NATIVE(freeLicenseRequest)(JNIEnv *env, jclass cls, jlong request)
FORWARD(freeLicenseRequest, "(J)I", request)

NATIVE(installLicenseResponse)(JNIEnv *env, jclass cls, jlong request, jstring text)
FORWARD(installLicenseResponse, "(J" STRING ")I", request, text)

NATIVE(getLicenseText)(JNIEnv *env, jclass cls, jobjectArray text, jint state)
FORWARD(getLicenseText, "([" STRING "I)I", text, state)

NATIVE(getVersion)(JNIEnv *env, jclass cls, jintArray data)
FORWARD(getVersion, "([I)I", data)

NATIVE(getVersionDate)(JNIEnv *env, jclass cls, jintArray data)
FORWARD(getVersionDate, "([I)I", data)

NATIVE(getProductName)(JNIEnv *env, jclass cls, jobjectArray data)
FORWARD(getProductName, "([" STRING ")I", data)
