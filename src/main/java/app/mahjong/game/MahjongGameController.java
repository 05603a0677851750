/*
 * Sends the mahjong client's table actions to the server as numbered packets and reacts to
 * controller lifecycle events. Each send method builds a fixed-layout byte body, packing ints
 * through ByteUtil.toBytes and single bytes directly, and hands it to GameController.sendPacket.
 * Some methods first register the packet with GameConnection as the current command, along with a
 * wait message. The bEnterTable flag makes onCommand open the table screen only once, and
 * isSoundPaused pairs onExit with onSessionLost so background music is resumed only if onExit
 * paused it.
 */
package app.mahjong.game;

import android.content.Context;
import android.content.Intent;

import com.elvator.game.enumerate.GameType;
import com.elvator.game.mahjong.MJGameActivity;
import com.elvator.game.mahjong.MJTableActivity;

import app.game.GameConnection;
import app.game.GameController;
import app.qualavik.MahjongSoundManager;
import net.renvatec.ByteUtil;
import net.renvatec.Packet;

public class MahjongGameController extends GameController {
    private boolean bEnterTable = false;
    private boolean isSoundPaused = false;

    /**
     * Asks createInstance for the MJ game type when no shared controller exists yet; the cast
     * assumes the shared GameController instance is a MahjongGameController.
     */
    public static MahjongGameController getInstance() {
        if (GameController.getInstance() == null)
            createInstance(GameType.MJ);
        return (MahjongGameController)GameController.getInstance();
    }

    public void sendPrepare() {
        Packet packet = new Packet(523);
        GameConnection.getInstance().setCurrentCommand(packet, "正在准备，请稍后");
        GameController.sendPacket(packet);
    }

    /**
     * The body is 8 bytes: id in bytes 0-3 and clickDelta in bytes 4-7.
     */
    public void sendPairData(int id, int clickDelta) {
        byte[] bytes = new byte[8];
        System.arraycopy(ByteUtil.toBytes(id),0, bytes, 0, 4);
        System.arraycopy(ByteUtil.toBytes(clickDelta),0, bytes, 4, 4);
        GameController.sendPacket(new Packet(721,8, bytes));

    }
    public boolean isTableEntered() {
        return bEnterTable;
    }

    public void setTableEntered(boolean enter) {
        bEnterTable = enter;
    }

    @Override
    public void onExit() {
        if (MahjongSoundManager.getBgPlayer() != null && MahjongSoundManager.getBgPlayer().isPlaying()) {
            MahjongSoundManager.pauseBgMusic();
            isSoundPaused = true;
        }
    }

    @Override
    public void onSessionLost() {
        // Resumes music only when onExit paused it, so music that was already stopped stays
        // stopped.
        if (isSoundPaused) {
            MahjongSoundManager.playBgMusic();
            isSoundPaused = false;
        }
    }

    @Override
    public void onCommand(Context context, Packet packet){
        // Only the first command while bEnterTable is false opens the table screen, passing the
        // packet body and its length as extras; later commands are ignored until
        // setTableEntered(false) clears the flag.
        if (!bEnterTable) {
            GameConnection.getInstance().setTtsMuted(false);
            MJGameActivity.exiting = false;
            Intent intent = new Intent(context, MJTableActivity.class);
            intent.putExtra("cmddata", packet.body);
            intent.putExtra("datalength", packet.bodyLength);
            context.startActivity(intent);
            bEnterTable = true;
        }
    }

    public void requestTrustee() {
        Packet packet = new Packet(639);
        GameConnection.getInstance().setCurrentCommand(packet, "正在请求托管，请稍后");
        GameController.sendPacket(packet);
    }

    /**
     * Uses the same packet number as requestTrustee, but with a one-byte body of 1 and no current
     * command registered.
     */
    public void enableTrustee() {
        byte[] bytes = new byte[1];
        bytes[0] = 1;
        GameController.sendPacket(new Packet(639,1,bytes));
    }

    public void cancelTrustee() {
        Packet packet = new Packet(646);
        GameConnection.getInstance().setCurrentCommand(packet, "正在取消托管，请稍后");
        GameController.sendPacket(packet);
    }

    public void queryGameStatus() {
        Packet packet = new Packet(624);
        GameConnection.getInstance().setCurrentCommand(packet, "正在查询游戏状态，请稍后");
        GameController.sendPacket(packet);
    }

    public void sendMeld(int id, int opId, byte nType, byte p1, byte p2)
    {
        // The body is 11 bytes: id at 0-3, opId at 4-7, then nType, p1 and p2 at 8, 9 and 10.
        byte[] bytes = new byte[11];
        System.arraycopy(ByteUtil.toBytes(id),0, bytes, 0, 4);
        System.arraycopy(ByteUtil.toBytes(opId),0, bytes, 4, 4);
        bytes[8] = nType;
        bytes[9] = p1;
        bytes[10] = p2;
        GameController.sendPacket(new Packet(718,11, bytes));
    }

    public void sendDiscard(int id, int opId, byte cardId) {
        byte[] bytes = new byte[9];
        System.arraycopy(ByteUtil.toBytes(id),0, bytes, 0, 4);
        System.arraycopy(ByteUtil.toBytes(opId),0, bytes, 4, 4);
        bytes[8] = cardId;
        Packet packet = new Packet(715,9, bytes);
        GameConnection.getInstance().setCurrentCommand(packet, "正在出牌，请稍后");
        GameController.sendPacket(packet);
    }

    public void sendReaction(int id, int opId, int opType) {
        byte[] bytes = new byte[9];
        System.arraycopy(ByteUtil.toBytes(id),0, bytes, 0, 4);
        System.arraycopy(ByteUtil.toBytes(opId),0, bytes, 4, 4);
        // The cast keeps only the low 8 bits of opType, so 300 would be sent as 44.
        bytes[8] = (byte)opType;
        GameController.sendPacket(new Packet(727,9, bytes));
    }

}
