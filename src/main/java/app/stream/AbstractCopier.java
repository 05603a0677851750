package app.stream;

import cn.hutool.core.io.StreamProgress;

/**
 * 文件/流拷贝的抽象父类包含拷贝中读取流和写出流的相关封装<br>
 * 可实现定义拷贝动作，拷贝进度和监听<br>
 *
 * @param <S> Source 源，可以是InputStream、Reader、File等
 * @param <T> Target 目标，可以是OutputStream、Writer、File等
 *
 */
public abstract class AbstractCopier<S, T> {
	/** 是否每次写出后flush */
	protected boolean flushEachWrite;
	/** 单次拷贝流的buffer大小 */
	protected final int bufferSize;
	/** 拷贝最大长度 */
	protected final long limit;
	/** 进度条 */
	protected final StreamProgress progress;

	/**
	 * 构造
	 *
	 * @param bufferSize 单次缓存的Byte数，不大于0时使用8192
	 * @param limit 拷贝最大长度，不大于0时不限制
	 * @param progress 进度条
	 */
	public AbstractCopier(int bufferSize, long limit, StreamProgress progress) {
		// Non-positive arguments fall back: buffer 8192 bytes, limit Long.MAX_VALUE, meaning no
		// cap.
		this.bufferSize = bufferSize <= 0 ? 8192 : bufferSize;
		this.limit = limit <= 0 ? Long.MAX_VALUE: limit;
		this.progress = progress;
	}

	/**
	 * The result never exceeds bufferSize, so the int cast is lossless; e.g. 8192 and 100 give
	 * 100.
	 */
	protected int clampToBufferSize(long length) {
		return (int)Math.min(bufferSize, length);
	}
}
