/*
 * Each test gets a freshly shown window over two cloud voices and three changed voices. It drives
 * that window through clicks on the overlay and through the provider's render and hydrate calls.
 * Most clicks go through tap, which idles the main looper afterwards.
 */
package io.dcloud.uniplugin.util;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

/** Rendering the voice lists, browsing the panel and sending a voice. */
@RunWith(RobolectricTestRunner.class)
public class SimpleFloatingProviderTest {
    private final SimpleFloatingProvider provider = new SimpleFloatingProvider(
            voices("早上好", "晚安"), voices("萝莉音", "大叔音", "机器人"));
    private FloatingHost host;

    /**
     * Runs before each test and leaves the entry screen, titled 我的语音, on display.
     */
    @Before
    public void show() {
        host = new FloatingHost(new FloatingHelper.Builder().useProvider(provider).build());
        host.helper.showFloat();
        host.prepare();
    }

    /**
     * Each address is the example prefix plus the name, so a row's address follows from its label.
     */
    private static List<AudioBean> voices(String... names) {
        List<AudioBean> voices = new ArrayList<>();
        for (String name : names) voices.add(new AudioBean(name, "https://example.com/" + name));
        return voices;
    }

    private void tap(int id) {
        host.window().findViewById(id).performClick();
        FloatingHost.idle();
    }

    private String text(int id) {
        return ((TextView) host.window().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return host.window().findViewById(id).getVisibility();
    }

    /**
     * Reads tv_name from every rv_list child in order, without checking visibility, so it is only
     * meaningful while a list is open.
     */
    private List<String> rows() {
        ViewGroup list = host.window().findViewById(R.id.rv_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void renderFollowsTheNewListsInTheCountsAndTheOpenList() {
        assertEquals("2", text(R.id.tv_cloudNum));
        assertEquals("3", text(R.id.tv_changeNum));
        // With the changed list open, render updates both counts and redraws that list and its
        // title in place.
        tap(R.id.ll_changeAudio);

        host.helper.render(new AudioSet(voices("早上好", "晚安", "生日快乐"), voices("萝莉音")));
        FloatingHost.idle();
        assertEquals("3", text(R.id.tv_cloudNum));
        assertEquals("1", text(R.id.tv_changeNum));
        assertEquals("变声语音 1", text(R.id.tv_title));
        assertEquals(Arrays.asList("萝莉音"), rows());

        // A null set leaves the counts as they were.
        provider.render(null);
        FloatingHost.idle();
        assertEquals("3", text(R.id.tv_cloudNum));
    }

    @Test
    public void titleAndRowsFollowTheBrowsing() {
        tap(R.id.ll_cloudAudio);
        // The title is the list name, a space and the list's size.
        assertEquals("云端语音 2", text(R.id.tv_title));
        assertEquals(Arrays.asList("早上好", "晚安"), rows());

        // Going back to the entry hides the list as INVISIBLE rather than GONE.
        tap(R.id.ll_title);
        assertEquals("我的语音", text(R.id.tv_title));
        assertEquals(View.VISIBLE, visibility(R.id.ll_enter));
        assertEquals(View.INVISIBLE, visibility(R.id.rv_list));

        tap(R.id.ll_changeAudio);
        assertEquals("变声语音 3", text(R.id.tv_title));
        assertEquals(Arrays.asList("萝莉音", "大叔音", "机器人"), rows());

        // The first tap goes from the list to the entry; the second collapses the entry into the
        // bubble.
        tap(R.id.ll_title);
        tap(R.id.ll_title);
        assertEquals(View.GONE, visibility(R.id.rl_main));
        assertEquals(View.VISIBLE, visibility(R.id.iv_appIcon));
        // From the left half the bubble slides to the edge target, screen width - 10.
        assertEquals(host.screen().x - 10, host.params().x);
    }

    @Test
    public void sendShowsTheVoiceThenItsProgressThenTheList() {
        tap(R.id.ll_cloudAudio);
        ViewGroup list = host.window().findViewById(R.id.rv_list);
        // Sending row 1 shows the send screen, titled with that voice's name, together with the
        // first tip and the sample image. The address is stored in MagicHelper during the click,
        // with no idle needed.
        list.getChildAt(1).findViewById(R.id.tv_send).performClick();
        assertEquals("晚安", text(R.id.tv_title));
        assertEquals("准备发送...", text(R.id.tv_sendTip));
        assertEquals(View.VISIBLE, visibility(R.id.iv_audioSample));
        assertEquals("https://example.com/晚安", MagicHelper.getInstance().getAudioUrl());

        // hydratePlaying moves the tip to its second text.
        provider.hydratePlaying();
        FloatingHost.idle();
        assertEquals("发送中...", text(R.id.tv_sendTip));

        // hydrateWhenPlayEnd returns at once to the list the send started from and hides the tip.
        provider.hydrateWhenPlayEnd();
        assertEquals("云端语音 2", text(R.id.tv_title));
        assertEquals(View.VISIBLE, visibility(R.id.rv_list));
        assertEquals(View.GONE, visibility(R.id.tv_sendTip));
    }

    @Test
    public void renderLeavesTheEntryAndSendScreensAlone() {
        // On the entry screen, render only updates the counts and the title stays; a null changed
        // list counts as 0.
        host.helper.render(new AudioSet(voices("生日快乐"), null));
        FloatingHost.idle();
        assertEquals("我的语音", text(R.id.tv_title));
        assertEquals("0", text(R.id.tv_changeNum));

        tap(R.id.ll_cloudAudio);
        ViewGroup list = host.window().findViewById(R.id.rv_list);
        list.getChildAt(0).findViewById(R.id.tv_send).performClick();
        // While a voice is being sent, render leaves the send screen's title and tip alone.
        host.helper.render(new AudioSet(voices("早上好", "晚安"), null));
        FloatingHost.idle();
        assertEquals("生日快乐", text(R.id.tv_title));
        assertEquals(View.VISIBLE, visibility(R.id.tv_sendTip));

        // The title goes back from the send screen to the list.
        tap(R.id.ll_title);
        // The list reopens with the later render's two cloud voices, so that render was applied
        // behind the send screen.
        assertEquals("云端语音 2", text(R.id.tv_title));
        assertEquals(View.VISIBLE, visibility(R.id.rv_list));
    }
}
