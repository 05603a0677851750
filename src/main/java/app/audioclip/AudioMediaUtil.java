/*
 * Uses the platform media extractor to take the first audio track of a media file and either write
 * its raw sample bytes to a file or remux a time range into an MPEG-4 file. Both copy routines
 * find the track through findAudioTrack and seek to the sync sample at or before the start. They
 * then read one sample and advance, repeating until the end time or the end of the stream. The
 * probing helpers open and release their own extractor, and scanMediaFile announces a finished
 * file to the media scanner.
 */
package app.audioclip;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class AudioMediaUtil {

    /**
     * startTime and endTime are in milliseconds. The raw samples of the first audio track are
     * written with no container. Returns false when there is no audio track or an IOException
     * occurs.
     */
    @TargetApi(16)
    public static boolean extractAudioClip(final String srcMedia, final String dstMedia, final int startTime, final int endTime) {
        // 200 KiB, used both for the output stream buffer and for each sample read buffer.
        final int bufferSize = 200 * 1024;
        final MediaExtractor extractor = new MediaExtractor();
        OutputStream outStream = null;
        try {
            extractor.setDataSource(srcMedia);
            final int trackIndex = findAudioTrack(extractor);
            if (trackIndex < 0) return false;
            extractor.selectTrack(trackIndex);
            outStream = new BufferedOutputStream(new FileOutputStream(dstMedia), bufferSize);
            // Milliseconds become microseconds, the unit of sample times; the long factor widens
            // first, so 3,000,000 ms gives 3,000,000,000 µs without int overflow.
            final long start = startTime * 1000L;
            final long end = endTime * 1000L;
            // Seeking to the previous sync sample means the written data can begin somewhat before
            // startTime.
            extractor.seekTo(start, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long presentationTimeUs;
            do {
                final ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
                final int size = extractor.readSampleData(buffer, 0);
                presentationTimeUs = extractor.getSampleTime();
                // Samples are written until one lies a full second past end: with endTime 5000, a
                // sample at 5,900,000 µs is kept and one at 6,000,000 µs stops the loop. At the
                // end of the stream the sample time is -1, so the size check below ends the loop
                // instead.
                final boolean overtime = presentationTimeUs > end && (presentationTimeUs - end) >= 1000000L;//1000毫秒
                if (overtime) break;//超过太多，无需再读
                if (size <= 0) break;//读完了，出去吧
                // Each sample adds exactly size bytes to the output, with nothing between samples.
                final byte[] bytes = new byte[size];
                buffer.get(bytes, 0, size);
                outStream.write(bytes);
                extractor.advance();
            } while (true);
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            extractor.release();
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Remuxes the first audio track from startMs to endMs into an MPEG-4 file. Returns false when
     * an exception occurs while trimming.
     */
    public static boolean trimAudioToFile(final String inputFile, final String outputFile, final long startMs, final long endMs) {
        MediaMuxer muxer = null;
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            extractor.setDataSource(inputFile);
            final int trackIndex = findAudioTrack(extractor);
            extractor.selectTrack(trackIndex);
            final MediaFormat trackFormat = extractor.getTrackFormat(trackIndex);
            final int maxInputSize = trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            // At least 200 KiB, or maxInputSize when larger: a track reporting 4096 gets 204,800
            // bytes, and one reporting 300,000 gets 300,000.
            final ByteBuffer buffer = ByteBuffer.allocate(Math.max(200 * 1024, maxInputSize));
            // MediaMuxer accepts tracks only before start, so the track is added first and its
            // index is kept for writeSampleData.
            final int dstTrackIndex = muxer.addTrack(trackFormat);
            muxer.start();

            extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // The sync sample actually reached becomes time zero: with startMs 2000 and a sync
            // sample at 1,950,000 µs, a sample at 2,000,000 µs is written at 50,000 µs.
            final long startTime = extractor.getSampleTime();

            int from = 0;
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (; ; ) {
                info.size = extractor.readSampleData(buffer, from);
                if (info.size < 0) {
                    break;
                }
                // Whole milliseconds are compared, so with endMs 5000 a sample at 5,000,999 µs is
                // still written and one at 5,001,000 µs ends the trim.
                if (extractor.getSampleTime() / 1000L > endMs) {
                    break;
                }
                info.offset = buffer.position();
                info.presentationTimeUs = extractor.getSampleTime() - startTime;
                muxer.writeSampleData(dstTrackIndex, buffer, info);

                // With maxInputSize 4096 and 1500-byte samples, from goes 0, 1500, 3000, then
                // wraps back to 0.
                from = from + info.size;
                if (from >= maxInputSize) {
                    from = 0;
                }
                buffer.clear();

                extractor.advance();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (muxer != null) {
                    // Stopping is guarded on its own so a failure there still lets the muxer and
                    // extractor be released.
                    try {
                        muxer.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (muxer != null) {
                    muxer.release();
                }
                if (extractor != null) {
                    extractor.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
        return true;
    }

    /**
     * Returns the index of the first track whose MIME type starts with audio, such as
     * audio/mp4a-latm, or -1 when none does; the caller owns the extractor.
     */
    @TargetApi(16)
    public static int findAudioTrack(final MediaExtractor extractor) {
        final int tracks = extractor.getTrackCount();
        for (int i = 0; i < tracks; i++) {
            final MediaFormat format = extractor.getTrackFormat(i);
            final String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) return i;//必须是音频轨道才能提取
        }
        return -1;
    }

    /**
     * Gives the MIME type of the first audio track, or null when there is none or any exception
     * occurs; the extractor is released either way.
     */
    @TargetApi(16)
    public static String getAudioMimeType(final String media) {
        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(media);
            final int tracks = extractor.getTrackCount();
            for (int i = 0; i < tracks; i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) return mime;//必须是音频轨道才能提取
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        return null;
    }

    /**
     * Same scan as getAudioMimeType, answering only whether an audio track exists; any error gives
     * false.
     */
    @TargetApi(16)
    public static boolean hasAudioTrack(final String media) {
        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(media);
            final int tracks = extractor.getTrackCount();
            for (int i = 0; i < tracks; i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) return true;//必须是音频轨道才能提取
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        return false;
    }


    /**
     * Broadcasts a media-scanner request for the file's URI so the system media store picks up the
     * file.
     */
    public static void scanMediaFile(final Context context, final String filepath) {
        final Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScannerIntent.setData(Uri.fromFile(new File(filepath)));
        context.sendBroadcast(mediaScannerIntent);
    }
}
