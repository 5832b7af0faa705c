/*
 * Shows a list of colour options as sized tiles, each with a background image and a tinted
 * indicator. On bind, a row whose name equals the stored "overlay_color_name" preference shows its
 * selection markers and records its position in the static pos. A click hands the item's
 * temp_color and name to the ItemSelected callback. The adapter never writes the preference
 * itself, so the marker only moves after the preference changes and the rows are bound again.
 */
package com.jalnelor.blurlightfiltering.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnelor.blurlightfiltering.R;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_Prefs;

import java.util.ArrayList;

public class BlueFilter_TemperatureItems extends RecyclerView.Adapter<BlueFilter_TemperatureItems.ViewHolder> {
    Context context;
    ArrayList<OverlayItemsModel> listShown;
    ItemSelected itemSelected;
    View view ;
    LinearLayout.LayoutParams liLayoutParams = null;
    SharedPreferences sp;
    /**
     * Static and shared by every adapter instance. It holds the position of the matching row bound
     * most recently, and it is never reset when no row matches.
     */
    public static int pos ;

    public BlueFilter_TemperatureItems(Context context, ArrayList<OverlayItemsModel> listShown, ItemSelected itemSelected) {
        this.context = context;
        this.listShown = listShown;
        this.itemSelected = itemSelected;
        sp = BlueFilter_Prefs.get(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each inflated row overwrites this field, so it only ever refers to the latest one.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_tempareture, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindingDatas(holder,position);
    }

    @Override
    public int getItemCount() {
        return listShown.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image_bg, main_image, selection_indicator, selection_done;
        LinearLayout itemContainer;

        public ViewHolder(final View itemView) {
            super(itemView);
            selection_done = itemView.findViewById(R.id.selection_done);
            selection_indicator = itemView.findViewById(R.id.selection_indicator);
            image_bg = itemView.findViewById(R.id.image_bg);
            main_image = itemView.findViewById(R.id.main_image);
            itemContainer = itemView.findViewById(R.id.item_container);
            // The shared liLayoutParams field is reused for every holder. Each tile is a fifth of
            // the screen width wide and a quarter of it high: on a 1080 px wide screen that gives
            // 216 x 270 px.
            liLayoutParams = (LinearLayout.LayoutParams) itemContainer.getLayoutParams();
            liLayoutParams.width = context.getResources().getDisplayMetrics().widthPixels/5;
            liLayoutParams.height = context.getResources().getDisplayMetrics().widthPixels/4;
            itemContainer.setLayoutParams(liLayoutParams);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not when the row was bound, so
                    // the item reported is the one at the row's current place.
                    itemSelected.itemclicked(listShown.get(getAdapterPosition()).getTemp_color(),listShown.get(getAdapterPosition()).getName());
                }
            });
        }


        private void bindingDatas(ViewHolder holder, int pos) {
            image_bg.setImageResource(listShown.get(pos).getColor_id());
            selection_indicator.setColorFilter(context.getResources().getColor(listShown.get(pos).getSel_color_id()));
            // The preference is read again on every bind and defaults to "2900K" when nothing is
            // stored. Only a row whose name equals it shows both markers.
            if(sp.getString("overlay_color_name","2900K").equals(listShown.get(getAdapterPosition()).getName())){
                selection_indicator.setVisibility(View.VISIBLE);
                selection_done.setVisibility(View.VISIBLE);
                BlueFilter_TemperatureItems.pos = pos;
            }else {
                selection_indicator.setVisibility(View.GONE);
                // The indicator is removed from layout, while the done mark keeps its space but is
                // hidden.
                selection_done.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Gets the clicked item's temp_color and name. An implementer must store the choice and rebind
     * rows for the marker to follow.
     */
    public interface ItemSelected {
        void itemclicked(int temp_color, String name);
    }

    /**
     * color_id is used as an image resource, sel_color_id as a colour resource for the tint, and
     * temp_color is passed unchanged to the callback.
     */
    public static class OverlayItemsModel {

        int color_id;
        int sel_color_id;
        int temp_color;
        String name;

        public OverlayItemsModel(String name, int color_id,int sel_color_id,int temp_color) {
            this.name = name;
            this.color_id = color_id;
            this.sel_color_id = sel_color_id;
            this.temp_color = temp_color;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getColor_id() {
            return color_id;
        }

        public void setColor_id(int color_id) {
            this.color_id = color_id;
        }

        public int getSel_color_id() {
            return sel_color_id;
        }

        public void setSel_color_id(int sel_color_id) {
            this.sel_color_id = sel_color_id;
        }

        public int getTemp_color() {
            return temp_color;
        }

        public void setTemp_color(int temp_color) {
            this.temp_color = temp_color;
        }
    }

}
