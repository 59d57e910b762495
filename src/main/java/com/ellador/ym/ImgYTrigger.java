package com.ellador.ym;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Grabs a video frame off the main thread, shows it in the holder and caches it under its URL.
 */
public class ImgYTrigger extends AsyncTask<String, Void, String> {
    private FYVideoAdapter.ViewHolder viewHolder;
    private Bitmap thumbnail;
    private int position;
    private String videoUrl;
    private WebFYActivity webFYActivity;

    public ImgYTrigger(String videoUrl, FYVideoAdapter.ViewHolder viewHolder, int position, WebFYActivity webFYActivity) {
        this.webFYActivity = webFYActivity;
        this.viewHolder = viewHolder;
        this.videoUrl = videoUrl;
        this.position = position;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            // The holder may have been rebound to another row before this runs. The frame is
            // fetched only while position still matches.
            if (viewHolder.position == position) {
                thumbnail = FYVideoAdapter.retrieveVideoFrameFromVideo(videoUrl);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String text) {
        // A null thumbnail, from a position mismatch or a failure, leaves both the view and the
        // cache untouched. A holder rebound to another row meanwhile keeps its own image.
        if (thumbnail != null) {
            if (viewHolder.position == position)
                viewHolder.imageView.setImageBitmap(thumbnail);
            webFYActivity.getMemoryCache().put(videoUrl, thumbnail);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void startTask(String... params) {
        // From API 11, execute() runs tasks one at a time. THREAD_POOL_EXECUTOR lets several
        // thumbnails load in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }

}
