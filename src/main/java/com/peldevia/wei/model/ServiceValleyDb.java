package com.peldevia.wei.model;

import com.orm.SugarRecord;

/**
 * Stored copy of a valley message; hid keeps the message id separate from the record's own id.
 */
public class ServiceValleyDb extends SugarRecord<WeiHistory> {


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
    public ServiceValleyDb() {
    	
    }


    /**
     * Arguments go in field order; the content parameter fills shareContent and send fills
     * message.
     */
    public ServiceValleyDb(int hid, String sid, String rid,
			String word, int mess, String content, String send,
			boolean reply, String create, String update, boolean read,
			String name, String userId) {
		this.hid = hid;
		this.senderId = sid;
		this.receiverId = rid;
		this.wordType = word;
		this.messageType = mess;
		this.shareContent = content;
		// The send argument is stored as message.
		this.message = send;
		this.isReply = reply;
		this.createdAt = create;
		this.updatedAt = update;
		this.isRead = read;
		this.name = name;
		this.userId = userId;
	}
    
    
}
