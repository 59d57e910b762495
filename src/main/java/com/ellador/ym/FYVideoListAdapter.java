/*
 * Binds a list of media URI strings to grid cells, each with a thumbnail, a share button and a
 * delete button. getView reuses inflated rows through ViewHolder and cancels any image load left
 * on a recycled row. It then starts a Glide load for entries containing .mp4 and a Picasso load
 * for the rest. Taps and long presses on the thumbnail go, as the entry's URI string, to the
 * IImgFYClick given to setCustomEventListener, while share and delete are handled here against the
 * file that URI points to. Deleting removes the entry from imageUrls, which also sets the row
 * count.
 */
package com.ellador.ym;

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

public class FYVideoListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The list behind every row: its size is the row count, and delete removes from it in place,
     * so the list the caller passed in shrinks too.
     */
    private ArrayList<String> imageUrls;
    private ArrayList<String> videoUrls;
    /**
     * Stays null until setCustomEventListener is called; thumbnail taps and long presses do
     * nothing while it is null.
     */
    private IImgFYClick eventListener;

    public FYVideoListAdapter(Context context, ArrayList<String> imageUrls, ArrayList<String> videoUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
        this.videoUrls = videoUrls;
        inflater = LayoutInflater.from(context);
    }

    public void setCustomEventListener(IImgFYClick eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public int getCount() {
        // The row count comes from imageUrls alone.
        return imageUrls.size();
    }

    @Override
    public String getItem(int position) {
        return imageUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so the ids of later rows change when an earlier entry is
        // deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Only a fresh row is inflated; the holder caches the thumbnail view so a recycled row
        // skips that lookup, though the two buttons are still looked up on every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_image, parent, false);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imgm);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled view may still have a pending Picasso or Glide load from its previous
            // row. Cancelling both stops a stale image from landing on this row.
            Picasso.with(context).cancelRequest(holder.imageView);
            Glide.clear(holder.imageView);
        }


        // Entries whose URI contains .mp4 go to Glide and all others to Picasso; both fit the
        // image into 125 by 125 pixels with a center crop and show the progress drawable while
        // loading and on failure. Picasso loads carry the context as their tag, so tag-based
        // Picasso calls for that context reach them.
        if (imageUrls.get(position).contains(".mp4")) {
            Glide.with(context).load(imageUrls.get(position)).centerCrop().override(125, 125).placeholder(R.drawable.progress_animation)
                    .crossFade().error(R.drawable.progress_animation).into(holder.imageView);
        } else {
            Picasso.with(context)
                    .load(imageUrls.get(position))
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.progress_animation)
                    .resize(125, 125)
                    .centerCrop()
                    .tag(context)
                    .into(holder.imageView);
        }

        ImageButton btShare = (ImageButton) convertView.findViewById(R.id.btShare);
        // Listeners are set anew on every bind, so each captures this bind's position and replaces
        // the one left from the view's earlier row.
        btShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                    File fileWithinMyDir = new File(Uri.parse(imageUrls.get(position)).getPath());
                    // A missing file does nothing. An mp4 file is sent as video/mp4, any other file
                    // as an image, and the stream is the original URI string.
                    if (fileWithinMyDir.exists()) {
                        intentShareFile.setType(imageUrls.get(position).endsWith("mp4") ? "video/mp4" : "image/*");
                        intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrls.get(position)));
                        intentShareFile.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.sharingfile));
                        intentShareFile.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sharingfile));
                        context.startActivity(Intent.createChooser(intentShareFile, context.getString(R.string.sharefile)));
                    }
                } catch (Exception e) {
                    // Any failure while building or starting the share shows the exception message
                    // as a toast.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        ImageButton btDelete = (ImageButton) convertView.findViewById(R.id.btDelete);
        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The file is touched only after the user confirms; the negative button leaves
                    // the file and the list as they are.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    File file = new File(Uri.parse(imageUrls.get(position)).getPath());
                                    file.delete();
                                    // The entry stays while the file is still there. Later entries
                                    // shift down one place. notifyDataSetChanged rebinds the rows
                                    // so their listeners pick up the new positions.
                                    if (!file.exists()) {
                                        imageUrls.remove(position);
                                        notifyDataSetChanged();
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.areyousure))
                            .setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(context.getString(R.string.no), dialogClickListener).show();

                } catch (Exception e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });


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
                // Returning true consumes the long press, so no tap is delivered after it.
                return true;
            }
        });

        return convertView;
    }

    /**
     * Holds only the thumbnail view and is stored as the row's tag when the row is inflated.
     */
    public static class ViewHolder {
        public ImageView imageView;
    }
}
