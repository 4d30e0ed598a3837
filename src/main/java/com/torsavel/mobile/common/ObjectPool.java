/*
 * Keeps bounded pools of reusable mouse-touch, picture, command and audio objects. Each allocate
 * method first polls that type's free queue. It creates a new object only while fewer than the cap
 * exist, calls init() on whatever it hands out, and returns null once the pool is spent. Each free
 * method offers the object back. Every type has its own lock and a queue whose capacity equals its
 * creation cap, so the queue can hold every object of that type.
 */
package com.torsavel.mobile.common;

import com.torsavel.mobile.bean.AudioDataInfo;
import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.bean.MouseTouchInfo;
import com.torsavel.mobile.bean.PicDataInfo;
import com.torsavel.mobile.utils.LogS;
import com.torsavel.mobile.utils.TFFLogUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

 public class ObjectPool {
	public static int cmdInfoAllocatedCount = 0;
	private static final int CMDINFO_QUEUE_MAX = 1024;
	public static BlockingQueue<CmdInfo> cmdInfoQueue = new ArrayBlockingQueue<CmdInfo>(CMDINFO_QUEUE_MAX);
	private static Lock cmdInfoLock = new ReentrantLock();
	
	private static int cmdInfoCounter = 0;
	
	public static int picDataInfoAllocatedCount = 0;
	private static final int PIC_DATA_QUEUE_MAX = 40;
		
	public static BlockingQueue<PicDataInfo> picDataInfoQueue = new ArrayBlockingQueue<PicDataInfo>(PIC_DATA_QUEUE_MAX);	
	private static Lock picDataInfoLock = new ReentrantLock();
		
	public static int mouseTouchAllocatedCount = 0;
	private static final int MOUSE_TOUCH_QUEUE_MAX = 64;
	public static BlockingQueue<MouseTouchInfo> mouseTouchQueue = new ArrayBlockingQueue<MouseTouchInfo>(MOUSE_TOUCH_QUEUE_MAX);
	private static Lock mouseTouchLock = new ReentrantLock();
	
	private static int audioDataInfoAllocatedCount = 0;
    private static final int MAX_COUNT_AUDIO_DATA_INFO = 200;
	private static BlockingQueue<AudioDataInfo> audioDataInfoQueue = new ArrayBlockingQueue<AudioDataInfo>(MAX_COUNT_AUDIO_DATA_INFO);
	private static Lock audioDataInfoLock = new ReentrantLock();
	
	private static int cmdInfoFreeCounter = 0;

	public static MouseTouchInfo allocateMouseTouchInfo() {
		MouseTouchInfo mouseTouchInfo = null;

		mouseTouchLock.lock();

	    	mouseTouchInfo = mouseTouchQueue.poll();
	    	// Once 64 objects exist and none is free this returns null without logging, so callers
	    	// must handle null.
	    	if ((mouseTouchInfo == null) && (mouseTouchAllocatedCount < MOUSE_TOUCH_QUEUE_MAX)) {
	    		mouseTouchInfo = new MouseTouchInfo();
	    		mouseTouchAllocatedCount++;
	    	}

		if(mouseTouchInfo != null) {
			mouseTouchInfo.init();
		}
		
		mouseTouchLock.unlock();
		
		return mouseTouchInfo;
	}
	
	public static void freeMouseTouchInfo(MouseTouchInfo mouseTouchInfo) {	
		
		mouseTouchLock.lock();
		
			// Null is ignored. The queue does not reject duplicates, so each object must be freed
			// once; a second free would let two later allocations share one object.
			if (mouseTouchInfo != null && !mouseTouchQueue.offer(mouseTouchInfo)) {
	    		TFFLogUtil.e("ObjectManager", "freeMouseTouchQueueObj error");
	    	}
		
		mouseTouchLock.unlock();
	}

	public static PicDataInfo allocatePicDataInfo() {
		PicDataInfo picDataInfo = null;
		
		LogS.whoCalledMe(2);

		picDataInfoLock.lock();

	    	picDataInfo = picDataInfoQueue.poll();
	    	if ((picDataInfo == null) && (picDataInfoAllocatedCount < PIC_DATA_QUEUE_MAX)) {
	    		picDataInfo = new PicDataInfo(2048000);
	    		picDataInfoAllocatedCount++;
	    	}

		if(picDataInfo != null) {
			picDataInfo.init();
		}
		
		picDataInfoLock.unlock();
		
		return picDataInfo;
	}
	
	public static void freePicDataInfo(PicDataInfo picDataInfo) {	
		picDataInfoLock.lock();
		// The value from LogS.whoCalledMe goes only into the failure log, beside the current queue
		// size.
		String name = LogS.whoCalledMe(2);
		
			if (picDataInfo != null && !picDataInfoQueue.offer(picDataInfo)) {
	    		TFFLogUtil.e("ObjectManager", "who=" + name + " called freePicDataInfoQueueObj error picDataInfoQueue.size = " + picDataInfoQueue.size());
	    	}
		
		picDataInfoLock.unlock();
	}

	public static CmdInfo allocateCmdInfo() {
		CmdInfo cmdInfo = null;
		
		cmdInfoLock.lock();
		
		cmdInfo = cmdInfoQueue.poll();
    	if (cmdInfo == null)
    	{
    		if( cmdInfoAllocatedCount < CMDINFO_QUEUE_MAX)
    		{
    			cmdInfo = new CmdInfo();
    			// Pre-increment gives new commands ids 1 to 1024 in creation order.
    			cmdInfo.obj_id = ++cmdInfoAllocatedCount;
    		} else {
    			TFFLogUtil.e("ObjectManager", 
    					"allocateCmdInfoObj failed because cmdInfo_allocated_count > CMDINFO_QUEUE_MAX =" +
    					CMDINFO_QUEUE_MAX);
    		}
    	}

    	if(cmdInfo != null) {
    		cmdInfo.init();
    	}
		
		// Counted even when allocation failed; it is reset to 0 after the unlock once it passes
		// 10000.
		cmdInfoCounter++;
		
		cmdInfoLock.unlock();
		
		if(cmdInfoCounter > 10000) {
			cmdInfoCounter = 0;
		}
    	
		return cmdInfo;
	}
	
	public static void freeCmdInfo(CmdInfo cmdInfo) {
		cmdInfoLock.lock();
	
			if (cmdInfo != null) {
	    		if (!cmdInfoQueue.offer(cmdInfo)) {
	    			TFFLogUtil.e("ObjectManager", "freeCmdInfoQueueObj error");
	    		}
	    	}
			
		// Counted on every call, null included, and reset to 0 once it passes 10000.
		cmdInfoFreeCounter++;
		if(cmdInfoFreeCounter > 10000) {
			cmdInfoFreeCounter = 0;
		}
			
		cmdInfoLock.unlock();
	}

	public static AudioDataInfo allocateAudioDataInfo() {
		AudioDataInfo audioDataInfo = null;

		audioDataInfoLock.lock();

	    	audioDataInfo = audioDataInfoQueue.poll();
	    	if (audioDataInfo == null) {
	    		// The cap is 200; beyond it a failure is logged and null is returned.
	    		if (audioDataInfoAllocatedCount < MAX_COUNT_AUDIO_DATA_INFO) {
	    			audioDataInfo = new AudioDataInfo(10240);
	    			audioDataInfoAllocatedCount++;
	    		} else {
	    			TFFLogUtil.e("ObjectManager", "allocateAudioDataInfoObj() failed, audio_data_info_allocated_count=" + audioDataInfoAllocatedCount +
		    				",MAX_COUNT_AUDIO_DATA_INFO=" +  MAX_COUNT_AUDIO_DATA_INFO);
	    		}
	    	}

	    if(audioDataInfo != null) {
			audioDataInfo.init();
	    }

		audioDataInfoLock.unlock();

		return audioDataInfo;
	}
	
	public static void freeAudioDataInfo(AudioDataInfo audioDataInfo) {	
		audioDataInfoLock.lock();
		
	    // There is no null check here; ArrayBlockingQueue.offer throws NullPointerException for
	    // null, so callers must pass a real object.
	    if (!audioDataInfoQueue.offer(audioDataInfo)) {
	        TFFLogUtil.e("ObjectManager", "freeAudioDataInfoQueueObj error");
	    }

		audioDataInfoLock.unlock();
	}
}
