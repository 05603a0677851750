package com.elvator.music.bean;

/**
 * One stretch of sound between two pauses; positions are in microseconds of the source file.
 */
public class Sentence {
	private long start;
	private long end;

	public Sentence(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long getStartPos() {
		return start;
	}

	public long getEndPos() {
		return end;
	}
}
