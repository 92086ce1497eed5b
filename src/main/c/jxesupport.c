/*
 * jxesupport: the natives of com.ibm.jxesupport.JxeClassLoaderPolicy, which map JXE files into
 * memory read-only.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

/* The size of the file at path, or -1 when it can't be read. */
static off_t fileSize(JNIEnv *env, jstring path, int *fd) {
	struct stat st;
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	off_t size = -1;
	if (name == NULL)
		return -1;
	*fd = open(name, O_RDONLY);
	if (*fd >= 0 && fstat(*fd, &st) == 0)
		size = st.st_size;
	(*env)->ReleaseStringUTFChars(env, path, name);
	return size;
}

/* Maps the whole file read-only; returns its address, or 0 when it can't. */
JNIEXPORT jlong JNICALL Java_com_ibm_jxesupport_JxeClassLoaderPolicy_nativeMmap(JNIEnv *env, jclass cls, jstring path) {
	int fd = -1;
	off_t size = fileSize(env, path, &fd);
	void *address = MAP_FAILED;
	if (size > 0)
		address = mmap(NULL, size, PROT_READ, MAP_SHARED, fd, 0);
	if (fd >= 0)
		close(fd);
	return address == MAP_FAILED ? 0 : (jlong) (intptr_t) address;
}

/* Unmaps the mapping at pointer, whose size is that of the file at path. */
JNIEXPORT jlong JNICALL Java_com_ibm_jxesupport_JxeClassLoaderPolicy_nativeMunmap(JNIEnv *env, jclass cls, jstring path, jlong pointer) {
	int fd = -1;
	off_t size = fileSize(env, path, &fd);
	if (fd >= 0)
		close(fd);
	if (size <= 0)
		return -1;
	return munmap((void *) (intptr_t) pointer, size);
}

/* Unlocks the pages of that range. */
JNIEXPORT jlong JNICALL Java_com_ibm_jxesupport_JxeClassLoaderPolicy_nativeVirtualUnlock(JNIEnv *env, jclass cls, jlong pointer, jlong size) {
	return munlock((void *) (intptr_t) pointer, size);
}
