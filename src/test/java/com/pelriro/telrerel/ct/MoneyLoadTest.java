/*
 * Drives the money-load screen for card A, logged in by SessionTest, against the BackEnd order
 * store and the simulated SIM card. Each test makes an order through BackEnd or unpaidOrder and
 * starts the screen with load. It then checks the next started screen, the card's balance and
 * records, and the order's state, so each outcome is read from both the card and the back end.
 */
package com.pelriro.telrerel.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.simalliance.openmobileapi.SimCard;

import backend.BackEnd;

/** Loading paid money onto the card. */
public class MoneyLoadTest extends SessionTest {

	/**
	 * The three extras carry the order number, the amount in cents and the loadNow flag. The
	 * back-key test passes false and expects only the IndexActivity start after confirming.
	 */
	private MoneyLoadActivity load(String order, int amount, boolean now) {
		return start(MoneyLoadActivity.class, intent(MoneyLoadActivity.class)
				.putExtra("rechargeOrderNo", order).putExtra("rechargeAmount", amount).putExtra("loadNow", now));
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void paidOrderIsLoadedOntoTheCard() throws Exception {
		String order = BackEnd.shared().addPaidOrder(PRINT_A, 2000);
		// Card A starts at 5000, the balance the unpaid test keeps. Loading 2000 gives 7000, shown
		// on the success screen as 50.00, 20.00 and 70.00.
		load(order, 2000, true);
		RechargeSuccessActivity success = start(RechargeSuccessActivity.class, nextStarted(RechargeSuccessActivity.class));
		assertTrue(text(success, R.id.tv_rs_info1).contains("50.00"));
		assertTrue(text(success, R.id.tv_rs_info2).contains("20.00"));
		assertTrue(text(success, R.id.tv_rs_info3).contains("70.00"));
		assertEquals(7000, SimCard.current().getBalance());
		assertTrue(SimCard.current().getRecords().get(0).matches("0001000000000007D002.*"));
		assertEquals(Integer.valueOf(7000), app.getCardInfo().getBalance());
		assertEquals("loaded", BackEnd.shared().orderState(order));
	}

	@Test
	public void unpaidOrderFailsAndLeavesTheCard() throws Exception {
		// The order exists but is never marked paid, so the load is refused and the card keeps its
		// balance and record count as read from card A.
		String order = unpaidOrder(2000);
		load(order, 2000, true);
		Intent failure = nextStarted(RechargeFailureActivity.class);
		assertTrue(failure.getStringExtra("errorMsg").startsWith("98002 : "));
		assertEquals(order, failure.getStringExtra("rechargeOrderNo"));
		assertEquals(5000, SimCard.current().getBalance());
		assertEquals(4, SimCard.current().getRecords().size());
	}

	@Test
	public void otherCardIsRefused() throws Exception {
		String order = BackEnd.shared().addPaidOrder(PRINT_A, 2000);
		// Switching the card file after logIn leaves the app holding card A's info while the
		// reader sees card B, whose 1200 must stay untouched.
		System.setProperty(SimCard.CARD_PROPERTY, "src/test/resources/cards/card-b.txt");
		SimCard.reload();
		load(order, 2000, true);
		assertEquals("卡片信息不一致，请重试！", ShadowToast.getTextOfLatestToast());
		assertEquals(1200, SimCard.current().getBalance());
		assertEquals("paid", BackEnd.shared().orderState(order));
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		MoneyLoadActivity screen = load(BackEnd.shared().addPaidOrder(PRINT_A, 2000), 2000, false);
		assertEquals(PRINT_A, text(screen, R.id.tv_print_no));
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("你还没有完成圈存，确定要返回主界面吗？", message(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, nextStarted(IndexActivity.class).getIntExtra("tabIndex", -1));
		assertTrue(screen.isFinishing());
	}
}
