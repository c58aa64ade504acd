/*
 * Plain holder for a name, an id, an image URL and a Bitmap, with no logic beyond getters and
 * setters.
 */
package com.belrofen.bankmill.model;

import android.graphics.Bitmap;

public class ItemObject {
    private String  _name;
    private String _id;
    private String imageUrl;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private Bitmap bitmap;
    /**
     * Sets only the name and id, so imageUrl and bitmap stay null until their setters run. All
     * four fields stay null after the no-arg constructor.
     */
    public ItemObject(String name, String id)
    {
        _name = name;
        _id = id;
    }

    public ItemObject()
    {

    }

    public String getName()
    {
        return _name;
    }
    public void setName(String name)
    {
        this._name = name;
    }
    public String get_id()
    {
        return _id;
    }
    public void set_id(String _id)
    {
        this._id = _id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }



}
