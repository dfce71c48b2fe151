/*
 * Backs the product list with one row per Product, showing its name, weight and drawable
 * thumbnail. Item ids are each product's index in the list given to the constructor, kept in
 * idMap, which is why the adapter reports stable ids. Rows are recycled through a ViewHolder
 * stored in the row view's tag.
 */
package com.priralin.apps.milkaapp.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.model.products.Product;

import java.util.HashMap;
import java.util.List;

public class ProductsListViewAdapter extends ArrayAdapter<Product> {
    private final Activity context;
    /**
     * Keyed by Product through its equals and hashCode; when two entries compare equal, the later
     * index overwrites the earlier one.
     */
    private HashMap<Product, Integer> idMap = new HashMap<Product, Integer>();

    public ProductsListViewAdapter(Activity context, int textViewResourceId,
                                   List<Product> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        for (int i = 0; i < objects.size(); ++i) {
            idMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        Product item = getItem(position);
        // Only products present at construction are in the map; unboxing a missing entry would
        // throw.
        return idMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from idMap rather than from list positions.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // On first use of a row view it is inflated and its child views are cached in a holder, so
        // recycled rows skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.product_list_item, null);

            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.product_list_item_name);
            holder.weight = (TextView) rowView.findViewById(R.id.product_list_item_weight);
            holder.image= (ImageView) rowView.findViewById(R.id.product_list_item_image);
            holder.arrowImage= (ImageView)rowView.findViewById(R.id.product_list_item_detail);

            rowView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        Product item = getItem(position);

        holder.name.setText(item.name);
        holder.weight.setText(item.weight);
        // With no thumbnail a row shows the layout's placeholder, also when it is recycled.
        if(item.thumbnail!=null){
            // A thumbnail name with no matching drawable resolves to 0, which clears the image.
            int resId=context.getResources().getIdentifier(item.thumbnail, "drawable", context.getPackageName());
            holder.image.setImageResource(resId);

        } else {
            holder.image.setImageResource(R.drawable.image_placeholder);
        }
        return rowView;
    }

    class ViewHolder {
        public TextView name;
        public TextView weight;
        public ImageView image;
        public ImageView arrowImage;
    }
}
