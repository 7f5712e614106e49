/*
 * Captures the device screen through a MediaProjection into a mirroring VirtualDisplay backed by
 * an ImageReader, converts each RGBA frame to semi-planar YUV on a worker thread, encodes it with
 * an AVC MediaCodec and writes numbered MP4 clips through MediaMuxer. A single shared instance
 * holds all state. requestProjection must succeed before start(), which runs the reused RecordTask
 * on a new thread. setOrientation asks the running task to end its clip, after which
 * restartRunnable resizes and starts the next clip under the next index. Each finished clip keeps
 * its wall-clock span, so findClipAt and extractFrame can return a frame for a given moment, and
 * captureBitmap grabs a single frame while nothing is recording.
 */
package com.x0.strai.frep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class ScreenRecorder {
	/**
	 * One finished MP4 file together with the wall-clock start and end in milliseconds, the frame
	 * rate and the rotation that were in effect while it was recorded; RecordTask adds one only
	 * when at least one sample reached the muxer.
	 */
	public class Clip {
		String path;
		int frameRate;
		int rotation;
		long startTime;
		long endTime;
		Clip(String p, int frameRate, int rotation, long st, long et)
		{
			this.path=p;
			this.frameRate=frameRate;
			this.rotation=rotation;
			this.startTime=st;
			this.endTime=et;
		}
		@Override
		public String toString()
		{
			// Both times are reduced modulo the milliseconds in a day and then shown in seconds,
			// e.g. startTime 90061000 gives 3661000 ms, printed as 3661.
			return (startTime%86400000L)/1000+ "-" + (endTime%86400000L)/1000 + "s(" + (endTime - startTime) + "ms) rot:" + rotation + " " + path;
		}
	}

	/**
	 * Returns null below API 21 or for a null context; the class-level lock makes every caller get
	 * the same instance, built on the application context.
	 */
	public static synchronized ScreenRecorder getInstance(Context ctx)
	{
		if (Build.VERSION.SDK_INT<21) return null;
		if (ctx==null) return null;
		if (instance==null) instance=new ScreenRecorder(ctx.getApplicationContext());
		return instance;
	}

	private static ScreenRecorder instance;
	private final Context context;
	private int densityDpi;
	private int width, height, frameBytes;
	private int frameRate, iFrameInterval, bitRate;

	private MediaProjectionManager projectionManager;
	private MediaProjection projection;
	private VirtualDisplay virtualDisplay;
	private int lastWidth=0; // detect size change without re-creating a virtual display.
	private int lastHeight=0;
	private ImageReader imageReader;
	private MediaMuxer muxer=null;
	private int trackIndex=-1;
	private MediaCodec encoder=null;

	private int inputSize=-1;
	/**
	 * Last converted YUV frame, kept so the encoder can queue it again when the reader has
	 * produced no new image (hasFrame tells whether it holds one).
	 */
	private byte[] frameBuffer=null;
	private boolean hasFrame=false; // true if frame buffer contains a frame acquired from image reader.
	private Thread recordThread=null;
	private int clipIndex=0;
	private Handler handler=null;
	private Runnable onFinished=null;
	private int sourceWidth, sourceHeight, downscale;
	private ArrayList<Clip> clips=null;

	/**
	 * Created on the first synchronous start; the starting thread waits on it until RecordTask
	 * sets its finished flag after setup.
	 */
	private Object waitLock=null;

	private boolean bgrOrder=false;

	/**
	 * Permission result delivered by RequestActivity; on Android Q and later it survives
	 * releaseAll so canStartProjection can build a new projection from it.
	 */
	private Intent projectionIntent=null;
	private int resultCode=0;

	/**
	 * When the system ends the projection, everything is released without waking any waiter.
	 */
	private MediaProjection.Callback projectionCallback=new MediaProjection.Callback() {
		@Override
		public void onStop()
		{
			releaseAll(null);
		}
	};

	private ScreenRecorder(Context con)
	{
		this.context=con.getApplicationContext();
		initDefaults();
	}

	/**
	 * Scans every colour format the codec lists and prefers semi-planar over flexible YUV420,
	 * because convertToYuv writes a Y plane followed by interleaved chroma; returns 0 when neither
	 * is offered.
	 */
	private static int findColorFormat(MediaCodecInfo codecInfo, String MIME_TYPE) {
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE);
		boolean hasYUV420Flexible = false;
		boolean hasYUV420SemiPlanar = false;
		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			switch (capabilities.colorFormats[i]) {
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
					hasYUV420Flexible = true;
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
					hasYUV420SemiPlanar = true;
					break;
				default:
			}
		}
		if (hasYUV420SemiPlanar) return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		if (hasYUV420Flexible) return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
		return 0;
	}

	/**
	 * The Y plane is one byte per pixel, and each chroma plane is ceil(w/2) by ceil(h/2). Example
	 * 5x3: 15 + 3*2 + 3*2 = 27 bytes; 512x512 gives 262144 + 65536 + 65536 = 393216.
	 */
	private static int yuvSize(int width, int height)
	{
		// +1 if odd size.
		int size = width * height;
		int half = width % 2 == 0 ? width / 2 : width / 2 + 1;
		half *= (height % 2 == 0 ? height / 2 : height / 2 + 1);
		return size + half + half;
	}

	/**
	 * Starting values: 512x512 output at 4 fps, an I-frame every 4 seconds and a bitrate of 393216
	 * from estimateBitrate; clearClips(false) creates the clip list on this first call, since
	 * clips is still null.
	 */
	private void initDefaults()
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		this.densityDpi = metrics.densityDpi;

		this.height = 512;
		this.width = 512;
		this.frameBytes = yuvSize(this.width, this.height);
		this.frameRate = 4;  // FPS
		this.iFrameInterval = 4;  // seconds between I-frames
		this.bitRate = estimateBitrate(width, height);

		projectionManager = null;
		projection = null;
		virtualDisplay = null;
		imageReader = null;
		encoder = null;
		inputSize = -1;
		frameBuffer = null;
		hasFrame = false;
		recordThread = null;
		waitLock = null;
		handler = null;
		onFinished = null;

		bgrOrder=false;
		clearClips(false);
		clipIndex=0;

		sourceHeight=0;
		sourceWidth=0;
		downscale=2;
	}

	private MediaProjectionManager getProjectionManager()
	{
		if (projectionManager==null)
			projectionManager=(MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		return projectionManager;
	}

	private void closeImageReader(){
		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}
	}

	private void releaseVirtualDisplay(){
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
	}
	private void releaseProjection(){
		if (projection != null) {
			projection.unregisterCallback(projectionCallback);
			projection.stop();
			projection = null;
		}
	}

	/**
	 * Requires projection to be set; AUTO_MIRROR makes the virtual display show the default
	 * display's contents at the current output size.
	 */
	private VirtualDisplay createDisplay(Surface surface){
		return projection.createVirtualDisplay("StrVirtualDisp",
				width, height, densityDpi,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
				surface, null, null);
	}

	/**
	 * Reuses an existing virtual display, resizing it only when the size differs from the last
	 * attach, then redirects its output to the given surface. lastWidth and lastHeight then hold
	 * the size the display really has, which captureBitmap relies on.
	 */
	private void attachSurface(Surface surface)
	{
		if (virtualDisplay!=null) {
			if (lastWidth!=width || lastHeight!=height)
				virtualDisplay.resize(width, height, densityDpi);
			virtualDisplay.setSurface(surface);
		}
		else virtualDisplay=createDisplay(surface);
		lastWidth=width;
		lastHeight=height;
	}
	private boolean isRecording()
	{
		return recordThread!=null && recordThread.isAlive();
	}
	/**
	 * Drops the cached frame so a new clip never starts by repeating the previous clip's image;
	 * inputSize -1 makes queueFrame read the next encoder's buffer capacity again.
	 */
	private void resetFrameState()
	{
		if (frameBuffer!=null) frameBuffer=null;
		hasFrame=false;
		inputSize=-1;
	}
	/**
	 * Opened lazily by drainEncoder on the first non-config sample, so the track takes the
	 * encoder's reported output format. Returns false if a muxer is already open, there is no
	 * encoder or no name; if an exception is thrown, muxer stays null.
	 */
	private boolean startMuxer(String fileName)
	{
		if (muxer != null) return false;
		if (encoder==null) return false;
		if (fileName==null) return false;
		try {
			muxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			trackIndex = muxer.addTrack(encoder.getOutputFormat());
			muxer.start();
		} catch (Exception e) {
			muxer = null;
			return false;
		}
		return true;
	}
	/**
	 * Attempts stop and release independently, so release still runs when stop throws; returns
	 * false if there was no muxer or either step threw, and always clears the field.
	 */
	private boolean stopMuxer()
	{
		if (muxer==null) return false;
		boolean success=true;
		try{
			muxer.stop();
		}catch(IllegalStateException e)
		{
			success=false;
		}
		try{
			muxer.release();
		}catch(IllegalStateException e)
		{
			success=false;
		}
		muxer=null;
		return success;
	}
	private static boolean isSupportedColor(int color){
		switch(color) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				return true;
		}
		return false;
	}

	/**
	 * Returns the first encoder in MediaCodecList order whose supported types match the MIME type
	 * case-insensitively, or null if none does.
	 */
	private static MediaCodecInfo findEncoder(String MIME_TYPE)
	{
		int codecCount = MediaCodecList.getCodecCount();
		for (int i = 0; i < codecCount; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (!info.isEncoder()) continue;
			String[] types = info.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(MIME_TYPE)) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * Support means an encoder exists and offers a colour format that convertToYuv's output can
	 * fill.
	 */
	private boolean isCodecSupported(String MIME_TYPE)
	{
		MediaCodecInfo info=findEncoder(MIME_TYPE);
		if (info==null) return false;
		return isSupportedColor( findColorFormat(info, MIME_TYPE) );
	}

	/**
	 * Creates and configures, but does not start, the first matching encoder with byte-buffer
	 * input (null surface) and limited colour range; on any failure encoder is null and false is
	 * returned. inputSize is reset so the new codec's input capacity is measured.
	 */
	private boolean prepareEncoder(int encoderWidth, int encoderHeight, String MIME_TYPE, int bitrate, int fpsEnc, int iI)
	{
		MediaCodecInfo info=findEncoder(MIME_TYPE);
		if (info==null) return false;

		inputSize=-1;
		try {
			encoder = MediaCodec.createByCodecName(info.getName());
		} catch (Exception e) {
			encoder=null;
			return false;
		}

		int colorFormat=findColorFormat(info, MIME_TYPE);

		MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE,
				encoderWidth, encoderHeight);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fpsEnc);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iI);
		try {
			encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		}catch(Exception e)
		{
			encoder=null;
			return false;
		}
		return true;
	}

	// returns true if the recording thread has stopped.
	private boolean joinThread(long maxWaitMs)
	{
		task.requestStop();
		if (isRecording())
			recordThread.interrupt();

		if (maxWaitMs > 0 && isRecording()) {
			try {
				recordThread.join(maxWaitMs);
			} catch (InterruptedException e) {
				// continue
			}
		}
		return !isRecording();
	}

	/**
	 * A single RecordTask serves every clip; its base path and flags carry over from one run to
	 * the next through setOutputIndex.
	 */
	private RecordTask task=new RecordTask();

	/**
	 * Runnable body of the recording thread: sets up the reader, encoder and display, loops one
	 * frame per interval, and on stop, restart or error tears everything down and hands control
	 * back through the handler.
	 */
	private class RecordTask implements Runnable{
		private String basePath = null;
		private String fileName = null;
		private boolean finished = false;
		private boolean stopRequested = false;
		private boolean restartRequested = false;
		private boolean notifyOnStart = false;
		private boolean reportErrors = false;
		private int errorCode = 0;

		/**
		 * True once setup has ended, whether it worked or failed, not when recording ends;
		 * synchronous starters wait on this.
		 */
		boolean isFinished()
		{
			return finished;
		}
		// 0:success
		// 1:image reader error
		// 2:codec setup error
		// 3:encoder start error
		// 4:encoding/queuing error
		// 5:muxer finalization error

		boolean prepareOutput(String filename, int idx, boolean waitForStart) {
			// Index 0 names the file base.mp4 and index 2 names it base2.mp4. Errors are shown as
			// toasts only for asynchronous starts with a handler, since a synchronous caller gets
			// the error code.
			if (filename==null || filename.length()<=0 || idx<0) return false;
			basePath=filename;
			fileName=filename+ (idx>0?idx:"")+".mp4";
			finished=false;
			restartRequested=false;
			stopRequested=false;
			notifyOnStart = waitForStart;
			reportErrors = !waitForStart && handler!=null;
			return true;
		}
		/**
		 * Used for clips after a restart: keeps the base path and only changes the suffix;
		 * restartRequested is cleared by run itself.
		 */
		boolean setOutputIndex(int idx, boolean waitForStart)
		{
			if (basePath==null || idx<0) return false;
			fileName=basePath+ (idx>0?idx:"")+".mp4";
			finished=false;
			stopRequested=false;
			notifyOnStart = waitForStart;
			reportErrors = !waitForStart && handler!=null;
			return true;
		}

		int getErrorCode(){return errorCode;}

		void requestStop() { stopRequested = true; }
		/**
		 * A pending stop wins, so a restart cannot override it.
		 */
		boolean requestRestart() { // returns false if cannot restart.
			if (stopRequested) return false;
			restartRequested = true;
			return true;
		}

		@Override
		public void run()
		{
			// At the default 4 fps each pass lasts 250 ms; setEncodeParams keeps frameRate within
			// 1..250, so the divisor is never zero.
			long frameInterval = (1000 / frameRate);
			long startTime=0;
			restartRequested=false;
			finished=false;
			errorCode=0;

			boolean successAfter=true;
			boolean success = true;
			Image image = null;
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

			// The reader is rebuilt whenever its size differs from the current output size,
			// holding at most 2 RGBA images.
			if (imageReader==null || imageReader.getWidth()!=width || imageReader.getHeight()!=height){
				closeImageReader();
				imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
				if (imageReader == null){
					success = false;
					errorCode = 1;
				}
			}

			if (success){
				int encBitrate=bitRate;
				if (encBitrate<=0) encBitrate=estimateBitrate(width, height);
				if (! prepareEncoder(width, height, MediaFormat.MIMETYPE_VIDEO_AVC, encBitrate, frameRate,iFrameInterval)) {
					success = false;
					errorCode = 2;
				}
			}

			if (success) {
				attachSurface(imageReader.getSurface());

				try {
					encoder.start();
				} catch (Exception e) {
					success = false;
					errorCode = 3;
				}
			}

			// notify parent that we're done with setting up.
			finished=true;
			// finished is set even after a failed setup, so a waiting starter wakes and reads
			// errorCode instead of blocking.
			if (notifyOnStart && waitLock!=null) {
				synchronized (waitLock) {
					waitLock.notifyAll();
				}
			}

			if (!success)
			{
				// Code 2 (codec configuration) gets its own message; the other setup codes share
				// one that includes the number.
				if (reportErrors&& handler!=null){
					if (errorCode==2)
						AndroidUtils.showToast(handler, context, context.getText(R.string.toast_videoerror_codecsettings));
					else
						AndroidUtils.showToast(handler,context,context.getString(R.string.toast_videoerror_prepare,errorCode));
				}
				// Failed setup releases the same resources as the normal end of a clip, leaving
				// the projection in place for another attempt.
				if (encoder!=null) {
					encoder.stop();
					encoder.release();
					encoder=null;
				}
				closeImageReader();
				releaseVirtualDisplay();
				resetFrameState();
				stopMuxer();
				return;
			}

			int inputBufferId;
			long sampleTick;
			long encodedTick=0;
			boolean received=false;

			// Each pass takes the newest image and dequeues an input buffer without waiting, but
			// only when there is a new image or a cached frame. Timestamps are wall-clock time
			// since the first pass in microseconds, e.g. a pass 750 ms in is queued at 750000 µs.
			for (;;) {
				long now=System.currentTimeMillis();
				if (startTime<=0) startTime=now;
				sampleTick=now-startTime;
				image = imageReader.acquireLatestImage();
				if (image!=null || hasFrame) {
					inputBufferId = encoder.dequeueInputBuffer(0);
				} else {
					inputBufferId = -1;
				}

				// With no image and no cached frame, or no free input buffer, nothing is queued
				// and a fetched image is closed.
				if (inputBufferId >= 0) {
					boolean finishing=true;
					// A queueing failure records code 4 and leaves finishing true, which ends the
					// clip.
					if (!queueFrame(image, inputBufferId, sampleTick*1000, 0)){
						success=false;
						errorCode=4;
					}
					else {
						if (drainEncoder(bufferInfo, fileName, false)) received=true;
						encodedTick=now;
						// The clip continues until a stop or restart is requested. If one arrives
						// before any sample was written, no end-of-stream is sent and the clip is
						// dropped below.
						if (!stopRequested && !restartRequested) {
							finishing=false;
						} else if (received) {
							// end of stream signal should be sent before starting another clip.
							inputBufferId = encoder.dequeueInputBuffer(-1);
							encoder.queueInputBuffer(inputBufferId, 0, 0, sampleTick*1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							drainEncoder(bufferInfo, fileName, false);
						}
					}
					if (finishing) {
						// If the last drained buffer did not carry end-of-stream, draining repeats
						// at 10 ms per poll until it does.
						if (received && (bufferInfo.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)==0)
							drainEncoder(bufferInfo, fileName, true);
						encoder.stop();
						encoder.release();
						encoder=null;
						closeImageReader();
						releaseVirtualDisplay();
						resetFrameState();
						// Code 5 is set only if nothing failed earlier, so the first error is the
						// one kept.
						successAfter=stopMuxer();
						if (success && !successAfter)
							errorCode=5;
						// The clip's end time is the wall time of the last queued frame; clipIndex
						// grows so the next clip gets a new file suffix.
						if (received) {
							// add to clip list.
							synchronized (clips) {
								clips.add(new Clip(fileName, frameRate, rotation, startTime, encodedTick));
							}
							clipIndex++;
						}
						// A stop takes precedence over a restart: onFinished is posted once and
						// then cleared, and the thread's pending interrupt status is cleared
						// first.
						if (stopRequested && handler!=null && onFinished!=null) {
							handler.removeCallbacks(restartRunnable);
							handler.removeCallbacks(onFinished);
							Thread.interrupted();
							handler.post(onFinished);
							onFinished = null;
						} else if (restartRequested && handler!=null){
							if (onFinished!=null) handler.removeCallbacks(onFinished);
							handler.removeCallbacks(restartRunnable);
							Thread.interrupted();
							handler.post(restartRunnable);
						} else if (errorCode!=0 && reportErrors && handler!=null){
							AndroidUtils.showToast(handler,context,
								context.getString(R.string.toast_videoerror_output,errorCode));
						}
						return;
					}
				}
				else if(image!=null)
				{
					image.close();
				}

				// The loop sleeps for what remains of the interval, e.g. 250 ms minus 40 ms of
				// work gives 210 ms; an interrupted thread skips the sleep, so after joinThread
				// the loop reaches the stop without delay.
				long delta=System.currentTimeMillis()-now;
				delta=frameInterval-delta;
				if (delta>0 && !Thread.currentThread().isInterrupted())
				{
					try{
						Thread.sleep(delta);
					}catch(InterruptedException e)
					{
						//
					}
				}
			}

		}
	}

	// only thread that calls this should be the encoding thread.
	private boolean queueFrame(Image image, int inputBufferId, long presentationTimeUs, int extraFlags)
	{
		// A null image means the cached frame is queued again, which fails if none is cached.
		// Every path closes a passed image.
		if (image==null && !hasFrame) return false;
		ByteBuffer inputBuffer = encoder.getInputBuffer(inputBufferId);
		if (inputBuffer == null){
			if (image!=null)image.close();
			return false;
		}
		// A size change through setSize alters frameBytes, so the buffer is reallocated and the
		// cached frame discarded because its layout no longer fits.
		if (frameBuffer==null || frameBuffer.length!=frameBytes){
			frameBuffer=new byte[frameBytes];
			hasFrame=false;
		}
		if (image!=null) {
			if (!convertToYuv(frameBuffer, image)) { // error
				image.close();
				return false;
			}
			hasFrame=true;
		}

		// The size handed to the codec is the input buffer's full capacity, read once per encoder,
		// not frameBytes.
		inputBuffer.put(frameBuffer);
		if (inputSize<0)
			inputSize = inputBuffer.capacity();
		try {
			encoder.queueInputBuffer(inputBufferId, 0, inputSize, presentationTimeUs, extraFlags);
		} catch (IllegalStateException e) {
			if (image!=null) image.close();
			return false;
		} catch (Exception e) {
			if (image!=null)image.close();
			return false;
		}
		if (image!=null) image.close();
		return true;
	}
	// only thread that calls this should be the encoding thread.
	// returns true if any sample was written to the muxer.
	private boolean drainEncoder(MediaCodec.BufferInfo bufferInfo, String fileName, boolean endOfStream)
	{
		// Each pass waits up to 10000 µs for output. Codec-config buffers are skipped by zeroing
		// their size, since the muxer takes that data from the output format. Without endOfStream
		// the loop runs once, so a call moves at most one output buffer.
		boolean success=false;
		for(;;) {
			int outputBufferId = encoder.dequeueOutputBuffer(bufferInfo, 10000);
			switch (outputBufferId) {
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					// ignore
					break;
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					// ignore
					break;
				default: {
					if (outputBufferId>=0) {
						ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferId);
						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
							bufferInfo.size = 0;
						if (bufferInfo.size > 0) {
							outputBuffer.position(bufferInfo.offset);
							outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
							if (muxer == null) startMuxer(fileName);
							if (muxer != null) {
								muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
								success=true;
							}
						}
						encoder.releaseOutputBuffer(outputBufferId, false);
					}
				}
			}
			// keep draining until end of stream only when requested.
			if (!endOfStream || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
		}// for
		return success;
	}

	// only thread that calls this should be the encoding thread.
	// writes the Y plane followed by interleaved U and V samples.
	boolean convertToYuv(byte[] dest, Image image)
	{
		// Each pixel is read as one int from plane 0; the low byte is taken as red unless bgrOrder
		// is set, in which case it is taken as blue.
		Image.Plane[] planes = image.getPlanes();
		int dotStride=planes[0].getPixelStride();
		int width=image.getWidth();
		int height=image.getHeight();
		// Example: width 510, row stride 2048 bytes and pixel stride 4 give (2048 - 2040) / 4 = 2
		// padding pixels skipped after each row.
		int stride=(planes[0].getRowStride() - (width*dotStride)) / dotStride; // row padding in pixels

		IntBuffer buffer = planes[0].getBuffer().asIntBuffer();
		int line;
		int colCount;
		int i=0;

		int yIter=0;
		// Chroma starts right after the Y plane; one U,V pair is taken from the top-left pixel of
		// each 2x2 block, without averaging.
		int uvIter=width*height;

		int r,g,b,y,u,v;
		int readInt;


		if (bgrOrder) {
			for (line = 0; line < height; line++) {
				for (colCount = 0; colCount < width; colCount++) {
					readInt = buffer.get(i);
					b = readInt & 0xff;
					g = (readInt & 0xff00) >>> 8;
					r = (readInt & 0xff0000) >>> 16;

					// Fixed-point BT.601 limited-range conversion, with +128 rounding before the
					// shift. White (255,255,255) gives Y = (56100 + 128 >> 8) + 16 = 235 and U = V
					// = 128; the clamps keep the results within a byte.
					y = (66 * r + 129 * g + 25 * b + 128 >> 8) + 16;
					if (y < 0) y = 0;
					else if (y > 0xFF) y = 0xFF;


					dest[yIter++] = (byte) y;

					if (line % 2 == 0 && colCount % 2 == 0) {
						u = (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128;
						v = (112 * r - 94 * g - 18 * b + 128 >> 8) + 128;

						if (u < 0) u = 0;
						else if (u > 0xFF) u = 0xFF;
						if (v < 0) v = 0;
						else if (v > 0xFF) v = 0xFF;

						dest[uvIter++] = (byte) u;
						dest[uvIter++] = (byte) v;
					}

					i++;
				}
				i += stride;
			}
		}
		else {
			// Same conversion as above, with the channels read the other way round.
			for (line = 0; line < height; line++) {
				for (colCount = 0; colCount < width; colCount++) {
					readInt = buffer.get(i);
					r = readInt & 0xff;
					g = (readInt & 0xff00) >>> 8;
					b = (readInt & 0xff0000) >>> 16;

					y = (66 * r + 129 * g + 25 * b + 128 >> 8) + 16;
					if (y < 0) y = 0;
					else if (y > 0xFF) y = 0xFF;


					dest[yIter++] = (byte) y;

					if (line % 2 == 0 && colCount % 2 == 0) {
						u = (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128;
						v = (112 * r - 94 * g - 18 * b + 128 >> 8) + 128;

						if (u < 0) u = 0;
						else if (u > 0xFF) u = 0xFF;
						if (v < 0) v = 0;
						else if (v > 0xFF) v = 0xFF;

						dest[uvIter++] = (byte) u;
						dest[uvIter++] = (byte) v;
					}

					i++;
				}
				i += stride;
			}
		}

		return true;
	}


	/**
	 * Runs when a new projection starts: the list is emptied without deleting files, and suffixes
	 * start again from none.
	 */
	private void resetClips()
	{
		clipIndex=0;
		clearClips(false);
	}

	/**
	 * Linear scan with both ends inclusive; if spans overlap, the earliest-added clip wins. time
	 * is wall-clock milliseconds, as stored in the clips.
	 */
	public Clip findClipAt(long time)
	{
		// not so efficient, but should be enough.
		if (clips==null) return null;
		synchronized(clips)
		{
			if (clips.size()<=0) return null;
			for(int i=0;i<clips.size();i++)
			{
				Clip c=clips.get(i);
				if (c==null) continue;
				if (time>=c.startTime && c.endTime>=time) return c;
			}
		}
		return null;
	}

	/**
	 * Returns the path of the clip added first, or null when there is none.
	 */
	String getFirstClipPath()
	{
		if (clips==null) return null;
		synchronized (clips)
		{
			if (clips.size()<=0) return null;
			Clip c=clips.get(0);
			if (c==null) return null;
			return c.path;
		}
	}

	/**
	 * Converts absolute time to a position in the clip, moved back by half a frame: at 4 fps,
	 * 500/4 = 125 ms earlier. Results at or before the start clamp to 0, and times at or after the
	 * end clamp to the clip's duration. useSync picks the nearest key frame instead of the exact
	 * frame; any runtime failure returns null.
	 */
	public Bitmap extractFrame(Clip clip, long time, boolean useSync)
	{
		if (clip==null || clip.path==null) return null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		int opt=useSync?MediaMetadataRetriever.OPTION_CLOSEST_SYNC:MediaMetadataRetriever.OPTION_CLOSEST;
		Bitmap bmp=null;

		// offset by padding for seek.
		long offset = time - clip.startTime;
		if (clip.frameRate>0)
			offset -= ( (500) / clip.frameRate );
		if (offset<=0) offset=0;
		else if (time>=clip.endTime) offset = (clip.endTime-clip.startTime);

		try
		{
			retriever.setDataSource(clip.path);
			bmp=retriever.getFrameAtTime(offset * 1000, opt);
		}
		catch(RuntimeException e)
		{
			//
		}
		finally
		{
			try{
				retriever.release();
			}catch(Exception e)
			{
				//
			}
		}
		return bmp;
	}


	/**
	 * Uses 1.5 times the pixel count as bits per second, e.g. 512x512 gives 393216; a negative or
	 * out-of-range product falls back to the fixed value.
	 */
	private static int estimateBitrate(int width, int height){
		long bpp = width * height * 15 / 10L;
		if (bpp < 0 || bpp > 0x7fffffff)
			return 3110400;
		return (int)bpp;
	}

	/**
	 * Takes effect at the next RecordTask run, which builds the reader, encoder and display from
	 * width and height; frameBytes changes with it so queueFrame reallocates.
	 */
	public synchronized void setSize(int w, int h)
	{
		width=w;
		height=h;
		frameBytes = yuvSize(width, height);
	}
	/**
	 * Divisor that setRotation applies to the source size; a value of 0 or less turns that
	 * resizing off.
	 */
	public void setScale(int scale)
	{
		downscale=scale;
	}
	public void setSourceSize(int width, int height){
		sourceWidth=width;
		sourceHeight=height;
	}

	// change fps/I-frame interval/bit-rate; takes effect at the next recording start.
	public void setEncodeParams(int fps, int iInterval, int bitrate)
	{
		// fps outside 1..250 and an interval of 0 are ignored; a bitrate of 0 or less makes run
		// estimate one from the size.
		if (fps>0 && fps<=250) frameRate = fps;
		if (iInterval!=0) iFrameInterval = iInterval;
		bitRate = bitrate;
	}

	/**
	 * The reader is closed only if no recording is running or the thread ends within 500 ms. The
	 * virtual display and projection are always released, and the callback is unregistered before
	 * stopping.
	 */
	public synchronized void releaseAll(Object wait)
	{
		if (!isRecording() || joinThread(500)) closeImageReader();
		releaseVirtualDisplay();

		if (projection!=null)
		{
			releaseProjection();
		}

		if (wait!=null) {
			// Below Q the stored permission is dropped; from Q on it is kept for
			// canStartProjection.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				projectionIntent = null;
				resultCode = 0;
			}

			synchronized (wait) {
				wait.notifyAll();
			}
		}
	}
	public void setBgrOrder(boolean r){bgrOrder=r;}
	/**
	 * quality is tenths of a bit per pixel, e.g. 512x512 at quality 15 gives 393216; the same
	 * overflow fallback applies.
	 */
	public int estimateSize(int quality)
	{
		long bpp = width * height * quality / 10L;
		if (bpp < 0 || bpp > 0x7fffffff)
			return estimateBitrate(width, height);
		return (int)bpp;
	}

	/**
	 * Blocks the calling thread until the receiver, which runs on handler's thread, stores the
	 * result, so the caller must be on another thread. createCaptureIntent also creates
	 * projectionManager, which startProjection then uses directly. An interrupt while waiting
	 * proceeds with whatever result is stored.
	 */
	public boolean requestProjection(Context fakeContext, Handler handler, final Object wait) {
		if (fakeContext==null || handler==null) return false;

		ResultReceiver receiver = new ResultReceiver(handler) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);
				if (resultData == null) {
					projectionIntent = null;
				} else {
					projectionIntent = (Intent) resultData.getParcelable("wholeintent");
				}
				ScreenRecorder.this.resultCode = resultCode;
				synchronized (wait) {
					wait.notifyAll();
				}
			}
		};

		Intent intent = new Intent("reqrecord");
		intent.setClass(fakeContext, RequestActivity.class);
		intent.putExtra("captureintent", createCaptureIntent());
		intent.putExtra("resreceiver", receiver);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		fakeContext.startActivity(intent);
		try {
			synchronized (wait) {
				wait.wait();
			}
		} catch (InterruptedException e) {
		}
		return startProjection(resultCode, projectionIntent, handler);
	}

	/**
	 * Anything other than RESULT_OK fails; a new projection empties the clip list first.
	 */
	private boolean startProjection(int resultCode, Intent data, Handler handler)
	{
		if (resultCode!=Activity.RESULT_OK) return false;
		resetClips();
		projection=projectionManager.getMediaProjection(resultCode, data);
		if (projection==null) return false;
		projection.registerCallback(projectionCallback, handler);
		return true;
	}

	public Intent createCaptureIntent()
	{
		return getProjectionManager().createScreenCaptureIntent();
	}

	/**
	 * Starts a follow-up clip after a restart: waits up to 500 ms for the ending thread, then
	 * returns -1 if it is still alive, the task's setup error code in sync mode, or 0.
	 */
	private synchronized int startCapture(boolean isSync)
	{
		if (projection==null || handler==null) return -1;
		if (isRecording()) {
			try {
				recordThread.join(500);
			} catch (InterruptedException e) {
			}

			if (isRecording()) {
				return -1;
			}
		}
		long startTime=System.currentTimeMillis();

		task.setOutputIndex(clipIndex,isSync);
		recordThread=new Thread(task);
		if(isSync){
			if (waitLock==null) waitLock=new Object();
			recordThread.start();
			try{
				synchronized (waitLock) {
					while (!task.isFinished()) waitLock.wait();
				}
			}catch(InterruptedException e)
			{
				// go
			}
			if (task.getErrorCode()!=0 || !task.isFinished()) return task.getErrorCode();
		}else{
			recordThread.start();
		}

		return 0;
	}

	/**
	 * Asynchronous mode only signals the thread and reports whether it had already ended;
	 * onFinished is posted by the task when it actually finishes.
	 */
	public synchronized boolean stopRecording(boolean isSync)
	{
		if (!isRecording())
			return true;

		boolean success=true;
		success = joinThread(isSync ? 500 : 0);

		if (success) {
			return true;
		}
		return false;
	}


	/**
	 * The first call creates the list. With deleteFiles, only files the app can write are removed,
	 * and the list is emptied in either case.
	 */
	public void clearClips(boolean deleteFiles)
	{
		if (clips==null)
		{
			clips = new ArrayList<>();
			return;
		}
		synchronized(clips) {
			if (deleteFiles) {
				for (int i = 0; i < clips.size(); i++) {
					Clip c = clips.get(i);
					if (c == null) continue;
					if (c.path != null) {
						File file = new File(c.path);
						if (file.canWrite())
							file.delete();
					}
				}
			}
			clips.clear();
		}
	}

	public boolean isAvcSupported()
	{
		return isCodecSupported(MediaFormat.MIMETYPE_VIDEO_AVC);
	}

	public boolean canStartProjection()
	{
		// Returns false when a projection exists or, on Q and later, when one could be rebuilt
		// from the stored permission. This relies on projectionManager having been created by an
		// earlier createCaptureIntent call.
		if(projection!=null) return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (resultCode != 0 && projectionIntent != null) {
				projection = projectionManager.getMediaProjection(resultCode, projectionIntent);
				if (projection != null) {
					projection.registerCallback(projectionCallback, handler != null ? handler : new Handler(context.getMainLooper()));
					return false;
				}
			}
		}
		return true;
	}

	// returns true if success or accepted.
	public synchronized boolean setOrientation(int left90s)
	{
		// Accepted means a restart was queued, not that the rotation was applied; only the low two
		// bits are used later, so 5 acts as 1.
		if (!isRecording() || handler==null) return false;

		return queueOrientation(left90s);
	}

	private int pendingOrientation=0;
	/**
	 * Runs on the handler after the task ends a clip: setRotation recomputes the size, then an
	 * asynchronous start records the next clip.
	 */
	private Runnable restartRunnable=new Runnable(){
		@Override
		public void run()
		{
			setRotation(pendingOrientation&3);
			startCapture(false);
		}
	};
	private boolean queueOrientation(int nextRotation)
	{
		if (!isRecording()) return false;
		pendingOrientation=nextRotation;
		if (! task.requestRestart()) return false;
		return true;
	}


	/**
	 * Also true in the gap between clips while a restart is pending.
	 */
	public boolean isCapturing()
	{
		return projection!=null && virtualDisplay!=null &&
				( isRecording() || task.restartRequested);
	}
	/**
	 * Returns -1 when there is no projection, file name or handler, or a recording is already
	 * running; otherwise it returns the task's error code on failure, or 0.
	 */
	public synchronized int start(boolean isSync, Handler eventHandle, String filename, Runnable backProc)
	{
		if (projection==null) return -1;
		if (filename==null) return -1;
		if (eventHandle==null) return -1;

		if (isRecording()) return -1;
		this.handler=eventHandle;
		this.onFinished=backProc;
		if (!startRecording(isSync, filename)) return task.getErrorCode();
		return 0;
	}
	/**
	 * The file suffix comes from the current clipIndex; in sync mode this waits until the task
	 * reports that setup has ended.
	 */
	private boolean startRecording(boolean isSync, String filename)
	{
		if (isRecording()) return false;
		if (!task.prepareOutput(filename,clipIndex,isSync)) return false;

		recordThread=new Thread(task);
		if(isSync){
			if (waitLock==null) waitLock=new Object();
			recordThread.start();
			try {
				synchronized (waitLock) {
					while (!task.isFinished()) waitLock.wait();
				}
			} catch (InterruptedException e) {
			}
			if (task.getErrorCode() != 0 || !task.isFinished()) return false;
		}else{
			recordThread.start();
		}

		return true;
	}

	public int getRotation(){ return rotation; }
	private int rotation;

	// rotation 1 or 3 swaps the source width and height.
	public synchronized void setRotation(int rotation)
	{
		this.rotation=rotation;
		// Resizes only when the source size and downscale are known, e.g. a 1080x2340 source with
		// downscale 2 and rotation 1 gives 1170x540.
		if (sourceWidth>0 && sourceHeight>0 && downscale>0) {
			int w, h;
			if (this.rotation!=1 && this.rotation!=3) {
				w=sourceWidth/downscale;
				h=sourceHeight/downscale;
			} else {
				w=sourceHeight/downscale;
				h=sourceWidth/downscale;
			}
			setSize(w, h);
		}
	}

	public synchronized Bitmap captureBitmap(long timeout){
		// Works only with a projection and no recording or pending restart; the reader is reused
		// unless its size changed, then polled every 25 ms until timeout.
		if (projection==null) return null;
		if (isCapturing()) return null;

		if (imageReader!=null && (imageReader.getWidth()!=width || imageReader.getHeight()!=height)) {
			closeImageReader();
		}
		if (imageReader==null) {
			imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
		}

		attachSurface(imageReader.getSurface());

		Image image=imageReader.acquireLatestImage();
		long st=System.currentTimeMillis();
		if (image==null && timeout > 0) {
			long elapsed=0;
			while (elapsed < timeout) {
				try {
					if (timeout-elapsed>=25) Thread.sleep(25);
					else Thread.sleep(timeout-elapsed);
				} catch (InterruptedException e) {
					break;
				}

				image = imageReader.acquireLatestImage();
				elapsed = System.currentTimeMillis() - st;
				if (image != null)
					break;
			}
		}

		if (image==null) return null;

		Image.Plane[] planes = image.getPlanes();
		ByteBuffer buffer = planes[0].getBuffer();
		int dotStride = planes[0].getPixelStride();

		// Uses lastWidth, the size the display really has. Example: width 510 and row stride 2048
		// give 8 padding bytes, so the bitmap is built 512 wide to match each row and then trimmed
		// to 510.
		int padding = planes[0].getRowStride() - (lastWidth*dotStride); // row padding in bytes

		Bitmap bmp = Bitmap.createBitmap(lastWidth + padding /
				dotStride, lastHeight, Bitmap.Config.ARGB_8888);
		if (bgrOrder)
		{
			// With bgrOrder set, bytes 0 and 2 of each pixel are swapped before copying.
			buffer=fixStride(buffer);
		}
		bmp.copyPixelsFromBuffer(buffer);
		image.close();
		if (bmp.getWidth()!=lastWidth)
		{
			Bitmap trimmedBmp=Bitmap.createBitmap(lastWidth, lastHeight, Bitmap.Config.ARGB_8888);

			Paint p=new Paint();
			p.setAntiAlias(false);
			p.setFilterBitmap(false);
			(new Canvas(trimmedBmp)).drawBitmap(bmp,0,0,p);
			bmp=trimmedBmp;
		}

		return bmp;
	}
	// swaps the first and third byte of every 4-byte pixel.
	ByteBuffer fixStride(ByteBuffer original){
		// Builds a new heap buffer of the same capacity, reading by absolute index so the
		// original's position is unchanged: bytes a b c d become c b a d.
		if (original==null) return null;
		ByteBuffer fixed = ByteBuffer.wrap(new byte[original.capacity()]);
		int ip=0, odx, c, fc=original.capacity();
		fixed.rewind();
		for (; ip<fc;ip++){
			odx=ip%4;
			switch (odx)
			{
				case 0:
					if (ip+2 >= fc)
						continue;
					c=ip+2;
					break;
				case 2:
					c=ip-2;
					break;
				default:
					c=ip;
			}
			fixed.put( original.get(c) );
		}
		fixed.rewind();
		return fixed;
	}

}
