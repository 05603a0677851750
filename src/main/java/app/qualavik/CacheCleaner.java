package app.qualavik;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvator.game.enumerate.GameType;

/**
 * Keeps the running game (type, seat index, room, seat) while a hand is on, and drops it when the
 * hand ends or the player leaves.
 */
public class CacheCleaner {

    private static final String PREFS = "game_cache";

    private static SharedPreferences getPreferences(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(Context ctx, GameType gameType, int seatIndex, int roomId, int seat) {
        if (ctx == null) {
            return;
        }
        getPreferences(ctx).edit()
                .putInt("GAME_TYPE", gameType.getId())
                .putInt("SEAT_INDEX", seatIndex)
                .putInt("ROOM_ID", roomId)
                .putInt("SEAT", seat)
                .apply();
    }

    public static void clear(Context ctx) {
        if (ctx == null) {
            return;
        }
        getPreferences(ctx).edit().clear().apply();
    }

    public static void clearCache(Context ctx) {
        clear(ctx);
    }
}
