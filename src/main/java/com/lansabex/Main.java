/*
 * Game activity that loads the native library "game", sets up Liblyt and SDK on create, and keeps
 * the screen on. It forwards each lifecycle event, and activity results, to SDK, Liblyt and
 * SFOnlineHelper.
 */
package com.lansabex;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Main extends Cocos2dxActivity {

	static {
		System.loadLibrary("game");
	}


	private static boolean isCreate = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SDK.getInstance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both setups run after super.onCreate. SDK.init creates the singleton that the later
		// SDK.getInstance() calls in the other callbacks rely on, since getInstance returns null
		// until then.
		Liblyt.init(this, "pg1");
		SDK.init(this);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		SFOnlineHelper.onCreate(this);
	}

	@Override
	protected void onDestroy() {
		SDK.getInstance().onDestroy();
		Liblyt.onDestroy(this);
		SFOnlineHelper.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SDK.getInstance().onPause();
		Liblyt.onPause(this);
		SFOnlineHelper.onPause(this);
	}

	@Override
	protected void onRestart() {
		SFOnlineHelper.onRestart(this);
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SDK.getInstance().onResume();
		Liblyt.onResume(this);
		SFOnlineHelper.onResume(this);
	}

	@Override
	protected void onStop() {
		SFOnlineHelper.onStop(this);
		super.onStop();
	}
}
