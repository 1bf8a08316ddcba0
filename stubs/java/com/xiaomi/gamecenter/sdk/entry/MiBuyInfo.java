/*
 * Stand-in for the channel SDK's purchase description (see MiCommplatform): the order, the player
 * and the amount that ZenranexConnector fills in.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {
    public String cpOrderId;
    public String cpUserInfo;
    public int amount;
}
