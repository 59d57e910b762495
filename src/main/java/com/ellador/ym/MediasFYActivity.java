/*
 * Shows every file in a folder named YMDownloader as a grid of thumbnails and lets the user open
 * or share them. onCreate loads a banner and updates a stored open counter that can trigger an
 * interstitial. loadVideos then picks the folder, lists it with getAllImages and hands the list to
 * FYVideoListAdapter. The adapter reports thumbnail taps and long presses back through
 * IImgFYClick, and this activity turns them into a viewer intent through openImage or a share
 * intent through repostImage.
 */
package com.ellador.ym;

import android.content.Intent;
import android.content.Context;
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

public class MediasFYActivity extends AppCompatActivity {

    /**
     * Plain absolute paths from the latest getAllImages call; each call replaces the list.
     */
    private ArrayList<String> listImagespath;
    private String pathfolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medias_fy);

        View view = getWindow().getDecorView().getRootView();
        AdFYmob.createLoadBanner(this, view);

        // Runs before the grid is built, on every onCreate, so recreating this screen also bumps
        // the counter.
        addClickCountInterstitial();
        loadVideos();
    }

    private void loadVideos() {
        try {
            // External storage is used only when mounted; otherwise the folder lives in
            // app-private internal storage. mkdir creates only the last folder level, and a folder
            // that cannot be made lists as empty in getAllImages.
            boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isSDPresent) {
                File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "YMDownloader");
                if (!folder.exists()) {
                    folder.mkdir();
                }
                pathfolder = Environment.getExternalStorageDirectory() + File.separator + "YMDownloader";
            } else {
                File folder = new File(getApplication().getFilesDir() + File.separator + "YMDownloader/");
                if (!folder.exists()) {
                    folder.mkdir();
                }
                pathfolder = getApplication().getFilesDir() + File.separator + "YMDownloader/";
            }

            Picasso.with(getApplicationContext()).setLoggingEnabled(true);

            GridView gv = (GridView) findViewById(R.id.grid_view);
            // Two separate listings of the same folder are made, one for each adapter list; only
            // the first drives the rows and deletions.
            final FYVideoListAdapter adapter = new FYVideoListAdapter(this, getAllImages(pathfolder), getAllImages(pathfolder));
            adapter.notifyDataSetChanged();
            gv.setAdapter(adapter);

            Toast.makeText(this, getString(R.string.longpress), Toast.LENGTH_LONG).show();

            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                }
            });

            // The grid-level long press is consumed here and does nothing else.
            gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                    return true;
                }
            });

            adapter.setCustomEventListener(new IImgFYClick() {
                @Override
                public void OnClick(String file_url) {
                    try {
                        openImage(Uri.parse(file_url).getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnLongClick(String file_url) {
                    // The single URI is rebuilt from the file path with Uri.fromFile, giving
                    // repostImage a list of one file URI.
                    ArrayList<Uri> fotodizimiz = new ArrayList<Uri>();
                    String[] filePaths = new String[]{file_url};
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
        ArrayList<String> list = null;
        try {
            list = new ArrayList<String>();
            listImagespath = new ArrayList<String>();
            File f = new File(path);
            if (f.isDirectory()) {
                File[] listFile = f.listFiles();
                for (int i = 0; i < listFile.length; i++) {
                    list.add("file://" + listFile[i].getAbsolutePath()); // path of image  
                    listImagespath.add(listFile[i].getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<String>();
        }
        return list;
    }

 
    public void openImage(String filePath) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (filePath.substring(filePath.length() - 3).equals("mp4"))
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "video/mp4");
            else
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Sends every URI in the list at once with ACTION_SEND_MULTIPLE; the data and type come from
     * the first URI alone, by the same mp4 test as openImage, so an empty list throws here without
     * being caught. Returns true whenever it completes.
     */
    public boolean repostImage(ArrayList<Uri> fotodizimiz) {
        Intent paylas = new Intent();
        paylas.setAction(Intent.ACTION_SEND_MULTIPLE);
        paylas.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fotodizimiz);
        if (fotodizimiz.get(0).getPath().substring(fotodizimiz.get(0).getPath().length() - 3).equals("mp4"))
            paylas.setDataAndType(fotodizimiz.get(0), "video/mp4");
        else
            paylas.setDataAndType(fotodizimiz.get(0), "image/*");
        startActivity(Intent.createChooser(paylas, getString(R.string.appsshare)));

        return true;
    }
    private boolean addClickCountInterstitial() {
        boolean result = false;
        SharedPreferences settings = this.getSharedPreferences("videodownloadm", Context.MODE_PRIVATE);
        int count = settings.getInt("opened", 0);

        // Counts 0, 7, 14 and so on trigger an interstitial, so the first open and every seventh
        // one after it get one.
        if (count % 7 == 0) {

            AdFYmob.createLoadInterstitial(this, null);
        }

        // The counter resets to 0 well before it could overflow, which also starts a new cycle of
        // seven.
        if (count + 1 < Integer.MAX_VALUE - 100)
            count += 1;
        else
            count = 0;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("opened", count);
        // commit writes synchronously, so the new count is stored before onCreate goes on.
        editor.commit(); // apply changes
        // result is never changed, so this always returns false.
        return result;
    }
}
