package com.torvevik.cm;

import android.content.Intent;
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

public class MediasFActivity extends AppCompatActivity {

    /**
     * Set by loadVideos; the external path has no trailing slash, the internal one ends in "/".
     */
    private String pathfolder;
    private ArrayList<String> listImagespath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medias_f);

        loadVideos();
    }
    private void loadVideos() {
        try {
            boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isSDPresent) {
                File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "IFDDownloader");
                if (!folder.exists()) {
                    // mkdir creates only the last folder and its result is ignored; if it fails,
                    // getAllImages sees no directory and the grid stays empty.
                    folder.mkdir();
                }
                pathfolder = Environment.getExternalStorageDirectory() + File.separator + "IFDDownloader";
            } else {
                File folder = new File(getApplication().getFilesDir() + File.separator + "IFDDownloader/");
                if (!folder.exists()) {
                    folder.mkdir();
                }
                pathfolder = getApplication().getFilesDir() + File.separator + "IFDDownloader/";
            }
            Picasso.with(getApplicationContext()).setLoggingEnabled(true);
            final GridView gv = (GridView) findViewById(R.id.grid_view);
            // getAllImages runs twice, giving two separate lists with the same entries; the
            // adapter's deletes change only the first.
            final FVideoListAdapter adapter = new FVideoListAdapter(this, getAllImages(pathfolder), getAllImages(pathfolder));
            adapter.notifyDataSetChanged();
            gv.setAdapter(adapter);
            // The long-press hint is shown on every load.
            Toast.makeText(this,getString(R.string.longpress), Toast.LENGTH_LONG).show();
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                }
            });
            gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    return true;
                }
            });
            adapter.setCustomEventListener(new IImgFClick() {
                @Override
                public void OnClick(String url) {
                    try {
                        openImage(Uri.parse(url).getPath());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnLongClick(String url) {
                    ArrayList<Uri> fotodizimiz = new ArrayList<Uri>();
                    String[] filePaths = new String[] {url};
                    for (String file : filePaths) {
                        File fileIn = new File(Uri.parse(file).getPath());
                        Uri u = Uri.fromFile(fileIn);
                        fotodizimiz.add(u);
                    }
                    repostImage(fotodizimiz);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public ArrayList<String> getAllImages(String path) {
        ArrayList<String> list = null;
        try {
            list = new ArrayList<String>();
            listImagespath = new ArrayList<String>();
            File file = new File(path);
            // A missing folder is not a directory, so the result is an empty list.
            if (file.isDirectory()) {
                // listFiles returns null on an I/O error, and the loop's NullPointerException is
                // then caught below; the File API fixes no order for the entries.
                File[] listFile = file.listFiles();
                for (int i = 0; i < listFile.length; i++) {
                    list.add("file://" + listFile[i].getAbsolutePath());
                    listImagespath.add(listFile[i].getAbsolutePath());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A fresh empty list replaces any partly filled one.
            list = new ArrayList<>();
        }
        return list;
    }
    public void openImage(String filePath)
    {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (filePath.substring(filePath.length() - 3).equals("mp4")) {
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "video/mp4");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
            }
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,e.getMessage() , Toast.LENGTH_LONG).show();
        }
    }
    public boolean repostImage(ArrayList<Uri> img)
    {
        // Precondition: img must not be empty, because img.get(0) below throws otherwise and
        // nothing here catches it.
        Intent paylas = new Intent();
        paylas.setAction(Intent.ACTION_SEND_MULTIPLE);
        paylas.putParcelableArrayListExtra(Intent.EXTRA_STREAM,img);
        // Only the first item's extension sets the type for the whole share.
        if (img.get(0).getPath().substring(img.get(0).getPath().length() - 3).equals("mp4")) {
            paylas.setDataAndType(img.get(0), "video/mp4");
        } else {
            paylas.setDataAndType(img.get(0), "image/*");
        }
        startActivity(Intent.createChooser(paylas, getString(R.string.appsshare)));
        // Returns true whenever startActivity returns without throwing.
        return true;
    }
}
