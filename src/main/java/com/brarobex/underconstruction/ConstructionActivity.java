/*
 * Shows a background image that opens a link when tapped, and refreshes both from a remote server.
 * onCreate parses the bundled raw config and starts ConstructionTask. The task first shows any
 * image cached in the external cache directory. On a background thread it then prefers a
 * previously saved config over the bundled one, fetches a fresh config from that config's
 * serverUrl, downloads the new image and saves the config. onPostExecute redisplays the cached
 * image and updates the click link, sharing the "config" and "bg" cache files with the activity.
 */
package com.brarobex.underconstruction;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class ConstructionActivity extends Activity implements View.OnClickListener
{
    /**
     * File name in the external cache directory of the last config whose image downloaded
     * successfully; written by doInBackground and read by loadConstruction.
     */
    static final String CONFIG_JSON = "config";
    /**
     * File name in the external cache directory of the background image that loadCachedImage
     * decodes.
     */
    static final String BACKGROUND_NAME = "bg";
    private static final String TAG = "Construction";
    private ConstructionTask mTask;
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<Construction> adapter = moshi.adapter(Construction.class);

        try
        {
            // If the bundled resource cannot be read or parsed, the activity finishes, so the task
            // never starts without a config.
            Construction config = adapter.fromJson(new Buffer().readFrom(getResources().openRawResource(R.raw.config)));
            setContentView(R.layout.activity_construction);
            mImageView = findViewById(R.id.background);
            // The link is kept in the view's tag so onClick can read it and onPostExecute can
            // replace it with a newer config's link.
            mImageView.setTag(R.id.link, config.link);
            mImageView.setOnClickListener(this);

            mTask = new ConstructionTask();
            mTask.execute(config);
        }
        catch(IOException e)
        {
            Log.e(TAG, "Failed to load bundled resources, " + e.getMessage());
            finish();
        }
    }

    private void loadCachedImage()
    {
        // On first run the file is absent, decodeFile yields null, and the current image stays.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(getExternalCacheDir(), BACKGROUND_NAME).getAbsolutePath());
        if(bitmap != null)
            mImageView.setImageBitmap(bitmap);
        else
            Log.w(TAG, "Decoded file is null");
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // mTask stays null when onCreate finished early; cancel(false) lets a running fetch
        // complete but AsyncTask then skips onPostExecute.
        if(mTask != null)
            mTask.cancel(false);
    }

    @Override
    public void onClick(View v)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse((String)v.getTag(R.id.link)));
        startActivity(i);
    }

    class ConstructionTask extends AsyncTask<Construction, Void, Construction>
    {
        private OkHttpClient mClient;

        /**
         * Built lazily and reused for both the config request and the image download, with only
         * the connect timeout shortened to five seconds.
         */
        OkHttpClient getClient()
        {
            if(mClient == null)
            {
                mClient = new OkHttpClient();
                mClient.setConnectTimeout(5, TimeUnit.SECONDS);
            }

            return mClient;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before any network work, so a previously cached image appears
            // at once.
            loadCachedImage();
        }

        @Override
        protected Construction doInBackground(Construction... params)
        {
            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<Construction> adapter = moshi.adapter(Construction.class);
            Construction config = params[0];

            // A saved config from an earlier successful fetch wins over params[0], the bundled
            // one, so its serverUrl is queried.
            Construction prev = loadConstruction(adapter);
            if(prev != null)
            {
                Log.d(TAG, "Found previous config");
                config = prev;
            }

            try
            {
                // On a non-success response, an IOException or a failed image download, the
                // bundled or saved config is returned and the screen keeps its previous link.
                Request request = new Request.Builder().url(config.serverUrl).build();
                Response response = getClient().newCall(request).execute();
                try
                {
                    if(response.isSuccessful())
                    {
                        Log.d(TAG, "Successful fetch of new config");
                        BufferedSource source = response.body().source();
                        Construction construction = adapter.fromJson(source);
                        // The new config is only adopted once its image is cached
                        if(downloadToFile(construction.imageUrl, new File(getExternalCacheDir(), BACKGROUND_NAME)))
                        {
                            Log.d(TAG, "Downloaded new image");
                            // Written only after the image is cached, so the saved config and the
                            // cached image always belong together.
                            BufferedSink sink = Okio.buffer(Okio.sink(new File(getExternalCacheDir(), CONFIG_JSON)));
                            adapter.toJson(sink, construction);
                            sink.flush();
                            sink.close();
                            return construction;
                        }

                        Log.w(TAG, "Failed to download new image");
                        return config;
                    }
                }
                finally
                {
                    // Releases the connection whether or not the fetched config was adopted.
                    response.body().close();
                }
            }
            catch(IOException e)
            {
                Log.e(TAG, "Error occurred during download, " + e.getMessage());
            }

            Log.w(TAG, "Failed to download new config");

            return config;
        }

        /**
         * Returns null when no saved config exists or it cannot be read or parsed; a null adapter
         * is replaced by a fresh one.
         */
        Construction loadConstruction(JsonAdapter<Construction> adapter)
        {
            final File configFile = new File(getExternalCacheDir(), CONFIG_JSON);
            if(configFile.exists())
            {
                try
                {
                    if(adapter == null)
                    {
                        Moshi moshi = new Moshi.Builder().build();
                        adapter = moshi.adapter(Construction.class);
                    }

                    FileInputStream in = new FileInputStream(configFile);
                    try
                    {
                        return adapter.fromJson(new Buffer().readFrom(in));
                    }
                    finally
                    {
                        in.close();
                    }
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Returns false on a non-success response without touching outfile; connection errors
         * reach doInBackground as IOException.
         */
        boolean downloadToFile(final String urlString, final File outfile) throws IOException
        {
            Request request = new Request.Builder().url(urlString).build();
            Response response = getClient().newCall(request).execute();
            try
            {
                if(response.isSuccessful())
                {
                    writeToFile(outfile, response.body().source());
                    return true;
                }

                return false;
            }
            finally
            {
                response.body().close();
            }
        }

        // Renamed over outfile once whole, so a dropped download leaves the cached file intact
        private void writeToFile(final File outfile, final BufferedSource source) throws IOException
        {
            // For example, the image destined for "bg" is first written to "bg.part".
            File partial = new File(outfile.getPath() + ".part");
            BufferedSink sink = Okio.buffer(Okio.sink(partial));
            try
            {
                sink.writeAll(source);
                sink.flush();
            }
            finally
            {
                sink.close();
            }

            // A failed rename surfaces as IOException, which doInBackground treats as a failed
            // download.
            if(!partial.renameTo(outfile))
                throw new IOException("Failed to replace " + outfile);
        }

        @Override
        protected void onPostExecute(Construction config)
        {
            // The cache holds the new image only if downloadToFile succeeded, matching the
            // returned config whose link is set next.
            loadCachedImage();
            mImageView.setTag(R.id.link, config.link);
        }
    }
}
