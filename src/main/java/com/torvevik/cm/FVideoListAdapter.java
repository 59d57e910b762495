package com.torvevik.cm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class FVideoListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The caller's list object is kept, not copied, so a delete removes the entry from the
     * caller's list as well.
     */
    private ArrayList<String> imageUrls;
    private ArrayList<String> videoUrls;
    private Context context;
    /**
     * Stays null until setCustomEventListener is called; thumbnail taps and long presses do
     * nothing while it is null, and the field is read at click time, so it can be set after rows
     * exist.
     */
    private IImgFClick eventListener;
    /**
     * Kept as the row view's tag so a recycled row reaches its thumbnail without another
     * findViewById.
     */
    public static class ViewHolder {
        public ImageView imageView;
    }
    public FVideoListAdapter(Context context, ArrayList<String> imageUrls, ArrayList<String> videoUrls){
        this.context = context;
        this.imageUrls = imageUrls;
        this.videoUrls = videoUrls;
        inflater = LayoutInflater.from(context);
    }
    public void setCustomEventListener (IImgFClick eventListener) {
        this.eventListener = eventListener;
    }
    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public String getItem(int position) {
        return imageUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so after a delete every later row's id drops by one.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder view;
        // A null convertView means no row is free for reuse, so a fresh one is inflated and its
        // holder attached.
        if (convertView == null) {
            view = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_image, parent, false);
            view.imageView = (ImageView) convertView.findViewById(R.id.imgm);
            convertView.setTag(view);
        }
        else{
            view = (ViewHolder)convertView.getTag();
            // Cancels any pending Picasso or Glide load so an earlier request cannot land on this
            // reused row.
            Picasso.with(context).cancelRequest(view.imageView);
            Glide.clear(view.imageView);
        }
        if (imageUrls.get(position).contains(".mp4")){
            Glide.with(context).load(imageUrls.get(position)).centerCrop().override(125, 125).placeholder(R.drawable.progress_animation).crossFade().error(R.drawable.progress_animation).into(view.imageView);
        }else {
            // Tagging with the context groups these requests under it in Picasso, which can pause
            // or cancel them by that tag.
            Picasso.with(context).load(imageUrls.get(position)).placeholder(R.drawable.progress_animation).error(R.drawable.progress_animation).resize(125,125).centerCrop().tag(context).into(view.imageView);
        }
        // Handlers are set again on every bind, so each one captures the position this row shows
        // now, not the one it showed before recycling.
        ImageButton btShare = (ImageButton) convertView.findViewById(R.id.btShare);
        btShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                    File fileWithinMyDir = new File(Uri.parse(imageUrls.get(position)).getPath());
                    if(fileWithinMyDir.exists()) {
                        // An mp4 file is sent as video/mp4, any other file as an image.
                        intentShareFile.setType(imageUrls.get(position).endsWith("mp4") ? "video/mp4" : "image/*");
                        intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrls.get(position)));
                        intentShareFile.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.sharingfile));
                        intentShareFile.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sharingfile));
                        context.startActivity(Intent.createChooser(intentShareFile, context.getString(R.string.sharefile)));
                    }
                }
                catch (Exception e)
                {
                    // Any failure, such as no app taking the chooser, is shown as a long toast
                    // with the exception message.
                    Toast.makeText(context,e.getMessage() , Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
        ImageButton btDelete = (ImageButton) convertView.findViewById(R.id.btDelete);
        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // One listener serves both dialog buttons; only BUTTON_POSITIVE has a case, so
                    // "no" just closes the dialog.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The position was captured when the row was bound, and the
                                    // list is read again only when "yes" is pressed.
                                    File file = new File(Uri.parse(imageUrls.get(position)).getPath());
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    // The entry is removed once the file is gone, and stays when
                                    // delete() failed. notifyDataSetChanged rebinds rows, so the
                                    // later rows pick up their new positions.
                                    if (!file.exists()) {
                                        imageUrls.remove(position);
                                        notifyDataSetChanged();
                                    }
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.areyousure)).setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(context.getString(R.string.no), dialogClickListener).show();
                }
                catch (Exception e)
                {
                    Toast.makeText(context,e.getMessage() , Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
        // R.id.imgm is the same view the holder caches for the thumbnail.
        ImageView imgView = (ImageView) convertView.findViewById(R.id.imgm);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null)
                    eventListener.OnClick(imageUrls.get(position));
            }
        });
        imgView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (eventListener != null)
                    eventListener.OnLongClick(imageUrls.get(position));
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
        });
        return convertView;
    }
}
