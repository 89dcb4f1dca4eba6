/*
 * Event object holding one image id string, set by its constructor.
 */
package com.peldevia.wei.eventbus;

public class UploadPhotoEvent {
    public String imageId;

    public UploadPhotoEvent(String imageId){
        this.imageId = imageId;
    }
}
