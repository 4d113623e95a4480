/*
 * Mutable holder for one image's name, date taken and URI string; the setters store values as
 * given, with no checks, and the getters return them unchanged, including the same Date object.
 */
package com.calravio.pickit.gallery.data;

import java.util.Date;

public class ImageEntry {
    private String _name;
    private Date _dateTaken;
    private String _uri;

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public Date get_dateTaken() {
        return _dateTaken;
    }

    public void set_dateTaken(Date _dateTaken) {
        this._dateTaken = _dateTaken;
    }

    public String get_uri() {
        return _uri;
    }

    public void set_uri(String _uri) {
        this._uri = _uri;
    }
}
