/*
 * A demo activity with four buttons. Three of them open FileBrowserActivity through
 * IntentCreator.FileSystem.openFileBrowser, in single-file, multiple-files and single-folder
 * choice mode, and the fourth starts SplashScreenActivity. The three browser launches all use
 * request code 1. Their results come back to onActivityResult, which reads the location and
 * path-list extras and writes them to the debug log.
 */
package com.calmetra.wmc.filebrowser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

public class ExampleOfFileBrowserUsage extends FragmentActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_browser_teste_activity);

        /*
         * -- Single file choice --
         */
        Button btn_single_file = (Button) findViewById(R.id.btn_single_file_browser);
        btn_single_file.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The three boolean arguments are identical for all three buttons. Only the choice
                // mode differs between them.
                Intent fileBrowser = IntentCreator.FileSystem.openFileBrowser(ExampleOfFileBrowserUsage.this,
                        FileBrowserActivity.FileBrowserChoiceMode.SINGLE_FILE, true, true, false);
                // Every browser launch shares request code 1, so onActivityResult cannot tell
                // which button produced a result. Only the extras differ.
                startActivityForResult(fileBrowser, 1);
            }
        });

        /*
         * -- Multiple file choice --
         */
        Button btn_multiple_files = (Button) findViewById(R.id.btn_multiple_file_browser);
        btn_multiple_files.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent fileBrowser = IntentCreator.FileSystem.openFileBrowser(ExampleOfFileBrowserUsage.this,
                        FileBrowserActivity.FileBrowserChoiceMode.MULTIPLE_FILES, true, true, false);
                startActivityForResult(fileBrowser, 1);
            }
        });

        /*
         * -- Folder choice --
         */
        Button btn_single_dir = (Button) findViewById(R.id.btn_single_dir_browser);
        btn_single_dir.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent fileBrowser = IntentCreator.FileSystem.openFileBrowser(ExampleOfFileBrowserUsage.this,
                        FileBrowserActivity.FileBrowserChoiceMode.SINGLE_DIR, true, true, false);
                startActivityForResult(fileBrowser, 1);
            }
        });

        Button btn_start = (Button) findViewById(R.id.btn_teste_joyn);
        btn_start.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Plain launch with no result expected, so nothing from this activity reaches
                // onActivityResult.
                Intent i = new Intent(ExampleOfFileBrowserUsage.this, SplashScreenActivity.class);
                startActivity(i);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for any other request code are ignored.
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                // The key has to match the one FileBrowserActivity writes. For a single-file pick
                // this extra holds the chosen file's absolute path.
                String location = data
                        .getStringExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION");
                // For a single-file pick, FileBrowserActivity puts a one-element list here holding
                // the same absolute path as the location extra.
                ArrayList<String> paths = data
                        .getStringArrayListExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_PATHS");
                ReportManagerAPI.debug("result", "=== Result OK ===");

                ReportManagerAPI.debug("result", " > current location or selected file/dir: " + location);
                ReportManagerAPI.debug("result", "> Total selected files: " + paths.size());

                for (String path : paths)
                {
                    ReportManagerAPI.debug("result", ">> " + path);
                }
            }
            // FileBrowserActivity sends RESULT_CANCELED when the back key is pressed at its root
            // directory.
            if (resultCode == RESULT_CANCELED)
            {
                ReportManagerAPI.debug("result", "=== Result CANCEL ===");
            }
        }

    }
}
