/*
 * Runs a floating window with three screens: an entry screen with the counts of cloud and
 * voice-changed clips, a list of one category, and a send screen for one chosen clip. Click
 * listeners set listMode and selectVoiceType, then call hydrateAudioList to switch screens. The
 * title bar steps back one screen, or collapses the panel to the app icon. render and
 * onAttachedToWindow refresh the counts and the open list through hydrate, which posts its work to
 * the UI thread.
 */
package io.dcloud.uniplugin.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

/**
 * 简单的视图提供者，展示云端语音和变声语音列表
 */
public class SimpleFloatingProvider extends BaseFloatingProvider {
    /**
     * Both setters turn null into an empty list, so the size() calls in onCreateView and hydrate
     * need no null check.
     */
    public SimpleFloatingProvider(List<AudioBean> cloudAudios, List<AudioBean> changeAudios){
        setCloudAudios(cloudAudios);
        setChangeAudios(changeAudios);
    }

    public void setCloudAudios(List<AudioBean> cloudAudios){
        this.cloudAudios = cloudAudios == null ? new ArrayList<>() : cloudAudios;
    }

    public void setChangeAudios(List<AudioBean> changeAudios){
        this.changeAudios = changeAudios == null ? new ArrayList<>() : changeAudios;
    }

    /**
     * The text change is posted to the view's queue, so callers off the UI thread can use it. It
     * changes only the tip text, not its visibility, so the tip shows only on the send screen.
     */
    public void hydratePlaying(){
        tvSendTip.post(new Runnable() {
            @Override
            public void run() {
                tvSendTip.setText("发送中...");
            }
        });
    }

    /**
     * Acts only on the send screen, meaning list mode with the sample image showing, and returns
     * to the list that was open. On the entry or list screen it does nothing.
     */
    public void hydrateWhenPlayEnd(){
        if (listMode && ivAudioSample.getVisibility() == View.VISIBLE){
            hydrateAudioList();
        }
    }

    private ImageView ivPackUp;
    private ImageView ivAppIcon;
    private ViewGroup mainGroup;
    private ViewGroup enterGroup;
    private ImageView ivAudioSample;
    private RecyclerView recyclerView;
    private TextView tvTitle, tvCloudNum, tvChangeNum, tvSendTip;

    private ViewGroup cloudGroup, changeGroup, titleGroup;

    /**
     * 1 picks the cloud list and 2 the voice-changed list. hydrateAudioList treats any value other
     * than 2, including the initial 0, as cloud.
     */
    private int selectVoiceType;
    /**
     * True on the list and send screens and false on the entry screen. The title click uses it to
     * decide how far to step back.
     */
    private boolean listMode;

    private List<AudioBean> cloudAudios;
    private List<AudioBean> changeAudios;

    private RecyclerAdapter recyclerAdapter;

    @Override
    protected View onCreateView(Context context) {
        View root = LayoutInflater.from(context)
                .inflate(R.layout.layout_simple_floating, null);

        cloudGroup = root.findViewById(R.id.ll_cloudAudio);

        tvSendTip = root.findViewById(R.id.tv_sendTip);

        ivAppIcon = root.findViewById(R.id.iv_appIcon);
        changeGroup = root.findViewById(R.id.ll_changeAudio);
        titleGroup = root.findViewById(R.id.ll_title);

        tvChangeNum = root.findViewById(R.id.tv_changeNum);
        tvCloudNum  = root.findViewById(R.id.tv_cloudNum);

        ivPackUp    = root.findViewById(R.id.iv_packUp);
        enterGroup  = root.findViewById(R.id.ll_enter);

        mainGroup   = root.findViewById(R.id.rl_main);

        recyclerView = root.findViewById(R.id.rv_list);

        tvTitle = root.findViewById(R.id.tv_title);

        ivAudioSample = root.findViewById(R.id.iv_audioSample);

        // These counts come from the lists held when the view is created. Later changes reach
        // these views through hydrate.
        tvCloudNum.setText(String.valueOf(cloudAudios.size()));
        tvChangeNum.setText(String.valueOf(changeAudios.size()));

        // 打开云端语音列表
        cloudGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectVoiceType = 1;
                listMode = true;
                hydrateAudioList();
            }
        });

        // 打开变声语音列表
        changeGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listMode = true;
                selectVoiceType = 2;
                hydrateAudioList();
            }
        });

        // 点击标题栏后的动作
        titleGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listMode){
                    // On the send screen the sample image is visible, so a title click goes back
                    // to the list. Otherwise it leaves the list and returns to the entry screen.
                    if (ivAudioSample.getVisibility() == View.VISIBLE){
                        hydrateAudioList(); // 返回语音列表
                    } else {
                        listMode = false;
                        ivPackUp.setImageResource(R.drawable.icon_packup);
                        recyclerView.setVisibility(View.INVISIBLE);
                        enterGroup.setVisibility(View.VISIBLE);
                        tvTitle.setText("我的语音");
                    }
                } else {
                    // Outside list mode the title click collapses the panel to the app icon. When
                    // a slide callback is set, the side is read before hiding and passed to
                    // slideToEdge.
                    if (slideCallback == null){
                        mainGroup.setVisibility(View.GONE);
                        ivAppIcon.setVisibility(View.VISIBLE);
                        ivAppIcon.requestLayout();
                    } else {
                        boolean rightSide = slideCallback.isRightSide();
                        mainGroup.setVisibility(View.GONE);
                        ivAppIcon.setVisibility(View.VISIBLE);
                        slideCallback.slideToEdge(rightSide);
                    }
                }
            }
        });

        // 选中一项语音发送
        recyclerAdapter = new RecyclerAdapter(new OnSendClickListener() {
            @Override
            public void onClick(Context context, AudioBean audio) {
                // Switches to the send screen: the list and entry are hidden, and the sample image
                // and tip are shown. The title becomes the clip name, which normally keeps hydrate
                // from refreshing the list while this screen is up.
                enterGroup.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                ivAudioSample.setVisibility(View.VISIBLE);
                tvSendTip.setVisibility(View.VISIBLE);
                tvSendTip.setText("准备发送...");
                tvTitle.setText(audio.getName());

                // The chosen clip's URL is handed to MagicHelper. The tip changes to the sending
                // text later, through hydratePlaying.
                MagicHelper.getInstance()
                        .saveAudioUrl(audio.getUrl());
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(recyclerAdapter);

        return root;
    }

    /** 展开语音列表 */
    private void hydrateAudioList(){
        // Shows the list screen and turns the pack-up icon into a back arrow. Hiding the sample
        // image and tip lets hydrateWhenPlayEnd and the title click tell this screen apart from
        // the send screen.
        ivPackUp.setImageResource(R.drawable.icon_back);
        enterGroup.setVisibility(View.INVISIBLE);

        recyclerView.setVisibility(View.VISIBLE);
        ivAudioSample.setVisibility(View.GONE);
        tvSendTip.setVisibility(View.GONE);

        if (selectVoiceType == 2){
            recyclerAdapter.setList(changeAudios);
            // The title is the category label, a space and the count, so five voice-changed clips
            // give the label followed by " 5". hydrate relies on that prefix to know which list is
            // open.
            tvTitle.setText("变声语音 " + changeAudios.size());
        } else {
            recyclerAdapter.setList(cloudAudios);
            tvTitle.setText("云端语音 " + cloudAudios.size());
        }
    }

    @Override
    protected OperateMaskPanel onCreatePanel(Context context) {
        return null;
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    public void onAttachedToWindow() {
        // Refreshes the counts and the list each time the view is attached, so lists passed to
        // render while detached show up.
        hydrate();
    }

    @Override
    public void onDetachedFromWindow() {

    }

    @Override
    public void jump() {
        // Undoes the collapse done by the title click. The main panel is shown again only when the
        // icon is showing.
        if (ivAppIcon.getVisibility() == View.VISIBLE){
            ivAppIcon.setVisibility(View.GONE);
            mainGroup.setVisibility(View.VISIBLE);
            mainGroup.requestLayout();
        }
    }

    @Override
    public void resumeRender() {

    }

    @Override
    public void pauseRender() {

    }

    @Override
    public void render(AudioSet audio) {
        // A null set is ignored and the current lists are kept. Null lists inside the set become
        // empty lists through the setters.
        if (audio != null){
            setCloudAudios(audio.getCloudVoice());
            setChangeAudios(audio.getChangeVoice());
            hydrate();
        }
    }

    private void hydrate(){
        // tvCloudNum stays null until onCreateView runs, so a call before that only stores the
        // lists.
        if (tvCloudNum != null){
            tvCloudNum.post(new Runnable() {
                @Override
                public void run() {
                    tvCloudNum.setText(String.valueOf(cloudAudios.size()));
                    tvChangeNum.setText(String.valueOf(changeAudios.size()));
                    // The title prefix tells which list is open. The entry title and a clip name
                    // on the send screen normally match neither prefix, so only the counts change.
                    if (tvTitle.getText() == null) return;
                    String title = tvTitle.getText().toString();
                    if (title.startsWith("云端语音")) {
                        recyclerAdapter.setList(cloudAudios);
                        tvTitle.setText("云端语音 " + cloudAudios.size());
                    } else if(title.startsWith("变声语音")) {
                        recyclerAdapter.setList(changeAudios);
                        tvTitle.setText("变声语音 " + changeAudios.size());
                    }
                }
            });
        }
    }

    public static class RecyclerAdapter extends RecyclerView.Adapter<SimpleViewHolder> {
        /**
         * Null until setList is first called, in which case getItemCount reports 0.
         */
        private List<AudioBean> data;

        private final OnSendClickListener sendClickListener;

        public RecyclerAdapter(OnSendClickListener sendClickListener){
            this.sendClickListener = sendClickListener;
        }

        public void setList(List<AudioBean> voiceList){
            // Null becomes an empty list. No item-level change is reported, so every row is
            // redrawn.
            data = voiceList == null ? new ArrayList<>() : voiceList;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SimpleViewHolder(R.layout.recycler_item_audio, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
            if (position < 0 || position >= getItemCount()) return;

            AudioBean curBean = data.get(position);

            TextView name = holder.itemView.findViewById(R.id.tv_name);
            TextView send = holder.itemView.findViewById(R.id.tv_send);

            name.setText(curBean.getName());

            // Each bind sets a fresh listener that captures this position's bean, so a recycled
            // row never sends the clip it showed before.
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sendClickListener != null){
                        sendClickListener.onClick(v.getContext(), curBean);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }
    }

    /**
     * Receives the clip whose send button was tapped, together with the button's context.
     */
    public interface OnSendClickListener{
        void onClick(Context context, AudioBean audio);
    }
}
