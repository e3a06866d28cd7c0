/*
 * Turns a list of payload JSON objects into spinner rows, using the same builder for the closed
 * view and for dropdown rows. Each call inflates a new payload_spinner view, which is not reused.
 * The name is set for every row, while the asset image, mode text and extra text are filled only
 * when the adapter was created for the payloadSpinner view. A failed key lookup or asset load
 * stops filling at that point and prints the stack trace.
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

public class PayloadSpinnerAdapter extends ArrayAdapter<JSONObject> {
    /**
     * View id passed in by the caller; compared with R.id.payloadSpinner to decide whether the
     * extra fields are filled.
     */
    private int viewId;

    public PayloadSpinnerAdapter(Context context, int viewId, ArrayList<JSONObject> list) {
        super(context, R.layout.payload_spinner, list);
        this.viewId = viewId;
    }

    @Override
    public JSONObject getItem(int position) {
        return super.getItem(position);
    }

    private void loadImage(int position, ImageView imageView) throws IOException, JSONException {
        // The asset path is a fixed prefix joined with a field of the item; the Drawable's source
        // name comes from another field.
        InputStream stream = getContext().getAssets().open(StringDecryptor.decrypt("")+getItem(position).getString(StringDecryptor.decrypt("")));
        Drawable d = Drawable.createFromStream(stream, "" + getItem(position).getString(StringDecryptor.decrypt("")));
        imageView.setImageDrawable(d);
        // The stream is closed only after the Drawable has been created from it.
        if (stream != null) {
            stream.close();
        }
    }

    private View createView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.payload_spinner, parent, false);
        TextView itemName = rootView.findViewById(R.id.PitemName);
        ImageView itemImage = rootView.findViewById(R.id.PitemImage);
        TextView textTest = rootView.findViewById(R.id.Ptest);
        TextView Pinfo_modo = rootView.findViewById(R.id.Pinfo_modo);
        // A JSONException from a missing key ends the block; fields set before it keep their text
        // and the rest stay as inflated.
        try {
            itemName.setText(getItem(position).getString(StringDecryptor.decrypt("")));
            if (viewId == R.id.payloadSpinner) {
                loadImage(position, itemImage);
				Pinfo_modo.setText(getItem(position).getString(StringDecryptor.decrypt("")));
				textTest.setText(getItem(position).getString(StringDecryptor.decrypt("")));
				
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
