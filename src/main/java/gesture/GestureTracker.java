/*
 * Runs hand-gesture detection on camera preview frames on its own thread and publishes the result
 * through EventBus. On the camera thread, frameListener keeps every third frame, shrinks it into
 * yuvBuffer under frameLock and signals frameReady; run waits on that condition, detects on
 * yuvBuffer, maps the first gesture's rectangle into preview coordinates and posts gestureResult.
 * mHandler re-registers the listener when no frame has come for two seconds. Call startTracking
 * once to begin and stopTracking to end the loop, which then posts an empty rectangle.
 */
package gesture;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import cap.phone.preview.PreviewConfig;
import cap.publics.widget.GestureResult;
import com.libyuv.util.YuvUtil;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.thinkjoy.zhthinkjoygesturedetectlib.Point;
import com.thinkjoy.zhthinkjoygesturedetectlib.ZHThinkjoyGesture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import camera.CameraManager2;
import camera.FrameSource;
import controller.CameraController;

import org.greenrobot.eventbus.EventBus;

public class GestureTracker extends Thread
{

	public View hostView;
	//handler延时时间
	private static final int HANDLER_DELAYED_TIME =2*1000;
	private static final int HANDLER_MSG_RECOVER_CAMERA = 100;

	public ZHThinkjoyGesture gestureDetector;
	public List<GestureInfo> gestures = new ArrayList<GestureInfo>();
	public GestureResult gestureResult=new GestureResult();

	public ReentrantLock frameLock=new ReentrantLock();
	public Condition frameReady=frameLock.newCondition();
	public volatile boolean hasNewFrame=false;
	public boolean running;

	public boolean frontCamera;
	public boolean mirrored;
	public byte[] yuvBuffer;

	public int previewWidth;
	public int previewHeight;
	public int previewOffsetX;
	public int previewOffsetY;

	public long lastFpsTime;
	public int frameCount;
	public int rotateCount;
	public int swipeCount;

	public float scaleX;
	public float scaleY;

	public boolean alertShown;

	// 长时间未收到预览帧时，定时重新注册帧回调
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_MSG_RECOVER_CAMERA: {
					if (CameraController.isReady()) {
						CameraController.getInstance().setFrameListener(GestureTracker.this.frameListener);
					}
					// 延时发送恢复消息以备下次恢复
					sendEmptyMessageDelayed(HANDLER_MSG_RECOVER_CAMERA,
							HANDLER_DELAYED_TIME);
					break;
				}
				default:
					break;
			}
		}
	};

	public GestureTracker(String name,View hostView,boolean mirrored)
	{
		super(name);
		this.mirrored=mirrored;
		this.hostView=hostView;
		previewWidth= CameraController.getInstance().getPreviewSize().width;
		previewHeight= CameraController.getInstance().getPreviewSize().height;

		previewOffsetX= PreviewConfig.previewWidth;
		previewOffsetY= PreviewConfig.previewHeight;

		// The detector sees a half-size image, so the factor 2 restores full preview scale: a
		// 1280-wide preview with PreviewConfig.previewWidth 1080 gives scaleX 1.6875, mapping
		// detector x 100 to 168.
		scaleX=(float)previewOffsetX*2/(float)(previewWidth);
		scaleY=(float)previewOffsetY*2/(float)(previewHeight);

		yuvBuffer=new byte[previewWidth/2*previewHeight/2*3/2];
		frontCamera= CameraManager2.getInstance().isFrontCamera();
	}

	/**
	 * Halves each dimension: every other luma row and column, then, from the interleaved chroma
	 * plane after width·height bytes, every other row and two-byte pair. For 640×480 that is 76800
	 * luma plus 38400 chroma bytes, filling yuvBuffer exactly.
	 */
	public final void copyYuv(byte[] frame,int width,int height)
	{
		int px=0;
		int py=0;
		for(int y=0;y<height;y+=2)
		{
			for(int x=0;x<width;x+=2)
			{
				yuvBuffer[px++]=frame[y*width+x];
			}
		}
		py=width*height;
		for(int y=0;y<height/2;y+=2)
		{
			for(int x=0;x<width;x+=4)
			{
				yuvBuffer[px++]=frame[py+y*width+x];
				yuvBuffer[px++]=frame[py+y*width+x+1];
			}
		}
	}
	public FrameSource.FrameListener frameListener=new FrameSource.FrameListener()
	{
		@Override
		public void onFrame(byte[] frame, FrameSource.FrameBuffer source) {
			/*************************帧率堵塞恢复逻辑================**/
			// remove定时恢复的消息
			mHandler.removeMessages(HANDLER_MSG_RECOVER_CAMERA);
			// 重新发送定时恢复消息
			mHandler.sendEmptyMessageDelayed(HANDLER_MSG_RECOVER_CAMERA,
					HANDLER_DELAYED_TIME);
			// The buffer is returned to the camera once this frame is done with, including on
			// every early return, so frames keep arriving when this one is skipped.
			try
			{
			frameCount++;
			// Frames 1 and 2 return at once and frame 3 continues, so only every third frame is
			// processed.
			if(frameCount%3!=0)
			{
				return;
			}
			if(!running)
			{
				return;
			}
			// tryLock drops the frame rather than blocking the camera thread while run holds the
			// lock for a detection.
			if(frameLock.tryLock())
			{
			try
			{
				if (mirrored){
					if(frontCamera)
					{
						YuvUtil.a(frame,yuvBuffer,previewWidth,previewHeight);
					}else{
						YuvUtil.b(frame,yuvBuffer,previewWidth,previewHeight);
					}
				}else{
					copyYuv(frame,previewWidth,previewHeight);
				}
				hasNewFrame=true;
				frameReady.signal();

			}
				catch (Exception e){
					Log.d("devtag", "这里可能角标越界异常:");
				}finally
			{
				frameLock.unlock();
			}
			}
			}finally
			{
				source.addCallbackBuffer(frame);
			}
		}
	};

	public void startTracking(){
		CameraController.getInstance().addCallbackBuffer(new byte[previewWidth*previewHeight*3/2]);
		CameraController.getInstance().setFrameListener(frameListener);
		if(gestureDetector==null)
		{
			gestureDetector=ZHThinkjoyGesture.getInstanceHor();
			gestureDetector.init();
		}

		// run reads rects.get(0) on every pass, so one Rect must exist before the thread starts.
		if(gestureResult.rects.size()==0){
			gestureResult.rects.add(new Rect());
		}
		// running is set before start so the loop passes its first check; Thread.start can run
		// only once, so startTracking works once per instance.
		running=true;
		this.start();
	}

	public void stopTracking()
	{
		running=false;
		mHandler.removeMessages(HANDLER_MSG_RECOVER_CAMERA);
		if (CameraController.isReady()) {
			CameraController.getInstance().setPreviewCallback(null);
		}
	}
	@Override
	public void run()
	{
		super.run();
		while(running)
		{
			frameLock.lock();
			try
			{
				if(!hasNewFrame)
				{
					// Waits at most one second; on timeout, detection still runs on the previous
					// buffer contents.
					frameReady.awaitNanos(1000*1000*1000);
				}
				gestures.clear();
				if(mirrored)
				{
					gestureDetector.gestureDetect(yuvBuffer,1, previewHeight/2,previewWidth/2,gestures);
				}else{
					gestureDetector.gestureDetect(yuvBuffer,1, previewWidth /2, previewHeight /2,gestures);
				}
				if(gestures.size()>0)
				{
					GestureInfo foundGesture=gestures.get(0);
					if(mirrored)
					{
						Rect rect=gestureResult.rects.get(0);
						Point[] p=foundGesture.gestureRectangle;
						// Takes the top from p[1] and the bottom from p[0] because subtracting
						// from previewOffsetY reverses their order; the front-camera branch swaps
						// points likewise for left and right.
						rect.set((int)(p[0].y*scaleX),(int)(previewOffsetY-p[1].x*scaleY),(int)(p[1].y*scaleX),(int)(previewOffsetY-p[0].x*scaleY));
					}else if(frontCamera)
					{
						Rect rect=gestureResult.rects.get(0);
						rect.set((int)(previewOffsetX-foundGesture.gestureRectangle[1].x*scaleX),(int)(foundGesture.gestureRectangle[0].y*scaleY),(int)(previewOffsetX-foundGesture.gestureRectangle[0].x*scaleX),(int)(foundGesture.gestureRectangle[1].y*scaleY));
					}else{
						Rect rect=gestureResult.rects.get(0);
						rect.set((int)(foundGesture.gestureRectangle[0].x*scaleX),(int)(foundGesture.gestureRectangle[0].y*scaleY),(int)(foundGesture.gestureRectangle[1].x*scaleX),(int)(foundGesture.gestureRectangle[1].y*scaleY));
					}
					gestureResult.type=foundGesture.type;
					gestureResult.detected=true;
					// state returns to 1 on every pass, so an alert state of 2 or 3 set below
					// rides on one posted result only.
					gestureResult.state=1;
					if(gestureResult.type==1)
					{
						swipeCount++;
					}else if(gestureResult.type==3||gestureResult.type==4)
					{
						rotateCount++;
					}
				}else{
					gestureResult.state=1;
					gestureResult.rects.get(0).setEmpty();

				}
				// About once a second, more than seven rotations raise state 2 and block new
				// alerts for five seconds; failing that, more than seven swipes raise state 3 for
				// twenty seconds.
				if(System.currentTimeMillis()-lastFpsTime>1000)
				{
					lastFpsTime=System.currentTimeMillis();
					if(!alertShown)
					{
						if(rotateCount>7)
						{
							alertShown=true;
							gestureResult.state=2;
							resetAlertAfter(5000);
						}else if(swipeCount>7)
						{
							alertShown=true;
							gestureResult.state=3;
							resetAlertAfter(20000);
						}
					}
					rotateCount=0;
					swipeCount=0;
				}
				hasNewFrame=false;
				EventBus.getDefault().post(gestureResult);
			}catch(InterruptedException e)
			{
				e.printStackTrace();
			}finally
			{
				frameLock.unlock();
			}
		}
		//清空手势框并通知
		gestureResult.rects.get(0).setEmpty();
		EventBus.getDefault().post(gestureResult);
	}

	public final void resetAlertAfter(int delay)
	{
		// Clears alertShown on the host view's UI thread after delay milliseconds, reopening the
		// alert check in run.
		hostView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				alertShown=false;
			}
		},delay);
	}

	public void setMirrored(boolean mirrored)
	{
		this.mirrored = mirrored;
	}
}
