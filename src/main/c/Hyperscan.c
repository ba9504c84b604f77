/* libCommon: the Hyperscan JNI methods of Common.Native, used by Common.Regex.HyperscanRegex. */
#include "Native.h"

#include <hs/hs.h>
#include <stdlib.h>

/* Context of a scan: the HyperscanRegex whose HyperscanCallback receives the matches. */
typedef struct {
    JNIEnv *env;
    jobject regex;
    jmethodID callback;
} HsContext;

static int OnMatch(unsigned int id, unsigned long long from, unsigned long long to,
    unsigned int flags, void *context)
{
    HsContext *ctx = context;
    JNIEnv *env = ctx->env;
    jint stop = (*env)->CallIntMethod(env, ctx->regex, ctx->callback, (jint)id, (jlong)from, (jlong)to);
    return (*env)->ExceptionCheck(env) || stop != 0;
}

static HsContext *Context(JNIEnv *env, jlong ctxPtr)
{
    HsContext *ctx = (HsContext *)(intptr_t)ctxPtr;
    if (ctx != NULL)
        ctx->env = env;
    return ctx;
}

JNIEXPORT jobject JNICALL Java_Common_Native_HyperscanCompile(JNIEnv *env, jclass cls,
    jobjectArray patterns, jobjectArray extensions, jintArray flags, jint mode)
{
    jsize count = (*env)->GetArrayLength(env, patterns);
    const char **expressions = calloc(count + 1, sizeof(char *));
    unsigned int *ids = calloc(count + 1, sizeof(unsigned int));
    hs_expr_ext_t *exts = calloc(count + 1, sizeof(hs_expr_ext_t));
    const hs_expr_ext_t **extPtrs = calloc(count + 1, sizeof(hs_expr_ext_t *));
    jint *flagValues = (*env)->GetIntArrayElements(env, flags, NULL);

    if (extensions != NULL) {
        jclass extClass = (*env)->FindClass(env, "Common/Regex/HyperscanExpressionExtensions");
        jmethodID getFlags = (*env)->GetMethodID(env, extClass, "Flags", "()J");
        jmethodID minOffset = (*env)->GetMethodID(env, extClass, "MinOffset", "()J");
        jmethodID maxOffset = (*env)->GetMethodID(env, extClass, "MaxOffset", "()J");
        jmethodID minLength = (*env)->GetMethodID(env, extClass, "MinLength", "()J");
        for (jsize i = 0; i < count; i++) {
            jobject ext = (*env)->GetObjectArrayElement(env, extensions, i);
            if (ext == NULL)
                continue;
            exts[i].flags = (*env)->CallLongMethod(env, ext, getFlags);
            exts[i].min_offset = (*env)->CallLongMethod(env, ext, minOffset);
            exts[i].max_offset = (*env)->CallLongMethod(env, ext, maxOffset);
            exts[i].min_length = (*env)->CallLongMethod(env, ext, minLength);
            extPtrs[i] = &exts[i];
            (*env)->DeleteLocalRef(env, ext);
        }
    }
    /* Hyperscan takes standard UTF-8, which GetStringUTFChars does not give beyond U+FFFF */
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    for (jsize i = 0; i < count; i++) {
        jstring pattern = (*env)->GetObjectArrayElement(env, patterns, i);
        jbyteArray bytes = (*env)->CallObjectMethod(env, pattern, getBytes, charset);
        (*env)->DeleteLocalRef(env, pattern);
        jsize length = (*env)->GetArrayLength(env, bytes);
        char *expression = calloc(length + 1, 1);
        (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *)expression);
        (*env)->DeleteLocalRef(env, bytes);
        expressions[i] = expression;
        ids[i] = i;
    }

    hs_database_t *db = NULL;
    hs_compile_error_t *error = NULL;
    hs_error_t rc = hs_compile_ext_multi(expressions, (const unsigned int *)flagValues, ids,
        extensions != NULL ? extPtrs : NULL, count, mode, NULL, &db, &error);

    for (jsize i = 0; i < count; i++)
        free((char *)expressions[i]);
    (*env)->ReleaseIntArrayElements(env, flags, flagValues, JNI_ABORT);
    free(expressions);
    free(ids);
    free(exts);
    free(extPtrs);

    jobject compileError = NULL;
    if (rc != HS_SUCCESS && error != NULL) {
        jclass errorClass = (*env)->FindClass(env, "Common/Regex/HyperscanCompileError");
        jmethodID newError = (*env)->GetMethodID(env, errorClass, "<init>", "(Ljava/lang/String;I)V");
        compileError = (*env)->NewObject(env, errorClass, newError,
            (*env)->NewStringUTF(env, error->message), (jint)error->expression);
        hs_free_compile_error(error);
    }
    jclass resultClass = (*env)->FindClass(env, "Common/Regex/HyperscanCompileResult");
    jmethodID newResult = (*env)->GetMethodID(env, resultClass, "<init>",
        "(ILCommon/Regex/HyperscanCompileError;J)V");
    return (*env)->NewObject(env, resultClass, newResult, (jint)rc, compileError,
        (jlong)(intptr_t)(rc == HS_SUCCESS ? db : NULL));
}

JNIEXPORT void JNICALL Java_Common_Native_HyperscanFreeDb(JNIEnv *env, jclass cls, jlong regexPtr)
{
    hs_free_database((hs_database_t *)(intptr_t)regexPtr);
}

JNIEXPORT jlong JNICALL Java_Common_Native_HyperscanAllocScratch(JNIEnv *env, jclass cls, jlong regexPtr)
{
    hs_scratch_t *scratch = NULL;
    if (regexPtr == 0 || hs_alloc_scratch((hs_database_t *)(intptr_t)regexPtr, &scratch) != HS_SUCCESS)
        return 0;
    return (jlong)(intptr_t)scratch;
}

JNIEXPORT void JNICALL Java_Common_Native_HyperscanFreeScratch(JNIEnv *env, jclass cls, jlong scratchPtr)
{
    hs_free_scratch((hs_scratch_t *)(intptr_t)scratchPtr);
}

JNIEXPORT jlong JNICALL Java_Common_Native_HyperscanAllocCtx(JNIEnv *env, jclass cls, jobject regex)
{
    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, regex),
        "HyperscanCallback", "(IJJ)I");
    HsContext *ctx = callback != NULL ? malloc(sizeof(HsContext)) : NULL;
    if (ctx == NULL)
        return 0;
    ctx->env = env;
    ctx->regex = (*env)->NewGlobalRef(env, regex);
    ctx->callback = callback;
    return (jlong)(intptr_t)ctx;
}

JNIEXPORT void JNICALL Java_Common_Native_HyperscanFreeCtx(JNIEnv *env, jclass cls, jlong ctxPtr)
{
    HsContext *ctx = (HsContext *)(intptr_t)ctxPtr;
    if (ctx == NULL)
        return;
    (*env)->DeleteGlobalRef(env, ctx->regex);
    free(ctx);
}

JNIEXPORT jlong JNICALL Java_Common_Native_HyperscanOpenStream(JNIEnv *env, jclass cls, jlong regexPtr)
{
    hs_stream_t *stream = NULL;
    if (regexPtr == 0 || hs_open_stream((hs_database_t *)(intptr_t)regexPtr, 0, &stream) != HS_SUCCESS)
        return 0;
    return (jlong)(intptr_t)stream;
}

JNIEXPORT jlong JNICALL Java_Common_Native_HyperscanScanStream(JNIEnv *env, jclass cls,
    jlong streamPtr, jlong scratchPtr, jlong ctxPtr, jobject value)
{
    HsContext *ctx = Context(env, ctxPtr);
    if (ctx == NULL || value == NULL)
        return HS_INVALID;
    jclass bufferClass = (*env)->FindClass(env, "java/nio/Buffer");
    jint position = (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, bufferClass, "position", "()I"));
    jint limit = (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, bufferClass, "limit", "()I"));
    uint8_t *data = DirectRange(env, value, position, limit - position);
    if (data == NULL || streamPtr == 0 || scratchPtr == 0)
        return HS_INVALID;
    return hs_scan_stream((hs_stream_t *)(intptr_t)streamPtr, (const char *)data, limit - position, 0,
        (hs_scratch_t *)(intptr_t)scratchPtr, OnMatch, ctx);
}

JNIEXPORT jlong JNICALL Java_Common_Native_HyperscanCloseStream(JNIEnv *env, jclass cls,
    jlong streamPtr, jlong scratchPtr, jlong ctxPtr)
{
    HsContext *ctx = Context(env, ctxPtr);
    if (streamPtr == 0)
        return HS_INVALID;
    return hs_close_stream((hs_stream_t *)(intptr_t)streamPtr, (hs_scratch_t *)(intptr_t)scratchPtr,
        ctx != NULL ? OnMatch : NULL, ctx);
}

JNIEXPORT jlong JNICALL Java_Common_Native_HyperscanResetStream(JNIEnv *env, jclass cls,
    jlong streamPtr, jlong scratchPtr, jlong ctxPtr)
{
    HsContext *ctx = Context(env, ctxPtr);
    if (streamPtr == 0)
        return HS_INVALID;
    return hs_reset_stream((hs_stream_t *)(intptr_t)streamPtr, 0, (hs_scratch_t *)(intptr_t)scratchPtr,
        ctx != NULL ? OnMatch : NULL, ctx);
}
