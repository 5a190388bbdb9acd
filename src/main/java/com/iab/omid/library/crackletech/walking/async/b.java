package com.iab.omid.library.crackletech.walking.async;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * Base for walking tasks run as an AsyncTask. The String returned by doInBackground is handed to
 * onPostExecute, which AsyncTask runs on the main thread.
 */
public abstract class b extends AsyncTask<Object, Void, String> {

    protected final b_2 b;

    private a a;

    /**
     * Constructs an asynchronous walking task.
     *
     * @param jsonDataSource source of the JSON data used by the task.
     */
    public b(b_2 jsonDataSource) {
        this.b = jsonDataSource;
    }

    /**
     * Sets the task's finish listener.
     *
     * @param listener a finish listener to be notified when the task is finished executing.
     */
    public void a(a listener) {
        this.a = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        // The listener is read into a local once. With no listener set, finishing the task
        // notifies nobody.
        a taskFinishListener = this.a;
        if (taskFinishListener != null) {
            taskFinishListener.a(this);
        }
    }

    public interface b_2 {

        /**
         * Returns the stored JSON data.
         *
         * @return the stored JSONObject.
         */
        JSONObject a();

        /**
         * Stores the given JSON data; a() returns the value stored here.
         */
        void a(JSONObject jsonData);
    }

    public interface a {

        /**
         * Notifies the finish listener that the task has finished executing.
         *
         * @param task the task that has finished executing.
         */
        void a(b task);
    }

    /**
     * Executes this task on the given executor.
     *
     * @param executor an executor used to execute the task on.
     */
    public void a(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }
}
