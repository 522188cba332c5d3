/*
 * An OverlayItem that also carries an object of any type next to its point, title and snippet, so
 * code holding the item can get that object back.
 */
package com.brisabex.realityvision.android.maps;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class TaggedOverlayItem<T> extends OverlayItem {

    private T tag;
    
    public TaggedOverlayItem(GeoPoint point, String title, String snippet, T tag) {

        super(point, title, snippet);
        
        this.setTag(tag);
    }

    public void setTag(T tag) {
        
        this.tag = tag;
    }

    public T getTag() {
        return tag;
    }
}
