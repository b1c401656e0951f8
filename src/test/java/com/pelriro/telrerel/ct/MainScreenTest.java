/*
 * Robolectric tests of the main screen, built on SessionTest's helpers and a shared BackEnd.
 * IndexActivity is started on a chosen tab, and its pages are found by fragment type. The tests
 * drive menus, clicks, pull gestures and IntentServices by hand, then check texts, list rows,
 * dialogs, toasts and what the back end received. Services never run on their own: a test takes
 * the started intent from the application shadow and runs it through buildIntentService.
 */
package com.pelriro.telrerel.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelriro.telrerel.ct.fragment.OfflineRecordFragment;
import com.pelriro.telrerel.ct.fragment.PayRecordFragment;
import com.pelriro.telrerel.ct.fragment.RecordFragment;
import com.pelriro.telrerel.ct.fragment.WhtFragment;
import com.pelriro.telrerel.ct.service.WhtCardLoadService;
import com.pelriro.telrerel.ct.service.WhtSyncRecordsService;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.SimCard;

import app.card.TransactionRecord;
import app.security.AppPrefs;
import app.util.AppConfig;
import backend.BackEnd;

/** Main screen, pending load, wallet / card records / payment orders tabs, record upload. */
public class MainScreenTest extends SessionTest {

	/**
	 * The "tabIndex" extra selects the page that IndexActivity opens on.
	 */
	private IndexActivity index(int tab) {
		return start(IndexActivity.class, intent(IndexActivity.class).putExtra("tabIndex", tab));
	}

	/**
	 * Returns the first fragment of the requested type held by the support fragment manager.
	 * Otherwise it fails with an AssertionError that names the type.
	 */
	private static <T extends Fragment> T page(IndexActivity index, Class<T> type) {
		for (Fragment f : index.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static String text(Fragment page, int id) {
		return ((TextView) page.getView().findViewById(id)).getText().toString();
	}

	private static ListView list(Fragment page) {
		// The pull-to-refresh wrapper holds the real ListView, where the adapter rows live.
		return ((PullToRefreshListView) page.getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static int rows(ListView list) {
		// getCount includes header and footer views, so they are subtracted to leave only data
		// rows.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private void runService(Class<? extends android.app.IntentService> type, Intent intent) {
		// create, handleIntent and destroy run one request synchronously on the test thread. idle
		// then delivers whatever the service posted to the main looper.
		Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
		idle();
	}

	/** The wallet's 刷新, and the card-read service it starts, run. */
	private void refreshWallet(IndexActivity index) {
		// Drains services already started, so the next intent taken is the one this refresh
		// starts. The loop body is empty because getNextStartedService removes each intent it
		// returns.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		shadowOf(index).clickMenuItem(R.id.action_wht_refresh);
		idle();
		Intent read = shadowOf(app).getNextStartedService();
		// The refresh must start WhtCardLoadService, which is then run here.
		assertEquals(WhtCardLoadService.class.getName(), read.getComponent().getClassName());
		runService(WhtCardLoadService.class, read);
	}

	@Test
	public void threeTabsTabIndexBackAndNfc() {
		// Opening on tab 2 must select the third of three tabs, in both the action bar and the
		// pager.
		IndexActivity index = index(2);
		ActionBar bar = index.getActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals(index.getString(R.string.title_section1), bar.getTabAt(0).getText().toString());
		assertEquals(index.getString(R.string.title_section3), bar.getTabAt(2).getText().toString());
		assertEquals(2, bar.getSelectedNavigationIndex());
		assertEquals(2, index.getPager().getCurrentItem());

		// Back asks for confirmation, and accepting it finishes the activity.
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(message(dialog()).startsWith("您要退出"));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(index.isFinishing());

		// With NFC off, a new start on tab 0 shows a warning. Its positive button opens the system
		// NFC settings.
		nfc(false);
		index = index(0);
		assertEquals(0, index.getPager().getCurrentItem());
		assertTrue(message(dialog()).contains("NFC相关功能没有启用"));
		assertFalse(app.isNfcEnabled());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(index).getNextStartedActivity().getAction());
	}

	@Test
	public void paidOrderBringsLoadPrompt() throws Exception {
		// The order becomes paid on the back end before the screen opens. The prompt shows 2000 as
		// 20.00, so amounts are counted in hundredths.
		String order = unpaidOrder(2000);
		BackEnd.shared().markPaid(order);
		index(0);
		assertTrue(message(dialog()).contains("20.00"));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Confirming the prompt starts MoneyLoadActivity with the order number, the amount and
		// loadNow set to true.
		Intent load = nextStarted(MoneyLoadActivity.class);
		assertEquals(order, load.getStringExtra("rechargeOrderNo"));
		assertEquals(2000, load.getIntExtra("rechargeAmount", 0));
		assertTrue(load.getBooleanExtra("loadNow", false));
	}

	@Test
	public void unconfirmedLoadFoundOnTheCardIsSettled() throws Exception {
		String order = BackEnd.shared().addPaidOrder(PRINT_A, 2000);
		BackEnd.shared().failGateway(81); // the load reaches the card, its confirmation is lost
		start(MoneyLoadActivity.class, intent(MoneyLoadActivity.class).putExtra("rechargeOrderNo", order)
				.putExtra("rechargeAmount", 2000).putExtra("loadNow", true));
		// The lost confirmation leaves the order "loading". Opening the main screen then finds the
		// load on the card and settles the order as "loaded" without offering the load again.
		assertEquals("loading", BackEnd.shared().orderState(order));
		index(0);
		assertEquals("loaded", BackEnd.shared().orderState(order));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing()); // the sync progress closes, no load prompt
		}
	}

	@Test
	public void walletShowsCardAndRefreshRereadsAndUploads() throws Exception {
		IndexActivity index = index(0);
		WhtFragment wallet = page(index, WhtFragment.class);
		// A card balance of 5000 hundredths is shown as 50.00, next to the print number, phone and
		// validity date.
		assertEquals("50.00", text(wallet, R.id.tv_balance));
		assertEquals(PRINT_A, text(wallet, R.id.tv_print_no));
		assertEquals("13800138000", text(wallet, R.id.tv_phone_no));
		assertEquals("2030年12月31日", text(wallet, R.id.tv_valid));

		// The cached balance is zeroed, so only a real card read can bring 50.00 back.
		app.getCardInfo().setBalance(0);
		refreshWallet(index);
		assertEquals("50.00", text(wallet, R.id.tv_balance));

		// The card read in turn starts WhtSyncRecordsService.
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(WhtSyncRecordsService.class.getName(), sync.getComponent().getClassName());
		// Clearing the stored last uploaded record makes the sync treat every card record as new,
		// so the back end must receive exactly the card's records.
		AppPrefs.getInstance(app).setLastUploadSrcbytes(null);
		runService(WhtSyncRecordsService.class, sync);
		assertEquals(SimCard.current().getRecords(), BackEnd.shared().uploadedRecords(PRINT_A));
	}

	@Test
	public void rechargeWithoutNetworkWarns() {
		IndexActivity index = index(0);
		// No active network, so the recharge check must show the network warning toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Each AsyncTask body runs on a new thread, and the test waits for it with join, so the
		// result is ready before idle() runs.
		ShadowPausedAsyncTask.overrideExecutor(work -> { // the check runs on a worker thread, as on a phone
			Thread worker = new Thread(work);
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		page(index, WhtFragment.class).getView().findViewById(R.id.btn_recharge).performClick();
		idle();
		assertTrue(ShadowToast.showedToast(index.getString(R.string.warn_network_exception)));
		// The most recently created dialog must not be left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cardReadServiceShutsDownTheSeServiceOfTheRequestBefore() throws Exception {
		// A ResultReceiver with a null handler is passed under "receiverTag".
		Intent read = intent(WhtCardLoadService.class).putExtra("receiverTag", new ResultReceiver(null));
		// handleIntent is called twice on one service instance. The seService field is read by
		// reflection after the first request, and that SEService must be disconnected once the
		// second request has run.
		IntentServiceController<WhtCardLoadService> service = Robolectric.buildIntentService(WhtCardLoadService.class, read).create().handleIntent();
		java.lang.reflect.Field field = WhtCardLoadService.class.getDeclaredField("seService");
		field.setAccessible(true);
		SEService first = (SEService) field.get(service.get());
		service.handleIntent();
		assertFalse(first.isConnected());
	}

	@Test
	public void secondUploadSendsOnlyNewerRecords() throws Exception {
		// With no last uploaded record remembered, the first sync sends all four card records.
		AppPrefs.getInstance(app).setLastUploadSrcbytes(null);
		app.setNfcEnabled(true); // as IndexActivity's NFC check leaves it
		runService(WhtSyncRecordsService.class, intent(WhtSyncRecordsService.class));
		assertEquals(4, BackEnd.shared().uploadedRecords(PRINT_A).size());

		// reset clears the uploads the back end recorded, so the next check sees only what the
		// second sync sent.
		BackEnd.shared().reset();
		// Hex fields joined in order, 4 + 6 + 8 + 2 + 12 + 14 = 46 digits, or 23 bytes, parsed by
		// TransactionRecord.
		String newer = "0004" + "000000" + "00000064" + "06" + "430100000003" + "20261211090000";
		// Index 0 is the newest position in the cached card info. The second sync must send only
		// this record, because the first sync remembered the last record it uploaded.
		app.getCardInfo().getTransactions().add(0, new TransactionRecord(AppConfig.hexToBytes(newer)));
		runService(WhtSyncRecordsService.class, intent(WhtSyncRecordsService.class));
		assertEquals(Arrays.asList(newer), BackEnd.shared().uploadedRecords(PRINT_A));
	}

	@Test
	public void cardRecordsTabListsRecordsAndHelp() {
		IndexActivity index = index(1);
		ListView records = list(page(index, OfflineRecordFragment.class));
		// Four card records. The first data row follows the header views and holds the newest
		// record.
		assertEquals(4, rows(records));
		Map newest = (Map) records.getItemAtPosition(records.getHeaderViewsCount());
		assertEquals(R.drawable.ico_rec_other, newest.get("record_image"));
		// An amount of 400 shows as -4.00 with the time. The load at data row 3 gets the recharge
		// icon and a plus sign.
		assertEquals("-4.00元，2026年12月10日 08:30:00", newest.get("record_detail"));
		Map load = (Map) records.getItemAtPosition(records.getHeaderViewsCount() + 3);
		assertEquals(R.drawable.ico_rec_recharge, load.get("record_image"));
		assertTrue(((String) load.get("record_detail")).startsWith("+60.00元"));

		// The help menu shows a CustomDialog. clickText finds its "知道了" button by text, and the
		// click closes it.
		shadowOf(index).clickMenuItem(R.id.action_record_help);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		clickText(help.getWindow().getDecorView(), "知道了");
		assertFalse(help.isShowing());
	}

	@Test
	public void rebuiltRecordPagesListEachRowOnce() {
		// One paid order makes the payment tab's list non-empty.
		BackEnd.shared().addPaidOrder(PRINT_A, 100);
		IndexActivity index = index(1);
		for (Fragment page : new Fragment[] {page(index, OfflineRecordFragment.class), page(index, PayRecordFragment.class)}) {
			// Detaching and attaching rebuilds each page's view. The rebuilt lists must not add
			// their rows twice, so the counts stay at 4 and 1.
			index.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
			index.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
			idle();
		}
		assertEquals(4, rows(list(page(index, OfflineRecordFragment.class))));
		assertEquals(1, rows(list(page(index, PayRecordFragment.class))));
	}

	@Test
	public void recordPagesLeftBeforeTheirAnswerArrivesStayQuiet() {
		BackEnd.shared().addPaidOrder(PRINT_A, 100);
		// A plain FragmentActivity hosts both record pages, and commitNow adds them at once, so
		// their first requests are under way.
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RecordFragment())
				.add(android.R.id.content, new PayRecordFragment()).commitNow(); // both first requests are sent
		host.pause().stop().destroy(); // the user leaves before the answers are shown
		idle();
		// Answers that arrive after destroy must not show any toast.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void cardRecordsPullShowsARideReadByTheWalletRefresh() throws Exception {
		IndexActivity index = index(0);
		// A temporary card file is made from one extra record line followed by the default card's
		// content. Once the property points to it, the wallet refresh reads a card with five
		// records.
		java.io.File card = java.io.File.createTempFile("card", ".txt");
		java.nio.file.Files.write(card.toPath(), ("record=0004 000000 00000064 06 430100000003 20261211090000\n"
				+ new String(java.nio.file.Files.readAllBytes(new java.io.File(SimCard.DEFAULT_CARD).toPath()), "UTF-8")).getBytes("UTF-8"));
		System.setProperty(SimCard.CARD_PROPERTY, card.getPath()); // a ride after login
		refreshWallet(index);

		// Moves to the card records tab. The pull-down must list the ride read by the earlier
		// wallet refresh, giving five rows with the new ride first.
		index.getPager().setCurrentItem(1);
		idle();
		OfflineRecordFragment page = page(index, OfflineRecordFragment.class);
		pullDown(page.getView().findViewById(R.id.pull_refresh_list));
		idle();
		ListView records = list(page);
		assertEquals(5, rows(records));
		assertEquals("-1.00元，2026年12月11日 09:00:00", ((Map) records.getItemAtPosition(records.getHeaderViewsCount())).get("record_detail"));
	}

	@Test
	public void paymentOrdersTabPagesNewerAndOlder() throws Exception {
		// Six orders of 100 to 600; the first page shows five of them.
		for (int i = 1; i <= 6; i++) {
			BackEnd.shared().addPaidOrder(PRINT_A, i * 100);
		}
		IndexActivity index = index(2);
		PayRecordFragment orders = page(index, PayRecordFragment.class);
		ListView list = list(orders);
		assertEquals(5, rows(list));

		// Load more fetches the one older order and reports it in a toast.
		list.findViewById(R.id.btn_loadMore).performClick();
		idle();
		assertEquals(6, rows(list));
		assertEquals("找到了 1 条旧交易记录！", ShadowToast.getTextOfLatestToast());

		// A seventh order appears after paging. The pull-down fetches only that newer order and
		// reports one new record.
		BackEnd.shared().addPaidOrder(PRINT_A, 700);
		pullDown(orders.getView().findViewById(R.id.pull_refresh_list));
		idle();
		assertEquals(7, rows(list));
		assertEquals("找到了 1 条新记录！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paymentOrdersMenuRefreshListsANewOrder() throws Exception {
		BackEnd.shared().addPaidOrder(PRINT_A, 100);
		IndexActivity index = index(2);
		ListView list = list(page(index, PayRecordFragment.class));
		assertEquals(1, rows(list));
		BackEnd.shared().addPaidOrder(PRINT_A, 200);
		// The menu refresh picks up the second order without a pull gesture.
		shadowOf(index).clickMenuItem(R.id.action_pay_record_refresh);
		idle();
		assertEquals(2, rows(list));
		assertEquals("找到了 1 条新记录！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paymentOrdersTabWithoutOrdersShowsEmptyView() {
		// With no orders the list has no rows, and its empty view, which holds the pull arrow, is
		// set.
		ListView list = list(page(index(2), PayRecordFragment.class));
		assertEquals(0, rows(list));
		assertNotNull(list.getEmptyView().findViewById(R.id.pull_arrow));
	}

	/** A finger drags the list down from its top and lets go. */
	private static void pullDown(View view) {
		// All events share one timestamp. DOWN at y 10, moves in steps of 30 down to 600, then UP:
		// a long drag downward from the top.
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 600; y += 30) {
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/**
	 * Searches the view tree depth first for a TextView whose text matches exactly and clicks the
	 * first one found. It returns false when none matches.
	 */
	private static boolean clickText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
