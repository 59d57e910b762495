/*
 * Grabs one frame of a video for a list row on a background thread and shows it in that row's
 * ViewHolder, also storing the bitmap in the activity's memory cache under the video URL. The
 * position captured at construction is checked against the holder's current position before
 * fetching and again before displaying, because a recycled holder may by then be bound to another
 * row. startTask runs tasks side by side on the thread pool where the platform allows, rather than
 * on the default serial queue.
 */
package com.alrinor.post;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import com.alrinor.post.SCMVideoAdapter.ViewHolder;

public class ImgSCMTrigger extends AsyncTask<String, Void, String> {

    private Bitmap thumbnail;
    private WebFSCMActivity webFSCMActivity;
    private ViewHolder viewHolder;
    private String videoUrl;
    private int position;

    public ImgSCMTrigger(String videoUrl, ViewHolder viewHolder, int position, WebFSCMActivity webFSCMActivity) {
        this.webFSCMActivity = webFSCMActivity;
        this.viewHolder = viewHolder;
        this.videoUrl = videoUrl;
        this.position = position;

    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Skip the frame if the holder has been recycled for another position
            if (viewHolder.position == position)
                thumbnail = SCMVideoAdapter.retrieveVideoFrameFromVideo(videoUrl);
        } catch (Throwable throwable) {
            // Any failure, errors included, leaves thumbnail null, so onPostExecute does nothing.
            throwable.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String result) {
        if (thumbnail != null) {
            // A holder rebound to another row meanwhile keeps its own image
            if (viewHolder.position == position)
                viewHolder.imageView.setImageBitmap(thumbnail);
            webFSCMActivity.getMemoryCache().put(videoUrl, thumbnail);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void startTask(String... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            execute(params);
    }

}
