/*
 * Plain holder for one phone model's id, name and image values.
 */
package com.calravio.pickit.phonecase;

class Phone {
    String name;
    String id;
    String caseImage;
    String totalImage;
    String cropImage;
    String deviceType;
}
