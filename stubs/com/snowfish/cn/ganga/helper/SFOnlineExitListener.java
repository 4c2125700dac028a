// Stand-in for the sign-in and billing service's exit listener.
package com.snowfish.cn.ganga.helper;

public interface SFOnlineExitListener {
    void onNoExiterProvide();

    void onSDKExit(boolean isExit);
}
