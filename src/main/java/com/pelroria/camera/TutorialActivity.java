/*
 * Reads a title and a serialized list of TutorialVideo from the intent. Each video becomes a row
 * showing its title, its time and a thumbnail loaded from its URL. A tap opens WebViewActivity,
 * passing the video's URL and title as the "url" and "title" extras.
 */
package com.pelroria.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dy.capture.google.R;

import java.util.ArrayList;
import java.util.List;

import app.model.TutorialVideo;
import app.util.ImageLoader;

/**
 * Lists the tutorial videos it is given ("title", "list") and plays the tapped one in
 * WebViewActivity.
 */
public class TutorialActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));

        // This is an unchecked cast. A missing "list" extra gives null, which is replaced below by
        // an empty list, so the screen shows no rows instead of failing.
        List<TutorialVideo> videos = (List<TutorialVideo>) getIntent().getSerializableExtra("list");
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<TutorialVideo>(this, R.layout.item_tutorial_video,
                videos == null ? new ArrayList<>() : videos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled convertView is reused, and a row is inflated only when none is given.
                // Every field is set again below, so a recycled row shows nothing from its earlier
                // video.
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_tutorial_video, parent, false);
                TutorialVideo video = getItem(position);
                ((TextView) row.findViewById(R.id.tv_video_title)).setText(video.title);
                ((TextView) row.findViewById(R.id.tv_video_time)).setText(video.time);
                ImageLoader.loadImageFromUrl(TutorialActivity.this, video.thumbUrl, row.findViewById(R.id.iv_thumb));
                return row;
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The item is looked up by position in the same adapter, so it is the object the
            // tapped row was drawn from.
            TutorialVideo video = (TutorialVideo) parent.getItemAtPosition(position);
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", video.videoUrl);
            intent.putExtra("title", video.title);
            startActivity(intent);
        });
    }
}
