/*
 * Bridges the game's third-party login requests to GodSDKHelper. The login tag is read from the
 * engine dictionary "ThirdPartyLogin" under "LoginTag". Login, logout and account-switch requests
 * are posted to the game handler, while the two support queries call GodSDKHelper directly on the
 * calling thread.
 */
package com.lanveria.entity.godsdk.thirdPartyLogin;

import com.lanveria.engine.made.Dict;
import com.lanveria.enginejnqp.vivo.Game;
import com.lanveria.entity.godsdk.GodSDKHelper;

public class ThirdPartyLoginHandler {
	public static final String DICT_NAME = "ThirdPartyLogin";
	public static final String KEY_LOGINTAG = "LoginTag";
	
	public static final String LOGIN_CALLBACK = "ThirdPartyLoginCallBack";
	public static final String KEY_FLAG = "Flag";
	public static final String KEY_TOKEN = "Token";
	
	 
	public static final String SWITCH_ACCOUNT_CALLBACK = "ThirdPartySwitchAccountCallBack";
	
	public static final String LOGOUT_CALLBACK = "ThirdPartyLogoutCallBack";
	
	public static final String kCallChannelMethodBack = "ThirdPartySpecialCallBack";
	public static final String Key_PARAMS = "ExtraParams";
	private static ThirdPartyLoginHandler s_instance;

	private ThirdPartyLoginHandler() {
	}

	public static ThirdPartyLoginHandler getInstance() {
		if (s_instance == null) {
			s_instance = new ThirdPartyLoginHandler();
		}
		return s_instance;
	}

	/**
	 * Posts r to the handler from Game.getGameHandler(), so the request methods return before
	 * GodSDKHelper is called.
	 */
	private void postInMainThread(Runnable r) {
		Game.getGameHandler().post(r);
	}

	/**
	 * The quit check takes no login tag, unlike the switch-account check below.
	 */
	public void isThirdPartySupportLogout() {
		GodSDKHelper.getInstance().isSupportQuitForLua();
	}

	public void isThirdPartySupportSwitchAccount() {
		final String loginTag = Dict.getString(DICT_NAME, KEY_LOGINTAG);
		GodSDKHelper.getInstance().isSupportSwitchAccountForLua(loginTag);
	}

	public void requestThirdPartyLogin() {
		// The tag is read on the calling thread when the request is made, so a later change to the
		// dictionary doesn't affect a request that is already queued.
		final String loginTag = Dict.getString(DICT_NAME, KEY_LOGINTAG);
		postInMainThread(new Runnable() {
			@Override
			public void run() {
				GodSDKHelper.getInstance().requestLogin(loginTag);
			}
		});

	}
	
	public void requestThirdPartyLogout() {
		postInMainThread(new Runnable() {
			@Override
			public void run() {
				GodSDKHelper.getInstance().requestGodSDKQuit();
			}
		});
	}
	
	public void requestThirdPartySwitchAccount() {
		final String loginTag = Dict.getString(DICT_NAME, KEY_LOGINTAG);
		postInMainThread(new Runnable() {
			@Override
			public void run() {
				GodSDKHelper.getInstance().requestSwitchAccount(loginTag);
			}
		});
	}
}
