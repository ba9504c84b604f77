/* libCommon: the JNI methods of Common.Native (buffers, compression, checksums, entropy). */
#define _GNU_SOURCE
#include "Native.h"

#include <lz4.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <zlib.h>

uint8_t *DirectRange(JNIEnv *env, jobject buffer, jlong off, jlong len)
{
    if (buffer == NULL || off < 0 || len < 0)
        return NULL;
    uint8_t *address = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    if (address == NULL || capacity < 0 || off + len > capacity)
        return NULL;
    return address + off;
}

static jlong Capacity(JNIEnv *env, jobject buffer)
{
    return DirectRange(env, buffer, 0, 0) ? (*env)->GetDirectBufferCapacity(env, buffer) : -1;
}

/* Output limit of the compressors: percent of srcSize, and no more than the destination holds. */
static jlong CompressionLimit(JNIEnv *env, jobject dst, jint srcSize, jint percent)
{
    jlong limit = (jlong)srcSize * percent / 100;
    jlong capacity = Capacity(env, dst);
    return limit < capacity ? limit : capacity;
}

JNIEXPORT jboolean JNICALL Java_Common_Native_CompareByteBuffers(JNIEnv *env, jclass cls,
    jobject src, jobject dst, jint srcOff, jint dstOff, jint size)
{
    uint8_t *a = DirectRange(env, src, srcOff, size);
    uint8_t *b = DirectRange(env, dst, dstOff, size);
    return a != NULL && b != NULL && memcmp(a, b, size) == 0;
}

JNIEXPORT jboolean JNICALL Java_Common_Native_CopyBuffer(JNIEnv *env, jclass cls,
    jobject src, jobject dst, jint offset, jint count)
{
    uint8_t *from = DirectRange(env, src, offset, count);
    uint8_t *to = DirectRange(env, dst, offset, count);
    if (from == NULL || to == NULL)
        return JNI_FALSE;
    memmove(to, from, count);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_Common_Native_FindSubsequence(JNIEnv *env, jclass cls,
    jobject src, jint srcSize, jobject subSequence)
{
    uint8_t *haystack = DirectRange(env, src, 0, srcSize);
    jlong subSize = Capacity(env, subSequence);
    uint8_t *needle = DirectRange(env, subSequence, 0, subSize);
    if (haystack == NULL || needle == NULL)
        return -1;
    uint8_t *found = memmem(haystack, srcSize, needle, subSize);
    return found == NULL ? -1 : (jint)(found - haystack);
}

JNIEXPORT void JNICALL Java_Common_Native_FillRandomly(JNIEnv *env, jclass cls, jobject buff, jint offset)
{
    jlong size = Capacity(env, buff) - offset;
    uint8_t *p = DirectRange(env, buff, offset, size);
    while (p != NULL && size > 0) {
        ssize_t done = getrandom(p, size, 0);
        if (done <= 0)
            return;
        p += done;
        size -= done;
    }
}

/* Each run of zero bytes becomes 0x00 and the run's length as 4-byte little-endian int. */
JNIEXPORT jint JNICALL Java_Common_Native_CompressZerosInBuffer(JNIEnv *env, jclass cls,
    jobject uncompressedSrc, jint srcSize, jobject compressedDst, jint percent)
{
    uint8_t *src = DirectRange(env, uncompressedSrc, 0, srcSize);
    uint8_t *dst = DirectRange(env, compressedDst, 0, 0);
    jlong limit = CompressionLimit(env, compressedDst, srcSize, percent);
    if (src == NULL || dst == NULL)
        return 0;
    jlong out = 0;
    for (jint i = 0; i < srcSize;) {
        if (src[i] != 0) {
            if (out + 1 > limit)
                return 0;
            dst[out++] = src[i++];
            continue;
        }
        uint32_t run = 0;
        while (i < srcSize && src[i] == 0) {
            run++;
            i++;
        }
        if (out + 5 > limit)
            return 0;
        dst[out++] = 0;
        for (int k = 0; k < 4; k++)
            dst[out++] = (uint8_t)(run >> (8 * k));
    }
    return (jint)out;
}

JNIEXPORT jint JNICALL Java_Common_Native_CompressBufferLZ4(JNIEnv *env, jclass cls,
    jobject uncompressedSrc, jint srcSize, jobject compressedDst, jint percent)
{
    uint8_t *src = DirectRange(env, uncompressedSrc, 0, srcSize);
    uint8_t *dst = DirectRange(env, compressedDst, 0, 0);
    jlong limit = CompressionLimit(env, compressedDst, srcSize, percent);
    if (src == NULL || dst == NULL || limit <= 0)
        return 0;
    return LZ4_compress_default((const char *)src, (char *)dst, srcSize, (int)limit);
}

JNIEXPORT jint JNICALL Java_Common_Native_ZlibCompress(JNIEnv *env, jclass cls,
    jobject uncompressedSrc, jint srcOffset, jint srcLen,
    jobject compressedDst, jint dstOffset, jint dstLen, jint level)
{
    uint8_t *src = DirectRange(env, uncompressedSrc, srcOffset, srcLen);
    uint8_t *dst = DirectRange(env, compressedDst, dstOffset, dstLen);
    if (src == NULL || dst == NULL)
        return -1;
    uLongf outLen = dstLen;
    int rc = compress2(dst, &outLen, src, srcLen, level);
    return rc == Z_OK ? (jint)outLen : rc;
}

JNIEXPORT jint JNICALL Java_Common_Native_ZlibUncompress(JNIEnv *env, jclass cls,
    jobject compressedSrc, jint srcOffset, jint srcLen,
    jobject uncompressedDst, jint dstOffset, jint dstLen)
{
    uint8_t *src = DirectRange(env, compressedSrc, srcOffset, srcLen);
    uint8_t *dst = DirectRange(env, uncompressedDst, dstOffset, dstLen);
    if (src == NULL || dst == NULL)
        return -1;
    uLongf outLen = dstLen;
    int rc = uncompress(dst, &outLen, src, srcLen);
    return rc == Z_OK ? (jint)outLen : rc;
}

JNIEXPORT jint JNICALL Java_Common_Native_ZlibCompressBound(JNIEnv *env, jclass cls, jint pSize)
{
    return (jint)compressBound(pSize);
}

JNIEXPORT jint JNICALL Java_Common_Native_ZlibAdler32(JNIEnv *env, jclass cls,
    jint checkSum, jobject src, jint srcOffset, jint srcSize)
{
    uint8_t *p = DirectRange(env, src, srcOffset, srcSize);
    if (p == NULL)
        return -1;
    return (jint)adler32((uint32_t)checkSum, p, srcSize);
}

JNIEXPORT jint JNICALL Java_Common_Native_Test(JNIEnv *env, jclass cls, jobject src)
{
    return (jint)Capacity(env, src);
}

/* Byte counts collected between CreateEntropyArray and FinalizeEntropyArray. */
static jlong *EntropyCounts;
static jint EntropySize;

JNIEXPORT void JNICALL Java_Common_Native_CreateEntropyArray(JNIEnv *env, jclass cls, jint size)
{
    free(EntropyCounts);
    EntropyCounts = size > 0 ? calloc(size, sizeof(jlong)) : NULL;
    EntropySize = EntropyCounts != NULL ? size : 0;
}

/* Adds each of len bytes below size to its count; returns how many were counted. */
static jlong CountBytes(const uint8_t *p, jint len, jlong *counts, jint size)
{
    jlong counted = 0;
    for (jint i = 0; i < len; i++)
        if (p[i] < size) {
            counts[p[i]]++;
            counted++;
        }
    return counted;
}

JNIEXPORT void JNICALL Java_Common_Native_CalculateBytesCount(JNIEnv *env, jclass cls,
    jobject buff, jint size, jint offset)
{
    uint8_t *p = DirectRange(env, buff, offset, size);
    if (p != NULL && EntropyCounts != NULL)
        CountBytes(p, size, EntropyCounts, EntropySize);
}

JNIEXPORT jlongArray JNICALL Java_Common_Native_FinalizeEntropyArray(JNIEnv *env, jclass cls, jint size)
{
    jlongArray result = (*env)->NewLongArray(env, size < 0 ? 0 : size);
    if (result != NULL && EntropyCounts != NULL)
        (*env)->SetLongArrayRegion(env, result, 0, size < EntropySize ? size : EntropySize, EntropyCounts);
    free(EntropyCounts);
    EntropyCounts = NULL;
    EntropySize = 0;
    return result;
}

JNIEXPORT jdouble JNICALL Java_Common_Native_CalculateEntropy(JNIEnv *env, jclass cls,
    jobject buff, jint sourceLen, jint size)
{
    uint8_t *p = DirectRange(env, buff, 0, sourceLen);
    if (p == NULL || size <= 0)
        return -1;
    jlong *counts = calloc(size, sizeof(jlong));
    if (counts == NULL)
        return -1;
    jlong total = CountBytes(p, sourceLen, counts, size);
    double entropy = 0;
    for (jint v = 0; v < size; v++)
        if (counts[v] > 0) {
            double share = (double)counts[v] / total;
            entropy -= share * log2(share);
        }
    free(counts);
    return entropy;
}
