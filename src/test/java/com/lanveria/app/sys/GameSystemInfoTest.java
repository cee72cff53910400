/*
 * Robolectric tests of the device and app facts that GameSystemInfo, ToolKit and the SIM and Wi-Fi
 * strength listeners expose to Lua. Most writers store values in the Dict table TerminalInfoTable,
 * and one writes to Version_sync; the tests read them back with Dict.getString or Dict.getInt
 * right after the call. Other methods return JSON strings or send Lua events that luaEvent reads.
 * Each test starts its own Game, and the expected versions, SDK level and empty identifiers are
 * those asserted for this build.
 */
package com.lanveria.app.sys;

import static com.lanveria.enginejnqp.vivo.LuaSupport.luaEvent;
import static com.lanveria.enginejnqp.vivo.LuaSupport.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.SystemInfo;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.util.SimUtil;
import com.lanveria.util.ToolKit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

/** Device and app facts Lua reads. */
@RunWith(RobolectricTestRunner.class)
public class GameSystemInfoTest {
    /**
     * The Dict table that most writers here fill and the tests read back.
     */
    private static final String TABLE = "TerminalInfoTable";

    @Test
    public void localInfoGivesDeviceAppAndChannelAsJson() throws Exception {
        Game game = startGame();
        // LocalInfo returns one JSON string that combines package version, UUID, channel
        // meta-data, SIM type, SDK level and notch height.
        JSONObject info = new JSONObject(GameSystemInfo.LocalInfo(game));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(1, info.getInt("versionCode"));
        assertEquals(ToolKit.getUUID(game), info.getString("uuid"));
        assertEquals("YOUR_APP_ID", info.getString("appid"));
        assertEquals("vivo_online", info.getString("channel_id"));
        assertEquals("YOUR_CHANNEL_KEY", info.getString("channel_key"));
        // With no SIM set up, the card type is SIM_TYPE_NONE and imsi comes back as an empty
        // string.
        assertEquals(SimUtil.SIM_TYPE_NONE, info.getInt("phoneCardType"));
        assertEquals(35, info.getInt("sdkVersion"));
        assertEquals("", info.getString("imsi"));
        assertEquals(0, info.getInt("notchHeight"));
    }

    @Test
    public void channelEntriesKeepTheValueAfterTheFirstEquals() {
        Game game = startGame();
        // The CHANNEL meta-data is split on ';' into entries, and from each entry only the text
        // between its first and next '=' survives: "appid=7=x;id=vivo" yields {"7", "vivo"}, so
        // the trailing "=x" is dropped.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putString("CHANNEL", "appid=7=x;id=vivo");
        assertArrayEquals(new String[]{"7", "vivo"}, GameSystemInfo.getChannelData(game));
    }

    @Test
    public void dictWritersPublishForLua() throws Exception {
        Game game = startGame();
        // Versions and SDK level are published as strings, so versionCode 1 is read back as "1".
        GameSystemInfo.initLocalInfoForLua(game);
        assertEquals("35", Dict.getString(TABLE, "sdk_version"));
        assertEquals("1.0", Dict.getString(TABLE, "app_version_name"));
        assertEquals("1", Dict.getString(TABLE, "app_version_code"));

        // The setter must run first; the getter then publishes the stored time in seconds, e.g. a
        // current time of 1700000000123 ms must be within 1 of 1700000000.
        GameSystemInfo.setApkInstallTime();
        GameSystemInfo.getApkInstallTime();
        long seconds = Long.parseLong(Dict.getString(TABLE, "apkInstallTime"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) <= 1);

        // No MAC or device identifiers are available here, so each comes back as an empty string,
        // both in the Dict and in the returned JSON.
        GameSystemInfo.getLocalMacAddressForLua(game);
        assertEquals("", Dict.getString(TABLE, "mac"));
        assertEquals("{\"deviceId\":\"\"}", GameSystemInfo.onGetDeviceId(game, true));
        assertEquals("{\"machineId\":\"\"}", GameSystemInfo.onGetMachineId(game, true));

        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network gives network_type "1" and network_avalible 1; a null
        // active network gives "-1" and 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        GameSystemInfo.getNetWorkTypeForLua(game);
        GameSystemInfo.isNetWorkAvalible(game);
        assertEquals("1", Dict.getString(TABLE, "network_type"));
        assertEquals(1, Dict.getInt(TABLE, "network_avalible"));
        shadowOf(cm).setActiveNetworkInfo(null);
        GameSystemInfo.getNetWorkTypeForLua(game);
        GameSystemInfo.isNetWorkAvalible(game);
        assertEquals("-1", Dict.getString(TABLE, "network_type"));
        assertEquals(0, Dict.getInt(TABLE, "network_avalible"));

        // setVersion is an instance method and writes to the separate Version_sync table.
        new GameSystemInfo().setVersion();
        assertEquals("1", Dict.getString("Version_sync", "versionCode"));
        assertEquals("1.0", Dict.getString("Version_sync", "versionName"));
    }

    @Test
    public void apkMd5IsHashedOnceAndCachedPerVersion() throws Exception {
        Game game = startGame();
        // The first call hashes the APK and must publish 32 lowercase hex characters.
        GameSystemInfo.getApkMd5();
        String md5 = Dict.getString(TABLE, "apk_md5");
        assertTrue(md5, md5.matches("[0-9a-f]{32}"));
        // Putting "cached" into the apkInfo preferences and seeing it published shows that the
        // hash is read from preferences while the stored version code still matches.
        game.getSharedPreferences("apkInfo", Context.MODE_PRIVATE).edit().putString("apk_md5", "cached").commit();
        GameSystemInfo.getApkMd5();
        assertEquals("cached", Dict.getString(TABLE, "apk_md5"));
        // A stored last_apk_ver_code of 0 no longer matches the app's versionCode 1, which forces
        // a fresh hash equal to the first one.
        game.getSharedPreferences("apkInfo", Context.MODE_PRIVATE).edit().putInt("last_apk_ver_code", 0).commit();
        GameSystemInfo.getApkMd5();
        assertEquals(md5, Dict.getString(TABLE, "apk_md5"));
    }

    @Test
    public void updateVersionOpensTheUrlAndLeavesTheGame() {
        Game game = startGame();
        // updateVersion must both start a VIEW of the URL and finish the game.
        new GameSystemInfo().updateVersion("https://game.example/new.apk");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://game.example/new.apk", intent.getDataString());
        assertTrue(game.isFinishing());
    }

    @Test
    public void uuidIsKeptInPreferencesAndOnStorage() {
        Game game = startGame();
        // The UUID is kept in the uuid_file preferences and in .lanveria/scqp/uuid_file.key on
        // outer storage, so repeated calls agree.
        String uuid = ToolKit.getUUID(game);
        assertEquals(uuid, ToolKit.getUUID(game));
        assertTrue(new File(SystemInfo.getOuterStoragePath(), ".lanveria/scqp/uuid_file.key").isFile());

        // With only the preferences cleared, the UUID is restored from the storage file.
        game.getSharedPreferences("uuid_file", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(uuid, ToolKit.getUUID(game));

        // Only when both copies are gone does getUUID make a new value.
        game.getSharedPreferences("uuid_file", Context.MODE_PRIVATE).edit().clear().commit();
        new File(SystemInfo.getOuterStoragePath(), ".lanveria/scqp/uuid_file.key").delete();
        assertNotEquals(uuid, ToolKit.getUUID(game));
    }

    @Test
    public void networkEventsTellLuaZeroWhenConnected() {
        Game game = startGame();
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without any setup, Lua gets 0 from both events, so 0 means a network is active and 1
        // means there is none.
        ToolKit.GetNetworkActivity();
        ToolKit.GetNetworkAvailability();
        assertEquals("{\"isActiveNetwork\":0}", luaEvent("GetNetworkActivity"));
        assertEquals("{\"isNetwork\":0}", luaEvent("GetNetworkAvailability"));
        shadowOf(cm).setActiveNetworkInfo(null);
        ToolKit.GetNetworkActivity();
        ToolKit.GetNetworkAvailability();
        assertEquals("{\"isActiveNetwork\":1}", luaEvent("GetNetworkActivity"));
        assertEquals("{\"isNetwork\":1}", luaEvent("GetNetworkAvailability"));
    }

    @Test
    public void gameListensToSimAndWifiStrength() {
        Game game = startGame();
        // The GSM reading is built through its constructor by reflection; the first argument, -73,
        // is the value the listener is expected to report.
        CellSignalStrengthGsm gsm = ReflectionHelpers.callConstructor(CellSignalStrengthGsm.class,
                ClassParameter.from(int.class, -73), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        // SignalStrength takes one reading per radio technology; only the GSM one carries a value.
        SignalStrength signal = ReflectionHelpers.callConstructor(SignalStrength.class,
                ClassParameter.from(android.telephony.CellSignalStrengthCdma.class, new android.telephony.CellSignalStrengthCdma()),
                ClassParameter.from(CellSignalStrengthGsm.class, gsm),
                ClassParameter.from(android.telephony.CellSignalStrengthWcdma.class, new android.telephony.CellSignalStrengthWcdma()),
                ClassParameter.from(android.telephony.CellSignalStrengthTdscdma.class, new android.telephony.CellSignalStrengthTdscdma()),
                ClassParameter.from(android.telephony.CellSignalStrengthLte.class, new android.telephony.CellSignalStrengthLte()),
                ClassParameter.from(android.telephony.CellSignalStrengthNr.class, new android.telephony.CellSignalStrengthNr()));
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSignalStrength(signal);
        // Setting the strength on the TelephonyManager reaches the listener the game registered,
        // and its static getter returns the GSM value.
        assertEquals(-73, SimStrengthPhoneStateListener.getStrength());
        // No GSM reading (ASU 99): unknown, not the strongest.
        shadowOf(tm).setSignalStrength(new SignalStrength());
        // An empty SignalStrength must give 0.
        assertEquals(0, SimStrengthPhoneStateListener.getStrength());

        WifiManager wifi = (WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A Wi-Fi connection with RSSI -61 is installed before the broadcast, so the receiver can
        // read it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-61);
        shadowOf(wifi).setConnectionInfo(info);
        game.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        // The receiver runs on the main looper, so the looper must be idled before the strength is
        // read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(-61, WifiStrengthBroadcastReceiver.getStrength());
    }
}
