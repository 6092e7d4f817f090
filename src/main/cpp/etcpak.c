#include <jni.h>
#include <png.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <android/ETC1/etc1.h>

/* The PNG signature and the IHDR chunk's length and type, which .rpgmvp scrambles. */
static const unsigned char pngHead[16] = {0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

JNIEXPORT jint JNICALL Java_net_prirotor_etcpak_NativeLib_compressTexture(JNIEnv *env, jobject self, jint srcFd, jint dstFd, jboolean isRpgmvp)
{
    size_t len = 0, cap = 1 << 16;
    unsigned char *buf = malloc(cap), *rgb = NULL, *out = NULL;
    ssize_t n;
    int ret = 1;
    while ((n = read(srcFd, buf + len, cap - len)) > 0)
        if ((len += n) == cap) buf = realloc(buf, cap *= 2);
    unsigned char *png = buf;
    if (isRpgmvp && len > 16) {
        png += 16;
        len -= 16;
        memcpy(png, pngHead, 16);
    }
    png_image image = {.version = PNG_IMAGE_VERSION};
    if (png_image_begin_read_from_memory(&image, png, len)) {
        image.format = PNG_FORMAT_RGB;
        rgb = malloc(PNG_IMAGE_SIZE(image));
        if (png_image_finish_read(&image, NULL, rgb, 0, NULL)) {
            size_t size = ETC_PKM_HEADER_SIZE + etc1_get_encoded_data_size(image.width, image.height);
            out = malloc(size);
            etc1_pkm_format_header(out, image.width, image.height);
            etc1_encode_image(rgb, image.width, image.height, 3, image.width * 3, out + ETC_PKM_HEADER_SIZE);
            ret = ftruncate(dstFd, 0) || write(dstFd, out, size) != size;
        }
    }
    png_image_free(&image);
    free(buf);
    free(rgb);
    free(out);
    close(srcFd);
    close(dstFd);
    return ret;
}
