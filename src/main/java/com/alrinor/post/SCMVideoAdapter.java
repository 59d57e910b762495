/*
 * Backs a list of found media addresses, where each row shows a thumbnail, a title, a size and
 * buttons to download or drop the entry. getView reads a cached bitmap from the activity's memory
 * cache and the per-address size, poster and title from the static fileSizeMap, locked while it
 * reads. When there is no cached bitmap, the thumbnail comes from a poster URL or the address
 * itself through Picasso, or from an ImgSCMTrigger task started for the row. A download tap runs
 * DownloadFileAdapterAsync, which streams the address into a FRepost folder, moves the row's
 * progress bar while the holder still shows that position, and posts a notification that opens the
 * saved file. Each started download also bumps a saved counter that loads an interstitial on some
 * counts.
 */
package com.alrinor.post;

import android.annotation.TargetApi;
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

/**
 * The list passed to the constructor is stored by reference, so removing a row here also changes
 * the caller's list.
 */
public class SCMVideoAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private WebFSCMActivity webFSCMActivity;
    private ArrayList<VideoUrlFSCMData> videoUrlFSCMData;
    /**
     * -1 means no row is highlighted, because positions start at 0.
     */
    private int selectedIndex = -1;
    /**
     * Optional; a thumbnail tap reports the row's address to it, and nothing happens while it is
     * null.
     */
    private IImgSCMClick eventListener;
    /**
     * Addresses whose download is running. A second tap on the same video starts nothing until
     * the task removes the entry when it finishes, or the click handler removes it if starting
     * failed. Only the UI thread touches it.
     */
    private ArrayList<String> listBusy = new ArrayList<>();

    /**
     * The activity serves as the context for inflating, Picasso, dialogs, notifications and
     * preferences, and it supplies the bitmap memory cache read in getView.
     */
    public SCMVideoAdapter(WebFSCMActivity webFSCMActivity, ArrayList<VideoUrlFSCMData> videoUrlFSCMData) {
        inflater = LayoutInflater.from(webFSCMActivity);
        this.webFSCMActivity = webFSCMActivity;
        this.videoUrlFSCMData = videoUrlFSCMData;
    }

    @Override
    public int getCount() {
        return this.videoUrlFSCMData.size();
    }

    @Override
    public Object getItem(int position) {
        return this.videoUrlFSCMData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    /**
     * Only stores the index; the highlight appears when the list next binds rows, because getView
     * compares each position with it.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.list_item, parent, false);
            holder.lblContent = (TextView) convertView
                    .findViewById(R.id.lblContent);
            holder.lblHeader = (TextView) convertView
                    .findViewById(R.id.lblHeader);
            holder.lblFileSize = (TextView) convertView
                    .findViewById(R.id.lblFileSize);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progresbar);
            holder.imageView = (ImageView) convertView
                    .findViewById(R.id.image);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Clears an image left by a recycled row before the cached or loaded image is chosen.
        holder.imageView.setImageResource(R.mipmap.wait);

        VideoUrlFSCMData videoUrlData = this.videoUrlFSCMData.get(position);
        // The holder records which position it now shows; the download task compares
        // holder.position with its own position to tell whether the view was reused for another
        // row.
        videoUrlData.setPosition(position);
        holder.position = position;
        // Determinate mode is needed for the percentage values the download task passes to
        // setProgress to show.
        holder.progressBar.setIndeterminate(false);

        // highlight the selected item
        if (selectedIndex == position) {
            LinearLayout ly = (LinearLayout) convertView.findViewById(R.id.ly);
            ly.setBackgroundColor(Color.parseColor("#FFAA99AA"));
        } else {
            // Resource 0 removes the highlight colour a recycled view may still carry.
            convertView.findViewById(R.id.ly).setBackgroundResource(0);
        }

        final String url = videoUrlData.getUrl();


        // A bitmap cached under this address is shown at once, and hasImage then stops the
        // thumbnail task below from starting.
        Bitmap bitmap = webFSCMActivity.getMemoryCache().get(url);
        boolean hasImage = false;
        if (bitmap != null) {
            holder.imageView.setImageBitmap(bitmap);
            hasImage = true;
        } else {
            holder.imageView.setImageResource(R.mipmap.wait);
        }
        ImageButton btDownload = (ImageButton) convertView.findViewById(R.id.btDownload);
        String[] dizi = url.split("/");
        String son = dizi[dizi.length - 1];

        // fileSizeMap is static on the activity class; this lock only keeps out other code that
        // synchronizes on the same map object.
        synchronized (WebFSCMActivity.fileSizeMap) {

            if (WebFSCMActivity.fileSizeMap.containsKey(url)) {
                UrlExtFYDataSCM urlExtData = WebFSCMActivity.fileSizeMap.get(url);
                // Converts bytes to megabytes as a float; 5242880 bytes gives 5.0 MB, and the
                // value is printed without rounding.
                float fSize = urlExtData.getFileLength() / 1024.0F / 1024.0F;
                holder.lblFileSize.setText(fSize + " MB");
                String posterUrl = urlExtData.getPosterUrl();
                String title = urlExtData.getTitle();
                // Order of choice: a poster URL first; then, for addresses containing .mp4, a
                // thumbnail task only when nothing was cached; any other address is loaded
                // directly as an image.
                if (posterUrl != null && !posterUrl.isEmpty()) {
                    // The activity is used as the Picasso tag, so these loads can be paused or
                    // cancelled as a group by that tag.
                    Picasso.with(webFSCMActivity).load(posterUrl).placeholder(R.drawable.progress_animation).error(R.drawable.progress_animation).resize(125, 125).centerCrop().tag(webFSCMActivity).into(holder.imageView);
                } else {
                    if (url.contains(".mp4")) {
                        if (!hasImage) {

                            // A failure to create or start the task is swallowed, and the row
                            // keeps the wait image.
                            try {
                                ImgSCMTrigger imgTrigger = new ImgSCMTrigger(url, holder, position, webFSCMActivity);
                                imgTrigger.startTask();
                            } catch (Throwable e) {

                            }
                        }
                    } else {
                        Picasso.with(webFSCMActivity).load(videoUrlFSCMData.get(position).getUrl()).placeholder(R.drawable.progress_animation).error(R.drawable.progress_animation).resize(125, 125).centerCrop().tag(webFSCMActivity).into(holder.imageView);
                    }
                }
                // An empty or missing title falls back to the last path segment.
                if (title != null && !title.isEmpty()) {
                    holder.lblHeader.setText(title);
                } else {
                    holder.lblHeader.setText(son);
                }


            } else {

                // Without metadata, every uncached address, .mp4 or not, goes to the thumbnail
                // task.
                if (!hasImage) {

                    try {
                        ImgSCMTrigger imgTrigger = new ImgSCMTrigger(url, holder, position, webFSCMActivity);
                        imgTrigger.startTask();
                    } catch (Throwable e) {

                    }
                }

                // Cleared so a recycled row does not show another file's size.
                holder.lblFileSize.setText("");
                holder.lblHeader.setText(son);

            }
        }
        // Listeners are replaced on every bind so that they capture this row's url, position and
        // holder.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null)
                    eventListener.OnClick(url);
            }
        });
        btDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (!listBusy.contains(url)) {
                        listBusy.add(url);
                        // fileName starts as the full address and is cut down to a bare name
                        // below; fileNameInside later keeps only the part after the last slash and
                        // rejects names that would leave the folder.
                        String fileName = url;
                        holder.progressBar.setVisibility(ProgressBar.VISIBLE);
                        // Addresses without .mp4 count as images and are named by their last path
                        // segment, with any query kept.
                        if (!url.contains(".mp4")) {// image
                            String[] dizi = fileName.split("/");
                            if (dizi.length > 0) {
                                fileName = dizi[dizi.length - 1];
                            }

                            new DownloadFileAdapterAsync(holder, position, listBusy).startTask(url, fileName);

                        } else {
                            if (url.contains(".fbcdn.net/")) {
                                String[] dizi = fileName.split("\\?");
                                if (dizi.length > 0) {
                                    fileName = dizi[0];
                                    dizi = fileName.split("/");
                                    if (dizi.length > 0) {
                                        fileName = dizi[dizi.length - 1];

                                    }
                                }

                            } else if (url.contains(".cdninstagram.com/")) {
                                String[] dizi = fileName.split("\\?");
                                if (dizi.length > 0) {
                                    fileName = dizi[0];
                                    dizi = fileName.split("/");
                                    if (dizi.length > 0) {
                                        fileName = dizi[dizi.length - 1];

                                    }
                                }

                            }
                            //video
                            new DownloadFileAdapterAsync(holder, position, listBusy).startTask(url, fileName);
                        }
                        // Runs only after startTask returned without throwing, so each started
                        // download is counted once.
                        addClickCountInterstitial();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If building or starting the task throws, the address is released so a later
                    // tap can try again.
                    listBusy.remove(url);
                }
            }
        });
        ImageButton btDelete = (ImageButton) convertView.findViewById(R.id.btDelete);
        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button uses the same listener and falls through with no
                            // action.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked
                                    try {

                                        // Removes by the position captured when the row was bound,
                                        // then redraws the list from the shortened data.
                                        videoUrlFSCMData.remove(position);
                                        SCMVideoAdapter.this.notifyDataSetChanged();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();

                                    }
                                    break;

                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(webFSCMActivity);
                    builder.setMessage(webFSCMActivity.getString(R.string.areyousure)).setPositiveButton(webFSCMActivity.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(webFSCMActivity.getString(R.string.no), dialogClickListener).show();
                } catch (Exception ex) {
                    Toast.makeText(webFSCMActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        });

        return convertView;
    }

    /**
     * position is -1 until the first bind; the download task reads it from its background thread
     * to check that the view still belongs to its row.
     */
    public static class ViewHolder {
        public TextView lblContent;
        public TextView lblHeader;
        public TextView lblFileSize;
        public ImageView imageView;
        public ProgressBar progressBar;
        public int position = -1;

    }

    /**
     * Opens the path with an empty header map on API 14 and later, takes the frame closest to 1
     * microsecond, and releases the retriever in finally on both success and failure. Exceptions
     * are rethrown as a Throwable that carries the original message; the result is null when the
     * retriever finds no frame.
     */
    public static Bitmap retrieveVideoFrameFromVideo(String videoPath) throws Throwable {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
            else
                mediaMetadataRetriever.setDataSource(videoPath);
            bitmap = mediaMetadataRetriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Throwable("Exception in retrieveVideoFrameFromVideo(String videoPath)" + e.getMessage());

        } finally {
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    public void setCustomEventListener(IImgSCMClick eventListener) {
        this.eventListener = eventListener;
    }


    /**
     * Takes the address and then the desired file name. doInBackground returns the address whether
     * the copy succeeds or hits a caught exception, so onPostExecute can release the busy entry in
     * both cases. error and currentimagepath are written on the background thread and read
     * afterwards in onPostExecute.
     */
    class DownloadFileAdapterAsync extends AsyncTask<String, String, String> {
        private int position;
        private ArrayList<String> listBusy;
        private ViewHolder viewHolder;
        private String currentimagepath;
        private String error;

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
            InputStream input = null;
            OutputStream output = null;

            try {

                URL url = new URL(aurl[0]);

                //open the url connection.
                URLConnection connection = url.openConnection();
                connection.connect();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int lengthOfFile = connection.getContentLength();
                input = new BufferedInputStream(connection.getInputStream());
                // output stream to write file
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // Uses external storage when it is mounted and the app's private files folder
                    // otherwise; mkdir creates only the last folder level.
                    File file = new File(Environment.getExternalStorageDirectory() + File.separator + "FRepost/");
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // fileNameInside throws before any output file is opened if the name is empty
                    // or would resolve outside FRepost.
                    currentimagepath = Environment.getExternalStorageDirectory() + File.separator + "FRepost/" + fileNameInside(file, aurl[1]);
                    output = new FileOutputStream(currentimagepath);
                } else {
                    File file = new File(webFSCMActivity.getFilesDir() + File.separator + "FRepost/");
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    currentimagepath = webFSCMActivity.getFilesDir() + File.separator + "FRepost/" + fileNameInside(file, aurl[1]);
                    output = new FileOutputStream(currentimagepath);
                }


                // Copies in 1 KB chunks; total counts bytes written so far for the progress
                // percentage.
                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;

                    // Only moves the bar if the holder still displays this row and the length is
                    // known. For example, 512000 of 1024000 bytes gives 50.
                    if (viewHolder.position == position && lengthOfFile > 0) {
                        viewHolder.progressBar.setProgress((int) (total * 100 / lengthOfFile));
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                // closing streams
                output.close();
                input.close();


            } catch (Exception e) {

                // Falls back to toString when the exception has no message, so error is non-null
                // on any caught failure and onPostExecute shows a toast instead of a notification.
                this.error = e.getMessage() != null ? e.getMessage() : e.toString();
                try {
                    if (input != null)
                        input.close();
                    // The partial file is deleted only when the output stream had been opened.
                    if (output != null) {
                        output.close();
                        new File(currentimagepath).delete();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return aurl[0];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Frees the address so the same video can be downloaded again.
            listBusy.remove(result);

            if (error != null) {
                Toast.makeText(webFSCMActivity, error, Toast.LENGTH_LONG).show();
            } else {
                try {
                    showNotification(currentimagepath);
                } catch (Exception e) {
                    Toast.makeText(webFSCMActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }


        }


        private String fileNameInside(File dir, String name) throws IOException {
            String fileName = new File(name).getName();
            File target = new File(dir, fileName);
            if (fileName.isEmpty() || !target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + name);
            }
            return fileName;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        void startTask(String... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            else
                execute(params);
        }

    }

    public void showNotification(String filepath) {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The data given here is overwritten by setDataAndType below.
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(filepath));
        if (filepath.substring(filepath.length() - 3).equals("mp4")) {//mp4
            notificationIntent.setDataAndType(Uri.parse("file://" + filepath), "video/mp4");
        } else {
            notificationIntent.setDataAndType(Uri.parse("file://" + filepath), "image/*");
        }
        PendingIntent intent = PendingIntent.getActivity(webFSCMActivity, 0, notificationIntent, 0);


        Notification mNotification = new Notification.Builder(webFSCMActivity)

                .setContentTitle(webFSCMActivity.getString(R.string.succesful))
                .setContentText(webFSCMActivity.getString(R.string.downloaddirectory))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(intent)
                .setSound(soundUri)
                .build();
        NotificationManager notificationManager = (NotificationManager) webFSCMActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, mNotification);
    }

    /**
     * Reads the stored count and loads an interstitial when that count leaves remainder 1 when
     * divided by 3 (1, 4, 7, and so on). It then saves count + 1, resetting to 0 near
     * Integer.MAX_VALUE, and commit writes it synchronously. It always returns false.
     */
    private boolean addClickCountInterstitial() {
        boolean result = false;
        SharedPreferences settings = webFSCMActivity.getSharedPreferences("videodownload", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        int count = settings.getInt("download", 0);

        if (count % 3 == 1) {
            AdSCMmob.createLoadInterstitial(webFSCMActivity, null);
        }

        count++;
        if (count >= Integer.MAX_VALUE - 100)
            count = 0;
        editor.putInt("download", count);
        editor.commit();
        return result;

    }


}
