package engine;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The saved offline game: the 256 board cells, the spoken move names one a line, and the move ids
 * one a line, each in its own file of the app's files folder.
 */
public class HistoryStore {

	public static String getBoardStateFile(Context ctx) {
		return new File(ctx.getFilesDir(), "xiangqi_board.dat").getPath();
	}

	public static String getMoveNamesFile(Context ctx) {
		return new File(ctx.getFilesDir(), "xiangqi_move_names.txt").getPath();
	}

	public static String getMoveIdsFile(Context ctx) {
		return new File(ctx.getFilesDir(), "xiangqi_move_ids.txt").getPath();
	}

	private static void write(String path, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] read(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			return in.readAllBytes();
		}
	}

	public static void saveBoardSnapshot(Context ctx, byte[] cells) {
		write(getBoardStateFile(ctx), cells);
	}

	public static void saveMoveNames(Context ctx, ArrayList<String> names) {
		write(getMoveNamesFile(ctx), String.join("\n", names).getBytes(StandardCharsets.UTF_8));
	}

	public static void saveMoveIds(Context ctx, ArrayList<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		for (Integer id : ids) {
			sb.append(id).append('\n');
		}
		write(getMoveIdsFile(ctx), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Puts the saved board into bytes 256..511 of the game state. */
	public static void loadState(Context ctx, byte[] state) {
		try {
			byte[] cells = read(getBoardStateFile(ctx));
			System.arraycopy(cells, 0, state, 256, Math.min(256, cells.length));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
