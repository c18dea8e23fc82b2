/*
 * Runs umengUtil under Robolectric and checks what it prints to standard output, what the Umeng
 * SDK logs under the MobclickAgent tag, and what it returns. Each test starts from a fresh
 * Game.start(), and umengUtil's shared instance is set back to "not initialised" first, so an
 * earlier agreement does not carry over. Captured output is read back through printed() and
 * compared with the exact lines umengUtil prints.
 */
package com.cocos.game;

import android.content.SharedPreferences;

import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UmengUtilTest {
    /**
     * Collects everything printed during one test; printed() decodes it as UTF-8.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private AppActivity app;

    @Before
    public void setUp() throws Exception {
        // umengUtil is one instance per process: each test starts before any agreement.
        Field initUmeng = umengUtil.class.getDeclaredField("isInitUmeng");
        initUmeng.setAccessible(true);
        initUmeng.set(umengUtil.ins(), false);
        stdout = System.out;
        // Autoflush makes each println reach the buffer at once, and UTF-8 here matches the
        // decoding in printed(), which the Chinese lines need.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        app = Game.start();
    }

    @After
    public void tearDown() {
        // Puts the real stream back so later test classes print normally.
        System.setOut(stdout);
    }

    private String printed() {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so pieces minus one is the number of matches:
        // "aXbX" split on "X" gives ["a","b",""], so the count is 2. part is a regular expression,
        // so it must hold no regex metacharacters.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void startPreInitialisesWithTheManifestChannel() {
        assertTrue(printed().contains("友盟：预初始化 渠道==official"));
        assertEquals("official", UMUtils.getChannel(app));
    }

    @Test
    public void onlyTheFirstAgreementInitialisesAndRegistersPush() {
        // Refusing the policy must not lead to the formal initialisation.
        umengUtil.setPolicyResult(false);
        Game.idle();
        assertFalse(printed().contains("正式初始化"));

        // Agreeing twice checks that a repeated agreement neither initialises again nor registers
        // push again.
        umengUtil.setPolicyResult(true);
        umengUtil.setPolicyResult(true);
        Game.idle();
        assertEquals(1, count(printed(), "友盟：正式初始化 渠道==official"));
        assertEquals(1, count(printed(), "友盟推送 注册成功"));
    }

    @Test
    public void pagesEventsAndProfilesReachTheSdk() throws Exception {
        umengUtil.setPolicyResult(true);
        umengUtil.pageStart("home");
        umengUtil.onEvent("click", "btn", "x");
        umengUtil.onEvent("share", "wx");
        umengUtil.onProfileSignIn("u1");
        umengUtil.onProfileSignIn("wx", "u2");
        umengUtil.pageEnd("home");
        umengUtil.onProfileSignOff();
        String[] expected = {"\"page_name\":\"home\"", "\"type\":\"btn\",\"item\":\"x\"", "\"share\":\"wx\"",
                "\"provider\":\"_adhoc\",\"puid\":\"u1\"", "\"provider\":\"wx\",\"puid\":\"u2\""};
        // The SDK's per-package user preferences; au_u is expected to be null once the profile has
        // been signed off.
        SharedPreferences user = app.getSharedPreferences("mobclick_agent_user_" + app.getPackageName(), 0);
        StringBuilder logged = new StringBuilder();
        // Polls up to 150 times at 100 ms, about 15 s, until every expected fragment is logged and
        // au_u is cleared. getLogsForTag returns all items so far, so the text is rebuilt each
        // round rather than appended.
        for (int i = 0; i < 150 && !(containsAll(logged, expected) && user.getString("au_u", null) == null); i++) {
            Thread.sleep(100);
            Game.idle();
            logged.setLength(0);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
                logged.append(item.msg);
            }
        }
        // The gathered log is the failure message, so a miss shows what was sent.
        assertTrue(logged.toString(), containsAll(logged, expected));
        assertNull(user.getString("au_u", null));
    }

    private static boolean containsAll(CharSequence text, String[] parts) {
        for (String part : parts) {
            if (!text.toString().contains(part)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void pushCallsAnswerThroughTheirCallbacks() {
        umengUtil.setPolicyResult(true);
        Game.idle();
        umengUtil.addAlias("u1", "wx");
        umengUtil.setAlias("u2", "wx");
        umengUtil.deleteAlias("u2", "wx");
        umengUtil.addTags("vip");
        umengUtil.deleteTags("vip");
        umengUtil.disablePush();
        umengUtil.enablePush();
        Game.idle();
        String text = printed();
        for (String line : new String[] {"添加别名成功=u1", "绑定别名成功=u2", "移除别名成功=u2", "添加标签成功=vip",
                "删除标签成功=vip", "关闭推送开关成功", "开启推送开关成功"}) {
            assertTrue(line, text.contains(line));
        }
    }

    @Test
    public void getOpenPageReturnsThePushedPageOnce() {
        umengUtil.setPolicyResult(true);
        Game.idle();
        UMessage message = new UMessage();
        message.extra.put("openPage", "shop");
        // Feeds a push message carrying openPage through the push agent's own handler, as a real
        // notification would arrive.
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, message);
        assertEquals("shop", umengUtil.getOpenPage());
        // The second read gives an empty string: the page is handed out only once.
        assertEquals("", umengUtil.getOpenPage());
    }

    @Test
    public void getChannelReadsTheMetaDataAndIsNullWithoutIt() {
        assertEquals("official", umengUtil.getChannel(app));
        // Removing CHANNEL from the package's meta-data makes getChannel return null.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("CHANNEL");
        assertNull(umengUtil.getChannel(app));
    }
}
