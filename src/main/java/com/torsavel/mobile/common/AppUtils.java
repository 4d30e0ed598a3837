/*
 * Static helpers used across the app. getLocalIpAddresses collects one non-loopback IPv4 address
 * per network interface, and isValidIpv4 and toBroadcastAddress check and rewrite dotted
 * addresses. A list of activities, filled by pushActivity and emptied by removeActivity, lets
 * finishOtherActivities close all but one class of screen. getCount and getStatus read their
 * values while holding that value's own ReentrantLock.
 */
package com.torsavel.mobile.common;

import android.app.Activity;

import com.torsavel.mobile.utils.TFFLogUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class AppUtils {
	public static int appState;
	
	public static String ipAddress;
	
	public static String deviceName;	
	
	public static int count = 0;
	public static Lock countLock = new ReentrantLock();
	
	private static int status = 0;
	public static Lock statusLock = new ReentrantLock();
	
	public static Lock monitorLock = new ReentrantLock();
	
	public static int mode = 0;
	
	public static int  index=0;
	
	/**
	 * Activities in the order pushed; finish() does not touch this list, so each entry stays until
	 * removeActivity is called for it.
	 */
	private static List<Activity> activityStack = new ArrayList<Activity>(); 
  
	/* 
	 * NetworkInterface 类. 它表示由名称和分配给此接口的 IP 地址列表组成的 Internet 协议 
	 *  (IP) 网络接口。
        */
	 
	public static List<String> getLocalIpAddresses() {
	    List<String> ret = new ArrayList<String>();
	    
	    try {
	    	/*
	    	 * 能够获取绑定到这台计算机的所有网络接口的Enumeration。
	    	 */
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				/*
				 * getName 返回此接口的名称。
				 */
				String name = nis.nextElement().getName();
				String ipAddress = null;
		    	if (name != null) {
		    		try {
		    			/*
		    			 * 通过名称搜索网络接口.
		    			 */
		        		NetworkInterface netInterface = NetworkInterface.getByName(name);
		        		if (netInterface != null) {
			        		/*
			        		 * 获得此接口的与名称相关联的互联网地址.
			        		 */
		        			Enumeration<InetAddress> ips = netInterface.getInetAddresses();
		        			while (ips.hasMoreElements()) {
		        				InetAddress ip = ips.nextElement();
		        				/*
		        				 * 判断是否为Internet Protocol v4 (IPv4) 互联网地址的实例.
		        				 */
		        				if (ip instanceof Inet4Address) {
		        					ipAddress = ip.getHostAddress();
		        					/*
		        					 * 如果不是回路地址.
		        					 */
		        					if ("127.0.0.1".equals(ipAddress)) {
		        						continue;
		        					} else {
		        						break;
		        					}
		        				}
		        			}
		        		}
		    		} catch (Exception ex) {
		    			// A failure on one interface skips only that interface.
		    			ex.printStackTrace();
		    		}
		    	}
		    	/*
		    	 * 如果 IP 地址不是回路地址，则添加到结果。
		    	 */
		    	if (ipAddress != null && !ipAddress.equals("127.0.0.1")) {
		            ret.add(ipAddress);
		        }
			}	    	
		} catch (Exception ex) {
			// A failure while enumerating ends the scan, and the addresses gathered so far are
			// still returned.
			ex.printStackTrace();
		}
	    
	    return ret;
	}
	
	//manage activity life
	public static void pushActivity(Activity activity) {
		activityStack.add(activity);
	}
	
	public static void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}
	
	/**
	 * Matches by getLocalClassName, so every activity of the same class as t_activity survives,
	 * not just that instance; returns the list size taken before finishing anything.
	 */
	public static int finishOtherActivities(Activity t_activity) {
		int count = activityStack.size();
		for (int i=0 ;i<activityStack.size(); i++) {
			Activity activity = activityStack.get(i);

			TFFLogUtil.e("activity_stack", "finishAllActivity() activity=" + 
			          activity.getLocalClassName() + ",t_activity=" + 
					  t_activity.getLocalClassName());
			
			if (!activity.getLocalClassName().equals(t_activity.getLocalClassName())) {
				activity.finish();
			}
		}
		
		return count;
	}
	
	/**
	 * Locking and at once unlocking makes the caller wait until any thread holding monitorLock
	 * releases it.
	 */
	public static void syncMonitor(int flag) {
		monitorLock.lock();
		
		monitorLock.unlock();
	}
	
	public static int getStatus() {
		int t_status;
		
		statusLock.lock();
		
		t_status = status;
		
		statusLock.unlock();
		
		return t_status;
	}
	
	public static int getCount() {
		int t_count;
		
		countLock.lock();
		t_count = count;
		countLock.unlock();
		
		return t_count;
	}
	
	public static boolean isValidIpv4(String ip) {
		String regex = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
		
		Pattern p = Pattern.compile(regex);
		if (ip != null && !ip.equals("")) {
			return p.matcher(ip).matches();
		}
		
		return false;
	}
	
	public static String toBroadcastAddress(String serverAddress) {
		String[] addresses = serverAddress.split("\\.");
		String broadcastAddress = "255.255.255.255";
		
		if (addresses.length == 4) {
			addresses[3] = "255";
			broadcastAddress = addresses[0] + "." + addresses[1] + "." + addresses[2] + "." + addresses[3]; 
		}
		
		return broadcastAddress;
	}
}
