/*
 * Lists every stored user and deletes the tapped one from both the list and Database, then
 * rebuilds the list adapter so the row disappears.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.model.User;

public class EditRecod extends Activity {

	private Database _database;

	private ListView _listView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_recod);
		_database = Database.getInstance();


		_listView = (ListView)findViewById(R.id.listUsers);

		final List<User> users = _database.getAllUsers();

		final UsersArrayAdapter adapter = new UsersArrayAdapter(getApplicationContext(), R.id.cell_user, users);

		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView parent, View view, int position, long id) {
				User item = (User) parent.getItemAtPosition(position);
				Helper.Log("IZBRIŠEM: " + item.getUsername() + "position: " + position);

				// Both the list and the database are updated, and a new adapter is built from the
				// shortened list, because the old adapter's getView reads its own copy made at
				// construction.
				users.remove(item);

				_database.deleteUser(item.getId());

				UsersArrayAdapter a = new UsersArrayAdapter(getApplicationContext(), R.id.cell_user, users);
				_listView.setAdapter(a);
			}
		});

		_listView.setAdapter(adapter);
	}



	/**
	 * Renders each user's username into the cell_user TextView of a user_row layout, reusing
	 * recycled rows through a ViewHolder kept in the row's tag.
	 */
	private class UsersArrayAdapter extends ArrayAdapter<User> {
		List<User> _users = new ArrayList<User>();

		public UsersArrayAdapter(Context context, int textViewId,
								 List<User> objects) {
			super(context, textViewId, objects);

			// Copies the elements so that _users does not change when the caller's list does.
			for (int i = 0; i < objects.size(); i++) {
				_users.add(objects.get(i));
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if(convertView==null){
				// inflate the layout
				LayoutInflater inflater = (LayoutInflater) EditRecod.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.user_row, null);


				holder = new ViewHolder();

				holder.name = (TextView) convertView.findViewById(R.id.cell_user);


				convertView.setTag(holder);

			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}

			User item = _users.get(position);


			holder.name.setText(item.getUsername());
			holder.name.setTag(position);

			return convertView;
		}

		private class ViewHolder{
			TextView name;
		}
	}
}
