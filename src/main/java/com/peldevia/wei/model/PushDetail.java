/*
 * Holds one push message, with string timestamps and the sender as a YoUser; the boxed isReply can
 * be null.
 */
package com.peldevia.wei.model;

public class PushDetail {	
	public int id;
	public String senderId;
    public String receiverId;
    public String wordType;
    public String messageType;
	public String shareContent;
    public String message;
    public Boolean isReply;
    
    public String createdAt;
	public String updatedAt;

    
    public YoUser senderObject;
    public PushDetail() {
    	
    }

}
