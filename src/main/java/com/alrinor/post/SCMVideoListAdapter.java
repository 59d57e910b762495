/*
 * Backs a view of saved media: each row loads a thumbnail for an entry of imageUrls and offers
 * share, delete, tap and long-tap actions. Entries containing .mp4 load through Glide and all
 * others through Picasso, both cropped to 125 by 125 with the same placeholder and error drawable.
 * Share and delete turn the entry into a local File through its URI path, and delete drops the
 * list entry only once the file is gone. Taps and long taps hand the entry string to the optional
 * IImgSCMClick listener.
 */
package com.alrinor.post;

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

public class SCMVideoListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> imageUrls;
    private ArrayList<String> videoUrls;
    private LayoutInflater inflater;
    private IImgSCMClick eventListener;

    /**
     * Both lists are kept by reference; the row count comes from imageUrls alone.
     */
    public SCMVideoListAdapter(Context context, ArrayList<String> imageUrls, ArrayList<String> videoUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
        this.videoUrls = videoUrls;
        inflater = LayoutInflater.from(context);
    }

    public void setCustomEventListener(IImgSCMClick eventListener) {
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_image, parent, false);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imgm);

            convertView.setTag(holder);
        } else {
            // Reuses the holder stored on the recycled view when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
            // A recycled view may still have a pending Picasso or Glide load for another row;
            // cancel both so the old image does not land here.
            Picasso.with(context).cancelRequest(holder.imageView);
            Glide.clear(holder.imageView);
        }

        // Listeners below are replaced on every bind so they capture this row's position.
        if (imageUrls.get(position).contains(".mp4")) {
            Glide.with(context).load(imageUrls.get(position)).  
                    centerCrop().override(125, 125)
                    .placeholder(R.drawable.progress_animation)
                    .crossFade()
                    .error(R.drawable.progress_animation)
                    .into(holder.imageView);
        } else {
            Picasso.with(context).load(imageUrls.get(position)).placeholder(R.drawable.progress_animation).error(R.drawable.progress_animation).resize(125, 125).centerCrop().tag(context)
                    .into(holder.imageView);
        }
        ImageButton btShare = (ImageButton) convertView.findViewById(R.id.btShare);
        btShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                    File fileWithinMyDir = new File(Uri.parse(imageUrls.get(position)).getPath());

                    if (fileWithinMyDir.exists()) {

                        // The MIME type depends only on whether the entry string ends in mp4.
                        intentShareFile.setType(imageUrls.get(position).endsWith("mp4") ? "video/mp4" : "image/*");
                        intentShareFile.putExtra(Intent.EXTRA_STREAM,
                                Uri.parse(imageUrls.get(position)));

                        intentShareFile.putExtra(Intent.EXTRA_SUBJECT,
                                context.getString(R.string.sharingfile));
                        intentShareFile.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sharingfile));

                        context.startActivity(Intent.createChooser(intentShareFile, context.getString(R.string.sharefile)));

                    }
                } catch (Exception ex) {
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        });
        ImageButton btDelete = (ImageButton) convertView.findViewById(R.id.btDelete);
        btDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button uses the same listener and falls through with no
                            // action.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked
                                    File fileWithinMyDir = new File(Uri.parse(imageUrls.get(position)).getPath());

                                    if (fileWithinMyDir.exists()) {
                                        fileWithinMyDir.delete();
                                    }
                                    // The entry stays while the file could not be deleted
                                    if (!fileWithinMyDir.exists()) {
                                        // Removes by the position captured at bind time, then
                                        // redraws from the shortened list.
                                        imageUrls.remove(position);
                                        SCMVideoListAdapter.this.notifyDataSetChanged();
                                    }

                                    break;

                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.areyousure)).setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(context.getString(R.string.no), dialogClickListener).show();
                } catch (Exception ex) {
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        });
        // Finds the same view as holder.imageView, because both use the imgm id.
        ImageView imgView = (ImageView) convertView.findViewById(R.id.imgm);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.OnClick(imageUrls.get(position));
                }
            }
        });

        imgView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                if (eventListener != null) {
                    eventListener.OnLongClick(imageUrls.get(position));
                }
                // Returning true consumes the long press, so no ordinary tap follows it.
                return true;
            }
        });

        return convertView;
    }

    public static class ViewHolder {
        public ImageView imageView;
    }
}
