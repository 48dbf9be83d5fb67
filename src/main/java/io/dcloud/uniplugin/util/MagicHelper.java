/*
 * One eagerly built instance serves the whole process. Each save overwrites the previous address,
 * which reads as null until the first save.
 */
package io.dcloud.uniplugin.util;

/**
 * 保存选中待发送语音的地址，供发送它的代码读取
 */
public final class MagicHelper {
    private static final MagicHelper INSTANCE = new MagicHelper();

    private String audioUrl;

    private MagicHelper() {
    }

    public static MagicHelper getInstance() {
        return INSTANCE;
    }

    public void saveAudioUrl(String url) {
        this.audioUrl = url;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
