/*
 * Stand-in for the native page-lift kernel (libpageLiftKernel.so), which can't be had.
 * It implements the JNI methods of com.hp.pageliftkernel.LibPageLiftKernel that the app calls,
 * in a plain way: no real edge detection, no perspective correction, no enhancement.
 *
 * - deviceSupportsNeon: false, so the app loads no NEON library.
 * - detectQuadrilateralInImage(Bitmap): keeps the image's ARGB pixels (read with the Java
 *   methods Bitmap.getWidth/getHeight/getPixels) and answers the page as float[8]
 *   {x0,x1,x2,x3, y0,y1,y2,y3}, corners top-left, top-right, bottom-right, bottom-left, in image
 *   pixels with exclusive right/bottom edges (the layout of PLKitUtilities.setFullPageQuad).
 *   The page is the bounding box of the pixels that differ from the top-left pixel's colour,
 *   or the whole image when nothing stands out.
 * - rectifyAndEnhanceImage(float[8] corners, int[] dst, skipEnhance): copies the kept pixels
 *   inside the corners' bounding box (clipped to the image; the whole image if empty) into dst,
 *   row by row with the crop's width as stride, and returns dst.
 * - enhancedImageGetWidthHeight(int[] wh): writes that crop's width and height into wh[0], wh[1]
 *   and returns wh.
 */
#include <jni.h>
#include <stdlib.h>

/* pixels of the last detected image, row by row, and the size of the last crop */
static jint *keptPixels;
static int keptWidth, keptHeight;
static int cropWidth, cropHeight;

JNIEXPORT jboolean JNICALL
Java_com_hp_pageliftkernel_LibPageLiftKernel_deviceSupportsNeon(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

/* true when two ARGB colours differ clearly (sum of R, G, B differences), above JPEG noise */
static int colourDiffers(jint a, jint b)
{
    int shift, sum = 0;
    for (shift = 0; shift < 24; shift += 8) {
        sum += abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff));
    }
    return sum > 96;
}

JNIEXPORT jfloatArray JNICALL
Java_com_hp_pageliftkernel_LibPageLiftKernel_detectQuadrilateralInImage(JNIEnv *env, jclass cls,
        jobject bitmap)
{
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    int w = (*env)->CallIntMethod(env, bitmap, getWidth);
    int h = (*env)->CallIntMethod(env, bitmap, getHeight);
    jintArray pixelArray = (*env)->NewIntArray(env, w * h);
    int x, y, minX = w, minY = h, maxX = -1, maxY = -1;
    jint border;
    jfloat quad[8];
    jfloatArray result;

    if (pixelArray == NULL) {
        return NULL; /* OutOfMemoryError pending */
    }
    (*env)->CallVoidMethod(env, bitmap, getPixels, pixelArray, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }

    free(keptPixels);
    keptPixels = malloc((size_t) w * h * sizeof(jint));
    keptWidth = w;
    keptHeight = h;
    (*env)->GetIntArrayRegion(env, pixelArray, 0, w * h, keptPixels);
    (*env)->DeleteLocalRef(env, pixelArray);

    border = keptPixels[0];
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            if (colourDiffers(keptPixels[y * w + x], border)) {
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
        }
    }
    if (maxX < 0) {
        /* nothing stands out: the whole image is the page */
        minX = 0;
        minY = 0;
        maxX = w - 1;
        maxY = h - 1;
    }

    quad[0] = minX;     quad[4] = minY;     /* top-left */
    quad[1] = maxX + 1; quad[5] = minY;     /* top-right */
    quad[2] = maxX + 1; quad[6] = maxY + 1; /* bottom-right */
    quad[3] = minX;     quad[7] = maxY + 1; /* bottom-left */

    result = (*env)->NewFloatArray(env, 8);
    if (result != NULL) {
        (*env)->SetFloatArrayRegion(env, result, 0, 8, quad);
    }
    return result;
}

JNIEXPORT jintArray JNICALL
Java_com_hp_pageliftkernel_LibPageLiftKernel_rectifyAndEnhanceImage(JNIEnv *env, jclass cls,
        jfloatArray cornerF, jintArray dstPicDim, jboolean skipEnhance)
{
    jfloat c[8];
    float minX, maxX, minY, maxY;
    int i, y, x0, x1, y0, y1;

    if (keptPixels == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                "no image was detected before rectifying");
        return NULL;
    }
    (*env)->GetFloatArrayRegion(env, cornerF, 0, 8, c);

    minX = maxX = c[0];
    minY = maxY = c[4];
    for (i = 1; i < 4; i++) {
        if (c[i] < minX) minX = c[i];
        if (c[i] > maxX) maxX = c[i];
        if (c[i + 4] < minY) minY = c[i + 4];
        if (c[i + 4] > maxY) maxY = c[i + 4];
    }
    /* truncation floors the minimum once clipped at 0; the maximum is rounded up */
    x0 = (int) minX;
    y0 = (int) minY;
    x1 = (int) maxX;
    y1 = (int) maxY;
    if (x1 < maxX) x1++;
    if (y1 < maxY) y1++;
    if (x0 < 0) x0 = 0;
    if (y0 < 0) y0 = 0;
    if (x1 > keptWidth) x1 = keptWidth;
    if (y1 > keptHeight) y1 = keptHeight;
    if (x1 <= x0 || y1 <= y0) {
        /* corners enclose no pixel: take the whole image */
        x0 = 0;
        y0 = 0;
        x1 = keptWidth;
        y1 = keptHeight;
    }

    cropWidth = x1 - x0;
    cropHeight = y1 - y0;
    for (y = y0; y < y1; y++) {
        (*env)->SetIntArrayRegion(env, dstPicDim, (y - y0) * cropWidth, cropWidth,
                keptPixels + (size_t) y * keptWidth + x0);
    }
    return dstPicDim;
}

JNIEXPORT jintArray JNICALL
Java_com_hp_pageliftkernel_LibPageLiftKernel_enhancedImageGetWidthHeight(JNIEnv *env, jclass cls,
        jintArray widthAndHeight)
{
    jint size[2];

    size[0] = cropWidth;
    size[1] = cropHeight;
    (*env)->SetIntArrayRegion(env, widthAndHeight, 0, 2, size);
    return widthAndHeight;
}
