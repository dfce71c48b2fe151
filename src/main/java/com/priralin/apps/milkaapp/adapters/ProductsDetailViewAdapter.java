/*
 * Builds one detail page per Product for a ViewPager: name, drawable image, description, previous
 * and next arrows, and an info table with header, column titles, rows and two footers. Arrow taps
 * do not move the pager; they call the PageListener so the host can change the page. Table rows
 * are ProductInfoRow views, which turn the numbers in each value cell white by parsing the cell
 * text in getFormattedText.
 */
package com.priralin.apps.milkaapp.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.model.products.InfoDataRow;
import com.priralin.apps.milkaapp.model.products.Product;

import java.util.List;

public class ProductsDetailViewAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater layoutInflater;

    private PageListener pageListener=null;
    private List<Product> products;


    public ProductsDetailViewAdapter(Context context, List<Product> products, PageListener pageListener) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.products=products;
        this.pageListener=pageListener;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View page = layoutInflater.inflate(R.layout.product_detail_item, container, false);


        final Product productDetail=products.get(position);

        final TextView productName=(TextView)page.findViewById(R.id.product_detail_item_name);
        productName.setText(productDetail.name);

        if(productDetail.image!=null){
            // The image field names a drawable; getIdentifier returns 0 for an unknown name, which
            // leaves the ImageView empty.
            int resId=context.getResources().getIdentifier(productDetail.image, "drawable", context.getPackageName());
            ImageView image=(ImageView) page.findViewById(R.id.product_detail_item_image);
            image.setImageResource(resId);

        }

        ImageView prev=(ImageView) page.findViewById(R.id.product_detail_previous);
        // The arrows are raised above the page content so they stay on top. Their tags hold the
        // side and the position, so page 2 gets "left_2" and "right_2".
        prev.bringToFront();
        prev.setTag("left_" + position);
        ImageView nxt=(ImageView) page.findViewById(R.id.product_detail_next);
        nxt.bringToFront();
        nxt.setTag("right_" + position);

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener the arrows do nothing.
                if(pageListener!=null) pageListener.onPreviousPage();
            }
        });
        nxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageListener!=null) pageListener.onNextPage();
            }
        });



        final TextView description=(TextView)page.findViewById(R.id.product_detail_item_description);
        description.setText(productDetail.description);

        // Every page is inflated fresh, so the table starts empty and rows are not duplicated when
        // a page is rebuilt.
        populateInfoTable(productDetail, page);



        container.addView(page);

        return page;
    }



    private void populateInfoTable(Product product, View page){

        final TextView infoSection=(TextView)page.findViewById(R.id.product_detail_item_info_header);
        infoSection.setText(product.info.description);

        LinearLayout titlesLayout =(LinearLayout)page.findViewById(R.id.product_detail_item_info_tablelayout_titles);
        // The weight sum is 0.1 per column and each label weighs 0.1, so the columns share the
        // width equally: four columns give a sum of 0.4, and each label gets a quarter.
        titlesLayout.setWeightSum(product.info.data.columns.size() * 0.1f);
        int columnIndex=0;
        for(String title:product.info.data.columns){
            TextView label =new TextView(context);
            label.setText(title);
            // The first column title is left-aligned; the rest are centred.
            label.setGravity(columnIndex==0?Gravity.LEFT:Gravity.CENTER);
            label.setTextColor(ContextCompat.getColor(context, R.color.white));
            // getDimension already returns pixels, so the size is set in px to avoid scaling it
            // twice.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.product_detail_text_size_medium));
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,0.1f);
            label.setLayoutParams(params);
            titlesLayout.addView(label);
            columnIndex++;
        }

        TableLayout table=(TableLayout)page.findViewById(R.id.product_detail_item_info_tablelayout);
        // Each data row becomes one ProductInfoRow as wide as the table, added in list order.
        for(InfoDataRow row: product.info.data.rows){
            ProductInfoRow prow= new ProductInfoRow(context, row);
            TableRow.LayoutParams params=new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            prow.setLayoutParams(params);
            table.addView(prow);
        }

        final TextView info1=(TextView)page.findViewById(R.id.product_detail_item_footer1);
        info1.setText(product.info.footer1);
        final TextView info2=(TextView)page.findViewById(R.id.product_detail_item_footer2);
        info2.setText(product.info.footer2);

    }



    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public interface PageListener {
        void onNextPage();
        void onPreviousPage();
    }



    /**
     * A row must hold at least three values or get throws. Exactly three values pick the
     * three-cell layout and any other count picks the four-cell one, whose fourth cell is filled
     * only when there are exactly four.
     */
    class ProductInfoRow extends TableRow{
        public ProductInfoRow(Context context, InfoDataRow row) {

            super(context);
            final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with this as the root and attach set to true puts the cells directly
            // inside the row.
            final View itemView = inflater.inflate(row.data.size()==3 ? R.layout.product_detail_item_info_row3 : R.layout.product_detail_item_info_row4, this, true);

            TextView item1=(TextView)itemView.findViewById(R.id.product_detail_item_1);
            // The first cell is set as plain text; the value cells go through getFormattedText.
            item1.setText(row.data.get(0));
            TextView item2=(TextView) itemView.findViewById(R.id.product_detail_item_2);
            item2.setText(getFormattedText(row.data.get(1)), TextView.BufferType.SPANNABLE);
            TextView item3=(TextView)itemView.findViewById(R.id.product_detail_item_3);
            item3.setText(getFormattedText(row.data.get(2)), TextView.BufferType.SPANNABLE);
            if(row.data.size()==4) {
                TextView item4 = (TextView) itemView.findViewById(R.id.product_detail_item_4);
                item4.setText(getFormattedText(row.data.get(3)), TextView.BufferType.SPANNABLE);
            }

        }

        /**
         * Wraps the numeric parts of a cell in white font tags through Html.fromHtml. Take "100 g
         * = 25 %", where '=' is past the start. The part before '=', less the character just
         * before it, is "100 g", which splits at its first space into "100" and "g". The part
         * after '=' gives "25" and "%", so "100" and "25" turn white. Without '=', text with a 'g'
         * after the first character, such as "3.5 g", splits into a white "3.5" plus "g". Any
         * other text is white as a whole.
         */
        @SuppressWarnings("deprecation")
        private Spanned getFormattedText(String text){
            try {
                if (text.indexOf('=') > 0) {
                    String subText=text.substring(0,text.indexOf('=')-1).trim();
                    String head=subText.substring(0,subText.indexOf(' ')).trim();
                    String head2=subText.substring(subText.indexOf(' ')).trim();

                    subText=text.substring(text.indexOf('=')+1).trim();
                    String tail=subText.substring(0,subText.indexOf(' ')).trim();
                    String tail2=subText.substring(subText.indexOf(' ')).trim();



                        return Html.fromHtml("<font color='#ffffff'>" + head + "</font>" + " " + head2 + " = "+
                                "<font color='#ffffff'>" + tail + "</font>" + " " + tail2);
                } else if (text.indexOf("g")>0 || text.indexOf("mg")>0) {
                    String tail=text.substring(0,text.indexOf(' ')).trim();
                    String tail2=text.substring(text.indexOf(' ')).trim();
                    return Html.fromHtml( "<font color='#ffffff'>" + tail + "</font>" + " " + tail2);
                }
                else{
                    return Html.fromHtml("<font color='#ffffff'>" + text + "</font>");

                }
            }catch(Exception e){
                    // Any parse failure falls back to the whole text in white. For example, "5g"
                    // has no space, so indexOf returns -1 and substring throws.
                    return Html.fromHtml("<font color='#ffffff'>" + text + "</font>");
            }
        }
    }
}
