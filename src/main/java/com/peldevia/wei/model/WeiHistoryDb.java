/*
 * Sugar ORM row storing a history entry with its own int hid, a read flag, name, user id and a
 * mode string. The string constants SENT, ACTIVE and DELETE are declared alongside.
 */
package com.peldevia.wei.model;

import com.orm.SugarRecord;

public class WeiHistoryDb extends SugarRecord<WeiHistory> {
	public static final String SENT = "SENT";
    public static final String ACTIVE = "ACTIVE";
    public static final String DELETE = "DELETE";

	/**
	 * hid is a plain int column, separate from the id that SugarRecord manages itself.
	 */
	public int hid;
	
	public String senderId;
    public String receiverId;
    public String wordType;
    public int messageType;
    public String shareContent;
    public String message;
    public boolean isReply;
    public boolean isLike;
    public int likeCount;
    public String mode;
    public int receiverType;
    public int senderType;
	public String createdAt;
	public String updatedAt;
	public boolean isRead;
	public String name;
	public String userId;
    /**
     * Leaves strings null, ints 0 and flags false until set; Sugar ORM builds rows through this
     * constructor when reading.
     */
    public WeiHistoryDb() {
    	
    }



    /**
     * Argument order differs from field order: likeCount, isLike and mode follow userId, and
     * senderType comes before receiverType, so match them by name, not by position.
     */
    public WeiHistoryDb(int hid, String senderId, String receiverId, String wordType,
			int messageType, String shareContent, String message, boolean isReply,
			String createdAt, String updatedAt, boolean isRead, String name,
			String userId, int likeCount, boolean isLike, String mode,
			int senderType, int receiverType) {
		this.hid = hid;
		this.senderId = senderId;
		this.receiverId = receiverId;
		this.wordType = wordType;
		this.messageType = messageType;
		this.shareContent = shareContent;
		this.message = message;
		this.isReply = isReply;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.isRead = isRead;
		this.name = name;
		this.userId = userId;
		// Example of the trailing arguments: userId followed by 3, true, SENT, 1, 2 stores
		// likeCount 3, isLike true, mode "SENT", senderType 1 and receiverType 2.
		this.likeCount = likeCount;
		this.isLike = isLike;
		this.mode = mode;
		this.senderType = senderType;
		this.receiverType = receiverType;
	}
    
    
}
