package app.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The saved offline xiangqi game, each part in its own file of the app's files folder: the 256
 * board cells, the spoken move names one a line, and the move ids one a line.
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
		try {
			Files.write(new File(path).toPath(), data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static List<String> readLines(String path) throws IOException {
		return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
	}

	public static void saveBoardSnapshot(Context ctx, byte[] cells) {
		write(getBoardStateFile(ctx), cells);
	}

	public static void saveMoveNames(Context ctx, List<String> names) {
		write(getMoveNamesFile(ctx), String.join("\n", names).getBytes(StandardCharsets.UTF_8));
	}

	public static void saveMoveIds(Context ctx, List<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		for (Integer id : ids) {
			sb.append(id).append('\n');
		}
		write(getMoveIdsFile(ctx), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Puts the saved board into bytes 256..511 of the game state. */
	public static void loadState(Context ctx, byte[] state) {
		try {
			byte[] cells = Files.readAllBytes(new File(getBoardStateFile(ctx)).toPath());
			System.arraycopy(cells, 0, state, 256, Math.min(256, cells.length));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void loadMoveNames(Context ctx, List<String> names) {
		try {
			for (String name : readLines(getMoveNamesFile(ctx))) {
				if (!name.isEmpty()) {
					names.add(name);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void loadMoveIds(Context ctx, List<Integer> ids) {
		try {
			for (String id : readLines(getMoveIdsFile(ctx))) {
				if (!id.isEmpty()) {
					ids.add(Integer.valueOf(id));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
