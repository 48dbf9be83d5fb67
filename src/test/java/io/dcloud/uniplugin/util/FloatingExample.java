/*
 * Runs one scripted session. The helper is shown before its service is bound, and the host then
 * delivers the start and the binder. Most later steps idle the main looper so that posted UI work
 * has landed before print reads the window.
 */
package io.dcloud.uniplugin.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import uni.dcloud.io.uniplugin_module.R;

/**
 * The start: a host app shows the floating window over two voice lists, renders new lists, opens
 * the cloud list and sends a voice, printing what the overlay window shows. It asserts nothing;
 * run it with {@code mvn -B -ntp test -Dtest=FloatingExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingExample {

    @Test
    public void run() {
        // Two cloud voices and three changed voices make the first counts 2 and 3.
        SimpleFloatingProvider provider = new SimpleFloatingProvider(
                Arrays.asList(new AudioBean("早上好", "https://example.com/a.mp3"),
                        new AudioBean("晚安", "https://example.com/b.mp3")),
                Arrays.asList(new AudioBean("萝莉音", "https://example.com/c.mp3"),
                        new AudioBean("大叔音", "https://example.com/d.mp3"),
                        new AudioBean("机器人", "https://example.com/e.mp3")));
        FloatingHelper helper = new FloatingHelper.Builder()
                .useProvider(provider)
                .jumpWhenClick(FloatingExample.class)
                .build();
        FloatingHost host = new FloatingHost(helper);
        // showFloat comes before host.prepare, so the window only appears once the binder has been
        // handed over.
        helper.showFloat();
        host.prepare();
        print("shown", host);

        // The new lists change the counts to 3 cloud voices and 1 changed voice.
        helper.render(new AudioSet(
                Arrays.asList(new AudioBean("早上好", "https://example.com/a.mp3"),
                        new AudioBean("晚安", "https://example.com/b.mp3"),
                        new AudioBean("生日快乐", "https://example.com/f.mp3")),
                Arrays.asList(new AudioBean("萝莉音", "https://example.com/c.mp3"))));
        FloatingHost.idle();
        print("rendered", host);

        // Opening the cloud list fills rv_list with the three rendered cloud voices.
        host.window().findViewById(R.id.ll_cloudAudio).performClick();
        FloatingHost.idle();
        print("cloud list", host);

        ViewGroup list = host.window().findViewById(R.id.rv_list);
        // Child 1 is the second row, 晚安, and its address is the one MagicHelper holds at the end.
        // The send screen is set during the click itself, so no idle precedes the print.
        list.getChildAt(1).findViewById(R.id.tv_send).performClick();
        print("send", host);
        // The hydrate calls move the tip from 准备发送... to 发送中... and then return to the cloud list.
        provider.hydratePlaying();
        FloatingHost.idle();
        print("playing", host);
        provider.hydrateWhenPlayEnd();
        FloatingHost.idle();
        print("play end", host);
        System.out.println("MagicHelper url: " + MagicHelper.getInstance().getAudioUrl());
    }

    private static void print(String step, FloatingHost host) {
        View window = host.window();
        StringBuilder rows = new StringBuilder();
        ViewGroup list = window.findViewById(R.id.rv_list);
        // Rows are collected only while rv_list is visible, so a hidden list prints as empty rows.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            rows.append(' ').append(text(list.getChildAt(i), R.id.tv_name));
        }
        TextView tip = window.findViewById(R.id.tv_sendTip);
        System.out.println("[" + step + "] floating=" + host.helper.isFloating()
                + " title=" + text(window, R.id.tv_title)
                + " cloud=" + text(window, R.id.tv_cloudNum)
                + " change=" + text(window, R.id.tv_changeNum)
                + " rows=[" + rows.toString().trim() + "]"
                + (tip.getVisibility() == View.VISIBLE ? " tip=" + tip.getText() : ""));
    }

    /**
     * Casts without checking, so id must name a TextView under root; an id that is not found there
     * ends in a NullPointerException.
     */
    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }
}
