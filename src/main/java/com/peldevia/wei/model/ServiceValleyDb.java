/*
 * Sugar ORM row storing a service message with its own int hid, a read flag, and a name and user
 * id alongside the message fields.
 */
package com.peldevia.wei.model;

import com.orm.SugarRecord;

public class ServiceValleyDb extends SugarRecord<WeiHistory> {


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
	public String createdAt;
	public String updatedAt;
	public boolean isRead;
	public String name;
	public String userId;
    /**
     * Leaves strings null, ints 0 and flags false until set; Sugar ORM builds rows through this
     * constructor when reading.
     */
    public ServiceValleyDb() {
    	
    }


    /**
     * Arguments go in field order.
     */
    public ServiceValleyDb(int hid, String senderId, String receiverId,
			String wordType, int messageType, String shareContent, String message,
			boolean isReply, String createdAt, String updatedAt, boolean isRead,
			String name, String userId) {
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
	}
    
    
}
