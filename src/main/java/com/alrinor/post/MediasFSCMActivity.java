package com.alrinor.post;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MediasFSCMActivity extends AppCompatActivity {

    private ArrayList<String> listImagespath;
    /**
     * Folder the grid lists; loadVideos sets it before calling getAllImages.
     */
    private String pathfolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medias_fscm);
        View view = this.getWindow().getDecorView().getRootView();
        AdSCMmob.createLoadBanner(this, view);
        addClickCountInterstitial();
        loadVideos();
    }

    private void loadVideos() {
        try {
            // Only a mounted state selects shared storage; every other state falls back to
            // internal storage.
            boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isSDPresent) {
                File folder = new File(Environment.getExternalStorageDirectory() + File.separator
                        + "FRepost");

                if (!folder.exists()) {
                    // mkdir creates just the last path segment; if it fails, the folder is not a
                    // directory and the listing comes back empty.
                    folder.mkdir();
                }
                pathfolder = Environment.getExternalStorageDirectory() + File.separator
                        + "FRepost";
            } else {
                File folder = new File(this.getApplication().getFilesDir() + File.separator
                        + "FRepost/");

                if (!folder.exists()) {
                    folder.mkdir();
                }
                pathfolder = this.getApplication().getFilesDir() + File.separator
                        + "FRepost/";
            }

            Picasso.with(getApplicationContext()).setLoggingEnabled(true);
            GridView gv = (GridView) findViewById(R.id.grid_view);
            // getAllImages runs twice, giving the adapter two separate lists holding the same
            // URIs.
            SCMVideoListAdapter adapter = new SCMVideoListAdapter(this, getAllImages(pathfolder), getAllImages(pathfolder));
            adapter.notifyDataSetChanged();
            gv.setAdapter(adapter);
            Toast.makeText(this, getString(R.string.longpress), Toast.LENGTH_LONG).show();
            // Item actions come through the adapter's IImgSCMClick callback rather than these grid
            // listeners; the long-click handler returns true to mark the event as consumed.
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                }
            });
            gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    return true;
                }

            });
            adapter.setCustomEventListener(new IImgSCMClick() {

                @Override
                public void OnClick(String path) {
                    try {
                        openImage(Uri.parse(path).getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnLongClick(String path) {
                    // Wraps the single path in a one-element list because repostImage sends
                    // ACTION_SEND_MULTIPLE.
                    ArrayList<Uri> fotodizimiz = new ArrayList<>();
                    String[] filePaths = {path};
                    for (String file : filePaths) {
                        File fileIn = new File(Uri.parse(file).getPath());
                        Uri u = Uri.fromFile(fileIn);
                        fotodizimiz.add(u);
                    }
                    repostImage(fotodizimiz);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getAllImages(String path) {
        ArrayList<String> imgs = null;
        try {
            imgs = new ArrayList<>();
            listImagespath = new ArrayList<>();
            File directory = new File(path);
            if (directory.isDirectory()) {
                File[] listFiles = directory.listFiles();
                for (int i = 0; i < listFiles.length; i++) {
                    imgs.add("file://" + listFiles[i].getAbsolutePath());
                    listImagespath.add(listFiles[i].getAbsolutePath());
                }
            }
        } catch (Exception e) {
            imgs = new ArrayList<>();
            e.printStackTrace();
        }
        return imgs;
    }

    public void openImage(String filePath) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (filePath.substring(filePath.length() - 3).equals("mp4")) {
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "video/mp4");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
            }
            // If no installed app can view the type, startActivity throws and the message is shown
            // as a toast.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true whenever it completes. The first URI's last three characters set the MIME type
     * for the whole batch, by the same rule as openImage, so the list must hold at least one URI.
     */
    public boolean repostImage(ArrayList<Uri> fotodizimiz) {
        Intent paylas = new Intent();
        paylas.setAction(Intent.ACTION_SEND_MULTIPLE);

        paylas.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fotodizimiz);
        if (fotodizimiz.get(0).getPath().substring(fotodizimiz.get(0).getPath().length() - 3).equals("mp4")) {
            paylas.setDataAndType(fotodizimiz.get(0), "video/mp4");
        } else {
            paylas.setDataAndType(fotodizimiz.get(0), "image/*");
        }
        // A chooser titled with the appsshare string makes the user pick the target app each time.
        startActivity(Intent.createChooser(paylas, getString(R.string.appsshare)));
        return true;
    }

    // Shows an interstitial on every seventh opening
    private boolean addClickCountInterstitial() {
        boolean res = false;
        SharedPreferences settings = getSharedPreferences("videodownloadm", Context.MODE_PRIVATE);
        int count = settings.getInt("opened", 0);
        // Counted in its own preferences file, so openings numbered 0, 7, 14 and so on show the
        // ad, independent of the download screen's counter.
        if (count % 7 == 0) {
            AdSCMmob.createLoadInterstitial(this, null);
        }
        count = count + 1;
        // Resets long before count + 1 could overflow the int.
        if (count >= Integer.MAX_VALUE - 100) {
            count = 0;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("opened", count);
        editor.commit();
        return res;
    }
}
