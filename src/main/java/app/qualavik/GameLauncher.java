package app.qualavik;

import android.content.Context;
import android.content.Intent;

import com.elvator.game.enumerate.GameType;
import com.elvator.game.mahjong.MJGameSetting;
import com.elvator.game.poker.GameSetting;
import com.elvator.game.xiangqi.SettingActivity;
import com.elvator.game.zjh.SetUpActivity;

/**
 * Opens each game's settings screen, and applies the stored sound settings when a game is entered.
 */
public class GameLauncher {

	public static void openSettings(Context ctx, GameType gameType) {
		Class<?> screen;
		if (gameType.isMahjong()) {
			screen = MJGameSetting.class;
		} else if (gameType == GameType.ZJH) {
			screen = SetUpActivity.class;
		} else if (gameType == GameType.XQ) {
			screen = SettingActivity.class;
		} else {
			screen = GameSetting.class;
		}
		ctx.startActivity(new Intent(ctx, screen));
	}

	/**
	 * The background music of the previous game is dropped, so the table of this game starts its
	 * own, and the game volume is applied.
	 */
	public static void applyGameSettings(Context ctx, GameType gameType) {
		MahjongSoundManager.releaseMedia();
		MahjongSoundManager.updateGameVolume();
	}
}
