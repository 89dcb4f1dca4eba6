/*
 * Holds a sender's push count to one receiver for one word type, embedding the receiver as a
 * YoUser.
 */
package com.peldevia.wei.model;

public class WeiRank {
	public int id;
	public String senderId;
	public String receiverId;
    public String wordType;
    public int pushCount;
    
    public String createdAt;
	public String updatedAt;

    
    public YoUser receiverObject;
    public WeiRank() {
    	
    }

}
