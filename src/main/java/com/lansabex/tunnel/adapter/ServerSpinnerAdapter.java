/*
 * Turns a list of server JSON objects into spinner rows, using the same builder for the closed
 * view and for dropdown rows. Each call inflates a new spinner_item view. The name is shown, or
 * the auto string resource when it equals a fixed marker value. When the adapter was created for
 * the serverSpinner view, the row also gets an asset image and a second text, which shows the
 * random string resource when it equals another marker. A failed lookup stops filling at that
 * point and prints the stack trace.
 */
package com.lansabex.tunnel.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansabex.tunnel.R;
import com.lansabex.tunnel.StringDecryptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerSpinnerAdapter extends ArrayAdapter<JSONObject> {
    /**
     * View id passed in by the caller; only R.id.serverSpinner turns on the image and the second
     * text.
     */
    private int viewId;
    
    public ServerSpinnerAdapter(Context context, int viewId, ArrayList<JSONObject> list) {
        super(context, R.layout.spinner_item, list);
        this.viewId = viewId;
    }
    
    @Override
    public JSONObject getItem(int position) {
        return super.getItem(position);
    }
    
    private void loadImage(int position, ImageView imageView) throws IOException, JSONException {
        // The asset path is a fixed prefix plus an item field; the Drawable's source name comes
        // from another item field.
        InputStream stream = getContext().getAssets().open(StringDecryptor.decrypt("")+getItem(position).getString(StringDecryptor.decrypt("")));
        Drawable d = Drawable.createFromStream(stream, "" + getItem(position).getString(StringDecryptor.decrypt("")));
        imageView.setImageDrawable(d);
        // The stream is closed only after the Drawable has been decoded from it.
        if (stream != null) {
            stream.close();
        }
    }

    private View createView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so a new row is inflated on every call.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, parent, false);
        TextView itemName = rootView.findViewById(R.id.itemName);
        ImageView itemImage = rootView.findViewById(R.id.itemImage);
        TextView textTest = rootView.findViewById(R.id.test);
        try {
            String name = getItem(position).getString(StringDecryptor.decrypt(""));
            // A name equal to the marker value is replaced by the localized auto label instead of
            // being shown as stored.
            if(name.equals(StringDecryptor.decrypt(""))) {
                itemName.setText(R.string.auto);
            }
            else {
                itemName.setText(name);
            }
            
            if (viewId == R.id.serverSpinner) {
                loadImage(position, itemImage);
                String test = getItem(position).getString(StringDecryptor.decrypt(""));
				            // A value equal to this marker shows the localized random label, and
				            // any other value is shown as stored.
				            if(test.equals(StringDecryptor.decrypt(""))) {
                    textTest.setText(R.string.random);
                }
                else {
                    textTest.setText(test);
                }
			}
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }
}
