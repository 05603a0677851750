/*
 * Static helpers: a 16-bit bit-count table filled once at class load, clamping, binary search,
 * little-endian stream readers, a paired Shell sort and an RC4 (ArcFour) byte generator. Only
 * ArcFourRandom keeps state, and each instance keeps its own.
 */
package com.elvator.game.xiangqi;

import java.io.IOException;
import java.io.InputStream;

public class ArrayUtil {
  /**
   * 辅助字节表，存放16位二进制中1的个数
   */
  private static byte[] bitCountTable = new byte[0x10000]; // 65536

  static {
	  // Each step adds neighbouring bit groups in parallel (pairs, nibbles, bytes); for i = 0xFF,
	  // v goes 0xAA, 0x44, 0x08, so the entry is 8.
	  int i, v;

	  for (i = 0; i < 0x10000; i ++) {
		  v = (i >> 1 & 0x5555) + (i & 0x5555);
		  v = (v >> 2 & 0x3333) + (v & 0x3333);
		  v = (v >> 4 & 0x0F0F) + (v & 0x0F0F);
		  bitCountTable[i] = (byte)((v >> 8) + (v & 0xFF));
	  }
  }

  /** 数字b限制在a和c之间 */
  public static int clamp(int a, int b, int c) {
    // b < a is tested first, so clamp(0, -3, 9) gives 0 and clamp(0, 12, 9) gives 9.
    return (b < a ? a : (b > c ? c : b));
  }

  /**
   * 在数组<code>array</code>中第<code>start</code>和<code>end - 1</code>个数之间查找数字<code>key</code>。
   */
  public static int binarySearch(int key, int[] array, int start, int end) {
    // end is exclusive on entry and becomes inclusive here. The range must be sorted ascending.
    // Searching 7 in {1,3,7,9} over 0..4 probes index 1, then 2, and returns 2; a miss returns -1.
    end --;
    while (start <= end) {
      int middle = (start + end) / 2, value = array[middle];
      if (value < key) {
        start = middle + 1;
      } else if (value > key) {
        end = middle - 1;
      } else {
        return middle;
      }
    }
    return -1;
  }

  /** 从输入流<code>input</code>当中读取一个4字节的整数并返回 */
  public static int readInt32(InputStream input) throws IOException {
    // Bytes are little-endian: 0x01, 0x02, 0x00, 0x00 gives 513. A last byte of 0x80 or more gives
    // a negative result. All four reads happen before the check.
    int a = input.read(), b = input.read(), c = input.read(), d = input.read();
    if (a != -1 && b != -1 && c != -1 && d != -1) {
      return a | (b << 8) | (c << 16) | (d << 24);
    } else {
      throw new IOException();
    }
  }

  /** 从输入流<code>input</code>当中读取一个2字节的整数并返回 */
  public static int readInt16(InputStream input) throws IOException {
    int a = input.read(), b = input.read();
    if (a != -1 && b != -1) {
      return (a | (b << 8));
    } else {
      throw new IOException();
    }
  }

  /**
   * 希尔排序辅助数组
   */
  private static final int[] shellGaps = {0, 1, 4, 13, 40, 121, 364, 1093};

  /**
   * Sorts array2[start, end) descending and moves array1 in step, so pairs stay aligned.
   */
  public static void shellSortPaired(int[] array1, int[] array2, int start, int end) {
    // With 10 elements g stops at gap 13, and the --g below runs passes with gaps 4 and 1. Ranges
    // of 0 or 1 run no pass, and ranges over 1093 run g past the table.
    int g = 1;
    while (shellGaps[g] < end - start) {
      g ++;
    }
    while (--g > 0) { // 希尔排序
      int gap = shellGaps[g], temp1, temp2;
      for (int i = start + gap; i < end; i ++) {
        temp1 = array1[i];
        temp2 = array2[i];
        int j;
        for (j = i - gap; j >= start && temp2 > array2[j]; j -= gap) {
          array1[j + gap] = array1[j];
          array2[j + gap] = array2[j];
        }
        array1[j + gap] = temp1;
        array2[j + gap] = temp2;
      }
    }
  }

  public static class ArcFourRandom {
	  
    public int[] state = new int[256];

    public int iIndex = 0, jIndex = 0;

    public ArcFourRandom(byte[] key) {
      // initialize state
      for (int i = 0; i < 256; i ++) {
        state[i] = i;
      }
      
      int k = 0;
      for (int i = 0; i < 256; i ++) {
        // The mask keeps k in 0..255 even for signed negative key bytes. An empty key makes i %
        // key.length throw ArithmeticException.
        k = (k + state[i] + key[i % key.length]) & 0xFF;
        swap(i, k);
      }
    }

    public int nextByte() {
      iIndex = (iIndex + 1) & 0xFF;
      jIndex = (jIndex + state[iIndex]) & 0xFF;
      swap(iIndex, jIndex);
      return state[(state[iIndex] + state[jIndex]) & 0xFF];
    }

    public int nextInt() {
      // Operands are evaluated left to right, so the first byte drawn is the lowest.
      return nextByte() + (nextByte() << 8) + (nextByte() << 16) + (nextByte() << 24);
    }
    
    public void swap(int m, int n) {
      int temp = state[m];
      state[m] = state[n];
      state[n] = temp;
    }
  }
}
