/*
 * Backs a list of found video URLs owned by WebFYActivity; each row shows a thumbnail, a title and
 * a size, and has download and delete buttons. getView binds a recycled row through ViewHolder. It
 * reads the activity's bitmap memory cache and the static fileSizeMap, under its lock, for size,
 * title and poster, and falls back to ImgYTrigger or Picasso for the picture. A download starts a
 * DownloadFileAdapterAsync that streams the file into a YMDownloader folder, draws progress into
 * the row's bar and then shows a notification. Downloads also advance a stored counter that loads
 * an interstitial.
 */
package com.ellador.ym;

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

public class FYVideoAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * -1 means no row is highlighted; setSelectedIndex picks the row drawn with the tinted
     * background.
     */
    private int selectedIndex = -1;
    private IImgFYClick eventListener;
    private WebFYActivity webFYActivity;
    private ArrayList<VideoUrlFYData> videoUrlFYData;
    /**
     * Shared by reference with every DownloadFileAdapterAsync, whose onPostExecute removes the URL
     * on the UI thread.
     */
    private ArrayList<String> listBusy = new ArrayList<String>();
    public FYVideoAdapter(WebFYActivity webFYActivity, ArrayList<VideoUrlFYData> videoUrlFYData) {
        inflater = LayoutInflater.from(webFYActivity);
        this.webFYActivity = webFYActivity;
        this.videoUrlFYData = videoUrlFYData;
    }

    @Override
    public int getCount() {
        return videoUrlFYData.size();
    }

    @Override
    public Object getItem(int i) {
        return videoUrlFYData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids can't tell rows apart.
        return 0;
    }


    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        // A new row inflates list_item and keeps its views in a ViewHolder tag. A recycled row
        // reuses that holder, so each field below is reset on every bind.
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
        viewHolder.imageView.setImageResource(R.mipmap.wait);
        final VideoUrlFYData videoUrlFYData = this.videoUrlFYData.get(position);
        videoUrlFYData.setPosition(position);
        // Stamping the holder with this position lets a running download check whether the row
        // still shows its item.
        viewHolder.position = position;
        viewHolder.progressBar.setIndeterminate(false);
        if (selectedIndex == position) {
            LinearLayout ly = (LinearLayout) view.findViewById(R.id.ly);
            ly.setBackgroundColor(Color.parseColor("#FFAA99AA"));
        } else {
            view.findViewById(R.id.ly).setBackgroundResource(0);
        }
        boolean hasImage = false;
        final String url = videoUrlFYData.getUrl();
        // The thumbnail cache is keyed by the video URL; a hit means no thumbnail task is started
        // below.
        Bitmap bitmap = webFYActivity.getMemoryCache().get(
                url);

        if (bitmap != null) {
            viewHolder.imageView.setImageBitmap(bitmap);

            hasImage = true;
        } else {
            viewHolder.imageView.setImageResource(R.mipmap.wait);

        }


        final ImageButton btDownload = (ImageButton) view.findViewById(R.id.btDownload);

        // son is the last path segment, used as the header when no title is known; for a URL
        // ending in /v/clip.mp4 it is clip.mp4.
        String[] dizi = url.split("/");
        String son = dizi[dizi.length - 1];

        // fileSizeMap is static and shared, so it is read under its lock; an entry means size,
        // title and poster are known for this URL.
        synchronized (WebFYActivity.fileSizeMap) {
            if (WebFYActivity.fileSizeMap.containsKey(url)) {
                final UrlExtFYData urlExtFYData = WebFYActivity.fileSizeMap.get(url);
                // Bytes become megabytes as a float, so 5242880 bytes shows as 5.0 MB.
                float fSize = urlExtFYData.getFileLength() / 1024.0F / 1024.0F;
                viewHolder.lblFileSize.setText(fSize + " MB");
                String posterUrl = urlExtFYData.getPosterUrl();
                if (urlExtFYData.getTitle() != null && !urlExtFYData.getTitle().isEmpty())
                    viewHolder.lblHeader.

                            setText(urlExtFYData.getTitle());

                else
                    viewHolder.lblHeader.

                            setText(son);

                // The picture is chosen in order: a poster URL wins. Otherwise an .mp4 URL gets a
                // frame thumbnail from ImgYTrigger unless the cache already had one. Any other URL
                // is loaded itself as an image. Picasso resizes to 125 by 125.
                if (posterUrl != null && !posterUrl.isEmpty()) {
                    Picasso.with(webFYActivity).load(posterUrl).placeholder(R.drawable.progress_animation).error(R.drawable.progress_animation)
                            .resize(125, 125).centerCrop().tag(webFYActivity).into(viewHolder.imageView);
                } else if (url.contains(".mp4")) {
                    if (!hasImage) {
                        // Failures starting the thumbnail task are swallowed, leaving the wait
                        // image in place.
                        try {
                            ImgYTrigger imgyTrigger = new ImgYTrigger(url, viewHolder, position, webFYActivity);
                            imgyTrigger.startTask();
                        } catch (Throwable ex) {

                        }
                    }
                } else {
                    // show resized image
                    Picasso.with(webFYActivity).load(this.videoUrlFYData.get(position).getUrl()).placeholder(R.drawable.progress_animation).error(R.drawable.progress_animation)
                            .resize(125, 125).centerCrop().tag(webFYActivity).into(viewHolder.imageView);
                }

            } else {
                // With no fileSizeMap entry yet, only the thumbnail task is tried, and the size
                // stays blank.
                if (!hasImage) {
                    try {
                        ImgYTrigger imgyTrigger = new ImgYTrigger(url, viewHolder, position, webFYActivity);
                        imgyTrigger.startTask();
                    } catch (Throwable ex) {

                    }
                }

                viewHolder.lblFileSize.setText("");
                viewHolder.lblHeader.setText(son);


            }
        }

        // The listener receives the row's URL, not its position.
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null)
                    eventListener.OnClick(url);
            }
        });
        btDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // listBusy holds the addresses being downloaded and blocks a second download of
                    // the same video while one is running.
                    if (!listBusy.contains(url)) {
                        listBusy.add(url);
                        String fileName = url;
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        // Non-.mp4 URLs are saved under their last path segment, query string
                        // included.
                        if (!url.contains(".mp4")) {
                            String[] dizi = fileName.split("/");
                            if (dizi.length > 0)
                                fileName = dizi[dizi.length - 1];

                            DownloadFileAdapterAsync downloadFileAsync = new DownloadFileAdapterAsync(viewHolder, position, listBusy);
                            downloadFileAsync.startTask(url, fileName);

                        } else {

                            // For these two hosts the query is cut off first, so a/b/clip.mp4?x=1
                            // becomes clip.mp4.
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
                            // Every .mp4 name ends up as the text after the last slash, so on
                            // other hosts a query without a slash stays in the name.
                            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);

                            DownloadFileAdapterAsync downloadFileAsync = new DownloadFileAdapterAsync(viewHolder, position, listBusy);
                            downloadFileAsync.startTask(url, fileName);

                        }

                        // Counted only when a new download actually starts, not on presses while
                        // one is busy.
                        addClickCountInterstitial();

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If starting fails, the URL leaves listBusy so the button works again.
                    listBusy.remove(url);
                }


            }
        });

        final ImageButton btDelete = (ImageButton) view.findViewById(R.id.btDelete);

        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    try {
                                        // Removes by the position captured when the row was bound,
                                        // then redraws the list.
                                        FYVideoAdapter.this.videoUrlFYData.remove(position);
                                        notifyDataSetChanged();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(webFYActivity);
                    builder.setMessage(webFYActivity.getString(R.string.areyousure)).setPositiveButton(webFYActivity.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(webFYActivity.getString(R.string.no), dialogClickListener).show();


                } catch (Exception ex) {
                    Toast.makeText(webFYActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }

            }
        });


        return view;
    }


    /**
     * Holds a row's views. position is the item the row currently shows, and is -1 before the first
     * bind.
     */
    public static class ViewHolder {
        public TextView lblHeader;
        public TextView lblContent;
        public TextView lblFileSize;
        public ImageView imageView;
        public ProgressBar progressBar;
        public int position = -1;
    }


    /**
     * Downloads one URL to a file on a pool thread. The params are the URL and the file name. The
     * returned URL lets onPostExecute clear it from listBusy, and error, when set, replaces the
     * success notification with a toast.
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

                // Returns -1 when the server sends no length, which the progress guard below
                // handles.
                int lengthOfFile = connection.getContentLength();

                input = new BufferedInputStream(connection.getInputStream());

                // Files go to YMDownloader on external storage when it is mounted, and otherwise
                // under the app's files directory; mkdir creates only that last folder.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "YMDownloader/");
                    if (!directory.exists()) {
                        directory.mkdir();
                    }

                    currentimagepath = Environment.getExternalStorageDirectory() + File.separator + "YMDownloader/" + aurl[1];
                    // Runs before the file is opened, so a name that resolves outside the folder
                    // fails as an IOException and nothing is written.
                    checkInsideDirectory(directory, currentimagepath);
                    output = new FileOutputStream(currentimagepath);
                } else {
                    File directory = new File(webFYActivity.getFilesDir() + File.separator + "YMDownloader/");
                    if (!directory.exists()) {
                        directory.mkdir();
                    }
                    currentimagepath = webFYActivity.getFilesDir() + File.separator + "YMDownloader/" + aurl[1];
                    checkInsideDirectory(directory, currentimagepath);


                    output = new FileOutputStream(currentimagepath);
                }

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;

                    // A recycled row may now show another item, so progress is drawn only while
                    // the holder still belongs to this download's position and the length is known.
                    if (viewHolder.position == position && lengthOfFile > 0) {
                        // Percent of bytes so far: 512000 of 1024000 gives 50. total is a long, so
                        // the multiplication by 100 stays in long arithmetic.
                        viewHolder.progressBar.setProgress((int) (total * 100 / lengthOfFile));
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                // This text becomes the toast; a null message falls back to the exception's
                // toString.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                try {
                    if (input != null)
                        input.close();
                    if (output != null) {
                        output.close();
                        // A partial file is deleted only if the output stream had been opened.
                        new File(currentimagepath).delete();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }

            return aurl[0];
        }

        private void checkInsideDirectory(File directory, String path) throws IOException {
            // Adding the separator keeps a sibling such as YMDownloaderX from passing the prefix
            // test. Canonical paths resolve "..", so a name of ../x.mp4 lands outside the folder
            // and throws.
            String base = directory.getCanonicalPath() + File.separator;
            if (!new File(path).getCanonicalPath().startsWith(base)) {
                throw new IOException("Invalid file name: " + path);
            }
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread after both success and failure, so the video can be
            // downloaded again.
            listBusy.remove(s);

            if (error != null)
                Toast.makeText(webFYActivity, error, Toast.LENGTH_LONG).show();
            else {
                try {
                    // Success is announced with a system notification that opens the saved path.
                    showNotification(currentimagepath);

                } catch (Exception ex) {
                    Toast.makeText(webFYActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        }


        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        void startTask(String... params) {
            // From Honeycomb on, execute runs tasks one at a time, so the thread pool is used to
            // let several downloads run together.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            else
                execute(params);
        }


    }

    /**
     * Grabs the frame closest to 1 microsecond into the video as a thumbnail. Any failure is
     * rethrown as a Throwable with the message appended, and the retriever is released either way.
     */
    public static Bitmap retrieveVideoFrameFromVideo(String videoPath) throws Throwable {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            // From Ice Cream Sandwich on, the overload with a headers map is used, passing no
            // headers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
            else
                mediaMetadataRetriever.setDataSource(videoPath);
            bitmap = mediaMetadataRetriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST);

        } catch (Exception e) {
            e.printStackTrace();
            throw new Throwable("Exception in retrieveVideoFrameFromVideo(String videoPath)"
                    + e.getMessage());

        } finally {
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();


            }
        }
        return bitmap;
    }

    public void setCustomEventListener(IImgFYClick eventListener) {
        this.eventListener = eventListener;
    }

    public void showNotification(String filepath) {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(filepath));

        if (filepath.substring(filepath.length() - 3).equals("mp4")) {
            notificationIntent.setDataAndType(Uri.parse("file://" + filepath), "video/mp4");
        } else {
            notificationIntent.setDataAndType(Uri.parse("file://" + filepath), "image/*");
        }

        PendingIntent intent = PendingIntent.getActivity(webFYActivity, 0, notificationIntent, 0);
        Notification mNotification = new Notification.Builder(webFYActivity)
                .setContentTitle(webFYActivity.getString(R.string.succesful))

                .setContentText(webFYActivity.getString(R.string.downloaddirectory))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(intent)
                .setSound(sound)
                .build();


        NotificationManager notificationManager = (NotificationManager) webFYActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is reused, so each new success replaces the previous notification.
        notificationManager.notify(0, mNotification);


    }

    /**
     * Keeps its own "download" count in the same preferences file. With remainder 1 the ad loads
     * on the 2nd, 5th and 8th download, and the count wraps to 0 near Integer.MAX_VALUE.
     */
    private boolean addClickCountInterstitial() {
        boolean showInterstitial = false;
        SharedPreferences settings = webFYActivity.getSharedPreferences("videodownload", Context.MODE_PRIVATE);

        int opened = settings.getInt("download", 0);

        if (opened % 3 == 1) {
            AdFYmob.createLoadInterstitial(webFYActivity, null);
        }

        opened++;
        if (opened >= Integer.MAX_VALUE - 100)
            opened = 0;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("download", opened);


        editor.commit();
        return showInterstitial;
    }

}
