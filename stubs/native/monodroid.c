/*
 * Stand-in for the managed runtime's native library (libmonodroid): binds the `private native n_*`
 * methods of the generated Java peers, as listed in their __md_methods tables, to one C function per
 * JNI signature shape. Each function boxes its arguments into an Object[] and hands them to
 * mono.android.Runtime.dispatch, which records the call and answers it; no managed code runs here.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jclass runtime;
static jmethodID dispatch;

static jobject box(JNIEnv *e, char type, jvalue v) {
    const char *name = type == 'D' ? "java/lang/Double" : type == 'I' ? "java/lang/Integer" : "java/lang/Boolean";
    char sig[40];
    snprintf(sig, sizeof sig, "(%c)L%s;", type, name);
    jclass c = (*e)->FindClass(e, name);
    return (*e)->CallStaticObjectMethodA(e, c, (*e)->GetStaticMethodID(e, c, "valueOf", sig), &v);
}

/* types: one letter per argument, 'L' for any reference, else the primitive's JNI letter. */
static jobject call(JNIEnv *e, jobject self, const char *types, const jvalue *v) {
    jsize n = (jsize) strlen(types);
    jobjectArray args = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/Object"), NULL);
    for (jsize i = 0; i < n; i++)
        (*e)->SetObjectArrayElement(e, args, i, types[i] == 'L' ? v[i].l : box(e, types[i], v[i]));
    return (*e)->CallStaticObjectMethod(e, runtime, dispatch, self, args);
}

static jboolean toZ(JNIEnv *e, jobject r) {
    return r == NULL ? JNI_FALSE
        : (*e)->CallBooleanMethod(e, r, (*e)->GetMethodID(e, (*e)->FindClass(e, "java/lang/Boolean"), "booleanValue", "()Z"));
}

static jint toI(JNIEnv *e, jobject r) {
    return r == NULL ? 0
        : (*e)->CallIntMethod(e, r, (*e)->GetMethodID(e, (*e)->FindClass(e, "java/lang/Integer"), "intValue", "()I"));
}

static void V_(JNIEnv *e, jobject s) { call(e, s, "", NULL); }
static void V_D(JNIEnv *e, jobject s, jdouble a) { jvalue v[] = {{.d = a}}; call(e, s, "D", v); }
static void V_I(JNIEnv *e, jobject s, jint a) { jvalue v[] = {{.i = a}}; call(e, s, "I", v); }
static void V_Z(JNIEnv *e, jobject s, jboolean a) { jvalue v[] = {{.z = a}}; call(e, s, "Z", v); }
static void V_L(JNIEnv *e, jobject s, jobject a) { jvalue v[] = {{.l = a}}; call(e, s, "L", v); }
static void V_LL(JNIEnv *e, jobject s, jobject a, jobject b) { jvalue v[] = {{.l = a}, {.l = b}}; call(e, s, "LL", v); }
static void V_LZ(JNIEnv *e, jobject s, jobject a, jboolean b) { jvalue v[] = {{.l = a}, {.z = b}}; call(e, s, "LZ", v); }
static jboolean Z_(JNIEnv *e, jobject s) { return toZ(e, call(e, s, "", NULL)); }
static jboolean Z_LD(JNIEnv *e, jobject s, jobject a, jdouble b) { jvalue v[] = {{.l = a}, {.d = b}}; return toZ(e, call(e, s, "LD", v)); }
static jboolean Z_LL(JNIEnv *e, jobject s, jobject a, jobject b) { jvalue v[] = {{.l = a}, {.l = b}}; return toZ(e, call(e, s, "LL", v)); }
static jint I_L(JNIEnv *e, jobject s, jobject a) { jvalue v[] = {{.l = a}}; return toI(e, call(e, s, "L", v)); }
static jobject L_L(JNIEnv *e, jobject s, jobject a) { jvalue v[] = {{.l = a}}; return call(e, s, "L", v); }

static const struct { const char *shape; void *fn; } shapes[] = {
    {"()V", V_}, {"(D)V", V_D}, {"(I)V", V_I}, {"(Z)V", V_Z}, {"(L)V", V_L}, {"(LL)V", V_LL}, {"(LZ)V", V_LZ},
    {"()Z", Z_}, {"(LD)Z", Z_LD}, {"(LL)Z", Z_LL}, {"(L)I", I_L}, {"(L)L", L_L},
};

/* mono.android.Runtime.bind(Class, String name, String signature) */
JNIEXPORT void JNICALL Java_mono_android_Runtime_bind(JNIEnv *e, jclass rt, jclass type, jstring name, jstring signature) {
    if (runtime == NULL) {
        runtime = (*e)->NewGlobalRef(e, rt);
        dispatch = (*e)->GetStaticMethodID(e, rt, "dispatch", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    }
    const char *n = (*e)->GetStringUTFChars(e, name, NULL), *sig = (*e)->GetStringUTFChars(e, signature, NULL);
    char shape[64];
    size_t k = 0;
    for (const char *p = sig; *p && k < sizeof shape - 1; p++) {
        shape[k++] = *p;
        if (*p == 'L')
            p = strchr(p, ';');
    }
    shape[k] = 0;
    void *fn = NULL;
    for (size_t i = 0; i < sizeof shapes / sizeof shapes[0]; i++)
        if (strcmp(shapes[i].shape, shape) == 0)
            fn = shapes[i].fn;
    if (fn == NULL) {
        (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/UnsatisfiedLinkError"), sig);
    } else {
        JNINativeMethod m = {(char *) n, (char *) sig, fn};
        (*e)->RegisterNatives(e, type, &m, 1);
    }
    (*e)->ReleaseStringUTFChars(e, name, n);
    (*e)->ReleaseStringUTFChars(e, signature, sig);
}
