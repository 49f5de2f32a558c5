/*
 * Stand-in for the native library JavaEditorNative (not to be had here), whose six natives
 * fr.cyvirex.caor.rtmaps.video.VideoAVI calls. It reads uncompressed 24-bit AVI files only:
 * the frames are handed over as BGR, top row first. A file it cannot read gets 0 sizes.
 * Built by build.sh beside it into target/native/libJavaEditorNative.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	FILE *file;
	int width, height, bottomUp, rowSize;
	int inVideoStream, nbFrames, capacity;
	long *frames; /* offset of the data of each frame */
} AviReader;

static uint32_t readInt(const unsigned char *b) {
	return b[0] | (b[1] << 8) | (b[2] << 16) | ((uint32_t) b[3] << 24);
}

/* Reads the chunks between start and end, and the lists inside them. */
static void readChunks(AviReader *r, long start, long end) {
	unsigned char header[12], info[20];
	long position = start;
	while (position + 8 <= end && fseek(r->file, position, SEEK_SET) == 0 && fread(header, 1, 8, r->file) == 8) {
		long size = readInt(header + 4);
		if (!memcmp(header, "RIFF", 4) || !memcmp(header, "LIST", 4))
			readChunks(r, position + 12, position + 8 + size);
		else if (!memcmp(header, "strh", 4) && fread(info, 1, 4, r->file) == 4)
			r->inVideoStream = !memcmp(info, "vids", 4);
		else if (!memcmp(header, "strf", 4) && r->inVideoStream && r->width == 0
				&& fread(info, 1, 20, r->file) == 20) {
			int height = (int) readInt(info + 8);
			if ((info[14] | (info[15] << 8)) == 24 && readInt(info + 16) == 0) {
				r->width = (int) readInt(info + 4);
				r->bottomUp = height > 0;
				r->height = height > 0 ? height : -height;
				r->rowSize = (r->width * 3 + 3) & ~3;
			}
		} else if ((!memcmp(header + 2, "db", 2) || !memcmp(header + 2, "dc", 2)) && r->width > 0
				&& size >= (long) r->rowSize * r->height) {
			if (r->nbFrames == r->capacity) {
				r->capacity = r->capacity * 2 + 16;
				r->frames = realloc(r->frames, r->capacity * sizeof(long));
			}
			r->frames[r->nbFrames++] = position + 8;
		}
		position += 8 + size + (size & 1);
	}
}

JNIEXPORT jlong JNICALL Java_fr_cyvirex_caor_rtmaps_video_VideoAVI_createAviReader(JNIEnv *env, jobject self,
		jstring filename) {
	AviReader *r = calloc(1, sizeof(AviReader));
	const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
	r->file = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, filename, name);
	if (r->file) {
		fseek(r->file, 0, SEEK_END);
		readChunks(r, 0, ftell(r->file));
	}
	if (r->nbFrames == 0)
		r->width = r->height = 0;
	return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL Java_fr_cyvirex_caor_rtmaps_video_VideoAVI_deleteAviReader(JNIEnv *env, jobject self,
		jlong reader) {
	AviReader *r = (AviReader *) (intptr_t) reader;
	if (r->file)
		fclose(r->file);
	free(r->frames);
	free(r);
}

JNIEXPORT jint JNICALL Java_fr_cyvirex_caor_rtmaps_video_VideoAVI_getWidthAviReader(JNIEnv *env, jobject self,
		jlong reader) {
	return ((AviReader *) (intptr_t) reader)->width;
}

JNIEXPORT jint JNICALL Java_fr_cyvirex_caor_rtmaps_video_VideoAVI_getHeightAviReader(JNIEnv *env, jobject self,
		jlong reader) {
	return ((AviReader *) (intptr_t) reader)->height;
}

JNIEXPORT jint JNICALL Java_fr_cyvirex_caor_rtmaps_video_VideoAVI_getNbFrameAviReader(JNIEnv *env, jobject self,
		jlong reader) {
	return ((AviReader *) (intptr_t) reader)->nbFrames;
}

/* Copies the frame num into buffer (width * height * 3 bytes), BGR, top row first. */
JNIEXPORT void JNICALL Java_fr_cyvirex_caor_rtmaps_video_VideoAVI_getFrameAviReader(JNIEnv *env, jobject self,
		jlong reader, jint num, jbyteArray buffer) {
	AviReader *r = (AviReader *) (intptr_t) reader;
	if (num < 0 || num >= r->nbFrames)
		return;
	unsigned char *row = malloc(r->rowSize);
	for (int y = 0; y < r->height; y++) {
		int sourceRow = r->bottomUp ? r->height - 1 - y : y;
		fseek(r->file, r->frames[num] + (long) sourceRow * r->rowSize, SEEK_SET);
		if (fread(row, 1, r->rowSize, r->file) != (size_t) r->rowSize)
			break;
		(*env)->SetByteArrayRegion(env, buffer, y * r->width * 3, r->width * 3, (jbyte *) row);
	}
	free(row);
}
