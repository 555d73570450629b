/*
 * Shows a help screen as a list in which each row pairs a text from the help_array string resource
 * with the drawable at the same index in iconic_help_array. onCreate builds the IconicHelp list
 * once through getHelpData and hands it to HelpIconicAdapter. The adapter's getView inflates
 * row_help_iconic, caches the row's views in a ViewHolder tag and fills them from that same list
 * field. The app bar home button closes the activity.
 */
package com.fenteno.questn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenteno.anyac.R;

import java.util.ArrayList;
import java.util.List;

public class HelpUsedImageActivity extends AppCompatActivity {

	private ListView lstv;
	private List<IconicHelp> list;
	/**
	 * Loop counter used only by getHelpData; after the loop it equals the number of help strings.
	 */
	private int i=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help_used_image);
		lstv=(ListView)findViewById(R.id.listView1);
		// This only makes the home button clickable; onOptionsItemSelected handles the click.
		getSupportActionBar().setHomeButtonEnabled(true);// Enable options in AppBar

		// Kept in a field because getView reads rows straight from it, so it must be filled before
		// the adapter is attached.
		list = getHelpData(); 

		HelpIconicAdapter adapter = new HelpIconicAdapter(this, R.layout.row_help_iconic, list);
		lstv.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated here, so the returned menu stays empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean Status=true;
		int id = item.getItemId();
		// The settings id is consumed with true; any other id, including home after finish(), gets
		// the result of the superclass.
		if (id == R.id.action_settings) {
			Status= true;
		}else {
			if (id == android.R.id.home) {
				finish();
			}
			Status= super.onOptionsItemSelected(item);
		}
		return Status;
	}

	private List<IconicHelp> getHelpData(){
		List<IconicHelp> list = new ArrayList<>();

		String[] str = getResources().getStringArray(R.array.help_array);
		TypedArray ta=getResources().obtainTypedArray(R.array.iconic_help_array);
		
		IconicHelp ih;
		// The string count sets the row count, so with 5 strings and 3 icons there are 5 rows and
		// the last 2 get no icon.
		for(i=0;i<str.length;i++){
			ih=new IconicHelp();
			if(i<ta.length())
				ih.setIcon(ta.getDrawable(i));
			ih.setHelpText(str[i]);
			list.add(ih);
		}
		// Every drawable has already been read, and the TypedArray must not be touched after
		// recycle.
		ta.recycle();
		return list;
	}

	private class IconicHelp{
		String helpText;
		Drawable icon;
		public String getHelpText() {
			return helpText;
		}
		public void setHelpText(String helpText) {
			this.helpText = helpText;
		}
		public Drawable getIcon() {
			return icon;
		}
		public void setIcon(Drawable icon) {
			this.icon = icon;
		}
	}

	/**
	 * Stored as the row's tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView helpText;
		ImageView img;
	}

	private class HelpIconicAdapter extends ArrayAdapter<IconicHelp>{
		private Context ctx;
		public HelpIconicAdapter(Context context, int resource,List<IconicHelp> objects) {
			super(context, resource, objects);
			ctx=context;
		}
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				try {
					LayoutInflater inflater = (LayoutInflater)ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
					convertView = inflater.inflate(R.layout.row_help_iconic, parent, false);
					holder = new ViewHolder();
					holder.helpText=(TextView)convertView.findViewById(R.id.textView1);
					holder.img=(ImageView)convertView.findViewById(R.id.imageView1);
					convertView.setTag(holder);
				} catch (Exception e1) {
					System.out.println(e1);
				}
			}
			else {
				try {
					// A recycled row already carries the holder set when it was inflated.
					holder = (ViewHolder) convertView.getTag();
				} catch (Exception e1) {
					e1.printStackTrace();
					// If the tag cannot be cast, the recycled row is returned without new data.
					return convertView;
				}
			}
			try {
				// A null icon clears the image view, so rows without an icon show no image.
				holder.helpText.setText(list.get(position).getHelpText());
				holder.img.setImageDrawable(list.get(position).getIcon());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return  convertView;
		}
	}
}
