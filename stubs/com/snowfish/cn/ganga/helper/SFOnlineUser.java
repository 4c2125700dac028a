// Stand-in for the sign-in and billing service's user: the fields that the game reads.
package com.snowfish.cn.ganga.helper;

/**
 * Four sign-in values, fixed at construction, each returned unchanged by its getter.
 */
public class SFOnlineUser {
    private final String channelId;
    private final String productCode;
    private final String channelUserId;
    private final String token;

    public SFOnlineUser(String channelId, String productCode, String channelUserId, String token) {
        this.channelId = channelId;
        this.productCode = productCode;
        this.channelUserId = channelUserId;
        this.token = token;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public String getToken() {
        return token;
    }
}
