/*
 * Static queries and updates over the wei_history_db table through the ORM's findWithQuery, find
 * and save calls. The list queries hide rows whose mode is DELETE or SENT, and deleteAllHistory
 * marks rows DELETE instead of removing them, so those lists stop showing them.
 */
package com.peldevia.wei.controller;

import com.peldevia.wei.model.WeiHistoryDb;

import java.util.List;

public class HistoryController {
	public static List<WeiHistoryDb> getHistoryList() {
        return WeiHistoryDb.findWithQuery(WeiHistoryDb.class, "Select * from wei_history_db where mode != ? and mode != ? order by created_at desc", "DELETE", "SENT");
    } 
	
	/**
	 * Returns the first row the query gives for this hid, or null when none match; any later
	 * matches are ignored.
	 */
	public static WeiHistoryDb findHistoryByHid (String hid) {
		List<WeiHistoryDb> resultList = WeiHistoryDb.findWithQuery(WeiHistoryDb.class, "Select * from wei_history_db where hid = ?", hid);
        return resultList.isEmpty() ? null : resultList.get(0);
    }
	
	/**
	 * group by share_content folds rows with the same shared content into one, so content sent
	 * several times is listed once.
	 */
	public static List<WeiHistoryDb> getMyImageHistory(String uid) {
        return WeiHistoryDb.findWithQuery(WeiHistoryDb.class, "Select * from wei_history_db where sender_id = ? and message_type = 4 group by share_content order by created_at desc", uid);
	}
	
	public static List<WeiHistoryDb> getMyLikedHistory() {
        // Sugar stores the boolean is_like as 1 or 0, which the bound "1" matches.
        return WeiHistoryDb.findWithQuery(WeiHistoryDb.class, "Select * from wei_history_db where is_like = ? order by created_at desc", "1");
    }
	
	/**
	 * Unlike findHistoryByHid, get(0) throws IndexOutOfBoundsException when no row has this hid.
	 */
	public static void updateHistoryLikeStatus(String hid, boolean isLike, int likeCount) {
        WeiHistoryDb tmp = WeiHistoryDb.findWithQuery(WeiHistoryDb.class, "Select * from wei_history_db where hid = ?", hid).get(0);
        tmp.isLike = isLike;
        tmp.likeCount = likeCount;
        tmp.save();
	}
	
	/**
	 * Soft delete: rows already DELETE or SENT are skipped, and the rest are set to DELETE and
	 * saved together in one transaction.
	 */
	public static void deleteAllHistory() {
		List<WeiHistoryDb> records = WeiHistoryDb.find(WeiHistoryDb.class, "mode != ? and mode != ?", "DELETE", "SENT");
		for (WeiHistoryDb record : records) {
			record.mode = "DELETE";
		}
		WeiHistoryDb.saveInTx(records);
	}
}
