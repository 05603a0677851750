package app.stream;

import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.io.StreamProgress;
import cn.hutool.core.lang.Assert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流拷贝，只支持流对流的拷贝<br>
 *
 */
public class StreamCopier extends AbstractCopier<InputStream, OutputStream> {

	/**
	 * 构造
	 *
	 * @param bufferSize 单次缓存的Byte数
	 * @param limit 拷贝最大长度
	 * @param progress 进度条
	 */
	public StreamCopier(int bufferSize, long limit, StreamProgress progress) {
		super(bufferSize, limit, progress);
	}

	/**
	 * 执行拷贝
	 *
	 * @param in 输入流
	 * @param out 输出流
	 * @return 拷贝总长度
	 */
	public long copy(InputStream in, OutputStream out) {
		Assert.notNull(in, "InputStream is null !");
		Assert.notNull(out, "OutputStream is null !");

		try {
			// A limit smaller than bufferSize shrinks the buffer; e.g. limit 100 allocates 100
			// bytes.
			int size = clampToBufferSize(limit);
			final long copySize = copyLoop(in, out, new byte[size], this.progress);
			// The final flush pushes out buffered bytes when flushEachWrite is off. Neither stream
			// is closed here.
			out.flush();
			return copySize;
		} catch (IOException e) {
			throw new IORuntimeException(e);
		}
	}

	/**
	 * 执行非空流的拷贝<br>
	 * 不负责流的关闭
	 *
	 * @param in 输入流
	 * @param out 输出流
	 * @param buffer buffer
	 * @param progress 进度条，可为null
	 * @return 拷贝总长度
	 * @throws IOException IO异常
	 */
	private long copyLoop(InputStream in, OutputStream out, byte[] buffer, StreamProgress progress) throws IOException {
		long maxCount = limit > 0 ? limit : Long.MAX_VALUE;
		long size = 0;
		for(int readCount; maxCount>0; ) {
			// Each read is clamped to what remains, so the copy never passes the limit: with limit
			// 10000 and buffer 8192, the reads ask for 8192 and then 1808.
			readCount = in.read(buffer, 0, clampToBufferSize(maxCount));
			// -1 marks end of stream. A read of 0 keeps looping.
			if(readCount < 0) {
				break;
			}

			out.write(buffer, 0, readCount);

			if(this.flushEachWrite) {
				out.flush();
			}
			maxCount -= readCount;
			size += readCount;
			if(null != progress) {
				progress.progress(this.limit, size);
			}
		}
		return size;
	}
}
