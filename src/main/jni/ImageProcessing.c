/*
 * libImageProcessing: Utils.preparePrint(in, out, width, height, exifOrientation, sharpenMethod)
 *
 * Reads the JPEG or PNG "in", turns it upright by the EXIF orientation (1..8), scales and
 * centre-crops it to fill width x height (width and height are swapped when the image is
 * landscape and the print area is not, so a landscape image stays landscape), sharpens it
 * (0 = none, 1.. = 3x3 unsharp mask of increasing strength) and writes it as a JPEG to "out".
 * "in" is read completely before "out" is written, so both may be the same file.
 * Returns 0 on success, non-zero on failure.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <setjmp.h>
#include <math.h>
#include <jpeglib.h>
#include <png.h>

#define JPEG_QUALITY 95

typedef struct {
	int width;
	int height;
	unsigned char *pixels; /* RGB, 3 bytes per pixel */
} Image;

/* ---------- file ---------- */

static unsigned char *readFile(const char *path, size_t *size)
{
	FILE *f = fopen(path, "rb");
	unsigned char *data;
	long len;

	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	len = ftell(f);
	fseek(f, 0, SEEK_SET);
	if (len <= 0) {
		fclose(f);
		return NULL;
	}
	data = malloc(len);
	if (data != NULL && fread(data, 1, len, f) != (size_t) len) {
		free(data);
		data = NULL;
	}
	fclose(f);
	*size = len;
	return data;
}

/* ---------- JPEG ---------- */

struct jpegError {
	struct jpeg_error_mgr pub;
	jmp_buf jump;
};

static void jpegErrorExit(j_common_ptr cinfo)
{
	struct jpegError *err = (struct jpegError *) cinfo->err;
	longjmp(err->jump, 1);
}

/* Decodes the JPEG, letting libjpeg shrink it by 1/2, 1/4 or 1/8 while it stays at least
 * minWidth x minHeight (in the file's own orientation). */
static int decodeJpeg(const unsigned char *data, size_t size, int minWidth, int minHeight, Image *img)
{
	struct jpeg_decompress_struct cinfo;
	struct jpegError jerr;
	unsigned char *volatile pixels = NULL;
	int denom;

	cinfo.err = jpeg_std_error(&jerr.pub);
	jerr.pub.error_exit = jpegErrorExit;
	if (setjmp(jerr.jump)) {
		jpeg_destroy_decompress(&cinfo);
		free(pixels);
		return -1;
	}
	jpeg_create_decompress(&cinfo);
	jpeg_mem_src(&cinfo, (unsigned char *) data, size);
	jpeg_read_header(&cinfo, TRUE);

	if (cinfo.jpeg_color_space == JCS_CMYK || cinfo.jpeg_color_space == JCS_YCCK)
		cinfo.out_color_space = JCS_CMYK;
	else
		cinfo.out_color_space = JCS_RGB;

	for (denom = 8; denom > 1; denom /= 2) {
		if ((int) cinfo.image_width / denom >= minWidth && (int) cinfo.image_height / denom >= minHeight)
			break;
	}
	cinfo.scale_num = 1;
	cinfo.scale_denom = denom;

	jpeg_start_decompress(&cinfo);
	img->width = cinfo.output_width;
	img->height = cinfo.output_height;
	pixels = malloc((size_t) img->width * img->height * 3);
	if (pixels == NULL) {
		jpeg_destroy_decompress(&cinfo);
		return -1;
	}

	if (cinfo.out_color_space == JCS_CMYK) {
		unsigned char *row = malloc((size_t) img->width * 4);
		if (row == NULL) {
			jpeg_destroy_decompress(&cinfo);
			free(pixels);
			return -1;
		}
		while (cinfo.output_scanline < cinfo.output_height) {
			unsigned char *dst = pixels + (size_t) cinfo.output_scanline * img->width * 3;
			int x;
			jpeg_read_scanlines(&cinfo, &row, 1);
			/* Adobe CMYK JPEGs are stored inverted */
			for (x = 0; x < img->width; x++) {
				int k = row[x * 4 + 3];
				dst[x * 3] = row[x * 4] * k / 255;
				dst[x * 3 + 1] = row[x * 4 + 1] * k / 255;
				dst[x * 3 + 2] = row[x * 4 + 2] * k / 255;
			}
		}
		free(row);
	} else {
		while (cinfo.output_scanline < cinfo.output_height) {
			JSAMPROW row = pixels + (size_t) cinfo.output_scanline * img->width * 3;
			jpeg_read_scanlines(&cinfo, &row, 1);
		}
	}

	jpeg_finish_decompress(&cinfo);
	jpeg_destroy_decompress(&cinfo);
	img->pixels = pixels;
	return 0;
}

/* Writes the image as a JPEG with an EXIF block saying orientation 1 (the pixels are upright now). */
static int encodeJpeg(const char *path, const Image *img)
{
	static const unsigned char exif[] = {
		'E', 'x', 'i', 'f', 0, 0,
		'M', 'M', 0, 42, 0, 0, 0, 8,      /* TIFF header, big endian, IFD0 at offset 8 */
		0, 1,                             /* one entry */
		0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 1, 0, 0, /* Orientation, SHORT, 1 value: 1 */
		0, 0, 0, 0                        /* no next IFD */
	};
	struct jpeg_compress_struct cinfo;
	struct jpegError jerr;
	FILE *volatile f;
	int y;

	f = fopen(path, "wb");
	if (f == NULL)
		return -1;

	cinfo.err = jpeg_std_error(&jerr.pub);
	jerr.pub.error_exit = jpegErrorExit;
	if (setjmp(jerr.jump)) {
		jpeg_destroy_compress(&cinfo);
		fclose(f);
		return -1;
	}
	jpeg_create_compress(&cinfo);
	jpeg_stdio_dest(&cinfo, f);
	cinfo.image_width = img->width;
	cinfo.image_height = img->height;
	cinfo.input_components = 3;
	cinfo.in_color_space = JCS_RGB;
	jpeg_set_defaults(&cinfo);
	jpeg_set_quality(&cinfo, JPEG_QUALITY, TRUE);
	jpeg_start_compress(&cinfo, TRUE);
	jpeg_write_marker(&cinfo, JPEG_APP0 + 1, exif, sizeof(exif));
	for (y = 0; y < img->height; y++) {
		JSAMPROW row = img->pixels + (size_t) y * img->width * 3;
		jpeg_write_scanlines(&cinfo, &row, 1);
	}
	jpeg_finish_compress(&cinfo);
	jpeg_destroy_compress(&cinfo);
	if (fclose(f) != 0)
		return -1;
	return 0;
}

/* ---------- PNG ---------- */

struct pngSource {
	const unsigned char *data;
	size_t size;
	size_t pos;
};

static void pngRead(png_structp png, png_bytep out, png_size_t length)
{
	struct pngSource *src = png_get_io_ptr(png);
	if (src->pos + length > src->size)
		png_error(png, "read past end");
	memcpy(out, src->data + src->pos, length);
	src->pos += length;
}

/* Decodes the PNG to RGB; transparent pixels are laid on white paper. */
static int decodePng(const unsigned char *data, size_t size, Image *img)
{
	png_structp png;
	png_infop info;
	struct pngSource src;
	unsigned char *volatile pixels = NULL;
	unsigned char *volatile rgba = NULL;
	png_bytep *volatile rows = NULL;
	int y, i;
	size_t n;

	png = png_create_read_struct(PNG_LIBPNG_VER_STRING, NULL, NULL, NULL);
	if (png == NULL)
		return -1;
	info = png_create_info_struct(png);
	if (info == NULL) {
		png_destroy_read_struct(&png, NULL, NULL);
		return -1;
	}
	if (setjmp(png_jmpbuf(png))) {
		png_destroy_read_struct(&png, &info, NULL);
		free(rows);
		free(rgba);
		free(pixels);
		return -1;
	}

	src.data = data;
	src.size = size;
	src.pos = 0;
	png_set_read_fn(png, &src, pngRead);
	png_read_info(png, info);

	png_set_expand(png);
	png_set_strip_16(png);
	png_set_gray_to_rgb(png);
	png_set_add_alpha(png, 0xff, PNG_FILLER_AFTER);
	png_set_interlace_handling(png);
	png_read_update_info(png, info);

	img->width = png_get_image_width(png, info);
	img->height = png_get_image_height(png, info);
	n = (size_t) img->width * img->height;
	rgba = malloc(n * 4);
	pixels = malloc(n * 3);
	rows = malloc(sizeof(png_bytep) * img->height);
	if (rgba == NULL || pixels == NULL || rows == NULL)
		png_error(png, "out of memory");
	for (y = 0; y < img->height; y++)
		rows[y] = rgba + (size_t) y * img->width * 4;
	png_read_image(png, rows);
	png_read_end(png, NULL);
	png_destroy_read_struct(&png, &info, NULL);

	for (i = 0; i < (int) n; i++) {
		int a = rgba[i * 4 + 3];
		pixels[i * 3] = (rgba[i * 4] * a + 255 * (255 - a) + 127) / 255;
		pixels[i * 3 + 1] = (rgba[i * 4 + 1] * a + 255 * (255 - a) + 127) / 255;
		pixels[i * 3 + 2] = (rgba[i * 4 + 2] * a + 255 * (255 - a) + 127) / 255;
	}
	free(rows);
	free(rgba);
	img->pixels = pixels;
	return 0;
}

/* ---------- orientation ---------- */

/* Returns the upright image for an EXIF orientation value (1..8; anything else counts as 1). */
static int orient(const Image *src, int orientation, Image *dst)
{
	int w = src->width, h = src->height;
	int x, y, sx, sy;

	if (orientation < 2 || orientation > 8) {
		*dst = *src;
		return 1; /* same buffer */
	}
	if (orientation >= 5) {
		dst->width = h;
		dst->height = w;
	} else {
		dst->width = w;
		dst->height = h;
	}
	dst->pixels = malloc((size_t) w * h * 3);
	if (dst->pixels == NULL)
		return -1;

	for (y = 0; y < dst->height; y++) {
		for (x = 0; x < dst->width; x++) {
			switch (orientation) {
			case 2: sx = w - 1 - x; sy = y; break;             /* mirrored */
			case 3: sx = w - 1 - x; sy = h - 1 - y; break;     /* 180 */
			case 4: sx = x; sy = h - 1 - y; break;             /* flipped */
			case 5: sx = y; sy = x; break;                     /* transposed */
			case 6: sx = y; sy = h - 1 - x; break;             /* 90 clockwise */
			case 7: sx = w - 1 - y; sy = h - 1 - x; break;     /* transverse */
			default: sx = w - 1 - y; sy = x; break;            /* 8: 90 counter-clockwise */
			}
			memcpy(dst->pixels + ((size_t) y * dst->width + x) * 3,
					src->pixels + ((size_t) sy * w + sx) * 3, 3);
		}
	}
	return 0;
}

/* ---------- scaling ---------- */

typedef struct {
	int first;   /* first source index */
	int count;   /* number of source samples */
	float *weights;
} Contribution;

/* Triangle-filter weights mapping srcLen samples starting at srcStart (float) onto dstLen samples. */
static Contribution *contributions(float srcStart, float srcLen, int dstLen, int limit)
{
	Contribution *c = calloc(dstLen, sizeof(Contribution));
	float scale = srcLen / dstLen;
	float radius = scale > 1.0f ? scale : 1.0f;
	int i, j;

	if (c == NULL)
		return NULL;
	for (i = 0; i < dstLen; i++) {
		float centre = srcStart + (i + 0.5f) * scale - 0.5f;
		int left = (int) floorf(centre - radius) + 1;
		int right = (int) ceilf(centre + radius) - 1;
		float total = 0.0f;

		if (left < 0)
			left = 0;
		if (right > limit - 1)
			right = limit - 1;
		if (right < left)
			right = left;
		c[i].first = left;
		c[i].count = right - left + 1;
		c[i].weights = malloc(sizeof(float) * c[i].count);
		if (c[i].weights == NULL)
			return c; /* caller checks */
		for (j = 0; j < c[i].count; j++) {
			float d = fabsf(left + j - centre) / radius;
			float wgt = d < 1.0f ? 1.0f - d : 0.0f;
			c[i].weights[j] = wgt;
			total += wgt;
		}
		if (total <= 0.0f) {
			c[i].count = 1;
			c[i].weights[0] = 1.0f;
			if (c[i].first > limit - 1)
				c[i].first = limit - 1;
			total = 1.0f;
		}
		for (j = 0; j < c[i].count; j++)
			c[i].weights[j] /= total;
	}
	return c;
}

static void freeContributions(Contribution *c, int n)
{
	int i;
	if (c == NULL)
		return;
	for (i = 0; i < n; i++)
		free(c[i].weights);
	free(c);
}

static int contributionsOk(Contribution *c, int n)
{
	int i;
	if (c == NULL)
		return 0;
	for (i = 0; i < n; i++)
		if (c[i].weights == NULL)
			return 0;
	return 1;
}

/* Scales the image to cover width x height and crops the middle. */
static int scaleAndCrop(const Image *src, int width, int height, Image *dst)
{
	float scale = (float) width / src->width;
	float cropW, cropH, cropX, cropY;
	Contribution *cx, *cy;
	float *tmp = NULL;
	int x, y, i, k, ok, rowFirst = 0, rowCount = 0;

	if ((float) height / src->height > scale)
		scale = (float) height / src->height;
	cropW = width / scale;
	cropH = height / scale;
	cropX = (src->width - cropW) / 2.0f;
	cropY = (src->height - cropH) / 2.0f;

	cx = contributions(cropX, cropW, width, src->width);
	cy = contributions(cropY, cropH, height, src->height);
	dst->width = width;
	dst->height = height;
	dst->pixels = malloc((size_t) width * height * 3);
	ok = contributionsOk(cx, width) && contributionsOk(cy, height) && dst->pixels != NULL;
	if (ok) {
		/* only the source rows the vertical pass reads */
		rowFirst = cy[0].first;
		rowCount = cy[height - 1].first + cy[height - 1].count - rowFirst;
		tmp = malloc(sizeof(float) * (size_t) width * rowCount * 3);
		ok = tmp != NULL;
	}

	if (ok) {
		/* horizontal pass: source rows -> width samples */
		for (y = 0; y < rowCount; y++) {
			const unsigned char *row = src->pixels + (size_t) (rowFirst + y) * src->width * 3;
			float *out = tmp + (size_t) y * width * 3;
			for (x = 0; x < width; x++) {
				float r = 0, g = 0, b = 0;
				for (k = 0; k < cx[x].count; k++) {
					const unsigned char *p = row + (size_t) (cx[x].first + k) * 3;
					float wgt = cx[x].weights[k];
					r += p[0] * wgt;
					g += p[1] * wgt;
					b += p[2] * wgt;
				}
				out[x * 3] = r;
				out[x * 3 + 1] = g;
				out[x * 3 + 2] = b;
			}
		}
		/* vertical pass */
		for (y = 0; y < height; y++) {
			unsigned char *out = dst->pixels + (size_t) y * width * 3;
			for (i = 0; i < width * 3; i++) {
				float v = 0;
				for (k = 0; k < cy[y].count; k++)
					v += tmp[((size_t) (cy[y].first - rowFirst + k) * width) * 3 + i] * cy[y].weights[k];
				out[i] = v < 0 ? 0 : (v > 255 ? 255 : (unsigned char) (v + 0.5f));
			}
		}
	}

	freeContributions(cx, width);
	freeContributions(cy, height);
	free(tmp);
	if (!ok) {
		free(dst->pixels);
		dst->pixels = NULL;
		return -1;
	}
	return 0;
}

/* ---------- sharpening ---------- */

/* Unsharp mask with a 3x3 box blur: p + amount * (p - blur). Method 1 is mild, each step stronger. */
static int sharpen(Image *img, int method)
{
	int w = img->width, h = img->height;
	float amount = 0.5f * method;
	unsigned char *src;
	int x, y, c, dx, dy;

	if (method <= 0 || w < 3 || h < 3)
		return 0;
	src = malloc((size_t) w * h * 3);
	if (src == NULL)
		return -1;
	memcpy(src, img->pixels, (size_t) w * h * 3);

	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			for (c = 0; c < 3; c++) {
				int sum = 0, v;
				float out;
				for (dy = -1; dy <= 1; dy++) {
					int yy = y + dy < 0 ? 0 : (y + dy >= h ? h - 1 : y + dy);
					for (dx = -1; dx <= 1; dx++) {
						int xx = x + dx < 0 ? 0 : (x + dx >= w ? w - 1 : x + dx);
						sum += src[((size_t) yy * w + xx) * 3 + c];
					}
				}
				v = src[((size_t) y * w + x) * 3 + c];
				out = v + amount * (v - sum / 9.0f);
				img->pixels[((size_t) y * w + x) * 3 + c] =
						out < 0 ? 0 : (out > 255 ? 255 : (unsigned char) (out + 0.5f));
			}
		}
	}
	free(src);
	return 0;
}

/* ---------- entry ---------- */

static int preparePrint(const char *inPath, const char *outPath, int width, int height, int orientation, int sharpenMethod)
{
	unsigned char *data;
	size_t size = 0;
	Image decoded = { 0, 0, NULL }, upright = { 0, 0, NULL }, result = { 0, 0, NULL };
	int rc, turned, landscape;

	if (width <= 0 || height <= 0)
		return -1;
	data = readFile(inPath, &size);
	if (data == NULL)
		return -2;

	if (size > 3 && data[0] == 0xFF && data[1] == 0xD8) {
		/* the image may be turned by 90 degrees, so keep the longer print side on both axes */
		int longSide = width > height ? width : height;
		rc = decodeJpeg(data, size, longSide, longSide, &decoded);
	} else if (size > 8 && png_sig_cmp(data, 0, 8) == 0) {
		rc = decodePng(data, size, &decoded);
	} else {
		rc = -1;
	}
	free(data);
	if (rc != 0)
		return -3;

	turned = orient(&decoded, orientation, &upright);
	if (turned < 0) {
		free(decoded.pixels);
		return -4;
	}
	if (turned == 0)
		free(decoded.pixels);

	/* A landscape (or square) image on a portrait print area is printed as a landscape file, and the other way round */
	landscape = upright.width >= upright.height;
	if (width != height && landscape != (width > height)) {
		int t = width;
		width = height;
		height = t;
	}

	rc = scaleAndCrop(&upright, width, height, &result);
	free(upright.pixels);
	if (rc != 0)
		return -5;

	if (sharpen(&result, sharpenMethod) != 0) {
		free(result.pixels);
		return -6;
	}

	rc = encodeJpeg(outPath, &result);
	free(result.pixels);
	return rc == 0 ? 0 : -7;
}

JNIEXPORT jint JNICALL Java_com_calravio_pickit_common_Utils_preparePrint(JNIEnv *env, jclass clazz,
		jstring filename, jstring outFileName, jint width, jint height, jint orientation, jint sharpenMethod)
{
	const char *in, *out;
	int rc;

	if (filename == NULL || outFileName == NULL)
		return -1;
	in = (*env)->GetStringUTFChars(env, filename, NULL);
	out = (*env)->GetStringUTFChars(env, outFileName, NULL);
	if (in == NULL || out == NULL) {
		if (in != NULL)
			(*env)->ReleaseStringUTFChars(env, filename, in);
		if (out != NULL)
			(*env)->ReleaseStringUTFChars(env, outFileName, out);
		return -1;
	}
	rc = preparePrint(in, out, width, height, orientation, sharpenMethod);
	(*env)->ReleaseStringUTFChars(env, filename, in);
	(*env)->ReleaseStringUTFChars(env, outFileName, out);
	return rc;
}
