/*
 * Mutable holder for a single channels_code string, with only a getter and a setter.
 */
package com.sm.yangyangyp.bean;

public class ChannelsCode {
    private String channels_code;

    public String getChannels_code() {
        return channels_code;
    }

    public void setChannels_code(String channels_code) {
        this.channels_code = channels_code;
    }
}
