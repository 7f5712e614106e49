/* libfrep: the app's JNI library (StrNative). */
#include <errno.h>
#include <jni.h>
#include <sys/stat.h>

static int make_fifo(JNIEnv *env, jstring path)
{
    const char *p;
    int ret;

    if (path == NULL)
        return -1;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL)
        return -1;
    ret = (mkfifo(p, 0666) == 0 || errno == EEXIST) ? 0 : -1;
    if (ret == 0)
        chmod(p, 0666);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ret;
}

/* Makes the input and image FIFOs; 0 on success. */
JNIEXPORT jint JNICALL
Java_com_x0_strai_frep_StrNative_createFifoJNI(JNIEnv *env, jclass cls, jstring input, jstring image)
{
    if (make_fifo(env, input) != 0)
        return -1;
    return make_fifo(env, image) != 0 ? -2 : 0;
}
