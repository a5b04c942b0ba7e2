/*
 * Shows a list of three languages, marks the saved one, and on a tap saves the chosen language
 * code, switches the app locale and restarts Home in a new task. onCreate turns the stored code
 * into a row index, pos, which the adapter reads to place the check mark. The click handler writes
 * the same preference key, so the codes and row order in both places must match.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

public class Languages extends Activity {
	ListView list;
	
	/**
	 * Index of the saved language; it stays 0 when no code or an unknown code is stored, so
	 * English is marked then.
	 */
	int pos;
	/**
	 * Row order must match the index-to-code mapping, with 0 for "en", 1 for "ru" and 2 for "es".
	 */
	String[] languages = {"English", "Russian", "Spanish"};
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		list = findViewById(R.id.list);
		
		SharedPreferences sp = getSharedPreferences(CommonUtilities.SP, MODE_PRIVATE);
		if(sp.getString("current_language","").equals("en")){
			pos = 0;
		}else if(sp.getString("current_language","").equals("ru")){
			pos = 1;
		}else if(sp.getString("current_language","").equals("es")){
			pos = 2;
		}
		
		list.setAdapter(new LanguageListAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				SharedPreferences sp = getSharedPreferences(CommonUtilities.SP, MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				Locale myLocale = null;
				if(pos == 0){
					myLocale = new Locale("en");
					editor.putString("current_language","en");
				}else if(pos == 1){
					myLocale = new Locale("ru");
					editor.putString("current_language","ru");
				}else if(pos == 2){
					myLocale = new Locale("es");
					editor.putString("current_language","es");
				}
				// commit writes the preference at once, before the activity is replaced below.
				editor.commit();

				Locale.setDefault(myLocale);
				Configuration config = new Configuration();
				config.locale = myLocale;
				getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
				
				// NEW_TASK together with CLEAR_TASK drops the existing back stack, so screens
				// built in the old locale are created again.
				startActivity(new Intent(Languages.this,Home.class).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				finish();
			}
		});
		
	}


	class LanguageListAdapter extends BaseAdapter{
		public LanguageListAdapter(){

		}

		@Override
		public int getCount() {
			return languages.length;
		}
		@Override
		public Object getItem(int i) {
			return i;
		}
		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.language_item,null);
			TextView lang = view.findViewById(R.id.language);
			ImageView selected = view.findViewById(R.id.selected);
			lang.setText(languages[i]);
			Log.d("pos", ">>"+pos);
			// Only the row whose index equals the saved pos shows the check mark.
			if(pos == i){
				selected.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}
	
}
