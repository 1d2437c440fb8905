/*
 * Runs one background thread that periodically closes idle connections of Net2Client's shared
 * client, using the idle timeout in the foreground and a period count in the background.
 */
package com.elleno.http;

import com.elleno.util.TaskDispatcher;

public class Net2IdleTask {
	
	private static int idleTimeout;
	private static int refreshPeriod;
	
	private static Thread idleThread;
	/**
	 * 停止后台任务
	 */
	public static void stopIdleTask() {
		Thread thread = idleThread;
		if(thread!=null){
			thread.interrupt();
			idleThread = null;
		}
		// Zeroing the period also makes the loop break at its next check if the interrupt does not
		// land during sleep.
		refreshPeriod = 0;
	}
	/**
	 * 开启后台任务
	 * 
	 * @param period 检测周期
	 * @param timeout 前台连接最大空闲时间
	 * @param maxBkg 退到后台后维持连接的最大检测周期数
	 */
	public static void startIdleTask(int period,int timeout,int maxBkg){
		refreshPeriod = period;
		idleTimeout = timeout;
		maxBkgCount = maxBkg;
		// If a thread already runs, only the settings change; it reads them at its next wake.
		if(idleThread!=null){
			return;
		}
		idleThread = TaskDispatcher.start(new Runnable(){
			public void run() {
				int t;
				while(true){
					t = refreshPeriod;
					if(t<=0){
						break;
					}
					try {
						Thread.sleep(t);
					} catch (Exception ex) {
						break;
					}
					if(TaskDispatcher.isBackground(false)){
						if(maxBkgCount>=0){
							if(bkgCount<0){
								continue;
							}
							bkgCount++;
							// Example: maxBkg 2 closes everything on the third background period;
							// bkgCount -1 then blocks further closes until the foreground resets
							// it to 0.
							if(bkgCount>maxBkgCount){//后台维持周期已满, 关闭所有连接
								bkgCount = -1;
								Net2Client.closeIdleConnections(0);
							}
						}
					} else {
						bkgCount = 0;
						Net2Client.closeIdleConnections(idleTimeout);
					}
				}
				if(idleThread==Thread.currentThread()){
					idleThread = null;
				}
			}
		},"http-idle");
	}
	
	private static int maxBkgCount, bkgCount;
	
	public static void startIdleTask(int period,int timeout){
		// A maxBkg of -1 turns off background closing.
		startIdleTask(period, timeout, -1);
	}
	
}
