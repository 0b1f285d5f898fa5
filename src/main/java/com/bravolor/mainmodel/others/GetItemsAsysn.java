/*
 * Abstract AsyncTask base whose params, progress and result types are all String.
 */
package com.bravolor.mainmodel.others;

import android.os.AsyncTask;

public abstract class GetItemsAsysn extends AsyncTask<String, String, String> {
}
