/*
 * Plain holder for one case design's id, image and preview image.
 */
package com.calravio.pickit.phonecase;

class PhonecaseImage {
    String image;
    String id;
    String previewImage;
}
