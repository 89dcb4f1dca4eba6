/*
 * Robolectric tests of the static query helpers in HistoryController and UserController, run
 * against rows saved through the models' save(). Each test inserts its own rows and then checks
 * what the controller returns. For histories, the test checks which modes and like flags are left
 * out, the order, and the soft delete. For users, it checks which duplicate uid wins.
 */
package com.peldevia.wei.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.peldevia.wei.model.WeiHistoryDb;
import com.peldevia.wei.model.YoUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
	/**
	 * Builds and saves one history row; sender fills two constructor positions and created fills
	 * both time positions, so ordering depends only on created.
	 */
	private static WeiHistoryDb history(int hid, String sender, int type, String content, String mode, String created, boolean like) {
		WeiHistoryDb h = new WeiHistoryDb(hid, sender, "86-1", "", type, content, "", false,
				created, created, false, "", sender, 0, like, mode, 0, 0);
		h.save();
		return h;
	}

	@Test
	public void historyListLeavesOutDeletedAndSentRowsNewestFirst() {
		history(1, "86-2", 3, "a", WeiHistoryDb.ACTIVE, "2026-12-01 10:00:00", false);
		history(2, "86-2", 3, "b", WeiHistoryDb.SENT, "2026-12-02 10:00:00", false);
		history(3, "86-2", 3, "c", WeiHistoryDb.ACTIVE, "2026-12-03 10:00:00", false);
		history(4, "86-2", 3, "d", WeiHistoryDb.DELETE, "2026-12-04 10:00:00", false);

		// Row 2 is SENT and row 4 is DELETE, so only rows 1 and 3 qualify, with row 3 first
		// because it was created later.
		List<WeiHistoryDb> list = HistoryController.getHistoryList();
		assertEquals(2, list.size());
		assertEquals(3, list.get(0).hid);
		assertEquals(1, list.get(1).hid);

		// deleteAllHistory only changes the mode of listed rows: the rows still exist afterwards,
		// as the next finds show.
		HistoryController.deleteAllHistory();
		assertEquals(0, HistoryController.getHistoryList().size());
		// a soft delete: the rows stay, marked DELETE, and the sent row keeps its mode
		assertEquals(WeiHistoryDb.DELETE, HistoryController.findHistoryByHid("1").mode);
		assertEquals(WeiHistoryDb.SENT, HistoryController.findHistoryByHid("2").mode);
	}

	@Test
	public void likedAndImageListsAndLikeUpdate() {
		history(5, "86-1", 4, "img1", WeiHistoryDb.ACTIVE, "2026-12-01 10:00:00", true);
		history(6, "86-1", 4, "img1", WeiHistoryDb.SENT, "2026-12-02 10:00:00", false);
		history(7, "86-1", 3, "text", WeiHistoryDb.SENT, "2026-12-03 10:00:00", false);
		history(8, "86-2", 4, "img2", WeiHistoryDb.ACTIVE, "2026-12-04 10:00:00", false);

		// Only row 5 was saved with like set, so it is the only one returned.
		List<WeiHistoryDb> liked = HistoryController.getMyLikedHistory();
		assertEquals(1, liked.size());
		assertEquals(5, liked.get(0).hid);
		// one row per shared image of this sender
		assertEquals(1, HistoryController.getMyImageHistory("86-1").size());

		// The hid is given as a string; the call sets both the like flag and the count, so row 8
		// joins the liked list with a count of 3.
		HistoryController.updateHistoryLikeStatus("8", true, 3);
		assertEquals(2, HistoryController.getMyLikedHistory().size());
		assertEquals(3, HistoryController.findHistoryByHid("8").likeCount);
		// An hid with no row gives null rather than throwing.
		assertNull(HistoryController.findHistoryByHid("99"));
	}

	@Test
	public void findUserByUidGivesTheFirstMatchOrNull() {
		YoUser a = new YoUser();
		a.userId = "86-13800000000";
		a.name = "first";
		a.save();
		YoUser b = new YoUser();
		b.userId = "86-13800000000";
		b.name = "second";
		b.save();

		// Two rows share the uid; the one saved first is returned.
		assertEquals("first", UserController.findUserByUid("86-13800000000").name);
		// The shorter uid is a prefix of the saved one but finds nothing, so the match is exact.
		assertNull(UserController.findUserByUid("86-1"));
	}
}
