/*
 * Event object holding a list of users in a public field, set by its constructor.
 */
package com.peldevia.wei.eventbus;

import com.peldevia.wei.model.YoUser;

import java.util.List;

public class SendPhotoEvent {
    public List<YoUser> userList;

    public SendPhotoEvent(List<YoUser> userList){
        this.userList = userList;
    }
}
