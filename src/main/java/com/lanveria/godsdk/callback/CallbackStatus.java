/*
 * Holds the outcome of an SDK call as a main code, a detail code, a message and an optional extras
 * map, and defines the code tables those fields take values from. Each nested class groups one
 * feature's codes above its own base. Through BaseCallbackStatus, every group also exposes the
 * shared negative codes.
 */
package com.lanveria.godsdk.callback;

import java.util.Map;

public class CallbackStatus {

	/**
	 * Both codes start at -1, equal to BaseCallbackStatus.UNKNOWN, so a status that was never set
	 * reads as unknown.
	 */
	private int mainStatus   = -1;     // 状态码
	private int subStatus    = -1;     // 详细
	private String msg       = "";
	/**
	 * Null until setExtras is called; toString leaves it out.
	 */
	private Map extras;

	/**
	 * Returns a new instance of CallbackStatus.
	 */
	public static CallbackStatus obtain(){
		// Builds a fresh object with the defaults each time; nothing is pooled.
		return new CallbackStatus();
	}

	/**
	 * Private, so obtain is the only way to create one.
	 */
	private CallbackStatus(){}

	public Map getExtras() {
		return extras;
	}

	public int getMainStatus() {
		return mainStatus;
	}

	public String getMsg() {
		return msg;
	}

	public int getSubStatus() {
		return subStatus;
	}


	public void setExtras(Map extras) {
		this.extras = extras;
	}

	public void setMainStatus(int mainStatus) {
		this.mainStatus = mainStatus;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setSubStatus(int subStatus) {
		this.subStatus = subStatus;
	}

	@Override
	public String toString() {
		// For example, mainStatus 10000 with the other defaults prints "CallbackStatus
		// [mainStatus=10000, subStatus=-1, msg=]"; a null msg drops "msg=" but keeps the ", "
		// before it.
		return new StringBuilder("CallbackStatus [")
				.append("mainStatus=" + mainStatus)
				.append(", subStatus=" + subStatus)
				.append(", ")
				.append(null != msg ? "msg=" + msg : "")
				.append("]")
				.toString();
	}

	/**
	 * 状态码内部接口
	 */
	public interface BaseCallbackStatus{
		/**
		 * Negative, so these never collide with a feature group's codes, all of which are 0 or
		 * above; because each group implements this interface, they are reachable through any
		 * group, for example AccountStatus.SDK_NOT_INIT is -4.
		 */
		public final static int UNKNOWN                   = -1;		// 失败(未知)
		public final static int EXCEPTION                 = -2;		// 异常
		public final static int NO_MORE_REQUEST_CODE      = -5;     // 编程人员调用有问题
		/** sdk还没初始化、先调用初始化sdk接口后所有相关方法才能调用 */
		public final static int SDK_NOT_INIT              = -4;     
		/** 尚未登入、则所有的登入后才能调用的方法全部被屏蔽掉 */
		public final static int NOT_LOGININED             = -3;     
	}

	/** SDK回调错误码,调用初始化接口返回错误码 */
	public final class SDKStatus implements BaseCallbackStatus{
		/**
		 * Groups start at 0, 10000, 20000 and so on up to 100000, and no offset exceeds 1100, so
		 * no two groups share a value; here the start constant and INIT_SUCCESS are both 0.
		 */
		public final static int SDK_STATUS_START          = 0;
		public final static int INIT_SUCCESS              = SDK_STATUS_START + 0;	// 初始化成功
		public final static int INIT_FAILED               = SDK_STATUS_START + 100;	// 初始化失败
		public final static int GODSDK_VERSION_NOT_RIGHT  = SDK_STATUS_START + 101; // GodSDK版本和插件版本不匹配
		public final static int QUIT_SUCCESS              = SDK_STATUS_START + 200;	// 退出成功
		public final static int QUIT_CANCEL               = SDK_STATUS_START + 300;	// 取消退出
	}

	/** 账号回调错误码,调用登入登出接口返回的 */
	public final class AccountStatus implements BaseCallbackStatus{
		/**
		 * Each hundred holds one outcome of one operation, with units for variants; for example,
		 * LOGIN_TIMEOUT is 10000 + 102 = 10102, and the SDK-side codes run up to 10000 + 1100 =
		 * 11100.
		 */
		public final static int ACCOUNT_STATUS_START        = 10000;
		public final static int LOGIN_SUCCESS               = ACCOUNT_STATUS_START + 0;		// 登录成功
		public final static int ALREADY_LOGINED             = ACCOUNT_STATUS_START + 1;		// 已经登录
		public final static int LOGIN_FAILED                = ACCOUNT_STATUS_START + 100;		// 登录失败
		public final static int LOGIN_CANCELED              = ACCOUNT_STATUS_START + 101;		// 取消登录
		public final static int LOGIN_TIMEOUT               = ACCOUNT_STATUS_START + 102;		// 登录超时
		public final static int LOGOUT_SUCCESS              = ACCOUNT_STATUS_START + 200;		// 登出成功
		public final static int LOGOUT_FAILED               = ACCOUNT_STATUS_START + 300;		// 登出失败
		public final static int LOGOUT_NOT_SUPPORT          = ACCOUNT_STATUS_START + 301;		// 登出不支持
		public final static int SWITCH_ACCOUNT_SUCCESS      = ACCOUNT_STATUS_START + 400; 	// 切换账号成功
		public final static int SWITCH_ACCOUNT_FAILED       = ACCOUNT_STATUS_START + 500; 	// 切换账号失败
		public final static int SWITCH_ACCOUNT_CANCELED     = ACCOUNT_STATUS_START + 501;		// 取消切换账号
		public final static int SWITCH_ACCOUNT_TIMEOUT      = ACCOUNT_STATUS_START + 502; 	// 切换账号超时
		public final static int SWITCH_ACCOUNT_NOT_SUPPORT  = ACCOUNT_STATUS_START + 503; 	// 切换不支持
		public final static int SDK_LOGOUT                  = ACCOUNT_STATUS_START + 600; 	// 执行sdk登出
		public final static int SDK_LOGOUT_SUCCESS          = ACCOUNT_STATUS_START + 700; 	// 执行sdk登出成功
		public final static int SDK_LOGOUT_FAILED           = ACCOUNT_STATUS_START + 800;		// 执行sdk登出失败
		public final static int SDK_SWITCH_ACCOUNT          = ACCOUNT_STATUS_START + 900;		// 执行切换账号
		public final static int SDK_SWITCH_ACCOUNT_SUCCESS  = ACCOUNT_STATUS_START + 1000; 	// 切换账号成功
		public final static int SDK_SWITCH_ACCOUNT_FAILED   = ACCOUNT_STATUS_START + 1100; 	// 切换账号失败
	}

	/** 支付回调错误码,调用支付接口结果返回 */
	public final class IAPStatus implements BaseCallbackStatus{
		public final static int IAP_STATUS_START            = 20000;
		public final static int PAY_SUCCESS                 = IAP_STATUS_START + 0;		// 支付成功
		public final static int PAY_SUBMIT                  = IAP_STATUS_START + 1;		// 支付提交,不代表最终结果
		public final static int PAY_FAILED                  = IAP_STATUS_START + 100;		// 支付失败
		public final static int PAY_CANCELED                = IAP_STATUS_START + 101;		// 取消支付
		public final static int PAY_TIMEOUT                 = IAP_STATUS_START + 102;		// 支付超时
		public final static int PAY_ILLEGAL_PARAMS          = IAP_STATUS_START + 103;     // 支付的参数不合法
	}

	/** 特殊方法回调错误码 */
	public final class SpecialMethodStatus implements BaseCallbackStatus{
		public final static int SPECIAL_METHOD_STATUS_START = 30000;
		public final static int CALL_SUCCESS                = SPECIAL_METHOD_STATUS_START + 0;		// 调用成功
		public final static int CALL_FAILED                 = SPECIAL_METHOD_STATUS_START + 100;    // 调用失败
	}

	/** 推送回调错误码,调用推送接口结果返回 */
	public final class PushStatus implements BaseCallbackStatus{
		/**
		 * Even hundreds mean success, the following odd hundred means failure, and +1 on it means
		 * not supported; for example, SET_TAGS_NOT_SUPPORT is 40000 + 501 = 40501.
		 */
		public final static int PUSH_STATUS_START           = 40000;
		public final static int ADD_ALIAS_SUCCESS           = PUSH_STATUS_START+0;		// 添加别名成功(回调码)
		public final static int ADD_ALIAS_FAILED            = PUSH_STATUS_START+100;		// 添加别名失败(回调码)
		public final static int ADD_ALIAS_NOT_SUPPORT       = PUSH_STATUS_START+101;		// 添加别名不支持(回调码)
		public final static int REMOVE_ALIAS_SUCCESS        = PUSH_STATUS_START+200;    // 删除别名成功(回调码)
		public final static int REMOVE_ALIAS_FAILED         = PUSH_STATUS_START+300;    // 删除别名失败(回调码)
		public final static int REMOVE_ALIAS_NOT_SUPPORT    = PUSH_STATUS_START+301;    // 删除别名不支持(回调码)
		public final static int SET_TAGS_SUCCESS            = PUSH_STATUS_START+400;    // 设置标签成功(回调码)
		public final static int SET_TAGS_FAILED             = PUSH_STATUS_START+500;    // 设置标签失败(回调码)
		public final static int SET_TAGS_NOT_SUPPORT        = PUSH_STATUS_START+501;    // 设置标签不支持(回调码)
		public final static int REMOVE_TAGS_SUCCESS         = PUSH_STATUS_START+600;    // 移除标签成功(回调码)
		public final static int REMOVE_TAGS_FAILED          = PUSH_STATUS_START+700;    // 移除标签失败(回调码)
		public final static int REMOVE_TAGS_NOT_SUPPORT     = PUSH_STATUS_START+701;    // 移除标签不支持(回调码)
	}

	/** 广告回调错误码 */
	public final class AdsStatus implements BaseCallbackStatus{
		public static final int  ADS_STATUS_START             = 50000;
		public static final int  RESULT_CODE_AdsReceived      = ADS_STATUS_START + 0;//广告获取成功
		public static final int  RESULT_CODE_AdsShown         = ADS_STATUS_START + 100;//广告展示
		public static final int  RESULT_CODE_AdsDismissed     = ADS_STATUS_START + 200;//广告被关闭
		public static final int  RESULT_CODE_PointsSpendSucceed = ADS_STATUS_START + 300;//积分消耗成功
		public static final int  RESULT_CODE_PointsSpendFailed = ADS_STATUS_START + 400;//积分消耗失败
		public static final int  RESULT_CODE_OfferWallOnPointsChanged = ADS_STATUS_START + 500; //积分墙积分查询或者兑换成功后回调
		public static final int  RESULT_CODE_NetworkError     = ADS_STATUS_START + 600; //network error
		public static final int  RESULT_CODE_UnknownError     = ADS_STATUS_START + 700; //unknown error
		public static final int  RESULT_CODE_Failed            = ADS_STATUS_START + 800; //fail to request
		public static final int  RESULT_CODE_EXIT             = ADS_STATUS_START + 900; //exit wall by user
		/**
		 * 501 to 506 sit between OfferWallOnPointsChanged (50500) and NetworkError (50600), so
		 * these video and click codes do not follow the hundreds pattern around them.
		 */
		public static final int  RESULT_CODE_VideoAdPlayFailed = ADS_STATUS_START + 501;
		public static final int  RESULT_CODE_VideoAdPlayStart=ADS_STATUS_START + 502;
		public static final int  RESULT_CODE_VideoAdPlayProgress =ADS_STATUS_START + 503;
		public static final int  RESULT_CODE_VideoAdPlayEnd  =ADS_STATUS_START + 504;
		public static final int  RESULT_CODE_AdClicked       =  ADS_STATUS_START + 505;
		public static final int  RESULT_CODE_AdClosed        =  ADS_STATUS_START + 506;
	}

	/** 客服 */
	public final class CServiceStatus implements BaseCallbackStatus{
		/**
		 * The highest base of all groups; only failure codes are defined, at +100, +200 and +300.
		 */
		public final static int CSERVICE_STATUS_START     = 100000;
		public final static int ENTER_CHAT_FAILED         = CSERVICE_STATUS_START + 100;
		public final static int SET_ENV_FAILED            = CSERVICE_STATUS_START + 200;
		public final static int GET_UNREAD_NUM_FAILED     = CSERVICE_STATUS_START + 300;	
	}

	/** 地理位置 */
	public final class LocationStatus implements BaseCallbackStatus{
		public static final int LOCATION_STATUS_START     = 90000;
		/**
		 * Success is at +100 here, giving 90100; the base 90000 itself is not a result code.
		 */
		public final static int RESULT_CODE_success       = LOCATION_STATUS_START + 100;  //获取地理位置成功
		public final static int RESULT_CODE_failed        = LOCATION_STATUS_START + 101;  //获取地理位置失败
		public final static int RESULT_CODE_UnknownError  = LOCATION_STATUS_START + 200;  //未知错误
	}
	
	/** 邀请码 */
	public final class InviteStatus implements BaseCallbackStatus{
		public final static int INVITE_STATUS_START       = 80000;
		/**
		 * 000 is an octal literal for zero, so this is 80000; a zero-padded offset such as 010
		 * would be read as 8, not 10.
		 */
		public final static int RESULT_CODE_success       = INVITE_STATUS_START + 000;    //邀请成功
		public final static int RESULT_CODE_cancel        = INVITE_STATUS_START + 100;    //取消邀请
		public final static int RESULT_CODE_fail          = INVITE_STATUS_START + 200;    //邀请失败
		public final static int RESULT_CODE_UnknownError  = INVITE_STATUS_START + 300;    //未知错误
	}
	
	/** 分享 */
	public final class ShareStatus implements BaseCallbackStatus{
		public final static int SHARE_STATUS_START        = 70000;
		/**
		 * As in InviteStatus, 000 is zero, giving 70000, and the four offsets match InviteStatus
		 * one for one.
		 */
		public final static int RESULT_CODE_success       = SHARE_STATUS_START + 000;    //分享成功
		public final static int RESULT_CODE_cancel        = SHARE_STATUS_START + 100;    //取消分享
		public final static int RESULT_CODE_fail          = SHARE_STATUS_START + 200;    //分享失败
		public final static int RESULT_CODE_UnknownError  = SHARE_STATUS_START + 300;    //未知错误
	}

	/** 活动中心 */
	public final class ActivityCenterStatus implements BaseCallbackStatus{
		public static final int ACTIVITY_CENTER_STATUS_START = 60000;
		/**
		 * Unlike the other groups, the first codes carry data (a red-dot count, a UI result)
		 * rather than plain success, and failure starts at +400 (60400).
		 */
		public static final int RESULT_CODE_getNum        = ACTIVITY_CENTER_STATUS_START + 000; // 获取活动红点数量
		public static final int RESULT_CODE_display       = ACTIVITY_CENTER_STATUS_START + 100; // 获取活动UI返回码
		public static final int RESULT_CODE_switch_server = ACTIVITY_CENTER_STATUS_START + 200; // 通知客户端切服
		public static final int RESULT_CODE_force_push    = ACTIVITY_CENTER_STATUS_START + 300; // 收到前台强制推送CODE
		public static final int RESULT_CODE_fail          = ACTIVITY_CENTER_STATUS_START + 400;    //获取活动接口服务器响应失败
		public static final int RESULT_CODE_UnknownError  = ACTIVITY_CENTER_STATUS_START + 500;   // 未知错误
		
	}

}
