package com.calmetra.wmc.debugtools;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Collects the native library's log files (files/logs) and opens an e-mail composer with them as
 * the message text.
 */
public class LogSenderTask extends AsyncTask<Void, Void, String> {

    /** Keeps the message within what mail apps accept in an extra. */
    private static final int MAX_LOG_CHARS = 200000;

    private final Activity mActivity;

    public LogSenderTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        StringBuilder text = new StringBuilder();
        File[] logs = new File(mActivity.getFilesDir(), "logs").listFiles();
        if (logs != null) {
            for (File log : logs) {
                text.append("==== ").append(log.getName()).append('\n');
                try {
                    text.append(read(log));
                } catch (IOException e) {
                    text.append(e).append('\n');
                }
            }
        }
        // The newest lines are at the end of the logs, so a long text keeps its end.
        return text.length() > MAX_LOG_CHARS ? text.substring(text.length() - MAX_LOG_CHARS) : text.toString();
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return new String(data, 0, n, "UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(String logs) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getPackageName() + " logs");
        intent.putExtra(Intent.EXTRA_TEXT, logs);
        mActivity.startActivity(Intent.createChooser(intent, null));
    }
}
