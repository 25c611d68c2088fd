/*
 * Starts an asynchronous Backendless Persistence find on the table mapped to the given class,
 * using a prepared query such as one built by Constants.setUpQuery.
 */
package com.app.my.aniconnex.controller;

import android.support.v4.app.Fragment;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;

public class BackendlessApi {

    public static <E> void getItemInFragment(final Fragment fragment, Class<E> itemname, BackendlessDataQuery dataQuery) {



        AsyncCallback<BackendlessCollection<E>> callback = new AsyncCallback<BackendlessCollection<E>>() {
            @Override
            public void handleResponse(BackendlessCollection<E> response) {

            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {

            }

        };

        // find returns at once; the callback runs later, when the server answers or fails.
        Backendless.Persistence.of(itemname).find(dataQuery, callback);
    }
}
