package app.audio;

import android.content.Context;

/**
 * 提供应用级 Context，由 Application 启动时设置一次。
 */
public class ContextProvider {
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }
}
