/*
 * Pairs a position range with an audio position range; the duration comes from the first range,
 * and sorting uses the audio start.
 */
package com.elvator.music.bean;

import com.alibaba.fastjson.JSON;

public class Selection implements Comparable<Selection> {
	private int startPos;
	private int endPos;
	private int audioStartPos;
	private int audioEndPos;

	public Selection(int start, int end, int audioStart, int audioEnd) {
		startPos = start;
		endPos = end;
		audioStartPos = audioStart;
		audioEndPos = audioEnd;
	}

	public int getAudioEndPos() {
		return audioEndPos;
	}

	public int getAudioStartPos() {
		return audioStartPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public int getSelectDuration() {
		// E.g. start 1000 and end 4000 give 3000; a start after the end gives a negative value.
		return endPos - startPos;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setAudioEndPos(int audioEndPos) {
		this.audioEndPos = audioEndPos;
	}

	public void setAudioStartPos(int audioStartPos) {
		this.audioStartPos = audioStartPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	@Override
	public String toString() {
		// fastjson serializes through the getters, so getSelectDuration also appears as a
		// selectDuration field.
		return JSON.toJSONString(this);
	}

	@Override
	public int compareTo(Selection another) {
		// Sorts ascending by audio start; the subtraction gives the right sign only while the
		// difference fits in an int.
		return this.audioStartPos - another.audioStartPos;
	}
}
