/*
 * Lists the device's music files, plays a tapped file as a preview, and returns the chosen file's
 * path and optional title to the caller as the activity result. initialize wires MusicAdapter to
 * musicList and then starts MusicLoadTask, which reads the music list off the main thread and
 * hands it back through setMusicList. The adapter's use callback goes through onMusicSelected to
 * returnSelectedMusic. A result from another activity with request code 921 takes the same return
 * path, but with no title. The preview player is released in onDestroy.
 */
package com.galsavan.superrecord.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.adapter.ClickableRecyclerAdapter;
import com.galsavan.superrecord.adapter.MusicAdapter;
import com.galsavan.superrecord.base.BaseActivity;
import com.galsavan.superrecord.bean.MusicModel;
import com.galsavan.superrecord.importer.AudioPlayer;
import com.galsavan.superrecord.util.FileUtils;
import com.galsavan.superrecord.util.TimeUtils;
import com.galsavan.superrecord.view.EmptyRecyclerView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SelectMusicActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.music_recycleView)
    EmptyRecyclerView mListView;
    @BindView(R.id.left_image)
    ImageView leftImage;
    /**
     * MusicAdapter is built on this list, so it is refilled in place rather than replaced, and the
     * adapter keeps seeing the same reference.
     */
    private List<MusicModel> musicList = new ArrayList<>();
    private MusicAdapter musicAdapter;
    private AudioPlayer musicPlayer = new AudioPlayer(this);

    private void returnSelectedMusic(String name, String path) {
        // A file whose TimeUtils duration is 2000 or less is refused with a toast, and the
        // activity stays open; for example 2000 is refused and 2001 is accepted.
        if (TimeUtils.getDuration(path) <= 2000) {
            Toast.makeText(this, "音乐时长过短", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        // No title extra is put when the name is null or empty, as for results from request code
        // 921.
        if (!TextUtils.isEmpty(name)) {
            data.putExtra("title", name);
        }
        data.putExtra("path", path);
        setResult(RESULT_OK, data);
        finish();

    }

    private void setMusicList(List<MusicModel> musics) {
        // Clearing and refilling the shared list before notifying replaces the rows without giving
        // the adapter a new list.
        musicList.clear();
        musicList.addAll(musics);
        musicAdapter.notifyDataSetChanged();
    }

    private void onMusicSelected(int index) {
        MusicModel music = musicList.get(index);
        returnSelectedMusic(music.getName(), music.getPath());
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_music;
    }

    @Override
    public void initialize() {
        leftImage.setOnClickListener(this);
        musicAdapter = new MusicAdapter(this, musicList);
        musicAdapter.setItemClickListener(new ClickableRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // The row's adapter position indexes musicList directly, because the adapter was
                // built on that same list.
                int index = mListView.getChildAdapterPosition(view);
                MusicModel music = musicList.get(index);
                try {
                    // A tap only previews the file and returns nothing to the caller. An
                    // IOException from play is printed, and the list stays usable.
                    musicPlayer.play(music.getPath(), false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemLongClick(View view) {

            }
        });
        musicAdapter.setUseItemListener((index) -> {
            onMusicSelected(index);
        });
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mListView.setAdapter(musicAdapter);
        mListView.setEmptyView(findViewById(R.id.empty_view));
        // The task holds only a weak reference to this activity, so a closed screen is not kept
        // alive while the query runs.
        new MusicLoadTask(this).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // Only request code 921 is handled, and its path goes through the same duration check as a
        // choice from the list.
        if (requestCode == 921) {
            String audioPath = data.getStringExtra("path");
            returnSelectedMusic(null, audioPath);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_image:
                finish();
                break;
        }

    }

    static class MusicLoadTask extends AsyncTask<Void, Void, List<MusicModel>> {
        private final WeakReference<Activity> activityRef;

        public MusicLoadTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<MusicModel> doInBackground(Void... voids) {
            return queryMusic(voids);
        }

        protected List<MusicModel> queryMusic(Void... voids) {
            Activity activity = activityRef.get();
            // A collected or destroyed activity yields null, which showResult treats as nothing to
            // show.
            if (activity == null || activity.isDestroyed()) {
                return null;
            }
            return FileUtils.getMusicList(activity);
        }

        @Override
        protected void onPostExecute(List<MusicModel> musicList) {
            showResult(musicList);
        }

        protected void showResult(List<MusicModel> musicList) {
            Activity activity = activityRef.get();
            // Null or empty results leave musicList as it was. A non-empty result is handed to
            // setMusicList through a cast, which needs the task to be started from
            // SelectMusicActivity, as initialize does.
            if (activity == null || activity.isDestroyed() || musicList == null || musicList.isEmpty()) {
                return;
            }

            ((SelectMusicActivity) activity).setMusicList(musicList);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the preview player when the screen goes away.
        musicPlayer.release();
    }

}
