/*
 * Backs a list view with a list of maps, one row per map. Each row shows the map's "phone" value
 * as text and its "photo" value as an image. A null list behaves as empty for count, item and id.
 */
package cn.selvatia;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactAdapter extends BaseAdapter {
	Context context;
	ArrayList<HashMap<String, Object>> contactmap;
	public ContactAdapter(Context context,ArrayList<HashMap<String, Object>> contactmap){
		this.context=context;
		this.contactmap=contactmap;
	}
	@Override
	public int getCount() {
		return contactmap==null?0:contactmap.size();
	}

	@Override
	public Object getItem(int position) {
		return contactmap==null?null:contactmap.get(position);
	}

	@Override
	public long getItemId(int position) {
		return  contactmap==null?0:position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		View view = LayoutInflater.from(context).inflate(R.layout.contactview, null);
		TextView name = (TextView)view.findViewById(R.id.contact_phone);
		ImageView photo = (ImageView)view.findViewById(R.id.photo);
		HashMap<String, Object> map = contactmap.get(position);
		String nametext = map.get("phone").toString();
		if (nametext==null) {
			nametext="";
		}
		// The photo entry must be a Bitmap or null for this cast to succeed.
		Bitmap bitmap = (Bitmap) map.get("photo");
		name.setText(nametext);
		photo.setImageBitmap(bitmap);
		return view;
	}

}
