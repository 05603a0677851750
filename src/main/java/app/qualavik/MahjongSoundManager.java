package app.qualavik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.game.R;
import com.elvator.game.DTO.WavReader;
import com.elvator.game.enumerate.GameType;

import app.game.GameConnection;
import app.game.GameController;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MahjongSoundManager {

    private static Context appContext;

	private static MediaPlayer bgPlayer;
	private static int bgMusicResId;
	private static boolean bgMusicPaused; // 后台暂停标记，确保 resume 能重放背景音乐

	public static float getBgVolume()
	{
		return Config.getInstance().GFloat("BG_VOL", 0.5F);
	}

	public static void setBgVolume(int volume)
	{
		Config.getInstance().PFloat("BG_VOL", (float)(volume / 10.0D));
		Config.getInstance().saveToFile();
	}

	public static boolean isBgMusicEnabled()
	{
		return Config.getInstance().GBool("BG_MUSIC", Boolean.TRUE);
	}

	public static void setBgMusicEnabled(boolean enabled)
	{
		Config.getInstance().PBool("BG_MUSIC", Boolean.valueOf(enabled));
		Config.getInstance().saveToFile();
	}

	public static boolean isGameSoundEnabled()
	{
		return Config.getInstance().GBool("GAME_SOUND", Boolean.TRUE);
	}

	public static void setGameSoundEnabled(boolean enabled)
	{
		Config.getInstance().PBool("GAME_SOUND", Boolean.valueOf(enabled));
		Config.getInstance().saveToFile();
	}

	public static boolean isSoundEnabled()
	{
		Config instance = Config.getInstance();
		Boolean enabledByDefault = Boolean.TRUE;
		return instance.GBool("MJ_SOUND", enabledByDefault) && Config.getInstance().GBool("GAME_SOUND", enabledByDefault);
	}
	
	private static int bgMusicResForGame(int fallback)
	{
		GameType gameType = GameController.getInstance() == null ? null : GameController.getInstance().getGameType();
		if (gameType != null && gameType.isMahjong())
		{
			if (gameType == GameType.MJ_SICHUAN)
			{
				return R.raw.mj_bg_sichuan;
			}
			if (gameType == GameType.MJ_GUANGDONG)
			{
				return R.raw.mj_bg_guangdong;
			}
			if (gameType == GameType.MJ_WUHAN)
			{
				return R.raw.mj_bg_wuhan;
			}
			if (gameType == GameType.MJ_SHANGHAI)
			{
				return R.raw.mj_bg_shanghai;
			}
			if (gameType == GameType.MJ_CHANGSHA)
			{
				return R.raw.mj_bg_changsha;
			}
			if (gameType == GameType.MJ_BEIJING)
			{
				return R.raw.mj_bg_beijing;
			}

			return R.raw.mj_bg_common;
		}
		if (gameType == GameType.ZJH)
		{
			return zjhBgResIds[fallback];
		}
		return ddzBgResIds[fallback];
	}

	public static MediaPlayer getBgPlayer()
	{
		return bgPlayer;
	}

	private static final int[] ddzBgResIds = new int[] { R.raw.ddzbj1, R.raw.ddzbj2, R.raw.ddzbj3, R.raw.test };
	private static final int[] zjhBgResIds = new int[] { R.raw.zjhsit, R.raw.zjhbg, R.raw.zjhplaying };

	private static void releaseBgPlayer()
	{
		if (bgPlayer != null)
		{
			try
			{
				if (bgPlayer.isPlaying())
				{
					bgPlayer.stop();
				}
			}
			catch (Exception ex)
			{
			}
			catch (Error err)
			{
			}

			try
			{
				bgPlayer.release();
			}
			catch (Exception ex)
			{
			}
			catch (Error err)
			{
			}
			bgPlayer = null;
		}
	}

	private static void startBgMusic(Context context, int fallbackResId)
	{
		releaseBgPlayer();
		MediaPlayer mediaPlayer = MediaPlayer.create(context, bgMusicResForGame(fallbackResId));
		bgPlayer = mediaPlayer;
		bgMusicResId = fallbackResId;
		if (bgPlayer != null)
		{
			bgPlayer.setLooping(true);
			bgPlayer.setVolume(getBgVolume(), getBgVolume());
		}
	}

	public static void setBgMusicResource(Context context, int resId)
	{
		startBgMusic(context, resId);
		playBgMusic();
	}

	public static void playBgMusic()
	{
		if (!isBgMusicEnabled() || bgPlayer == null)
		{
			return;
		}
		if (GameAudioGate.isMuted())
		{
			musicStartPending = true;
			return;
		}

		try
		{
			bgPlayer.start();
		}
		catch (IllegalStateException ex)
		{
			DeviceInfo2.log("Util_", "startMusic failed, rebuild on next resume: " + ex.getMessage());
			releaseBgPlayer();
		}
	}

	public static void pauseMusicForBackground()
	{
		if (bgPlayer != null && bgPlayer.isPlaying())
		{
			pauseBgMusic();
			bgMusicPaused = true;
		}
	}

	public static void resumeMusicIfPaused()
	{
		boolean shouldPlay = bgMusicPaused || musicStartPending;
		bgMusicPaused = false;
		musicStartPending = false;
		if (shouldPlay)
		{
			playBgMusic();
		}
	}

	public static void ensureBgMusic(Context context, int fallbackResId)
	{
		if (!isBgMusicEnabled())
		{
			return;
		}
		if (bgPlayer == null)
		{
			startBgMusic(context, fallbackResId);
		}
		playBgMusic();
	}

	public static void pauseBgMusic()
	{
		if (bgPlayer != null && bgPlayer.isPlaying())
		{
			bgPlayer.pause();
		}
	}

	public static void releaseMedia()
	{
		releaseBgPlayer();
	}


	private static Map<Integer, Integer> soundIds;

	private static SoundPool soundPool;

	private static final ArrayList<Integer> recentStreamIds = new ArrayList<Integer>();

	private static SoundSequence currentSequence;

	private static Handler mainHandler;

	private static boolean musicStartPending;

	public static void playAlert(Context context)
	{
		playResource(context, R.raw.alert);
	}

	public static void playChatPhrase0(Context context)
	{
		playResource(context, R.raw.chat1000);
	}

	public static void playChatPhrase1(Context context)
	{
		playResource(context, R.raw.chat1001);
	}

	public static void playChatPhrase2(Context context)
	{
		playResource(context, R.raw.chat1002);
	}

	public static void playChatPhrase3(Context context)
	{
		playResource(context, R.raw.chat1003);
	}

	public static void playChatPhrase4(Context context)
	{
		playResource(context, R.raw.chat1004);
	}

	public static void playChatPhrase5(Context context)
	{
		playResource(context, R.raw.chat1005);
	}

	public static void playChatPhrase6(Context context)
	{
		playResource(context, R.raw.chat1006);
	}

	public static void playChatPhrase7(Context context)
	{
		playResource(context, R.raw.chat1007);
	}

	public static void playChatPhrase8(Context context)
	{
		playResource(context, R.raw.chat1008);
	}

	public static void playChatPhrase9(Context context)
	{
		playResource(context, R.raw.chat1009);
	}

	public static void playChatPhrase10(Context context)
	{
		playResource(context, R.raw.chat1010);
	}

	public static void playChatPhrase11(Context context)
	{
		playResource(context, R.raw.chat1011);
	}

	public static void playChatPhraseByIndex(Context context, int index)
	{
		switch (index)
		{
		case 0:
			playChatPhrase0(context);
			break;
		case 1:
			playChatPhrase1(context);
			break;
		case 2:
			playChatPhrase2(context);
			break;
		case 3:
			playChatPhrase3(context);
			break;
		case 4:
			playChatPhrase4(context);
			break;
		case 5:
			playChatPhrase5(context);
			break;
		case 6:
			playChatPhrase6(context);
			break;
		case 7:
			playChatPhrase7(context);
			break;
		case 8:
			playChatPhrase8(context);
			break;
		case 9:
			playChatPhrase9(context);
			break;
		case 10:
			playChatPhrase10(context);
			break;
		case 11:
			playChatPhrase11(context);
			break;
		default:
			break;
		}
	}

	public static void playCheck()
	{
		playResource(appContext, R.raw.check);
	}

	public static void playEat()
	{
		playResource(appContext, R.raw.eat);
	}

	public static void playGo()
	{
		playResource(appContext, R.raw.go);
	}

	public static void playLoss()
	{
		playResource(appContext, R.raw.loss);
	}

	public static void playSelect()
	{
		playResource(appContext, R.raw.select);
	}

	public static void playWin(Context context)
	{
		playResource(context, R.raw.win);
	}

	public static void playLose(Context context)
	{
		playResource(context, R.raw.lose);
	}

	public static void playStart(Context context)
	{
		playResource(context, R.raw.start);
	}

	public static void playGivecard(Context context)
	{
		playResource(context, R.raw.givecard);
	}

	public static void playBcall2(Context context)
	{
		playResource(context, R.raw.bcall2);
	}

	public static void playBadd(Context context)
	{
		playResource(context, R.raw.badd);
	}

	public static void playBlook(Context context)
	{
		playResource(context, R.raw.blook);
	}

	public static void playBpk(Context context)
	{
		playResource(context, R.raw.bpk);
	}

	public static void playBquit1(Context context)
	{
		playResource(context, R.raw.bquit1);
	}

	public static void playBloss(Context context)
	{
		playResource(context, R.raw.bloss);
	}

	public static void playGcall2(Context context)
	{
		playResource(context, R.raw.gcall2);
	}

	public static void playGadd(Context context)
	{
		playResource(context, R.raw.gadd);
	}

	public static void playGlook(Context context)
	{
		playResource(context, R.raw.glook);
	}

	public static void playGpk(Context context)
	{
		playResource(context, R.raw.gpk);
	}

	public static void playGquit1(Context context)
	{
		playResource(context, R.raw.gquit1);
	}

	public static void playGloss(Context context)
	{
		playResource(context, R.raw.gloss);
	}

	/** 象棋音效: 2、3 走子, 4、5 将军, 6、7 吃子, 8 胜利, 10 失败, 11 选子 */
	public static void playSound(int code)
	{
		switch (code)
		{
			case 4:
			case 5:
				playCheck();
				break;
			case 6:
			case 7:
				playEat();
				break;
			case 8:
				playGameWin();
				break;
			case 10:
				playLoss();
				break;
			case 11:
				playSelect();
				break;
			default:
				playGo();
				break;
		}
	}

	public static void playGameWin()
	{
		playResource(appContext, R.raw.gamewin);
	}

	public static void playZjhWin(Context context)
	{
		playResource(context, R.raw.zjhwin);
	}

	public static void playResource(Context context, int resId)
	{
		// 聊天短语不受游戏音效开关限制
		if (!isGameSoundEnabled() && !chatResIds.contains(Integer.valueOf(resId)))
		{
			return;
		}
		if (GameAudioGate.isMuted())
		{
			return;
		}
		if (GameConnection.getInstance().getCallState() != TelephonyManager.CALL_STATE_IDLE)
		{
			return;
		}
		ensureSoundPool(context);
		Integer soundId = soundIds.get(resId);
		if (soundId == null || soundPool == null)
		{
			return;
		}
		soundPool.play(soundId.intValue(), Config.getInstance().GFloat("GAME_VOL", 0.5F),
				Config.getInstance().GFloat("GAME_VOL", 0.5F), 1, 0, 1.0F);
	}

	private static final HashSet<Integer> chatResIds = new HashSet<Integer>();

	static
	{
		chatResIds.add(R.raw.chat1000);
		chatResIds.add(R.raw.chat1001);
		chatResIds.add(R.raw.chat1002);
		chatResIds.add(R.raw.chat1003);
		chatResIds.add(R.raw.chat1004);
		chatResIds.add(R.raw.chat1005);
		chatResIds.add(R.raw.chat1006);
		chatResIds.add(R.raw.chat1007);
		chatResIds.add(R.raw.chat1008);
		chatResIds.add(R.raw.chat1009);
		chatResIds.add(R.raw.chat1010);
		chatResIds.add(R.raw.chat1011);
	}

	public static void playLoadedSound(Context context, int resId)
	{
		if (GameAudioGate.isMuted())
		{
			return;
		}
		if (GameConnection.getInstance().getCallState() != TelephonyManager.CALL_STATE_IDLE)
		{
			return;
		}
		ensureSoundPool(context);
		Integer soundId = soundIds.get(Integer.valueOf(resId));
		if (soundId == null || soundPool == null)
		{
			return;
		}
		soundPool.play(soundId.intValue(), 0.5F, 0.5F, 1, 0, 1.0F);
	}

	private static void ensureSoundPool(Context context)
	{
		if (soundPool != null)
		{
			return;
		}
		Context ctx = context != null ? context : appContext;
		if (ctx != null)
		{
			loadSounds(ctx);
		}
	}

	@SuppressLint("UseSparseArrays")
	public static void loadSounds(Context context)
	{
		appContext = context;
		if (soundPool != null)
		{
			return;
		}
		
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 100);
		soundIds = new HashMap<Integer, Integer>();
		soundIds.put(Integer.valueOf(R.raw.alert), Integer.valueOf(soundPool.load(context, R.raw.alert, 1)));
		soundIds.put(Integer.valueOf(R.raw.chat1000), Integer.valueOf(soundPool.load(context, R.raw.chat1000, 1)));
		soundIds.put(Integer.valueOf(R.raw.chat1001), Integer.valueOf(soundPool.load(context, R.raw.chat1001, 1)));
		soundIds.put(Integer.valueOf(R.raw.chat1002), Integer.valueOf(soundPool.load(context, R.raw.chat1002, 1)));
		soundIds.put(Integer.valueOf(R.raw.chat1003), Integer.valueOf(soundPool.load(context, R.raw.chat1003, 1)));
		soundIds.put(Integer.valueOf(R.raw.chat1004), Integer.valueOf(soundPool.load(context, R.raw.chat1004, 1)));
		soundIds.put(Integer.valueOf(R.raw.chat1005), Integer.valueOf(soundPool.load(context, R.raw.chat1005, 1)));
		soundIds.put(Integer.valueOf(R.raw.chat1006), Integer.valueOf(soundPool.load(context, R.raw.chat1006, 1)));
		soundIds.put(Integer.valueOf(R.raw.chat1007), Integer.valueOf(soundPool.load(context, R.raw.chat1007, 1)));
		soundIds.put(Integer.valueOf(R.raw.chat1008), Integer.valueOf(soundPool.load(context, R.raw.chat1008, 1)));
		soundIds.put(Integer.valueOf(R.raw.chat1009), Integer.valueOf(soundPool.load(context, R.raw.chat1009, 1)));
		soundIds.put(Integer.valueOf(R.raw.chat1010), Integer.valueOf(soundPool.load(context, R.raw.chat1010, 1)));
		soundIds.put(Integer.valueOf(R.raw.chat1011), Integer.valueOf(soundPool.load(context, R.raw.chat1011, 1)));
		soundIds.put(Integer.valueOf(R.raw.countdown1), Integer.valueOf(soundPool.load(context, R.raw.countdown1, 1)));
		soundIds.put(Integer.valueOf(R.raw.countdown2), Integer.valueOf(soundPool.load(context, R.raw.countdown2, 1)));
		soundIds.put(Integer.valueOf(R.raw.countdown3), Integer.valueOf(soundPool.load(context, R.raw.countdown3, 1)));
		soundIds.put(Integer.valueOf(R.raw.countdown4), Integer.valueOf(soundPool.load(context, R.raw.countdown4, 1)));
		soundIds.put(Integer.valueOf(R.raw.countdown5), Integer.valueOf(soundPool.load(context, R.raw.countdown5, 1)));
		soundIds.put(Integer.valueOf(R.raw.countdown6), Integer.valueOf(soundPool.load(context, R.raw.countdown6, 1)));
		soundIds.put(Integer.valueOf(R.raw.countdown7), Integer.valueOf(soundPool.load(context, R.raw.countdown7, 1)));
		soundIds.put(Integer.valueOf(R.raw.countdown8), Integer.valueOf(soundPool.load(context, R.raw.countdown8, 1)));
		soundIds.put(Integer.valueOf(R.raw.countdown9), Integer.valueOf(soundPool.load(context, R.raw.countdown9, 1)));
		soundIds.put(Integer.valueOf(R.raw.countdown10), Integer.valueOf(soundPool.load(context, R.raw.countdown10, 1)));
		soundIds.put(Integer.valueOf(R.raw.givecard), Integer.valueOf(soundPool.load(context, R.raw.givecard, 1)));
		soundIds.put(Integer.valueOf(R.raw.lose), Integer.valueOf(soundPool.load(context, R.raw.lose, 1)));
		soundIds.put(Integer.valueOf(R.raw.runaway), Integer.valueOf(soundPool.load(context, R.raw.runaway, 1)));
		soundIds.put(Integer.valueOf(R.raw.start), Integer.valueOf(soundPool.load(context, R.raw.start, 1)));
		soundIds.put(Integer.valueOf(R.raw.win), Integer.valueOf(soundPool.load(context, R.raw.win, 1)));
		soundIds.put(Integer.valueOf(R.raw.c1), Integer.valueOf(soundPool.load(context, R.raw.c1, 1)));
		soundIds.put(Integer.valueOf(R.raw.c2), Integer.valueOf(soundPool.load(context, R.raw.c2, 1)));
		soundIds.put(Integer.valueOf(R.raw.c3), Integer.valueOf(soundPool.load(context, R.raw.c3, 1)));
		soundIds.put(Integer.valueOf(R.raw.c4), Integer.valueOf(soundPool.load(context, R.raw.c4, 1)));
		soundIds.put(Integer.valueOf(R.raw.c5), Integer.valueOf(soundPool.load(context, R.raw.c5, 1)));
		soundIds.put(Integer.valueOf(R.raw.c6), Integer.valueOf(soundPool.load(context, R.raw.c6, 1)));
		soundIds.put(Integer.valueOf(R.raw.c7), Integer.valueOf(soundPool.load(context, R.raw.c7, 1)));
		soundIds.put(Integer.valueOf(R.raw.c8), Integer.valueOf(soundPool.load(context, R.raw.c8, 1)));
		soundIds.put(Integer.valueOf(R.raw.c9), Integer.valueOf(soundPool.load(context, R.raw.c9, 1)));
		soundIds.put(Integer.valueOf(R.raw.c10), Integer.valueOf(soundPool.load(context, R.raw.c10, 1)));
		soundIds.put(Integer.valueOf(R.raw.check), Integer.valueOf(soundPool.load(context, R.raw.check, 1)));
		soundIds.put(Integer.valueOf(R.raw.eat), Integer.valueOf(soundPool.load(context, R.raw.eat, 1)));
		soundIds.put(Integer.valueOf(R.raw.gamewin), Integer.valueOf(soundPool.load(context, R.raw.gamewin, 1)));
		soundIds.put(Integer.valueOf(R.raw.go), Integer.valueOf(soundPool.load(context, R.raw.go, 1)));
		soundIds.put(Integer.valueOf(R.raw.loss), Integer.valueOf(soundPool.load(context, R.raw.loss, 1)));
		soundIds.put(Integer.valueOf(R.raw.select), Integer.valueOf(soundPool.load(context, R.raw.select, 1)));
		soundIds.put(Integer.valueOf(R.raw.bcall2), Integer.valueOf(soundPool.load(context, R.raw.bcall2, 1)));
		soundIds.put(Integer.valueOf(R.raw.badd), Integer.valueOf(soundPool.load(context, R.raw.badd, 1)));
		soundIds.put(Integer.valueOf(R.raw.blook), Integer.valueOf(soundPool.load(context, R.raw.blook, 1)));
		soundIds.put(Integer.valueOf(R.raw.bpk), Integer.valueOf(soundPool.load(context, R.raw.bpk, 1)));
		soundIds.put(Integer.valueOf(R.raw.bquit1), Integer.valueOf(soundPool.load(context, R.raw.bquit1, 1)));
		soundIds.put(Integer.valueOf(R.raw.bloss), Integer.valueOf(soundPool.load(context, R.raw.bloss, 1)));
		soundIds.put(Integer.valueOf(R.raw.gcall2), Integer.valueOf(soundPool.load(context, R.raw.gcall2, 1)));
		soundIds.put(Integer.valueOf(R.raw.gadd), Integer.valueOf(soundPool.load(context, R.raw.gadd, 1)));
		soundIds.put(Integer.valueOf(R.raw.glook), Integer.valueOf(soundPool.load(context, R.raw.glook, 1)));
		soundIds.put(Integer.valueOf(R.raw.gpk), Integer.valueOf(soundPool.load(context, R.raw.gpk, 1)));
		soundIds.put(Integer.valueOf(R.raw.gquit1), Integer.valueOf(soundPool.load(context, R.raw.gquit1, 1)));
		soundIds.put(Integer.valueOf(R.raw.gloss), Integer.valueOf(soundPool.load(context, R.raw.gloss, 1)));
		soundIds.put(Integer.valueOf(R.raw.zjhwin), Integer.valueOf(soundPool.load(context, R.raw.zjhwin, 1)));
		soundIds.put(Integer.valueOf(R.raw.zjhlose), Integer.valueOf(soundPool.load(context, R.raw.zjhlose, 1)));
		soundIds.put(Integer.valueOf(R.raw.thirty), Integer.valueOf(soundPool.load(context, R.raw.thirty, 1)));
	}

	// ═══════════════════════════════════════════════════════════════════════════
	//  麻将音效: 按 key 登记 res/raw 资源名
	//    mj_e_ 动作音, mj_g_ / mj_b_ 两套人声, mj_p_ 方位音
	//    人声下: tN 牌音, v_ 动作人声, f_ 番型人声
	// ═══════════════════════════════════════════════════════════════════════════
	private static boolean tablesInitialized = false;

	/** 牌音 key */
	private static String tileKey(int tile, boolean male)
	{
		return genderPrefix(male) + "t" + tile;
	}

	private static boolean isSeatOne(int seatIndex)
	{
		return seatIndex == 1;
	}

	private static String seatTileKey(int tile, int seatIndex)
	{
		if (tile < 0 || tile >= 42)
		{
			return null;
		}
		return tileKey(tile, isSeatOne(seatIndex));
	}

	/** 动作音 key */
	private static String effectKey(String name)
	{
		return "mj_e_" + name;
	}

	/** 动作人声 key */
	private static String voiceKey(String name, boolean male)
	{
		return genderPrefix(male) + "v_" + name;
	}

	private static String genderPrefix(boolean male)
	{
		return male ? "mj_g_" : "mj_b_";
	}

	/** 番型人声 key */
	private static String shortKey(int tile, boolean player)
	{
		return genderPrefix(player) + "f_" + tile;
	}

	/** 登记 key 作为该资源名 */
	private static void registerKey(String key)
	{
		resourceNames.put(key, key);
	}

	/** 懒初始化 */
	private static void initKeyTables()
	{
		if (tablesInitialized)
		{
			return;
		}
		tablesInitialized = true;

		// 牌音 t0..t41
		for (int t = 0; t < 42; t++)
		{
			registerKey(tileKey(t, true));
			registerKey(tileKey(t, false));
		}

		for (int i = 0; i < actionNames.length; i++)
		{
			registerKey(effectKey(actionNames[i]));
		}
		for (int i = 0; i < shortActionNames.length; i++)
		{
			registerKey(voiceKey(shortActionNames[i], true));
			registerKey(voiceKey(shortActionNames[i], false));
		}

		// 方位音的 key 与资源名不同
		resourceNames.put("mj_p_shangjia_b", "bshangjia");
		resourceNames.put("mj_p_shangjia_g", "gshangjia");
		resourceNames.put("mj_p_xiajia_b", "bxiajia");
		resourceNames.put("mj_p_xiajia_g", "gxiajia");
		resourceNames.put("mj_p_duijia_b", "bduijia");
		resourceNames.put("mj_p_duijia_g", "gduijia");

		initTileSoundTable();
		for (int t = 1; t < tileSounds.length; t++)
		{
			String[] ss = tileSounds[t];
			if (ss == null)
			{
				continue;
			}
			String male = ss[0] != null ? voiceKey(ss[0], true) : (ss[2] != null ? effectKey(ss[2]) : null);
			String female = ss[1] != null ? voiceKey(ss[1], false) : (ss[2] != null ? effectKey(ss[2]) : null);
			if (male != null)
			{
				resourceNames.put(shortKey(t, true), male);
			}
			if (female != null)
			{
				resourceNames.put(shortKey(t, false), female);
			}
		}
	}

	private static void initTileSoundTable()
	{
		String[][] ss = tileSounds;
		ss[1] = new String[] { null, null, "pinghu" };
		ss[2] = new String[] { "pengpenghu", "pengpenghu", "pengpenghu" };
		ss[3] = new String[] { "qingyise", "qingyise", "qingyise" };
		ss[4] = new String[] { "qidui", "qidui", "qidui" };
		ss[7] = new String[] { "gangshangkaihua", "gangshangkaihua", "gangshangkaihua" };
		ss[8] = new String[] { "haidilaoyue", "haidilaoyue", "haidilaoyue" };
		ss[9] = new String[] { "angang", "angang", "angang" };
		ss[10] = new String[] { null, null, "minggang" };
		ss[11] = new String[] { null, null, "bugang" };
		ss[12] = new String[] { "qianggang", "qianggang", "qiangganghu" };
		ss[16] = new String[] { "dasanyuan", "dasanyuan", "dasanyuan" };
		ss[17] = new String[] { "dasixi", "dasixi", "dasixi" };
		ss[18] = new String[] { "shisanyao", "shisanyao", "shisanyao" };
		ss[20] = new String[] { "hunyaojiu", "hunyaojiu", "hunyaojiu" };
		ss[21] = new String[] { "xiaosanyuan", "xiaosanyuan", "xiaosanyuan" };
		ss[22] = new String[] { "jiangyise", "jiangyise", "jiangyise" };
		ss[23] = new String[] { "jiangjianghu", "jiangjianghu", "jiangjianghu" };
		ss[24] = new String[] { "zhuowukui", "zhuowukui", "zhuowukui" };
		ss[25] = new String[] { "yitiaolong", "yitiaolong", "yitiaolong" };
		ss[27] = new String[] { null, null, "jihu" };
		ss[30] = new String[] { "ziyise", "ziyise", "ziyise_luanfengxiang" };
		ss[31] = new String[] { "qingyaojiu", "qingyaojiu", "qingyaojiu" };
		ss[32] = new String[] { "xiaosixi", "xiaosixi", "xiaosixi" };
		ss[33] = new String[] { "jiulianbaodeng", "jiulianbaodeng2", "jiulianbaodeng" };
		ss[34] = new String[] { null, null, "wuhuner" };
		ss[35] = new String[] { "fengyise", "fengyise", "fengyise" };
		ss[36] = new String[] { "bahuaqi", "bahuaqi", "bahuaqi" };
		ss[37] = new String[] { "zimo", "zimo", "zimohupai" };
		ss[38] = new String[] { "quanqiuren", "quanqiuren", "quanqiuren" };
	}

	/** 番型编号 → 番型人声 key; 无登记时返回 null */
	private static String fanKey(byte fanType, int seatIndex)
	{
		initKeyTables();
		int index = fanType & 0xff;
		if (index > 0 && index < tileSounds.length && tileSounds[index] != null)
		{
			return shortKey(index, isSeatOne(seatIndex));
		}
		return null;
	}

	/** key → res/raw 资源名 */
	private static final Map<String, String> resourceNames = new HashMap<String, String>();

	/** key → soundPool loadId */
	private static Map<String, Integer> keyedSoundIds;

	/** key → 资源时长 ms */
	private static Map<String, Integer> keyedDurations;

	private static final String[] actionNames = {
		"chupai", "chipai", "pengpai", "minggang", "angang", "bugang",
		"moupai", "buhua", "mohua", "dingque", "xiezhanjixu", "huazhu", "huazhupeifu",
		"yipaoduoxiang", "zimohupai", "dianpao", "dianpao_baozhuang", "qiangganghu",
		"baohuo", "kaikou", "chajiao", "huanzhuang", "lianzhuang", "zhuowukui",
		"zhaniao", "maima", "zhongniao", "zhongma", "fanhuier", "fanlaizi", "lazi",
		"tupobaohuo", "hongzhong",
		"pinghu", "qingyise", "pengpenghu", "qidui", "ziyise_luanfengxiang",
		"dasanyuan", "xiaosanyuan", "dasixi", "xiaosixi", "jiulianbaodeng",
		"shisanyao", "bahuaqi", "quanqiuren", "qingyaojiu", "hunyaojiu",
		"haidilaoyue", "gangshangkaihua", "dahu", "jihu", "wuhuner",
		"fengyise", "yitiaolong", "jiangyise", "jiangjianghu", "queyimen",
		"jiehu", "touzi", "xipai"
	};

	private static final String[] shortActionNames = {
		"chi", "peng", "gang", "angang", "hule", "zimo", "dianpao", "fangpao",
		"qianggang", "jiehu", "baohuo", "tupo", "dingque", "queyimen",
		"huazhu", "zhaniao", "zhongyiniao", "zhongliangniao", "zhongma",
		"maima", "chajiao", "zhuowukui", "huanzhuang", "lianzhuang", "kaikou",
		"fanhuier", "fanlaizi", "lazi", "duoxiang",
		"dahu", "hunyaojiu", "qingyaojiu", "fengyise", "ziyise",
		"jiangyise", "jiangjianghu", "pengpenghu", "qidui", "yitiaolong",
		"shisanyao", "xiaosanyuan", "xiaosixi", "dasanyuan", "dasixi",
		"bahuaqi", "quanqiuren", "haidilaoyue", "gangshangkaihua"
	};

	/** 按番型编号: idx=0/1 两套人声的动作名, idx=2 缺人声时的动作音名 */
	private static final String[][] tileSounds = new String[39][];


	private static boolean hasDelay(String[] seq)
	{
		return maxVoiceDurationMs(seq) > 0L;
	}

	/** 一组中人声(非 mj_e_)的最长时长 */
	private static long maxVoiceDurationMs(String[] stage)
	{
		long max = 0L;
		if (stage == null)
		{
			return 0L;
		}
		for (int i = 0; i < stage.length; i++)
		{
			String key = stage[i];
			if (key != null && !key.startsWith("mj_e_"))
			{
				max = Math.max(max, voiceDurationMs(key));
			}
		}
		return max;
	}

	/** 方位音 + 动作音与动作人声 */
	private static void playMeldSound(Context context, String seatName, int seatIndex, String effectAction, String voiceAction, Runnable doneCallback)
	{
		String seatKey = seatSoundKey(seatName);
		String effect = effectAction == null ? null : effectKey(effectAction);
		String voice = voiceKey(voiceAction, isSeatOne(seatIndex));
		ArrayList<String[]> seq = new ArrayList<String[]>();
		if (seatKey != null)
		{
			seq.add(new String[] { seatKey });
		}
		ArrayList<String> voices = new ArrayList<String>();
		if (effect != null)
		{
			voices.add(effect);
		}
		voices.add(voice);
		seq.add(voices.toArray(new String[voices.size()]));
		playSequence(context, seq.toArray(new String[seq.size()][]), doneCallback);
	}

	public static void playChi(Context context, String seatName, int seatIndex, Runnable doneCallback)
	{
		playMeldSound(context, seatName, seatIndex, "chipai", "chi", doneCallback);
	}

	public static void playAngang(Context context, String seatName, int seatIndex, Runnable doneCallback)
	{
		playMeldSound(context, seatName, seatIndex, "angang", "angang", doneCallback);
	}

	public static void playBugang(Context context, String seatName, int seatIndex, Runnable doneCallback)
	{
		playMeldSound(context, seatName, seatIndex, "bugang", "gang", doneCallback);
	}

	public static void playMinggang(Context context, String seatName, int seatIndex, Runnable doneCallback)
	{
		playMeldSound(context, seatName, seatIndex, "minggang", "gang", doneCallback);
	}

	public static void playPeng(Context context, String seatName, int seatIndex, Runnable doneCallback)
	{
		playMeldSound(context, seatName, seatIndex, "pengpai", "peng", doneCallback);
	}

	public static void playHu(Context context, String seatName, int seatIndex, Runnable doneCallback)
	{
		playMeldSound(context, seatName, seatIndex, null, "hule", doneCallback);
	}

	public static void playDingque(Context context, int seatIndex, Runnable doneCallback)
	{
		playSequence(context, new String[][] { { effectKey("dingque"), voiceKey("dingque", isSeatOne(seatIndex)) } }, doneCallback);
	}

	/** 胡牌: 方位音, 自摸/点炮 + 胡, 各番型人声(去重), 可选血战继续 */
	public static void playHuWithFans(Context context, String seatName, int seatIndex, boolean selfDrawn, byte[] fanTypes, boolean continuePlaying, Runnable doneCallback)
	{
		boolean seatOne = isSeatOne(seatIndex);
		ArrayList<String[]> seq = new ArrayList<String[]>();
		String seatKey = seatSoundKey(seatName);
		if (seatKey != null)
		{
			seq.add(new String[] { seatKey });
		}
		seq.add(new String[] { effectKey(selfDrawn ? "zimohupai" : "dianpao"), voiceKey("hule", seatOne) });
		if (fanTypes != null)
		{
			ArrayList<String> fans = new ArrayList<String>();
			for (int i = 0; i < fanTypes.length; i++)
			{
				String key = fanKey(fanTypes[i], seatIndex);
				if (key != null && !fans.contains(key))
				{
					fans.add(key);
				}
			}
			for (int i = 0; i < fans.size(); i++)
			{
				seq.add(new String[] { fans.get(i) });
			}
		}
		if (continuePlaying)
		{
			seq.add(new String[] { effectKey("xiezhanjixu") });
		}
		playSequence(context, seq.toArray(new String[seq.size()][]), doneCallback);
	}

	/** 出牌: 方位音, 然后牌音与出牌动作音同时 */
	public static void playDiscard(Context context, String seatName, int tile, int seatIndex)
	{
		String seatKey = seatSoundKey(seatName);
		String tileKey = seatTileKey(tile, seatIndex);
		String effect = effectKey("chupai");
		loadVoice(context, effect);
		ArrayList<String[]> seq = new ArrayList<String[]>();
		if (seatKey != null)
		{
			seq.add(new String[] { seatKey });
		}
		ArrayList<String> voices = new ArrayList<String>();
		if (tileKey != null)
		{
			voices.add(tileKey);
		}
		voices.add(effect);
		seq.add(voices.toArray(new String[voices.size()]));
		playSequence(context, seq.toArray(new String[seq.size()][]), null);
	}

	public static void playBuhua(Context context, int tile, int seatIndex)
	{
		playSequence(context, new String[][] { { effectKey("buhua"), seatTileKey(tile, seatIndex) } }, null);
	}

	/** 掷骰子后洗牌 */
	public static void playShuffle(Context context, Runnable doneCallback)
	{
		String shuffle = effectKey("xipai");
		String dice = effectKey("touzi");
		loadVoice(context, dice);
		loadVoice(context, shuffle);
		playSequence(context, new String[][] { { dice }, { shuffle } }, doneCallback);
	}

	public static String seatSoundKey(String seatName)
	{
		if (seatName != null && seatName.length() != 0)
		{
			if ("上家".equals(seatName))
			{
				return "mj_p_shangjia_b";
			}
			if ("下家".equals(seatName))
			{
				return "mj_p_xiajia_b";
			}
			if ("对家".equals(seatName))
			{
				return "mj_p_duijia_b";
			}
		}
		return null;
	}

	/** 无符号 32 位小端整数 */
	private static long readLeInt(byte[] b, int o)
	{
		long low = (b[o] & 0xffL) | ((b[o + 1] & 0xffL) << 8) | ((b[o + 2] & 0xffL) << 16);
		return ((b[o + 3] & 0xffL) << 24) | low;
	}

	private static int readFully(InputStream in, byte[] buf) throws IOException
	{
		int off = 0;
		while (off < buf.length)
		{
			int n = in.read(buf, off, buf.length - off);
			if (n < 0)
			{
				break;
			}
			off += n;
		}
		return off;
	}

	// ═══════════════════════════════════════════════════════════════════════════
	//  串行播放队列
	//    playSequence 按入队顺序依次播放; 每组内的音同时播放,
	//    按组内最长时长推进到下一组.
	// ═══════════════════════════════════════════════════════════════════════════
	private static class SoundSequence
	{
		final Context context;
		final String[][] sequence;
		final Runnable onDone;
		final Object token;
		final boolean hasLongVoice;
		SoundSequence(Context ctx, String[][] seq, Runnable cb)
		{
			context = ctx;
			sequence = seq;
			onDone = cb;
			token = seq;
			hasLongVoice = sequenceDelayMs(seq) > 0L;
		}
	}

	private static final LinkedList<SoundSequence> sequenceQueue = new LinkedList<SoundSequence>();

	private static final Object sequenceLock = new Object();

	private static Runnable seqDoneTask;

	private static Runnable seqTimeoutTask;

	private static long seqToken;

	private static void onSequenceTimeout(long token)
	{
		synchronized (callbackLock)
		{
			if (token != seqToken)
			{
				return; // 已有更新的序列
			}
		}
		if (hasPlayingVoice())
		{
			logQueuedWaiting();
			return;
		}
		ArrayList<PendingCallback> fire;
		synchronized (callbackLock)
		{
			if (token != seqToken)
			{
				return; // 已有更新的序列
			}
			hasPendingVoice = false;
			voiceDeadline = 0L;
			fire = pendingCallbacks.isEmpty() ? null : new ArrayList<PendingCallback>(pendingCallbacks);
			pendingCallbacks.clear();
		}
		if (fire != null)
		{
			for (int i = 0; i < fire.size(); i++)
			{
				fireCallback(fire.get(i), "人声放完");
			}
		}
	}

	/** 人声预计播完后放行等待中的回调 */
	private static void startSequenceTimer(String[][] sequence)
	{
		long voiceSum = sequenceDelayMs(sequence);
		final long token;
		synchronized (callbackLock)
		{
			token = ++seqToken;
		}
		if (voiceSum <= 0L)
		{
			onSequenceTimeout(token); // 无人声, 立即放行
			return;
		}
		synchronized (callbackLock)
		{
			hasPendingVoice = true;
			voiceDeadline = SystemClock.uptimeMillis() + voiceSum + POST_PLAY_DELAY_MS;
		}
		postDelayed(new Runnable() {
			@Override
			public void run()
			{
				onSequenceTimeout(token);
			}
		}, voiceSum + POST_PLAY_DELAY_MS);
	}

	public static void playSequence(Context context, String[][] sequence, Runnable doneCallback)
	{
		if (!isSoundEnabled() || context == null || sequence == null || sequence.length == 0 || isEmptySequence(sequence) || GameAudioGate.isMuted()
				|| GameConnection.getInstance().getCallState() != TelephonyManager.CALL_STATE_IDLE)
		{
			if (doneCallback != null) { doneCallback.run(); }
			return;
		}
		SoundSequence seq = new SoundSequence(context, sequence, doneCallback);
		if (seq.hasLongVoice)
		{
			synchronized (callbackLock) { hasPendingVoice = true; }
		}
		synchronized (sequenceLock)
		{
			if (currentSequence != null)
			{
				sequenceQueue.add(seq);
				if (Config.getInstance().GBool("MJ_SOUND_LOG", Boolean.FALSE))
				{
					StringBuilder s = new StringBuilder("[MJ] seq enqueue:");
					for (int i = 0; i < sequence.length; i++)
					{
						s.append(" [");
						if (sequence[i] != null) { for (int j = 0; j < sequence[i].length; j++) { s.append(' ').append(sequence[i][j]); } }
						s.append(']');
					}
					Log.e("Util_", s.toString());
				}
				return;
			}
			currentSequence = seq;
		}
		cancelDelayedFor(seq.token);
		for (int i = 0; i < sequence.length; i++)
		{
			String[] stage = sequence[i];
			if (stage == null)
			{
				continue;
			}
			for (int j = 0; j < stage.length; j++)
			{
				if (stage[j] != null)
				{
					loadVoice(context, stage[j]);
				}
			}
		}
		if (Config.getInstance().GBool("MJ_SOUND_LOG", Boolean.FALSE))
		{
			StringBuilder s = new StringBuilder("[MJ] seq:");
			for (int i = 0; i < sequence.length; i++)
			{
				s.append(" [");
				if (sequence[i] != null) { for (int j = 0; j < sequence[i].length; j++) { s.append(' ').append(sequence[i][j]); } }
				s.append(']');
			}
			Log.e("Util_", s.toString());
		}
		seqDoneTask = doneCallback;
		if (doneCallback != null)
		{
			seqTimeoutTask = new Runnable() {
				@Override
				public void run()
				{
					finishSequence();
				}
			};
			postDelayed(seqTimeoutTask, sequenceTimeoutMs(sequence));
		}
		startSequenceTimer(sequence);
		playSequenceFrom(context, sequence, 0, seq.token);
	}

	private static void finishSequence()
	{
		Runnable done = seqDoneTask;
		seqDoneTask = null;
		if (done == null)
		{
			return;
		}
		if (seqTimeoutTask != null)
		{
			if (mainHandler != null)
			{
				mainHandler.removeCallbacks(seqTimeoutTask);
			}
			seqTimeoutTask = null;
		}
		done.run();
	}

	/** 队列中是否还有带人声的序列 */
	private static boolean hasPlayingVoice()
	{
		synchronized (sequenceLock)
		{
			for (int i = 0; i < sequenceQueue.size(); i++)
			{
				SoundSequence seq = sequenceQueue.get(i);
				if (seq != null && seq.hasLongVoice)
				{
					return true;
				}
			}
		}
		return false;
	}
	private static void playNextSequence()
	{
		finishSequence();
		final SoundSequence seq;
		synchronized (sequenceLock)
		{
			currentSequence = null;
			if (sequenceQueue.isEmpty())
			{
				return;
			}
			seq = sequenceQueue.poll();
			currentSequence = seq;
		}
		if (seq == null)
		{
			return;
		}
		String[][] sequence = seq.sequence;
		Context context = seq.context;
		for (int i = 0; i < sequence.length; i++)
		{
			String[] stage = sequence[i];
			if (stage == null)
			{
				continue;
			}
			for (int j = 0; j < stage.length; j++)
			{
				if (stage[j] != null)
				{
					loadVoice(context, stage[j]);
				}
			}
		}
		if (Config.getInstance().GBool("MJ_SOUND_LOG", Boolean.FALSE))
		{
			StringBuilder s = new StringBuilder("[MJ] seq dequeue → start:");
			for (int i = 0; i < sequence.length; i++)
			{
				s.append(" [");
				if (sequence[i] != null) { for (int j = 0; j < sequence[i].length; j++) { s.append(' ').append(sequence[i][j]); } }
				s.append(']');
			}
			Log.e("Util_", s.toString());
		}
		seqDoneTask = seq.onDone;
		if (seq.onDone != null)
		{
			seqTimeoutTask = new Runnable() {
				@Override
				public void run()
				{
					finishSequence();
				}
			};
			postDelayed(seqTimeoutTask, sequenceTimeoutMs(sequence));
		}
		startSequenceTimer(sequence);
		final Object token = seq.token;
		postDelayed(new Runnable() {
			@Override
			public void run()
			{
				playSequenceFrom(seq.context, seq.sequence, 0, token);
			}
		}, 0L);
	}

	private static void playSequenceFrom(final Context context, final String[][] sequence, final int index, final Object token)
	{
		if (index >= sequence.length)
		{
			playNextSequence();
			return;
		}
		if (!isSoundEnabled())
		{
			playNextSequence();
			return;
		}
		long delay = playVoiceGroup(context, sequence[index]);
		if (delay <= 0L)
		{
			postDelayedFor(new Runnable() {
				@Override
				public void run()
				{
					playSequenceFrom(context, sequence, index + 1, token);
				}
			}, 0L, token);
			return;
		}
		postDelayedFor(new Runnable() {
			@Override
			public void run()
			{
				playSequenceFrom(context, sequence, index + 1, token);
			}
		}, delay, token);
	}

	/** 同时播放一组音, 返回组内最长时长 */
	private static long playVoiceGroup(Context context, String[] stage)
	{
		long delay = 0L;
		if (stage == null)
		{
			return delay;
		}
		for (int i = 0; i < stage.length; i++)
		{
			String key = stage[i];
			if (key == null)
			{
				continue;
			}
			int soundId = loadVoice(context, key);
			if (soundId < 0)
			{
				continue;
			}
			playLoadedWithGain(context, soundId, null, effectVolume(key));
			delay = Math.max(delay, voiceDurationMs(key));
		}
		return delay;
	}

	private static void playLoadedWithGain(Context context, int soundId, Runnable doneCallback, float volume)
	{
		playWithRetry(context, soundId, doneCallback, volume, 12);
	}

	/** 刚 load 的音可能尚未就绪, play 返回 0 时每 50ms 重试 */
	private static void playWithRetry(final Context context, final int soundId, final Runnable doneCallback, final float volume, final int retries)
	{
		if (soundPool == null)
		{
			if (doneCallback != null) { doneCallback.run(); }
			return;
		}
		if (!isSoundEnabled())
		{
			return;
		}
		int streamId = soundPool.play(soundId, volume, volume, 1, 0, 1.0F);
		if (streamId != 0)
		{
			rememberStreamId(streamId);
			if (doneCallback != null) { doneCallback.run(); }
			return;
		}
		if (retries > 0)
		{
			postDelayed(new Runnable() {
				@Override
				public void run()
				{
					playWithRetry(context, soundId, doneCallback, volume, retries - 1);
				}
			}, 50L);
			return;
		}
		Log.e("Util_", "[MJ] play 失败, 已放弃该条: soundId=" + soundId);
		if (doneCallback != null) { doneCallback.run(); }
	}

	private static Handler mainHandler()
	{
		if (mainHandler == null)
		{
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	private static void postDelayed(Runnable task, long delayMs)
	{
		postDelayedFor(task, delayMs, null);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	//  延迟任务按 token 归组, 便于整组取消.
	//    API 28 起用 Handler 的 token, 之前自行记录 Runnable.
	// ═══════════════════════════════════════════════════════════════════════════
	private static final WeakHashMap<Object, List<Runnable>> delayedByToken = new WeakHashMap<Object, List<Runnable>>();

	private static final Object delayedLock = new Object();

	private static void postDelayedFor(final Runnable task, long delayMs, final Object token)
	{
		Handler handler = mainHandler();
		if (token != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			handler.postDelayed(task, token, delayMs);
			return;
		}
		if (token == null)
		{
			handler.postDelayed(task, delayMs);
			return;
		}
		final Runnable[] holder = new Runnable[1];
		holder[0] = new Runnable() {
			@Override
			public void run()
			{
				synchronized (delayedLock)
				{
					List<Runnable> list = delayedByToken.get(token);
					if (list != null)
					{
						list.remove(holder[0]);
						if (list.isEmpty())
						{
							delayedByToken.remove(token);
						}
					}
				}
				task.run();
			}
		};
		synchronized (delayedLock)
		{
			List<Runnable> list = delayedByToken.get(token);
			if (list == null)
			{
				list = new ArrayList<Runnable>();
				delayedByToken.put(token, list);
			}
			list.add(holder[0]);
		}
		handler.postDelayed(holder[0], delayMs);
	}

	private static void cancelDelayedFor(Object token)
	{
		Handler handler = mainHandler;
		if (handler == null)
		{
			return;
		}
		if (token == null)
		{
			handler.removeCallbacksAndMessages(null);
			synchronized (delayedLock)
			{
				delayedByToken.clear();
			}
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			handler.removeCallbacksAndMessages(token);
			return;
		}
		synchronized (delayedLock)
		{
			List<Runnable> list = delayedByToken.remove(token);
			if (list == null)
			{
				return;
			}
			for (int i = 0; i < list.size(); i++)
			{
				Runnable r = list.get(i);
				if (r != null)
				{
					handler.removeCallbacks(r);
				}
			}
		}
	}

	private static void cancelAllDelayed()
	{
		cancelDelayedFor(null);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	//  人声播完回调
	//    有人声在播时回调排队, 人声播完后放行; 另有上限计时, 到点也放行.
	// ═══════════════════════════════════════════════════════════════════════════
	private static final class PendingCallback
	{
		final Runnable action;
		final long startedAt;
		boolean done;
		final Runnable timeoutTask;

		PendingCallback(Runnable action)
		{
			this.action = action;
			this.startedAt = SystemClock.elapsedRealtime();
			this.timeoutTask = new Runnable() {
				@Override
				public void run()
				{
					fireCallback(PendingCallback.this, "上限放行");
				}
			};
		}
	}

	private static final ArrayList<PendingCallback> pendingCallbacks = new ArrayList<PendingCallback>();

	private static final Object callbackLock = new Object();

	private static boolean hasPendingVoice;

	private static long voiceDeadline;

	private static void fireCallback(PendingCallback cb, String source)
	{
		if (cb == null)
		{
			return;
		}
		synchronized (callbackLock)
		{
			if (cb.done)
			{
				return; // 已放行过
			}
			cb.done = true;
			pendingCallbacks.remove(cb);
		}
		if (cb.timeoutTask != null && mainHandler != null)
		{
			mainHandler.removeCallbacks(cb.timeoutTask);
		}
		logCallbackDelay(source, cb);
		postDelayed(cb.action, 0);
	}

	private static void logCallbackDelay(String source, PendingCallback cb)
	{
		if (!Config.getInstance().GBool("MJ_SOUND_LOG", Boolean.FALSE))
		{
			return;
		}
		long actual = SystemClock.elapsedRealtime() - cb.startedAt;
		Log.e("Util_", "[MJ] 排队播报放行(" + source + "): 实等 " + actual + "ms");
	}

	/** 队列中带人声序列的总时长 */
	private static long pendingVoiceDurationMs()
	{
		long total = 0L;
		synchronized (sequenceLock)
		{
			for (int i = 0; i < sequenceQueue.size(); i++)
			{
				SoundSequence seq = sequenceQueue.get(i);
				if (seq != null && seq.hasLongVoice)
				{
					total += sumSequenceDurationMs(seq.sequence) + POST_PLAY_DELAY_MS;
				}
			}
		}
		return total;
	}

	private static long remainingDelayMs()
	{
		long left = 0;
		synchronized (callbackLock)
		{
			if (hasPendingVoice && voiceDeadline > 0L)
			{
				left = voiceDeadline - SystemClock.uptimeMillis();
			}
		}
		return left > 0 ? left : 0L;
	}

	/** 回调的上限等待时间: 至少 MJ_VOICE_WAIT_CAP_MS, 有排队人声时最多 MJ_VOICE_DRAIN_CAP_MS */
	private static long calcVoiceDelay()
	{
		long cap = voiceWaitCapMs();
		long voice = pendingVoiceDurationMs();
		if (voice <= 0)
		{
			return cap;
		}
		// 加已在播的剩余时长
		long delay = remainingDelayMs() + voice;
		long deadlineMs = voiceDrainCapMs();
		if (delay > deadlineMs)
		{
			delay = deadlineMs;
		}
		if (delay < cap)
		{
			return cap;
		}
		return delay;
	}

	/** 待当前人声播完后执行 action */
	public static void runAfterVoices(Runnable action)
	{
		if (action == null)
		{
			return;
		}
		PendingCallback cb = new PendingCallback(action);
		boolean needWait;
		synchronized (callbackLock)
		{
			needWait = hasPendingVoice;
			if (needWait)
			{
				pendingCallbacks.add(cb);
			}
		}
		if (!needWait)
		{
			logCallbackDelay("无人声立即", cb);
			postDelayed(action, 0L);
			return;
		}
		postDelayed(cb.timeoutTask, calcVoiceDelay());
	}

	/** 取消尚未放行的 runAfterVoices 回调 */
	public static void cancelAfterVoices(Runnable action)
	{
		if (action == null)
		{
			return;
		}
		PendingCallback found = null;
		synchronized (callbackLock)
		{
			for (int i = 0; i < pendingCallbacks.size(); i++)
			{
				PendingCallback cb = pendingCallbacks.get(i);
				if (cb != null && cb.action == action)
				{
					found = cb;
					cb.done = true;
					pendingCallbacks.remove(i);
					break;
				}
			}
		}
		if (found != null && found.timeoutTask != null && mainHandler != null)
		{
			mainHandler.removeCallbacks(found.timeoutTask);
		}
	}

	private static void cancelPendingVoices()
	{
		ArrayList<PendingCallback> list;
		synchronized (callbackLock)
		{
			hasPendingVoice = false;
			voiceDeadline = 0L;
			if (!pendingCallbacks.isEmpty())
			{
				list = new ArrayList<PendingCallback>(pendingCallbacks);
				pendingCallbacks.clear();
			}
			else
			{
				list = null;
			}
		}
		if (list == null)
		{
			return;
		}
		for (int i = 0; i < list.size(); i++)
		{
			PendingCallback cb = list.get(i);
			cb.done = true;
			if (cb.timeoutTask != null && mainHandler != null)
			{
				mainHandler.removeCallbacks(cb.timeoutTask);
			}
		}
	}

	/** 人声播完后的余量 */
	private static final long POST_PLAY_DELAY_MS = 250L;

	/** 截至最后一组含人声的组的累计时长; 无人声时为 0 */
	private static long sequenceDelayMs(String[][] sequence)
	{
		for (int i = sequence.length - 1; i >= 0; i--)
		{
			if (hasDelay(sequence[i]))
			{
				long total = 0L;
				for (int j = 0; j <= i; j++)
				{
					total += maxDurationMs(sequence[j]);
				}
				return total;
			}
		}
		return 0L;
	}

	/** 序列完成回调的上限时间 */
	private static long sequenceTimeoutMs(String[][] sequence)
	{
		return sumSequenceDurationMs(sequence) + 600L + 1200L;
	}

	private static long voiceWaitCapMs()
	{
		int val = Config.getInstance().GInt("MJ_VOICE_WAIT_CAP_MS", 2000);
		return val < 0 ? 0L : (long) val;
	}

	private static long voiceDrainCapMs()
	{
		int val = Config.getInstance().GInt("MJ_VOICE_DRAIN_CAP_MS", 5000);
		return val < 0 ? 0L : (long) val;
	}

	private static long sumSequenceDurationMs(String[][] sequence)
	{
		long total = 0L;
		for (int i = 0; i < sequence.length; i++)
		{
			total += maxDurationMs(sequence[i]);
		}
		return total;
	}

	private static long maxDurationMs(String[] stage)
	{
		if (stage == null)
		{
			return 0L;
		}
		long max = 0L;
		for (int i = 0; i < stage.length; i++)
		{
			if (stage[i] != null)
			{
				max = Math.max(max, voiceDurationMs(stage[i]));
			}
		}
		return max;
	}

	/** 序列中是否全为 null */
	private static boolean isEmptySequence(String[][] seq)
	{
		for (int i = 0; i < seq.length; i++)
		{
			if (seq[i] == null)
			{
				continue;
			}
			for (int j = 0; j < seq[i].length; j++)
			{
				if (seq[i][j] != null)
				{
					return false;
				}
			}
		}
		return true;
	}

	public static String[] charCodes = null;

	public static String[] getCharCodes()
	{
		if (charCodes == null)
		{
			charCodes = new String[] { "\0", "\u0001", "\u0002", "\u0003", "\u0004", "\u0005", "\u0006", "\u0007", "\08", "\09",
					"\b", "\t" };
		}
		return charCodes;
	}

	/** 资源时长, 未知时 900ms, 限定在 180..2600ms */
	private static long voiceDurationMs(String key)
	{
		Integer duration = keyedDurations == null ? null : keyedDurations.get(key);
		int value = duration == null ? 900 : duration;
		return value < 180 ? 180 : (value > 2600 ? 2600 : value);
	}

	// 音量 = GAME_VOL × 增益 (动作音 MJ_EFFECT_GAIN, 人声 MJ_VOICE_GAIN), 限定在 0..1
	private static float effectVolume(String key)
	{
		boolean effect = key != null && key.startsWith("mj_e_");
		float gain = Config.getInstance().GFloat("GAME_VOL", 0.5F)
				* (effect ? Config.getInstance().GFloat("MJ_EFFECT_GAIN", Float.valueOf(2.0F))
				: Config.getInstance().GFloat("MJ_VOICE_GAIN", Float.valueOf(2.0F)));
		return gain < 0.0F ? 0.0F : (gain > 1.0F ? 1.0F : gain);
	}

	private static int mediaDurationMs(FileDescriptor fd, long offset, long length)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(fd, offset, length);
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (value == null)
			{
				return 0;
			}
			int duration = Integer.parseInt(value);
			return duration > 0 ? duration : 0;
		}
		catch (Exception ex)
		{
			return 0;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/** 从 WAV 头算时长 */
	private static int wavDurationMs(AssetFileDescriptor afd)
	{
		InputStream in = null;
		try
		{
			in = afd.createInputStream();
			byte[] header = new byte[44];
			if (readFully(in, header) != header.length)
			{
				return 0;
			}
			if (header[0] != 'R' || header[1] != 'I' || header[2] != 'F' || header[3] != 'F')
			{
				return 0;
			}
			if (header[8] != 'W' || header[9] != 'A' || header[10] != 'V' || header[11] != 'E')
			{
				return 0;
			}
			long byteRate = readLeInt(header, 28);
			if (byteRate <= 0)
			{
				return 0;
			}
			long dataLen = 0;
			if (header[36] == 'd' && header[37] == 'a' && header[38] == 't' && header[39] == 'a')
			{
				dataLen = readLeInt(header, 40);
			}
			else
			{
				dataLen = Math.max(0L, afd.getLength() - 44L);
			}
			if (dataLen <= 0)
			{
				return 0;
			}
			return (int) (dataLen * 1000L / byteRate);
		}
		catch (Exception ex)
		{
			return 0;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ex2)
				{
				}
			}
		}
	}

	private static void rememberStreamId(int streamId)
	{
		recentStreamIds.add(Integer.valueOf(streamId));
		while (recentStreamIds.size() > 12)
		{
			recentStreamIds.remove(0);
		}
	}

	public static void stopAllVoices()
	{
		cancelAllDelayed();
		synchronized (sequenceLock)
		{
			sequenceQueue.clear();
			currentSequence = null;
		}
		cancelPendingVoices();
		stopAllLoaded();
		finishSequence();
	}

	public static void resetAll()
	{
		cancelAllDelayed();
		synchronized (sequenceLock)
		{
			sequenceQueue.clear();
			currentSequence = null;
		}
		seqDoneTask = null;
		seqTimeoutTask = null;
		cancelPendingVoices();
		stopAllLoaded();
	}

	/** 停止最近播放的音 */
	private static void stopAllLoaded()
	{
		if (soundPool != null)
		{
			for (int i = 0; i < recentStreamIds.size(); i++)
			{
				Integer streamId = recentStreamIds.get(i);
				if (streamId != null)
				{
					soundPool.stop(streamId.intValue());
				}
			}
		}
		recentStreamIds.clear();
	}

	public static void releaseAll()
	{
		resetAll();
		if (soundPool != null)
		{
			soundPool.release();
			soundPool = null;
		}
		if (keyedSoundIds != null)
		{
			keyedSoundIds.clear();
		}
		if (keyedDurations != null)
		{
			keyedDurations.clear();
		}
		if (pcmTrack != null)
		{
			pcmTrack.release();
			pcmTrack = null;
		}
	}

	public static void playForRound(int type)
	{
		switch (type)
		{
		case 2:
		case 3:
			playGo();
			break;
		case 4:
		case 5:
			playEat();
			break;
		case 6:
		case 7:
			playCheck();
			break;
		case 8:
			playGameWin();
			break;
		case 10:
			playLoss();
			break;
		case 11:
			playSelect();
			break;
		default:
			break;
		}
	}

	private static void playVoiceKey(Context context, String key)
	{
		if (!isSoundEnabled() || context == null || key == null || GameAudioGate.isMuted())
		{
			return;
		}
		if (GameConnection.getInstance().getCallState() != TelephonyManager.CALL_STATE_IDLE)
		{
			return;
		}
		int soundId = loadVoice(context, key);
		if (soundId < 0)
		{
			return;
		}
		playLoadedWithGain(context, soundId, null, effectVolume(key));
	}

	public static void playDraw(Context context)
	{
		playVoiceKey(context, effectKey("moupai"));
	}

	public static void initPcmTrack()
	{
		int size = AudioTrack.getMinBufferSize(pcmSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (size > pcmBufferSize)
		{
			pcmBufferSize = size;
		}
		pcmTrack = new AudioTrack(pcmStreamType, pcmSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, pcmBufferSize, AudioTrack.MODE_STREAM);
		pcmTrack.setPlaybackRate(Config.getInstance().GInt("AUDIO_RATE", 44100));
		pcmTrack.setStereoVolume(Config.getInstance().GFloat("GAME_VOL", 0.5F), Config.getInstance().GFloat("GAME_VOL", 0.5F));
	}

	public static AudioTrack pcmTrack = null;

	/** 游戏音量改动后作用到正在使用的 PCM 播放器; 音效在播放时读取音量 */
	public static void updateGameVolume()
	{
		if (pcmTrack != null)
		{
			pcmTrack.setStereoVolume(Config.getInstance().GFloat("GAME_VOL", 0.5F), Config.getInstance().GFloat("GAME_VOL", 0.5F));
		}
	}

	private static int pcmStreamType = AudioManager.STREAM_MUSIC;

	public static void clearPcmTrack()
	{
		pcmTrack = null;
	}

	private static int pcmSampleRate = 44100;

	private static void logQueuedWaiting()
	{
		if (!Config.getInstance().GBool("MJ_SOUND_LOG", Boolean.FALSE))
		{
			return;
		}
		Log.e("Util_", "[MJ] 本条人声到点但队列还有待播人声: 继续占位");
	}

	private static int pcmBufferSize = 8192;

	private static LinkedList<byte[]> pcmQueue = new LinkedList<byte[]>();

	/** 按 key 加载到 SoundPool 并记录时长; 失败返回 -1 */
	private static int loadVoice(Context context, String key)
	{
		if (context == null || key == null)
		{
			return -1;
		}
		ensureSoundPool(context);
		if (soundPool == null)
		{
			return -1;
		}
		if (keyedSoundIds == null)
		{
			keyedSoundIds = new HashMap<String, Integer>();
			keyedDurations = new HashMap<String, Integer>();
		}
		initKeyTables();
		Integer cached = keyedSoundIds.get(key);
		if (cached != null)
		{
			return cached.intValue();
		}
		int soundId = -1;
		String assetName = resourceNames.get(key);
		if (assetName == null)
		{
			Log.e("Util_", "[MJ] key 未登记资源名: " + key);
		}
		else
		{
			int resId = context.getResources().getIdentifier(assetName, "raw", context.getPackageName());
			if (resId == 0)
			{
				Log.e("Util_", "[MJ] res/raw 无此资源: " + assetName);
			}
			else
			{
				soundId = soundPool.load(context, resId, 1);
				if (soundId < 0)
				{
					Log.e("Util_", "[MJ] 加载失败: raw/" + assetName);
				}
				else
				{
					keyedDurations.put(key, resourceDurationMs(context, resId));
				}
			}
		}
		keyedSoundIds.put(key, Integer.valueOf(soundId));
		return soundId;
	}

	/** 资源时长, 无法读取时 900ms */
	private static int resourceDurationMs(Context context, int resId)
	{
		AssetFileDescriptor afd = null;
		try
		{
			afd = context.getResources().openRawResourceFd(resId);
			int duration = mediaDurationMs(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			if (duration <= 0)
			{
				duration = wavDurationMs(afd);
			}
			return duration > 0 ? duration : 900;
		}
		catch (Exception ex)
		{
			return 900;
		}
		finally
		{
			if (afd != null)
			{
				try
				{
					afd.close();
				}
				catch (IOException ex2)
				{
				}
			}
		}
	}

	private static volatile boolean pcmWriterRunning = false;

	private static PcmWriter pcmWriter = null;

	/** 读取各资源的 PCM 数据, 拼接后交给写入线程播放 */
	public static void loadPcmResources(Context context, int[] resIds)
	{
		if (resIds == null)
		{
			DeviceInfo2.log("Util_", "readCardString is null");
			return;
		}
		if (GameAudioGate.isMuted())
		{
			return;
		}
		byte[] cardBytes = null;
		int length = 0;
		for (int j = 0; j < resIds.length; j++)
		{
			byte[] data = WavReader.readWavData(context.getResources().openRawResource(resIds[j]));
			length += data.length;
			if (cardBytes == null)
			{
				cardBytes = data;
			}
			else
			{
				byte[] bytes = new byte[length];
				System.arraycopy(cardBytes, 0, bytes, 0, cardBytes.length);
				System.arraycopy(data, 0, bytes, cardBytes.length, data.length);
				cardBytes = bytes;
			}
		}
		if (cardBytes != null)
		{
			synchronized (pcmQueue)
			{
				pcmQueue.add(cardBytes);
				if (!pcmWriterRunning)
				{
					pcmWriterRunning = true;
					pcmWriter = new PcmWriter();
					new Thread(pcmWriter).start();
				}
			}
		}
	}

	public static void stopPcmWriter()
	{
		if (pcmWriter != null && pcmWriterRunning)
		{
			pcmWriter.requestStop();
		}
	}

	public static class PcmWriter implements Runnable
	{

		private boolean stopRequested = false;

		public void requestStop()
		{
			stopRequested = true;
		}

		private void writeChunk(byte[] buffer)
		{
			if (buffer.length > 0)
			{
				try
				{
					pcmTrack.write(buffer, 0, buffer.length - 0);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run()
		{
			pcmWriterRunning = true;
			if (pcmTrack == null)
			{
				initPcmTrack();
			}
			while (!stopRequested)
			{
				byte[] buffer = null;
				synchronized (pcmQueue)
				{
					buffer = pcmQueue.poll();
				}
				if (buffer != null)
				{
					if (pcmTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING && !GameAudioGate.isMuted() && GameConnection.getInstance().getCallState() == TelephonyManager.CALL_STATE_IDLE)
					{
						try
						{
							pcmTrack.play();
						}
						catch (IllegalStateException e)
						{
							DeviceInfo2.log("Util_", e.getMessage());
						}
					}
					writeChunk(buffer);
				}
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				if (GameAudioGate.isMuted() || GameConnection.getInstance().getCallState() != TelephonyManager.CALL_STATE_IDLE)
				{
					try
					{
						pcmTrack.pause();
					}
					catch (IllegalStateException e)
					{
						DeviceInfo2.log("Util_", e.getMessage());
					}
				}
				if (pcmTrack.getState() != AudioTrack.PLAYSTATE_PLAYING && pcmQueue.isEmpty())
				{
					break;
				}
			}
			synchronized (pcmQueue)
			{
				pcmQueue.clear();
			}
			pcmTrack.stop();
			pcmWriterRunning = false;
		}
	}

}
