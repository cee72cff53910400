/*
 * Serves as the singleton entry point that loads a plugin list from an asset XML file, builds each
 * plugin object by reflection, initializes those that match the device's SIM operator, and relays
 * their init and quit callbacks to one outside listener on the main thread. initSDK drives the
 * sequence: it checks versions against manifest meta-data, parses the file, looks up the operator
 * and creates the objects. It then makes one delayed main-thread post per plugin through
 * postInitRealSDK, where a shared countdown decides when completeInit fires. quit, release and
 * callSpecialMethod work on the object map that initPluginInfo fills, so they reach plugins only
 * after initSDK has run. Separately, a static channel symbol is read from an asset text file or,
 * when that yields nothing, from the comment at the end of the installed APK archive.
 */
package com.lanveria.godsdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.BeforeInitEventListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.GodSDKConfigParser.Plugin;
import com.lanveria.godsdk.core.utils.Debug;
import com.lanveria.godsdk.core.utils.Operator;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.core.utils.SimUtils;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 该类是接入SDK的入口
 */
public class GodSDK implements ISDKPlugin {
    /**
     * Channel symbol cache shared by the static lookups. Null means the asset file has not been
     * tried yet, and an empty string is what a failed read leaves, so getChannelSymbol then falls
     * through to the archive comment.
     */
    private static         String GODSDK_SYMBOL              = null;
    public static          String GODSDK_CONFIG_FILENAME              = "GodSDKPlugins.xml";
    public static          String GODSDK_ACTIVITYLIFECYCLE_LISTENER_FILENAME = "GodSDKLifelistener.txt";
    public static          String GODSDK_CHANNEL_SYMBOL_FILENAME      = "GodSDKChannelSymbol.txt";
    /**
     * Compared by isVersionConfigRight with the LANVERIA_GODSDK_VERSION_NAME and
     * LANVERIA_GODSDK_VERSION_CODE meta-data entries; initialization stops unless both match
     * exactly.
     */
    private static final String GODSDK_VERSION_NAME                   = "0.0.0.2beta";
    private static final int    GODSDK_VERSION_CODE                   = 2;
    public static final String LANVERIA_GODSDK_VERSION_NAME              = "LANVERIA_GODSDK_VERSION_NAME";
    public static final String LANVERIA_GODSDK_VERSION_CODE              = "LANVERIA_GODSDK_VERSION_CODE";
    private static final String TAG                                   = "GodSDK";
    /**
     * Created at the start of every initSDK call. The logging in the other methods goes through
     * it, so initSDK has to run before them.
     */
    @SuppressLint("StaticFieldLeak")
    private static       Debug  mDebug                                = null;
    /**
     * Created once on the main looper by initMainThreadHandler. Every callback to the outside
     * listener and every plugin initSDK call is posted through it.
     */
    private static Handler     sMainThreadHandler                       = null;
    private        Activity    mActivity                                = null;
    private static GodSDK instance = null;
    private        boolean mDebugMode                               = false;
    private static Context sUIContext                                      = null;
    /**
     * Guarded by mutxt. It is set to null on Android Q and later and when the phone-state
     * permission is missing, which makes isNeedToInit skip every plugin that names a card type.
     */
    private        Operator    mOperator                                    = Operator.NoneSimCard;
    /**
     * Keeps registerSimStateReceiver and unRegisterSimStateReceiver paired, so the receiver is
     * registered at most once and unregistered only while it is registered.
     */
    private            boolean                  simStateReceiveriIsRegister = false;
    private GodSDKSimStateReceiver mSimStateReceiver                          = new GodSDKSimStateReceiver();
    private SDKListener       mOutsideSdkListener                          = null;
    private BeforeInitEventListener mBeforeInitEventListener  = null;
    public static final int    GODSDK_PLUGIN_PARSE_COMPLETED              = 100001;
    public static final int    GODSDK_SIM_STATE_CHANGE                    = 100002;
    /**
     * Given to every plugin's initSDK and quit in place of the outside listener, so results can be
     * counted before they are forwarded on the main thread.
     */
    private SDKListener mInsideListener = new SDKListener() {

        // Forwarded once for each plugin that reports success, so with three plugins the outside
        // listener may hear three successes; the end of the whole round is signalled through the
        // completed listener instead.
        @Override
        public void onInitSuccess(final CallbackStatus status) {
            mDebug.i("真实第三方SDK 初始化成功");

            if (mOutsideSdkListener != null) {
                runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        mOutsideSdkListener.onInitSuccess(status);
                    }

                });
            }
        }

        // quit resets mAlreadyQuitSDKNum, and only the report that makes it equal the number of
        // quit-required plugins is forwarded. For example, with two such plugins the first report
        // brings it to 1 and is dropped, and the second brings it to 2 and passes on its own
        // status.
        @Override
        public void onQuitSuccess(final CallbackStatus status) {
            mDebug.i("真实第三方SDK 退出成功");
            mAlreadyQuitSDKNum++;
            if (mQuitRequiredClassName.size() == mAlreadyQuitSDKNum) {
                runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mOutsideSdkListener != null) {
                            mOutsideSdkListener.onQuitSuccess(status);
                        }
                    }

                });
            }
        }

        @Override
        public void onInitFailed(final CallbackStatus status) {
            mDebug.i("真实第三方SDK 初始化失败");
            if (mOutsideSdkListener != null) {
                runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        mOutsideSdkListener.onInitFailed(status);
                    }

                });
            }
        }

        // Forwarded at once, without waiting for other plugins, and the quit counter is left
        // unchanged.
        @Override
        public void onQuitCancel(final CallbackStatus status) {
            mDebug.i("真实第三方SDK 退出取消");
            runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    if (mOutsideSdkListener != null) {
                        mOutsideSdkListener.onQuitCancel(status);
                    }
                }

            });
        }
    };

    private List<Plugin> mPluginList      = null;
    private Map<String, SDKPluginProtocol> mSDKObjectMap   = null;                    // key-value沟通SDK的ClassName和SDK实体对象
    private Map<String, SDKPluginProtocol> mSDKObjectNeedInitMap = null;                // key-value沟通SDK的ClassName和SDK实体对象，该map中对象是需要初始化的

    /**
     * Guarded by mInitLock. initSDK reads it so that repeated calls return true without
     * initializing again.
     */
    private boolean mIsInitSuccess = false;
    private Object mInitLock        = new Object();
    private Object mutxt            = new Object();
    /**
     * Set only when plugin parsing succeeds; getActivityRequestCode draws its codes from it.
     */
    private IGodSDKIterator<Integer>    mActivityRequestCodeIterator = null;

    /**
     * Becomes true only after every plugin has answered isQuitRequired without an exception; from
     * then on the names cached in mQuitRequiredClassName decide the answer.
     */
    private boolean                  mIsQuitRequiredChecked = false;
    /**
     * Names of plugins that need a quit step, filled by isQuitRequired. Its size is the number of
     * onQuitSuccess reports that must arrive before success is forwarded.
     */
    private List<String>                  mQuitRequiredClassName = new ArrayList<String>();
    private int                   mAlreadyQuitSDKNum     = 0;
    private SDKPluginCompletedListener mCompletedListener     = null;
    private boolean mHasPermission;

    List<String> notInitSDKList = null;
    private LinkedList<Plugin> mNeedInitPluginList = null;
    /**
     * Number of plugins still to run initRealSDK in the current round. initPluginInfo sets it to
     * the size of the need-init list, and each initRealSDK call lowers it by one.
     */
    private int count;
    /**
     * Cleared by postInitRealSDK and set by any failing initRealSDK, so the call that brings count
     * to zero knows whether the whole round succeeded.
     */
    private boolean mAnyInitFailed;

    private GodSDK() {
    }

    /**
     * Tries the asset file first and the APK comment only when that yields nothing. The result is
     * cached in GODSDK_SYMBOL, so once a non-empty symbol is found neither lookup runs again.
     */
    public static String getChannelSymbol(Context context) {
        if (TextUtils.isEmpty(GODSDK_SYMBOL)) {
            syncInitChannelSymbol(context);
        }
        if (TextUtils.isEmpty(GODSDK_SYMBOL)) {
            syncInitChannelSymbolByEOCDField(context);
        }
        return GODSDK_SYMBOL;
    }

    /**
     * Lazy singleton: the unlocked null check avoids locking on later calls, and syncInit repeats
     * the check under the class lock so only one instance is created.
     */
    public static GodSDK getInstance() {
        if (instance == null) {
            syncInit();
        }
        return instance;
    }

    /**
     * Synchronized so that concurrent callers create the handler at most once; any later call
     * returns early.
     */
    private synchronized void initMainThreadHandler(Activity activity) {
        if (sMainThreadHandler != null) {
            return;
        }
        sMainThreadHandler = new Handler(Looper.getMainLooper());

    }

    /**
     * Returns false, after posting an INIT_FAILED status to the outside listener, when the
     * manifest version check fails or when parsing or reflection throws. On success, mPluginList,
     * mSDKObjectMap, mSDKObjectNeedInitMap, mNeedInitPluginList and count are ready for
     * postInitRealSDK.
     */
    private boolean initPluginInfo(final Activity activity, String... skipClassNames) {
        try {
            initSDKObjectMap();
            initSDKObjectNeedsMap();

            if (!isVersionConfigRight(activity)) {
                //read config version error, stop parse
                //假如读取的版本号不正确, 停止解析
                if (mOutsideSdkListener != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            CallbackStatus temp_status = CallbackStatus.obtain();
                            temp_status.setMainStatus(CallbackStatus.SDKStatus.INIT_FAILED);
                            temp_status.setSubStatus(CallbackStatus.SDKStatus.GODSDK_VERSION_NOT_RIGHT);
                            temp_status.setMsg("GodSDK版本号配置不正确");
                            mOutsideSdkListener.onInitFailed(
                                    temp_status);
                        }

                    });
                }
                return false;
            }

            long oldTime1 =  System.currentTimeMillis();
            List<Plugin> list = GodSDKConfigParser.parse(
                    activity.getAssets().open(GODSDK_CONFIG_FILENAME), "UTF-8");
            long newTime1 =  System.currentTimeMillis();
            mDebug.d("解析xml文件耗时========"+(newTime1 - oldTime1) + "ms");
            mDebug.d("List=="+list.size());
            mPluginList = list;
            List<String> skip = null;
            if (skipClassNames != null && skipClassNames.length > 0) {
                skip = Arrays.asList(skipClassNames);
            }
            // The operator has to be set before the loop below, because isNeedToInit reads it for
            // each plugin. From Q on no lookup is attempted, from M up to Q it needs the
            // phone-state permission, and below M it always runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                setOperator(null);
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                boolean hasPermission = SimUtils.checkPermission(activity);
                mDebug.d("----hasReadPhoneStatePermission--- ="+hasPermission);
                setPermission(hasPermission);
                if (hasPermission) {
                    Operator op = Operator.getCurrentOperator(activity);
                    setOperator(op);

                    mDebug.d("----initPluginInfo operator="+op+";mOperator identity="+op.getIdInServer());
                }else {
                    setOperator(null);
                }
            }else {
                Operator op = Operator.getCurrentOperator(activity);
                setOperator(op);

                mDebug.d("----initPluginInfo operator="+op+";mOperator identity="+op.getIdInServer());
            }
            // A fresh list on each call, so plugins queued by an earlier call are not kept.
            mNeedInitPluginList = new LinkedList<>();
            for (Plugin plugin : list) {
                String className = plugin.getClassName();
                if (skip != null && skip.contains(className)) {
                    mDebug.i("class class == " + plugin.getClassName()
                            + "does not init");
                    continue;
                }
                // Every listed plugin that is not skipped is constructed and stored in
                // mSDKObjectMap, whether or not it is initialized. callSpecialMethod,
                // isQuitRequired and release therefore also reach plugins filtered out by card
                // type.
                SDKPluginProtocol sdkPlugin = (SDKPluginProtocol) ReflectUtils.constructObject(
                        ReflectUtils.getClass(className), null, null);
                // Only the plugins chosen here get their activity lifecycle listener registered
                // and are queued for initRealSDK.
                if (isNeedToInit(plugin)){
                    mNeedInitPluginList.add(plugin);
                    mSDKObjectNeedInitMap.put(className, sdkPlugin);
                    ActivityAgent.addListener(sdkPlugin
                            .getActivityLifeCycleListener());
                    count = mNeedInitPluginList.size();
                }
                mSDKObjectMap.put(className, sdkPlugin);
            }
        } catch (final Exception e) {
            mDebug.e("配置文件解析异常", e);
            if (mOutsideSdkListener != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus temp_status = CallbackStatus.obtain();
                        temp_status.setMainStatus(CallbackStatus.SDKStatus.INIT_FAILED);
                        temp_status.setSubStatus(CallbackStatus.BaseCallbackStatus.EXCEPTION);
                        temp_status.setMsg("解析配置文件异常");
                        mOutsideSdkListener.onInitFailed(
                                temp_status);
                    }

                });
            }
            return false;
        }
        return true;
    }
    /**
     * Runs on the main thread from a post made by postInitRealSDK, using the object built in
     * initPluginInfo. The plugin's initSDK is called reflectively with the activity, the plugin's
     * params from the XML and mInsideListener.
     */
    private boolean initRealSDK(Activity activity, Plugin mPlugin) {

        try {
            String className = mPlugin.getClassName();
            Class<?> clazz = ReflectUtils.getClass(className);
            SDKPluginProtocol sdkObj = mSDKObjectNeedInitMap.get(className);
            mDebug.d("initRealSDK sdkObj:"+sdkObj);
            Class<?>[] parameterTypes = { Activity.class, Map.class,
                    SDKListener.class };
            Map<String, String> params = mPlugin.getParams();
            Object objects[] = { activity, params, mInsideListener };
            boolean result = (Boolean) ReflectUtils.invokeMethod(clazz, "initSDK",
                    parameterTypes, sdkObj, objects);
            mDebug.d("class class == " + mPlugin.getClassName()
                    + ", initSDK result == " + result);
            // count is decremented before the result is checked, so a failing plugin still counts
            // as done. The call that brings count to zero sets success only if no plugin failed.
            count--;
            // A false result is turned into an exception, so it takes the same path as a
            // reflection error: mAnyInitFailed is set and the outside listener gets INIT_FAILED.
            // On that path the count check below is skipped, so when the last plugin of a round
            // fails, completeInit is not called for that round.
            if (!result) {
                throw new Exception(mPlugin.getClassName() + "初始化异常");
            }
            if (count==0){
                completeInit(!mAnyInitFailed);
            }
        } catch (Exception e) {
            mDebug.e("真实第三方SDK初始化异常", e);
            mAnyInitFailed = true;
            setIsInitSuccess(false);
            if (mOutsideSdkListener != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus temp_status = CallbackStatus.obtain();
                        temp_status.setMainStatus(CallbackStatus.SDKStatus.INIT_FAILED);
                        temp_status.setSubStatus(CallbackStatus.BaseCallbackStatus.EXCEPTION);
                        temp_status.setMsg("真实第三方SDK初始化异常");
                        mOutsideSdkListener.onInitFailed(
                                temp_status);
                    }

                });
            }
            return false;
        }
        return true;
    }

    private void initSDKObjectMap() {
        if (mSDKObjectMap == null) {
            mSDKObjectMap = new HashMap<String, SDKPluginProtocol>();
        }
    }

    private void initSDKObjectNeedsMap() {
        if (mSDKObjectNeedInitMap == null) {
            mSDKObjectNeedInitMap = new HashMap<String, SDKPluginProtocol>();
        }
    }

    /**
     * An empty card type means the plugin runs with any SIM. Otherwise the type is a
     * comma-separated list of server ids, and the plugin is chosen only when the current
     * operator's id is among them. For example, "1,3" gives true for id 3 and false for id 2.
     */
    private boolean isNeedToInit(Plugin plugin){
        String cardType = plugin.getCardType();
        mDebug.i("----------InitPluginSDK isNeedInit cardType=" + cardType);
        if (TextUtils.isEmpty(cardType)){
            return true;
        }else {
            try {
                Operator operator = getOperator();
                if (operator != null) {
                    int currentPhoneCardIdentity = operator.getIdInServer();
                    mDebug.i("----------InitPluginSDK isNeedInit currentPhoneCardIdentity="
                            + currentPhoneCardIdentity);
                    // Items are compared as exact strings, so with "1, 3" the item " 3" does not
                    // match id 3.
                    String[] splitCardTypeString = cardType.split(",");
                    for (String item : splitCardTypeString) {
                        if (Integer.toString(currentPhoneCardIdentity).equals(item)) {
                            return true;
                        }
                    }
                    return false;
                }
            }catch (Exception e){
                // Any exception while reading the operator lets the plugin be initialized rather
                // than skipped.
                mDebug.e("cardtype is error type," +e.getMessage());
                return true;
            }

        }
        // Reached only when a card type is set and the operator is null, as on Q and later or
        // without the phone-state permission.
        return false;
    }
    /**
     * check config version
     */
    private boolean isVersionConfigRight(Context context) {
        int _myVersionCode = getVersionCode();
        String _myVersionName = getVersionName();
        boolean hasError = false;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Without any meta-data the check fails, and initPluginInfo stops there.
            if (info.metaData == null) {
                return false;
            }
            String versionName = info.metaData.getString(
                    LANVERIA_GODSDK_VERSION_NAME);
            int versionCode = info.metaData.getInt(LANVERIA_GODSDK_VERSION_CODE);
            mDebug.i("GodSDK VersionCode == " + _myVersionCode + ", GodSDK Manifest VersionCode == " + versionCode);
            mDebug.i("GodSDK VersionName == " + _myVersionName + ", GodSDK Manifest VersionName == " + versionName);
            // The method returns true only when both the name and the code match. A missing code
            // entry reads as 0 from the Bundle, which differs from GODSDK_VERSION_CODE.
            boolean isSameVersionName = _myVersionName.equals(versionName);
            boolean isSameVersionCode = _myVersionCode == versionCode;
            hasError = isSameVersionName && isSameVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            mDebug.e("isVersionConfigRight Exception ", e);
            return false;
        }
        return hasError;
    }

    /**
     * Scans the APK backward from its last byte for the archive's end-of-central-directory record
     * and takes the channel symbol from the comment that follows it. A found symbol is stored, an
     * exception stores an empty string, and a file without the record or with a zero-length
     * comment leaves GODSDK_SYMBOL unchanged.
     */
    private static void readComment(File apkFile) {
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(apkFile, "r");

            long index = randomAccessFile.length();
            int startPosition = 1;
            // Each step moves one byte earlier; startPosition 1 reads the last byte, so without a
            // match the loop runs down to offset 0.
            while (index - startPosition >= 0) {
                randomAccessFile.seek(index - startPosition);
                int currentSign = randomAccessFile.readByte();
                if (currentSign == 6) {
                    // On a candidate byte, the four bytes ending at it are reread as a signature.
                    // After that read the pointer sits just past the signature, where the record's
                    // fixed-size fields begin.
                    randomAccessFile.seek(index - startPosition - 3);
                    byte[] archieStream = new byte[4];
                    randomAccessFile.readFully(archieStream);
                    if (archieStream[0] == 80 && archieStream[1] == 75 && archieStream[2] == 5) {
                        byte[] endOfCentralDirectoryRecord = new byte[18];
                        randomAccessFile.readFully(endOfCentralDirectoryRecord);
                        // The last two of the 18 bytes hold the comment length, low byte first.
                        // For example, bytes 0x20 and 0x01 give 0x20 | 0x0100 = 288. Masking with
                        // 0xFF keeps a byte such as 0x80 from being sign-extended.
                        int byte1 = endOfCentralDirectoryRecord[16] & 0xFF;
                        int byte2 = (endOfCentralDirectoryRecord[17] & 0xFF);
                        int commentLength = byte1 | (byte2 << 8);
                        if (commentLength > 0) {
                            byte[] commentRaw = new byte[commentLength];
                            // After the 18-byte read the pointer is at the start of the comment,
                            // so the comment is read straight after the record.
                            randomAccessFile.readFully(commentRaw);
                            String wholeComment = new String(commentRaw, "UTF-8");
                            String[] symbolFields = wholeComment
                                    .split("[,;]");
                            // The comment is split on commas and semicolons, and the symbol is the
                            // text after the first '=' of the first field, so "channel=abc;x=1"
                            // gives "abc". A first field without '=' throws, and the catch below
                            // stores an empty symbol.
                            GODSDK_SYMBOL = symbolFields[0].split("=")[1];
                        }
                        break;
                    }
                }
                startPosition++;
            }
        } catch (Exception e) {
            mDebug.e("readComment Exception ", e);
            GODSDK_SYMBOL = "";
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Registers only below Android Q and only once, on the activity passed in;
     * unRegisterSimStateReceiver applies the same API-level check.
     */
    private void registerSimStateReceiver(Activity activity){
        if (mSimStateReceiver != null && !simStateReceiveriIsRegister && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            simStateReceiveriIsRegister = true;
            mDebug.d("simStateReceiveriIsRegister====="+simStateReceiveriIsRegister);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
            activity.registerReceiver(mSimStateReceiver,intentFilter);
        }

    }

    /**
     * Uses the main-thread handler when it exists and otherwise an activity UI context. When
     * neither is set, the runnable is dropped without running.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (sMainThreadHandler != null) {
            sMainThreadHandler.post(runnable);
        } else if (sUIContext != null && sUIContext instanceof Activity) {
            ((Activity) sUIContext).runOnUiThread(runnable);
        }
    }

    private void setActivityRequestCodeIterator(IGodSDKIterator<Integer> i) {
        mActivityRequestCodeIterator = i;
    }

    /** Records the init result and tells the completed listener on the main thread. */
    private void completeInit(boolean success) {
        setIsInitSuccess(success);
        if (mCompletedListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mDebug.i("all plugin init complete");
                    mCompletedListener.complete();
                }
            });
        }
    }

    private void setIsInitSuccess(boolean value) {
        synchronized (mInitLock) {
            mIsInitSuccess = value;
        }
    }

    private void setPermission(boolean hasPermission){
        this.mHasPermission = hasPermission;
    }

    /**
     * The class-level lock makes the second null check and the creation one step, so concurrent
     * first calls to getInstance share one instance.
     */
    private static synchronized void syncInit() {
        if (instance == null) {
            instance = new GodSDK();
        }
    }

    /**
     * 初始化渠道标示
     *
     * @param context
     */
    private static void syncInitChannelSymbol(Context context) {
        synchronized (GodSDK.class) {
            // Only a null symbol triggers this read. After a failed read the symbol is empty, so
            // later calls skip this file and go straight to the archive comment.
            if (GODSDK_SYMBOL == null) {
                InputStream inputStream = null;
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader reader = null;
                try {
                    inputStream = context.getResources().getAssets()
                                         .open(GODSDK_CHANNEL_SYMBOL_FILENAME);
                    reader = new BufferedReader(new InputStreamReader(
                            inputStream));
                    // Lines are joined without separators and all spaces are then removed, so the
                    // lines "ch 01" and "02" become "ch0102".
                    String body = "";
                    while ((body = reader.readLine()) != null) {
                        stringBuilder.append(body);
                    }
                    reader.close();
                    GODSDK_SYMBOL = stringBuilder.toString()
                                                 .replace(" ", "").trim();
                } catch (IOException e) {
                    // Only an IOException is caught here; the empty string marks the asset as
                    // already tried.
                    GODSDK_SYMBOL = "";
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Static synchronized locks the same class monitor as syncInitChannelSymbol, so the two
     * writers of GODSDK_SYMBOL do not interleave. A missing package leaves the symbol unchanged.
     */
    private static synchronized void syncInitChannelSymbolByEOCDField(
                                                                      Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(
                    context.getPackageName(), 0);
            String zipFilePath = packageInfo.applicationInfo.sourceDir;
            File apkFile = new File(zipFilePath);
            readComment(apkFile);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void unRegisterSimStateReceiver(Activity activity){
        if (mSimStateReceiver != null && simStateReceiveriIsRegister && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            simStateReceiveriIsRegister = false;
            activity.unregisterReceiver(mSimStateReceiver);
        }
    }

    /**
     * 调用第三方SDK没有的能力接口，类名请使用GODSDK提供的常量
     *
     * @param className
     *            第三方SDK需要调用方法所属类名
     * @param methodName
     *            第三方SDK需要调用的方法
     * @param callParams
     *            方法参数
     * @param specialMethodListener
     *            SDK需要回调的回调对象
     * @return 被调用方法的返回值
     */
    public Object callSpecialMethod(final String className,
                                    final String methodName, Map callParams,
                                    final SpecialMethodListener specialMethodListener) {

        Class<?>[] parameterTypes = null;
        Object objects[] = null;
        try {
            // Only plugins present in mSDKObjectMap are called, so an unknown class name, or a
            // call before initSDK, returns null without telling the listener. The method is looked
            // up by name with a (Map, SpecialMethodListener) signature.
            if (mSDKObjectMap != null && mSDKObjectMap.containsKey(className)) {
                SDKPluginProtocol sdkObj = mSDKObjectMap.get(className);
                parameterTypes = new Class[] { Map.class,
                        SpecialMethodListener.class };
                objects = new Object[] { callParams, specialMethodListener };
                return ReflectUtils.invokeMethod(className, methodName, parameterTypes,
                        sdkObj, objects);
            }
        } catch (Exception e) {
            mDebug.e("callSpecialMethod " + methodName + "Exception", e);
            // The listener hears of a failure only when the reflective call throws, and
            // onCallFailed then receives a null result.
            if (specialMethodListener != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackStatus temp_status = CallbackStatus.obtain();
                        temp_status.setMainStatus(CallbackStatus.SpecialMethodStatus.CALL_FAILED);
                        temp_status.setSubStatus(CallbackStatus.BaseCallbackStatus.EXCEPTION);
                        temp_status.setMsg("callSpecialMethod发生异常");
                        specialMethodListener.onCallFailed(temp_status, null);
                    }

                });
            }
        }
        return null;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Synchronized so each caller gets its own next value from the shared iterator. It throws when
     * initSDK set no iterator or when the iterator has no codes left.
     */
    synchronized int getActivityRequestCode() throws Exception {
        if (mActivityRequestCodeIterator == null) {
            throw new Exception("没有设置可以获取Activity Request Code 的Iterator!");
        }
        if (!mActivityRequestCodeIterator.hasNext()) {
            throw new Exception("没有足够的Activity Request Code可供使用!");
        }
        return mActivityRequestCodeIterator.next();
    }

    public BeforeInitEventListener getBeforeInitEventListener() {
        return mBeforeInitEventListener;
    }

    @Override
    public boolean getDebugMode() {
        return mDebugMode;
    }

    @Override
    public String getDebugTag() {
        return TAG;
    }

    public Debug getDebugger() {
        return mDebug;
    }
    public Handler getMainHandler() {
        return sMainThreadHandler;
    }


    public Operator getOperator() {
        synchronized (mutxt) {
            return mOperator;
        }
    }

    public boolean getPermission(){
        return mHasPermission;
    }
    List<Plugin> getPluginList() {
        return mPluginList;
    }

    List<Plugin> getPluginListByType(IPlugin plugin) throws Exception {
        return getPluginListByType(plugin.getPluginType());
    }

    /**
     * Returns null when no plugins are loaded, and otherwise a new list that may be empty. Types
     * are bit masks, and an item matches when it has every bit of the requested type: item "5"
     * matches requested 4 since 5 & 4 = 4, but not requested 2 since 5 & 2 = 0. Items whose type
     * is not a number are logged and skipped.
     */
    List<Plugin> getPluginListByType(PluginType type)
            throws Exception {
        List<Plugin> resultList = null;

        if (mPluginList == null || mPluginList.size() == 0) {
            return null;
        }
        resultList = new ArrayList<Plugin>();
        for (Plugin item : mPluginList) {
            try {
                int itemPluginType = Integer.parseInt(item.getPluginType());
                int resultPluginType = type.getType();
                if ((itemPluginType & resultPluginType) == resultPluginType) {
                    resultList.add(item);
                }
            } catch (NumberFormatException e) {
                mDebug.e("Plugin Type NumberFormatException plugin.getPluginType() = " + item.getPluginType(), e);
            }
        }
        return resultList;
    }

    SDKPluginProtocol getPluginObjectByClassName(String className) {
        if (mSDKObjectMap == null) {
            return null;
        }
        return mSDKObjectMap.get(className);
    }

    /**
     * 获取当前插件类别
     */
    @Override
    public PluginType getPluginType() {
        return PluginType.SDK;
    }

    SDKListener getSDKListener() {
        return mOutsideSdkListener;
    }
    /**
     * 获取自身SDK版本号
     */
    @Override
    public int getVersionCode() {
        return GODSDK_VERSION_CODE;
    }

    /**
     * 获取自身SDK版本名,
     */
    @Override
    public String getVersionName() {
        return GODSDK_VERSION_NAME;
    }

    /**
     * 初始化业务SDK，GODSDK会根据实际情况进行处理
     *
     * @param activity
     *            用于启动和传递参数
     */
    @Override
    public boolean initSDK(Activity activity, IGodSDKIterator<Integer> i, String... skipClassNames) {
        // The debugger is created before anything else because every step below logs through it;
        // it is replaced even when init has already succeeded.
        mDebug = new Debug(this);
        if (isInitSuccess()) {
            mDebug.i("GodSDK.initSDK已经调用过");
            return true;
        }
        setActivity(activity);
        // The handler must exist before initPluginInfo, so that its failures reach the listener.
        initMainThreadHandler(activity);
        boolean result = initPluginInfo(activity, skipClassNames);

        // The parse result is passed to GodSDKIAP whether or not parsing succeeded.
        GodSDKIAP.getInstance().setInitSupporingPmodes(result);

        if (result){
            setActivityRequestCodeIterator(i);
        }
        // The SIM receiver is registered even when parsing failed.
        registerSimStateReceiver(activity);
        // Because of the short-circuit, plugins are posted only after parsing succeeded. A true
        // return means only that they were queued, since their results arrive later through the
        // listeners.
        return result && postInitRealSDK(activity);
    }

    /**
     * 获取GODSDK分发的SDK是否初始化成功
     */
    public boolean isInitSuccess() {
        synchronized (mInitLock) {
            return mIsInitSuccess;
        }
    }

    @Override
    public boolean isQuitRequired() {
        // Synchronized on the instance so that the first reflective check over all plugins is not
        // run twice by concurrent callers.
        synchronized (this) {
            if (!mIsQuitRequiredChecked) {
                boolean isImpl = false;
                if (mQuitRequiredClassName != null) {
                    mQuitRequiredClassName.clear();
                } else {
                    mQuitRequiredClassName = new ArrayList<String>();
                }
                try {
                    Class<?> clazz = SDKPluginProtocol.class;
                    Iterator<String> it = mSDKObjectMap.keySet().iterator();
                    while (it.hasNext()) {
                        String className = it.next();
                        SDKPluginProtocol sdkObj = mSDKObjectMap.get(className);
                        // Each plugin is asked through its own isQuitRequired; names that answer
                        // true are kept for quit and for the onQuitSuccess count.
                        boolean bQuit = (Boolean) ReflectUtils.invokeMethod(clazz,
                                "isQuitRequired", null, sdkObj, null);
                        if (bQuit) {
                            isImpl = true;
                            mQuitRequiredClassName.add(className);
                        }
                    }
                    mIsQuitRequiredChecked = true;
                    return isImpl;
                } catch (Exception e) {
                    mDebug.e("isQuitRequired Exception", e);
                }
                // After an exception the checked flag stays false, so the next call queries every
                // plugin again; the answer here covers only the plugins asked before the failure.
                return isImpl;

            } else {
                // 这里对三方SDK退出情况进行判断处理:
                // 1. 对方法做了实现，如果没内容那么返回true，有内容则需要退出确认框
                // 2. 如果没有实现过任何退出相关的方法，返回false
                if (mQuitRequiredClassName != null
                        && mQuitRequiredClassName.size() > 0) {
                    return true;
                }

            }
            return false;
        }
    }

    /**
     * Precondition: initPluginInfo must have built mNeedInitPluginList. Each queued plugin is
     * removed and posted to the main thread in queue order with the same 100 ms delay, so
     * initRealSDK runs for one plugin at a time and count and mAnyInitFailed are touched only on
     * the main thread.
     */
    public boolean postInitRealSDK(final Activity activity) {
        initMainThreadHandler(activity);
        mAnyInitFailed = false;
        // With no plugin to initialize, init is complete at once.
        if (mNeedInitPluginList.size() == 0) {
            completeInit(true);
        }
        // The list is drained here, so a second call without a new initPluginInfo posts nothing
        // and reports completion at once.
        while (mNeedInitPluginList.size() != 0){
            final Plugin plugin = mNeedInitPluginList.pollFirst();
            sMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initRealSDK(activity,plugin);
                }
            },100);
        }

        return true;
    }

    /**
     * Collects the stack trace of the throwable and then of each of its causes in turn into one
     * string.
     */
    public String printExceptionMsg(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        return writer.toString();
    }


    @Override
    public void quit(Activity activity) {
        // With no quit-required plugin, success is reported straight away. Otherwise each listed
        // plugin's quit receives mInsideListener, and the outside listener hears success only
        // after all of them report it.
        if (!isQuitRequired()) {
            final CallbackStatus status = CallbackStatus.obtain();
            status.setMainStatus(CallbackStatus.SDKStatus.QUIT_SUCCESS);
            status.setSubStatus(CallbackStatus.SDKStatus.QUIT_SUCCESS);
            status.setMsg("quit success");
            runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    if (mOutsideSdkListener != null) {
                        mOutsideSdkListener.onQuitSuccess(status);
                    }
                }
            });
            return;
        }
        // Reset before the calls, so the count in onQuitSuccess starts from zero for this quit.
        mAlreadyQuitSDKNum = 0;
        for (String clzName : mQuitRequiredClassName) {
            try {
                Class<?> clazz = SDKPluginProtocol.class;
                Class<?>[] parameterTypes = { Activity.class, SDKListener.class };
                SDKPluginProtocol sdkObj = mSDKObjectMap.get(clzName);
                Object objects[] = { activity, mInsideListener };
                ReflectUtils.invokeMethod(clazz, "quit", parameterTypes, sdkObj, objects);
            } catch (Exception e) {
                // A plugin whose quit throws sends no report, so in that round the count in
                // onQuitSuccess stays below the list size.
                mDebug.e(clzName + " quit Exception", e);
            }
        }
    }

    @Override
    public void release(Activity activity) {
        // Every constructed plugin is released, including those skipped by card type. An exception
        // from one plugin is ignored, so the remaining plugins are still released.
        if (mSDKObjectMap != null && mSDKObjectMap.size() > 0) {
            for (String clzName : mSDKObjectMap.keySet()) {
                try {
                    Class<?> clazz = SDKPluginProtocol.class;
                    Class<?>[] parameterTypes = { Activity.class };
                    SDKPluginProtocol sdkObj = mSDKObjectMap.get(clzName);
                    Object objects[] = { activity };
                    ReflectUtils.invokeMethod(clazz, "release", parameterTypes, sdkObj,
                            objects);
                } catch (Exception e) {
                }
            }
        }
        // The receiver was registered on the activity given to initSDK.
        unRegisterSimStateReceiver(activity);
    }

    /**
     * Set Activity Object
     *
     * @param activity
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setBeforeInitEventListener(BeforeInitEventListener beforeInitEventListener) {
        //已经赋过值的接口，不允许再更改
        if (mBeforeInitEventListener == null) {
            mBeforeInitEventListener = beforeInitEventListener;
        }
    }

    /**
     * 设置自身的日志拦截
     *
     * @param debugMode
     *            true 输出日志 false不输出日志
     */
    @Override
    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    /**
     * Guarded by mutxt, the same lock getOperator uses. Null is allowed and is what isNeedToInit
     * treats as no operator.
     */
    public void setOperator(Operator operator) {
        synchronized (mutxt) {
            mOperator = operator;
        }

    }

    /**
     * 设置GODSDK SDK的回调监听
     *
     * @param l
     */
    @Override
    public void setSDKListener(SDKListener l) {
        mOutsideSdkListener = l;
    }

    /**
     * completeInit notifies it on the main thread, once when the plugin that brings count to zero
     * succeeds, or at once when no plugin needs init.
     */
    public void setSDKPluginCompletedListener(SDKPluginCompletedListener sdkPluginCompletedListener) {
        mCompletedListener = sdkPluginCompletedListener;
    }

    public interface SDKPluginCompletedListener {
        void complete();
    }


    /**
     * Supplies activity request codes; getActivityRequestCode checks hasNext before each next and
     * throws when it returns false.
     */
    public interface IGodSDKIterator<T> {
        T next();
        boolean hasNext();
    }


}
