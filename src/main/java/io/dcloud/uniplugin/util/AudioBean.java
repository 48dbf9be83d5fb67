/*
 * Immutable pair of a voice's display name and address, fixed at construction and only read
 * afterwards.
 */
package io.dcloud.uniplugin.util;

/**
 * 一条语音
 */
public class AudioBean {
    private final String name;
    private final String url;

    public AudioBean(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
