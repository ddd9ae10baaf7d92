/*
 * Shows the app's terms text, read from the bundled asset "terms.txt", under a title bar whose
 * left button closes the screen. onCreate inflates the layout, then BindControls sets up the title
 * bar and text view, and only then ReadTerms fills that view. The order matters because ReadTerms
 * writes into _txtTerms, which BindControls assigns.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.Settings;

public class TermsActivity extends Activity
{
    // Title Bar
    TitleBar _titleBar;
    TextView _txtTerms;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        BindControls();
        ReadTerms();
    }

    private void BindControls()
    {
        Settings.GetAppTypeface("regular");
        Typeface light = Settings.GetAppTypeface("light");

        // Bind Title Bar
        _titleBar = (TitleBar)findViewById(R.id.titleBarTerms);
        _titleBar.setLeftButtonText("");
        _titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener()
        {
            @Override
            public void onCustomClick(View v, int position)
            {
                // Only the left (back) button has an action; any other button position is ignored.
                if(position == TitleBar.BUTTON_LEFT) finish();
            }
        });

        _txtTerms = (TextView) findViewById(R.id.txtTermsTxt);
        // The terms text uses the app's light typeface.
        _txtTerms.setTypeface(light);
    }

    private void ReadTerms()
    {
        AssetManager am = getApplicationContext().getAssets();
        InputStream ins = null;

        try
        {
            ins = am.open("terms.txt");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Read raw file into string
        DataInputStream in = new DataInputStream(ins);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        String strLine;
        // The text starts with a newline, and each line read gets one after it, so the lines "a"
        // and "b" become "\na\nb\n", leaving a blank first line.
        String output = "\n";
        try
        {
            // readLine strips each line ending, and the loop adds back a plain "\n", so the file's
            // own line endings are not kept.
            while ((strLine = br.readLine()) != null)
            {
                output += strLine + "\n";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            // Closing the outer stream is the only close done here.
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Output the string to the textview
        _txtTerms.setText(output);
    }
}
