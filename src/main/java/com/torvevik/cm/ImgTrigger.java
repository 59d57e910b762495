package com.torvevik.cm;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Loads one video frame for an FVideoAdapter row. The params are ignored, the url comes from the
 * constructor, and the result is always an empty string.
 */
public class ImgTrigger extends AsyncTask<String, Void, String> {
    private FVideoAdapter.ViewHolder viewHolder;
    private String videoUrl;
    private int position;
    private Bitmap thumbnail;

    public ImgTrigger(String videoUrl, FVideoAdapter.ViewHolder viewHolder, int position)
    {
        this.viewHolder = viewHolder;
        this.videoUrl = videoUrl;
        this.position = position;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Only load the frame if the holder still shows this position
            if(viewHolder.position == position) {
                thumbnail = FVideoAdapter.retrieveVideoFrameFromVideo(videoUrl);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return "";
    }
    @Override
    protected void onPostExecute(String result) {
        // The holder may have been rebound to another row while the frame was fetched
        if (thumbnail != null && viewHolder.position == position) {
            viewHolder.imageView.setImageBitmap(thumbnail);
        }
    }

}
