/*
 * Backs a RecyclerView of building tiles, one row per TileItem in the shared tiles list. Each row
 * shows a title, hidden when empty, and a subtitle, or formatted content for inline tiles. A
 * trailing arrow appears only for types that open something. Tapping a row records an analytics
 * event, then acts on the tile's item type. html opens TileItemActivity, web opens a custom tab
 * and attachment opens an http(s) URL with ACTION_VIEW; inline and basic do nothing. Binding and
 * clicks both read the list directly, so changes to it need the usual adapter notifications.
 */
package com.garberen.android.ui.home.myunit.buildingtiles;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garberen.android.Application;
import com.garberen.android.model.TileItem;
import com.garberen.android.util.CrashReporter;
import com.garberen.android.util.CustomTabLauncher;
import com.garberen.android.util.DensityUtils;
import com.niido.niidomd.R;

import java.util.List;

/* package */ class TileListAdapter extends RecyclerView.Adapter<TileListAdapter.TileViewHolder> {
    /**
     * Used to start every tile destination from the holders' click handler.
     */
    private final Activity activity;
    /**
     * Public and assigned by reference in the constructor, not copied, so outside changes to this
     * list show up on the next bind or click.
     */
    public List<TileItem> tiles;

    /* package */ TileListAdapter(Activity activity, List<TileItem> tileList) {
        this.activity = activity;
        this.tiles = tileList;
    }

    @Override
    public TileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches row views itself.
        View rowView = inflater.inflate(R.layout.tile_item_list_row, parent, false);
        return new TileViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(TileViewHolder viewHolder, int position) {
        // position indexes tiles directly, so it must stay within tiles.size().
        viewHolder.bindTile(tiles.get(position));
    }

    @Override
    public int getItemCount() {
        return tiles.size();
    }

    /* package */ class TileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final View rowView;
        final TextView titleView;
        final TextView subtitleView;
        final ImageView arrowView;

        TileViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;

            titleView = rowView.findViewById(R.id.tile_item_title);
            subtitleView = rowView.findViewById(R.id.tile_item_subtitle);
            arrowView = rowView.findViewById(R.id.tile_item_row_arrow);

            // The holder is its own click listener, registered once at creation. The tile is
            // looked up again at click time, not stored when bound.
            rowView.setOnClickListener(this);
        }

        void bindTile(TileItem tile) {
            String title = tile.getTitle();
            // A null or empty title sets the view to GONE, so it takes no space in the row.
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            // Inline tiles show their content, cast to CharSequence and passed through
            // DensityUtils.formatInline, in place of the subtitle.
            if (tile.getItemType().equals("inline")) {
                CharSequence inlineHtml = DensityUtils.formatInline(tile.getContent());
                subtitleView.setText(inlineHtml);
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                String subtitle = tile.getSubtitle();
                subtitleView.setText(subtitle);
                if (TextUtils.isEmpty(subtitle)) {
                    subtitleView.setVisibility(View.GONE);
                } else {
                    subtitleView.setVisibility(View.VISIBLE);
                }
            }
            // INVISIBLE, not GONE, keeps the arrow's space, so text in rows without an arrow lines
            // up with rows that have one.
            if (tile.getItemType().equals("basic") || tile.getItemType().equals("inline")) {
                arrowView.setVisibility(View.INVISIBLE);
            } else {
                arrowView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            // The adapter position selects the tile from the current list; a tap while it is
            // unknown, as during a layout pass, does nothing.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            TileItem tile = tiles.get(position);
            // Recorded for every tile type, including those whose click does nothing.
            Application.trackEvent("Building Tile List Item", "View", tile.getTitle());

            switch (tile.getItemType()) {
                case "html": {
                    // Passes type, content and title; TileItemActivity renders the content.
                    activity.startActivity(TileItemActivity.newIntent(activity, tile.getItemType(), tile.getContent(), tile.getTitle()));
                    break;
                }
                case "web": {
                    CustomTabLauncher.openCustomTab(tile.getContent(), activity);
                    break;
                }
                case "attachment": {
                    String attachmentUrl = tile.getAttachmentUrl();
                    if (attachmentUrl.startsWith("http://") || attachmentUrl.startsWith("https://")) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse(attachmentUrl));
                        activity.startActivity(viewIntent);
                    }
                    break;
                }
                case "inline":
                case "basic":
                    break;
                // An unrecognised type opens nothing and is only logged.
                default:
                    CrashReporter.logMessage("Unknown tile type: " + tile.getItemType());
            }
        }
    }
}
