/*
 * Holds one history entry: the message fields of ServiceValley plus like state, like count and int
 * sender and receiver types, with senderObject and senderService holding the sending user and
 * service.
 */
package com.peldevia.wei.model;

public class WeiHistory {	
	public int id;
	
	public String senderId;
    public String receiverId;
    public String wordType;
    public int messageType;
	public String shareContent;
    public String message;
    public boolean isReply;
    public boolean isLike;
    public int likeCount;
    public int receiverType;
    public int senderType;
	public String createdAt;
	public String updatedAt;
    
    public YoUser senderObject;
    public WeiServicePojo senderService;
    public WeiHistory() {
    	
    }
}
