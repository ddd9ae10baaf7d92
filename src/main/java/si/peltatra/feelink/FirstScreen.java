/*
 * Screen that sets up the shared database, then saves the name typed into the text field as a new
 * user and reports the outcome in a toast; another handler opens the record editing screen.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Helper;

public class FirstScreen extends Activity {
	
	private EditText txtName;
	
	private Button btnOk;
	
	private Database _database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_screen);
		
		
		// The singleton must be initialized before getInstance is called, and the application
		// context outlives this activity.
		Database.initialize(this.getApplicationContext());
		_database = Database.getInstance();
		
		BindControls();
	}
	
	private void BindControls() {
		btnOk = (Button)findViewById(R.id.btnOK);
		txtName = (EditText)findViewById(R.id.txtName);
	}
	
	public void RegisterClicked(View v) {
		
	}
	public void btnOKClicked(View v) {
		String name = txtName.getText().toString();
		// The field is cleared before the insert, so the typed name is gone however the insert
		// ends.
		txtName.setText("");
		if (_database.insertUser(name)) {
			Helper.ShowToastMessage(this, "User succesfully inserted");
		}
		else {
			Helper.ShowToastMessage(this, "Error adding user");
		}
	}
	public void OpenNew(View v) {
		Intent i = new Intent(this, EditRecod.class);
		startActivity(i);
	}

}
