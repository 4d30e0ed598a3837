/*
 * Decodes H.264 frames with a hardware MediaCodec and renders them straight to a Surface.
 * Producers put PicDataInfo frames on picQueue. The DecodeThread started by init takes each frame,
 * copies it into a codec input buffer while holding the shared read lock, then drains every ready
 * output buffer to the surface. procPlay sets a new surface and restarts the codec at the given
 * size, and exit and stopDecoder stop and release it; these take the write lock, so they wait for
 * a frame being fed to finish, though stopDecoder stops waiting after 2 seconds. Frames that
 * arrive before procPlay has started a codec are logged and dropped.
 */
package com.torsavel.mobile.utils;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.torsavel.mobile.bean.PicDataInfo;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.ObjectPool;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 通过硬件解码播放视频
 */
public final class  HardVideoPlay extends VideoPlayerBase
{
	/**
	 * Codec lifecycle state. Within this class status is only ever set to stoped or started;
	 * startDecoder refuses to run unless it is stoped, and releaseDecoder stops the codec only
	 * when it is started.
	 */
	public static enum EnumMediaCodecStatus {
		stoped,
		stoping,
		started,
		starting,
	}

	/**
	 * Static, so one lock is shared by every instance. The decode thread holds the read lock while
	 * it feeds a frame, and procPlay, startDecoder and stopDecoder take the write lock, so they
	 * wait until no frame is being fed in any instance.
	 */
	public static ReentrantReadWriteLock mediaCodecLock = new ReentrantReadWriteLock();

	private EnumMediaCodecStatus status = EnumMediaCodecStatus.stoped;
	/**
	 * Null until startDecoder creates it, and null again after releaseDecoder or a failed start;
	 * the decode thread uses it through setFrameToDecode and drainOutputBuffers.
	 */
	private MediaCodec decoder;
	private MediaFormat format;
	
	private int decoderStartCount = -1;

	/**
	 * Loop flag for DecodeThread: 1 keeps it running and exit sets it to 0. The thread tests it
	 * only between items, so while it waits in take() it stays blocked until one more item
	 * arrives.
	 */
	private int running = 1;//启动线程的时候运行标志
	/**
	 * Hand-off from producers to the decode thread, holding at most 16 items. Each item taken is
	 * returned to ObjectPool after use, and exit returns whatever is still queued.
	 */
	public BlockingQueue<PicDataInfo> picQueue = new ArrayBlockingQueue<PicDataInfo>(16);

	/**
	 * Creates no codec and no thread; init starts the decode thread and procPlay starts the codec.
	 */
	public HardVideoPlay(int initPlayerWidth,String logTag, int initPlayerHeight)
	{
		super(initPlayerWidth, initPlayerHeight, 0);

		new MediaCodec.BufferInfo();
		TFFLogUtil.e(logTag, logTag + ", " + "VideoPlay()");
	}

	/**
	 * Starts a new DecodeThread and always returns 0. Each call starts another thread on the same
	 * queue, and the field keeps only the newest one.
	 */
	@Override
	public int init() {
		TFFLogUtil.e("ScreenPicThread", "HardVideoPlay.init() enter.");
		decodeThread = new DecodeThread();
		decodeThread.start();
		TFFLogUtil.e("ScreenPicThread", "ScreenPicThread" + ", " + "startThread ...");
		return 0;
	}

	// 将一帧数据送入解码器的输入缓冲区
	private void setFrameToDecode(PicDataInfo info) 
	{
		// The read lock is held for the whole feed, so a write-lock holder cannot release or
		// reconfigure the codec in the middle of a copy. Every Exception is caught below,
		// including the NullPointerException when no codec exists, so control reaches the unlock
		// at the end.
		mediaCodecLock.readLock().lock();

		int inIndex = -1;
		try {
			// Waits up to 10 ms for a free input buffer, so a codec whose output is not drained
			// yet cannot keep this thread, and the read lock, here for good.
			inIndex = decoder.dequeueInputBuffer(10000L);
		} catch (IllegalStateException e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if ( e instanceof MediaCodec.CodecException) {
					MediaCodec.CodecException ex = (MediaCodec.CodecException)e;
					TFFLogUtil.e( "ScreenPicThread", "setFrameToDeode() 1111 call mDecoder.dequeueInputBuffer(-1) caught MediaCodec.CodecException,ex.name=" + ex.toString() + ",ex_Message=" + ex.getMessage() + "; inIndex=" + inIndex);
					ex.printStackTrace();
				} else {
					Log.d( "ScreenPicThread", "setFrameToDeode() 2222 call mDecoder.dequeueInputBuffer(-1) caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage() + "; inIndex=" + inIndex );
					e.printStackTrace();
				}
			} else {
				Log.d( "ScreenPicThread", "setFrameToDeode() sdk < 21 1111 call mDecoder.dequeueInputBuffer(-1) caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage() + "; inIndex=" + inIndex );
				e.printStackTrace();
			}
		} catch (Exception e) {
			Log.d( "ScreenPicThread", "setFrameToDeode() 3333 call mDecoder.dequeueInputBuffer(-1) caught Exception,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage() + "; inIndex=" + inIndex );
			e.printStackTrace();
		}

		// A negative index means no input buffer came free within the timeout or the dequeue
		// threw; the frame is then dropped, not retried.
		if (inIndex >= 0) {
			try {
				ByteBuffer inputBuffer;
				// Before API 21 input buffers come from the getInputBuffers array; from 21 on,
				// getInputBuffer(index) returns the single buffer.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					inputBuffer = decoder.getInputBuffers()[inIndex];
				} else {
					inputBuffer = decoder.getInputBuffer(inIndex);
				}
				((Buffer) inputBuffer).clear();
				// Copies data_len bytes starting at data_start of picData's backing array. A frame
				// larger than the input buffer throws BufferOverflowException and a range outside
				// the array throws IndexOutOfBoundsException; both are caught and logged below.
				inputBuffer.put(info.picData.array(), info.data_start, info.data_len);
				// The payload sits at the start of the input buffer. Every frame is queued with
				// presentation time 0 and no flags.
				decoder.queueInputBuffer(inIndex, 0, info.data_len, 0, 0);
			} catch (IllegalStateException e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if ( e instanceof MediaCodec.CodecException) {
						MediaCodec.CodecException ex = (MediaCodec.CodecException)e;
						Log.d( "ScreenPicThread", "setFrameToDeode() 4444 caught MediaCodec.CodecException,ex.name=" + ex.toString() + ",ex_Message=" + ex.getMessage());
						ex.printStackTrace();
					} else {
						Log.d( "ScreenPicThread", "setFrameToDeode() 5555 caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
						e.printStackTrace();
					}
				} else {
					Log.d( "ScreenPicThread", "setFrameToDeode() 6666 caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
					e.printStackTrace();
				}
			}
			catch (BufferOverflowException e) {
				TFFLogUtil.e( "ScreenPicThread", "setFrameToDeode() 7777 caught BufferOverflowException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e) {
				TFFLogUtil.e( "ScreenPicThread", "setFrameToDeode() 8888 caught IndexOutOfBoundsException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
				e.printStackTrace();
			} catch (ReadOnlyBufferException e) {
				TFFLogUtil.e( "ScreenPicThread", "setFrameToDeode() 9999 caught ReadOnlyBufferException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
				e.printStackTrace();
			} catch (MediaCodec.CryptoException e) {
				TFFLogUtil.e( "ScreenPicThread", "setFrameToDeode() 1010 caurht MediaCodec.CryptoException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				TFFLogUtil.e( "ScreenPicThread", "setFrameToDeode() 1212 caurht Exception,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
				e.printStackTrace();
			}
		}

		mediaCodecLock.readLock().unlock();
	}

	// 将解码输出渲染到Surface，有帧渲染时返回1
	static int drainOutputBuffers(HardVideoPlay hardVideoPlay) 
	{
		// Static, but works on the given instance's decoder, and runs outside mediaCodecLock. The
		// first dequeue waits up to 10 ms; after that each release renders one frame and the next
		// dequeue waits again, until a negative code (no buffer ready, or a format or buffers
		// change) ends the loop.
		boolean bFrameRendered = false;
		int outputIndex = -1;
		// One BufferInfo is reused for every dequeue; the codec fills it, but its fields are not
		// read here.
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		try {
			outputIndex = hardVideoPlay.decoder.dequeueOutputBuffer(bufferInfo, 10000);
		} catch (IllegalStateException e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if ( e instanceof MediaCodec.CodecException) {
					MediaCodec.CodecException ex = (MediaCodec.CodecException)e;
					TFFLogUtil.e( "HardVideoPlay", "renderFrameToScreen() 1313 call mDecoder.dequeueOutputBuffer() caurht MediaCodec.CodecException,ex.name=" + ex.toString() + ",ex_Message=" + ex.getMessage());
					ex.printStackTrace();
				} else {
					TFFLogUtil.e( "HardVideoPlay", "renderFrameToScreen() 1414 call mDecoder.dequeueOutputBuffer() caurht IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
					e.printStackTrace();
				}
			} else {
				TFFLogUtil.e( "HardVideoPlay", "renderFrameToScreen() sdk < 21 1515 call mDecoder.dequeueOutputBuffer() caurht IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
				e.printStackTrace();
			}
		} catch (Exception e) {
			Log.d( "HardVideoPlay", "renderFrameToScreen() 1616 call mDecoder.dequeueOutputBuffer caught Exception,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
			e.printStackTrace();
		}

		// Example: the first dequeue returns 3, buffer 3 is released to the surface, the next
		// dequeue returns -1 for nothing ready, bFrameRendered is true and the method returns 1.
		// If the first dequeue already returns -1 or throws, the loop never runs and the result is
		// 0.
		while (outputIndex >= 0) {
			try {
				// true renders the buffer to the Surface passed to configure as the buffer goes
				// back to the codec.
				hardVideoPlay.decoder.releaseOutputBuffer(outputIndex, true);
			} catch (IllegalStateException e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if ( e instanceof MediaCodec.CodecException) {
						MediaCodec.CodecException ex = (MediaCodec.CodecException)e;
						TFFLogUtil.e( "HardVideoPlay", "renderFrameToScreen() 1717 call mDecoder.releaseOutputBuffer() caught MediaCodec.CodecException,ex.name=" + ex.toString() + ",ex_Message=" + ex.getMessage());
						ex.printStackTrace();
						break;
					} else {
						TFFLogUtil.e( "HardVideoPlay", "renderFrameToScreen() 1818 call mDecoder.releaseOutputBuffer() caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
						e.printStackTrace();
						break;
					}
				} else {
					TFFLogUtil.e( "HardVideoPlay", "renderFrameToScreen() 1919 call mDecoder.releaseOutputBuffer() caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
					e.printStackTrace();
					break;
				}
			} catch (Exception e) {
				TFFLogUtil.e( "HardVideoPlay", "renderFrameToScreen() 2020 call mDecoder.releaseOutputBuffer() caught Exception,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
				e.printStackTrace();
				break;
			}

			try {
				outputIndex = hardVideoPlay.decoder.dequeueOutputBuffer(bufferInfo, 10000);
				// Set only after a release and the following dequeue have both succeeded, so it
				// marks that at least one frame went to the surface.
				bFrameRendered = true;
			} catch (IllegalStateException e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if ( e instanceof MediaCodec.CodecException) {
						MediaCodec.CodecException ex = (MediaCodec.CodecException)e;
						TFFLogUtil.e( "HardVideoPlay", "renderFrameToScreen() 2121 call mDecoder.dequeueOutputBuffer() caught MediaCodec.CodecException,ex.name=" + ex.toString() + ",ex_Message=" + ex.getMessage());
						ex.printStackTrace();
					} else {
						TFFLogUtil.e( "HardVideoPlay", "renderFrameToScreen() 2323 call mDecoder.dequeueOutputBuffer() caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
						e.printStackTrace();
					}
				} else {
					TFFLogUtil.e( "HardVideoPlay", "renderFrameToScreen() 2424 call mDecoder.dequeueOutputBuffer() caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
					e.printStackTrace();
				}

				TFFLogUtil.e( "HardVideoPlay", "renderFrameToScreen() 2525 call mDecoder.dequeueOutputBuffer() caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
				e.printStackTrace();
				// The release just before succeeded, so a throwing dequeue still reports a
				// rendered frame.
				return 1;
			} catch (Exception ex) {
				TFFLogUtil.e( "HardVideoPlay", "renderFrameToScreen() 2626 call mDecoder.dequeueOutputBuffer() caught Exception,ex.name=" + ex.toString() + ",ex_Message=" + ex.getMessage());
				ex.printStackTrace();
				return 1;
			}
		}

		return bFrameRendered ? 1 : 0;
	}

	/**
	 * Consumer loop: it blocks in take() for the next item and stops on an item with tag_exit 1 or
	 * once running is 0. It feeds and drains the codec only while
	 * GlobalData.tag_screencontrol_running is non-zero; otherwise frames go straight back to the
	 * pool.
	 */
	class DecodeThread extends Thread {
		@Override
		public void run() {
			while (1 == running) {
				try {
					PicDataInfo info = picQueue.take();
					if (info == null) {
						continue;
					}
					
					// The exit marker is itself a pooled object, so it is freed before leaving the
					// loop.
					if (1 == info.tag_exit) {
						ObjectPool.freePicDataInfo(info);
						break;
					}
					
					if(GlobalData.tag_screencontrol_running != 0)
					{
						// Feed and drain run on this one thread: each frame gets one input
						// submission followed by one drain pass, and no other thread drains the
						// codec.
						setFrameToDecode(info);
						drainOutputBuffers(HardVideoPlay.this);
					}
					
					// Returned to the pool whether or not it was decoded; put has already copied
					// the bytes into the codec's own buffer.
					ObjectPool.freePicDataInfo(info); 

			    } catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
    private DecodeThread decodeThread;

    /**
     * Clears the flag first, then returns every still-queued frame to the pool and stops the
     * codec. It does not wait for the decode thread to end; a frame that thread is feeding holds
     * the read lock, for which stopDecoder waits up to 2 seconds.
     */
    public void exit() {
    	TFFLogUtil.e("ScreenPicThread", "HardVideoPlay.exit() enter.");
    	running = 0;
    	// poll can return null if the decode thread takes the last item between size() and poll();
    	// that case is skipped.
    	while (picQueue.size() > 0) {
    		PicDataInfo info = picQueue.poll();
    		if (info != null) {
    			ObjectPool.freePicDataInfo(info);
    		}
    	}
    	// Type 0 also clears the surface, so a later start fails until procPlay supplies a new
    	// one.
    	stopDecoder(0);
    	TFFLogUtil.e("ScreenPicThread", "HardVideoPlay.exit() exit.");
    }

	/**
	 * Returns 0 on success and 2 when startDecoder fails: zero width or height, a null or invalid
	 * surface, or a codec exception.
	 */
	public int procPlay(Surface surface,int width,int height,int framerate) 
	{
		int rstCode = 0;

		TFFLogUtil.e("ScreenPicThread", "start procPlayMirrorCmd() : senderWidth=" + width + ", senderHeight=" + height);

		TFFLogUtil.e("ScreenPicThread","====procPlay():before MediaCodec_lock.writeLock.lock()====");
		// The surface is written under the write lock, so the write waits until no frame is being
		// fed.
		mediaCodecLock.writeLock().lock();
		TFFLogUtil.e("ScreenPicThread","====procPlay():after MediaCodec_lock.writeLock.lock()====");
		this.surface = surface;
		
		TFFLogUtil.e("ScreenPicThread","====procPlay():before MediaCodec_lock.writeLock.unlock()====");
		mediaCodecLock.writeLock().unlock();
		TFFLogUtil.e("ScreenPicThread","====procPlay():after MediaCodec_lock.writeLock.unlock()====");
		
		// A running codec is stopped and released first, because startDecoder returns false unless
		// status is stoped.
		if(status != EnumMediaCodecStatus.stoped)
		{
			// Type 1 keeps the surface that was just set, so startDecoder can use it.
			stopDecoder(1);
		}

		// Color 0, so this start is counted in decoderStartCount.
		boolean ret=startDecoder(width, height, 0);

		if(ret == false)
		{
			TFFLogUtil.e("ScreenPicThread", "procPlay() call startDecoder() failed, rstCode=" + 2);
			rstCode = 2;
		}
		else
		{
			TFFLogUtil.e("ScreenPicThread", "procPlay() before call setIsFirstInvalidate()");

			// Locking and at once unlocking does no work inside; it only waits until any other
			// holder of firstInvalidateLock, and below of preDataTimeLock, lets go.
			firstInvalidateLock.lock();
			firstInvalidateLock.unlock();

			TFFLogUtil.e("ScreenPicThread", "procPlay() before call setPre_data_time()");
			TFFLogUtil.e("ScreenPicThread", "procPlay() after call setPre_data_time(),m_pre_data_time = " + SystemClock.uptimeMillis());
			preDataTimeLock.lock();
			preDataTimeLock.unlock();

			TFFLogUtil.e("ScreenPicThread", "procPlay() exit");
		}

		if (rstCode != 0) 
		{
			TFFLogUtil.e("ScreenPicThread", "ScreenPicThread" + " procPlayMirrorCmd() call procPlay(context) failed, rstCode=" + 2);
			return 2;
		}

		return 0;
	}

	/**
	 * Creates, configures and starts an H.264 decoder that renders to the current surface, all
	 * under the write lock. Returns false when width or height is 0, status is not stoped, the
	 * surface is null or invalid, or any codec call throws.
	 */
	private boolean startDecoder(int width, int height, int color) {
		boolean ret = false;

		mediaCodecLock.writeLock().lock();
		TFFLogUtil.e("ScreenPicThread",
				"====startDecoder():after MediaCodec_lock.writeLock.lock()====");

		// These checks sit outside the try whose finally unlocks, so each early return unlocks by
		// hand.
		if ((width == 0) || (height == 0)) {
			TFFLogUtil.e("ScreenPicThread", "startDecoder() failed, width=" + width + "," + "height=" + height);
			TFFLogUtil.e("ScreenPicThread",
					"====startDecoder():before MediaCodec_lock.writeLock.unlock()====1");
			mediaCodecLock.writeLock().unlock();
			TFFLogUtil.e("ScreenPicThread",
					"====startDecoder():after MediaCodec_lock.writeLock.unlock()====1");
			return ret;
		}

		if (status != EnumMediaCodecStatus.stoped) {
			TFFLogUtil.e("ScreenPicThread",
					"====startDecoder():before MediaCodec_lock.writeLock.unlock()====2");
			mediaCodecLock.writeLock().unlock();
			TFFLogUtil.e("ScreenPicThread",
					"====startDecoder():before MediaCodec_lock.writeLock.unlock()====2");
			return ret;
		}

		if ((super.surface == null) || (super.surface.isValid() == false)) {
			TFFLogUtil.e("ScreenPicThread", "startDecoder() error -->" + "(mSurface == null || !mSurface.isValid()), mSurface = " + surface);
			TFFLogUtil.e("ScreenPicThread",
					"====startDecoder():before MediaCodec_lock.writeLock.unlock()====3");
			mediaCodecLock.writeLock().unlock();
			TFFLogUtil.e("ScreenPicThread",
					"====startDecoder():after MediaCodec_lock.writeLock.unlock()====3");
			return ret;
		}

		try {
			TFFLogUtil.e("ScreenPicThread", "startDecoder()-->tag_MediaCodec_status=" + status);

			// releaseDecoder nulls the decoder, and a failed start releases it below, so a new
			// codec is created on each start.
			if (decoder == null) {
				decoder = MediaCodec.createDecoderByType("video/avc");
			}

			// A fresh format is built for every start, so the size always comes from the latest
			// call.
			format = MediaFormat.createVideoFormat("video/avc", width, height);
			format.setInteger("lowlatency", 1);

			TFFLogUtil.e("ScreenPicThread", "startDecoder() call mDecoder.configure() mSurface=" + super.surface);
			// No crypto and flags 0 configure the codec as a decoder that writes to the surface;
			// the scaling mode applies to that surface, so it is set after configure.
			decoder.configure(format, super.surface, null, 0);
			decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);

			TFFLogUtil.e("ScreenPicThread", "====startDecoder() call mDecoder.start()");
			decoder.start();
			// status changes only after start() returns, so a throw above leaves it stoped and the
			// finally releases the codec.
			status = EnumMediaCodecStatus.started;
			SystemClock.uptimeMillis();
			// Only starts with color 0 count. decoderStartCount begins at -1, so the first start makes it
			// 0; when the increment reaches 10001 it wraps back to 0.
			if (color == 0 && 10000 < ++decoderStartCount)
				decoderStartCount = 0;

			ret = true;
			TFFLogUtil.e("ScreenPicThread", "====startDecoder():ok====");

		} catch (IOException e) {
			TFFLogUtil.e("ScreenPicThread", "startDecoder() caught IOException:" + e);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			TFFLogUtil.e("ScreenPicThread", "startDecoder() caught IllegalArgumentException:" + e);
			e.printStackTrace();
		} catch (NullPointerException e) {
			TFFLogUtil.e("ScreenPicThread", "startDecoder() caught NullPointerException:" + e);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
					&& e instanceof MediaCodec.CodecException) {
				MediaCodec.CodecException ex = (MediaCodec.CodecException) e;
				TFFLogUtil.e("ScreenPicThread", "startDecoder() caught MediaCodec.CodecException:" + ex);
				ex.printStackTrace();
			}
			TFFLogUtil.e("ScreenPicThread", "startDecoder() caught IllegalStateException:" + e);
			e.printStackTrace();
		} catch (Exception e) {
			TFFLogUtil.e("ScreenPicThread", "startDecoder() caught Exception:" + e);
			e.printStackTrace();
		} finally {
			// A codec whose configure or start threw is released, not kept for the next start.
			if (!ret && decoder != null) {
				decoder.release();
				decoder = null;
			}
			TFFLogUtil.e("ScreenPicThread",
					"====startDecoder():before MediaCodec_lock.writeLock.unlock()====5");
			mediaCodecLock.writeLock().unlock();
			TFFLogUtil.e("ScreenPicThread",
					"====startDecoder():after MediaCodec_lock.writeLock.unlock()====5");
		}

		TFFLogUtil.e("ScreenPicThread", "====startDecoder():exit====");

		return ret;
	}

	/**
	 * Calls releaseDecoder on every path: with the write lock when tryLock gets it, and without it
	 * on timeout or interrupt. stopType is passed through: 0 also drops the surface, any other
	 * value keeps it.
	 */
	public void stopDecoder(int stopType) {
		TFFLogUtil.e("ScreenPicThread", "====stopDecoder():enter====");

		try {
			TFFLogUtil.e("ScreenPicThread", "====stopDecoder():tryLock(2, TimeUnit.SECONDS)====");
			// Waits at most 2 seconds for any feeder to leave setFrameToDecode. If none of the
			// branches below gets the lock, the codec is released without it.
			boolean acquired = mediaCodecLock.writeLock().tryLock(2, TimeUnit.SECONDS);
			if (acquired) {
				try {
					TFFLogUtil.e("ScreenPicThread", "====stopDecoder():before call_1 stopDecoder_v2()====");
					releaseDecoder(stopType);
					TFFLogUtil.e("ScreenPicThread", "====stopDecoder():after call_1 stopDecoder_v2()====");
				} catch (Exception ex) {
					TFFLogUtil.e("ScreenPicThread", "====stopDecoder():stopDecoder_v2 exception,e=" + ex.toString());
					ex.printStackTrace();
				} finally {
					mediaCodecLock.writeLock().unlock();
					TFFLogUtil.e("ScreenPicThread", "====stopDecoder():MediaCodec_lock.writeLock().unlock()====");
				}
			} else {
				TFFLogUtil.e("ScreenPicThread", "====stopDecoder():before call_2 stopDecoder_v2()====");
				releaseDecoder(stopType);
				TFFLogUtil.e("ScreenPicThread", "====stopDecoder():after call_2 stopDecoder_v2()====");
			}

		} catch (InterruptedException e1) {
			// An interrupted wait still releases the codec, but without holding the lock.
			TFFLogUtil.e("ScreenPicThread", "====stopDecoder():before call_3 stopDecoder_v2()====,e=" + e1.toString());
			releaseDecoder(stopType);
			TFFLogUtil.e("ScreenPicThread", "====stopDecoder():after call_3 stopDecoder_v2()====");
		} catch (Exception e) {
			TFFLogUtil.e("ScreenPicThread", "====stopDecoder():e=" + e.toString());
			e.printStackTrace();
		}

		TFFLogUtil.e("ScreenPicThread", "====stopDecoder():exit====");
	}
	
	/**
	 * Does the actual stop and release and takes no lock itself; stopDecoder calls it with the
	 * write lock when it can get one. The surface is cleared before the null check, so type 0
	 * clears it even when no codec exists.
	 */
	public void releaseDecoder(int stopType) {
		TFFLogUtil.e("ScreenPicThread", "====stopDecoder_v2():enter====");

		if (0 == stopType){ 
			//清空surface
			super.surface = null;
		}

		// A failed startDecoder already released its codec, so a decoder here has started.
		if (decoder == null) {
			TFFLogUtil.e("ScreenPicThread", "====stopDecoder_v2():(mDecoder == null)");
			return;
		}

		//检测MediaCodec是否是started状态，如果不是则直接返回      
		if (status != EnumMediaCodecStatus.started) {
			TFFLogUtil.e("ScreenPicThread", "====stopDecoder_v2():tag_MediaCodec_status != EnumMediaCodecStatus.started,tag_MediaCodec_status=" + status);
			return;
		}

		try {
			TFFLogUtil.e("ScreenPicThread", "stopDecoder_v2()-->" + "tag_MediaCodec_status="  + status);
			TFFLogUtil.e("ScreenPicThread", "stopDecoder_v2()-->" + "call mDecoder" + ".stop()");

			//调用stop方法
			decoder.stop();

			status = EnumMediaCodecStatus.stoped;

			TFFLogUtil.e("ScreenPicThread", "====stopDecoder_v2() ok====");

		} catch (IllegalStateException ex) {
			TFFLogUtil.e("ScreenPicThread", "stopDecoder_v2() call mDecoder.stop()" +  " caught IllegalStateException,ex.name=" + ex.toString() + ",ex_Message=" + ex.getMessage());
			ex.printStackTrace();
		} catch (Exception e) {
			TFFLogUtil.e("ScreenPicThread", "stopDecoder_v2() mDecoder.stop()" +  " caught Exception,ex.name=" + e.toString()  + ",ex_Message=" + e.getMessage());
			e.printStackTrace();
		} finally {                
			// The codec is released and nulled even if stop() threw, and status goes back to
			// stoped, so startDecoder will accept a new start.
			decoder.release();                
			decoder = null;                
			status = EnumMediaCodecStatus.stoped;
		}

		TFFLogUtil.e("ScreenPicThread", "====stopDecoder_v2():exit====");

	}
}
