/*
 * Backs a list view of VideoUrlFData items; each row shows a thumbnail, title, size, a download
 * button and a delete button. Row metadata is read from WebFActivity.fileSizeMap by URL while
 * holding its lock. Thumbnails come through Picasso from a poster or non-mp4 URL, and otherwise
 * through ImgTrigger. A download runs in DownloadFileAdapterAsync, which streams the URL into an
 * "IFDDownloader" folder, drives the row's progress bar while that row still shows the same
 * position, then frees the URL in listBusy and posts a notification. Delete removes the item after
 * a confirmation dialog.
 */
package com.torvevik.cm;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class FVideoAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so a removal made by the delete button also changes the
     * caller's list.
     */
    private ArrayList<VideoUrlFData> videoUrlFData;
    private LayoutInflater inflater;
    private Context context;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedIndex = -1;
    /**
     * Optional; receives the row URL when its thumbnail is tapped.
     */
    private IImgFClick eventListener;

    /**
     * URLs with a download in flight: added when a download starts, removed in onPostExecute or
     * when starting it throws, so a second tap on the same URL does nothing meanwhile.
     */
    private ArrayList<String> listBusy = new ArrayList<String>();

    public FVideoAdapter(Context context, ArrayList<VideoUrlFData> videoUrlFData) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.videoUrlFData = videoUrlFData;

    }

    @Override
    public int getCount() {
        return videoUrlFData.size();
    }

    @Override
    public Object getItem(int i) {
        return videoUrlFData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Only stores the index; rows pick it up the next time getView binds them.
     */
    public void setSelectedIndex(int i) {
        this.selectedIndex = i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        // Inflates and caches child views only for a new row; recycled rows reuse the holder
        // stored in the tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item, viewGroup, false);
            viewHolder.lblContent = (TextView) view.findViewById(R.id.lblContent);
            viewHolder.lblHeader = (TextView) view.findViewById(R.id.lblHeader);
            viewHolder.lblFileSize = (TextView) view.findViewById(R.id.lblFileSize);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progresbar);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.image);
            view.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) view.getTag();
        }
        // A recycled row may still show the previous item's picture, so it is reset before a new
        // image is loaded.
        viewHolder.imageView.setImageResource(R.mipmap.wait);
        final VideoUrlFData videoUrlFData = this.videoUrlFData.get(position);
        videoUrlFData.setPosition(position);
        // Records which item this row now displays; download tasks compare against it before
        // touching the progress bar.
        viewHolder.position = position;
        viewHolder.progressBar.setIndeterminate(false);
        if (selectedIndex == position) {
            LinearLayout ly = (LinearLayout) view.findViewById(R.id.ly);
            ly.setBackgroundColor(Color.parseColor("#FFAA99AA"));
        } else {
            // Resource 0 clears any highlight left on a recycled row.
            view.findViewById(R.id.ly).setBackgroundResource(0);
        }
        final String url = videoUrlFData.getUrl();
        final ImageButton btDownload = (ImageButton) view.findViewById(R.id.btDownload);
        final String[] dizi = url.split("/");
        final String son = dizi[dizi.length - 1];
        // Reads fileSizeMap under its lock, as it is a static map shared with WebFActivity.
        synchronized (WebFActivity.fileSizeMap) {
            if (WebFActivity.fileSizeMap.containsKey(url)) {
                UrlExtFData urlExtFData = WebFActivity.fileSizeMap.get(url);
                // Bytes to megabytes: 5242880 bytes gives 5.0, shown as "5.0 MB".
                float fSize = urlExtFData.getFileLength() / 1024f / 1024f;
                viewHolder.lblFileSize.setText(fSize + " MB");
                String posterUrl = urlExtFData.getPosterUrl();
                String title = urlExtFData.getTitle();
                // A non-empty poster URL takes priority over every other thumbnail source.
                if (posterUrl != null && !posterUrl.isEmpty()) {
                    Picasso.with(context).load(posterUrl)
                            .placeholder(R.drawable.progress_animation)
                            .error(R.drawable.progress_animation).resize(125
                            , 125)
                            .centerCrop().tag(context).into(viewHolder.imageView);
                } else {
                    // An .mp4 without a poster gets a thumbnail from ImgTrigger; if starting that
                    // task throws, the row keeps the wait image.
                    if (url.contains(".mp4")) {
                        try {
                            ImgTrigger imgTrigger = new ImgTrigger(url, viewHolder, position);
                            imgTrigger.execute();
                        } catch (Throwable throwable) {
                        }
                    } else {
                        // Any other URL is taken to be an image and is loaded directly by Picasso.
                        Picasso.with(context).load(this.videoUrlFData.get(position).getUrl())
                                .placeholder(R.drawable.progress_animation)
                                .error(R.drawable.progress_animation).resize(125
                                , 125)
                                .centerCrop().tag(context).into(viewHolder.imageView);
                    }
                }
                // Falls back to the last URL segment when no title is known.
                if (title != null && !title.isEmpty()) {
                    viewHolder.lblHeader.setText(title);
                } else {
                    viewHolder.lblHeader.setText(son);
                }
            } else {
                // Without metadata, ImgTrigger is started for any URL type, and the size label is
                // blanked so a recycled row shows no old size.
                try {
                    ImgTrigger imgTrigger = new ImgTrigger(url, viewHolder, position);
                    imgTrigger.execute();
                } catch (Throwable throwable) {
                }
                viewHolder.lblFileSize.setText("");
                viewHolder.lblHeader.setText(son);

            }
        }
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping does nothing until setCustomEventListener has been called.
                if (eventListener != null)
                    eventListener.OnClick(url);
            }
        });
        btDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Skips the tap while the same URL is already downloading.
                    if (!listBusy.contains(url)) {
                        listBusy.add(url);
                        String fileName = url;
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        // Non-mp4 URLs are saved under their last path segment, query included.
                        if (!url.contains(".mp4")) {
                            //image download
                            String[] dizi = fileName.split("/");
                            if (dizi.length > 0)
                                fileName = dizi[dizi.length - 1];
                            DownloadFileAdapterAsync downloadFileAsync = new DownloadFileAdapterAsync(viewHolder, position, listBusy);
                            downloadFileAsync.execute(url, fileName);
                        } else {
                            //video
                            if (url.contains(".fbcdn.net/")) {
                                String[] dizi = fileName.split("\\?");
                                if (dizi.length > 0) {
                                    fileName = dizi[0];
                                    dizi = fileName.split("/");
                                    if (dizi.length > 0)
                                        fileName = dizi[dizi.length - 1];
                                }

                            } else if (url.contains(".cdninstagram.com/")) {
                                String[] dizi = fileName.split("\\?");
                                if (dizi.length > 0) {
                                    fileName = dizi[0];
                                    dizi = fileName.split("/");
                                    if (dizi.length > 0)
                                        fileName = dizi[dizi.length - 1];
                                }

                            }
                            // For other mp4 hosts this keeps the text after the last "/", query
                            // included; for an already trimmed name there is no "/", so it is
                            // unchanged.
                            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                            DownloadFileAdapterAsync downloadFileAsync = new DownloadFileAdapterAsync(viewHolder, position, listBusy);
                            downloadFileAsync.execute(url, fileName);
                        }
                        // Counted only when a download actually starts, not on taps ignored as
                        // busy.
                        addClickCountInterstitial();
                    }
                } catch (Exception ae) {
                    ae.printStackTrace();
                    // Frees the URL so the download can be retried after a failure in starting it.
                    listBusy.remove(url);
                }

            }
        });

        ImageButton btDelete = (ImageButton) view.findViewById(R.id.btDelete);
        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    try {
                                        // Removes by the position captured when this row was
                                        // bound.
                                        FVideoAdapter.this.videoUrlFData.remove(position);
                                        // Rebinds all visible rows so positions and holders match
                                        // the shortened list.
                                        notifyDataSetChanged();

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:

                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.areyousure)).setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(context.getString(R.string.no), dialogClickListener).show();


                } catch (Exception ae) {
                    Toast.makeText(context, ae.getMessage(), Toast.LENGTH_LONG).show();
                    ae.printStackTrace();
                }
            }
        });

        return view;
    }


    /**
     * Returns the frame closest to 1 microsecond into the video, or null if the retriever yields
     * none. Any Exception is rethrown as a Throwable carrying its message, and the retriever is
     * released in finally on every path. On API 14 and above the overload taking a header map is
     * used, which also accepts network URLs.
     */
    public static Bitmap retrieveVideoFrameFromVideo(String videoPath)
            throws Throwable {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
            else
                mediaMetadataRetriever.setDataSource(videoPath);
            bitmap = mediaMetadataRetriever.getFrameAtTime(1,
                    MediaMetadataRetriever.OPTION_CLOSEST);
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            throw new Throwable(
                    "Exception in retrieveVideoFrameFromVideo(String videoPath)"
                            + e.getMessage());

        } finally {
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }
    }

    public void setCustomEventListener(IImgFClick eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Takes the URL as the first parameter and the file name as the second; currentimagepath and
     * error are set in doInBackground and read in onPostExecute.
     */
    class DownloadFileAdapterAsync extends AsyncTask<String, String, String> {
        private String currentimagepath;
        private String error;
        private int position;
        private ArrayList<String> listBusy;
        private ViewHolder viewHolder;

        public DownloadFileAdapterAsync(ViewHolder viewHolder, int position, ArrayList<String> listBusy) {
            this.position = position;
            this.listBusy = listBusy;
            this.viewHolder = viewHolder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            InputStream input = null;
            OutputStream output = null;

            try {
                URL url = new URL(aurl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // -1 when the server sends no length; progress updates are then skipped but the
                // copy still runs.
                int lengthOfFile = connection.getContentLength();
                input = new BufferedInputStream(connection.getInputStream());

                // Saves to external storage when it is mounted, otherwise to the app's private
                // files directory.
                boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);


                if (isSDPresent) {
/*Check if the main directory exists and create it if not*/
                    File folder = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "IFDDownloader/");
                    boolean success = true;
                    // The same path is used whether mkdir succeeded or not; if the folder is still
                    // missing, opening the stream throws and the catch block records the error.
                    if (!folder.exists()) {
                        success = folder.mkdir();
                    }
                    if (success) {
                        currentimagepath = Environment.getExternalStorageDirectory() +
                                File.separator + "IFDDownloader/" + aurl[1];
                        output = new FileOutputStream(currentimagepath);
                    } else {
                        currentimagepath = Environment.getExternalStorageDirectory() +
                                File.separator + "IFDDownloader/" + aurl[1];
                        output = new FileOutputStream(currentimagepath);
                    }


                } else {
/*Get files directory of the application*/
                    File folder = new File(context.getFilesDir() +
                            File.separator + "IFDDownloader/");
                    boolean success = true;
                    if (!folder.exists()) {
                        success = folder.mkdir();
                    }
                    if (success) {
                        currentimagepath = context.getFilesDir() + File.separator + "IFDDownloader/" + aurl[1];
                        output = new FileOutputStream(currentimagepath);
                    } else {
                        currentimagepath = context.getFilesDir() + File.separator + "IFDDownloader/" + aurl[1];
                        output = new FileOutputStream(currentimagepath);
                    }
                }

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Skips the progress bar once the row shows another item. Long arithmetic
                    // avoids int overflow: 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
                    if (viewHolder.position == position && lengthOfFile > 0)
                        viewHolder.progressBar.setProgress((int) (total * 100 / lengthOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception io) {
                // Some exceptions have no message, so their toString is used instead.
                error = io.getMessage() != null ? io.getMessage() : io.toString();
                try {
                    if (input != null)
                        input.close();
                    if (output != null) {
                        output.close();
                        // Deletes the partly written file once an output stream had been opened.
                        new File(currentimagepath).delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Returns the URL even on failure so onPostExecute can release it from listBusy.
            return aurl[0];
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Released on both success and failure.
            listBusy.remove(s);

            // A non-null error means failure: the message is shown and no notification is posted.
            if (error != null) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            } else {
                try {
                    showNotification(currentimagepath);
                } catch (Exception ae) {
                    Toast.makeText(context, ae.getMessage(), Toast.LENGTH_LONG).show();
                    ae.printStackTrace();
                }
            }


        }


    }

    public void showNotification(String filepath) {
        // notification in statusbar
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(filepath));
        if (filepath.substring(filepath.length() - 3).equals("mp4"))
            notificationIntent.setDataAndType(Uri.parse("file://" + filepath), "video/mp4");
        else
            notificationIntent.setDataAndType(Uri.parse("file://" + filepath), "image/*");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Notification mNotification = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.succesful))
                .setContentText(context.getString(R.string.downloaddirectory))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setSound(soundUri)
                .build();


        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 0, so each new download notification replaces the previous one.
        notificationManager.notify(0, mNotification);


    }

    private boolean addClickCountInterstitial() {
        boolean result = false;
        SharedPreferences settings = context.getSharedPreferences("videodownload", Context.MODE_PRIVATE);
        // Download counter: the ad is requested when the stored count is 1, 4, 7 and so on, so on
        // the second download and every third after it.
        int count = settings.getInt("download", 0);
        if (count % 3 == 1)
            AdFmob.createLoadInterstitial(context, null);

        count++;
        // Wraps the counter back to 0 before it can overflow int.
        if (count >= Integer.MAX_VALUE - 100)
            count = 0;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("download", count);
        editor.commit();
        return result;
    }

    public static class ViewHolder {
        public ImageView imageView;
        public TextView lblHeader, lblContent, lblFileSize;
        public ProgressBar progressBar;
        /**
         * -1 until the row is first bound in getView.
         */
        public int position = -1;
    }
}
