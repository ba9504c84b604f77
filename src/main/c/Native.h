/* Shared helpers of libCommon, the JNI library behind Common.Native. */
#ifndef COMMON_NATIVE_H
#define COMMON_NATIVE_H

#include <jni.h>
#include <stdint.h>

/* Address of len bytes at offset off of a direct buffer, or NULL when the buffer is not direct
 * or the range lies outside its capacity. */
uint8_t *DirectRange(JNIEnv *env, jobject buffer, jlong off, jlong len);

#endif
