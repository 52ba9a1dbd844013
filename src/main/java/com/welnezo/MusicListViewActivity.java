/*
 * Lists the .mp3 files in the Download folder of external storage and returns the one the user
 * taps to the caller. onCreate fills two parallel lists through getSongList, sets each row to a
 * twentieth of the screen height, and binds the rows through MusicListAdapter, which reads the
 * activity's lists directly. A tap returns RESULT_OK with the title, its position and both full
 * lists, so the caller can look up the path by position. The toolbar home button and back both
 * return RESULT_CANCELED.
 */
package com.welnezo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.welnezo.tools.BroadcastUtil;

import java.io.File;
import java.util.ArrayList;

public class MusicListViewActivity extends BaseActivity {

    private String TAG = "Type_S_LED";
    private String CLASS_NAME = "MusicListViewActivity - ";

    private TextView sectionTitle;
    private ListView songListView;
    private int itemHeight;

    /**
     * Titles and full paths are added together, so index i names the same file in both lists. They
     * start empty, so the adapter and the title check still work when the folder can't be read.
     */
    private ArrayList<String> songTitleArray = new ArrayList<>();
    private ArrayList<String> songPathArray = new ArrayList<>();

    private MusicListAdapter musicListAdapter;

    /**
     * Pro Series Music List
     * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_list_view);

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false); // Hide the toolbar title
        }

        ImageView shapeIView = toolbar.findViewById(R.id.add_new_car_shape);
        shapeIView.setVisibility(View.GONE);

        sectionTitle = findViewById(R.id.section_title);
        songListView = findViewById(R.id.song_list);

        getSongList();

        // The header text is chosen after the scan, from whether any .mp3 file was found.
        if (songTitleArray.size() == 0)
            sectionTitle.setText(R.string.pro_series_no_music);
        else
            sectionTitle.setText(R.string.pro_series_select_music);

        //Get item height
        WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full display size, including system decorations: on a screen
        // 2400 pixels tall each row is 120 pixels.
        d.getRealMetrics(metrics);
        int height = metrics.heightPixels;
        itemHeight = height / 20;

        // MusicListAdapter
        musicListAdapter = new MusicListAdapter(this);
        songListView.setAdapter(musicListAdapter);
        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String songTitle = songTitleArray.get(position);
                Log.d(TAG, CLASS_NAME + "onItemClick -> title:"+songTitle);
                Intent listIntent = new Intent();
                listIntent.putExtra("song_title", songTitle);
                listIntent.putExtra("position", position);
                // Both whole lists are returned so the caller can use the chosen position to find
                // the matching path.
                listIntent.putStringArrayListExtra("song_title_array", songTitleArray);
                listIntent.putStringArrayListExtra("song_path_array", songPathArray);
                setResult(RESULT_OK, listIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button sets a canceled result and finishes, then still passes the item to the
        // superclass for its return value.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();  // Handle back button
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUnifiedBackPressed() {
        // Back also reports a canceled result, so a caller sees no selection.
        setResult(RESULT_CANCELED);
        finish();
        super.onUnifiedBackPressed();
    }

    /**
     * Reads songTitleArray and itemHeight from the activity at bind time, so both must be set
     * before the adapter is attached.
     */
    public class MusicListAdapter extends BaseAdapter{

        private LayoutInflater mInflater;
        private Context mContext;

        public MusicListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.mContext =context;
        }

        @Override
        public int getCount() {
            return songTitleArray.size();
        }

        @Override
        public Object getItem(int position) {
            return songTitleArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A row is inflated only when ListView offers no recycled view, and the title TextView
            // is cached in the view's tag to avoid looking it up again.
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.music_list_item, null);
                holder = new ViewHolder();
                holder.songTitle = (TextView)convertView.findViewById(R.id.song_title);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            if(holder !=null){
                // The fixed row height is applied on every bind, to recycled views as well as new
                // ones.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
                convertView.setLayoutParams(lp);
                holder.songTitle.setText(songTitleArray.get(position));
            }
            return convertView;
        }

        private final class ViewHolder{
            public TextView songTitle;
        }

    }

    /**
     * listFiles returns null when the folder is missing or can't be read. In that case, and when
     * the folder is empty, the method returns and leaves both lists empty. Entries come in
     * listFiles order, which is not sorted.
     */
    private void getSongList() {
        File[] songList;
        String extStoragePathString = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/Download/";
        File dir = new File(path);
        songList = dir.listFiles();

        if(songList == null){
            Log.e(TAG, CLASS_NAME + "getSongList -> songList is null");
            return;
        }else if(songList.length ==0) {
            Log.e(TAG, CLASS_NAME + "getSongList -> songList.length is 0");
            return;
        }

        songTitleArray = new ArrayList<>();
        songPathArray = new ArrayList<>();

        for(int i=0; i<songList.length; i++){
            String name = songList[i].getName();
            String songPath = path + songList[i].getName();
            // Only regular files whose path ends with ".mp3" match; the match is case-sensitive, so
            // ".MP3" files are skipped.
            if(songList[i].isFile() && songPath.endsWith(".mp3")){
                songTitleArray.add(name);
                songPathArray.add(songPath);
            }
        }
    }

    @Override
    protected void onStop() {
        BroadcastUtil.sendActivityOnStop(this);
        super.onStop();
    }
}
