/*
 * Exercises GodSDK, GodSDKIAP, GodSDKAccount and the vivo plug-in classes through the same entry
 * points Lua uses (ThirdPartyLoginHandler and ChannelManager JSON calls) and through listener
 * objects. Heard records each callback as a name plus main and sub status, so a whole sequence can
 * be compared in one assertion. setUp resets the ChannelManager singleton and starts the game;
 * tearDown clears the vivo.account property that one test sets to empty. Init tests reset GodSDK's
 * static fields by reflection so initialisation runs as it would in a new process.
 */
package com.lanveria.godsdk.core;

import static com.lanveria.enginejnqp.vivo.LuaSupport.drainLua;
import static com.lanveria.enginejnqp.vivo.LuaSupport.luaEvent;
import static com.lanveria.enginejnqp.vivo.LuaSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.enginejnqp.vivo.LuaSupport;
import com.lanveria.entity.godsdk.channel.ChannelManager;
import com.lanveria.entity.godsdk.thirdPartyLogin.ThirdPartyLoginHandler;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.GodSDKConfigParser.Plugin;
import com.lanveria.godsdk.core.utils.Operator;
import com.lanveria.godsdk.core.utils.SimUtils;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoConstants;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** GodSDK and the vivo plug-in inside the game, as Lua reaches them. */
@RunWith(RobolectricTestRunner.class)
public class GodSDKTest {
    /**
     * Class name of the vivo plug-in, used to look up its plug-in object and to build Plugin
     * entries.
     */
    private static final String VIVO = "com.lanveria.godsdk.core.VivoOnlineSDK";
    private Game game;

    /** Records what a GodSDK listener hears, as "method main/sub". */
    private static class Heard implements IAPListener, SpecialMethodListener, SDKListener {
        final List<String> calls = new ArrayList<>();
        /**
         * Holds the map from the latest onCallSuccess only; failed calls leave it unchanged.
         */
        Map result;

        private void add(String name, CallbackStatus status) {
            calls.add(name + " " + status.getMainStatus() + "/" + status.getSubStatus());
        }

        @Override public void onPaySuccess(CallbackStatus status, String pmode) { add("paid " + pmode, status); }
        @Override public void onPayFailed(CallbackStatus status, String pmode) { add("unpaid " + pmode, status); }
        @Override public void onCallSuccess(CallbackStatus status, Map result) { add("success", status); this.result = result; }
        @Override public void onCallFailed(CallbackStatus status, Map result) { add("failed", status); }
        @Override public void onInitSuccess(CallbackStatus status) { add("initSuccess", status); }
        @Override public void onInitFailed(CallbackStatus status) { add("initFailed", status); }
        @Override public void onQuitSuccess(CallbackStatus status) { add("quit", status); }
        @Override public void onQuitCancel(CallbackStatus status) { add("stay", status); }
    }

    /**
     * Lua is drained between the two looper runs, so main-thread work that the Lua calls post also
     * runs before the test goes on.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        drainLua();
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void setUp() {
        // A fresh ChannelManager for each test, so channel routing carries no state over from an
        // earlier test.
        ReflectionHelpers.setStaticField(ChannelManager.class, "instance", null);
        game = startGame();
        idle();
    }

    @After
    public void tearDown() {
        // Undoes the empty vivo.account that makes the login fail, so later tests log in normally.
        System.clearProperty("vivo.account");
    }

    /**
     * Returns the vivo plug-in's part for one type; it is null for a type the plug-in lacks, such
     * as ANALYTICS.
     */
    private static Object part(PluginType type) throws Exception {
        return GodSDK.getInstance().getPluginObjectByClassName(VIVO).getPluginByType(type);
    }

    @Test
    public void pluginsLoadAndInitCompletes() throws Exception {
        assertTrue(GodSDK.getInstance().isInitSuccess());
        assertEquals("vivo_online", GodSDK.getChannelSymbol(game));
        assertTrue(part(PluginType.ACCOUNT) instanceof VivoOnlineAccountSDK);
        assertTrue(part(PluginType.IAP) instanceof VivoOnlineIAPSdk);
        assertNull(part(PluginType.ANALYTICS));
    }

    @Test
    public void luaLogsInAndGetsTheLoginExtras() throws Exception {
        // requestThirdPartyLogin reads the login tag from this Dict entry, so it is set first.
        Dict.setString(ThirdPartyLoginHandler.DICT_NAME, ThirdPartyLoginHandler.KEY_LOGINTAG, "vivo_online");
        ThirdPartyLoginHandler.getInstance().requestThirdPartyLogin();
        idle();
        // Flag 1 means success, and ExtraParams is itself a JSON string that has to be parsed a
        // second time.
        JSONObject login = new JSONObject(luaEvent("ThirdPartyLoginCallBack"));
        assertEquals(1, login.getInt("Flag"));
        JSONObject account = new JSONObject(login.getString("ExtraParams"));
        assertEquals("vivo_player", account.getString("userName"));
        assertEquals("openid-vivo_player", account.getString("openId"));

        assertTrue(ChannelManager.getInstance().callChannelMethod("{\"channelName\":\"Vivo_online\",\"param\":"
                + "{\"method\":\"getLoginExtraInfos\",\"param\":{\"loginTag\":\"vivo_online\"}}}"));
        JSONObject extras = new JSONObject(luaEvent("ThirdPartyLoginCallBack"));
        assertEquals(1, extras.getInt("Flag"));
        // The Token in the extras is the same accessToken the login returned.
        assertEquals(account.getString("accessToken"), extras.getString("Token"));

        // A loginTag no account plug-in has: Lua hears that it failed.
        LuaSupport.forgetLuaCalls();
        ChannelManager.getInstance().callChannelMethod("{\"channelName\":\"Vivo_online\",\"param\":"
                + "{\"method\":\"getLoginExtraInfos\",\"param\":{\"loginTag\":\"qq\"}}}");
        assertEquals(0, new JSONObject(luaEvent("ThirdPartyLoginCallBack")).getInt("Flag"));
    }

    @Test
    public void cancelledLoginAndUnsupportedSwitchTellLuaNo() throws Exception {
        // An empty account makes the vivo login fail, and Lua gets Flag 0.
        System.setProperty("vivo.account", "");
        Dict.setString(ThirdPartyLoginHandler.DICT_NAME, ThirdPartyLoginHandler.KEY_LOGINTAG, "vivo_online");
        ThirdPartyLoginHandler.getInstance().requestThirdPartyLogin();
        idle();
        assertEquals(0, new JSONObject(luaEvent("ThirdPartyLoginCallBack")).getInt("Flag"));

        // The support query is answered at once with IsSupport 0, and the switch request that
        // follows also gets Flag 0.
        ThirdPartyLoginHandler.getInstance().isThirdPartySupportSwitchAccount();
        assertEquals(0, new JSONObject(luaEvent("ThirdPartySwitchAccountCallBack")).getInt("IsSupport"));
        ThirdPartyLoginHandler.getInstance().requestThirdPartySwitchAccount();
        idle();
        assertEquals(0, new JSONObject(luaEvent("ThirdPartySwitchAccountCallBack")).getInt("Flag"));
    }

    @Test
    public void quitDialogConfirmsOrCancels() throws Exception {
        ThirdPartyLoginHandler.getInstance().isThirdPartySupportLogout();
        // Logout is supported, and pressing the quit dialog's buttons decides the Flag that
        // follows.
        assertEquals(1, new JSONObject(luaEvent("ThirdPartyLogoutCallBack")).getInt("IsSupport"));

        ThirdPartyLoginHandler.getInstance().requestThirdPartyLogout();
        idle();
        // The negative button cancels quitting, which Lua hears as Flag 0; the positive button
        // below gives Flag 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, new JSONObject(luaEvent("ThirdPartyLogoutCallBack")).getInt("Flag"));

        ThirdPartyLoginHandler.getInstance().requestThirdPartyLogout();
        idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出游戏吗？", shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, new JSONObject(luaEvent("ThirdPartyLogoutCallBack")).getInt("Flag"));
    }

    @Test
    public void payAnswersUnpaidAndFindsNoOrders() {
        Heard heard = new Heard();
        String order = "{\"pname\":\"钻石\",\"udesc\":\"60钻石\",\"pamount\":\"600\",\"pvivoSignature\":\"sig\","
                + "\"pvivoOrder\":\"cp-1\",\"userId\":\"u1\"}";
        // The same order with pay mode 889 ends as 20101/-1, and with alipay as 20100/-4.
        GodSDKIAP.getInstance().pay(game, "889", order, heard);
        GodSDKIAP.getInstance().pay(game, "alipay", order, heard);
        idle();
        assertTrue(heard.calls.contains("unpaid 889 20101/-1"));
        assertTrue(heard.calls.contains("unpaid alipay 20100/-4"));

        Map<String, Object> args = new HashMap<>();
        args.put("signature", "sig");
        // Three special calls are made: checkVivoOrder with no order number, notifyVivoServer with
        // an unknown order, and a method that does not exist. Only the third's outcome is checked,
        // as failed 30100/-2.
        GodSDKIAP.getInstance().callSpecialMethod("checkVivoOrder", args, heard);
        args.put("pvivoOrder", "unknown");
        GodSDKIAP.getInstance().callSpecialMethod("notifyVivoServer", args, heard);
        GodSDKIAP.getInstance().callSpecialMethod("noSuchMethod", args, heard);
        idle();
        assertEquals(3, heard.calls.size());
        assertEquals("failed 30100/-2", heard.calls.get(2));
    }

    @Test
    public void payResultCodesMapToStatuses() throws Exception {
        Heard heard = new Heard();
        // Args without the order's fields fail at once.
        GodSDKIAP.getInstance().pay(game, "889", "{}", heard);
        // The vivo stand-in never pays; the SDK's answers are played here.
        VivoPayCallback vivo = ReflectionHelpers.getField(part(PluginType.IAP), "mVivoPayCallback");
        OrderResultInfo order = new OrderResultInfo("cp-1", "t-1", "600");
        // Codes 0 to -6 map to 20000/0, 20101/-1, 20100/-2, 20103/-3, 20102/-4, 20100/-5 and
        // 20100/-6; code 7 adds no entry, which is why eight codes plus the earlier failure give
        // eight entries.
        for (int code : new int[]{0, -1, -2, -3, -4, -5, -6, 7}) {
            vivo.onVivoPayResult(code, order);
        }
        idle();
        assertEquals(List.of("unpaid 889 20103/-3", "paid 889 20000/0", "unpaid 889 20101/-1", "unpaid 889 20100/-2", "unpaid 889 20103/-3",
                "unpaid 889 20102/-4", "unpaid 889 20100/-5", "unpaid 889 20100/-6"), heard.calls);

        // The next payment's answers go to its own listener.
        Heard next = new Heard();
        // A new pay sets the listener, so the result that follows goes to next, whose list holds
        // only its own two entries.
        GodSDKIAP.getInstance().pay(game, "889", "{}", next);
        vivo.onVivoPayResult(0, order);
        idle();
        assertEquals(List.of("unpaid 889 20103/-3", "paid 889 20000/0"), next.calls);
    }

    @Test
    public void vivoRoleRealNameAndForum() {
        VivoUnionSDK.REPORTED_ROLES.clear();
        // reportUserInfo hands the vivo SDK a role in which level 12 becomes the string "12", uid
        // becomes roleId and regionId becomes serverId.
        ChannelManager.getInstance().callChannelMethod("{\"channelName\":\"Vivo_online\",\"param\":{\"method\":\"reportUserInfo\","
                + "\"param\":{\"level\":12,\"uid\":\"r9\",\"nick\":\"阿青\",\"regionName\":\"一区\",\"regionId\":\"s1\"}}}");
        VivoRoleInfo role = VivoUnionSDK.REPORTED_ROLES.get(0);
        assertEquals("12", role.level);
        assertEquals("r9", role.roleId);
        assertEquals("s1", role.serverId);

        Heard heard = new Heard();
        Map<String, Object> args = new HashMap<>();
        args.put("activity", game);
        // The call naming the vivo_online tag succeeds with 30000/30000, and its result map
        // reports isRealName false.
        GodSDKAccount.getInstance().callSpecialMethod("vivo_online", "getRealNameInfo", args, heard);
        idle();
        assertEquals(List.of("success 30000/30000"), heard.calls);
        assertEquals(false, heard.result.get("isRealName"));

        // The call without a tag asks the vivo SDK to jump to its forum, which shows up as the
        // last recorded jump.
        GodSDKAccount.getInstance().callSpecialMethod("openGameForum", args, heard);
        assertEquals(VivoConstants.JumpType.FORUM, VivoUnionSDK.JUMPS.get(VivoUnionSDK.JUMPS.size() - 1));
    }

    @Test
    public void qqAndWechatOpenResultsReachLua() throws Exception {
        // Request code 4100 is reported as qq and 4101 as wechat; RESULT_OK gives isSuccess 1 and
        // RESULT_CANCELED gives 0, even when the data is null.
        shadowOf(game).callOnActivityResult(4100, Activity.RESULT_OK, null);
        shadowOf(game).callOnActivityResult(4101, Activity.RESULT_CANCELED, new android.content.Intent());
        idle();
        assertEquals("{\"isSuccess\":1,\"shareChannel\":\"qq\"}", luaEvent("openShareAppCallBack"));
        assertEquals("{\"isSuccess\":0,\"shareChannel\":\"wechat\"}", luaEvent("getWeiChatCallback"));
    }

    @Test
    public void alipayAppIsLookedFor() {
        // The check runs at game start, so after installing the Alipay package the game is started
        // again before isInstalled reads 1.
        assertEquals(0, Dict.getInt("Alipay", "isInstalled"));
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(game.getPackageManager()).installPackage(alipay);
        startGame();
        assertEquals(1, Dict.getInt("Alipay", "isInstalled"));
    }

    @Test
    public void pluginTypeBitsAndOperatorDecideWhatIsInitialized() throws Exception {
        GodSDK sdk = GodSDK.getInstance();
        // The config lists one IAP plug-in, vivo, and one analytics plug-in.
        assertEquals(1, sdk.getPluginListByType(PluginType.IAP).size());
        assertEquals(VIVO, sdk.getPluginListByType(PluginType.IAP).get(0).getClassName());
        assertEquals(1, sdk.getPluginListByType(PluginType.ANALYTICS).size());
        assertEquals("stub.godsdk.AnalyticsPlugin", sdk.getPluginListByType(PluginType.ANALYTICS).get(0).getClassName());

        // An empty operator list lets a plug-in start on any operator, while "1,3" limits it to
        // the operators those numbers select.
        Plugin forAll = new Plugin(VIVO, "7", "");
        Plugin forMobileAndTelecom = new Plugin(VIVO, "7", "1,3");
        // With no known operator only the unrestricted plug-in is started.
        sdk.setOperator(null);
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(sdk, "isNeedToInit", ReflectionHelpers.ClassParameter.from(Plugin.class, forAll)));
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(sdk, "isNeedToInit", ReflectionHelpers.ClassParameter.from(Plugin.class, forMobileAndTelecom)));
        // The operator read from 46003 is in "1,3", while the one read from 46001 is not.
        sdk.setOperator(Operator.getCurrentOperatorByMccMnc(game, 46003));
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(sdk, "isNeedToInit", ReflectionHelpers.ClassParameter.from(Plugin.class, forMobileAndTelecom)));
        sdk.setOperator(Operator.getCurrentOperatorByMccMnc(game, 46001));
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(sdk, "isNeedToInit", ReflectionHelpers.ClassParameter.from(Plugin.class, forMobileAndTelecom)));
        // 46007 maps to ChinaMobile, and a code outside 460 maps to NoneSimCard.
        assertEquals(Operator.ChinaMobile, Operator.getCurrentOperatorByMccMnc(game, 46007));
        assertEquals(Operator.NoneSimCard, Operator.getCurrentOperatorByMccMnc(game, 310260));

        // A phone with one SIM is not dual; without the phone-state permission its operator is unknown.
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // The MCC and MNC come from the first five digits of the subscriber id, so
        // "460021234567890" gives 46002.
        shadowOf(tm).setSubscriberId("460021234567890");
        assertFalse(SimUtils.isDualMode(game));
        assertEquals(46002, SimUtils.getMccMncNumber(game));
        shadowOf(tm).setReadPhoneStatePermission(false);
        // Without READ_PHONE_STATE the operator cannot be read, and NoneSimCard is returned.
        assertEquals(Operator.NoneSimCard, Operator.getCurrentOperator(game));
    }

    @Test
    public void initSucceedsOnlyWhenEveryPluginDoes() throws Exception {
        // A fresh process where the ads SDK fails to start and the last plug-in starts.
        ReflectionHelpers.setStaticField(GodSDK.class, "instance", null);
        Heard heard = new Heard();
        GodSDK.getInstance().setSDKListener(heard);
        assertTrue(GodSDK.getInstance().initSDK(game, null));
        // initSDK returns true before the plug-ins start, so this AdsPlugin entry, swapped in
        // before idle(), is the one that runs; its false return turns into initFailed 100/-2.
        ReflectionHelpers.<Map<String, SDKPluginProtocol>>getField(GodSDK.getInstance(), "mSDKObjectNeedInitMap")
                .put("stub.godsdk.AdsPlugin", new stub.godsdk.AdsPlugin() {
                    @Override
                    public boolean initSDK(Activity activity, Map<String, String> info, SDKListener listener) {
                        return false;
                    }
                });
        idle();
        assertEquals(List.of("initFailed 100/-2"), heard.calls);
        assertFalse(GodSDK.getInstance().isInitSuccess());

        // Every plug-in skipped: nothing to start, so init is complete.
        ReflectionHelpers.setStaticField(GodSDK.class, "instance", null);
        boolean[] completed = {false};
        GodSDK.getInstance().setSDKPluginCompletedListener(() -> completed[0] = true);
        // Names passed after the listener argument are skipped; with all three skipped the
        // completed listener still fires and init counts as a success.
        GodSDK.getInstance().initSDK(game, null, VIVO, "stub.godsdk.AdsPlugin", "stub.godsdk.AnalyticsPlugin");
        idle();
        assertTrue(completed[0]);
        assertTrue(GodSDK.getInstance().isInitSuccess());
    }

    @Test
    public void wrongGodSDKVersionFailsInitWithoutLoadingPlugins() {
        // The package metadata now gives version code 3, which initSDK rejects at once with
        // initFailed 100/101 and without building a plug-in list.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putInt(GodSDK.LANVERIA_GODSDK_VERSION_CODE, 3);
        // A fresh process: no main-thread handler yet.
        ReflectionHelpers.setStaticField(GodSDK.class, "instance", null);
        // Clearing the handler makes the callback rely on one created during this init.
        ReflectionHelpers.setStaticField(GodSDK.class, "sMainThreadHandler", null);
        Heard heard = new Heard();
        GodSDK.getInstance().setSDKListener(heard);
        assertFalse(GodSDK.getInstance().initSDK(game, null));
        idle();
        assertEquals(List.of("initFailed 100/101"), heard.calls);
        assertNull(GodSDK.getInstance().getPluginList());
    }
}
