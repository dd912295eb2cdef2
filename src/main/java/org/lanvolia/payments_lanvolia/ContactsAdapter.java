/*
 * Shows contacts stored as encoded strings, each parsed into a picture URI, name and number, with
 * either a photo or a coloured circle holding the name's initial. A letter header appears only
 * where the name's first letter differs from the previous entry's. ContactFilter does a
 * case-insensitive prefix match on names. publishResults swaps the shown list and sets
 * filterState, then notifyDataSetChanged triggers getView again. Rows built while the full list is
 * shown are cached by position and returned on later calls. While a filter narrows the list, rows
 * are rebuilt each time and not stored.
 */
package org.lanvolia.payments_lanvolia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lanvolia.R;

import app.sip.contact.ContactLookup;

public class ContactsAdapter extends BaseAdapter implements Filterable {



	LayoutInflater inflater;
	Context context;
	ContactFilter filter;
	private ContactViewHolder holder;
	ContactLookup colorPicker;
	String currentLetter = "";
	List<String> allContacts;
	List<String> displayedContacts;
	/**
	 * Rows are keyed only by position and the map is never cleared, so a cached row is reused
	 * whenever filterState is back at 0 and that position is asked for again.
	 */
	Map <Integer, View> viewCache = new HashMap<Integer, View>();
	// 10 while a filter narrows the list; cached rows are not used then
	int filterState = 0;

	/**
	 * Both lists start as the same object; filtering only ever replaces displayedContacts, so
	 * allContacts keeps the full set to search from.
	 */
	public ContactsAdapter(Context context,List<String> list,ContactLookup colorPicker){

        this.context = context;
        this.displayedContacts = list;
        this.allContacts = list;
        this.colorPicker = colorPicker;
	}

	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new ContactFilter();
		
		return filter;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
				
		// A cached row skips inflating, parsing and bitmap loading entirely.
		if(viewCache.containsKey(position) && filterState!=10){
			return viewCache.get(position);
			
		}else{
			
			inflater = (LayoutInflater) context.
		            		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Bitmap photo = null;
			holder = new ContactViewHolder();

			View currentRow = inflater.inflate(R.layout.custom_contact_trans, parent, false);
			
			holder.nameText 	= (TextView) currentRow.findViewById(R.id.conName);
			holder.numberText 	= (TextView) currentRow.findViewById(R.id.conNumber);
			holder.imageView 	= (ImageView) currentRow.findViewById(R.id.conImages);
			holder.noNameText	= (TextView) currentRow.findViewById(R.id.contact_pic_noName);
			holder.letterText   = (TextView) currentRow.findViewById(R.id.letter_index);
			
			// entries look like "<picture uri or nopic>#_@<name>;@><number>"
			String tag = displayedContacts.get(position);

			// The separators are 3 characters long, hence +3. For example "nopic#_@Anna;@>555"
			// gives picUrl "nopic", name "Anna", number "555". An entry lacking either separator
			// makes indexOf return -1 and substring throw.
			String picUrl = tag.substring(0, tag.indexOf("#_@"));
			String name	  = tag.substring(tag.indexOf("#_@")+3, tag.indexOf(";@>"));
			String number = tag.substring(tag.indexOf(";@>")+3);

			// Without a picture, the initial is drawn on an oval filled with a colour that
			// colorPicker picks from the name length and Color.parseColor reads. The name must be
			// non-empty because charAt(0) is read here and below.
			if(picUrl.equals("nopic")){
				holder.imageView.setVisibility(View.GONE);
				holder.noNameText.setVisibility(View.VISIBLE);
				ShapeDrawable oval = new ShapeDrawable();
				oval.setShape(new OvalShape());
				oval.getPaint().setColor(Color.parseColor(colorPicker.getAvatarColor(name.length())));
				holder.noNameText.setBackgroundDrawable(oval);
				holder.noNameText.setText(String.valueOf(name.charAt(0)).toUpperCase());

			}else{
				holder.imageView.setVisibility(View.VISIBLE);
				holder.noNameText.setVisibility(View.GONE);
				// If loading fails, photo stays null, and the image view stays visible with no
				// bitmap set.
				try {
					photo = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(picUrl));
				} catch (IOException e) {

				}
				if (photo != null) {
					holder.imageView.setImageBitmap(photo);  
				}
			}
			
			
			
			// The letter is compared with the entry at the previous position, so headers do not
			// depend on the order in which rows are built.
			currentLetter = String.valueOf(name.charAt(0)).toUpperCase();
			// Example: previous entry "Anna" and current "Alex" both give "A", so the header is
			// hidden. INVISIBLE keeps its space, so names stay aligned with rows that do show a
			// letter.
			if(position == 0 || !currentLetter.equals(letterAt(position - 1))){
				holder.letterText.setVisibility(View.VISIBLE);
				holder.letterText.setText(currentLetter);
			}else{
				holder.letterText.setVisibility(View.INVISIBLE);
			}

			holder.nameText.setText(name);	
			holder.numberText.setText(number);
			currentRow.setTag(holder);

			if(filterState!=10){
				viewCache.put(position, currentRow);
			}
			
			return currentRow;
		}
	}


	@Override
	public int getCount() {
		return displayedContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return displayedContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal string, so duplicate entries share an id. For example,
		// equal entries at positions 2 and 5 both report id 2.
		return displayedContacts.indexOf(getItem(position));
	}
	
	/**
	 * Giving each position its own view type keeps the list from passing one position's row to
	 * another as convertView. getViewTypeCount must be at least 1, hence the Math.max for an empty
	 * list.
	 */
	@Override
    public int getItemViewType(int position) {
        return position;
    }
  
    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

	/**
	 * Reads the character right after "#_@", the name's first letter, so it matches how getView
	 * derives currentLetter.
	 */
	private String letterAt(int position){
		String tag = displayedContacts.get(position);
		return String.valueOf(tag.charAt(tag.indexOf("#_@")+3)).toUpperCase();
	}

    @SuppressWarnings("unchecked")
	private class ContactFilter extends Filter {
    	
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();        
            if (constraint != null && constraint.length() > 0) {  
            	List<String> filterList=new ArrayList<String>();  
                String search, target;
                String sname;
            	for (int i = 0; i < allContacts.size(); i++) {

                    search = allContacts.get(i).toUpperCase();
                    target = constraint.toString().toUpperCase();
            		sname = search.substring(search.indexOf("#_@")+3, search.indexOf(";@>"));
                    // Only the name part is compared, both sides upper-cased. For example
                    // constraint "an" becomes "AN", which matches "ANNA" but not "JOAN". Entries
                    // are added in their original form, not upper-cased.
                    if (sname.length() >= target.length() && sname.subSequence(0, target.length()).equals(target)) {    
                    	filterList.add(allContacts.get(i));    
                    }  
                }  
            	
                results.count = filterList.size();  
                results.values = filterList;
            } else {  
            	// An empty or null constraint hands back the full list object itself.
            	results.count = allContacts.size();  
                results.values = allContacts;  
            }  
            return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			displayedContacts = (ArrayList<String>) results.values; 
			
			// Only the size is compared: a constraint that matches every contact also sets 0, so
			// cached rows are used again. For example, 3 of 50 matching sets 10.
			if(displayedContacts.size() == allContacts.size()) filterState = 0; 
			else filterState = 10;
			
			currentLetter = "";
			notifyDataSetChanged();
		}
    }

	private class ContactViewHolder{
		public  TextView nameText;
		public  TextView numberText;
		public  ImageView imageView;
		public  TextView noNameText;
		public  TextView letterText;
	}
}
