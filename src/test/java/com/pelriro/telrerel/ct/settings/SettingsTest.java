/*
 * Builds SettingsActivity with NFC reported present and drives its preference list, its about
 * buttons and the update check. Preference clicks go through the fragment's ListView by key, and
 * started screens are read by draining the application's started-activity queue and keeping the
 * last. AsyncTask bodies run inline, so one idle after pressing update is enough for the dialog to
 * show. One test destroys the screen before a feedback sync finishes to check that the sync's
 * listener then shows no toast.
 */
package com.pelriro.telrerel.ct.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import app.card.CardInfo;

import backend.BackEnd;

import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.TelrerelApplication;
import com.pelriro.telrerel.ct.umfb.ZCUmengFBActivity;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Reply;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Settings screen (WhtFragment's menu target) with its about part and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static {
        BackEnd.shared(); // before ApiConstants loads
    }

    private TelrerelApplication app;
    /**
     * Kept so tests can drive the lifecycle later (pause and resume, or destroy).
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity screen;

    @Before
    public void setUp() {
        BackEnd.shared().reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (TelrerelApplication) RuntimeEnvironment.getApplication();
        // Set before the activity is built so the screen finds NFC hardware; the adapter itself
        // starts disabled, which is why the summary first reads closed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        screen = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferenceFragment settings() {
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    private void clickPreference(String key) {
        // Clicking through the list runs the fragment's own click handling; a key with no row
        // clicks nothing, and a key on several rows clicks each of them.
        ListView list = (ListView) settings().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private Intent lastStarted() {
        Intent last = null;
        // Empties the queue and returns the last intent, or null when nothing was started.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    @Test
    public void entriesShowNfcStateAndOpenTheirScreens() {
        Preference nfc = settings().findPreference("pref_nfc");
        assertEquals("已关闭", nfc.getSummary());
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // The NFC summary is only refreshed on resume, so the pause and resume are needed after
        // enabling the adapter.
        controller.pause().resume();
        assertEquals("已启用", nfc.getSummary());

        clickPreference("pref_nfc");
        assertEquals(Settings.ACTION_NFC_SETTINGS, lastStarted().getAction());
        clickPreference("pref_help");
        Intent help = lastStarted();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("/manual.html", help.getData().getPath());
        clickPreference("pref_feedback");
        assertEquals(ZCUmengFBActivity.class.getName(), lastStarted().getComponent().getClassName());

        clickPreference("pref_nfc_notify");
        // The checkbox starts unset, so one click stores true under PREF_NFC_NOTIFY.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SettingsFragment.PREF_NFC_NOTIFY, false));
    }

    @Test
    public void developerReplyAfterLeavingSettingsShowsNoToast() throws Exception {
        SettingsFragment page = (SettingsFragment) settings();
        // The fragment reference survives the destroy, so the listener is bound to a page whose
        // screen is gone.
        controller.pause().stop().destroy();
        BackEnd.shared().addDeveloperReply("已处理");
        FeedbackAgent agent = new FeedbackAgent(app);
        agent.getDefaultConversation().sync(new SettingsSyncListener(page)); // as the screen's own sync
        // Polls up to 100 rounds of 50 ms, about five seconds, until the developer reply has
        // reached the stored conversation.
        for (int i = 0; i < 100 && !hasDeveloperReply(agent); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(hasDeveloperReply(agent));
        // Not even a new-reply toast may appear once the screen is gone.
        assertNull(ShadowToast.getLatestToast());
    }

    private static boolean hasDeveloperReply(FeedbackAgent agent) {
        for (Reply reply : agent.getDefaultConversation().getReplyList()) {
            if ("dev_reply".equals(reply.type)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aboutShowsVersionAndMailsFeedbackWithCard() {
        assertEquals("版本：1.6.5", ((TextView) screen.findViewById(R.id.tv_version)).getText().toString());
        CardInfo card = new CardInfo();
        // new char[54] is 54 NUL characters, each replaced by '0', giving 54 zeros; the public key
        // below is 62 zeros built the same way.
        card.setCardSerial(new String(new char[54]).replace('\0', '0'));
        card.setCardNo("3101000000000001");
        card.setPublicKey(new String(new char[62]).replace('\0', '0'));
        card.setBalance(5000);
        card.setPrintNo("2015000001");
        app.setCardInfo(card);

        screen.findViewById(R.id.btn_feedback).performClick();
        Intent mail = lastStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("MODEL: "));
        // The mail body carries device details and ends with the current card's print number and
        // card number.
        assertTrue(body, body.endsWith(",printNo:2015000001,cardNo:3101000000000001"));
    }

    @Test
    public void forcedUpdateOffersUpdateOrExitAndUpdateOpensApkUrl() {
        // Offers 166 with 165 as the second value, which makes the update forced for the installed
        // 1.6.5.
        BackEnd.shared().setUpdate(166, 165);
        screen.findViewById(R.id.btn_update).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("现在更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("退出应用", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // A forced update dialog cannot be dismissed without choosing update or exit.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = lastStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The download URL is the BackEnd base URL plus an APK name carrying the offered version,
        // and choosing update also finishes the settings screen.
        assertEquals(BackEnd.shared().baseUrl() + "/download/telrerel-ct-166.apk", open.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void optionalUpdateOffersLater() {
        BackEnd.shared().setUpdate(166, 0);
        screen.findViewById(R.id.btn_update).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("稍后更新", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // For an optional update, later just closes the dialog and the screen stays open.
        assertFalse(screen.isFinishing());
    }
}
