package com.edu.async;

/**
 * What a screen does around a collection task; TaskManager calls every method on the UI thread:
 * onPreExecute first, then onProgressUpdate for each progress the task sends, then onPostExecute
 * with its result (null if the task failed).
 */
public abstract class TaskListener<Progress, Result> {

    public abstract void onPreExecute();

    public abstract void onPostExecute(Result result);

    public void onProgressUpdate(Progress value) {
    }
}
