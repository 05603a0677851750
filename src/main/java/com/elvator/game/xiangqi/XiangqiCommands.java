/*
 * Builds and sends table commands for a xiangqi game over the shared GameController connection,
 * and opens the table screen when a command arrives. Each send method packs its arguments into a
 * fixed-size byte body and passes a Packet with a numeric command code to sendPacket. sendMove104
 * sets ChessBoardView.waitingForMove and sendIntPair107 clears it. onCommand does nothing after
 * its first launch until setTableStarted(false) resets the flag.
 */
package com.elvator.game.xiangqi;

import android.content.Context;
import android.content.Intent;

import com.elvator.common.DeviceInfo2;

import app.game.GameConnection;
import app.game.GameController;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

public class XiangqiCommands extends GameController {
  /**
   * Set by onCommand once the table activity is launched; while it is true, incoming commands are
   * ignored here.
   */
  private boolean tableStarted = false;
  private boolean commandsPaused = false;
  private boolean broadcastsPaused = false;

  /**
   * Casts the shared GameController instance, so this throws ClassCastException if the registered
   * controller is another subclass.
   */
  public static XiangqiCommands getInstance() {
    return (XiangqiCommands) GameController.getInstance();
  }

  /**
   * The body is 8 bytes: ByteUtil.toBytes(a) fills offsets 0-3 and toBytes(b) fills 4-7, and the
   * packet's length argument matches that size.
   */
  public void sendIntPair105(int a, int b) {
    byte[] body = new byte[8];
    byte[] a4 = ByteUtil.toBytes(a);
    byte[] b4 = ByteUtil.toBytes(b);
    System.arraycopy(a4, 0, body, 0, 4);
    System.arraycopy(b4, 0, body, 4, 4);
    Packet packet = new Packet(105, 8, body);
    sendPacket(packet);
  }

  /**
   * Same int-pair layout as sendIntPair105, with byte c appended at offset 8 for a 9-byte body.
   */
  public void sendIntPairWithByte106(int a, int b, byte c) {
    byte[] body = new byte[9];
    byte[] a4 = ByteUtil.toBytes(a);
    byte[] b4 = ByteUtil.toBytes(b);
    System.arraycopy(a4, 0, body, 0, 4);
    System.arraycopy(b4, 0, body, 4, 4);
    body[8] = c;
    Packet packet = new Packet(106, 9, body);
    sendPacket(packet);
  }

  @Override
  public void onCommand(Context activity, Packet packet) {
    if (!this.tableStarted) {
      GameConnection.getInstance().setTtsMuted(false);
      DeviceInfo2.log("Util_", "........startTableActivity.......");
      Intent intent = new Intent(activity, TableActvity.class);
      intent.putExtra("cmddata", packet.body);
      intent.putExtra("datalength", packet.bodyLength);
      activity.startActivity(intent);
      this.tableStarted = true;
    }
  }

  /**
   * Marks the board as waiting before sending. The 14-byte body holds sourceId at 0-3, targetId at
   * 4-7, pieceType at 8, from column and row at 9-10, to column and row at 11-12, and dirnect at
   * 13.
   */
  public void sendMove104(int sourceId, int targetId, byte pieceType, byte fromX, byte fromY,
      byte toX, byte toY, byte dirnect) {
    ChessBoardView.waitingForMove = true;

    byte[] body = new byte[14];
    byte[] sourceId4 = ByteUtil.toBytes(sourceId);
    byte[] targetId4 = ByteUtil.toBytes(targetId);
    System.arraycopy(sourceId4, 0, body, 0, 4);
    System.arraycopy(targetId4, 0, body, 4, 4);
    body[8] = pieceType;
    // Each coordinate goes through ChessBoardView's display mapping, which also takes pieceType,
    // and the result is narrowed to one byte.
    body[9] = (byte) ChessBoardView.mapColForDisplay(fromX, pieceType);
    body[10] = (byte) ChessBoardView.mapRowForDisplay(fromY, pieceType);
    body[11] = (byte) ChessBoardView.mapColForDisplay(toX, pieceType);
    body[12] = (byte) ChessBoardView.mapRowForDisplay(toY, pieceType);
    body[13] = dirnect;
    Packet packet = new Packet(104, 14, body);
    sendPacket(packet);
  }

  public void sendIntPair109(int a, int b) {
    byte[] body = new byte[8];
    byte[] a4 = ByteUtil.toBytes(a);
    byte[] b4 = ByteUtil.toBytes(b);
    System.arraycopy(a4, 0, body, 0, 4);
    System.arraycopy(b4, 0, body, 4, 4);
    Packet packet = new Packet(109, 8, body);
    sendPacket(packet);
  }

  public void sendIntPair519(int a, int b) {
    byte[] body = new byte[8];
    byte[] a4 = ByteUtil.toBytes(a);
    byte[] b4 = ByteUtil.toBytes(b);
    System.arraycopy(a4, 0, body, 0, 4);
    System.arraycopy(b4, 0, body, 4, 4);
    Packet packet = new Packet(519, 8, body);
    sendPacket(packet);
  }

  @Override
  public void onSessionLost() {

  }

  @Override
  public void onExit() {

  }

  public void setTableStarted(boolean tableStarted) {
    this.tableStarted = tableStarted;
  }

  public void setCommandsPaused(boolean commandsPaused) {
    this.commandsPaused = commandsPaused;
  }

  public void setBroadcastsPaused(boolean broadcastsPaused) {
    this.broadcastsPaused = broadcastsPaused;
  }

  /**
   * Sends code 641 using the code-only Packet constructor, with no body built here.
   */
  public void sendCode641() {
    Packet p = new Packet(641);
    sendPacket(p);
  }

  /**
   * Clears the waitingForMove flag that sendMove104 sets, then sends the usual 8-byte int pair
   * under code 107.
   */
  public void sendIntPair107(int a, int b) {
    ChessBoardView.waitingForMove = false;

    byte[] body = new byte[8];
    byte[] a4 = ByteUtil.toBytes(a);
    byte[] b4 = ByteUtil.toBytes(b);
    System.arraycopy(a4, 0, body, 0, 4);
    System.arraycopy(b4, 0, body, 4, 4);
    Packet packet = new Packet(107, 8, body);
    sendPacket(packet);
  }

  public void sendIntPairWithByte108(int a, int b, byte c) {
    byte[] body = new byte[9];
    byte[] a4 = ByteUtil.toBytes(a);
    byte[] b4 = ByteUtil.toBytes(b);
    System.arraycopy(a4, 0, body, 0, 4);
    System.arraycopy(b4, 0, body, 4, 4);
    body[8] = c;
    Packet packet = new Packet(108, 9, body);
    sendPacket(packet);
  }
}
