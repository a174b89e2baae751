/*
 * Tests whether image URLs answer with an HTTP 302 and remembers those that do.
 * lookupImageRedirectState answers from the cached list when it knows the URL, or else starts a
 * background HEAD request. The result goes to the single registered listener, and on a 302 the URL
 * is added to the list. The list is then saved as JSON in default SharedPreferences. The
 * process-wide instance loads that list when first created, so known redirects survive restarts.
 */
package com.welveren.accatracker.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ImageRedirectHelper {

    /**
     * ID is the caller's value passed through unchanged, so answers can be matched to their
     * requests.
     */
    public interface OnImageTestedListener {
        void onImageTested(boolean redirected, int ID, String url);
    }
    private ArrayList<String> mRedirectedList = new ArrayList<>();

    private static ImageRedirectHelper ourInstance = null;

    private Context mContext;
    private OnImageTestedListener mOnImageTestedListener;

    /**
     * The Context from the first call is kept for the instance's lifetime; contexts passed later
     * are ignored.
     */
    public static ImageRedirectHelper getInstance(Context context) {
        if (ourInstance == null){
            ourInstance = new ImageRedirectHelper(context);
            ourInstance.load();
        }
        return ourInstance;
    }

    void ImageRedirectHelper(){

    }

    private ImageRedirectHelper(Context context){
        mContext = context;
    }


    public void setOnImageTestedListener(OnImageTestedListener listener){
        mOnImageTestedListener=listener;
    }

    public void lookupImageRedirectState(String url, int ID){
        // A cached URL is answered at once only when a listener is set; with no listener the URL
        // is tested over the network again.
        if (mRedirectedList.contains(url) && mOnImageTestedListener != null) {
            mOnImageTestedListener.onImageTested(true, ID, url);
        } else {
            AsyncCaller sc = new AsyncCaller();
            sc.ID = ID;
            sc.execute(url);
        }
    }

    public void save(){
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(mRedirectedList);
        prefsEditor.putString("redirectedCache", json);
        prefsEditor.commit();
    }

    public void load(){
        mRedirectedList = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Gson gson = new Gson();
        String theCache=mPrefs.getString("redirectedCache", "");
        // Gson reads the saved JSON array into an ArrayList. An empty string parses to null, which
        // the next line turns into an empty list.
        mRedirectedList = gson.fromJson(theCache, mRedirectedList.getClass());
        if (mRedirectedList==null) mRedirectedList = new ArrayList();
    }

    private class AsyncCaller extends AsyncTask<String, Void, Void>
        {
            public int ID;

            private HttpURLConnection mConnection;
            private int mResponseCode;
            private String mURL;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Void doInBackground(String... url) {

                try {
                    mURL = url[0];
                    mConnection = (HttpURLConnection)(new URL(mURL)).openConnection();
                    // Not following redirects lets the 302 status itself be read, and HEAD fetches
                    // headers only.
                    mConnection.setInstanceFollowRedirects(false);
                    mConnection.setRequestMethod("HEAD");
                    // If the request throws, mResponseCode stays 0, so the URL is reported as not
                    // redirected.
                    mResponseCode  = mConnection.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (mConnection != null)
                    mConnection.disconnect();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Runs on the main thread, so the list is only changed there. The listener set by
                // then gets the answer; with none set, the redirect is only recorded.
                if (mOnImageTestedListener != null)
                    mOnImageTestedListener.onImageTested((mResponseCode == HttpURLConnection.HTTP_MOVED_TEMP), ID, mURL);

                if (mResponseCode == HttpURLConnection.HTTP_MOVED_TEMP){

                    mRedirectedList.add(mURL);
                    ImageRedirectHelper.this.save();
                 }
            }
       }
}
