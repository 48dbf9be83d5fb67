/*
 * Bundles the two voice lists passed to render. It keeps the given references without copying or
 * checking them, so either list may be null.
 */
package io.dcloud.uniplugin.util;

import java.util.List;

/**
 * 云端语音和变声语音两个列表
 */
public class AudioSet {
    private final List<AudioBean> cloudVoice;
    private final List<AudioBean> changeVoice;

    public AudioSet(List<AudioBean> cloudVoice, List<AudioBean> changeVoice) {
        this.cloudVoice = cloudVoice;
        this.changeVoice = changeVoice;
    }

    public List<AudioBean> getCloudVoice() {
        return cloudVoice;
    }

    public List<AudioBean> getChangeVoice() {
        return changeVoice;
    }
}
