/*
 * Base callback for AsyncPostDialog requests whose reply is a QueryResponse. Subclasses parse the
 * raw text in onJsonParse and are expected to store the result in response. handleResponse turns
 * that into the reply's code, or 1000 when nothing was stored or parsing threw. On failure a
 * non-empty result message is passed to Fusion.syncForceTTS; on success onComplete runs.
 */
package com.elvator.book.post;

import android.app.Activity;

import com.elvator.game.DTO.ApiResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;

public abstract class QueryResponseIAsyncPostTask<T> implements AsyncPostDialog.IAsyncPostTask {
    protected Activity activity;
    public QueryResponse<T> response;
    public QueryResponseIAsyncPostTask() {
    }
    public QueryResponseIAsyncPostTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int handleResponse(String data) throws Exception {
        try {
            onJsonParse(data);
            if(response != null) {
                return response.getCode();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return 1000;
    }

    @Override
    public boolean onFail() {
        if(response==null || response.getResult()==null){
            return false;
        }else if(response.getResult().isEmpty()){
            return false;
        }

        Fusion.syncForceTTS(response.getResult());
        return true;
    }

    @Override
    public boolean onSuccess() {
        onComplete();
        return true;
    }

    public abstract void onJsonParse(String data);
    public abstract void onComplete();
}
