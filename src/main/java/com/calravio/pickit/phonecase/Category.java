/*
 * Plain holder for one design category: id, name and two icon values.
 */
package com.calravio.pickit.phonecase;

class Category {
    String id;
    String name;
    String uncheckIcon;
    String checkIcon;
}
