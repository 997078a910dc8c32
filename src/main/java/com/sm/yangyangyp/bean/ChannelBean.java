/*
 * Plain holder for one channels_code string, read and written through its getter and setter.
 */
package com.sm.yangyangyp.bean;

public class ChannelBean {

    private String channels_code;


    public String getChannels_code() {
        return channels_code;
    }

    public void setChannels_code(String channels_code) {
        this.channels_code = channels_code;
    }
}
